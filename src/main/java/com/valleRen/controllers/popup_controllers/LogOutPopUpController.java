/*
 * Controller for a logout confirmation popup that draws a themed logout icon and shows the
 * metadata box only while tracking runs or an attendance record is open. Confirming closes every
 * popup and then asks the main screen to sign out.
 */
package com.valleRen.controllers.popup_controllers;

import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.log4j.Logger;

public class LogOutPopUpController implements Initializable {

    private static final Logger LGR = Logger.getLogger(LogOutPopUpController.class);

    @FXML private Button btnYes;
    @FXML private Button btnNo;
    @FXML private ImageView ivIcon;
    @FXML private Label errorMsg;
    @FXML private HBox ivClose;
    @FXML private HBox metaBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Set SVG Icon
        String strokeColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()) ? ThemeHandler.THIRD_COLOR : "#2892FD";
        // The stroke color chosen above goes straight into the SVG markup, so the fallback keeps
        // the stroke from being blank.
        String logoutSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"" + strokeColor + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M15 16.5v2a2 2 0 0 1-2 2H6.5a2 2 0 0 1-2-2v-13a2 2 0 0 1 2-2H13a2 2 0 0 1 2 2v2\"/><path d=\"M10.5 12h9M16.5 8.5l3.5 3.5-3.5 3.5\"/></svg>";
        Image icon = SvgCreator.renderWithBatik(logoutSvg, 24, 24);
        // If rendering returns null, the image view keeps whatever image the FXML gave it.
        if (icon != null) {
            ivIcon.setImage(icon);
        }

        // Conditional visibility of metadata box
        if (metaBox != null) {
            boolean isClockedInOrTracking = AppData.isTrackerOnRunning || AppData.attendanceCurrentUUID != null;
            metaBox.setVisible(isClockedInOrTracking);
            // Setting managed as well as visible lets the layout take back the box's space when it
            // is hidden.
            metaBox.setManaged(isClockedInOrTracking);
        }

        // Close functions
        ValleRenPop.setupCloseButton(ivClose, () -> ValleRenPop.closeAll());

        btnYes.setOnAction(event -> {
            // Popups are closed first so that sign-out runs with no dialog left on screen.
            ValleRenPop.closeAll();
            MainScreenController.lblSignOutMouseClicked(true);
        });

        // Declining only dismisses the popup.
        btnNo.setOnAction(event -> ValleRenPop.closeAll());
    }

}
