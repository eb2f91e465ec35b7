/*
 * Shows one day's attendance in a popup. setData supplies the model. A task deferred from
 * initialize formats the model's date, loads every record for that shift date from AttendanceDAO,
 * and lists them as numbered rows of clock-in and clock-out times. initialize itself renders the
 * themed clock icon and the arrow icons and wires both the close control and the Yes button to
 * close AppData.activePopUp.
 */
package com.valleRen.controllers.popup_controllers;

import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.dao.AttendanceDAO;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.AttendanceModel;

import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.FillRule;

import org.apache.log4j.Logger;

public class AttendanceInfoPopUpController implements Initializable {

    private static final Logger LGR = Logger.getLogger(AttendanceInfoPopUpController.class);

    @FXML
    private Button btnYes;
    @FXML
    private ImageView ivIcon;
    @FXML
    private ImageView ivTimeOut;
    @FXML
    private ImageView ivTimeIn;
    @FXML
    private Label lbTimeOutDate;
    @FXML
    private HBox ivClose;
    @FXML
    private VBox vbError;
    @FXML
    private VBox vboxContainer;

    /**
     * Set by setData and read only by the task that initialize defers.
     */
    private AttendanceModel attendanceModel;

    /**
     * Stores the model whose date drives the label and the query; it has to be called before the
     * task deferred by initialize runs, because that task dereferences the model.
     */
    public void setData(AttendanceModel attendanceModel) {
        this.attendanceModel = attendanceModel;
        if (attendanceModel != null) {
            System.out.println("1Model set with ID: " + attendanceModel.getId());
        } else {
            System.out.println("No AttendanceModel was set.");
        }
        if (this.attendanceModel != null) {
            System.out.println("1Model set with ID: " + attendanceModel.getId());
        } else {
            System.out.println("No AttendanceModel was set.");
        }
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // FXMLLoader calls initialize during loading, before the caller can obtain this controller
        // and call setData, so reading the model is deferred to a later pulse.
        Platform.runLater(() -> {
            lbTimeOutDate.setText(TimeZoneUtils.getInstance().formatCompanyDate(attendanceModel.getAttendanceDate()));
            List<AttendanceModel> alldetailsofdate = AttendanceDAO.getAttendanceByShiftDateinlist(attendanceModel.getAttendanceDate());
            populateAttendanceDetails(alldetailsofdate);
        });
        // THIRD_COLOR must be a parsable color string; Paint.valueOf and Color.valueOf reject
        // anything else with an IllegalArgumentException.
        lbTimeOutDate.setTextFill(Paint.valueOf(ThemeHandler.THIRD_COLOR));

        String path = "M6.47268 1.63612V0.551758H12.1447V1.63612H6.47268ZM8.76652 13.6892H9.85088V8.0172H8.76652V13.6892ZM9.3087 21.6969C8.11033 21.6969 6.98531 21.4706 5.93362 21.0181C4.88193 20.5656 3.96195 19.9452 3.17369 19.1569C2.38545 18.3687 1.76507 17.4487 1.31255 16.397C0.860041 15.3453 0.633789 14.2203 0.633789 13.0219C0.633789 11.8236 0.860041 10.6985 1.31255 9.64686C1.76507 8.59517 2.38545 7.6752 3.17369 6.88694C3.96195 6.0987 4.88193 5.47831 5.93362 5.02579C6.98531 4.57329 8.11033 4.34703 9.3087 4.34703C10.3597 4.34703 11.3759 4.53471 12.3574 4.91006C13.3389 5.28541 14.2398 5.81647 15.06 6.50324L16.2445 5.31878L17.0119 6.08619L15.8274 7.27064C16.5142 8.09087 17.0452 8.99172 17.4206 9.9732C17.7959 10.9547 17.9836 11.9709 17.9836 13.0219C17.9836 14.2203 17.7574 15.3453 17.3049 16.397C16.8523 17.4487 16.2319 18.3687 15.4437 19.1569C14.6554 19.9452 13.7355 20.5656 12.6838 21.0181C11.6321 21.4706 10.5071 21.6969 9.3087 21.6969ZM9.3087 20.6125C11.4051 20.6125 13.1943 19.8715 14.6763 18.3895C16.1583 16.9076 16.8992 15.1184 16.8992 13.0219C16.8992 10.9255 16.1583 9.13631 14.6763 7.65434C13.1943 6.17238 11.4051 5.4314 9.3087 5.4314C7.21226 5.4314 5.42306 6.17238 3.9411 7.65434C2.45913 9.13631 1.71815 10.9255 1.71815 13.0219C1.71815 15.1184 2.45913 16.9076 3.9411 18.3895C5.42306 19.8715 7.21226 20.6125 9.3087 20.6125Z";
        // Drawn at 24x24 in the theme color, while the two arrow icons below use fixed colors at
        // 14x14.
        Image icon = new SvgCreator(path, Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT, 24, 24, FillRule.NON_ZERO).getImage();
        ivIcon.setImage(icon);
        // Time-in (down-right arrow)
        String pathtimein = "M0.296295 0.974049L1.06234 0.208007L9.70817 8.84592L9.70817 1.11988L10.7915 1.11988L10.7915 10.7032L1.20817 10.7032L1.20817 9.61988L8.93421 9.61988L0.296295 0.974049Z";
        Image timeinicon = new SvgCreator(pathtimein, Color.valueOf("#0DBA2D"), Color.TRANSPARENT, 14, 14, FillRule.NON_ZERO).getImage();
        ivTimeIn.setImage(timeinicon);

        // Time-out (up-right arrow)
        String pathtimeout = "M0.974538 10.7032L0.208496 9.93717L8.84641 1.29134H1.12037V0.208008H10.7037V9.79134H9.62037V2.0653L0.974538 10.7032Z";
        Image timeouticon = new SvgCreator(pathtimeout, Color.valueOf("#BB0734"), Color.TRANSPARENT, 14, 14, FillRule.NON_ZERO).getImage();
        ivTimeOut.setImage(timeouticon);


        // Both controls close the same shared popup, so AppData.activePopUp must be set whenever
        // they are clicked.
        ValleRenPop.setupCloseButton(ivClose, () -> AppData.activePopUp.close());
        btnYes.setOnAction(event -> AppData.activePopUp.close());
    }

    /**
     * Rebuilds the list from scratch: old rows are cleared, then one HBox is added per record in
     * list order, numbered from 1, so three records give rows 1, 2 and 3. An empty list leaves the
     * container empty.
     */
    private void populateAttendanceDetails(List<AttendanceModel> attendanceList) {
        vboxContainer.getChildren().clear();
        int serialNumber = 1;
        // 12-hour pattern with English AM/PM whatever the system locale, so 14:05:09 prints as
        // 02:05:09 PM.
        DateTimeFormatter formatforclockinandout = DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH);
        for (AttendanceModel model : attendanceList) {

            // Clock times are converted from UTC to the company time zone before formatting, so
            // they match the company-dated label above.
            Label label = new Label(TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(model.getClockIn()).format(formatforclockinandout));
            label.setStyle("-fx-padding: 0 0 0 -10 ; -fx-background-color:transparent ");
            Label label1 = new Label();
            // A session with no clock-out, either null or an empty string, shows the placeholder
            // --:--:-- instead of a time.
            if (model.getClockOut() == null || model.getClockOut().toString().isEmpty()) {
                label1.setText("--:--:--");
            } else {
                label1.setText(TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(model.getClockOut()).format(formatforclockinandout));
            }
            label1.setStyle(" -fx-background-color:transparent ");
            HBox hBox = new HBox();
            hBox.getChildren().add(new Label(String.valueOf(serialNumber)));
            hBox.getChildren().add(label);
            hBox.getChildren().add(label1);
            hBox.setSpacing(25);
            hBox.setStyle("-fx-background-color: transparent ");
            vboxContainer.setStyle("-fx-background-color: transparent ");
            vboxContainer.getChildren().add(hBox);
            serialNumber++;
        }
    }
}
