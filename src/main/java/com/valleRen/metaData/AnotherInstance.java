package com.valleRen.metaData;

import com.valleRen.models.AppPropertiesModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

import org.apache.log4j.Logger;

/**
 * Keeps one copy of the program running: the first copy holds the settings' PORT on localhost;
 * a second start tells it to come to the front and exits.
 */
public class AnotherInstance {
    private static final Logger LGR = Logger.getLogger(AnotherInstance.class);
    private static final String SHOW_APP = "SHOW_APP";
    private static ServerSocket serverSocket;

    public static void checkIfRunning() throws IOException {
        int port = AppPropertiesModel.getInstance().PORT;
        InetAddress localhost = InetAddress.getByName("localhost");
        try {
            serverSocket = new ServerSocket(port, 10, localhost);
        } catch (BindException e) {
            LGR.info("ValleRen is already running (port " + port + " taken): bringing it to the front");
            try (Socket socket = new Socket(localhost, port);
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                out.println(SHOW_APP);
            }
            System.exit(0);
            return;
        }
        Thread listener = new Thread(AnotherInstance::listen, "AnotherInstance-Listener");
        listener.setDaemon(true);
        listener.start();
        LGR.info("Single-instance listener on localhost:" + port);
    }

    private static void listen() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                if (SHOW_APP.equals(in.readLine())) {
                    LGR.info("Another start of ValleRen asked for the running window");
                    Platform.runLater(AppFunctions::showAppOnFront);
                }
            } catch (IOException e) {
                LGR.warn("Single-instance listener: " + e.getMessage());
            }
        }
    }
}
