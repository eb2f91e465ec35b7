package com.valleRen.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.LocalDb;
import com.valleRen.apis.TTHApi;
import com.valleRen.localDB.DBCache;
import com.valleRen.models.PushNotificationModel;
import com.valleRen.models.UserModel;
import com.valleRen.notification.socket_connection.StompConnection;

import java.util.List;

import javafx.application.Platform;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Push notifications from the stand-in server: one kept for the fetch at sign-in, one sent live over STOMP. */
class NotificationHandlersTest {
    private static Process server;

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void fetchedAndLiveNotificationsAreStoredOnceAndABreakOneReloadsTheCompany() throws Exception {
        LocalDb.open(7, 11);
        server = LocalDb.startServer();
        UserModel.onlineLogin("sara@valleren.test", "Sara#2024", false);
        UserModel.getInstance().setSelectedUserCompany((JSONObject) UserModel.getInstance().getUserCompanies().get(0));
        LocalDb.call("/stub/notify", "{\"user_id\":7,\"title\":\"While you were away\",\"event_code\":\"add_task_in_project\"}", null);
        Platform.startup(() -> { }); // a JVM of its own per test class

        StompConnection.getInstance(new NotificationHandlers()); // as StarterController does
        StompConnection.fetchNotifications(); // as the main screen does after sign-in
        LocalDb.waitFor(() -> PushNotificationModel.getUnreadCount() == 1 && NotificationHandlers.subscriptionList.size() == 2);
        Thread.sleep(1000); // the fetch on connecting is over
        LocalDb.call("/stub/notify", "{\"user_id\":7,\"title\":\"Breaks changed\",\"event_code\":\"shift_updated\",\"description\":{\"break_event_type\":\"updated\"}}", null);
        LocalDb.waitFor(() -> BreakHandler.getInstance().getBreaksJSon() != null);
        NotificationHandlers.getInstance().fetchOfflineNotificationsFromServer(); // both again, as after a reconnect

        List<Object> titles = DBCache.getInstance().executeQuery("SELECT TITLE FROM USER_NOTIFICATION ORDER BY ID", null)
                .stream().map(row -> ((JSONObject) row).get("title")).toList();
        assertEquals(List.of("While you were away", "Breaks changed"), titles);
        assertEquals(2, PushNotificationModel.getUnreadCount());
        assertEquals(TTHApi.getInstance().getSelectedCompanyUserDetails("11").get("userBreaks"), BreakHandler.getInstance().getBreaksJSon());
    }
}
