package com.valleRen.controllers.main_controllers;

import com.valleRen.apis.LiveDashboardHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.tracker.VideoRecordingHandler;
import com.valleRen.tracker.WebAppTracking;
import com.valleRen.tracking.Tracking;
import com.valleRen.tracking.behavioral.BehavioralAnalysisEngine;
import com.valleRen.tracking.behavioral.IdlePatternDetector;

import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;

import org.apache.log4j.Logger;

/**
 * The bar of the running task: its title, its timer and the stop button. Loading it starts the tracking session.
 */
public class RunningTrackerModuleController implements Initializable {
    private static final Logger LGR = Logger.getLogger(RunningTrackerModuleController.class);

    /** Last keyboard or mouse input seen while tracking. */
    public static Date lastEventTrigger = new Date();

    /** Starts and stops the helper processes in the order asked, off the FX thread. */
    private static final ExecutorService SERVICES = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Tracker-Services");
        t.setDaemon(true);
        return t;
    });

    @FXML private AnchorPane mainPane;
    @FXML private Label lbTaskTitle;
    @FXML private Label lbTimer;
    @FXML private Button btnStop;

    private Timeline timer;
    /** Whether this session started the jiggler watch, which its stop then stops. */
    private static volatile boolean idlePatternDetectorStarted;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        AppControllers.RunningTrackerModuleController = this;
        AppControllers.RunningTrackerModuleScreen = mainPane;

        showRunningActivity();
        setStopButtonSvg(ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
        btnStop.setOnAction(event -> confirmStop());

        AppData.tracking = new Tracking();
        AppData.tracking.start();

        timer = new Timeline(new KeyFrame(javafx.util.Duration.seconds(1), e -> updateTimer()));
        timer.setCycleCount(Animation.INDEFINITE);
        timer.play();
        updateTimer();

        SERVICES.submit(() -> {
            BehavioralAnalysisEngine.getInstance().start();
            if (CompanySettings.isMouseJigglerAllowed()) {
                IdlePatternDetector.getInstance().reset();
                IdlePatternDetector.getInstance().start();
                idlePatternDetectorStarted = true;
            }
            if (CompanySettings.allowWebAppTracking()) {
                WebAppTracking.getInstance().startTracking();
            }
            if ("1".equals(CompanySettings.isScreenRecordingEnabled)) {
                VideoRecordingHandler.getInstance().start();
            }
        });
    }

    public void showRunningActivity() {
        ActivityModel activity = AppData.runningActivityModel;
        if (activity != null) {
            lbTaskTitle.setText(activity.getTitle());
        }
        updateTimer();
    }

    private void updateTimer() {
        if (AppData.tracking != null && AppData.tracking.trackerStartDateTime != null) {
            long seconds = Math.max(0, Duration.between(AppData.tracking.trackerStartDateTime, LocalDateTime.now()).toSeconds());
            lbTimer.setText(TimeZoneUtils.getInstance().secondsToTime(seconds));
        }
    }

    private void confirmStop() {
        Color color = Color.valueOf(ThemeHandler.SECONDARY_COLOR != null && !ThemeHandler.SECONDARY_COLOR.isEmpty() ? ThemeHandler.SECONDARY_COLOR : "#14487D");
        ValleRenPop.conformationPopUp(Localization.getValue("Stop Timer!"), Localization.getValue("Do you want to stop the tracking?"),
                new SvgCreator("M7 7H17V17H7Z", color, Color.TRANSPARENT, 24, 24, FillRule.NON_ZERO).getImage()).thenAccept(pop -> {
            if (pop != null) {
                pop.btnYes.setOnAction(e -> {
                    Platform.runLater(pop::hide);
                    buttonStopTracking(true);
                });
            }
        });
    }

    public void setStopButtonSvg(boolean isOffline) {
        String color = isOffline ? "#7E7E7E" : AppFunctions.getEffectiveThirdColor();
        Runnable task = () -> btnStop.setGraphic(new SvgCreator("M7 7H17V17H7Z", Color.valueOf(color), Color.TRANSPARENT, 12, 12, FillRule.NON_ZERO).getNode());
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * Stops the running task: its last entry (unless a limit stopped it), the session, the jiggler watch, the
     * web-and-app helper and the screen video; removes the tracker panes and reports the new status.
     */
    public static void buttonStopTracking(boolean generateLastEntry) {
        if (!AppData.isTrackerOnRunning) {
            return;
        }
        ActivityModel activity = AppData.runningActivityModel;
        LGR.info("Stop tracking" + (activity != null ? " activity " + activity.getActivityId() : "") + (generateLastEntry ? "" : " without a last entry"));
        if (AppData.tracking != null) {
            if (generateLastEntry) {
                AppData.tracking.generateEntry(Tracking.typeOfEntry.WITHOUT_SCREENSHOT, new Date());
            }
            AppData.tracking.stop();
        }
        RunningTrackerModuleController controller = AppControllers.RunningTrackerModuleController;
        if (controller != null && controller.timer != null) {
            Platform.runLater(controller.timer::stop);
        }
        if (idlePatternDetectorStarted) {
            idlePatternDetectorStarted = false;
            IdlePatternDetector.getInstance().stop();
        }
        AppData.isTrackerOnRunning = false;
        if (activity != null) {
            activity.setIdle(false);
        }
        SERVICES.submit(() -> {
            WebAppTracking.getInstance().stopTracking();
            VideoRecordingHandler.getInstance().stop();
            BehavioralAnalysisEngine.getInstance().stop();
        });

        AppFunctions.removeTrackingPane();
        if (!AppData.isLastActivityStartDirectlyAfterPrevious) {
            new Thread(() -> LiveDashboardHandler.updateUserCurrentStatus(LiveDashboardHandler.PRESENT, 0, false)).start();
        }
        Platform.runLater(() -> {
            if (AppControllers.ProjectMainScreenController != null && AppControllers.ProjectMainScreenController.lvProjects != null) {
                AppControllers.ProjectMainScreenController.lvProjects.refresh();
            }
        });
        if (AppControllers.MainScreenController != null) {
            AppControllers.MainScreenController.awakeDataPushingThread();
        }
    }

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        return timeUnit.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
    }
}
