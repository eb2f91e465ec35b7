/*
 * Lets the user set a manual clock-out time for one attendance record in a pop-up. After the
 * caller passes the record through setData, a deferred step in initialize builds a date picker and
 * a 12-hour time picker. It seeds both from the record and shows the worked time since clock-in,
 * which each picker's listener recomputes on change. The Yes button treats the picked date and
 * time as company time and converts them to UTC. It checks the result against clock-in, the next
 * day's shift start and a 24-hour limit, then saves it to the local store and refreshes the
 * attendance list. Any failed check shows a message in the error box instead.
 */
package com.valleRen.controllers.popup_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ModernTimePicker;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.AttendanceModel;

import io.github.palexdev.materialfx.controls.MFXDatePicker;

import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.FillRule;

import org.apache.log4j.Logger;

public class AttendancePopUpController implements Initializable {
    private static final Logger LGR = Logger.getLogger(AttendancePopUpController.class);

    @FXML private Button btnYes;
    @FXML private Button btnNo;
    @FXML private ImageView ivIcon;
    @FXML private Label msgHeader;
    @FXML private Label lbTimeOutDate;
    @FXML private Label lbError;
    @FXML private Label lbduration;
    @FXML private HBox ivClose;
    @FXML private HBox hbDateContainer;
    @FXML private HBox hbTimeContainer;
    @FXML private VBox vbError;

    /**
     * Record being edited; it stays null until setData is called, and the picker setup methods
     * read it without their own null check.
     */
    private AttendanceModel attendanceModel1;
    /**
     * Both pickers stay null until the deferred setup in initialize runs with a record present;
     * updateDuration and handleOkAction test for that before using them.
     */
    private MFXDatePicker dpCustomFilterStart;
    private ModernTimePicker timePicker;

    /**
     * Sets the attendance record shown by the pop-up.
     */
    public void setData(AttendanceModel attendanceModel) {
        this.attendanceModel1 = attendanceModel;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The error label starts detached from its box so it takes no space; showError re-adds it
        // and hideError removes it again.
        vbError.getChildren().remove(lbError);
        lbTimeOutDate.setTextFill(Paint.valueOf(ThemeHandler.THIRD_COLOR));

        String path="M6.47268 1.63612V0.551758H12.1447V1.63612H6.47268ZM8.76652 13.6892H9.85088V8.0172H8.76652V13.6892ZM9.3087 21.6969C8.11033 21.6969 6.98531 21.4706 5.93362 21.0181C4.88193 20.5656 3.96195 19.9452 3.17369 19.1569C2.38545 18.3687 1.76507 17.4487 1.31255 16.397C0.860041 15.3453 0.633789 14.2203 0.633789 13.0219C0.633789 11.8236 0.860041 10.6985 1.31255 9.64686C1.76507 8.59517 2.38545 7.6752 3.17369 6.88694C3.96195 6.0987 4.88193 5.47831 5.93362 5.02579C6.98531 4.57329 8.11033 4.34703 9.3087 4.34703C10.3597 4.34703 11.3759 4.53471 12.3574 4.91006C13.3389 5.28541 14.2398 5.81647 15.06 6.50324L16.2445 5.31878L17.0119 6.08619L15.8274 7.27064C16.5142 8.09087 17.0452 8.99172 17.4206 9.9732C17.7959 10.9547 17.9836 11.9709 17.9836 13.0219C17.9836 14.2203 17.7574 15.3453 17.3049 16.397C16.8523 17.4487 16.2319 18.3687 15.4437 19.1569C14.6554 19.9452 13.7355 20.5656 12.6838 21.0181C11.6321 21.4706 10.5071 21.6969 9.3087 21.6969ZM9.3087 20.6125C11.4051 20.6125 13.1943 19.8715 14.6763 18.3895C16.1583 16.9076 16.8992 15.1184 16.8992 13.0219C16.8992 10.9255 16.1583 9.13631 14.6763 7.65434C13.1943 6.17238 11.4051 5.4314 9.3087 5.4314C7.21226 5.4314 5.42306 6.17238 3.9411 7.65434C2.45913 9.13631 1.71815 10.9255 1.71815 13.0219C1.71815 15.1184 2.45913 16.9076 3.9411 18.3895C5.42306 19.8715 7.21226 20.6125 9.3087 20.6125Z";
        Image icon=    new SvgCreator(path, Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT,24,24, FillRule.NON_ZERO).getImage();
        ivIcon.setImage(icon);
        ValleRenPop.setupCloseButton(ivClose,()->   { AppData.activePopUp.close(); });

        // Deferred to a later UI pulse because initialize runs while the FXML is being loaded,
        // before a caller can reach setData; if no record is set by then, no pickers are built and
        // Yes only shows the select-date message.
        Platform.runLater(() -> {
            if (attendanceModel1 != null) {
                lbTimeOutDate.setText(TimeZoneUtils.getInstance().formatCompanyDate(attendanceModel1.getAttendanceDate()));
                setupDatePicker();
                setupTimePicker();
                // Called once explicitly because both pickers get their first value before their
                // listeners are attached, so that first value fires no update.
                updateDuration();
            }
        });

        btnYes.setOnAction(event -> handleOkAction());
        // No just closes the shared active pop-up without saving anything.
        btnNo.setOnAction(event -> AppData.activePopUp.close());
    }

    private void setupDatePicker() {
        dpCustomFilterStart = new MFXDatePicker();
        dpCustomFilterStart.setCursor(Cursor.HAND);
        dpCustomFilterStart.setEditable(false);
        AppFunctions.applyOutlinedCalendarIcon(dpCustomFilterStart);
        dpCustomFilterStart.setPromptText("");

        // Set compact sizing
        dpCustomFilterStart.setPopupOffsetX(0);
        dpCustomFilterStart.setMinWidth(140);
        dpCustomFilterStart.setPrefWidth(165);
        dpCustomFilterStart.setMaxWidth(Double.MAX_VALUE);
        dpCustomFilterStart.setMinHeight(46);
        dpCustomFilterStart.setPrefHeight(46);
        dpCustomFilterStart.setMaxHeight(46);

        // Set before the listener below is added, so this first value does not trigger
        // updateDuration.
        dpCustomFilterStart.setValue(attendanceModel1.getAttendanceDate());

        // Apply the pop-up date picker styling
        dpCustomFilterStart.getStyleClass().add("att_popup_datepicker");

        // Listen to date changes to update duration
        dpCustomFilterStart.valueProperty().addListener((obs, oldValue, newValue) -> updateDuration());

      // The inner text field belongs to the picker's skin, which exists only once the picker is
      // shown, so it is looked up on a later pulse and may still be absent, hence the null check.
      Platform.runLater(() -> {
          AppFunctions.setHandCursorRecursively(dpCustomFilterStart);

            Node textFieldNode = dpCustomFilterStart.lookup(".text-field");
            if (textFieldNode != null) {
                textFieldNode.setStyle("-fx-background-color: transparent;-fx-font-family: 'Poppins', system-ui;-fx-font-size: 14px;-fx-font-weight: 500;");
            }
        });

        // Clear and add to container
        hbDateContainer.getChildren().clear();
        hbDateContainer.getChildren().add(dpCustomFilterStart);
        HBox.setHgrow(dpCustomFilterStart, Priority.ALWAYS);
    }

    private void setupTimePicker() {
        timePicker = new ModernTimePicker();
        timePicker.setCursor(Cursor.HAND);
        timePicker.setIs24HourView(false); // Use 12-hour format

        // Set compact sizing
        timePicker.setMinWidth(140);
        timePicker.setPrefWidth(165);
        timePicker.setMaxWidth(Double.MAX_VALUE);
        timePicker.setMinHeight(46);
        timePicker.setPrefHeight(46);
        timePicker.setMaxHeight(46);

        // Set initial time from attendance model or current time
        if (attendanceModel1.getClockOut() != null) {
            LocalTime existingTime = TimeZoneUtils.getInstance()
                    .convertUTCDateTimeToCompanyDateTimeObject(attendanceModel1.getClockOut())
                    .toLocalTime();
            timePicker.setValue(existingTime);
        } else {
            LocalTime nowTime = TimeZoneUtils.getInstance()
                    .convertUTCDateTimeToCompanyDateTimeObject(LocalDateTime.now(ZoneOffset.UTC))
                    .toLocalTime();
            timePicker.setValue(nowTime);
        }

        // Apply styling
        timePicker.getStyleClass().add("att_popup_timepicker");

        // Listen to time changes to update duration
        timePicker.valueProperty().addListener((obs, oldValue, newValue) -> updateDuration());


        Platform.runLater(() -> {
            AppFunctions.setHandCursorRecursively(timePicker);
        });

        // Clear and add to container
        hbTimeContainer.getChildren().clear();
        hbTimeContainer.getChildren().add(timePicker);
        HBox.setHgrow(timePicker, Priority.ALWAYS);
    }

    /**
     * Leaves the label unchanged when any input is missing; a clock-out before clock-in shows zero
     * rather than a negative span, and conversion errors are only logged.
     */
    private void updateDuration() {
        if (dpCustomFilterStart == null || dpCustomFilterStart.getValue() == null ||
                timePicker == null || timePicker.getValue() == null ||
                attendanceModel1 == null || attendanceModel1.getClockIn() == null) {
            return;
        }

        try {
            LocalDateTime utctimeout = getUtcTimeout();
            // Both ends are UTC; for example, clock-in 08:00:00 and a picked time converting to
            // 17:30:15 give 9h30m15s, shown as 09:30:15.
            Duration duration = Duration.between(attendanceModel1.getClockIn(), utctimeout);

            if (!duration.isNegative()) {
                lbduration.setText(formatDuration(duration));
            } else {
                lbduration.setText("00:00:00");
            }
        } catch (Exception e) {

            LGR.error("Error calculating duration: " + e.getMessage());
        }
    }

    /**
     * Treats the picked date and time as company-local, converts them to UTC text through
     * TimeZoneUtils and parses that back, so the text must match yyyy-MM-dd HH:mm:ss or a parse
     * exception reaches the caller's catch.
     */
    private LocalDateTime getUtcTimeout() {
        LocalDate date = dpCustomFilterStart.getValue();
        LocalTime time = timePicker.getValue();
        LocalDateTime localDateTime = LocalDateTime.of(date, time);
        return LocalDateTime.parse(TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(localDateTime), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private void handleOkAction() {
        if (dpCustomFilterStart == null || dpCustomFilterStart.getValue() == null ||
                timePicker == null || timePicker.getValue() == null) {
            showError(Localization.getValue("Please select date and time"));
            return;
        }

        try {
            LocalDateTime utctimeout = getUtcTimeout();
            BreakHandler breakHandler =  BreakHandler.getInstance();
            // Latest allowed clock-out: the day after the attendance date, at the time of day of
            // the configured shift start.
            LocalDateTime nextDateShiftStart =LocalDateTime.of(attendanceModel1.getAttendanceDate().plusDays(1), breakHandler.getShiftStartTime().toLocalTime());
            Duration duration = Duration.between(attendanceModel1.getClockIn(),utctimeout);

            // Checks run in order and only the first failing one shows its message; a clock-out
            // exactly equal to clock-in fails this first check.
            if(utctimeout.isAfter(attendanceModel1.getClockIn())) {

                if (utctimeout.isBefore(nextDateShiftStart)) {

                    // toHours truncates, so 23h59m59s counts as 23 and passes, while exactly
                    // 24h00m fails.
                    if (duration.toHours() < 24) {
                        hideError();
                        // The error is hidden and the value saved with the M marker before the
                        // pop-up closes, and the list is refreshed only after the save.
                        AppControllers.AttendanceController.updateTimeOuttoLocalDb("M",utctimeout,attendanceModel1.getId());
                        AppData.activePopUp.close();
                        AppControllers.AttendanceController.refreshListView();
                    } else showError(Localization.getValue("Time entry cannot exceed 24 Hrs"));
                } else showError(Localization.getValue(("you cannot time-out for the previous day .")));
            } else showError(Localization.getValue("Please record \"Clock-out\" after \"Clock-In\""));
        } catch (Exception e) {
            // Conversion or lookup failures are only logged, leaving the pop-up open with no
            // message shown.
            LGR.error("error in formatting "+e.getMessage());
        }
    }

    /**
     * Replaces the message text and re-attaches the label only when it is not already in the box,
     * so repeated errors never add it twice.
     */
    private void showError(String msg) {
        lbError.setText(msg);
        if (!vbError.getChildren().contains(lbError)) {
            vbError.getChildren().add(lbError);
        }
    }

    private void hideError() {
        vbError.getChildren().remove(lbError);
    }

    /**
     * Hours are the whole total and are not wrapped at 24, while minutes and seconds are the
     * remainders; for example, 26h5m3s formats as 26:05:03. The English locale keeps the digits
     * ASCII.
     */
    private String formatDuration(Duration duration) {
        long hours = duration.toHours();
        long minutes = duration.toMinutesPart();
        long seconds = duration.toSecondsPart();
        return String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds);
    }
}
