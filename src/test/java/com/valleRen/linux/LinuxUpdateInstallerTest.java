package com.valleRen.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.LocalDb;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.models.PushNotificationModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A verified update installed through the stand-in pkexec of stubs/ (first on PATH in the surefire setup), which dismisses the authorization. */
class LinuxUpdateInstallerTest {

    @Test
    void aDismissedAuthorizationLeavesTheUpdateFailedAndOfferedAgain() throws Exception {
        LocalDb.open();
        Path log = Path.of(System.getenv("PKEXEC_STUB_LOG"));
        Files.deleteIfExists(log);
        File setup = new File(AppFunctions.getNewExeDownloadingDirPath(), AppData.NEW_TTH_DOWNLOADED_FILE_NAME);
        setup.getParentFile().mkdirs();
        Files.writeString(setup.toPath(), "ValleRen 9.9.9");
        PushNotificationModel release = new PushNotificationModel();
        release.setDescription("{\"linux_checksum\":\"" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(setup.toPath()))) + "\"}");
        AppData.selectedNotificationModel = release;
        AppData.isLogin = true;
        CompletableFuture<Void> window = new CompletableFuture<>();
        Platform.startup(() -> { // the program's window, which the pop-ups belong to
            AppData.primaryStage = new Stage();
            AppData.primaryStage.setScene(new Scene(new StackPane(), 900, 600));
            AppData.primaryStage.show();
            window.complete(null);
        });
        window.get(30, TimeUnit.SECONDS);

        AppFunctions.verifyNewUpdateSetupFileCheckSum(); // as the "Install" of a downloaded update does
        ValleRenPop confirmation = popUpWithButton("Install Update");
        Platform.runLater(confirmation.btnYes::fire);
        ValleRenPop failed = popUpWithButton("Retry");

        List<String> commands = Files.readAllLines(log).stream().map(line -> line.substring(line.indexOf("UTC ") + 4)).toList();
        File installed = new File(commands.get(0).replace("pkexec /usr/bin/apt-get -y install -- ", ""));
        assertEquals(1, commands.size());
        assertEquals(setup.getName(), installed.getName());
        assertFalse(installed.getParentFile().equals(setup.getParentFile()), "the verified private copy is installed");
        String message = ((Label) failed.btnYes.getScene().lookup("#msgBody")).getText();
        assertTrue(message.startsWith("Authorization was cancelled."), message);
        assertTrue(message.endsWith("sudo apt install -- '" + setup.getAbsolutePath() + "'"), message);
        assertFalse(ValleRenPop.ALL_POPUPS.stream().anyMatch(p -> p.btnYes != null && "Installing...".equals(p.btnYes.getText())), "the progress stays up");
        Platform.runLater(failed.btnYes::fire);
        assertNotNull(popUpWithButton("Install Update"), "the install is not offered again");
    }

    /** The shown pop-up whose main button reads {@code text}, once it is up. */
    private static ValleRenPop popUpWithButton(String text) throws Exception {
        for (int i = 0; i < 60; i++) {
            CompletableFuture<ValleRenPop> shown = new CompletableFuture<>();
            Platform.runLater(() -> shown.complete(ValleRenPop.ALL_POPUPS.stream()
                    .filter(p -> p.btnYes != null && text.equals(p.btnYes.getText()) && p.isShowing()).findFirst().orElse(null)));
            ValleRenPop pop = shown.get(10, TimeUnit.SECONDS);
            if (pop != null) {
                return pop;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no pop-up with " + text);
    }
}
