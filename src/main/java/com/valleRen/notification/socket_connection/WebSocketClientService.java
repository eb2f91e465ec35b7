/*
 * Opens a STOMP session over SockJS, with a standard WebSocket as the only transport, and returns
 * a future that completes once the session is connected. Each call builds a new client and refills
 * shared header objects with the given token. The endpoint form depends on CLIENT_ENVIRONMENT. If
 * any setup step throws, the exception is logged and null is returned instead of a future.
 */
package com.valleRen.notification.socket_connection;

import com.valleRen.models.AppPropertiesModel;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;
import org.springframework.web.socket.sockjs.frame.Jackson2SockJsMessageCodec;

public class WebSocketClientService {
    private static final Logger LGR = Logger.getLogger(WebSocketClientService.class);
    /**
     * Static and shared by all instances; each call clears them first, because add appends values
     * and would otherwise pile up tokens.
     */
    private final static WebSocketHttpHeaders httpHeaders = new WebSocketHttpHeaders();
    private final static StompHeaders stompHeaders = new StompHeaders();
    private WebSocketStompClient webSocketStompClient;

    public ListenableFuture<StompSession> connect(String token) {
        try {
            stompHeaders.clear();
            httpHeaders.clear();
            LGR.error("## NOTIFICATION KEY WEB SOCKET CLASS TOKEN set ##" + (token != null));
            // The token goes in the STOMP CONNECT headers and also in the HTTP handshake as a
            // Bearer header; a null token becomes the text "Bearer null".
            stompHeaders.add("token", token);
            stompHeaders.add("app", "client");
            httpHeaders.add("Authorization", "Bearer " + token);
            Transport webSocketTransport = new WebSocketTransport(new StandardWebSocketClient());
            List<Transport> transports = Collections.singletonList(webSocketTransport);
            SockJsClient sockJsClient = new SockJsClient(transports);
            sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());
            // A new client is made on each call; the field only ever refers to the most recent
            // one.
            webSocketStompClient = new WebSocketStompClient(sockJsClient);
            String url = AppPropertiesModel.getInstance().NOTIFICATION_URL;

            if (AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT.equalsIgnoreCase("LIVE") || AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT.equalsIgnoreCase("BLUE ENV")) {
                url = "wss://{host}/ws";
                // The {host} placeholder is filled from NOTIFICATION_URL and no port is given, so
                // the default secure port is used.
                return webSocketStompClient.connect(url, httpHeaders, stompHeaders, StompSessionHandlerAdapterImpl.getInstance(), AppPropertiesModel.getInstance().NOTIFICATION_URL);
            } else {
                url = "ws://{host}:{port}/ws";
                return webSocketStompClient.connect(url, httpHeaders, stompHeaders, StompSessionHandlerAdapterImpl.getInstance(), AppPropertiesModel.getInstance().NOTIFICATION_URL, AppPropertiesModel.getInstance().NOTIFICATION_PORT
                );
            }


        } catch (Exception ex) {

            LGR.info("## Exception Message ##", ex);
        }
        // Reached only when setup threw, so callers must expect a null future.
        return null;
    }
}
