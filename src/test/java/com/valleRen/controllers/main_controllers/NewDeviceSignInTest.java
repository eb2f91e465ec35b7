package com.valleRen.controllers.main_controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valleRen.LocalDb;
import com.valleRen.apis.TTHApi;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Omar signs in here while another device holds his session, takes it over with "Continue here", and loses it again. */
class NewDeviceSignInTest {
    private static Process server;
    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void continueHereTakesTheSessionOverAndASignInElsewhereEndsIt() throws Exception {
        LocalDb.open(8, 11);
        server = LocalDb.startServer();
        String other = signInOnTheOtherDevice();
        Platform.startup(() -> { }); // a JVM of its own per test class
        Platform.runLater(() -> {
            AppData.primaryStage = new Stage(StageStyle.TRANSPARENT);
            AppFunctions.loadSignInScreen();
        });
        LocalDb.waitFor(() -> node("#btnLogin") != null);
        onFx(() -> {
            ((TextInputControl) node("#tfEmail")).setText("omar@valleren.test");
            ((TextInputControl) node("#pfPassword")).setText("Omar#2024");
            ((Button) node("#btnLogin")).fire();
        });
        LocalDb.waitFor(() -> AppControllers.LoginController.isShowMultiLoginWarning());
        onFx(() -> ((Button) node("#btnConfirmMultiLogin")).fire()); // "Continue here"

        LocalDb.waitFor(() -> node("#btnSync") != null);
        assertEquals(AppFunctions.getSerialNumber(), TTHApi.getInstance().getMasterUserDetails().get("macAddress"));
        assertEquals("03", LocalDb.call("/api/users/me", "{}", other).get("responseCode"));

        other = signInOnTheOtherDevice();
        LocalDb.call("/api/users/mac-address/logout", "{\"macAddress\":\"" + AppFunctions.getSerialNumber() + "\"}", other);
        // the program finds it out at its next call to the server (Sync asks for one, if it hasn't already)
        Platform.runLater(() -> ((Button) node("#btnSync")).fire());
        LocalDb.waitFor(() -> node("#lbError") != null && "Login detected from new device".equals(((Label) node("#lbError")).getText()));
        assertFalse(AppData.isLogin);
    }

    /** The other device signs Omar in as the program does there: its sign-in, then its device as his. */
    private static String signInOnTheOtherDevice() throws Exception {
        String token = (String) LocalDb.call("/api/auth/login",
                "{\"email\":\"omar@valleren.test\",\"password\":\"Omar#2024\",\"macAddress\":\"other-device\"}", null).get("AUTH_KEY");
        LocalDb.call("/api/users/mac-address", "{\"macAddress\":\"other-device\"}", token);
        return token;
    }

    private static Node node(String id) {
        return AppData.primaryStage == null || AppData.primaryStage.getScene() == null ? null : AppData.primaryStage.getScene().lookup(id);
    }

    private static void onFx(Runnable action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            action.run();
            done.complete(null);
        });
        done.get(30, TimeUnit.SECONDS);
    }
}
