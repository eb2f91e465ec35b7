package com.valleRen.notification;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TTHApi;
import com.valleRen.appUpdate.AppVersionHandler;
import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.controllers.main_controllers.ProjectMainScreenController;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.models.PushNotificationModel;
import com.valleRen.models.UserModel;
import com.valleRen.notification.socket_connection.NotificationListener;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Receives the push notifications (live over STOMP, or fetched after being offline), keeps them in
 * USER_NOTIFICATION and acts on their event_code.
 */
public class NotificationHandlers implements NotificationListener {
    private static final Logger LGR = Logger.getLogger(NotificationHandlers.class);
    private static final Set<String> PROJECT_EVENTS = Set.of("add_member_in_project", "remove_member_in_project",
            "delete_project", "edit_project", "add_task_in_project", "add_task_series_in_project", "delete_task_in_project",
            "delete_task_series_in_project", "edit_task_in_project", "edit_task_series_in_project",
            "add_assignees_in_courses", "remove_assignees_in_courses", "edit_course");
    private static NotificationHandlers instance;
    private static ValleRenPop updatePopUp;
    private static String signedOutToken;

    public static WebSocketStompClient stompClient;
    public static List<StompSession.Subscription> subscriptionList = new CopyOnWriteArrayList<>();

    public NotificationHandlers() {
        if (instance == null) {
            instance = this;
        }
    }

    public static NotificationHandlers getInstance() {
        if (instance == null) {
            instance = new NotificationHandlers();
        }
        return instance;
    }

    /**
     * Stores a notification once (by push_notification_id and company) and acts on it.
     * isFetched: true when it comes from the offline fetch, false when it arrived live.
     */
    @Override
    public synchronized void handleNotification(String message, boolean isFetched) {
        PushNotificationModel notification;
        try {
            notification = toModel((JSONObject) new JSONParser().parse(message));
        } catch (Exception e) {
            LGR.error("Unreadable notification: " + message, e);
            return;
        }
        if (notification.isAlreadyExistsInDB()) {
            return;
        }
        notification.insertNotificationIntoLocalDB();
        LGR.info("Notification " + notification.getEvent_code() + " stored (" + (isFetched ? "fetched" : "live") + ")");
        try {
            performEvent(notification);
        } catch (Exception e) {
            LGR.error("Notification " + notification.getEvent_code() + " not handled: " + e.getMessage(), e);
        }
        Platform.runLater(() -> {
            if (AppControllers.MainScreenController != null) {
                AppControllers.MainScreenController.notificationBelliconCount();
            }
            if (AppControllers.NotificationController != null && notification.getIs_show()) {
                AppControllers.NotificationController.loadNotificationsToListview();
            }
        });
    }

    private static PushNotificationModel toModel(JSONObject json) {
        PushNotificationModel model = new PushNotificationModel();
        model.setServer_notification_id(toInt(json.get("id")));
        model.setPushNotificationIdFromServer(toInt(json.get("push_notification_id")));
        int userId = toInt(json.get("user_id"));
        int companyId = toInt(json.get("company_id"));
        model.setUser_id(userId != 0 ? userId : UserModel.getInstance().getUserId());
        model.setCompany_id(companyId != 0 ? companyId : UserModel.getInstance().getSelectedCompanyId());
        model.setTitle(json.get("title") == null ? "" : json.get("title").toString());
        Object description = json.get("description");
        model.setDescription(description == null ? "" : description instanceof JSONAware
                ? ((JSONAware) description).toJSONString() : description.toString());
        model.setEvent_code(json.get("event_code") == null ? "" : json.get("event_code").toString());
        model.setEvent_PERFORMED_Status(0);
        model.setIs_show(!"kick_out".equals(model.getEvent_code()));
        model.setIs_seen(false);
        model.setIs_read(false);
        Object dateTime = json.get("notification_date_time");
        model.setNotificationDateTime(dateTime == null ? new Timestamp(System.currentTimeMillis()) : Timestamp.valueOf(dateTime.toString()));
        return model;
    }

    private void performEvent(PushNotificationModel notification) throws Exception {
        JSONObject description = parseDescription(notification);
        String eventCode = notification.getEvent_code();
        if ("kick_out".equals(eventCode)) {
            kickOut(notification, description);
        } else if ("major_release".equals(eventCode) || "minor_release".equals(eventCode)) {
            release(notification, description);
        } else if (description.containsKey("break_event_type")) {
            breakOrShiftChanged(notification);
        } else if (PROJECT_EVENTS.contains(eventCode)) {
            refreshProjectsAndTasks();
        }
    }

    /** Signed in on another device: sign out here, unless the message comes from this device or predates this run. */
    private void kickOut(PushNotificationModel notification, JSONObject description) {
        Object macAddress = description.get("mac_address");
        if (!AppData.isLogin || macAddress == null || macAddress.toString().equals(AppFunctions.getSerialNumber())
                || notification.getNotificationDateTime().getTime() < AppData.APP_LAUNCH_TIME) {
            return;
        }
        signOutForNewDevice();
    }

    /** This device was signed out by a sign-in on another one (kick_out, or the server's "03"): sign out here, once a session. */
    public static synchronized void signOutForNewDevice() {
        if (!AppData.isLogin || AppData.IS_LOGIN_CURRENT_SCREEN || Objects.equals(signedOutToken, TTHApi.AUTH_KEY)) {
            return;
        }
        signedOutToken = TTHApi.AUTH_KEY;
        LGR.info("Signed in on another device: signing out");
        UserModel.getInstance().deleteUserDetails();
        AppData.isDeviceChanged = true;
        Platform.runLater(() -> {
            MainScreenController.lblSignOutMouseClicked(true);
            AppFunctions.showAppOnFront();
        });
    }

    private void release(PushNotificationModel notification, JSONObject description) {
        if (!description.containsKey("version")) {
            LGR.error("Release notification without a version");
            return;
        }
        if (AppVersionHandler.compareVersions(description.get("version").toString()) >= 0) {
            notification.updateActionStatus(3);
            return;
        }
        if ("major_release".equals(notification.getEvent_code())) {
            majorReleaseEvent(notification);
        } else {
            minorReleaseEvent(notification);
        }
    }

    /** The shift or breaks changed: reload the company settings and breaks, then show what changed. */
    private void breakOrShiftChanged(PushNotificationModel notification) throws Exception {
        JSONObject details = TTHApi.getInstance().getSelectedCompanyUserDetails(String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
        if (details != null) {
            UserModel.getInstance().setSelectedCompanyUserDetails(details);
            UserModel.getInstance().insertOrUpdateSelectUserCompanyDetailTable();
            BreakHandler.getInstance().setBreaksJSon((JSONArray) details.get("userBreaks"));
            BreakHandler.updateAllBreakButtons();
            if (AppControllers.AttendanceController != null) {
                AppControllers.AttendanceController.updateShiftAndBreakDetails();
            }
        }
        Platform.runLater(() -> {
            PushNotificationModel shown = AppData.selectedNotificationModel;
            AppData.selectedNotificationModel = notification;
            Parent root = loadView("/views/popups/break_shift_notification_popup.fxml");
            AppData.selectedNotificationModel = shown;
            if (root != null) {
                new ValleRenPop(root, false).show();
            }
        });
    }

    /** A project, task or course changed: take the server's list again and show it. */
    private void refreshProjectsAndTasks() throws Exception {
        String userId = String.valueOf(UserModel.getInstance().getUserId());
        String companyId = String.valueOf(UserModel.getInstance().getSelectedCompanyId());
        DBCache.getInstance().syncProjectsAndActivities(userId, companyId, TTHApi.getInstance().getUserProjectsAndActivities(userId, companyId));
        ProjectMainScreenController projects = AppControllers.ProjectMainScreenController;
        if (projects != null) {
            Platform.runLater(() -> {
                if (AppData.selectedScreen == MainScreenController.Screens.COURSES) {
                    projects.loadSelectedProjectTasks(false);
                } else if (AppData.isTodayTasksSlected) {
                    projects.loadCurrentDueDateTasks();
                } else {
                    projects.loadProjectsToComBox();
                }
            });
        }
    }

    /** Notifications missed while offline (the server keeps them); the ones already stored are skipped. */
    public void fetchOfflineNotificationsFromServer() {
        if (!AppData.isLogin || UserModel.getInstance().getUserId() == 0) {
            return;
        }
        try {
            JSONArray notifications = TTHApi.getInstance().getUserNotifications(String.valueOf(UserModel.getInstance().getUserId()),
                    String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
            for (Object notification : notifications) {
                handleNotification(((JSONObject) notification).toJSONString(), true);
            }
        } catch (Exception e) {
            LGR.error("Offline notifications not fetched: " + e.getMessage(), e);
        }
    }

    /** Sends a notification to users through the server (works before the socket is connected). */
    public static void sendNotification(JSONObject message, JSONArray userIds) {
        try {
            if (!TTHApi.getInstance().sendNotification(message, userIds)) {
                LGR.error("Server refused the notification " + message.get("event_code"));
            }
        } catch (Exception e) {
            LGR.error("Notification " + message.get("event_code") + " not sent: " + e.getMessage(), e);
        }
    }

    /** A required update: the update dialog without "Later". */
    public static void majorReleaseEvent(PushNotificationModel notification) {
        AppData.selectedNotificationModel = notification;
        AppData.isMajorUpdatePopupShow = true;
        showUpdateDialog();
    }

    /** An optional update: the update dialog and the main screen's update banner. */
    public static void minorReleaseEvent(PushNotificationModel notification) {
        AppData.selectedNotificationModel = notification;
        AppData.isMajorUpdatePopupShow = false;
        Platform.runLater(() -> {
            if (AppControllers.MainScreenController != null) {
                AppControllers.MainScreenController.hBoxProgerssBar.setVisible(false);
                AppControllers.MainScreenController.hBoxMinorUpdate.setVisible(true);
                AppControllers.MainScreenController.paneBanner.setVisible(true);
            }
        });
        showUpdateDialog();
    }

    private static void showUpdateDialog() {
        Platform.runLater(() -> {
            if (updatePopUp != null && updatePopUp.isShowing()) {
                updatePopUp.close();
            }
            Parent root = loadView("/views/popups/app_update_dialog.fxml");
            if (root == null) {
                return;
            }
            updatePopUp = new ValleRenPop(root, false);
            if (AppData.isMajorUpdatePopupShow) {
                updatePopUp.preventWindowClose();
            }
            updatePopUp.show();
        });
    }

    /** Windows and macOS: opens the downloaded installer and quits so that it can replace the program. */
    public static void startInstallation() {
        File setup = new File(AppFunctions.getNewExeDownloadingDirPath(), AppData.NEW_TTH_DOWNLOADED_FILE_NAME);
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (!setup.isFile() || desktop == null || !desktop.isSupported(Desktop.Action.OPEN)) {
            LGR.error("Installer can't be opened: " + setup.getAbsolutePath());
            return;
        }
        try {
            if (AppData.selectedNotificationModel != null) {
                AppData.selectedNotificationModel.updateActionStatus(1);
            }
            desktop.open(setup);
            LGR.info("Installer started, the program closes");
            System.exit(0);
        } catch (IOException e) {
            LGR.error("Installer not started: " + e.getMessage(), e);
        }
    }

    private static Parent loadView(String path) {
        try {
            FXMLLoader loader = new FXMLLoader(NotificationHandlers.class.getResource(path), Localization.getInstance().getSelectedResourceBundle());
            Parent root = loader.load();
            root.setNodeOrientation(Localization.getOrientation());
            return root;
        } catch (IOException e) {
            LGR.error("View " + path + " not loaded", e);
            return null;
        }
    }

    private static JSONObject parseDescription(PushNotificationModel notification) {
        try {
            Object description = new JSONParser().parse(notification.getDescription());
            return description instanceof JSONObject ? (JSONObject) description : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
