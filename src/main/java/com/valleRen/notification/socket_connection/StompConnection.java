/*
 * Keeps one STOMP session to the notification server and feeds its messages to the
 * NotificationHandlers passed to getInstance. Before connecting it checks an HTTP health endpoint,
 * then opens the session through WebSocketClientService and subscribes to a company destination
 * and a user destination. The session, client service, listener and subscriptions all live in
 * static fields, so getInstance(handlers) must run before connect; otherwise connect has no client
 * service to call. fetchNotifications and reConnectNotificationServer go through the JavaFX thread
 * to a delayed connect. While the server is down and the user is logged in, connect reschedules
 * itself on the shared single-thread scheduler.
 */
package com.valleRen.notification.socket_connection;

import com.valleRen.apis.TTHApi;
import com.valleRen.metaData.AppData;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.UserModel;
import com.valleRen.notification.NotificationHandlers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.collections.FXCollections;

import org.apache.log4j.Logger;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;

@Component
public class StompConnection {
    public static StompConnection instance = null;
    private static Logger LGR = Logger.getLogger(StompConnection.class);
    public static StompSession stompSession;
    private static WebSocketClientService webSocketClientService = null;
    /**
     * One shared thread runs every connect retry that connect schedules, so those retries run one
     * after another.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static NotificationHandlers notificationListener;
    /**
     * Replaced with a new list on each subscribe pass, so it only holds the destinations of the
     * latest session.
     */
    public static List<String> notificationSubscriptions;
    /**
     * Leaves the static client service and listener untouched, so an instance made this way does
     * not prepare connect.
     */
    public StompConnection() {
    }

    /**
     * Overwrites static state shared by every instance; the last constructor call decides which
     * handlers receive frames.
     */
    public StompConnection(NotificationHandlers notificationHandlers) {
        webSocketClientService = new WebSocketClientService();
        notificationListener = notificationHandlers;
    }

    /**
     * Lazy single instance: the handlers argument matters only on the first call, and later calls
     * return the existing object unchanged.
     */
    public static StompConnection getInstance(NotificationHandlers notificationHandlers) {
        if (instance == null) {
            instance = new StompConnection(notificationHandlers);
        }
        return instance;
    }

    /**
     * True both before any session exists and after an existing session has dropped.
     */
    public boolean isSocketDisconnected() {
        return stompSession == null || !stompSession.isConnected();
    }

    /**
     * The FX thread only creates the executor; the delayed task runs on a new executor thread.
     * After 5 seconds it pulls offline notifications first, then connects.
     */
    public static void fetchNotifications() {
        Platform.runLater(() -> {
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(() -> {
                NotificationHandlers.getInstance().fetchOfflineNotificationsFromServer();
                LGR.error("## Notification run after 5 sec ##");
                try {
                    connect();
                } catch (Exception e) {
                    LGR.error("fetchNotifications() " + e.getMessage(), e);
                }
            }, 5, TimeUnit.SECONDS);
        });
    }

    /**
     * Synchronized on the class, so scheduled retries and direct calls never overlap while the
     * static session is replaced.
     */
    static synchronized void connect() {
        var isThisAppStartUp = true;
        try {
            try {
                if (!getNotificationHealthStatus()) {
                    LGR.error("## Reconnect after 10 seconds  .....");
                    // A running client means a connect attempt is already under way, so this
                    // returns without scheduling another retry.
                    if (NotificationHandlers.stompClient != null && NotificationHandlers.stompClient.isRunning()) {
                        LGR.error("stompClient.isRunning()");
                        return;
                    } else {
                        LGR.error("## stompClient.isRunning() is not Running ");
                        // Retries only while logged in, so the 15-second loop stops after logout.
                        if (AppData.isLogin)
                            scheduler.schedule(StompConnection::connect, 15, TimeUnit.SECONDS);
                        return;
                    }
                }
            } catch (Exception e) {
                // The wrapped exception is caught by the outer handler and logged, so it does not
                // reach the caller.
                throw new RuntimeException(e);
            }
            if (stompSession != null) {
                // A live session is kept as is, which makes repeated calls harmless. Because the
                // health check runs again here, an unreachable server also stops the attempt.
                if (stompSession.isConnected() || !getNotificationHealthStatus()) {
                    return;
                }
            }
            System.out.println("NOTIFICATION AUTH_KEY set: " + (TTHApi.AUTH_KEY != null));
            TTHApi.getInstance();
            String authToken = TTHApi.AUTH_KEY;
            LGR.error("## NOTIFICATION AUTH KEY set ##" + (authToken != null));
            // Returns null if the client setup throws; the get below then throws a
            // NullPointerException, which the outer catch logs.
            var stompSessionFuture = webSocketClientService.connect(authToken);
            try {
                // Blocks this thread for up to 15 seconds. Subscriptions are attached only after a
                // session object exists.
                stompSession = stompSessionFuture.get(15, TimeUnit.SECONDS);
                if (!isThisAppStartUp)
                    scheduler.schedule(StompConnection::connect, 30, TimeUnit.SECONDS);
                isThisAppStartUp = false;
                subscribeSocketUris();
            } catch (ExecutionException ex) {
                // A lost connection gets exactly one immediate retry here; other failures are only
                // logged.
                if (ex.getCause() instanceof ConnectionLostException) {

                    var reconnct = webSocketClientService.connect(TTHApi.AUTH_KEY);
                    try {

                        stompSession = reconnct.get(15, TimeUnit.SECONDS);
                        LGR.error("WebSocket connection lost. Reconnecting...");
                        subscribeSocketUris();
                    } catch (Exception e) {
                        LGR.error("Stomp reconnect error: ", e);
                    }
                } else {

                    LGR.error("## Exception Message ##" + ex.getMessage());
                    ex.printStackTrace();

                }
            } catch (TimeoutException e) {
                LGR.error("Stomp connection timed out after 15 seconds");
                // Cancels the pending connect so it cannot finish later. stompSession keeps its
                // previous value.
                stompSessionFuture.cancel(true);
            }
        } catch (Exception ex) {

            LGR.info("## Exception Message ##", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the body, with line breaks removed and trimmed, equals "chat server
     * is Up" in any letter case. For example, "Chat Server is UP\r\n" becomes "Chat Server is UP"
     * and passes. A timeout, an error status (getInputStream throws) or any other exception yields
     * false.
     */
    public static boolean getNotificationHealthStatus() {
        var reachable = false;
        BufferedReader in = null;
        HttpURLConnection con = null;
        try {

            String url = AppPropertiesModel.getInstance().NOTIFICATION_URL;
            String finalUrl = "https://" + url + "/health/status";
            LGR.debug("health status URL:" + finalUrl);
            // LIVE and BLUE ENV use https on the default port; every other environment uses plain
            // http on NOTIFICATION_PORT.
            if (!AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT.equalsIgnoreCase("LIVE") && !AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT.equalsIgnoreCase("BLUE ENV"))
                finalUrl = "http://" + url + ":" + AppPropertiesModel.getInstance().NOTIFICATION_PORT + "/health/status";
            else
                finalUrl = "https://" + url + "/health/status";
            URL myurl = new URL(finalUrl);

            con = (HttpURLConnection) myurl.openConnection();
            con.setRequestMethod("GET");

            // Connect and read each allow 5 seconds, so one check can block for about 10 seconds.
            con.setConnectTimeout(5000); //set timeout to 5 seconds
            con.setReadTimeout(5000);
            StringBuilder content = null;
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            content = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line);
                content.append(System.lineSeparator());
            }

            // Removes the separators added above as well as any carriage returns, so a multi-line
            // body becomes one string before the comparison.
            String cont = content.toString().replace("\r", "").replace("\n", "");
            LGR.debug("health status Response:" + cont);


            if ("chat server is Up".equalsIgnoreCase(cont.trim()))
                reachable = true;


        } catch (Exception ex) {
            LGR.debug("health status Response Exception:" + ex.getMessage());
            return reachable;
        } finally {
            // Runs on both success and failure; a failure to close is only logged and does not
            // change the result.
            try {
                if (con != null)
                    con.disconnect();
                if (in != null)
                    in.close();
            } catch (Exception e) {
                LGR.error("## EXCEPTION ## " + e.getMessage());
                e.printStackTrace();
            }

        }
        return reachable;
    }

    public static void subscribeSocketUris() {
        subscribeNotification();
    }

    /**
     * Builds two destinations from the current ids. Company 7 and user 42 give
     * ".../notify.company.7" and ".../notify.user.42". A failed subscribe is logged and the loop
     * continues with the other destination.
     */
    private static List<String> subscribeNotification() {
        notificationSubscriptions = FXCollections.observableArrayList(
                "/user/exchange/amq.direct/notify.company." + UserModel.getInstance().getSelectedCompanyId(),
                "/user/exchange/amq.direct/notify.user." + UserModel.getInstance().getUserId()
        );
        LGR.error("----------------------------------------------------------");
        for (String notificationSubscription : notificationSubscriptions) {
            LGR.error("List<String> notificationSubscriptions:" + notificationSubscription);
        }
        LGR.error("----------------------------------------------------------");
        LGR.error("\n\n---------------------------**************************-------------------------------");
        for (var subscription : notificationSubscriptions) {
            LGR.error("Set subscription: " + subscription);
            try {
                var subscriptionObject = stompSession.subscribe(subscription, new StompFrameHandler() {
                    @Override
                    public Type getPayloadType(StompHeaders stompHeaders) {
                        // Asking for byte[] delivers the body unconverted; it is turned into text
                        // with the platform default charset below.
                        return byte[].class;
                    }

                    @Override
                    public void handleFrame(StompHeaders stompHeaders, Object o) {
                        LGR.error("Destination: " + stompHeaders.getDestination() + ", Content: " + new String((byte[]) o));
                        notificationListener.handleNotification(new String((byte[]) o), false);

                    }
                });
                // Each handle is kept in the shared NotificationHandlers list so other code can
                // reach the active subscriptions.
                NotificationHandlers.subscriptionList.add(subscriptionObject);
            } catch (Exception e) {
                LGR.error("## SUBSCRIBE EXCEPTION ##" + e.getMessage());
                e.printStackTrace();
            }
        }
        LGR.error("\n\n---------------------------**************************-------------------------------");
        return notificationSubscriptions;
    }

    /**
     * Clearing the session makes sure connect does not return early on a stale session. The
     * reconnect then happens through fetchNotifications after its 5-second delay.
     */
    public static void reConnectNotificationServer() {
        if (stompSession != null && stompSession.isConnected()) {
            LGR.error("## SOCKET DISCONNECTION CALL ##");
            stompSession.disconnect();
        }
        stompSession = null;
        fetchNotifications();
    }
}
