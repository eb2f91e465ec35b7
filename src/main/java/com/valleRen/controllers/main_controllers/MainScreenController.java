package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.DataModel;
import com.valleRen.apis.LiveDashboardHandler;
import com.valleRen.apis.TTHApi;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.DBCache;
import com.valleRen.localDB.dao.AttendanceDAO;
import com.valleRen.localDB.dao.JigglerLogDAO;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.PlanAndPackage;
import com.valleRen.metaData.SystemSleepHandler;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.models.AttendanceModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.JigglerLogModel;
import com.valleRen.models.PushNotificationModel;
import com.valleRen.models.UserModel;
import com.valleRen.notification.NotificationHandlers;
import com.valleRen.notification.socket_connection.StompConnection;
import com.valleRen.tracking.behavioral.BehavioralAnalysisEngine;
import com.valleRen.tracking.behavioral.IdlePatternDetector;

import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The main window after sign-in: header, navigation between the screens, banners, the header clock and
 * the thread that pushes the locally stored data to the server.
 */
public class MainScreenController implements Initializable {
    private static final Logger LGR = Logger.getLogger(MainScreenController.class);
    private static final long CLOCK_JUMP_TOLERANCE_MS = 60_000;

    public enum Screens {PROJECT, COURSES, SUMMARY, ATTENDANCE, TIMESHEET, NOTIFICATIONS}

    @FXML
    private HBox hBoxHeader;
    @FXML
    private Label lbCompanyName;
    @FXML
    private Label lbUserName;
    @FXML
    private Label lbClock;
    @FXML
    private Label lbOnlineStatus;
    @FXML
    private Button btnSync;
    @FXML
    private Label lblSignOut;
    @FXML
    private Label lbMinimize;
    @FXML
    private Label lbClose;
    @FXML
    private Label lbNavProjects;
    @FXML
    private Label lbNavCourses;
    @FXML
    private Label lbNavTimeSheet;
    @FXML
    private Label lbNavSummary;
    @FXML
    private Label lbNavAttendance;
    @FXML
    private Label lbNavNotifications;
    @FXML
    private Label lbNotificationCount;
    @FXML
    public VBox paneBanner;
    @FXML
    public HBox hBoxMinorUpdate;
    @FXML
    public HBox hBoxProgerssBar;
    @FXML
    private HBox hBoxInstallUpdate;
    @FXML
    public Label lbDownloadingPercentage;
    @FXML
    public ProgressBar pbDownloadingProgress;
    @FXML
    private Button btnUpdateNow;
    @FXML
    private Button btnInstallUpdate;
    @FXML
    private HBox paneAttendanceBanner;
    @FXML
    private Button btnClockInNow;
    @FXML
    private HBox hBoxSuspiciousActivity;
    @FXML
    private Label lbSuspiciousActivity;
    @FXML
    private StackPane paneCenter;

    private final Map<Screens, Label> navItems = new EnumMap<>(Screens.class);
    private Object currentScreenController;
    private int consecutiveSuspiciousWindows = 0;
    private long lastWallClockMs;
    private long lastMonotonicNs;

    // data-pushing thread: started by awakeDataPushingThread, stopped through AppData.isDataPushingLoopRunning
    private static final Object PUSH_WAKE_LOCK = new Object();
    private static final Object PUSH_PASS_LOCK = new Object();
    private static boolean pushWakeRequested = false;
    private static Thread dataPushingThread;
    private static SystemSleepHandler sleepHandler;
    private static boolean isSigningOut = false;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        AppControllers.MainScreenController = this;

        navItems.put(Screens.PROJECT, lbNavProjects);
        navItems.put(Screens.COURSES, lbNavCourses);
        navItems.put(Screens.TIMESHEET, lbNavTimeSheet);
        navItems.put(Screens.SUMMARY, lbNavSummary);
        navItems.put(Screens.ATTENDANCE, lbNavAttendance);
        navItems.put(Screens.NOTIFICATIONS, lbNavNotifications);
        navItems.forEach((screen, item) -> item.setOnMouseClicked(event -> navigateTo(screen)));
        setVisibleAndManaged(lbNavProjects, PlanAndPackage.isProjectEnable());
        setVisibleAndManaged(lbNavCourses, PlanAndPackage.isCourseEnable());
        setVisibleAndManaged(lbNavAttendance, CompanySettings.isAttendanceAllowed());

        for (Node banner : new Node[]{paneBanner, hBoxMinorUpdate, hBoxProgerssBar, hBoxInstallUpdate, paneAttendanceBanner,
                hBoxSuspiciousActivity, lbNotificationCount}) {
            banner.managedProperty().bind(banner.visibleProperty());
        }

        JSONObject user = UserModel.getInstance().getMasterUserDetail();
        if (user != null) {
            lbUserName.setText(Objects.toString(user.get("first_name"), "") + " " + Objects.toString(user.get("last_name"), ""));
        }
        JSONObject company = UserModel.getInstance().getSelectedUserCompany();
        if (company != null) {
            lbCompanyName.setText(Objects.toString(company.get("title"), ""));
        }

        AppFunctions.setWindowMoveableEvent(hBoxHeader);
        lbMinimize.setOnMouseClicked(event -> AppData.primaryStage.setIconified(true));
        lbClose.setOnMouseClicked(event -> closeToTray());
        lblSignOut.setOnMouseClicked(event -> showLogOutPopup());
        btnSync.setOnAction(event -> awakeDataPushingThread());
        btnUpdateNow.setOnAction(event -> NotificationHandlers.minorReleaseEvent(AppData.selectedNotificationModel));
        btnInstallUpdate.setOnAction(event -> {
            // "Update" stays offered: a failed check deletes the file, and a postponed install brings this box back
            hBoxInstallUpdate.setVisible(false);
            hBoxMinorUpdate.setVisible(true);
            AppFunctions.verifyNewUpdateSetupFileCheckSum();
        });
        btnClockInNow.setOnAction(event -> navigateTo(Screens.ATTENDANCE));

        notificationBelliconCount();

        try {
            sleepHandler = SystemSleepHandler.getInstance();
        } catch (RuntimeException e) {
            LGR.warn("System sleep events are not available here: " + e.getMessage());
        }
        StompConnection.fetchNotifications();
        awakeDataPushingThread();

        // the view is loaded off the FX thread: the screens and the clock are set up on it
        Platform.runLater(() -> {
            initClock();
            navigateTo(firstScreen());
        });
    }

    private static Screens firstScreen() {
        if (CompanySettings.isAttendanceAllowed()) {
            return Screens.ATTENDANCE;
        } else if (PlanAndPackage.isProjectEnable()) {
            return Screens.PROJECT;
        } else if (PlanAndPackage.isCourseEnable()) {
            return Screens.COURSES;
        }
        return Screens.SUMMARY;
    }

    // ---------------------------------------------------------------- navigation

    private void navigateTo(Screens screen) {
        if (screen == Screens.PROJECT || screen == Screens.COURSES) {
            boolean isCourse = screen == Screens.COURSES;
            if (isCourse) {
                ProjectMainScreenController.courseNavClickTime = System.currentTimeMillis();
                LGR.info("[COURSES_FLOW] [STEP 1] Courses clicked at: " + ProjectMainScreenController.getFormattedCurrentTime());
            }
            boolean isProjectViewShown = (AppData.selectedScreen == Screens.PROJECT || AppData.selectedScreen == Screens.COURSES)
                    && currentScreenController instanceof ProjectMainScreenController;
            AppData.selectedScreen = screen;
            if (isProjectViewShown) {
                setSelectedNavItem(screen);
                updateAttendanceBanner();
                ((ProjectMainScreenController) currentScreenController).configureScreenMode(isCourse);
                return;
            }
        }
        AppData.selectedScreen = screen;
        loadScreen(screen);
    }

    private static String viewOf(Screens screen) {
        return switch (screen) {
            case PROJECT, COURSES -> "/views/main_fxml/ProjectMainScreen.fxml";
            case TIMESHEET -> "/views/main_fxml/TimeSheetMainScreen.fxml";
            case SUMMARY -> "/views/main_fxml/SummaryMainScreen.fxml";
            case ATTENDANCE -> "/views/main_fxml/AttendanceMainScreen.fxml";
            case NOTIFICATIONS -> "/views/main_fxml/NotificationMainScreen.fxml";
        };
    }

    private void loadScreen(Screens screen) {
        if (screen == Screens.PROJECT || screen == Screens.COURSES) {
            // the fetch pings and calls the server: off the FX thread; a screen chosen meanwhile wins
            new Thread(() -> {
                fetchProjectsIfMissing();
                Platform.runLater(() -> {
                    if (AppData.selectedScreen == screen) {
                        showScreen(screen);
                    }
                });
            }, "Projects-Fetch").start();
        } else {
            showScreen(screen);
        }
    }

    private void showScreen(Screens screen) {
        long start = System.currentTimeMillis();
        FXMLLoader loader = new FXMLLoader(getClass().getResource(viewOf(screen)), Localization.getInstance().getSelectedResourceBundle());
        Parent view;
        try {
            view = loader.load();
        } catch (IOException e) {
            LGR.error("[SCREEN] Failed to load the " + screen + " screen", e);
            return;
        }
        view.setNodeOrientation(Localization.getOrientation());
        currentScreenController = loader.getController();
        paneCenter.getChildren().setAll(view);
        setSelectedNavItem(screen);
        attachRunningModulesToCurrentScreen();
        updateAttendanceBanner();
        // the timesheet draws its day (slot rows, week strip) only when asked; a pending activity asks itself
        if (currentScreenController instanceof TimeSheetMainScreenController c && AppData.timeSheetPendingActivity == null) {
            c.loadDataFromLocalDb();
        }
        LGR.info("[SCREEN] " + screen + " loaded in " + (System.currentTimeMillis() - start) + "ms");
    }

    // Today's tasks and the courses read only the local database: on a first sign-in it has no tasks yet
    private static void fetchProjectsIfMissing() {
        try {
            if (!DBCache.getInstance().isProjectsExistsInLocalDb() && TTHApi.pingInternet()) {
                String userId = String.valueOf(UserModel.getInstance().getUserId());
                String companyId = String.valueOf(UserModel.getInstance().getSelectedCompanyId());
                DBCache.getInstance().syncProjectsAndActivities(userId, companyId, TTHApi.getInstance().getUserProjectsAndActivities(userId, companyId));
            }
        } catch (Exception e) {
            LGR.error("Could not fetch the projects and tasks: " + e.getMessage(), e);
        }
    }

    /**
     * Puts the running tracker and break panes into the screen that is shown now.
     */
    public void attachRunningModulesToCurrentScreen() {
        if (currentScreenController instanceof ProjectMainScreenController c) {
            c.attachRunningModulesIfActive();
        } else if (currentScreenController instanceof TimeSheetMainScreenController c) {
            c.attachRunningModulesIfActive();
        } else if (currentScreenController instanceof SummaryMainScreenController c) {
            c.attachRunningModulesIfActive();
        } else if (currentScreenController instanceof AttendanceController c) {
            c.attachRunningModulesIfActive();
        } else if (currentScreenController instanceof NotificationMainScreenController c) {
            c.attachRunningModulesIfActive();
        }
    }

    // the new timesheet takes AppData.timeSheetPendingActivity itself once its project list has loaded
    // (selecting it here would be undone by that load)
    public void onClickedTimeSheetLoad() {
        runOnFxThread(() -> navigateTo(Screens.TIMESHEET));
    }

    public void clickOnSummaryScreen() {
        runOnFxThread(() -> navigateTo(Screens.SUMMARY));
    }

    public static TimeSheetMainScreenController getTimeSheetControllerIfPresent() {
        MainScreenController main = AppControllers.MainScreenController;
        if (main != null && main.currentScreenController instanceof TimeSheetMainScreenController c) {
            return c;
        }
        return null;
    }

    public void projectAndCourseDisable(boolean disable) {
        runOnFxThread(() -> {
            lbNavProjects.setDisable(disable);
            lbNavCourses.setDisable(disable);
        });
    }

    private void setSelectedNavItem(Screens screen) {
        String accent = AppFunctions.getEffectiveThirdColor();
        // Projects and Courses share one view: the item follows the selected mode
        navItems.forEach((item, label) -> label.setStyle(item == screen
                ? "-fx-text-fill: white; -fx-background-color: " + accent + "; -fx-background-radius: 8;"
                : "-fx-text-fill: #4a4b65; -fx-background-color: transparent;"));
    }

    // ---------------------------------------------------------------- header, banners, theme

    public void updateAttendanceBanner() {
        runOnFxThread(() -> paneAttendanceBanner.setVisible(CompanySettings.isAttendanceAllowed()
                && AppData.attendanceCurrentUUID == null
                && AppData.selectedScreen != Screens.ATTENDANCE));
    }

    public void notificationBelliconCount() {
        int unread = PushNotificationModel.getUnreadCount();
        runOnFxThread(() -> {
            lbNotificationCount.setText(unread > 99 ? "99+" : String.valueOf(unread));
            lbNotificationCount.setVisible(unread > 0);
        });
    }

    public void refreshTheme(boolean isOffline) {
        runOnFxThread(() -> {
            if (AppData.selectedScreen != null) {
                setSelectedNavItem(AppData.selectedScreen);
            }
            lbUserName.setStyle("-fx-text-fill: " + AppFunctions.getEffectiveThirdColor() + ";");
            btnSync.setDisable(isOffline);
        });
    }

    public void updateOnlineStatus(boolean isOnline) {
        runOnFxThread(() -> {
            lbOnlineStatus.setText(Localization.getValue(isOnline ? "Online" : "Offline"));
            lbOnlineStatus.setStyle("-fx-text-fill: " + (isOnline ? "#2e9e5b" : "#9a9bb4") + ";");
        });
    }

    public void showInstallitionPaneForUpdatRealse(String filePath) {
        runOnFxThread(() -> {
            LGR.info("Update downloaded to " + filePath + ": showing the install banner");
            AppData.NEW_TTH_DOWNLOADED_FILE_NAME = new File(filePath).getName();
            hBoxMinorUpdate.setVisible(false);
            hBoxProgerssBar.setVisible(false);
            hBoxInstallUpdate.setVisible(true);
            paneBanner.setVisible(true);
        });
    }

    private void showLogOutPopup() {
        FXMLLoader fxml = new FXMLLoader(getClass().getResource("/views/popups/logout_popup.fxml"),
                Localization.getInstance().getSelectedResourceBundle());
        try {
            Parent root = fxml.load();
            root.setNodeOrientation(Localization.getOrientation());
            ValleRenPop pop = new ValleRenPop(root, false);
            AppData.activePopUp = pop;
            pop.show();
        } catch (IOException e) {
            LGR.error("Could not open the log-out popup", e);
        }
    }

    private void closeToTray() {
        if (SystemTray.isSupported()) {
            AppFunctions.sendAppToSystemTray("close");
        } else {
            AppData.primaryStage.setIconified(true);
        }
    }

    public void showAccessRestrictionAfterSceneVisible() {
        if (!CompanySettings.isDesktopAccessAllowed()) {
            LGR.warn("Desktop access is not allowed for this user in this company");
            new ValleRenPop(ValleRenPop.Types.USER_BLOCK_WITH_LOGOUT,
                    Localization.getValue("Access Restricted"),
                    Localization.getValue("Your company has not enabled desktop app access for your account."), null);
        }
    }

    // ---------------------------------------------------------------- clock and clock-skew watch

    public void initClock() {
        runOnFxThread(() -> {
            if (AppData.clock != null) {
                AppData.clock.stop();
            }
            AppData.clock = new Timeline(new KeyFrame(Duration.ZERO, e -> {
                lbClock.setText(TimeZoneUtils.getInstance().getLocalClockTime());
                // today's worked / break time and ring on the Attendance screen tick with the clock
                if (AppControllers.AttendanceController != null) {
                    AppControllers.AttendanceController.setAttendanceTimerData();
                }
            }), new KeyFrame(Duration.seconds(1)));
            AppData.clock.setCycleCount(Animation.INDEFINITE);
            AppData.clock.play();
        });
        if (AppData.executorService == null || AppData.executorService.isShutdown()) {
            lastWallClockMs = System.currentTimeMillis();
            lastMonotonicNs = System.nanoTime();
            ScheduledExecutorService watch = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Clock-Skew-Watch");
                t.setDaemon(true);
                return t;
            });
            watch.scheduleWithFixedDelay(this::checkClockChange, 30, 30, TimeUnit.SECONDS);
            AppData.executorService = watch;
            LGR.info("Time DIFF Service --- Started");
        }
    }

    // A jump of the wall clock against the monotonic clock means the PC time was changed: ask the server.
    private void checkClockChange() {
        long wall = System.currentTimeMillis();
        long monotonic = System.nanoTime();
        long drift = (wall - lastWallClockMs) - TimeUnit.NANOSECONDS.toMillis(monotonic - lastMonotonicNs);
        lastWallClockMs = wall;
        lastMonotonicNs = monotonic;
        if (Math.abs(drift) < CLOCK_JUMP_TOLERANCE_MS || !AppData.isLogin) {
            return;
        }
        LGR.warn("The system clock jumped by " + drift + "ms: checking it against the server");
        try {
            if (DataModel.getInstance().checkTimeDifference()) {
                LGR.error("System time differs from the server time: signing out");
                LoginController.LAST_ERROR =
                        Localization.getValue("Your computer's date and time do not match the server. Correct them and sign in again.");
                AppData.isLogoutDetected = true;
                lblSignOutMouseClicked(false);
            }
        } catch (Exception e) {
            LGR.warn("Could not check the time difference: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- mouse-jiggler pattern

    public void handleSuspiciousPatternDetected(IdlePatternDetector.IdlePatternResult result) {
        consecutiveSuspiciousWindows++;
        lbSuspiciousActivity.setText(Localization.getValue("Unusual activity pattern detected") + ": " + result.patternName);
        hBoxSuspiciousActivity.setVisible(true);
        int consecutive = consecutiveSuspiciousWindows;
        new Thread(() -> recordSuspiciousPattern(result, consecutive), "Jiggler-Log").start();
    }

    public void handleCleanWindowDetected() {
        consecutiveSuspiciousWindows = 0;
        hBoxSuspiciousActivity.setVisible(false);
    }

    private void recordSuspiciousPattern(IdlePatternDetector.IdlePatternResult result, int consecutive) {
        int interval = IdlePatternDetector.getAnalysisIntervalMinutes();
        JigglerLogModel log = new JigglerLogModel();
        log.setDetectionType("IDLE_PATTERN");
        log.setPatternName(result.patternName);
        log.setRiskScore(result.confidenceScore);
        log.setConfidenceScore(result.confidenceScore);
        log.setConsecutiveCount(consecutive);
        log.setWindowIntervalMinutes(interval);
        log.setTotalDurationMinutes(consecutive * interval);
        JSONObject details = new JSONObject();
        details.put("description", result.description);
        if (result.currentWindow != null) {
            details.put("clicks", result.currentWindow.clicks);
            details.put("mouse_moves", result.currentWindow.mouseMoves);
            details.put("key_presses", result.currentWindow.keyPresses);
            details.put("scrolls", result.currentWindow.scrolls);
            details.put("stationary_click_ratio", result.currentWindow.stationaryClickRatio);
        }
        log.setDetails(details.toJSONString());
        log.setStatus(result.confidenceLevel);
        BehavioralAnalysisEngine.recordDetection(log, result.description);
        awakeDataPushingThread();
    }

    // ---------------------------------------------------------------- data pushing

    public void awakeDataPushingThread() {
        synchronized (MainScreenController.class) {
            boolean isAsleep = sleepHandler != null && sleepHandler.isSystemOnSleepMode();
            if (!AppData.isDataPushingLoopRunning && AppData.isLogin && !isAsleep) {
                AppData.isDataPushingLoopRunning = true;
                if (dataPushingThread == null) {
                    dataPushingThread = new Thread(MainScreenController::dataPushingLoop, "Data-Pushing-Thread");
                    dataPushingThread.setDaemon(true);
                    dataPushingThread.start();
                }
            }
        }
        synchronized (PUSH_WAKE_LOCK) {
            pushWakeRequested = true;
            PUSH_WAKE_LOCK.notifyAll();
        }
    }

    private static void dataPushingLoop() {
        LGR.info("Data pushing thread started");
        while (true) {
            synchronized (MainScreenController.class) {
                if (!AppData.isDataPushingLoopRunning || !AppData.isLogin) {
                    AppData.isDataPushingLoopRunning = false;
                    dataPushingThread = null;
                    LGR.info("Data pushing thread stopped");
                    return;
                }
            }
            synchronized (PUSH_WAKE_LOCK) {
                pushWakeRequested = false;
            }
            try {
                pushPendingData(true);
            } catch (RuntimeException e) {
                LGR.error("Data pushing pass failed: " + e.getMessage(), e);
            }
            synchronized (PUSH_WAKE_LOCK) {
                while (!pushWakeRequested) {
                    try {
                        PUSH_WAKE_LOCK.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * One pass: sends what the local database holds for the server. A refused item is marked (STATUS 2);
     * when the server can't be reached the rest stays for the next pass.
     */
    static void pushPendingData(boolean refreshAfter) {
        synchronized (PUSH_PASS_LOCK) {
            UserModel user = UserModel.getInstance();
            boolean isOnline;
            try {
                isOnline = TTHApi.pingInternet();
            } catch (Exception e) {
                isOnline = false;
            }
            if (isOnline) {
                String userId = String.valueOf(user.getUserId());
                String companyId = String.valueOf(user.getSelectedCompanyId());
                try {
                    pushUserTimeLogs(userId, companyId);
                    pushActivityStatusLogs(userId, companyId);
                    pushAttendances(userId, companyId);
                    pushJigglerLogs(user.getUserId(), user.getSelectedCompanyId());
                    pushLiveStatus();
                } catch (Exception e) {
                    LGR.warn("Server not reachable, pending data stays for the next pass: " + e.getMessage());
                    isOnline = false;
                }
            }
            if (refreshAfter) {
                if (isOnline) {
                    AppFunctions.deleteTodayTimeAndFetchUpdatedFromServer();
                }
                AppFunctions.calculatePendingData();
            }
        }
    }

    private static void pushUserTimeLogs(String userId, String companyId) throws Exception {
        DBCache db = DBCache.getInstance();
        // while tracking, the entries of the last idle-threshold minutes stay here: the idle popup may still re-type them "I"
        String heldFrom = AppData.isTrackerOnRunning && CompanySettings.allowIdleTracking()
                ? Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC).minusMinutes(CompanySettings.idleTimeThreshold)).toString()
                : "9999-12-31 23:59:59";
        JSONArray rows = db.executeQuery("SELECT * FROM USER_TIME_LOG WHERE USER_ID=? AND COMPANY_ID=? AND STATUS=0"
                        + " AND (USER_TIME_LOG_TYPE<>1 OR END_TIME<=?) ORDER BY START_TIME", new String[]{userId, companyId, heldFrom});
        boolean isRefused = false;
        for (Object item : rows) {
            JSONObject row = (JSONObject) item;
            String id = String.valueOf(row.get("id"));
            if (TTHApi.getInstance().pushUserTimeLog(row)) {
                db.executeUpdate("DELETE FROM USER_TIME_LOG WHERE ID=?", new String[]{id});
                db.executeUpdate("UPDATE TIMESHEET_LOG SET ISUPLOADED=TRUE WHERE USER_TIME_LOG_ID=?", new String[]{id});
            } else {
                LGR.error("Server refused time log " + id);
                db.executeUpdate("UPDATE USER_TIME_LOG SET STATUS=2 WHERE ID=?", new String[]{id});
                isRefused = true;
            }
        }
        if (isRefused) {
            AppFunctions.generateErrorEmailIfErrorDataExists(0);
        }
    }

    private static void pushActivityStatusLogs(String userId, String companyId) throws Exception {
        DBCache db = DBCache.getInstance();
        JSONArray rows = db.executeQuery("SELECT * FROM ACTIVITY_STATUS_LOG WHERE USER_ID=? AND COMPANY_ID=? AND PUSH_STATUS=0 ORDER BY ID",
                new String[]{userId, companyId});
        for (Object item : rows) {
            JSONObject row = (JSONObject) item;
            String id = String.valueOf(row.get("id"));
            if ("completed".equals(row.get("status"))) {
                JSONArray paths = new JSONArray();
                db.getTaskAttachments(((Number) row.get("activity_id")).intValue()).forEach(file -> paths.add(((JSONObject) file).get("path")));
                row.put("attachments", paths);
            }
            if (TTHApi.getInstance().pushActivityStatusLog(row)) {
                db.executeUpdate("DELETE FROM ACTIVITY_STATUS_LOG WHERE ID=?", new String[]{id});
            } else {
                LGR.error("Server refused activity status log " + id);
                db.executeUpdate("UPDATE ACTIVITY_STATUS_LOG SET PUSH_STATUS=2 WHERE ID=?", new String[]{id});
            }
        }
    }

    private static void pushAttendances(String userId, String companyId) throws Exception {
        JSONArray rows = DBCache.getInstance().executeQuery("SELECT ID FROM ATTENDANCE WHERE USER_ID=? AND COMPANY_ID=? AND IS_PUSHED=FALSE",
                new String[]{userId, companyId});
        for (Object item : rows) {
            UUID id = UUID.fromString(String.valueOf(((JSONObject) item).get("id")));
            AttendanceModel pushed = AttendanceDAO.getAttendanceById(id);
            if (pushed == null) {
                continue;
            }
            if (!TTHApi.getInstance().pushAttendance(pushed)) {
                LGR.error("Server refused attendance " + id);
                continue;
            }
            // a clock-out written meanwhile must still go out: mark only the state that was sent
            AttendanceModel current = AttendanceDAO.getAttendanceById(id);
            if (current != null && Objects.equals(current.getClockIn(), pushed.getClockIn())
                    && Objects.equals(current.getClockOut(), pushed.getClockOut())
                    && Objects.equals(current.getType(), pushed.getType())
                    && Objects.equals(current.getBreakTime(), pushed.getBreakTime())) {
                current.setPushed(true);
                AttendanceDAO.updateAttendance(current);
            }
        }
    }

    private static void pushJigglerLogs(int userId, int companyId) throws Exception {
        for (JigglerLogModel log : JigglerLogDAO.getUnpushedLogs(userId, companyId)) {
            if (TTHApi.getInstance().pushJigglerLog(log)) {
                JigglerLogDAO.markAsPushed(log.getId());
            } else {
                LGR.error("Server refused jiggler log " + log.getId());
            }
        }
    }

    private static void pushLiveStatus() {
        if (!LiveDashboardHandler.isStatusUploadedToServer()) {
            LiveDashboardHandler.pushLiveDashboardLastStatus();
        }
    }

    // ---------------------------------------------------------------- sign out

    public static void lblSignOutMouseClicked(boolean userAction) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> lblSignOutMouseClicked(userAction));
            return;
        }
        if (isSigningOut) {
            return;
        }
        isSigningOut = true;
        LGR.info("Signing out (user action: " + userAction + ")");

        // the break first: ending a break may resume the paused task
        if (BreakHandler.isBreakOnRunning) {
            if (AppControllers.BREAK_CONTROLLER != null) {
                AppControllers.BREAK_CONTROLLER.stopBreakTracker(false);
            } else {
                BreakHandler.isBreakOnRunning = false;
            }
        }
        if (AppData.isTrackerOnRunning) {
            RunningTrackerModuleController.buttonStopTracking(userAction);
        }
        BreakHandler.cancelEnforceBreakTimer();
        IdlePatternDetector.destroy();
        AppFunctions.startOrStopTimeDiffExecutiveService(false);
        LiveDashboardHandler.setLastUpdatedStatus(LiveDashboardHandler.ABSENT, 0, false);

        AppData.isLogin = false;
        synchronized (MainScreenController.class) {
            AppData.isDataPushingLoopRunning = false;
        }
        synchronized (PUSH_WAKE_LOCK) {
            pushWakeRequested = true;
            PUSH_WAKE_LOCK.notifyAll();
        }
        if (StompConnection.stompSession != null && StompConnection.stompSession.isConnected()) {
            StompConnection.stompSession.disconnect();
        }
        StompConnection.stompSession = null;
        NotificationHandlers.subscriptionList.clear();

        new Thread(() -> {
            try {
                pushPendingData(false);
                CompanySettings.resetBehavioralDetectionOnLogout();
                if (userAction) {
                    UserModel.getInstance().updateKeepMeLogin(false);
                }
            } catch (RuntimeException e) {
                LGR.error("Error while signing out: " + e.getMessage(), e);
            }
            Platform.runLater(() -> {
                AppData.attendanceCurrentUUID = null;
                AppData.runningActivityModel = null;
                AppData.selectedProject = null;
                AppData.timeSheetPendingActivity = null;
                AppControllers.MainScreenController = null;
                AppControllers.ProjectMainScreenController = null;
                AppControllers.summaryMainScreenController = null;
                AppControllers.AttendanceController = null;
                AppControllers.TimeSheetMainScreenController = null;
                AppControllers.NotificationController = null;
                isSigningOut = false;
                // the main window's size limits (AppFunctions.applyScreenAwareSizing) would keep the sign-in window wide
                AppData.primaryStage.setMinWidth(0);
                AppData.primaryStage.setMinHeight(0);
                AppData.primaryStage.setMaxWidth(Double.MAX_VALUE);
                AppData.primaryStage.setMaxHeight(Double.MAX_VALUE);
                AppFunctions.loadSignInScreen();
            });
        }, "Sign-Out").start();
    }

    // ---------------------------------------------------------------- helpers

    private static void setVisibleAndManaged(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    private static void runOnFxThread(Runnable task) {
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
}
