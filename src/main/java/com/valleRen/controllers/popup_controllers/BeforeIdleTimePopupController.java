/*
 * Shows a 20-second countdown warning before the tracker treats the user as idle. A one-second
 * repeating Timeline updates the label each tick. When it reaches zero while the tracker runs and
 * no idle alert is up, it marks the idle alert as showing and opens the idle pop-up; otherwise it
 * just closes this dialog. The working button instead stamps fresh activity and closes the dialog,
 * and the timeline is stored in AppData so other code can reach it.
 */
package com.valleRen.controllers.popup_controllers;

import com.valleRen.controllers.main_controllers.RunningTrackerModuleController;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SvgCreator;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class BeforeIdleTimePopupController implements Initializable{
    @FXML Button btnImWorking;
    @FXML Label lbSecond;
    @FXML ImageView ivIcon;

    private Timeline remainingTimeLine;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        setIcon();
        // Stamps the current time as the last event and sets the activity flag before closing,
        // then clears the before-idle showing flag.
        btnImWorking.setOnAction(actionEvent -> {
            RunningTrackerModuleController.lastEventTrigger = new Date();
            AppData.isSecActive=true;
            closeDialog();
            AppData.tracking.isShowBeforeIdleTimeShowing = false;
        });
        // The counter starts at 20 and drops by one each tick; ticks show 20 down to 1, so the
        // zero branch is reached on the 21st tick, about 20 seconds after play.
        AtomicInteger remainingSec = new AtomicInteger(20);
        // The handler frame at zero and the empty frame at one second make each cycle last one
        // second, so the handler fires once per second.
        remainingTimeLine = new Timeline(new KeyFrame(Duration.ZERO,
                e -> {
                    if (remainingSec.get() < 2) {
                        lbSecond.setText(remainingSec.get()+" "+ Localization.getValue("second"));
                    } else {
                        lbSecond.setText(remainingSec.get()+" "+Localization.getValue("seconds"));
                    }
                    System.out.println("Timer on running");
                    // At zero the timer stops itself; the branch that opens the idle pop-up
                    // returns early and skips the decrement.
                    if (remainingSec.get() < 1) {
                        lbSecond.setText(remainingSec.get()+" "+ Localization.getValue("second"));
                        remainingTimeLine.stop();
                        if (AppData.isTrackerOnRunning) {
                            if (!AppData.tracking.idleTimeAlertShowing) {
                                AppData.tracking.idleTimeAlertShowing = true;
                                AppData.tracking.isShowBeforeIdleTimeShowing = false;
                                if (AppData.activePopUp != null) {
                                    AppData.activePopUp.close();
                                }
                                AppFunctions.showIdleTimePopup();
                                return;
                            } else {
                                closeDialog();
                            }
                        } else {
                            closeDialog();
                        }
                    }
                    remainingSec.getAndDecrement();
                }),
                new KeyFrame(Duration.seconds(1))
        );
        // -1 equals Timeline.INDEFINITE, so cycles repeat until stop is called.
        remainingTimeLine.setCycleCount((int)-1);
        remainingTimeLine.play();
        AppData.beforeIdlePopupTimer = remainingTimeLine;
    }

    private void setIcon() {
        ivIcon.setImage(SvgCreator.getWaitingIcon());
    }

    // Close the dialog
    public void closeDialog() {
        // Stops the countdown first so no further tick fires on a closed dialog, then closes the
        // shared active pop-up and turns off the main window's always-on-top setting.
        remainingTimeLine.stop();
        AppData.activePopUp.close();
        AppData.primaryStage.setAlwaysOnTop(false);
    }
}
