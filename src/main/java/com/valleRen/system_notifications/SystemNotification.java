package com.valleRen.system_notifications;

import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;

import java.awt.TrayIcon;

import javafx.animation.FadeTransition;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.log4j.Logger;

/**
 * A short notice that hides itself: a toast at the bottom of the main window, or the tray's balloon
 * while the window is hidden in the system tray.
 */
public class SystemNotification {
    private static final Logger LGR = Logger.getLogger(SystemNotification.class);
    private static final Duration VISIBLE_FOR = Duration.seconds(3);
    private static SystemNotification instance;
    private Popup popup;

    public static SystemNotification getInstance() {
        if (instance == null) {
            instance = new SystemNotification();
        }
        return instance;
    }

    private SystemNotification() {
    }

    public void showSystemNotification(String message) {
        String text = Localization.getValue(message);
        LGR.info("Notice: " + text);
        Stage stage = AppData.primaryStage;
        if (stage == null || !stage.isShowing() || stage.isIconified()) {
            if (AppData.trayIcon != null) {
                AppData.trayIcon.displayMessage("ValleRen", text, TrayIcon.MessageType.INFO);
            }
            return;
        }
        if (popup != null) {
            popup.hide();
        }
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Math.max(200, stage.getWidth() - 80));
        label.setStyle("-fx-background-color: rgba(27, 26, 61, 0.92); -fx-text-fill: white; -fx-font-size: 13px; "
                + "-fx-padding: 10 18 10 18; -fx-background-radius: 10;");
        Popup shown = new Popup();
        shown.getContent().add(label);
        shown.show(stage);
        shown.setX(stage.getX() + (stage.getWidth() - shown.getWidth()) / 2);
        shown.setY(stage.getY() + stage.getHeight() - shown.getHeight() - 40);
        popup = shown;

        FadeTransition fade = new FadeTransition(Duration.millis(400), label);
        fade.setDelay(VISIBLE_FOR);
        fade.setFromValue(1);
        fade.setToValue(0);
        fade.setOnFinished(e -> shown.hide());
        fade.play();
    }
}
