package com.valleRen.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.LocalDb;
import com.valleRen.apis.TTHApi;
import com.valleRen.localDB.DBCache;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.PushNotificationModel;
import com.valleRen.models.UserModel;
import com.valleRen.notification.socket_connection.StompConnection;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        notify("{\"user_id\":7,\"title\":\"While you were away\",\"event_code\":\"add_task_in_project\"}");
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }

        StompConnection.getInstance(new NotificationHandlers()); // as StarterController does
        StompConnection.fetchNotifications(); // as the main screen does after sign-in
        waitUntil(() -> PushNotificationModel.getUnreadCount() == 1 && NotificationHandlers.subscriptionList.size() == 2);
        Thread.sleep(1000); // the fetch on connecting is over
        notify("{\"user_id\":7,\"title\":\"Breaks changed\",\"event_code\":\"shift_updated\",\"description\":{\"break_event_type\":\"updated\"}}");
        waitUntil(() -> BreakHandler.getInstance().getBreaksJSon() != null);
        NotificationHandlers.getInstance().fetchOfflineNotificationsFromServer(); // both again, as after a reconnect

        List<Object> titles = DBCache.getInstance().executeQuery("SELECT TITLE FROM USER_NOTIFICATION ORDER BY ID", null)
                .stream().map(row -> ((JSONObject) row).get("title")).toList();
        assertEquals(List.of("While you were away", "Breaks changed"), titles);
        assertEquals(2, PushNotificationModel.getUnreadCount());
        assertEquals(TTHApi.getInstance().getSelectedCompanyUserDetails("11").get("userBreaks"), BreakHandler.getInstance().getBreaksJSon());
    }

    private static void notify(String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(AppPropertiesModel.getInstance().BASE_URL + "/stub/notify").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        assertTrue(condition.getAsBoolean());
    }
}
