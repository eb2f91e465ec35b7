package com.valleRen.metaData;

import com.valleRen.apis.TTHApi;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.appUpdate.AppVersionHandler;
import com.valleRen.controllers.main_controllers.LoginController;
import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.linux.LinuxUpdateInstaller;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.PushNotificationModel;
import com.valleRen.models.UserModel;
import com.valleRen.notification.NotificationHandlers;
import com.valleRen.os_level_utils.OS;
import com.valleRen.system_notifications.SystemNotification;
import com.valleRen.tracker.WebAppTracking;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PopupControl;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Every member is static, so the class is used only as a namespace of helpers; the static fields
 * below are shared by all callers for the life of the JVM.
 */
public class AppFunctions {
    private static final Logger LGR = Logger.getLogger(AppFunctions.class);
    /**
     * The "#" pattern keeps no fraction digits and DecimalFormat rounds half-even by default, so
     * 42.6 prints "43" and 42.5 prints "42"; English symbols keep the output free of
     * locale-specific digits. Used only for the pending-data percentage label.
     */
    private static final DecimalFormat DF2 = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));


    /**
     * Creates a fresh OSHI SystemInfo on each call, reads the computer system's serial number and
     * returns its MD5 digest as 32 lowercase hex characters rather than the raw serial, so
     * repeated calls on one machine give the same value.
     */
    public static String getSerialNumber() {
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardware = systemInfo.getHardware();
        String serialNumber = hardware.getComputerSystem().getSerialNumber();
        return toMD5(serialNumber);
    }

    /**
     * Hashes the string's bytes in the platform default charset, so a serial with non-ASCII
     * characters could hash differently under another default encoding. MD5 is a required JDK
     * algorithm; the checked exception is still wrapped in a RuntimeException so callers need no
     * throws clause.
     */
    private static String toMD5(String original) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(original.getBytes());
            byte[] messageDigest = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension: byte -1 would otherwise print as
                // "ffffffff", with the mask it is "ff". The loop below pads single digits, so 0x0A
                // becomes "0a" and every byte contributes exactly two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the local database location as user home, then the configured cache folder name, then
     * a fixed subfolder, and assigns it to DBCache's static path. The singleton is obtained before
     * the path is assigned; no directory is created here.
     */
    public static void setImageCacheFolderPath() {
        String userDir = System.getProperty("user.home");
        DBCache.getInstance();
        DBCache.pathToDatabase = userDir + File.separator + AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME + File.separator + "tthcache";
    }

    /**
     * True from mouse press to mouse release on any node set up by setWindowMoveableEvent. The
     * screen-change listener in applyScreenAwareSizing reads it to decide between rescaling the
     * drag offsets and recentring the window.
     */
    public static boolean isWindowDragging = false;

    /**
     * Width the main window is designed for and never exceeds; positionAndCenterStage treats any
     * root whose preferred width reaches 1119 as the main screen.
     */
    private static final double MAIN_DESIGN_WIDTH = 1120;
    /**
     * Design height; a preferred height of 791 or more also marks the main screen, and
     * applyScreenAwareSizing uses it as the stage's maximum height.
     */
    private static final double MAIN_DESIGN_HEIGHT = 792;
    /**
     * Lower bound on the main window width, applied even when the screen's work area is narrower,
     * so the window may extend past a small screen.
     */
    private static final double MAIN_MIN_WIDTH = 900;
    /**
     * Lower bound on the main window height, applied the same way as the minimum width.
     */
    private static final double MAIN_MIN_HEIGHT = 600;
    /**
     * Design-time drop shadow padding of the root StackPane
     */
    private static final double DESIGN_SHADOW_PADDING = 35.0;
    /**
     * Minimum shadow padding when window is at minimum size
     */
    private static final double MIN_SHADOW_PADDING = 8.0;

    /**
     * Get the stage from a node's scene window
     */
    private static Stage getStageForNode(Node node) {
        // A node inside a popup window or not yet in a scene falls back to AppData.primaryStage,
        // which can itself be null before the stage is set; callers check for null.
        if (node != null && node.getScene() != null && node.getScene().getWindow() instanceof Stage) {
            return (Stage) node.getScene().getWindow();
        }
        return AppData.primaryStage;
    }

    /**
     * Enable window dragging for a node (supports multi-window)
     */
    public static void setWindowMoveableEvent(Node node) {
        // The drag offsets live in AppData statics, so every draggable node shares one pair and
        // only one drag can be tracked at a time. The press records where inside the scene the
        // cursor grabbed, so the grab point stays under the cursor while moving.
        node.setOnMousePressed(event -> {
            isWindowDragging = true;
            AppData.xOffset = event.getSceneX();
            AppData.yOffset = event.getSceneY();
        });
        node.setOnMouseDragged(event -> {
            Stage stage = getStageForNode(node);
            if (stage == null) return;

            // Example: pressed at scene point (200, 40) and the cursor now at screen (900, 300),
            // the stage goes to (700, 260) before the upward clamp below.
            double newX = event.getScreenX() - AppData.xOffset;
            double newY = event.getScreenY() - AppData.yOffset;

            // Boundary check for Y - don't let window go too far up
            // Identify the screen under cursor using mouse coordinates
            Screen currentScreen = Screen.getPrimary();
            // The lookup uses a 1x1 rectangle at the cursor with Y raised to at least 0; if it
            // throws, the primary screen chosen above stays, and an empty result falls back to the
            // screen holding the stage's centre.
            try {
                // Use a small rectangle around the cursor for reliable screen detection
                ObservableList<Screen> screens = Screen.getScreensForRectangle(
                        event.getScreenX(), Math.max(0, event.getScreenY()), 1, 1);
                if (screens != null && !screens.isEmpty()) {
                    currentScreen = screens.get(0);
                } else {
                    // Fallback to stage position
                    currentScreen = getScreenForStage(stage);
                }
            } catch (Exception ignored) {
            }

            Rectangle2D bounds = currentScreen.getVisualBounds();

            // How far down from the stage's Y the visual content actually begins
            // (accounts for shadow padding + header drag area offset)
            // Use the node's Y position within the scene
            double nodeOffsetY = 0;
            // The node's Y inside the scene is how far below the stage's top edge the draggable
            // content starts; that part above it (transparent shadow margin) may go above the work
            // area while the node itself may not.
            try {
                if (node.getScene() != null) {
                    javafx.geometry.Point2D nodePos = node.localToScene(0, 0);
                    nodeOffsetY = nodePos.getY();
                }
            } catch (Exception ignored) {
            }

            // A node at the very top of its scene gives 0, so the root's shadow padding is used
            // instead; for a StackPane root with top padding 35 the stage may go 35 px above the
            // work area.
            if (nodeOffsetY <= 0) {
                // Fallback: use the root's shadow padding
                Parent root = stage.getScene() != null ? stage.getScene().getRoot() : null;
                nodeOffsetY = getShadowPadding(root);
            }

            // The topmost allowed stage Y + how far down the content visually starts
            double minY = bounds.getMinY() - nodeOffsetY;
            if (newY < minY) {
                newY = minY;
            }

            stage.setX(newX);
            stage.setY(newY);

            // If dragging a popup scene stage, keep the primary stage in sync
            if (AppData.primaryStage != null && stage != AppData.primaryStage) {
                AppData.primaryStage.setX(newX);
                AppData.primaryStage.setY(newY);
            }
        });

        // On mouse release, ensure the window stays within visible screen bounds
        node.setOnMouseReleased(event -> {
            // The flag is cleared before the clamps so that any screen-change handling triggered
            // by the setX and setY calls below recentres instead of rescaling drag offsets.
            isWindowDragging = false;
            Stage stage = getStageForNode(node);
            if (stage == null || stage.getScene() == null) return;
            // On release the screen is picked from the stage's centre, not from the cursor as
            // during the drag.
            Screen screen = getScreenForStage(stage);
            if (screen == null) screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getVisualBounds();

            double nodeOffsetY = 0;
            try {
                if (node.getScene() != null) {
                    javafx.geometry.Point2D nodePos = node.localToScene(0, 0);
                    nodeOffsetY = nodePos.getY();
                }
            } catch (Exception ignored) {
            }

            if (nodeOffsetY <= 0) {
                nodeOffsetY = getShadowPadding(stage.getScene().getRoot());
            }

            // Same top rule as during the drag, applied again against the screen chosen at
            // release.
            if (stage.getY() < (bounds.getMinY() - nodeOffsetY)) {
                stage.setY(bounds.getMinY() - nodeOffsetY);
            }
            // Ensure window is not dragged completely below the screen
            if (stage.getY() + nodeOffsetY > bounds.getMaxY() - 50) {
                stage.setY(bounds.getMaxY() - 50 - nodeOffsetY);
            }

            // Keep at least 100px of the window on screen horizontally
            double pad = getShadowPadding(stage.getScene().getRoot());
            if (stage.getX() + stage.getWidth() - pad < bounds.getMinX() + 100) {
                stage.setX(bounds.getMinX() + 100 - stage.getWidth() + pad);
            } else if (stage.getX() + pad > bounds.getMaxX() - 100) {
                stage.setX(bounds.getMaxX() - 100 - pad);
            }

            // Synchronize primary stage position for popups
            if (AppData.primaryStage != null && stage != AppData.primaryStage) {
                // After clamping, the primary stage copies the secondary stage's final position,
                // mirroring the sync done while dragging.
                AppData.primaryStage.setX(stage.getX());
                AppData.primaryStage.setY(stage.getY());
            }
        });
    }

    /**
     * Keys include the client environment, so each environment keeps its own stored values; a
     * missing key yields the empty string. The switch expression covers both enum constants, so it
     * needs no default.
     */
    public static String getDataFormPreferences(Pre_Type type) {
        return switch (type) {
            case EMAIL -> Preferences.userRoot().get("ValleRen_Email_" + AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT, "");
            case PASSWORD -> Preferences.userRoot().get("ValleRen_Password_" + AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT, "");
        };
    }

    /**
     * Preferences.put rejects a null value with NullPointerException, so callers pass an empty
     * string rather than null to clear a value.
     */
    public static void setDataToPreferences(Pre_Type type, String value) {
        switch (type) {
            case EMAIL -> Preferences.userRoot().put("ValleRen_Email_" + AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT, value);
            case PASSWORD -> Preferences.userRoot().put("ValleRen_Password_" + AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT, value);
        }
    }

    /**
     * Selects which environment-specific preference key the two methods above read or write.
     */
    public enum Pre_Type {
        EMAIL,
        PASSWORD
    }

    /**
     * Returns the path only; the directory is not created here, and verifyUpdateChecksum joins it
     * with the downloaded file name.
     */
    public static String getNewExeDownloadingDirPath() {
        return System.getProperty("user.home") + File.separator + AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME + File.separator + "updates";
    }

    /**
     * Runs on a daemon thread so the caller, often the JavaFX thread, is not blocked and the
     * thread cannot keep the JVM alive. A relative URL raises IllegalArgumentException inside the
     * thread, which the RuntimeException catch logs like syntax or I/O errors; nothing is reported
     * back to the caller.
     */
    public static void openBrowser(String url) {
        Thread browserThread = new Thread(() -> {
            try {
                URI uri = new URI(url);
                if (!uri.isAbsolute()) {
                    throw new IllegalArgumentException("Browser URL must be absolute");
                }
                if (OS.isLinux()) {
                    // On Linux the URL is handed to xdg-open with its output and errors discarded,
                    // so nothing fills the pipe buffers of a process nobody reads.
                    Process process = new ProcessBuilder("xdg-open", uri.toASCIIString())
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start();
                    // onExit completes when xdg-open ends; only a non-zero exit code is logged,
                    // and the launching thread has already finished by then.
                    process.onExit().thenAccept(completed -> {
                        if (completed.exitValue() != 0) {
                            LGR.error("Failed to open URL in browser; xdg-open exited with code " + completed.exitValue());
                        }
                    });
                } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri);
                } else {
                    LGR.error("Opening URLs in a browser is not supported on this desktop");
                }
            } catch (URISyntaxException | IOException | RuntimeException e) {
                LGR.error("Error opening URL in browser", e);
            }
        }, "OpenBrowser");
        browserThread.setDaemon(true);
        browserThread.start();
    }


    /**
     * Raises the main window through one of four paths: from the tray, from minimised, from behind
     * other windows, or on the login screen. Each briefly sets always-on-top to push the stage
     * forward, then turns it off again unless it was already on top or the active popup demands
     * always-on-top, as set by the idle popups below.
     */
    public static void showAppOnFront() {
        if (!AppData.IS_LOGIN_CURRENT_SCREEN) {
            Stage stage = AppData.primaryStage;
            // From the tray the hidden stage is shown on the JavaFX thread, while the tray icon
            // removal and flag reset below happen immediately on the calling thread, possibly
            // before the stage is actually shown.
            if (AppData.IS_APPLICATION_IN_SYSTEM_TRAY) {
                Runnable trayTask = () -> {
                    boolean wasAlwaysOnTop = stage.isAlwaysOnTop();
                    stage.setAlwaysOnTop(true);
                    stage.show();
                    stage.requestFocus();
                    // The restore check reads AppData.activePopUp; while an idle popup with
                    // forceAlwaysOnTop is active, the stage stays always-on-top after being
                    // raised.
                    if (!wasAlwaysOnTop && (AppData.activePopUp == null || !AppData.activePopUp.forceAlwaysOnTop)) {
                        stage.setAlwaysOnTop(false);
                    }
                };
                if (Platform.isFxApplicationThread()) trayTask.run();
                else Platform.runLater(trayTask);
                SystemTray systemTray = SystemTray.getSystemTray();
                systemTray.remove(AppData.trayIcon);
                AppData.IS_APPLICATION_IN_SYSTEM_TRAY = false;
            } else {
                // A minimised stage is restored first; requestFocus on a still-iconified window
                // would not bring it forward.
                if (stage.isIconified()) {
                    Runnable iconTask = () -> {
                        stage.setIconified(false);
                        boolean wasAlwaysOnTop = stage.isAlwaysOnTop();
                        stage.setAlwaysOnTop(true);
                        stage.requestFocus();
                        if (!wasAlwaysOnTop && (AppData.activePopUp == null || !AppData.activePopUp.forceAlwaysOnTop)) {
                            stage.setAlwaysOnTop(false);
                        }
                    };
                    if (Platform.isFxApplicationThread()) iconTask.run();
                    else Platform.runLater(iconTask);
                } else {
                    LGR.info("Application Focus request - checking current state");
                    // For a visible stage, toFront plus the temporary always-on-top toggle is
                    // used; the iconified check is repeated inside the task because the state may
                    // change before a posted task runs.
                    Runnable focusTask = () -> {
                        if (stage.isIconified()) {
                            stage.setIconified(false);
                        }
                        boolean wasAlwaysOnTop = stage.isAlwaysOnTop();
                        if (!wasAlwaysOnTop) {
                            stage.setAlwaysOnTop(true);
                        }
                        stage.toFront();
                        stage.requestFocus();
                        if (!wasAlwaysOnTop && (AppData.activePopUp == null || !AppData.activePopUp.forceAlwaysOnTop)) {
                            stage.setAlwaysOnTop(false);
                        }
                    };
                    if (Platform.isFxApplicationThread()) focusTask.run();
                    else Platform.runLater(focusTask);
                }
            }
            LGR.info("### I'm Live i'm not allow to use another Window stage ### ");
        } else {
            // On the login screen the task is always posted, even from the JavaFX thread, and the
            // tray state is neither checked nor cleared.
            Platform.runLater(() -> {
                AppData.primaryStage.setIconified(false);
                boolean wasAlwaysOnTop = AppData.primaryStage.isAlwaysOnTop();
                AppData.primaryStage.setAlwaysOnTop(true);
                AppData.primaryStage.requestFocus();
                if (!wasAlwaysOnTop && (AppData.activePopUp == null || !AppData.activePopUp.forceAlwaysOnTop)) {
                    AppData.primaryStage.setAlwaysOnTop(false);
                }
            });
        }
    }

    public static boolean isAppRunningOnDebugMode() {
        // The input-argument list's toString starts with "[", so a jdwp agent argument can never
        // be at index 0 and a positive index is enough to detect it.
        return ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-agentlib:jdwp") > 0;
    }

    /**
     * Swaps a row button between the start look and the stop look. Removing one style class and
     * adding the other only if absent keeps each class from appearing twice however often the
     * method is called.
     */
    public static void setStopStartIcon(Button btnStart, boolean isStartIcon) {
        if (isStartIcon) {
            btnStart.getStyleClass().remove("tk_row_btn_stop");
            if (!btnStart.getStyleClass().contains("tk_row_btn")) {
                btnStart.getStyleClass().add("tk_row_btn");
            }
            // Only the start branch clears inline style; the stop branch leaves any inline style
            // in place.
            btnStart.setStyle(null);
            // The start graphic is filled with the theme's third colour when one is set, falling
            // back to a fixed hex colour; the stop graphic below is always white.
            Node playNode = new SvgCreator("M8 5L19 12L8 19Z",
                    Color.valueOf(ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty() ? ThemeHandler.THIRD_COLOR : "#2e2a6b"),
                    Color.TRANSPARENT, 11, 11, FillRule.NON_ZERO).getNode();
            btnStart.setGraphic(playNode);

        } else {
            btnStart.getStyleClass().remove("tk_row_btn");
            if (!btnStart.getStyleClass().contains("tk_row_btn_stop")) {
                btnStart.getStyleClass().add("tk_row_btn_stop");
            }
            Node stopNode = new SvgCreator("M7 7H17V17H7Z", Color.WHITE, Color.TRANSPARENT,
                    10, 10, FillRule.NON_ZERO).getNode();
            btnStart.setGraphic(stopNode);

        }
    }

    /**
     * Sums the stored size and duration of pending local time logs, converts the duration into a
     * percentage of the company's local storage limit, records both in AppData, refreshes the
     * summary screen if it is showing, and returns true once the limit is reached.
     */
    public static boolean calculatePendingData() {
        boolean isLimitExceeded = false;
        String pendingTime = "00:00:00";
        // Both queries take company id then user id, in this order.
        String[] param = {String.valueOf(UserModel.getInstance().getSelectedCompanyId()), String.valueOf(UserModel.getInstance().getUserId())};

        JSONArray result;
        // With time tracking allowed, pending rows are USER_TIME_LOG entries of type 1; otherwise
        // they are TODAY_TIME_LOG entries not yet pushed. The durations are START_TIME to END_TIME
        // differences in seconds via the JDBC escape function.
        if (CompanySettings.allowTimeTracking()) {
            result = DBCache.getInstance().executeQuery("SELECT  SUM(LENGTH(TIME_LOGS))    AS data_size, sum({fn timestampdiff(SQL_TSI_SECOND, START_TIME, END_TIME)}) AS pending_time\n" +
                    "FROM USER_TIME_LOG where COMPANY_ID=? and USER_ID=? and USER_TIME_LOG_TYPE=1 ", param);
        } else {
            result = DBCache.getInstance().executeQuery("SELECT  SUM(LENGTH(TIME_SPENT))    AS data_size, sum({fn timestampdiff(SQL_TSI_SECOND,START_TIME , END_TIME)}) AS pending_time\n" +
                    "FROM TODAY_TIME_LOG where COMPANY_ID=? and USER_ID=? and IS_PUSHED=false ", param);
        }
        long dataSize = 0;
        double pernt = 0;

        // An aggregate query without GROUP BY returns one row even when nothing matches, with null
        // sums, so the null checks below handle "no pending data"; an empty array skips everything
        // and leaves size and percentage at 0.
        if (result.size() > 0) {
            Object ds = ((JSONObject) result.get(0)).get("data_size");
            if (ds != null) {
                dataSize = Long.parseLong(ds.toString());
            } else {
                dataSize = 0;
            }
            long pendingSec = 0;
            if (((JSONObject) result.get(0)).get("pending_time") != null) {
                // The summed seconds become a Date that many seconds after the epoch, formatting
                // is delegated to TimeZoneUtils, and pendingSec is read back from that Date, so it
                // equals the summed seconds.
                Date pt = new Date(Long.valueOf(((JSONObject) result.get(0)).get("pending_time").toString()) * 1000L);
                pendingTime = TimeZoneUtils.getInstance().formatTime(pt);
                AppData.localStorageTotalPendingTime = pendingTime;
                pendingSec = pt.toInstant().getEpochSecond();
            } else {
                AppData.localStorageTotalPendingTime = "00:00:00";
            }
            if (CompanySettings.localDataStorageLimit != null && !CompanySettings.localDataStorageLimit.isBlank()) {
                // LocalTime.parse accepts "08:00" as well as "08:00:00"; "08:00" gives 28800
                // seconds. Pending 14400 seconds then gives 50.0%, and 30000 seconds gives 100. A
                // limit of "00:00" gives 0, so the first branch applies and the result is 100 even
                // with nothing pending.
                var selectedCompanyTimeSeconds = LocalTime.parse(CompanySettings.localDataStorageLimit).toSecondOfDay();
                if (pendingSec >= selectedCompanyTimeSeconds) {
                    pernt = 100;
                } else if (pendingSec > 0) {
                    double ps = (double) pendingSec;
                    double scp = (double) selectedCompanyTimeSeconds;
                    pernt = ((ps / scp) * 100);
                } else {
                    pernt = 0;
                }
            } else {
                pernt = 0;
            }
        }
        // Exactly 100% counts as exceeded.
        isLimitExceeded = pernt >= 100;

        AppData.pendingDataSize = dataSize;
        // Effectively final copies so the values can be captured by the posted lambda.
        var finalPendingTime = pendingTime;
        var finalPernt = pernt;
        // The UI is touched only when the summary screen is selected, and always through runLater,
        // so this method can be called from any thread.
        if (AppData.selectedScreen == MainScreenController.Screens.SUMMARY) {
            Platform.runLater(() -> {
                if (AppControllers.summaryMainScreenController != null) {
                    if (CompanySettings.localDataStorageLimit != null && !CompanySettings.localDataStorageLimit.isBlank()) {
                        AppControllers.summaryMainScreenController.setSummaryStorageAndConsumeTime(finalPendingTime, CompanySettings.localDataStorageLimit);
                        // With the default half-even rounding of DF2, 50.0 shows "50%" and 12.5
                        // shows "12%".
                        AppControllers.summaryMainScreenController.lbPenddingDataPercentage.setText(DF2.format(finalPernt) + "%");
                        if (finalPernt > 0) {
                            // Any non-zero percentage shows at least 4% of the bar so small
                            // amounts stay visible: 1.5% draws 0.04, 60% draws 0.6.
                            double visualProgress = Math.max(0.04, Math.min(1.0, finalPernt / 100.0));
                            AppControllers.summaryMainScreenController.pbPendingData.setProgress(visualProgress);
                        } else {
                            AppControllers.summaryMainScreenController.pbPendingData.setProgress(0);
                        }
                    } else {
                        // Without a configured limit the screen shows placeholders, even though
                        // the pending time was still computed and stored in AppData.
                        AppControllers.summaryMainScreenController.setSummaryStorageAndConsumeTime("00 00 00", "");
                        AppControllers.summaryMainScreenController.lbPenddingDataPercentage.setText("0%");
                        AppControllers.summaryMainScreenController.pbPendingData.setProgress(0);
                    }
                }

            });
        }
        return isLimitExceeded;
    }

    /**
     * Replaces any existing tray icon with a fresh auto-sized one. SystemTray.remove ignores a
     * null or unregistered icon, so the first call is fine; getSystemTray throws
     * UnsupportedOperationException where the tray is unsupported. If adding fails, the warning is
     * logged and the new icon is still stored and returned.
     */
    public static TrayIcon getTrayIcon() {
        SystemTray tray = SystemTray.getSystemTray();
        tray.remove(AppData.trayIcon);
        // requireNonNull turns a missing icon resource into an immediate NullPointerException
        // rather than a blank image.
        final Image image = new javax.swing.ImageIcon(Objects.requireNonNull(MainScreenController.class.getResource("/images/login_Icons/ic_log_16x16.png"))).getImage();
        AppData.trayIcon = new TrayIcon(image, "ValleRen");
        AppData.trayIcon.setImageAutoSize(true);
        AppData.trayIcon.setToolTip("ValleRen");
        try {
            tray.add(AppData.trayIcon);
        } catch (AWTException e) {
            LGR.warn("## Exception Message ## ", e);
        }

        return AppData.trayIcon;
    }

    /**
     * Does nothing where the system tray is unsupported, so the window is then not hidden either.
     */
    public static void sendAppToSystemTray(String type) {
        if (SystemTray.isSupported()) {
            setWindowsSystemTray(type);
        }
    }

    /**
     * Hides the main stage and parks the app in the tray with a click-to-restore icon.
     * IS_APPLICATION_IN_SYSTEM_TRAY becomes true only after the icon is added, so showAppOnFront
     * takes its tray path only in that case.
     */
    private static void setWindowsSystemTray(String type) {
        SystemTray tray = SystemTray.getSystemTray();
        if (AppData.trayIcon != null) {
            tray.remove(AppData.trayIcon);
        }
        try {
            AppData.primaryStage.hide();
            if (SystemTray.isSupported()) {
                SystemTray systemTray = SystemTray.getSystemTray();
                final Image image = new javax.swing.ImageIcon(Objects.requireNonNull(AppData.class.getResource("/images/login_Icons/ic_log_16x16.png"))).getImage();
                AppData.trayIcon = new TrayIcon(image, "ValleRen");
                // Unlike getTrayIcon, auto-sizing is off here, so the image is drawn at its own
                // size.
                AppData.trayIcon.setImageAutoSize(false);
                MouseListener mouseListener = new MouseListener() {

                    // Runs on the AWT event thread: showing the stage is posted to the JavaFX
                    // thread, while the icon removal and flag reset happen at once on the AWT
                    // thread.
                    public void mouseClicked(java.awt.event.MouseEvent e) {
                        LGR.debug("<<<<<<<<<<<<<<<<Mouse Clicking>>>>>>>>>>>>>>>>>>");
                        Platform.runLater(() -> {
                            AppData.primaryStage.show();
                        });
                        LGR.debug("<<<<<<<<<<<<<<<<<<<<Mouse Clicked>>>>>>>>>>>>>>>>>.");
                        systemTray.remove(AppData.trayIcon);
                        AppData.IS_APPLICATION_IN_SYSTEM_TRAY = false;
                    }

                    // The remaining listener methods are empty; only a completed click restores
                    // the window.
                    public void mousePressed(java.awt.event.MouseEvent e) {
                    }

                    public void mouseReleased(java.awt.event.MouseEvent e) {
                    }

                    public void mouseEntered(java.awt.event.MouseEvent e) {
                    }

                    public void mouseExited(java.awt.event.MouseEvent e) {
                    }
                };
                AppData.trayIcon.addMouseListener(mouseListener);
                try {
                    systemTray.add(AppData.trayIcon);
                    AppData.IS_APPLICATION_IN_SYSTEM_TRAY = true;
                } catch (AWTException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the controller of the currently selected screen to drop its tracker views; PROJECT and
     * COURSES share one controller, a null controller is skipped, and other screens do nothing.
     * Runs inline on the JavaFX thread, otherwise posted.
     */
    public static void removeTrackingPane() {
        Runnable task = () -> {
            switch (AppData.selectedScreen) {
                case PROJECT:
                case COURSES:
                    if (AppControllers.ProjectMainScreenController != null)
                        AppControllers.ProjectMainScreenController.removeTrackerFxmls();
                    break;
                case SUMMARY:
                    if (AppControllers.summaryMainScreenController != null)
                        AppControllers.summaryMainScreenController.removeTrackingFxml();
                    break;
                case ATTENDANCE:
                    if (AppControllers.AttendanceController != null)
                        AppControllers.AttendanceController.removeTrackingFxml();
                    break;
                case TIMESHEET:
                    if (AppControllers.TimeSheetMainScreenController != null)
                        AppControllers.TimeSheetMainScreenController.removeTrackingFxml();
                    break;
                case NOTIFICATIONS:
                    if (AppControllers.NotificationController != null)
                        AppControllers.NotificationController.removeTrackingFxml();
                    break;
                default:
                    break;
            }
        };
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * The main window is raised first so the popup appears over it; the popup object is
     * constructed with OK-only type, localised title and message and an icon path, and the
     * reference is not kept.
     */
    public static void showStorageLimitExceedPopUp() {
        LGR.info("[POPUP EVENT] Triggering showStorageLimitExceedPopUp()");
        showAppOnFront();
        new ValleRenPop(ValleRenPop.Types.INFO_WITH_OK,
                Localization.getValue("Storage Limit Exceeded"),
                Localization.getValue("Local storage limit exceeded."),
                "M18.3088 18.5322L15.5664 15.7638H4.84565C3.626 15.7638 2.59747 15.3451 1.76004 14.5077C0.922619 13.6703 0.503906 12.6417 0.503906 11.4221C0.503906 10.2457 0.898184 9.24936 1.68674 8.43297C2.47531 7.61658 3.3984 7.17683 4.456 7.11373C4.46713 6.87376 4.53393 6.57596 4.6564 6.22034C4.77885 5.86472 4.91986 5.55889 5.07943 5.30284L1.33513 1.55854L2.01794 0.875732L18.9916 17.8494L18.3088 18.5322ZM4.84565 14.799H14.5645L5.79564 6.03017C5.65214 6.29364 5.53834 6.60473 5.45424 6.96346C5.37012 7.32218 5.32806 7.68275 5.32806 8.04518H4.84565C3.91298 8.04518 3.11699 8.37483 2.45769 9.03413C1.79839 9.69343 1.46874 10.4894 1.46874 11.4221C1.46874 12.3548 1.79839 13.1507 2.45769 13.81C3.11699 14.4693 3.91298 14.799 4.84565 14.799ZM18.7466 14.8547L18.0527 14.1719C18.3013 13.9344 18.494 13.6688 18.6307 13.3751C18.7674 13.0814 18.8357 12.752 18.8357 12.3869C18.8357 11.7115 18.6025 11.1407 18.1362 10.6743C17.6699 10.208 17.099 9.97484 16.4236 9.97484H14.9764V8.04518C14.9764 6.71049 14.506 5.5728 13.5653 4.63209C12.6246 3.69138 11.4869 3.22102 10.1522 3.22102C9.71805 3.22102 9.29995 3.27328 8.89794 3.37781C8.49593 3.48233 8.10999 3.64715 7.74014 3.87228L7.04621 3.15978C7.60903 2.82333 8.12763 2.58861 8.602 2.45564C9.07638 2.32267 9.59312 2.25619 10.1522 2.25619C11.7649 2.25619 13.1329 2.81786 14.2562 3.9412C15.3795 5.06453 15.9412 6.43253 15.9412 8.04518V9.01001H16.5349C17.459 9.03969 18.2342 9.37893 18.8608 10.0277C19.4873 10.6765 19.8005 11.4629 19.8005 12.3869C19.8005 12.8285 19.7201 13.2568 19.5593 13.6718C19.3985 14.0868 19.1276 14.4811 18.7466 14.8547Z");
    }

    /**
     * Same sequence as the storage popup with idle-limit texts and a different icon path.
     */
    public static void showIdleLimitExceedPopUp() {
        LGR.info("[POPUP EVENT] Triggering showIdleLimitExceedPopUp()");
        showAppOnFront();
        new ValleRenPop(ValleRenPop.Types.INFO_WITH_OK,
                Localization.getValue("Idle Limit Exceeded"),
                Localization.getValue("Idle time limit exceeded."),
                "M21.3328 15.8397C22.7203 14.7083 24.1551 13.5384 24.1551 11.3804V8.35986H10.8232V11.3804C10.8232 13.5384 12.258 14.7083 13.6456 15.8397C14.3156 16.3861 15.0086 16.9512 15.5388 17.6288C15.5854 17.6896 15.6878 17.984 15.6878 18.463C15.6878 18.9419 15.5854 19.2362 15.5388 19.297C15.0086 19.9747 14.3157 20.5397 13.6456 21.0861C12.258 22.2175 10.8232 23.3874 10.8232 25.5455V28.566H24.1551V25.5455C24.1551 23.3874 22.7203 22.2175 21.3328 21.0861C20.6627 20.5397 19.9698 19.9747 19.4396 19.297C19.3929 19.2362 19.2906 18.9418 19.2906 18.4629C19.2906 17.984 19.3929 17.6896 19.4395 17.6288C19.9698 16.9512 20.6627 16.3861 21.3328 15.8397ZM18.4552 20.0672C19.0715 20.855 19.8195 21.4649 20.5429 22.0548C21.8105 23.0884 22.9052 23.981 22.9052 25.5455V27.3161H12.0731V25.5455C12.0731 23.981 13.1678 23.0883 14.4354 22.0548C15.1588 21.4649 15.9068 20.855 16.5232 20.0672C17.0745 19.3625 17.0745 17.5633 16.5232 16.8587C15.9068 16.0709 15.1588 15.461 14.4353 14.8711C13.1678 13.8375 12.0731 12.9449 12.0731 11.3804V9.60973H22.9052V11.3804C22.9052 12.9449 21.8105 13.8375 20.5429 14.8711C19.8195 15.461 19.0715 16.0709 18.4552 16.8587C17.9038 17.5633 17.9038 19.3625 18.4552 20.0672Z");
    }

    /**
     * Combined variant for when both limits are hit; it passes null instead of an icon path.
     */
    public static void showStorageAndIdleLimitPopUp() {
        LGR.info("[POPUP EVENT] Triggering showStorageAndIdleLimitPopUp()");
        showAppOnFront();
        new ValleRenPop(ValleRenPop.Types.INFO_WITH_OK,
                Localization.getValue("Idle & Storage Limit Exceeded"),
                Localization.getValue("Local storage & idle limit exceeded."),
                null);
    }

    /**
     * Static synchronized, so it holds the class lock during the network call and shares that lock
     * with getDisabledCursor, which then waits while this runs. Today's server logs for the
     * current user and company replace the local copy through DBCache.synchTodayLog; any failure
     * is logged and the summary screen is still refreshed.
     */
    public static synchronized void deleteTodayTimeAndFetchUpdatedFromServer() {
        try {
            JSONArray jsonArray = TTHApi.getInstance().getTodayUserTimeLogs(String.valueOf(UserModel.getInstance().getUserId()),
                    String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
            DBCache.getInstance();
            DBCache.synchTodayLog(String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                    jsonArray, DBCache.getConnection());

        } catch (Exception e) {
            LGR.info("error");
        }
        if (AppData.selectedScreen == MainScreenController.Screens.SUMMARY) {
            // The refresh is posted to the JavaFX thread and only happens while the summary screen
            // is selected.
            Platform.runLater(() -> AppControllers.MainScreenController.clickOnSummaryScreen());
        }
    }

    /**
     * Bring a JavaFX Window to the front by calling toFront on its native peer via reflection.
     * Tries the "peer" field first and falls back to a "getPeer" method.
     */
    public static void bringWindowToFront(Window window) {
        // Any failure in the first attempt, including the module system refusing setAccessible on
        // the JavaFX internals, falls through to the getPeer attempt, and a failure there is
        // swallowed, so the method may return having done nothing.
        if (window == null) return;
        try {
            // Try to call native peer's toFront if accessible
            java.lang.reflect.Field peerField = Window.class.getDeclaredField("peer");
            peerField.setAccessible(true);
            Object peer = peerField.get(window);
            if (peer != null) {
                java.lang.reflect.Method toFront = peer.getClass().getMethod("toFront");
                toFront.invoke(peer);
            }
        } catch (Throwable t) {
            try {
                // Fallback: obtain the peer through getPeer and call its toFront
                java.lang.reflect.Method getPeer = Window.class.getDeclaredMethod("getPeer");
                getPeer.setAccessible(true);
                Object peer = getPeer.invoke(window);
                if (peer != null) {
                    java.lang.reflect.Method toFront = peer.getClass().getMethod("toFront");
                    toFront.invoke(peer);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Puts the localised orientation on an MFXComboBox and its popup, restyles the popup and
     * brings it forward. The three handlers are set with setOnX, so calling this again on the same
     * combo replaces them rather than stacking them. wasAlwaysOnTop is a one-element array so the
     * lambdas can update it; each combo gets its own.
     */
    public static void setMFXcomboboxoriantaion(io.github.palexdev.materialfx.controls.MFXComboBox<?> cmbProjects) {
        final javafx.geometry.NodeOrientation orientation = com.valleRen.localization.Localization.getOrientation();
        cmbProjects.setNodeOrientation(orientation);

        final boolean[] wasAlwaysOnTop = {false};

        // While the popup opens, always-on-top is dropped from the primary stage so the popup
        // window is not covered, and wasAlwaysOnTop remembers to restore it in the hidden handler.
        cmbProjects.setOnShowing(event -> {
            if (AppData.primaryStage != null && AppData.primaryStage.isAlwaysOnTop()) {
                wasAlwaysOnTop[0] = true;
                AppData.primaryStage.setAlwaysOnTop(false);
            }

            // Run on Platform.runLater to ensure the popup window has been created
            Platform.runLater(() -> {
                boolean fixed = false;
                // Try deep reflection first for immediate popup access
                try {
                    javafx.scene.control.Skin<?> skin = cmbProjects.getSkin();
                    if (skin != null) {
                        java.lang.reflect.Field popupField = null;
                        Class<?> skinClass = skin.getClass();

                        // Try different field names for the popup control
                        try {
                            // getDeclaredField looks only at the skin's own class, not its
                            // superclasses, so a popup field inherited from a parent skin is not
                            // found and the window-scan fallback below runs instead.
                            popupField = skinClass.getDeclaredField("popup");
                        } catch (NoSuchFieldException e1) {
                            try {
                                popupField = skinClass.getDeclaredField("popupControl");
                            } catch (NoSuchFieldException ignored) {
                            }
                        }

                        if (popupField != null) {
                            popupField.setAccessible(true);
                            Object popupObj = popupField.get(skin);

                            // A null field value or any other type fails this test, leaving fixed
                            // false.
                            if (popupObj instanceof PopupControl popupControl) {
                                javafx.scene.Parent popupRoot = popupControl.getScene().getRoot();
                                popupRoot.setNodeOrientation(orientation);

                                if (popupObj instanceof io.github.palexdev.materialfx.controls.MFXPopup mfxPopup) {
                                    io.github.palexdev.materialfx.controls.MFXPopup.fixPosition(mfxPopup, true);

                                    // Copy CSS stylesheets from the combo box scene so CSS variables work
                                    if (mfxPopup.getScene() != null && cmbProjects.getScene() != null) {
                                        for (String ss : cmbProjects.getScene().getStylesheets()) {
                                            if (!mfxPopup.getScene().getStylesheets().contains(ss)) {
                                                mfxPopup.getScene().getStylesheets().add(ss);
                                            }
                                        }
                                    }

                                    // Apply custom popup container styling
                                    javafx.scene.Node content = mfxPopup.getContent();
                                    if (content != null) {
                                        content.setStyle(
                                                "-fx-background-color: #ffffff;" +
                                                        "-fx-background-radius: 8px;" +
                                                        "-fx-border-color: #e4e4ef;" +
                                                        "-fx-border-radius: 8px;" +
                                                        "-fx-border-width: 1px;" +
                                                        "-fx-effect: dropshadow(gaussian," +
                                                        " rgba(16, 20, 48, 0.18), 14, 0.0, 0, 4);"
                                        );
                                    }
                                }

                                // Raises the popup's root node and then its native window; a
                                // failed focus request is ignored so the rest of the styling still
                                // runs.
                                popupRoot.toFront();
                                bringWindowToFront(popupControl);
                                try {
                                    popupControl.requestFocus();
                                } catch (Exception ignored) {
                                }

                                // Apply orientation specifically to search and content nodes
                                javafx.scene.Node searchField = popupRoot.lookup(".text-field");
                                if (searchField != null) {
                                    searchField.setNodeOrientation(orientation);
                                    // black_color and third_color are JavaFX looked-up colours,
                                    // resolved only if the popup's stylesheets define them, which
                                    // is why the combo's stylesheets are copied first.
                                    searchField.setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-alignment: right; -fx-text-fill: black_color; -fx-highlight-fill: third_color; -fx-highlight-text-fill: white;");
                                    ((javafx.scene.control.TextField) searchField).setPromptText(com.valleRen.localization.Localization.getValue("Search"));
                                }

                                javafx.scene.Node flow = popupRoot.lookup(".virtual-flow");
                                if (flow != null) {
                                    flow.setNodeOrientation(orientation);
                                }

                                // Right-align the popup against the combo's right edge for RTL
                                if (orientation == javafx.geometry.NodeOrientation.RIGHT_TO_LEFT) {
                                    // Defer to next pulse if the popup width is not measured yet
                                    try {
                                        // Example: combo right edge at screen x 800 and popup
                                        // width 250 puts the popup at x 550. A width of 0 means
                                        // the popup is not laid out yet, so the placement is
                                        // retried one pulse later.
                                        javafx.geometry.Bounds comboScreen = cmbProjects.localToScreen(cmbProjects.getBoundsInLocal());
                                        double popupWidth = popupControl.getWidth();
                                        if (comboScreen != null && popupWidth > 0) {
                                            popupControl.setX(comboScreen.getMaxX() - popupWidth);
                                        } else {
                                            Platform.runLater(() -> {
                                                javafx.geometry.Bounds cs = cmbProjects.localToScreen(cmbProjects.getBoundsInLocal());
                                                if (cs != null) {
                                                    popupControl.setX(cs.getMaxX() - popupControl.getWidth());
                                                }
                                            });
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }

                                // Set only after the whole reflective path completed; any
                                // exception above leaves it false and triggers the scan below.
                                fixed = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    LGR.error("Reflection failed in setMFXcomboboxoriantaion: " + ex.getMessage(), ex);
                }

                // Fallback: scan the open popup windows for the combo popup
                if (!fixed) {
                    // Takes the first showing popup window that has a virtual flow, an mfx-popup
                    // node or a popup style class, applies the same orientation and focus steps,
                    // and returns; another open popup matching those markers would be treated as
                    // this combo's popup.
                    for (Window w : Window.getWindows()) {
                        if (!(w instanceof PopupWindow pw) || !pw.isShowing()) {
                            continue;
                        }
                        Scene s = pw.getScene();
                        if (s == null) continue;
                        Parent root = s.getRoot();
                        if (root == null) continue;

                        boolean looksLikeMfxPopup = root.lookup(".virtual-flow") != null || root.lookup(".mfx-popup") != null
                                || root.getStyleClass().contains("mfx-popup") || root.getStyleClass().contains("combo-popup");
                        if (!looksLikeMfxPopup) continue;

                        root.setNodeOrientation(orientation);
                        root.toFront();
                        bringWindowToFront(pw);
                        try {
                            pw.requestFocus();
                        } catch (Exception ignored) {
                        }

                        javafx.scene.Node sf = root.lookup(".text-field");
                        if (sf != null && sf instanceof javafx.scene.control.TextField textField) {
                            // Setting a bound JavaFX property throws, so a bound prompt text is
                            // unbound before the localised text is set.
                            if (textField.promptTextProperty().isBound()) {
                                textField.promptTextProperty().unbind();
                            }
                            textField.setPromptText(com.valleRen.localization.Localization.getValue("Search"));
                            textField.setNodeOrientation(orientation);
                            textField.setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-alignment: right; -fx-text-fill: black_color; -fx-highlight-fill: third_color; -fx-highlight-text-fill: white;");
                        }

                        javafx.scene.Node vf = root.lookup(".virtual-flow");
                        if (vf != null) {
                            vf.setNodeOrientation(orientation);
                        }

                        if (orientation == javafx.geometry.NodeOrientation.RIGHT_TO_LEFT) {
                            try {
                                javafx.geometry.Bounds comboScreen = cmbProjects.localToScreen(cmbProjects.getBoundsInLocal());
                                if (comboScreen != null) {
                                    // In the fallback the width is used as is; there is no retry
                                    // when it is still 0.
                                    pw.setX(comboScreen.getMaxX() - pw.getWidth());
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        return;
                    }
                }
            });
        });

        // After the popup is shown it is raised and focused again through the same reflective
        // lookup; failures are ignored and, unlike the showing path, there is no window-scan
        // fallback.
        cmbProjects.setOnShown(event -> {
            Platform.runLater(() -> {
                // Bring the popup window to the front and focus it
                try {
                    javafx.scene.control.Skin<?> skin = cmbProjects.getSkin();
                    if (skin != null) {
                        java.lang.reflect.Field popupField = null;
                        Class<?> skinClass = skin.getClass();
                        try {
                            popupField = skinClass.getDeclaredField("popup");
                        } catch (NoSuchFieldException e1) {
                            try {
                                popupField = skinClass.getDeclaredField("popupControl");
                            } catch (NoSuchFieldException ignored) {
                            }
                        }
                        if (popupField != null) {
                            popupField.setAccessible(true);
                            Object popupObj = popupField.get(skin);
                            if (popupObj instanceof PopupControl popupControl) {
                                bringWindowToFront(popupControl);
                                popupControl.requestFocus();
                                if (popupControl.getScene() != null && popupControl.getScene().getRoot() != null) {
                                    popupControl.getScene().getRoot().toFront();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            });
        });


        cmbProjects.setOnHidden(event -> {
            // Restores always-on-top only if the showing handler removed it, then clears the flag
            // so the next opening detects the state afresh.
            if (wasAlwaysOnTop[0] && AppData.primaryStage != null) {
                AppData.primaryStage.setAlwaysOnTop(true);
                wasAlwaysOnTop[0] = false;
            }
        });
    }

    /**
     * Makes a click anywhere on an MFXComboBox toggle its popup open or closed.
     */
    public static void setupMFXComboToggle(io.github.palexdev.materialfx.controls.MFXComboBox<?> cb) {
        // Record popup state on press so that click (fired on release) retains the intent
        final boolean[] wasShowingOnPress = new boolean[1];

        // Pressing while the popup is open closes it and consumes the press so it never reaches
        // the combo. Filters are added, not set, so calling this twice installs two pairs. Trace:
        // closed, press passes with flag false, click finds it not showing and opens it; open,
        // press hides it with flag true, click does nothing.
        cb.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> {
            wasShowingOnPress[0] = cb.isShowing();
            if (wasShowingOnPress[0]) {
                cb.hide();
                event.consume();
            }
        });

        cb.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_CLICKED, event -> {
            // If the combo's own handling already opened the popup on this press, it is not shown
            // a second time.
            if (!wasShowingOnPress[0] && !cb.isShowing()) {
                cb.requestFocus();
                cb.show();
            }
            // Reset on every click, and the click is always consumed, so the combo's own click
            // handling never runs while these filters are installed.
            wasShowingOnPress[0] = false;
            event.consume();
        });
    }

    /**
     * Makes a click anywhere on an MFXFilterComboBox toggle its popup open or closed.
     */
    public static void setupMFXFilterComboToggle(io.github.palexdev.materialfx.controls.MFXFilterComboBox<?> cb) {
        // Same press and click toggle as setupMFXComboToggle, for the filter variant of the combo
        // box.
        final boolean[] wasShowingOnPress = new boolean[1];

        cb.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> {
            wasShowingOnPress[0] = cb.isShowing();
            if (wasShowingOnPress[0]) {
                cb.hide();
                event.consume();
            }
        });

        cb.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_CLICKED, event -> {
            if (!wasShowingOnPress[0] && !cb.isShowing()) {
                cb.requestFocus();
                cb.show();
            }
            wasShowingOnPress[0] = false;
            event.consume();
        });
    }

    /**
     * Overload for MFXFilterComboBox with the same steps as the MFXComboBox version; Java picks
     * the overload from the argument's static type, so changes to one body are not applied to the
     * other.
     */
    public static void setMFXcomboboxoriantaion(io.github.palexdev.materialfx.controls.MFXFilterComboBox<?> cmbProjects) {
        final javafx.geometry.NodeOrientation orientation = com.valleRen.localization.Localization.getOrientation();
        cmbProjects.setNodeOrientation(orientation);

        // Temporarily drop always-on-top of the primary stage while the popup is open;
        // restored after the combo box closes.
        final boolean[] wasAlwaysOnTop = {false};

        cmbProjects.setOnShowing(event -> {
            if (AppData.primaryStage != null && AppData.primaryStage.isAlwaysOnTop()) {
                wasAlwaysOnTop[0] = true;
                AppData.primaryStage.setAlwaysOnTop(false);
            }

            Platform.runLater(() -> {
                boolean fixed = false;
                try {
                    javafx.scene.control.Skin<?> skin = cmbProjects.getSkin();
                    if (skin != null) {
                        java.lang.reflect.Field popupField = null;
                        Class<?> skinClass = skin.getClass();
                        try {
                            // As in the other overload, only fields declared on the skin's own
                            // class are found.
                            popupField = skinClass.getDeclaredField("popup");
                        } catch (NoSuchFieldException e1) {
                            try {
                                popupField = skinClass.getDeclaredField("popupControl");
                            } catch (NoSuchFieldException ignored) {
                            }
                        }

                        if (popupField != null) {
                            popupField.setAccessible(true);
                            Object popupObj = popupField.get(skin);

                            if (popupObj instanceof PopupControl popupControl) {
                                javafx.scene.Parent popupRoot = popupControl.getScene().getRoot();
                                popupRoot.setNodeOrientation(orientation);

                                if (popupObj instanceof io.github.palexdev.materialfx.controls.MFXPopup mfxPopup) {
                                    io.github.palexdev.materialfx.controls.MFXPopup.fixPosition(mfxPopup, true);

                                    // Copy CSS stylesheets from the combo box scene so CSS variables work
                                    if (mfxPopup.getScene() != null && cmbProjects.getScene() != null) {
                                        for (String ss : cmbProjects.getScene().getStylesheets()) {
                                            if (!mfxPopup.getScene().getStylesheets().contains(ss)) {
                                                mfxPopup.getScene().getStylesheets().add(ss);
                                            }
                                        }
                                    }

                                    // Apply custom popup container styling
                                    javafx.scene.Node content = mfxPopup.getContent();
                                    if (content != null) {
                                        content.setStyle(
                                                "-fx-background-color: #ffffff;" +
                                                        "-fx-background-radius: 8px;" +
                                                        "-fx-border-color: #e4e4ef;" +
                                                        "-fx-border-radius: 8px;" +
                                                        "-fx-border-width: 1px;" +
                                                        "-fx-effect: dropshadow(gaussian," +
                                                        " rgba(16, 20, 48, 0.18), 14, 0.0, 0, 4);"
                                        );
                                    }
                                }

                                popupRoot.toFront();
                                // Raised as in the other overload: root node first, then the
                                // native window through reflection, then focus.
                                bringWindowToFront(popupControl);
                                try {
                                    popupControl.requestFocus();
                                } catch (Exception ignored) {
                                }

                                javafx.scene.Node searchField = popupRoot.lookup(".text-field");
                                if (searchField != null) {
                                    searchField.setNodeOrientation(orientation);
                                    searchField.setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-alignment: right; -fx-text-fill: black_color; -fx-highlight-fill: third_color; -fx-highlight-text-fill: white;");
                                    ((javafx.scene.control.TextField) searchField).setPromptText(com.valleRen.localization.Localization.getValue("Search"));
                                }

                                javafx.scene.Node flow = popupRoot.lookup(".virtual-flow");
                                if (flow != null) {
                                    flow.setNodeOrientation(orientation);
                                }

                                if (orientation == javafx.geometry.NodeOrientation.RIGHT_TO_LEFT) {
                                    try {
                                        javafx.geometry.Bounds comboScreen = cmbProjects.localToScreen(cmbProjects.getBoundsInLocal());
                                        double popupWidth = popupControl.getWidth();
                                        if (comboScreen != null && popupWidth > 0) {
                                            popupControl.setX(comboScreen.getMaxX() - popupWidth);
                                        } else {
                                            Platform.runLater(() -> {
                                                javafx.geometry.Bounds cs = cmbProjects.localToScreen(cmbProjects.getBoundsInLocal());
                                                if (cs != null) {
                                                    popupControl.setX(cs.getMaxX() - popupControl.getWidth());
                                                }
                                            });
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }

                                // Marks success so the window scan below is skipped; any exception
                                // earlier leaves it false.
                                fixed = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    LGR.error("Reflection failed in setMFXcomboboxoriantaion: " + ex.getMessage(), ex);
                }

                if (!fixed) {
                    // Fallback: scan the open popup windows for the combo popup
                    for (Window w : Window.getWindows()) {
                        // Fallback scan over showing popup windows, stopping at the first one
                        // whose markers match.
                        if (!(w instanceof PopupWindow pw) || !pw.isShowing()) {
                            continue;
                        }
                        Scene s = pw.getScene();
                        if (s == null) continue;
                        Parent root = s.getRoot();
                        if (root == null) continue;

                        boolean looksLikeMfxPopup = root.lookup(".virtual-flow") != null || root.lookup(".mfx-popup") != null
                                || root.getStyleClass().contains("mfx-popup") || root.getStyleClass().contains("combo-popup");
                        if (!looksLikeMfxPopup) continue;

                        root.setNodeOrientation(orientation);
                        root.toFront();
                        bringWindowToFront(pw);
                        try {
                            pw.requestFocus();
                        } catch (Exception ignored) {
                        }

                        javafx.scene.Node sf = root.lookup(".text-field");
                        if (sf != null && sf instanceof javafx.scene.control.TextField textField) {
                            if (textField.promptTextProperty().isBound()) {
                                textField.promptTextProperty().unbind();
                            }
                            textField.setPromptText(com.valleRen.localization.Localization.getValue("Search"));
                            textField.setNodeOrientation(orientation);
                            textField.setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-alignment: right; -fx-text-fill: black_color; -fx-highlight-fill: third_color; -fx-highlight-text-fill: white;");
                        }

                        javafx.scene.Node vf = root.lookup(".virtual-flow");
                        if (vf != null) {
                            vf.setNodeOrientation(orientation);
                        }

                        // Right-align the popup against the combo's right edge for RTL
                        if (orientation == javafx.geometry.NodeOrientation.RIGHT_TO_LEFT) {
                            try {
                                javafx.geometry.Bounds comboScreen = cmbProjects.localToScreen(cmbProjects.getBoundsInLocal());
                                if (comboScreen != null) {
                                    pw.setX(comboScreen.getMaxX() - pw.getWidth());
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        return;
                    }
                }
            });
        });

        // Repeats raising and focusing once the popup is actually shown, without a fallback.
        cmbProjects.setOnShown(event -> {
            Platform.runLater(() -> {
                try {
                    javafx.scene.control.Skin<?> skin = cmbProjects.getSkin();
                    if (skin != null) {
                        java.lang.reflect.Field popupField = null;
                        Class<?> skinClass = skin.getClass();
                        try {
                            popupField = skinClass.getDeclaredField("popup");
                        } catch (NoSuchFieldException e1) {
                            try {
                                popupField = skinClass.getDeclaredField("popupControl");
                            } catch (NoSuchFieldException ignored) {
                            }
                        }
                        if (popupField != null) {
                            popupField.setAccessible(true);
                            Object popupObj = popupField.get(skin);
                            if (popupObj instanceof PopupControl popupControl) {
                                bringWindowToFront(popupControl);
                                popupControl.requestFocus();
                                if (popupControl.getScene() != null && popupControl.getScene().getRoot() != null) {
                                    popupControl.getScene().getRoot().toFront();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            });
        });

        cmbProjects.setOnHidden(event -> {
            // Restores always-on-top removed in the showing handler and resets the flag for the
            // next opening.
            if (wasAlwaysOnTop[0] && AppData.primaryStage != null) {
                AppData.primaryStage.setAlwaysOnTop(true);
                wasAlwaysOnTop[0] = false;
            }
        });
    }

    // ==================== Popup Placement & Centering ====================

    /**
     * Compute and apply window size and position for a JavaFX stage so it stays
     * within the visible screen work area (below the macOS/Windows taskbar, etc.).
     */
    public static void positionAndCenterStage(javafx.stage.Stage stage, javafx.scene.Parent root) {
        // Null stage or root does nothing. For the main screen the size comes from
        // applyScreenAwareSizing; for smaller roots it is the preferred size shrunk to the work
        // area; then the stage is centred on the screen under its top-left corner.
        if (stage == null || root == null) return;

        // Prefer pref sizes so we can compute target size/center using content dimensions
        double prefW = root.prefWidth(-1);
        // prefWidth(-1) and prefHeight(-1) compute sizes from content; an explicit positive pref
        // size on a Region overrides them, since -1 there means use the computed size.
        double prefH = root.prefHeight(-1);
        if (root instanceof javafx.scene.layout.Region) {
            javafx.scene.layout.Region r = (javafx.scene.layout.Region) root;
            if (r.getPrefWidth() > 0) prefW = r.getPrefWidth();
            if (r.getPrefHeight() > 0) prefH = r.getPrefHeight();
        }

        // Detect which screen (monitor) the window currently is on
        javafx.stage.Screen currentScreen = javafx.stage.Screen.getPrimary();
        // Unlike getScreenForStage, the screen is found from the stage's top-left corner; a failed
        // lookup keeps the primary screen.
        try {
            ObservableList<javafx.stage.Screen> screens =
                    javafx.stage.Screen.getScreensForRectangle(stage.getX(), stage.getY(), 1, 1);
            if (screens != null && !screens.isEmpty()) {
                currentScreen = screens.get(0);
            }
        } catch (Exception ignored) {
        }

        // Visual bounds exclude taskbars and menu bars, so centring and clamping below work inside
        // the usable area.
        javafx.geometry.Rectangle2D bounds = currentScreen.getVisualBounds();

        // Check if this is the main app screen (large preferred size)
        boolean isMainScreen = prefW >= (MAIN_DESIGN_WIDTH - 1) || prefH >= (MAIN_DESIGN_HEIGHT - 1);

        // Example: a login root with pref 480x640 is not main, a root with pref 1120x792 is;
        // either dimension near the design size is enough.
        if (isMainScreen) {
            // === SCREEN-AWARE SIZING FOR MAIN APPLICATION ===
            applyScreenAwareSizing(stage, bounds, prefW, prefH, root);
        } else {
            // Non-main screens (login, popups within stage)
            double margin = 10; // keep the window a bit away from screen edges
            // Smaller windows are capped at the work area minus 10 px: pref height 900 on a
            // 768-high work area gives 758, on a 1040-high one it stays 900. Non-positive results
            // are not applied.
            double targetW = Math.min(prefW, bounds.getWidth() - margin);
            double targetH = Math.min(prefH, bounds.getHeight() - margin);
            if (targetW > 0) stage.setWidth(targetW);
            if (targetH > 0) stage.setHeight(targetH);
        }

        // Use non-prefSize-based values for current actual positioning
        double finalW = stage.getWidth() > 0 ? stage.getWidth() : prefW;
        // The stage's actual size wins once it has one, so centring uses the size just applied
        // rather than the pref size.
        double finalH = stage.getHeight() > 0 ? stage.getHeight() : prefH;

        if (finalW > 0 && finalH > 0) {
            double pad = getShadowPadding(root);
            // Example: a 1920-wide work area starting at 0 and a 1120-wide stage gives X 400; a
            // 1040-high area and 792-high stage gives Y 124.
            double targetX = bounds.getMinX() + (bounds.getWidth() - finalW) / 2;

            // Center vertically in the visible usable area, but never let the
            // content start above the top of the work area (shadow padding excluded).
            double targetY = bounds.getMinY() + (bounds.getHeight() - finalH) / 2;
            // A stage taller than the work area would centre above the top edge: 900 high in a
            // 768-high area gives -66, which is raised to minus the shadow padding, such as -35,
            // so only the transparent margin is off screen.
            double minY = bounds.getMinY() - pad;
            if (targetY < minY) targetY = minY;

            stage.setX(targetX);
            stage.setY(targetY);
        } else {
            // Fallback if sizes unavailable yet
            stage.centerOnScreen();
        }
    }

    /**
     * Shadow padding currently applied to the FXML root.
     */
    private static double currentShadowPadding = DESIGN_SHADOW_PADDING;

    /**
     * Prefers the actual top padding of a StackPane root; a root without positive top padding gets
     * the value last computed by adjustShadowPadding, which starts at the design padding of 35.
     */
    public static double getShadowPadding(javafx.scene.Parent root) {
        // Use the root StackPane's padding when it has one
        if (root instanceof javafx.scene.layout.StackPane) {
            javafx.scene.layout.StackPane sp = (javafx.scene.layout.StackPane) root;
            if (sp.getPadding() != null && sp.getPadding().getTop() > 0) {
                return sp.getPadding().getTop();
            }
        }
        return currentShadowPadding;
    }

    /**
     * Last known screen where the stage was located.
     * Used to detect screen changes.
     */
    private static Screen lastKnownScreen = null;

    /**
     * Flag to prevent re-entrant screen change handling.
     */
    private static boolean isResizingForScreenChange = false;

    /**
     * Sizes the main window to the design size, shrunk to fit the current screen
     * but never below the minimum size, and scales the shadow padding to match.
     * On first call, installs listeners that re-adjust the padding on resize and
     * resize and recenter the window when it is moved to another screen.
     *
     * @param stage     the JavaFX stage
     * @param bounds    the current screen's visual bounds
     * @param prefW     root container preferred width
     * @param prefH     root container preferred height
     * @param root      the FXML root StackPane (for shadow padding adjustment)
     */
    private static void applyScreenAwareSizing(Stage stage, Rectangle2D bounds,
                                               double prefW, double prefH, Parent root) {
        // Sizes the main window to the design size shrunk to the work area minus 10 px, but never
        // below the minimums. Example: a 1366x728 work area gives 1120x718; an 800x600 work area
        // gives 900x600, larger than the screen. prefW and prefH do not affect the result.
        double margin = 10;
        double availW = bounds.getWidth() - margin;
        double availH = bounds.getHeight() - margin;

        // Always use the full design size unless constrained by the screen
        double targetW = Math.min(MAIN_DESIGN_WIDTH, availW);
        double targetH = Math.min(MAIN_DESIGN_HEIGHT, availH);

        // Enforce minimum size
        targetW = Math.max(MAIN_MIN_WIDTH, targetW);
        targetH = Math.max(MAIN_MIN_HEIGHT, targetH);

        // Set min/max constraints so window stays within reasonable bounds
        stage.setMinWidth(MAIN_MIN_WIDTH);
        stage.setMinHeight(MAIN_MIN_HEIGHT);
        stage.setMaxWidth(MAIN_DESIGN_WIDTH);
        stage.setMaxHeight(MAIN_DESIGN_HEIGHT);

        // Apply the computed window size
        stage.setWidth(targetW);
        stage.setHeight(targetH);

        // Adjust shadow padding and all popup styles
        adjustShadowPadding(root, targetW, targetH);

        // === SCREEN CHANGE HANDLING ===
        if (!screenChangeListenersInstalled) {
            screenChangeListenersInstalled = true;

            // Listen for size changes to re-adjust shadow padding
            if (root instanceof javafx.scene.layout.StackPane) {
                // Listeners are added only for a StackPane root, since adjustShadowPadding does
                // nothing for other roots.
                stage.widthProperty().addListener((obs, oldVal, newVal) ->
                        adjustShadowPadding(root, newVal.doubleValue(), stage.getHeight()));
                stage.heightProperty().addListener((obs, oldVal, newVal) ->
                        adjustShadowPadding(root, stage.getWidth(), newVal.doubleValue()));
            }

            // Baseline for detecting moves to another monitor, taken from the stage's centre.
            lastKnownScreen = getScreenForStage(stage);

            // Resize and recenter the window when it is moved onto a different screen
            ChangeListener<Number> screenChangeChecker = (obs, oldVal, newVal) -> {
                // Every X or Y change runs this check; the guard makes the setX and setY calls
                // inside the posted task return here at once instead of starting another resize.
                if (isResizingForScreenChange) return;
                Screen currentScreen = getScreenForStage(stage);
                if (currentScreen != null && !currentScreen.equals(lastKnownScreen)) {
                    lastKnownScreen = currentScreen;
                    // The guard is raised before posting and cleared in the finally block after
                    // the resize runs, so moves between the two are ignored.
                    isResizingForScreenChange = true;
                    Platform.runLater(() -> {
                        try {
                            Rectangle2D newBounds = currentScreen.getVisualBounds();
                            Parent sceneRoot = stage.getScene() != null ? stage.getScene().getRoot() : root;
                            double pW = MAIN_DESIGN_WIDTH;
                            double pH = MAIN_DESIGN_HEIGHT;
                            if (sceneRoot instanceof Region r) {
                                if (r.getPrefWidth() > 0) pW = r.getPrefWidth();
                                if (r.getPrefHeight() > 0) pH = r.getPrefHeight();
                            }
                            double aW = newBounds.getWidth() - margin;
                            double aH = newBounds.getHeight() - margin;
                            // Same clamp as the initial sizing, applied to the new screen's work
                            // area minus 10 px.
                            double tW = Math.max(MAIN_MIN_WIDTH, Math.min(MAIN_DESIGN_WIDTH, aW));
                            double tH = Math.max(MAIN_MIN_HEIGHT, Math.min(MAIN_DESIGN_HEIGHT, aH));
                            double oldW = stage.getWidth();
                            double oldH = stage.getHeight();
                            stage.setWidth(tW);
                            stage.setHeight(tH);
                            adjustShadowPadding(sceneRoot, tW, tH);
                            ValleRenPop.syncAllPopups();
                            // Mid-drag the window is not recentred, which would jump away from the
                            // cursor; the offsets are scaled instead. Example: a grab 560 px into
                            // a 1120-wide window that shrinks to 900 becomes 450, so the same
                            // relative point stays under the cursor.
                            if (isWindowDragging) {
                                // Scale the drag offsets so the window stays under the cursor
                                if (oldW > 0) AppData.xOffset *= tW / oldW;
                                if (oldH > 0) AppData.yOffset *= tH / oldH;
                            } else {
                                // Without a drag the window is centred on the new screen, with the
                                // same top clamp as positionAndCenterStage.
                                double pad = getShadowPadding(sceneRoot);
                                double targetY = newBounds.getMinY() + (newBounds.getHeight() - tH) / 2;
                                if (targetY < newBounds.getMinY() - pad) {
                                    targetY = newBounds.getMinY() - pad;
                                }
                                stage.setX(newBounds.getMinX() + (newBounds.getWidth() - tW) / 2);
                                stage.setY(targetY);
                            }
                            LGR.info("[SIZING] Screen changed \u2192 " + newBounds.getWidth() + "x"
                                    + newBounds.getHeight() + " \u2192 Window: " + tW + "x" + tH);
                        } finally {
                            isResizingForScreenChange = false;
                        }
                    });
                }
            };
            stage.xProperty().addListener(screenChangeChecker);
            stage.yProperty().addListener(screenChangeChecker);
        }

        LGR.info("[SIZING] Screen: " + bounds.getWidth() + "x" + bounds.getHeight()
                + " \u2192 Window: " + targetW + "x" + targetH
                + " (design: " + MAIN_DESIGN_WIDTH + "x" + MAIN_DESIGN_HEIGHT + ")");
    }

    /**
     * Get the screen that contains the center of the given stage.
     */
    private static Screen getScreenForStage(Stage stage) {
        // Uses the centre point so a window straddling two monitors counts as on the one holding
        // most of it: X 1800 and width 1120 give a centre at 2360, on a second monitor starting at
        // 1920. The primary screen is returned when the lookup fails or finds nothing, so the
        // result is never null.
        double cx = stage.getX() + stage.getWidth() / 2;
        double cy = stage.getY() + stage.getHeight() / 2;
        try {
            ObservableList<Screen> screens =
                    Screen.getScreensForRectangle(cx, cy, 1, 1);
            if (screens != null && !screens.isEmpty()) return screens.get(0);
        } catch (Exception ignored) {
        }
        return Screen.getPrimary();
    }

    /**
     * Whether screen-change listeners have been installed (one-time setup).
     */
    private static boolean screenChangeListenersInstalled = false;

    /**
     * Adjusts the shadow padding (drop shadow margin) in the FXML root
     * proportionally to the current window size relative to the design size,
     * and syncs all popups to the new padding.
     *
     * @param root     the root node of the FXML
     * @param currentW current window width
     * @param currentH current window height
     */
    private static void adjustShadowPadding(Parent root, double currentW, double currentH) {
        // Only StackPane roots change; others keep the current stored padding. The ratio is the
        // smaller of width/1120 and height/792, and padding is 8 + 27 × ratio, capped at 35 from a
        // ratio of 1. Example: 900x600 gives ratios 0.804 and 0.758, padding 28.46, styled as
        // "28.5px".
        if (root instanceof StackPane) {
            StackPane sp = (StackPane) root;

            // Calculate the scale ratio between current window size and design size
            double ratioW = currentW / MAIN_DESIGN_WIDTH;
            double ratioH = currentH / MAIN_DESIGN_HEIGHT;
            double ratio = Math.min(ratioW, ratioH);

            // Linear mapping starting at 8 and reaching 35 exactly at 1120x792
            double padding = Math.max(MIN_SHADOW_PADDING,
                    MIN_SHADOW_PADDING + (DESIGN_SHADOW_PADDING - MIN_SHADOW_PADDING) * ratio);

            // Ensure it doesn't exceed DESIGN_SHADOW_PADDING
            if (ratio >= 1.0) padding = DESIGN_SHADOW_PADDING;

            // Stored so getShadowPadding returns it for roots without positive padding of their
            // own.
            currentShadowPadding = padding;

            // Update padding directly on the node
            sp.setPadding(new Insets(padding));

            // Format with the US locale so the decimal separator is a dot
            sp.setStyle("-fx-padding: " + String.format(Locale.US, "%.1fpx", padding) + ";");

            // Popups are resynchronised after every padding change, including those fired by the
            // width and height listeners.
            ValleRenPop.syncAllPopups();
        }
    }

    // ==================== Popup Centering Utilities ====================

    /**
     * Center an existing stage on the screen it is currently located on.
     */
    public static void centerStageOnCurrentScreen(Stage stage, javafx.scene.Scene scene) {
        // Uses the scene's root for sizing and centring; without a scene or root it only calls
        // centerOnScreen, and with a null stage as well it does nothing.
        if (scene != null && scene.getRoot() != null) {
            positionAndCenterStage(stage, scene.getRoot());
        } else if (stage != null) {
            stage.centerOnScreen();
        }
    }

    /**
     * Swap the current stage to a new scene without closing the window.
     * After setting the scene, the window is re-centered on the current screen.
     * If the window was not previously showing (e.g. first-ever load on startup),
     * it calls show() so the window becomes visible.
     *
     * @param stage      the primary stage
     * @param newScene   the scene to display
     * @param newRoot    the root node of the new scene (used for size/center calculation)
     * @param afterSwap  optional callback run on FX thread after swap (e.g. to start listeners)
     */
    private static void swapScene(Stage stage, Scene newScene, Parent newRoot, Runnable afterSwap) {
        // Must run on the JavaFX thread; both callers post it there. Order matters: popups of the
        // old screen are closed, the scene is set, the new root is sized and centred, and the
        // stage is shown only at the end so the first visible frame already has the right size and
        // position. Timing logs count from AppData.APP_LAUNCH_TIME.
        long swapStart = System.currentTimeMillis();
        LGR.info("[STARTUP-TIMING] swapScene() started at +" + (swapStart - AppData.APP_LAUNCH_TIME) + "ms");
        // Close all overlay popups so they don't float on the new screen
        ValleRenPop.closeAll();

        long setSceneStart = System.currentTimeMillis();
        stage.setScene(newScene);
        LGR.info("[STARTUP-TIMING] stage.setScene() took " + (System.currentTimeMillis() - setSceneStart) + "ms");

        long posStart = System.currentTimeMillis();
        positionAndCenterStage(stage, newRoot);
        LGR.info("[STARTUP-TIMING] positionAndCenterStage() took " + (System.currentTimeMillis() - posStart) + "ms");

        // Only the very first load needs show(); later swaps keep the same window visible.
        if (!stage.isShowing()) {
            stage.show();
        }
        LGR.info("[STARTUP-TIMING] swapScene() finished in " + (System.currentTimeMillis() - swapStart)
                + "ms (total since launch: +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms)");

        // After the new scene's first render pass, run afterSwap callback
        if (afterSwap != null) {
            // Posted rather than run inline so the callback runs after the events already queued
            // for the new scene.
            Platform.runLater(() -> {
                long afterSwapStart = System.currentTimeMillis();
                afterSwap.run();
                LGR.info("[STARTUP-TIMING] afterSwap callback executed in " + (System.currentTimeMillis() - afterSwapStart) + "ms");
            });
        }
        // runLater tasks run in submission order, so this log line is written after the afterSwap
        // callback posted above.
        Platform.runLater(() -> LGR.info("[STARTUP-TIMING] Swapped scene first render pulse complete on FX thread at +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms. UI ready for input!"));
    }

    // ==================== Swap Screen Methods ====================


    public static void loadScreenAfterSuccessfullySignIn() {
        // Convenience overload without a post-swap callback.
        loadScreenAfterSuccessfullySignIn(null);
    }

    public static void loadScreenAfterSuccessfullySignIn(Runnable afterSwap) {
        final long methodStart = System.currentTimeMillis();
        LGR.info("[STARTUP-TIMING] loadScreenAfterSuccessfullySignIn() called at +" + (methodStart - AppData.APP_LAUNCH_TIME) + "ms");
        // The screen flags change at once on the calling thread, before the main scene exists, so
        // showAppOnFront already uses its main-screen paths.
        AppData.IS_LOGIN_CURRENT_SCREEN = false;
        AppData.isLogin = true;
        try {
            // Theme properties come from the selected company user's theme_json and are set before
            // the FXML is loaded; a failure is logged and loading goes on.
            if (UserModel.getInstance() != null && UserModel.getInstance().getSelectedCompanyUserDetails() != null) {
                ThemeHandler.getInstace().setUserThemeProperties(
                        UserModel.getInstance().getSelectedCompanyUserDetails().get("theme_json"), true);
            }
        } catch (Exception e) {
            LGR.error("Error initializing theme properties: " + e.getMessage());
        }

        // The FXML is loaded on a separate thread to keep the JavaFX thread responsive. A load
        // failure is logged and rethrown, which ends only this thread, so the screen is not
        // swapped and the caller is not told.
        new Thread(() -> {
            long fxmlStart = System.currentTimeMillis();
            LGR.info("[STARTUP-TIMING] MainScreen FXML background loading started at +" + (fxmlStart - AppData.APP_LAUNCH_TIME) + "ms");

            FXMLLoader loader = new FXMLLoader(
                    MainScreenController.class.getResource("/views/main_fxml/MainScreen.fxml"),
                    Localization.getInstance().getSelectedResourceBundle());
            Parent root;
            try {
                root = loader.load();
            } catch (IOException e) {
                LGR.error("[SCREEN] Failed to load MainScreen FXML", e);
                throw new RuntimeException(e);
            }
            LGR.info("[STARTUP-TIMING] MainScreen FXML loaded in " + (System.currentTimeMillis() - fxmlStart) + "ms (total since launch: +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms)");

            Parent loadedRoot = root;
            long postToFx = System.currentTimeMillis();
            Platform.runLater(() -> {
                long fxStart = System.currentTimeMillis();
                LGR.info("[STARTUP-TIMING] FX thread MainScreen scene setup started (UI queue latency: " + (fxStart - postToFx) + "ms, total since launch: +" + (fxStart - AppData.APP_LAUNCH_TIME) + "ms)");

                Stage stage = AppData.primaryStage;

                long sceneCreateStart = System.currentTimeMillis();
                // The transparent fill lets the root's shadow padding show through instead of a
                // painted background.
                Scene scene = new Scene(loadedRoot);
                scene.setFill(Color.TRANSPARENT);
                ThemeHandler.applyThemeToScene(scene);
                LGR.info("[STARTUP-TIMING] MainScreen Scene creation and Theme setup took " + (System.currentTimeMillis() - sceneCreateStart) + "ms");

                swapScene(stage, scene, loadedRoot, () -> {
                    LGR.info("[STARTUP-TIMING] Main screen visible at stage! (total from loadScreenAfterSuccessfullySignIn: " + (System.currentTimeMillis() - methodStart) + "ms, total since launch: +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms)");
                    MainScreenController controller = loader.getController();
                    if (controller != null) {
                        // The controller hook runs only after the swap, once the main scene is
                        // visible.
                        controller.showAccessRestrictionAfterSceneVisible();
                    }

                    ThemeHandler.getInstace().runOfflineThemeThread();
                    if (OS.isLinux()) {
                        new Thread(() -> {
                            // On Linux the update check runs on its own thread and is skipped if
                            // the user logged out before that thread started.
                            if (AppData.isLogin) {
                                AppVersionHandler.checkUpdateAvailable();
                            }
                        }, "Linux-Pending-Update-Check").start();
                    }
                    if (afterSwap != null) {
                        // The caller's callback runs last, after the controller hook and the
                        // background tasks have been started.
                        afterSwap.run();
                    }
                });
            });
        }, "MainScreen-Preloader").start();
    }


    /**
     * Convenience overload without a post-swap callback.
     */
    public static void loadSignInScreen() {
        loadSignInScreen(null);
    }

    public static void loadSignInScreen(Runnable afterSwap) {
        final long methodStart = System.currentTimeMillis();
        LGR.info("[STARTUP-TIMING] loadSignInScreen() called at +" + (methodStart - AppData.APP_LAUNCH_TIME) + "ms");
        // Popups are closed at once on the calling thread, and swapScene closes them again before
        // the scene changes.
        ValleRenPop.closeAll();

        Localization.getInstance();

        // Marks the login screen before it is loaded, so showAppOnFront uses its login path from
        // now on.
        AppData.IS_LOGIN_CURRENT_SCREEN = true;

        // Preload Login FXML in background
        new Thread(() -> {
            long fxmlStart = System.currentTimeMillis();
            LGR.info("[STARTUP-TIMING] Login FXML background loading started at +" + (fxmlStart - AppData.APP_LAUNCH_TIME) + "ms");

            FXMLLoader loader = new FXMLLoader(
                    LoginController.class.getResource("/views/main_fxml/Login_new_design.fxml"),
                    Localization.getInstance().getSelectedResourceBundle());
            Parent root;
            try {
                root = loader.load();
            } catch (IOException e) {
                LGR.error("[SCREEN] Failed to load Login FXML", e);
                throw new RuntimeException(e);
            }
            // The controller is taken on the loading thread and captured for the post-swap
            // callback.
            LoginController loginController = loader.getController();
            LGR.info("[STARTUP-TIMING] Login FXML loaded in " + (System.currentTimeMillis() - fxmlStart) + "ms (total since launch: +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms)");

            Parent loadedRoot = root;
            long postToFx = System.currentTimeMillis();
            Platform.runLater(() -> {
                long fxStart = System.currentTimeMillis();
                LGR.info("[STARTUP-TIMING] FX thread scene setup started (UI queue latency: " + (fxStart - postToFx) + "ms, total since launch: +" + (fxStart - AppData.APP_LAUNCH_TIME) + "ms)");

                Stage stage = AppData.primaryStage;

                long sceneCreateStart = System.currentTimeMillis();
                Scene scene = new Scene(loadedRoot);
                scene.setFill(Color.TRANSPARENT);
                ThemeHandler.setLoginScreenTheme(scene);
                System.setProperty("javafx.application.name", "ValleRen");
                LGR.info("[STARTUP-TIMING] Scene creation and Theme setup took " + (System.currentTimeMillis() - sceneCreateStart) + "ms");

                swapScene(stage, scene, loadedRoot, () -> {
                    LGR.info("[STARTUP-TIMING] Login screen visible at stage! (total from loadSignInScreen: " + (System.currentTimeMillis() - methodStart) + "ms, total since launch: +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms)");
                    if (loginController != null) {
                        // Pending alerts are checked only once the login scene is visible.
                        loginController.checkPendingAlerts();
                    }
                    if (afterSwap != null) {
                        afterSwap.run();
                    }
                });
            });
        }, "LoginScreen-Preloader").start();
    }

    public static void displayTray(String message) {
        // Posted to the JavaFX thread so callers on any thread can raise a system notification.
        Platform.runLater(() -> SystemNotification.getInstance().showSystemNotification(message));
    }


    /**
     * Normalises an "H:M:S" string by carrying overflow upward and returns two-digit strings under
     * the keys h, m and s. Example: "1:75:90" is 8190 seconds, giving 02, 16 and 30. Fewer than
     * three parts throws ArrayIndexOutOfBoundsException and non-numeric parts throw
     * NumberFormatException; hours above 99 keep all digits, such as "125".
     */
    public static HashMap<String, String> convertTimeToHMS_Format(String inputTime) {
        String[] parts = inputTime.split(":");

        // Extract hours, minutes, and seconds from the input string
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        int seconds = Integer.parseInt(parts[2]);

        // Convert everything to seconds
        int totalSeconds = hours * 3600 + minutes * 60 + seconds;

        // Calculate the converted hours, minutes, and seconds
        int convertedHours = totalSeconds / 3600;
        int convertedMinutes = (totalSeconds % 3600) / 60;
        int convertedSeconds = totalSeconds % 60;
        HashMap<String, String> map = new HashMap<>();
        map.put("h", String.format(Locale.ENGLISH, "%02d", convertedHours));
        map.put("m", String.format(Locale.ENGLISH, "%02d", convertedMinutes));
        map.put("s", String.format(Locale.ENGLISH, "%02d", convertedSeconds));
        return map;
    }

    /**
     * Everything runs on the JavaFX thread. The primary stage becomes always-on-top, and the popup
     * is marked forceAlwaysOnTop and stored as AppData.activePopUp, which keeps showAppOnFront and
     * the combo helpers from turning always-on-top back off. A missing FXML becomes a
     * RuntimeException on the JavaFX thread.
     */
    public static void showBeforeIdleTimePopup() {
        Platform.runLater(() -> {
            if (AppData.primaryStage != null) {
                AppData.primaryStage.setAlwaysOnTop(true);
            }
            FXMLLoader fxml = new FXMLLoader(AppFunctions.class.getResource("/views/popups/before_idle_time_popup.fxml"),
                    Localization.getInstance().getSelectedResourceBundle());
            Parent root = null;
            try {
                root = (Parent) fxml.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            root.setNodeOrientation(Localization.getOrientation());

            ValleRenPop pop = new ValleRenPop(root, false);
            pop.forceAlwaysOnTop = true;
            AppData.activePopUp = pop;
            pop.show();
        });

    }


    /**
     * Same sequence as the pre-idle popup with the idle alert layout.
     */
    public static void showIdleTimePopup() {
        Platform.runLater(() -> {
            if (AppData.primaryStage != null) {
                AppData.primaryStage.setAlwaysOnTop(true);
            }
            FXMLLoader fxml = new FXMLLoader(AppFunctions.class.getResource("/views/popups/IdleTimeAlert.fxml"),
                    Localization.getInstance().getSelectedResourceBundle());
            Parent root = null;
            try {
                root = (Parent) fxml.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            root.setNodeOrientation(Localization.getOrientation());

            ValleRenPop pop = new ValleRenPop(root, false);
            pop.forceAlwaysOnTop = true;
            AppData.activePopUp = pop;
            pop.show();
        });

    }


    /**
     * The internet ping runs on the calling thread before anything is scheduled: when offline the
     * method returns at once, and a ping exception is rethrown unchecked. Otherwise one task runs
     * after the given delay on a new single-thread scheduler that this method creates on every
     * call.
     */
    public static void generateErrorEmailIfErrorDataExists(int startEmailProcessAfterHowManySeconds) {
        try {
            if (!TTHApi.pingInternet()) {
                return;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Rows with status 2 for the current user are collected; an empty result skips
                // mailing, but the summary error button is hidden either way.
                JSONArray list = fetchDataFromDB();
                if (AppControllers.summaryMainScreenController != null && AppControllers.summaryMainScreenController.btnDataPushError.isVisible()) {
                    AppControllers.summaryMainScreenController.btnDataPushError.setVisible(false);
                }
                if (list.size() > 0) {
                    String _firstName = (String) UserModel.getInstance().getMasterUserDetail().get("first_name");
                    String _lastName = (String) UserModel.getInstance().getMasterUserDetail().get("last_name");
                    String userId = String.valueOf(UserModel.getInstance().getUserId());

                    LGR.info("Email sending start -> Error Time Send : " + TimeZoneUtils.getInstance().getLocalClockTime());
                    // Subject and body carry the user's names and id, the selected company's title
                    // and id, and the configured base URL.
                    String subject = "Issue reported by " + _firstName + " " + _lastName + " (" + userId + ") of company " + UserModel.getInstance().getSelectedUserCompany().get("title") + " (" + UserModel.getInstance().getSelectedCompanyId() + ")";
                    String msgBody = "Below issue auto reported by " + _firstName + " " + _lastName + " (" + userId + ")" +
                            "\nCompany: " + UserModel.getInstance().getSelectedUserCompany().get("title") + " (" + UserModel.getInstance().getSelectedCompanyId() + ")" +
                            "\n\nURL: " + AppPropertiesModel.getInstance().BASE_URL;
                    String attachmentFileName = "error-data.txt";

                    // The JSON text of all collected rows becomes the mail attachment.
                    File attachment = generateFile(attachmentFileName, list.toJSONString());
                    boolean isEmailSend = EmailSender.send(subject, msgBody, attachment, attachmentFileName);
                    if (isEmailSend) {
                        LGR.error("Email send successfully");
                        // Rows are deleted one by one by id only after a successful send, so a
                        // failed send keeps them for the next run; a failed delete is logged and
                        // the loop moves on.
                        for (Object object : list) {
                            JSONObject obj = (JSONObject) object;
                            String id = obj.get("id").toString();

                            String sql = "DELETE FROM user_time_log WHERE id=?";
                            String[] params = {id};

                            LGR.error("After Email send successfully DELETE USER_TIME_LOG : Query= " + sql + " Params= " + params);

                            try {
                                DBCache.getInstance().executeUpdate(sql, params);
                            } catch (Exception ex) {
                                LGR.error("Error deleting user_time_log after email: " + ex.getMessage(), ex);
                            }

                            // One refresh is posted per deleted row, so the pending data is
                            // recalculated once for each row.
                            Platform.runLater(() -> {
                                AppFunctions.calculatePendingData();
                                if (AppControllers.summaryMainScreenController != null) {
                                    AppControllers.summaryMainScreenController.setDataPushingErrorToLable();
                                }
                            });
                        }
                    } else {
                        LGR.error("============> There is a problem in sending email");
                    }
                }
            }

            /**
             * Helper method to create a file and write content to it.
             *
             * @param fileName name of the file to be created
             * @param content  the data/content to be written to the file
             * @return created File object
             */
            private File generateFile(String fileName, String content) {
                // Always writes to the same name in the system temp folder, so each run overwrites
                // the previous file. If writing fails the error is logged and the File object is
                // still returned.
                File file = null;
                FileWriter writer = null;
                try {
                    // Create a new file with the given name in the system temp directory
                    file = new File(System.getProperty("java.io.tmpdir"), fileName);

                    // Initialize the FileWriter with the file
                    writer = new FileWriter(file);

                    // Write the content to the file
                    writer.write(content);

                } catch (IOException e) {
                    LGR.error("Error generating error-data file: " + e.getMessage(), e);
                } finally {
                    try {
                        if (writer != null) writer.close();
                    } catch (IOException e) {
                        LGR.error("Error closing writer in generateFile: " + e.getMessage(), e);
                    }
                }
                return file;
            }


            // A failed query returns the empty array created above, so the caller treats it as
            // nothing to report.
            private JSONArray fetchDataFromDB() {
                JSONArray list = new JSONArray();
                String sql = "select * from user_time_log where status=2 AND USER_ID=?";
                String[] params = {String.valueOf(UserModel.getInstance().getUserId())};
                try {
                    list = DBCache.getInstance().executeQuery(sql, params);
                } catch (Exception ex) {
                    LGR.error("Error fetching error data from DB: " + ex.getMessage(), ex);
                }
                return list;
            }
        };
        // Schedules the task to run once after the given number of seconds.
        executor.schedule(task, startEmailProcessAfterHowManySeconds, TimeUnit.SECONDS);
    }

    /**
     * Starting only asks the main controller to start its clock, and only while logged in.
     * Stopping shuts down the executor, which lets already submitted tasks finish but accepts no
     * new ones, and clears the reference; an executor that was already shut down is left in
     * AppData. The clock is then stopped and cleared.
     */
    public static void startOrStopTimeDiffExecutiveService(boolean toStart) {
        if (toStart) {
            if (AppData.isLogin) {
                AppControllers.MainScreenController.initClock();
            }
        } else {
            if (AppData.executorService != null) {
                if (!AppData.executorService.isShutdown()) {
                    AppData.executorService.shutdown();
                    AppData.executorService = null;
                }
            }

            if (AppData.clock != null) {
                AppData.clock.stop();
                AppData.clock = null;
                LGR.info("Time DIFF Service --- Shutdown");
            }
        }
    }

    /**
     * Streams the file in 8 KB chunks, so memory use does not grow with file size, and returns the
     * SHA-512 digest as 128 lowercase hex characters. A missing or unreadable file throws to the
     * caller.
     */
    private static String calculateChecksum(String filePath) throws Exception {
        // Instantiating the SHA-512 message digest
        MessageDigest digest = MessageDigest.getInstance("SHA-512");

        // Buffer for reading the file in chunks (efficient for large files)
        try (InputStream fis = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                // Updating the digest with the bytes read
                digest.update(buffer, 0, n);
            }
        }

        // Completing the digest and getting the hash bytes
        byte[] hash = digest.digest();

        // Converting the hash bytes into a readable hexadecimal string
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            String hex = Integer.toHexString(0xff & b);
            // Single-digit hex values are padded, so byte 0x05 is written as "05" and every byte
            // gives two characters.
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Parses the notification description as JSON and returns the first setup URL key that fits
     * this system. Empty input, unparsable text, a non-object value (the failed cast is caught) or
     * no matching key give null. Example: on a Mac with os.arch "aarch64" and only mac_setup_url
     * present, that generic key is returned.
     */
    public static String resolveSetupUrlFromNotification(PushNotificationModel notificationModel) {
        if (notificationModel == null || notificationModel.getDescription() == null || notificationModel.getDescription().isEmpty()) {
            return null;
        }
        try {
            JSONObject description = (JSONObject) new JSONParser().parse(notificationModel.getDescription());
            if (description == null) return null;

            if (OS.isWindows()) {
                if (description.containsKey("setup_url")) return description.get("setup_url").toString();
                if (description.containsKey("windows_setup_url")) return description.get("windows_setup_url").toString();
            } else if (OS.isMac()) {
                // "arm" or "aarch64" in the architecture name selects the ARM keys; any other Mac
                // architecture uses the Intel keys, and both fall back to the generic mac key.
                String arch = System.getProperty("os.arch").toLowerCase();
                boolean isArm = arch.contains("arm") || arch.contains("aarch64");
                if (isArm) {
                    if (description.containsKey("mac_arm64_setup_url")) return description.get("mac_arm64_setup_url").toString();
                    if (description.containsKey("mac_silicon_setup_url")) return description.get("mac_silicon_setup_url").toString();
                } else {
                    if (description.containsKey("mac_intel_setup_url")) return description.get("mac_intel_setup_url").toString();
                    if (description.containsKey("mac_x86_setup_url")) return description.get("mac_x86_setup_url").toString();
                }
                if (description.containsKey("mac_setup_url")) return description.get("mac_setup_url").toString();
            } else if (OS.isLinux()) {
                if (description.containsKey("linux_setup_url")) return description.get("linux_setup_url").toString();
            }
        } catch (Exception e) {
            LGR.error("Error resolving setup URL from notification: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same lookup order and null rules as resolveSetupUrlFromNotification, applied to the checksum
     * keys.
     */
    public static String resolveChecksumFromNotification(PushNotificationModel notificationModel) {
        if (notificationModel == null || notificationModel.getDescription() == null || notificationModel.getDescription().isEmpty()) {
            return null;
        }
        try {
            JSONObject description = (JSONObject) new JSONParser().parse(notificationModel.getDescription());
            if (description == null) return null;

            if (OS.isWindows()) {
                if (description.containsKey("checksum")) return description.get("checksum").toString();
                if (description.containsKey("windows_checksum")) return description.get("windows_checksum").toString();
            } else if (OS.isMac()) {
                String arch = System.getProperty("os.arch").toLowerCase();
                boolean isArm = arch.contains("arm") || arch.contains("aarch64");
                if (isArm) {
                    if (description.containsKey("mac_arm64_checksum")) return description.get("mac_arm64_checksum").toString();
                    if (description.containsKey("mac_silicon_checksum")) return description.get("mac_silicon_checksum").toString();
                } else {
                    if (description.containsKey("mac_intel_checksum")) return description.get("mac_intel_checksum").toString();
                    if (description.containsKey("mac_x86_checksum")) return description.get("mac_x86_checksum").toString();
                }
                if (description.containsKey("mac_checksum")) return description.get("mac_checksum").toString();
            } else if (OS.isLinux()) {
                if (description.containsKey("linux_checksum")) return description.get("linux_checksum").toString();
            }
        } catch (Exception e) {
            LGR.error("Error resolving checksum from notification: " + e.getMessage());
        }
        return null;
    }

    public static void verifyNewUpdateSetupFileCheckSum() {
        // The selected notification is captured now so a later change of
        // AppData.selectedNotificationModel can be detected after verification.
        final PushNotificationModel updateNotification = AppData.selectedNotificationModel;
        // On Linux the hashing and prompt are moved off the JavaFX thread; elsewhere verification
        // runs on the caller's thread.
        if (OS.isLinux() && Platform.isFxApplicationThread()) {
            new Thread(() -> verifyUpdateChecksum(updateNotification), "Linux-Update-Verification").start();
            return;
        }
        verifyUpdateChecksum(updateNotification);
    }

    private static void verifyUpdateChecksum(PushNotificationModel updateNotification) {
        // On other systems the tracking helper is stopped before the downloaded file is checked.
        if (!OS.isLinux()) {
            WebAppTracking.stopHelperForUpdate();
        }
        final String filePath = getNewExeDownloadingDirPath() + File.separator + AppData.NEW_TTH_DOWNLOADED_FILE_NAME;
        File downloadedFile = new File(filePath);

        // A missing or empty download stops verification; only Linux shows an error to the user
        // here.
        if (!downloadedFile.exists() || downloadedFile.length() == 0) {
            LGR.error("Downloaded update file does not exist or is empty: " + filePath);
            if (OS.isLinux()) {
                LinuxUpdateInstaller.showVerificationError("The update file is missing. Download it again.");
            }
            return;
        }

        // The checksum from the notification is preferred; the backend is asked only when it is
        // absent and the ping succeeds, and a failing backend call leaves it null.
        String expectedChecksum = resolveChecksumFromNotification(updateNotification);
        try {
            if (expectedChecksum == null && TTHApi.pingInternet()) {
                try {
                    expectedChecksum = TTHApi.getInstance().getUserSetupCheckSumAccordingToOS();
                } catch (Exception e) {
                    LGR.warn("No setup checksum returned by backend API: " + e.getMessage());
                }
            }

            if (expectedChecksum != null && !expectedChecksum.trim().isEmpty()) {
                String calculatedChecksum = calculateChecksum(filePath);
                LGR.info("expectedChecksum   -> " + expectedChecksum);
                LGR.info("calculatedChecksum -> " + calculatedChecksum);

                // Trimmed, case-insensitive comparison, so an upper-case hex digest from the
                // server still matches the lower-case value computed here.
                if (calculatedChecksum.equalsIgnoreCase(expectedChecksum.trim())) {
                    LGR.info("File integrity verified. Checksums match.");
                    if (OS.isLinux()) {
                        // Identity comparison: if the user logged out or another notification was
                        // selected while hashing, the install prompt is skipped.
                        if (!AppData.isLogin || AppData.selectedNotificationModel != updateNotification) {
                            LGR.info("Skipping Linux update prompt because the login or selected notification changed.");
                            return;
                        }
                        // The action status is saved before prompting; if saving fails the error
                        // is logged and the in-memory status is still set to 1.
                        if (updateNotification != null
                                && updateNotification.getEvent_PERFORMED_Status() != 1) {
                            try {
                                updateNotification.updateActionStatus(1);
                            } catch (RuntimeException e) {
                                LGR.error("Could not save the verified update status", e);
                            }
                            updateNotification.setEvent_PERFORMED_Status(1);
                        }

                        // Installation is confirmed with the verified file and its checksum; other
                        // systems start installation on the JavaFX thread instead.
                        LinuxUpdateInstaller.confirmInstall(downloadedFile, calculatedChecksum);
                    } else {
                        Platform.runLater(NotificationHandlers::startInstallation);
                    }
                } else {
                    LGR.info("File integrity verification failed. Checksums do not match.");
                    LGR.info("Re Download the new version setup.");
                    // A mismatching download is deleted; other systems then run the update check
                    // again.
                    downloadedFile.delete();
                    if (OS.isLinux()) {
                        LinuxUpdateInstaller.showVerificationError(
                                "Update verification failed. Download the update again.");
                    } else {
                        AppVersionHandler.checkUpdateAvailable();
                    }
                }
            } else {
                // Without any expected checksum, Linux cancels installation while other systems
                // install the downloaded file.
                if (OS.isLinux()) {
                    LGR.error("Linux update checksum is missing; installation cancelled.");
                    LinuxUpdateInstaller.showVerificationError(
                            "The update checksum is unavailable. Please try again.");
                } else {
                    LGR.info("No checksum configured, proceeding to install verified downloaded file ("
                            + downloadedFile.length() + " bytes).");
                    Platform.runLater(NotificationHandlers::startInstallation);
                }
            }
        } catch (Exception e) {
            // On an unexpected error, Linux shows a verification error, macOS installs if the file
            // is still present and non-empty, and other systems show the reconnect-to-internet
            // popup.
            LGR.error("Exception during update setup verification: " + e.getMessage(), e);
            if (OS.isLinux()) {
                LinuxUpdateInstaller.showVerificationError("Could not verify the update. Please try again.");
            } else if (OS.isMac() && downloadedFile.exists() && downloadedFile.length() > 0) {
                Platform.runLater(NotificationHandlers::startInstallation);
            } else {
                Platform.runLater(() -> new ValleRenPop(ValleRenPop.Types.RE_CONNECT_INTERNET,
                        Localization.getValue("Internet Not Connected"),
                        Localization.getValue("Connect to the internet before installing the new version."), null));
            }
        }
    }

    /**
     * Applies the hand cursor to the node and every descendant.
     */
    public static void setHandCursorRecursively(Node node) {
        if (node == null) return;
        setCursorRecursively(node, Cursor.HAND);
    }

    /**
     * Cached cursor used on systems other than macOS, built once.
     */
    private static Cursor disabledCursor = null;
    /**
     * Cached PNG of the drawn image, used on macOS to build a new cursor on each call.
     */
    private static byte[] disabledCursorPngBytes = null;

    /**
     * Synchronized so concurrent callers draw the image only once. Elsewhere the first call builds
     * and caches an ImageCursor; on macOS the PNG bytes are cached and a new cursor is made from
     * them each call. On any exception the default cursor is returned and nothing is cached, so
     * the next call tries again.
     */
    public static synchronized Cursor getDisabledCursor() {
        if (!OS.isMac() && disabledCursor != null) return disabledCursor;
        try {
            if (disabledCursorPngBytes == null && disabledCursor == null) {
                int size = 32;
                // Premultiplied ARGB on macOS, plain ARGB elsewhere
                int imageType = OS.isMac() ? BufferedImage.TYPE_INT_ARGB_PRE : BufferedImage.TYPE_INT_ARGB;
                java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(size, size, imageType);
                java.awt.Graphics2D g2 = bi.createGraphics();

                // High quality rendering
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(java.awt.RenderingHints.KEY_STROKE_CONTROL, java.awt.RenderingHints.VALUE_STROKE_PURE);

                // Centered coordinates
                double cx = 16.0;
                double cy = 16.0;
                double r = 6.5;

                // Diagonal endpoints on the circle
                double offset = r * 0.70710678;
                double x1 = cx - offset;
                double y1 = cy - offset;
                double x2 = cx + offset;
                double y2 = cy + offset;

                // Soft shadow ring
                g2.setColor(new java.awt.Color(0, 0, 0, 70));
                g2.setStroke(new BasicStroke(3.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));

                // Inside fill
                g2.setColor(java.awt.Color.WHITE);
                g2.fill(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));

                // White stroke border
                g2.setColor(new java.awt.Color(255, 255, 255, 240));
                g2.setStroke(new BasicStroke(2.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));

                // Red ring and slash
                g2.setColor(new java.awt.Color(229, 57, 53));
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

                // Circle ring
                g2.draw(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));

                // Single diagonal slash
                g2.draw(new Line2D.Double(x1, y1, x2, y2));
                g2.dispose();

                if (!OS.isMac()) {
                    javafx.scene.image.Image fxImage = javafx.embed.swing.SwingFXUtils.toFXImage(bi, null);
                    // The hotspot is the image centre, 16,16, so the click point sits in the
                    // middle of the circle.
                    disabledCursor = new ImageCursor(fxImage, size / 2.0, size / 2.0);
                    return disabledCursor;
                }

                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(bi, "png", baos);
                disabledCursorPngBytes = baos.toByteArray();
            }

            if (OS.isMac()) {
                // On macOS, build a fresh cursor from the cached PNG bytes each time
                javafx.scene.image.Image fxImage = new javafx.scene.image.Image(new java.io.ByteArrayInputStream(disabledCursorPngBytes));
                return new ImageCursor(fxImage, 16.0, 16.0);
            }

            return disabledCursor;
        } catch (Exception e) {
            org.apache.log4j.Logger.getLogger(AppFunctions.class).error("Error creating disabled cursor", e);
            return Cursor.DEFAULT;
        }
    }

    /**
     * Builds or fetches the disabled cursor once and applies that one instance to the whole
     * subtree.
     */
    public static void setDisabledCursorRecursively(Node node) {
        if (node == null) return;
        Cursor cursor = getDisabledCursor();
        setCursorRecursively(node, cursor);
    }

    /**
     * Depth-first over getChildrenUnmodifiable; for controls this includes nodes created by their
     * skin, so the cursor reaches inner parts too. Nodes added later do not get the cursor.
     */
    public static void setCursorRecursively(Node node, Cursor cursor) {
        if (node == null) return;
        node.setCursor(cursor);
        if (node instanceof javafx.scene.Parent) {
            for (javafx.scene.Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
                setCursorRecursively(child, cursor);
            }
        }
    }

    /**
     * A non-blank third colour from the theme wins after trimming, so "  #112233 " gives
     * "#112233". Otherwise the theme name picks a fixed hex value, compared case-insensitively; a
     * null or unknown name gives the last default.
     */
    public static String getEffectiveThirdColor() {
        if (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.trim().isEmpty()) {
            return ThemeHandler.THIRD_COLOR.trim();
        }
        if ("theme-one".equalsIgnoreCase(ThemeHandler.THEME_NAME)) return "#35A476";
        else if ("theme-three".equalsIgnoreCase(ThemeHandler.THEME_NAME)) return "#1F548A";
        else if ("theme-four".equalsIgnoreCase(ThemeHandler.THEME_NAME)) return "#2D3064";
        else if ("theme-offline".equalsIgnoreCase(ThemeHandler.THEME_NAME)) return "#7E7E7E";
        else return "#2892FD";
    }

    /**
     * Recolours every SVGPath in the subtree; nodes of other types are left unchanged but their
     * children are still visited.
     */
    private static void updateAllSvgFills(javafx.scene.Node node, javafx.scene.paint.Color color) {
        if (node == null || color == null) return;
        if (node instanceof javafx.scene.shape.SVGPath) {
            try {
                ((javafx.scene.shape.SVGPath) node).setFill(color);
            } catch (Exception ignored) {
            }
        }
        if (node instanceof javafx.scene.Parent) {
            for (javafx.scene.Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
                updateAllSvgFills(child, color);
            }
        }
    }

    /**
     * Recolours the date picker's SVG icons in the theme colour and swaps the trailing icon for a
     * new outlined path. The wrapper is searched in order: trailing icon, CSS lookup, tree search,
     * skin node search. It is then installed through MFXIconWrapper.setIcon, otherwise through a
     * reflective setIcon(Node, double), otherwise setIcon(Node); if none fits, the recolouring
     * stays and no icon is replaced.
     */
    public static void applyOutlinedCalendarIcon(io.github.palexdev.materialfx.controls.MFXDatePicker datePicker) {
        if (datePicker == null) return;
        Runnable apply = () -> {
            try {
                String colorStr = getEffectiveThirdColor();
                javafx.scene.paint.Color iconColor;
                try {
                    iconColor = javafx.scene.paint.Color.valueOf(colorStr);
                } catch (Exception e) {
                    // An unparsable colour string falls back to the same default as
                    // getEffectiveThirdColor.
                    iconColor = javafx.scene.paint.Color.web("#2892FD");
                }

                updateAllSvgFills(datePicker.getTrailingIcon(), iconColor);
                // The whole date picker is recoloured as well, so any SVG path inside it takes the
                // icon colour.
                updateAllSvgFills(datePicker, iconColor);

                javafx.scene.Node iconWrapper = datePicker.getTrailingIcon();
                if (iconWrapper == null) {
                    iconWrapper = datePicker.lookup(".mfx-icon-wrapper");
                }
                if (iconWrapper == null) {
                    iconWrapper = findNodeByStyleClass(datePicker, "mfx-icon-wrapper");
                }
                if (iconWrapper == null) {
                    javafx.scene.control.Skin<?> skin = datePicker.getSkin();
                    if (skin != null) {
                        iconWrapper = findNodeByStyleClass(skin.getNode(), "mfx-icon-wrapper");
                    }
                }

                if (iconWrapper != null) {
                    updateAllSvgFills(iconWrapper, iconColor);

                    // Outlined calendar icon path
                    javafx.scene.shape.SVGPath svg = new javafx.scene.shape.SVGPath();
                    svg.setContent("M 19 3 H 18 V 1 H 16 V 3 H 8 V 1 H 6 V 3 H 5 C 3.89 3 3 3.89 3 5 V 19 C 3 20.1 3.89 21 5 21 H 19 C 20.1 21 21 20.1 21 19 V 5 C 21 3.89 20.1 3 19 3 Z M 19 19 H 5 V 8 H 19 V 19 Z M 12 10.5 A 1.25 1.25 0 1 1 11.99 10.5 Z M 16 10.5 A 1.25 1.25 0 1 1 15.99 10.5 Z M 8 14.5 A 1.25 1.25 0 1 1 7.99 14.5 Z M 12 14.5 A 1.25 1.25 0 1 1 11.99 14.5 Z M 16 14.5 A 1.25 1.25 0 1 1 15.99 14.5 Z");
                    svg.setFillRule(javafx.scene.shape.FillRule.EVEN_ODD);
                    svg.setFill(iconColor);
                    // The new path is scaled to 68% of its own size before it is installed.
                    svg.setScaleX(0.68);
                    svg.setScaleY(0.68);

                    // Install the icon on the wrapper, falling back to reflective setIcon calls
                    boolean set = false;
                    if (iconWrapper instanceof io.github.palexdev.materialfx.controls.MFXIconWrapper) {
                        ((io.github.palexdev.materialfx.controls.MFXIconWrapper) iconWrapper).setIcon(svg);
                        set = true;
                    }
                    if (!set) {
                        try {
                            java.lang.reflect.Method m = iconWrapper.getClass().getMethod("setIcon", javafx.scene.Node.class, double.class);
                            m.invoke(iconWrapper, svg, 16.0);
                            set = true;
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                    if (!set) {
                        try {
                            java.lang.reflect.Method m = iconWrapper.getClass().getMethod("setIcon", javafx.scene.Node.class);
                            m.invoke(iconWrapper, svg);
                            set = true;
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                LGR.error("Error applying outlined calendar icon: " + e.getMessage());
            }
        };

        // With a skin already present the icon is applied once, inline on the JavaFX thread or
        // posted. Without one a skin listener is added and never removed, so every later skin
        // change re-applies the icon, and an immediate attempt is also made in case parts already
        // exist.
        if (datePicker.getSkin() != null) {
            if (javafx.application.Platform.isFxApplicationThread()) {
                apply.run();
            } else {
                javafx.application.Platform.runLater(apply);
            }
        } else {
            datePicker.skinProperty().addListener((obs, oldSkin, newSkin) -> {
                if (newSkin != null) {
                    javafx.application.Platform.runLater(apply);
                }
            });
            // Also apply immediately just in case it was already constructed
            if (javafx.application.Platform.isFxApplicationThread()) {
                apply.run();
            } else {
                javafx.application.Platform.runLater(apply);
            }
        }
    }

    /**
     * Pre-order depth-first search that can return the root itself; the first match in child order
     * wins, and null means no node in the subtree carries the class.
     */
    private static javafx.scene.Node findNodeByStyleClass(javafx.scene.Node root, String styleClass) {
        if (root == null) return null;
        if (root.getStyleClass().contains(styleClass)) return root;
        if (root instanceof javafx.scene.Parent) {
            for (javafx.scene.Node child : ((javafx.scene.Parent) root).getChildrenUnmodifiable()) {
                javafx.scene.Node match = findNodeByStyleClass(child, styleClass);
                if (match != null) return match;
            }
        }
        return null;
    }

}
