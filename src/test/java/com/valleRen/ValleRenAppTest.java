package com.valleRen;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;

import org.junit.jupiter.api.Test;

/** Starts the program through its own Application class (under Xvfb) and waits for the sign-in screen. */
class ValleRenAppTest {

    @Test
    void theProgramStartsToTheSignInScreen() throws Exception {
        String home = Files.createTempDirectory("valleren-start").toString();
        System.setProperty("user.home", home);
        AppData.APP_LAUNCH_TIME = System.currentTimeMillis();
        Thread fx = new Thread(() -> Application.launch(ValleRenApp.class), "test-launcher");
        fx.setDaemon(true);
        fx.start();

        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(90);
        Node email = null;
        while (email == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
            if (AppData.primaryStage == null) {
                continue;
            }
            CompletableFuture<Node> onFx = new CompletableFuture<>();
            Platform.runLater(() -> onFx.complete(AppControllers.LoginController == null || AppData.primaryStage.getScene() == null
                    ? null : AppData.primaryStage.getScene().lookup("#tfEmail")));
            email = onFx.get(10, TimeUnit.SECONDS);
        }
        assertNotNull(email, "the sign-in screen did not come up");
        assertTrue(AppData.primaryStage.isShowing());
        assertTrue(email.isVisible());
        assertTrue(new File(home, ".valleRen_local/tthcache/service.properties").isFile(), "the local database was not created");
    }
}
