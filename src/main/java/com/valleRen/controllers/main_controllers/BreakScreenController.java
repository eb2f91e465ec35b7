package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.DataModel;
import com.valleRen.apis.LiveDashboardHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.UserModel;

import java.net.URL;
import java.sql.Time;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The running break: ticks every second, counts down the flexible budget or the enforced slot, and writes the
 * break as type "B" time logs (USER_TIME_LOG and TODAY_TIME_LOG) plus the used time (USED_BREAK).
 */
public class BreakScreenController implements Initializable {
    private static final Logger LGR = Logger.getLogger(BreakScreenController.class);
    private static final DateTimeFormatter TIMER_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ENGLISH);
    private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static final int MAX_SECOND_OF_DAY = 86399;

    public enum typeOfEntry {WITHOUT_SCREENSHOT}

    /** Time spent in the running break. */
    public static LocalTime breakTimerTime;

    @FXML
    private AnchorPane mainPane;
    @FXML
    private Label lbBreakType;
    @FXML
    private Label lbBreakTime;
    @FXML
    private Label lbRemainingTime;
    @FXML
    private ProgressBar pbBreakUsed;

    /** Flexible break used today, this break included. */
    public Time totalFlxbUsedTime;
    /** What is left of the flexible budget or of the enforced slot. */
    public LocalTime remainingTimer;
    /** Writes the break entries while the break runs. */
    public ExecutorService executor;
    public Timeline breakClock;

    private Date breakStartTime;
    private Date lastEntryEndTime;
    private long allowedSeconds;
    private long usedBeforeSeconds;
    private long breakId;
    private long shiftId;
    private boolean isFlexible;
    private boolean isStopped = false;
    private ActivityModel pausedActivity;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        AppControllers.BREAK_CONTROLLER = this;
        AppControllers.RunningBottomBreakModuleScreen = mainPane;
        breakStartTime = new Date();
        lastEntryEndTime = breakStartTime;
        // the break confirmation stops a running task with this flag set: that task resumes when the break ends
        pausedActivity = AppData.isLastActivityStartDirectlyAfterPrevious ? AppData.runningActivityModel : null;
        AppData.isLastActivityStartDirectlyAfterPrevious = false;

        BreakHandler handler = BreakHandler.getInstance();
        isFlexible = handler.isFlexibleBreak();
        breakId = handler.getActiveBreakId();
        shiftId = handler.getShiftId();
        if (isFlexible) {
            Time remaining = handler.getRemainingFlexiableBreakFromDB();
            allowedSeconds = remaining == null ? 0 : remaining.toLocalTime().toSecondOfDay();
            usedBeforeSeconds = BreakHandler.getUsedFlexialbeBreakTime().toLocalTime().toSecondOfDay();
            lbBreakType.setText(Localization.getValue("Flexible break"));
        } else {
            allowedSeconds = secondsLeftInActiveSlot(handler.getBreaksJSon(), LocalTime.now(TimeZoneUtils.localZoneId));
            lbBreakType.setText(Localization.getValue("Scheduled break"));
        }
        if (AppControllers.BREAK_TOP_SCREEN_CONTROLLER != null) {
            AppControllers.BREAK_TOP_SCREEN_CONTROLLER.lbBreakText.setText(lbBreakType.getText());
        }
        LGR.info("Break started (flexible: " + isFlexible + ", break id: " + breakId + ", allowed: " + allowedSeconds + "s)");
        refreshTimers();
        startBreakClock();
        new Thread(() -> LiveDashboardHandler.updateUserCurrentStatus(LiveDashboardHandler.BREAK_STATUS, breakId, false)).start();
    }

    /** Seconds from {@code now} to the end of the enforced slot that holds it; 0 outside every slot. */
    static long secondsLeftInActiveSlot(JSONArray userBreaks, LocalTime now) {
        if (userBreaks == null) {
            return 0;
        }
        int n = now.toSecondOfDay();
        for (Object item : userBreaks) {
            JSONObject slot = (JSONObject) item;
            int start = Time.valueOf(slot.get("start_time").toString()).toLocalTime().toSecondOfDay();
            int end = Time.valueOf(slot.get("end_time").toString()).toLocalTime().toSecondOfDay();
            boolean isInside = start <= end ? (n >= start && n < end) : (n >= start || n < end);
            if (isInside) {
                return (end - n + 86400) % 86400;
            }
        }
        return 0;
    }

    private void startBreakClock() {
        breakClock = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
            if (!isStopped && refreshTimers() == 0) {
                LGR.info("Break time is over: ending the break");
                AppFunctions.displayTray(Localization.getValue("Your break time is over."));
                stopBreak(new Date(breakStartTime.getTime() + allowedSeconds * 1000), true);
            }
        }));
        breakClock.setCycleCount(Animation.INDEFINITE);
        breakClock.play();
        ScheduledExecutorService entries = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Break-Entries");
            t.setDaemon(true);
            return t;
        });
        long everyMinutes = Math.max(1, CompanySettings.captureScreenDuration);
        entries.scheduleAtFixedRate(() -> generateBreakEntry(typeOfEntry.WITHOUT_SCREENSHOT, new Date()),
                everyMinutes, everyMinutes, TimeUnit.MINUTES);
        executor = entries;
    }

    /** Updates the timers and their labels; returns the seconds left. */
    private long refreshTimers() {
        long elapsed = (System.currentTimeMillis() - breakStartTime.getTime()) / 1000;
        long remaining = Math.max(0, allowedSeconds - elapsed);
        breakTimerTime = LocalTime.ofSecondOfDay(Math.min(elapsed, MAX_SECOND_OF_DAY));
        remainingTimer = LocalTime.ofSecondOfDay(Math.min(remaining, MAX_SECOND_OF_DAY));
        if (isFlexible) {
            totalFlxbUsedTime = Time.valueOf(LocalTime.ofSecondOfDay(Math.min(usedBeforeSeconds + elapsed, MAX_SECOND_OF_DAY)));
        }
        if (AppControllers.BREAK_TOP_SCREEN_CONTROLLER != null) {
            AppControllers.BREAK_TOP_SCREEN_CONTROLLER.lbTimer.setText(remainingTimer.format(TIMER_FORMAT));
        }
        lbBreakTime.setText(breakTimerTime.format(TIMER_FORMAT));
        lbRemainingTime.setText(remainingTimer.format(TIMER_FORMAT));
        pbBreakUsed.setProgress(allowedSeconds > 0 ? Math.min(1.0, (double) elapsed / allowedSeconds) : 1.0);
        return remaining;
    }

    /**
     * Writes the break from the end of the last entry to {@code endTime}: a type "B" time log for the server,
     * its row in today's logs and the used break time.
     */
    public synchronized void generateBreakEntry(typeOfEntry type, Date endTime) {
        long seconds = (endTime.getTime() - lastEntryEndTime.getTime()) / 1000;
        if (seconds <= 0) {
            return;
        }
        Date start = lastEntryEndTime;
        Date end = new Date(start.getTime() + seconds * 1000);
        UserModel user = UserModel.getInstance();

        JSONObject formData = new JSONObject();
        formData.put("start_time", toUtc(start));
        formData.put("end_time", toUtc(end));
        formData.put("type", "B");
        formData.put("break_id", breakId);
        formData.put("shift_id", shiftId);
        formData.put("project_id", 0);
        formData.put("activity_id", 0);
        formData.put("user_courses_id", 0);
        formData.put("course_id", 0);
        formData.put("description", "");
        formData.put("user_id", user.getUserId());
        formData.put("company_id", user.getSelectedCompanyId());
        formData.put("created_by", user.getUserId());
        JSONObject timeLog = new JSONObject();
        timeLog.put("formId", "timelogs");
        timeLog.put("entity", "timelogs");
        timeLog.put("action", "update");
        timeLog.put("formData", formData);

        DBCache.getInstance().addUserTimeLog(user.getUserId(), user.getSelectedCompanyId(), toUtc(start), toUtc(end),
                timeLog.toJSONString(), DBCache.USER_TIME_LOG_TYPE.TIME_LOG);
        DataModel.getInstance().addTodayLog(formData);
        BreakHandler.getInstance().addBreakTimeInDB(start, LocalTime.ofSecondOfDay(Math.min(seconds, MAX_SECOND_OF_DAY)));
        lastEntryEndTime = end;
        LGR.info("Break entry " + type + " " + formData.get("start_time") + " - " + formData.get("end_time"));
        if (AppControllers.MainScreenController != null) {
            AppControllers.MainScreenController.awakeDataPushingThread();
        }
    }

    private static String toUtc(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).format(UTC_FORMAT);
    }

    /**
     * Ends the break now. {@code backToWork}: the user ends the break, the live status turns present and the task
     * paused for the break resumes; false when something else takes over (a task starts, sign-out).
     */
    public void stopBreakTracker(boolean backToWork) {
        stopBreak(new Date(), backToWork);
    }

    private void stopBreak(Date endTime, boolean backToWork) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> stopBreak(endTime, backToWork));
            return;
        }
        if (isStopped) {
            return;
        }
        isStopped = true;
        if (breakClock != null) {
            breakClock.stop();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        generateBreakEntry(typeOfEntry.WITHOUT_SCREENSHOT, endTime);
        BreakHandler.isBreakOnRunning = false;
        breakTimerTime = null;
        if (AppControllers.BREAK_TOP_SCREEN_CONTROLLER != null) {
            AppControllers.BREAK_TOP_SCREEN_CONTROLLER.stopBreathingAnimation();
        }
        detach(AppControllers.BreakTopModuleScreen);
        detach(AppControllers.RunningBottomBreakModuleScreen);
        AppControllers.BREAK_CONTROLLER = null;
        AppControllers.BREAK_TOP_SCREEN_CONTROLLER = null;
        AppControllers.BreakTopModuleScreen = null;
        AppControllers.RunningBottomBreakModuleScreen = null;
        BreakHandler.updateAllBreakButtons();
        if (AppControllers.AttendanceController != null) {
            AppControllers.AttendanceController.refreshListView();
        }
        LGR.info("Break stopped (back to work: " + backToWork + ")");

        if (backToWork) {
            new Thread(() -> LiveDashboardHandler.updateUserCurrentStatus(LiveDashboardHandler.PRESENT, 0, false)).start();
            resumePausedTask();
        }
    }

    private void resumePausedTask() {
        if (pausedActivity == null || AppData.isTrackerOnRunning || !CompanySettings.allowTimeTracking()
                || AppControllers.ProjectMainScreenController == null || !AppData.isLogin
                || (CompanySettings.isAttendanceAllowed() && AppData.attendanceCurrentUUID == null)) {
            return;
        }
        LGR.info("Resuming the task paused for the break: " + pausedActivity.getTitle());
        if (AppControllers.ProjectMainScreenController.startTracker(pausedActivity) && AppControllers.MainScreenController != null) {
            AppControllers.MainScreenController.attachRunningModulesToCurrentScreen();
        }
    }

    private static void detach(Node node) {
        if (node != null && node.getParent() instanceof Pane parent) {
            parent.getChildren().remove(node);
        }
    }

    /**
     * After the system woke up during a break (the break was written up to the sleep): the sleep counts as break
     * within the budget or slot; the break ends where that runs out, else it goes on.
     */
    public void afterSleepBreakFunction() {
        long elapsed = (System.currentTimeMillis() - breakStartTime.getTime()) / 1000;
        if (elapsed >= allowedSeconds) {
            LGR.info("Break budget ran out during the sleep: ending the break");
            stopBreak(new Date(breakStartTime.getTime() + allowedSeconds * 1000), true);
        } else {
            LGR.info("Break goes on after the sleep");
            Platform.runLater(this::startBreakClock);
        }
    }
}
