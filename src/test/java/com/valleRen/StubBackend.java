package com.valleRen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.apis.TTHApi;
import com.valleRen.models.AppPropertiesModel;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** Starts the stand-in server of stubs/server on a free port and points the program (settings already loaded) at it. */
public final class StubBackend {
    private static Process server;

    public static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("mvn", "-q", "-f", "stubs/server/pom.xml", "compile", "exec:java", "-Dexec.args=" + port)
                .redirectErrorStream(true).redirectOutput(File.createTempFile("stub-server", ".log")).start();
        AppPropertiesModel.getInstance().BASE_URL = "http://localhost:" + port;
        AppPropertiesModel.getInstance().NOTIFICATION_PORT = String.valueOf(port);
        for (int i = 0; i < 180 && !TTHApi.pingInternet(); i++) {
            Thread.sleep(1000);
        }
        assertTrue(TTHApi.pingInternet(), "the stand-in server did not start");
    }

    public static void stop() {
        server.destroy();
    }

    /** A call of the server's HTTP API with a session's token: a GET, or a POST of body when there is one. */
    public static JSONObject call(String path, String body, String token) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(AppPropertiesModel.getInstance().BASE_URL + path).openConnection();
        con.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return (JSONObject) new JSONParser().parse(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private StubBackend() {
    }
}
