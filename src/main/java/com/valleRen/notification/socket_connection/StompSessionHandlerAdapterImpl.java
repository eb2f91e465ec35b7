/*
 * Handles lifecycle callbacks for the STOMP session that WebSocketClientService opens, using one
 * shared instance from getInstance. After a connect it pushes the last live dashboard status,
 * fetches offline notifications and stores the session id in AppData. After a transport error it
 * schedules StompConnection.connect in 10 seconds and disconnects the broken session.
 */
package com.valleRen.notification.socket_connection;

import com.rabbitmq.client.ConnectionFactory;
import com.valleRen.apis.LiveDashboardHandler;
import com.valleRen.metaData.AppData;
import com.valleRen.notification.NotificationHandlers;

import java.lang.reflect.Type;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

public class StompSessionHandlerAdapterImpl extends StompSessionHandlerAdapter {
    private static final Logger LGR = Logger.getLogger(StompSessionHandlerAdapterImpl.class);
    private static StompSessionHandlerAdapterImpl sessionHandlerAdapterImpl;
    /**
     * Separate from StompConnection's scheduler, so a transport-error retry can run at the same
     * time as connect's own retries; connect being synchronized keeps them in order.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private StompSessionHandlerAdapterImpl() {
    }

    public static StompSessionHandlerAdapterImpl getInstance() {
        if (sessionHandlerAdapterImpl == null) {
            sessionHandlerAdapterImpl = new StompSessionHandlerAdapterImpl();
        }
        return sessionHandlerAdapterImpl;
    }


    @Override
    public void afterConnected(StompSession stompSession, StompHeaders stompHeaders) {
        ConnectionFactory cf = new ConnectionFactory();

        LiveDashboardHandler.pushLiveDashboardLastStatus();
        NotificationHandlers.getInstance().
                fetchOfflineNotificationsFromServer();

        cf.setRequestedHeartbeat(60);
        LGR.info("## Socket Connected ##");
        // Shared through AppData so other code can identify the current notification session.
        AppData.notificationSessionId = stompSession.getSessionId();

    }

    @Override
    public void handleTransportError(StompSession session, Throwable exception) {

        LGR.error("## TRANSPORT ERROR ##");
        if (session != null) {
            LGR.error("## RETRY AFTER 10 SEC ##");
            // The retry is scheduled before the disconnect, so a failing disconnect cannot stop
            // it.
            scheduler.schedule(StompConnection::connect, 10, TimeUnit.SECONDS);

            {
                try {
                    session.disconnect();
                } catch (Exception e) {
                    LGR.error("Notification Error", e);
                }
            }
        }
        session = null;

        LGR.info("## Exception Message ##", exception);

    }

    /**
     * Left empty, so errors raised while handling frames are not logged or acted on here.
     */
    @Override
    public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {

    }

    /**
     * Logs the payload, then hands the frame to the adapter's default handling.
     */
    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        LGR.info("Handle Frame: " + payload);
        super.handleFrame(headers, payload);
    }

    @Override
    public Type getPayloadType(StompHeaders headers) {
        LGR.info("Get Payload Type: " + headers);
        return super.getPayloadType(headers);
    }

    /**
     * A disconnect failure, including a null session, is logged and not rethrown, so cleanup never
     * throws to the caller.
     */
    public static synchronized void freeUpNotificationResources(StompSession session) { //free up all notification related resources
        try {
            session.disconnect();
            session = null;

        } catch (Exception e) {
            LGR.error("session.disconnect() Exception in clean up Notification socket resources Exception:" + e.getMessage());

        }
    }
}
