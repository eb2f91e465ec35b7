package com.valleRen;

import com.valleRen.apis.TTHApi;
import com.valleRen.localDB.DBCache;
import com.valleRen.metaData.AppProperties;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.UserModel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** Opens the local database once per test run in a temporary home and signs a user of a company in. */
public final class LocalDb {
    public static final int USER = 7;
    public static final int COMPANY = 3;
    private static boolean opened;

    /** Signs in user 7 of company 3. */
    public static void open() throws Exception {
        open(USER, COMPANY);
    }

    public static synchronized void open(int user, int company) throws Exception {
        if (!opened) {
            System.setProperty("user.home", Files.createTempDirectory("valleren-db").toString());
            AppProperties.loadProperties("settings_local.properties");
            DBCache.getInstance();
            opened = true;
        }
        UserModel.setInstance(new UserModel(user, "hash", "user@example.com", "secret", new JSONObject(), null, null, false, 0));
        JSONObject selected = new JSONObject();
        selected.put("id", (long) company);
        UserModel.getInstance().setSelectedUserCompany(selected);
    }

    /** Starts the stand-in server of stubs/server on a free port (REST and STOMP) and points the program at it; call after open. */
    public static Process startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("mvn", "-q", "-f", "stubs/server/pom.xml", "compile", "exec:java", "-Dexec.args=" + port)
                .redirectErrorStream(true).redirectOutput(File.createTempFile("stub-server", ".log")).start();
        AppPropertiesModel.getInstance().BASE_URL = "http://localhost:" + port;
        AppPropertiesModel.getInstance().NOTIFICATION_PORT = String.valueOf(port);
        for (int i = 0; i < 180 && !TTHApi.pingInternet(); i++) {
            Thread.sleep(1000);
        }
        if (!TTHApi.pingInternet()) {
            server.destroy();
            throw new IllegalStateException("the stand-in server did not start");
        }
        return server;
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

    /** Waits up to two minutes for the condition (a new machine can be slow). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 240 && !condition.call(); i++) {
            Thread.sleep(500);
        }
        // a timeout says where the JavaFX thread was, should it be held up
        assertTrue(condition.call(), () -> "timed out; JavaFX thread at " + Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().getName().startsWith("JavaFX Application")).map(e -> Arrays.toString(Arrays.copyOf(e.getValue(), 12))).findFirst().orElse("-"));
    }

    private LocalDb() {
    }
}
