/*
 * Shows one break entry in a JavaFX list, either as a read-only row or as an edit row with hour,
 * minute and AM/PM combo boxes, depending on the item's editable flag. While editing, listeners on
 * the combo boxes write the chosen times into the model and refresh the duration label. Save
 * checks the entry before submitting it in UTC through the timesheet controller: fixed breaks must
 * stay inside their slot, flexible breaks must not overlap and must fit the assigned total, 'to'
 * must follow 'from', and the end must not be in the future. Cancel removes an unsaved row or
 * restores the saved times. The layout is loaded on the first non-empty update, and the
 * isPopulatingUI flag stops the code that fills the combo boxes from writing back into the model.
 */
package com.valleRen.listViewCell;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.timeSheet.TimeSheetBreakModel;

import java.io.IOException;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/**
 * The list view reuses each cell for different items, so every piece of state shown here is reset
 * in updateItem from the current item.
 */
public class TimeSheetBreakCell extends ListCell<TimeSheetBreakModel> {

    @FXML private AnchorPane pane;
    @FXML private HBox hboxSavedRow, hboxEditRow;
    @FXML private Label lbid, lbSlot, lbFromTimeText, lbToTimeText, lbDuration, lbEditDuration, lbEditRowTitle, lbDotsFrom, lbDotsTo;
    @FXML private ComboBox<String> cmbFromTimeHours, cmbFromTimeSeconds, cmbFromAmPm, cmbToTimeHours, cmbToTimeSeconds, cmbToAmPm;
    @FXML private HBox hboxFromTime, hboxToTime;
    @FXML private Button btnsave, btnCancel;


    /**
     * Used for the read-only labels, so a time of 14:05 shows as "02:05 PM".
     */
    private static final DateTimeFormatter TIME_DISPLAY_FORMAT = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    /**
     * True while updateItem fills the combo boxes from the model, so the value listeners ignore
     * those programmatic changes.
     */
    private boolean isPopulatingUI = false;

    private void initCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/list_view_cells/time_sheet_break_cell.fxml"), Localization.getInstance().getSelectedResourceBundle());
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        setTimeToComboBox(cmbFromTimeHours, cmbFromTimeSeconds);
        setTimeToComboBox(cmbToTimeHours, cmbToTimeSeconds);
        setAMPM(cmbFromAmPm);
        setAMPM(cmbToAmPm);

        // Each change to a 'from' combo re-parses only the 'from' time into the model; the 'to'
        // listeners below do the same for the 'to' time.
        cmbFromTimeHours.valueProperty().addListener(obs -> onTimeSelectionChanged(true));
        cmbFromTimeSeconds.valueProperty().addListener(obs -> onTimeSelectionChanged(true));
        cmbFromAmPm.valueProperty().addListener(obs -> onTimeSelectionChanged(true));

        cmbToTimeHours.valueProperty().addListener(obs -> onTimeSelectionChanged(false));
        cmbToTimeSeconds.valueProperty().addListener(obs -> onTimeSelectionChanged(false));
        cmbToAmPm.valueProperty().addListener(obs -> onTimeSelectionChanged(false));

        btnsave.setOnAction(event -> {
            TimeSheetBreakModel currentItem = getItem();
            if (currentItem != null) {
                // Builds strings in the "hh:mm a" form that calculateDurationAndSetToLabelDuration
                // parses, such as "02:30 PM". A null combo value gives text such as "null:30 PM",
                // which fails to parse and so fails the check.
                String fromTimeStr = cmbFromTimeHours.getValue() + ":" + cmbFromTimeSeconds.getValue() + " " + cmbFromAmPm.getValue();
                String toTimeStr = cmbToTimeHours.getValue() + ":" + cmbToTimeSeconds.getValue() + " " + cmbToAmPm.getValue();
                
                boolean isValidate = calculateDurationAndSetToLabelDuration(currentItem, fromTimeStr, toTimeStr);
                if (isValidate) {
                    // The future check runs only after validation, which has already written the
                    // new times into the item. If this check fails, the item keeps those times and
                    // stays editable.
                    if (!isfutureTimeEnty(currentItem)) {
                        currentItem.setEditable(false);
                        // The submitted times become the values that a later cancel restores.
                        currentItem.setOriginalFromTime(currentItem.getFromTime());
                        currentItem.setOriginalToTime(currentItem.getToTime());
                        addBreakEntry(currentItem);

                        // Queued on the FX thread to run after this handler returns; it reloads
                        // the timesheet screen and refreshes the attendance list if either
                        // controller exists.
                        Platform.runLater(() -> {
                            AppFunctions.displayTray(Localization.getValue("Break entry successfully submitted"));
                            if(AppControllers.TimeSheetMainScreenController != null){
                                AppControllers.TimeSheetMainScreenController.loadDataFromLocalDb();
                            }
                            if(AppControllers.AttendanceController!=null){
                                AppControllers.AttendanceController.refreshListView();
                            }
                        });
                    }
                }
            }
        });

        btnCancel.setOnAction(event -> {
            TimeSheetBreakModel currentItem = getItem();
            if (currentItem != null) {
                // A break id of 0 marks a row that was never saved, so cancel drops it from the
                // list instead of restoring times.
                if (currentItem.getBreakId() == 0) {
                    getListView().getItems().remove(currentItem);
                } else {
                    currentItem.setFromTime(currentItem.getOriginalFromTime());
                    currentItem.setToTime(currentItem.getOriginalToTime());
                    currentItem.setEditable(false);
                    // Refreshing calls updateItem again, which now shows the read-only row because
                    // the item is no longer editable.
                    getListView().refresh();
                }
            }
        });
    }

    private void onTimeSelectionChanged(boolean isFromTime) {
        // Skips the changes that convertTime makes while updateItem is filling the combo boxes.
        if (isPopulatingUI) return;
        TimeSheetBreakModel currentItem = getItem();
        if (currentItem != null && currentItem.isEditable()) {
            setTimeToModel(isFromTime, currentItem);
        }
    }

    @Override
    public void updateItem(TimeSheetBreakModel item, boolean empty) {
        // Empty cells clear their graphic so a reused cell does not keep showing an earlier item.
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            if (pane == null) initCell();

            // Shows a 1-based position: the cell at index 0 shows "1".
            lbid.setText(String.valueOf(getIndex() + 1));

            if (item.isEditable()) {
                // setManaged(false) keeps the hidden row from taking layout space; visibility
                // alone would leave a gap.
                hboxSavedRow.setVisible(false); hboxSavedRow.setManaged(false);
                hboxEditRow.setVisible(true);  hboxEditRow.setManaged(true);

                if (lbEditRowTitle != null) lbEditRowTitle.setText(String.valueOf(getIndex() + 1));
                makeTimePickerDisable(false);
                
                // Populate combos
                isPopulatingUI = true;
                try {
                    // A new edit row without times starts from its slot bounds, or from midnight
                    // when there is no slot.
                    if (item.getFromTime() == null) {
                        item.setFromTime(item.getSlotStartTime() != null ? item.getSlotStartTime() : LocalTime.of(0, 0));
                        item.setToTime(item.getSlotEndTime() != null ? item.getSlotEndTime() : LocalTime.of(0, 0));
                    }
                    convertTime(item.getFromTime(), false);
                    convertTime(item.getToTime(), true);
                } finally {
                    isPopulatingUI = false;
                }
                
                if (lbEditDuration != null) lbEditDuration.setText(calculateDuration(item.getFromTime(), item.getToTime()));

            } else {
                hboxSavedRow.setVisible(true); hboxSavedRow.setManaged(true);
                hboxEditRow.setVisible(false); hboxEditRow.setManaged(false);

                // Flexible breaks have no fixed slot, so the slot label is hidden for them.
                if (item.isFlaxibleBreak()) {
                    if (lbSlot != null) { lbSlot.setVisible(false); lbSlot.setManaged(false); }
                } else {
                    if (lbSlot != null) {
                        lbSlot.setVisible(true); lbSlot.setManaged(true);
                        if (item.getSlotStartTime() != null && item.getSlotEndTime() != null) {
                            lbSlot.setText(item.getSlotStartTime().format(TIME_DISPLAY_FORMAT) + " - " + item.getSlotEndTime().format(TIME_DISPLAY_FORMAT));
                        }
                    }
                }

                // A missing time shows "--:--" instead of a formatted value.
                if (lbFromTimeText != null) lbFromTimeText.setText(item.getFromTime() != null ? item.getFromTime().format(TIME_DISPLAY_FORMAT) : "--:--");
                if (lbToTimeText != null) lbToTimeText.setText(item.getToTime() != null ? item.getToTime().format(TIME_DISPLAY_FORMAT) : "--:--");
                if (lbDuration != null) lbDuration.setText(calculateDuration(item.getFromTime(), item.getToTime()));
            }

            setText(null);
            setGraphic(pane);
        }
    }

    /**
     * Joins the company date from the main timesheet controller with the item's 'to' time and
     * compares the result with the current time in the local zone. It returns true and shows a
     * tray message when the end is later than now. It returns false, which lets the save go ahead,
     * when the controller or the 'to' time is missing.
     */
    private boolean isfutureTimeEnty(TimeSheetBreakModel item) {
        if (AppControllers.TimeSheetMainScreenController == null || item.getToTime() == null) return false;
        LocalDateTime toDateTime = LocalDateTime.of(AppControllers.TimeSheetMainScreenController.currentCompanyDateTime, item.getToTime());
        if (toDateTime.isAfter(LocalDateTime.now(TimeZoneUtils.localZoneId))) {
            AppFunctions.displayTray(Localization.getValue("You cannot select time from the future."));
            return true;
        }
        return false;
    }

    /**
     * Reads one side's three combo boxes, adds ":00" seconds and parses the text, so "02", "30"
     * and "PM" become "02:30:00 PM", which is 14:30. The side is changed only when all three combo
     * values are set. The duration label then shows the gap when 'to' is after 'from', and "--:--"
     * otherwise.
     */
    private void setTimeToModel(boolean isFromTime, TimeSheetBreakModel item) {
        if (item == null || !item.isEditable()) return;
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH);
        try {
            if (isFromTime) {
                if (cmbFromTimeHours.getValue() != null && cmbFromTimeSeconds.getValue() != null && cmbFromAmPm.getValue() != null) {
                    String from = cmbFromTimeHours.getValue() + ":" + cmbFromTimeSeconds.getValue() + ":00 " + cmbFromAmPm.getValue();
                    item.setFromTime(LocalTime.parse(from, dateTimeFormatter));
                }
            } else {
                if (cmbToTimeHours.getValue() != null && cmbToTimeSeconds.getValue() != null && cmbToAmPm.getValue() != null) {
                    String to = cmbToTimeHours.getValue() + ":" + cmbToTimeSeconds.getValue() + ":00 " + cmbToAmPm.getValue();
                    item.setToTime(LocalTime.parse(to, dateTimeFormatter));
                }
            }
            if (item.getFromTime() != null && item.getToTime() != null) {
                if (item.getToTime().isAfter(item.getFromTime())) {
                    String durationStr = calculateDuration(item.getFromTime(), item.getToTime());
                    if (lbEditDuration != null) lbEditDuration.setText(durationStr);
                    
                    // Reset borders on valid
                    if (hboxFromTime != null) hboxFromTime.setStyle("-fx-border-color: #e4e4ef; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-background-color: white;");
                    if (hboxToTime != null) hboxToTime.setStyle("-fx-border-color: #e4e4ef; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-background-color: white;");
                } else {
                    if (lbEditDuration != null) lbEditDuration.setText("--:--");
                }
            }
        } catch (Exception e) {
            // Parse failures are only printed, and the model keeps its previous time.
            e.printStackTrace();
        }
    }

    /**
     * Puts both times on the company's current date, converts each to a UTC string and submits
     * them with the break id. It then wakes the data pushing thread so the entry is sent. It does
     * nothing if the timesheet controller is missing.
     */
    private void addBreakEntry(TimeSheetBreakModel timeSheetBreakModel) {
        if (AppControllers.TimeSheetMainScreenController == null) return;
        String from = TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(LocalDateTime.of(AppControllers.TimeSheetMainScreenController.currentCompanyDateTime, timeSheetBreakModel.getFromTime()));
        String to = TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(LocalDateTime.of(AppControllers.TimeSheetMainScreenController.currentCompanyDateTime, timeSheetBreakModel.getToTime()));
        AppControllers.TimeSheetMainScreenController.submitNewEntry(from, to, timeSheetBreakModel.getBreakId(), "");
        AppControllers.MainScreenController.awakeDataPushingThread();
    }

    /**
     * Returns true only when the entry passes every check. In that case it also stores the parsed
     * times in the item and shows the duration. On any failure it marks the offending box in red,
     * shows a tray message and leaves the item unchanged.
     */
    private boolean calculateDurationAndSetToLabelDuration(TimeSheetBreakModel item, String time1, String time2) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        try {
            Date date1 = format.parse(time1);
            Date date2 = format.parse(time2);
            // The parsed Date falls on 1970-01-01 in the default zone, so converting it back with
            // the same zone gives the same time as selected, for example 02:30 PM becomes 14:30.
            LocalTime localTime1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
            LocalTime localTime2 = date2.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();

            if (!item.isFlaxibleBreak()) {
                // For fixed breaks, each endpoint must lie inside the slot, with both bounds
                // included. The start is checked first, so only its box turns red when both
                // endpoints are out of range.
                if (!isBetween(localTime1, item.getSlotStartTime(), item.getSlotEndTime())) {
                    AppFunctions.displayTray(Localization.getValue("The selected time slot exceeds the allocated break time"));
                    if (hboxFromTime != null) hboxFromTime.setStyle("-fx-border-color: red; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-border-width: 1; -fx-background-color: white;");
                    if (hboxToTime != null) hboxToTime.setStyle("-fx-border-color: #e4e4ef; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-background-color: white;");
                    if (lbEditDuration != null) lbEditDuration.setText("--:--");
                    return false;
                }
                if (!isBetween(localTime2, item.getSlotStartTime(), item.getSlotEndTime())) {
                    AppFunctions.displayTray(Localization.getValue("The selected time slot exceeds the allocated break time"));
                    if (hboxToTime != null) hboxToTime.setStyle("-fx-border-color: red; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-border-width: 1; -fx-background-color: white;");
                    if (hboxFromTime != null) hboxFromTime.setStyle("-fx-border-color: #e4e4ef; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-background-color: white;");
                    if (lbEditDuration != null) lbEditDuration.setText("--:--");
                    return false;
                }

            } else {
                Time totalAssignedBreak = BreakHandler.getInstance().getAssignedFlexableBreak();
                // The running total starts with this entry. A reversed range gives a negative
                // duration here, but such an entry is rejected further down.
                Duration totalDuration = Duration.between(localTime1, localTime2);

                if (getListView() != null && getListView().getItems() != null) {
                    for (TimeSheetBreakModel model : getListView().getItems()) {
                        // The item being edited is compared by identity, so its older times are
                        // not counted twice or treated as an overlap with itself.
                        if (model == item) continue;
                        if (model.getFromTime() == null || model.getToTime() == null) continue;

                        Duration duration = Duration.between(model.getFromTime(), model.getToTime());
                        totalDuration = totalDuration.plus(duration);

                        // Uses strict comparisons, so ranges that only touch do not count as
                        // overlapping. For example, 10:00-10:30 and 10:30-11:00 are accepted. The
                        // first overlap found ends the check before the total is tested.
                        if (localTime1.isBefore(model.getToTime()) && localTime2.isAfter(model.getFromTime())) {
                            if (hboxToTime != null) hboxToTime.setStyle("-fx-border-color: red; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-border-width: 1; -fx-background-color: white;");
                            if (hboxFromTime != null) hboxFromTime.setStyle("-fx-border-color: red; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-border-width: 1; -fx-background-color: white;");
                            AppFunctions.displayTray(Localization.getValue("Time slots are overlapping. Make a unique break slot"));
                            return false;
                        }
                    }
                }

                if (totalAssignedBreak != null) {
                    // The assigned flexible break is held as a time of day, so 01:00:00 means an
                    // allowance of 3600 seconds for all rows together.
                    long totalAssignedBreakSeconds = totalAssignedBreak.toLocalTime().toSecondOfDay();
                    long totalDurationSeconds = totalDuration.getSeconds();
                    if (totalDurationSeconds > totalAssignedBreakSeconds) {
                        if (hboxToTime != null) hboxToTime.setStyle("-fx-border-color: red; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-border-width: 1; -fx-background-color: white;");
                        if (hboxFromTime != null) hboxFromTime.setStyle("-fx-border-color: #e4e4ef; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-background-color: white;");
                        AppFunctions.displayTray(Localization.getValue("The selected time slot exceeds the allocated break time"));
                        return false;
                    }
                }
            }

            // Equal times are rejected too, so a break must last at least one minute.
            if (localTime2.isAfter(localTime1)) {
                item.setFromTime(localTime1);
                item.setToTime(localTime2);
                if (lbEditDuration != null) lbEditDuration.setText(calculateDuration(localTime1, localTime2));
                
                // Reset borders on valid
                if (hboxFromTime != null) hboxFromTime.setStyle("-fx-border-color: #e4e4ef; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-background-color: white;");
                if (hboxToTime != null) hboxToTime.setStyle("-fx-border-color: #e4e4ef; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-background-color: white;");
                
                return true;
            } else {
                if (hboxToTime != null) hboxToTime.setStyle("-fx-border-color: red; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-border-width: 1; -fx-background-color: white;");
                if (hboxFromTime != null) hboxFromTime.setStyle("-fx-border-color: #e4e4ef; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-background-color: white;");
                AppFunctions.displayTray(Localization.getValue("‘To’ time should be greater than ‘From’ time"));
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only after a ParseException.
        return false;
    }

    /**
     * Both bounds are included. Any null argument returns false, so a fixed break with a missing
     * slot bound always fails the slot check.
     */
    private static boolean isBetween(LocalTime time, LocalTime startTime, LocalTime endTime) {
        if (time == null || startTime == null || endTime == null) return false;
        return !time.isBefore(startTime) && !time.isAfter(endTime);
    }

    /**
     * Each control is null-checked because the FXML may not define all of them.
     */
    private void makeTimePickerDisable(boolean disabled) {
        if (cmbFromTimeHours != null) cmbFromTimeHours.setDisable(disabled);
        if (cmbFromTimeSeconds != null) cmbFromTimeSeconds.setDisable(disabled);
        if (cmbFromAmPm != null) cmbFromAmPm.setDisable(disabled);
        if (cmbToTimeHours != null) cmbToTimeHours.setDisable(disabled);
        if (cmbToTimeSeconds != null) cmbToTimeSeconds.setDisable(disabled);
        if (cmbToAmPm != null) cmbToAmPm.setDisable(disabled);
        if (lbDotsFrom != null) lbDotsFrom.setDisable(disabled);
        if (lbDotsTo != null) lbDotsTo.setDisable(disabled);
    }

    /**
     * Hours run from 01 to 12, and the second list holds minutes in steps of five, 00 to 55,
     * giving 12 choices. A list is filled only when empty, so a second call leaves the existing
     * items alone.
     */
    private void setTimeToComboBox(ComboBox<String> cmbHours, ComboBox<String> cmbMins) {
        if (cmbHours.getItems().isEmpty()) {
            ObservableList<String> list = FXCollections.observableArrayList();
            for (int i = 1; i <= 12; i++) 
                list.add(String.format(Locale.ENGLISH, "%02d", i));
            cmbHours.setItems(list);
        }
        if (cmbMins.getItems().isEmpty()) {
            ObservableList<String> list = FXCollections.observableArrayList();
            for (int i = 0; i < 60; i += 5) 
                list.add(String.format(Locale.ENGLISH, "%02d", i));
            cmbMins.setItems(list);
        }
    }

    /**
     * Defaults to "AM" so the first parse never meets a missing AM/PM value.
     */
    private void setAMPM(ComboBox<String> cmb) {
        if (cmb.getItems().isEmpty()) {
            cmb.getItems().addAll("AM", "PM");
            cmb.setValue(cmb.getItems().get(0));
        }
    }

    /**
     * Uses the absolute gap, so reversed times still give a positive text. For example, 09:15 to
     * 10:45 is 5400 seconds, which is "01:30:00". A null argument gives "00:00:00".
     */
    public String calculateDuration(LocalTime startTime, LocalTime endTime) {
        if (startTime == null || endTime == null) return "00:00:00";
        Duration duration = Duration.between(startTime, endTime);
        long totalSecs = Math.abs(duration.getSeconds());
        long hours = totalSecs / 3600;
        long minutes = (totalSecs % 3600) / 60;
        long seconds = totalSecs % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Converts a 24-hour time to the 12-hour combo values. Hour 0 becomes 12 AM and hour 13
     * becomes 01 PM. Minutes are rounded down to a multiple of five to match the list, so 14:37
     * becomes "02", "35", "PM". Setting the values fires the combo listeners, which is why
     * updateItem sets isPopulatingUI around these calls.
     */
    public void convertTime(LocalTime time, boolean setToTimeComboBoxes) {
        if (time == null) return;
        int hour = time.getHour();
        int minute = time.getMinute();
        String amPm = time.getHour() < 12 ? "AM" : "PM";

        hour = hour % 12;
        if (hour == 0) hour = 12;

        if (setToTimeComboBoxes) {
            cmbToTimeHours.setValue(String.format(Locale.ENGLISH, "%02d", hour));
            cmbToTimeSeconds.setValue(String.format(Locale.ENGLISH, "%02d", (minute / 5) * 5));
            cmbToAmPm.setValue(amPm);
        } else {
            cmbFromTimeHours.setValue(String.format(Locale.ENGLISH, "%02d", hour));
            cmbFromTimeSeconds.setValue(String.format(Locale.ENGLISH, "%02d", (minute / 5) * 5));
            cmbFromAmPm.setValue(amPm);
        }
    }
}
