package com.valleRen.metaData;

import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.ProjectModel;
import com.valleRen.models.PushNotificationModel;
import com.valleRen.os_level_utils.OS;
import com.valleRen.tracking.Tracking;

import java.awt.TrayIcon;
import java.time.LocalDateTime;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javafx.animation.Timeline;
import javafx.stage.Stage;

/**
 * The program's shared state: the window, the signed-in session's flags and the running task.
 */
public class AppData {
    public static long APP_LAUNCH_TIME;
    public static Stage primaryStage;
    public static double xOffset = 0;
    public static double yOffset = 0;
    public static TrayIcon trayIcon;

    public static boolean IS_APPLICATION_IN_SYSTEM_TRAY = false;
    public static boolean IS_LOGIN_CURRENT_SCREEN = false;
    public static boolean IS_BREAK_POP_VISIBLE = false;
    public static boolean isLogin = false;
    public static boolean isUserKickOut = false;
    public static boolean isLogoutDetected = false;
    public static boolean isDeviceChanged = false;
    public static boolean isPasswordChanged = false;
    public static boolean isMajorUpdatePopupShow = false;
    public static boolean isTodayTasksSlected = true;
    public static boolean isTrackerOnRunning = false;
    public static boolean isLastActivityStartDirectlyAfterPrevious = false;
    public static boolean isSecActive = false;
    public static boolean isIdleOccuredInSleep = false;
    public static boolean isIdleLimitExceedOnScreenOn = false;
    public static boolean isProcessingSleep = false;
    public static boolean isWebAppTrackingOnRunning = false;
    public static boolean isWebAppTrackingStartAfterSleepAwoke = false;
    public static boolean isDataPushingLoopRunning = false;

    public static ValleRenPop activePopUp;
    public static ValleRenPop loadingPopUp;

    public static MainScreenController.Screens selectedScreen;
    public static ProjectModel selectedProject;
    public static int startCourseUserCourseId = -1;
    public static ActivityModel timeSheetPendingActivity;
    public static ActivityModel runningActivityModel;
    public static Tracking tracking;
    public static LocalDateTime lastInactiveDateTime;
    public static int DEFAULT_IDLE_TIME;

    public static String description_for_idlePopUp = "";
    public static String localStorageTotalPendingTime = "00:00:00";
    // one name for every downloaded update, so that the check at start finds the one downloaded before
    public static String NEW_TTH_DOWNLOADED_FILE_NAME = OS.isWindows() ? "ValleRen_Setup.exe" : OS.isMac() ? "ValleRen_Setup.dmg" : "ValleRen_Setup.deb";
    public static String notificationSessionId;

    public static Timeline beforeIdlePopupTimer;
    public static Timeline clock;
    public static ExecutorService executorService;
    public static long pendingDataSize = 0;
    public static UUID attendanceCurrentUUID;
    public static PushNotificationModel selectedNotificationModel;
}
