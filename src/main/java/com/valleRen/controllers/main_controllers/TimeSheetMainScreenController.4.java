package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.DoughnutChart;
import com.valleRen.models.CompanySettings;
import com.valleRen.timeSheet.TimeSheetBreakModel;
import java.sql.Time;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TimeSheetMainScreenController implements Initializable {

    @FXML
    public Label lbHour;
    @FXML
    public Label lbMinutes;
    @FXML
    public Label lbSec;
    public Label lbHoursConsume;
    public Label lbMinuteConsume;
    public Label lbSecConsume;
    @FXML
    public Label lbHoursRemaining;
    @FXML
    public Label lbMinuteRemaining;
    @FXML
    public Label lbSecRemaining;

    @FXML
    public Label lbBreakAssignedVal;
    @FXML
    public Label lbBreakConsumedVal;
    @FXML
    public Label lbBreakRemainingVal;
    @FXML
    public Label lbBreakDonutPercentage;
    @FXML
    public Label lbBreakTableDateTitle;
    @FXML
    private DoughnutChart chart;
    @FXML
    private Button btnLeft;
    @FXML
    private Button btnBreakLeft;
    @FXML
    private Button btnRight;
    @FXML
    private Button btnBreakRight;
    @FXML
    public ListView<TimeSheetBreakModel> timeSheetBreakListView;

    public LocalDate currentCompanyDateTime;
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public String totalBreakTime;
    Duration TotalDurationConsumed = Duration.ZERO;
    public ObservableList<TimeSheetBreakModel> breakEntriesList;

    private List<ParsedTimeSheetEntry> parsedEntries = new ArrayList<>();

    public void setBreakData() {
        TotalDurationConsumed = Duration.ZERO;

        // Set break date title
        if (lbBreakTableDateTitle != null && currentCompanyDateTime != null) {
            DateTimeFormatter tableTitleFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH);
            lbBreakTableDateTitle.setText(Localization.getValue("BREAKS ON ")
                    + currentCompanyDateTime.format(tableTitleFormatter).toUpperCase(Locale.ENGLISH));
        }

        if (BreakHandler.getInstance().isFlexibleBreak()) {
            setFlexableAndEnforeceBreakComponencts(true);
            LocalTime consumedBreakInTimeSheet = getTotalDurationOfBreak();
            System.out.println("consumed time :" + consumedBreakInTimeSheet);

            // Check if no break time consumed
            if (consumedBreakInTimeSheet.equals(LocalTime.ofSecondOfDay(0)) || TotalDurationConsumed.isZero()) {
                // No breaks yet - show 0% and full remaining
                updateDounghutChart(0, 100); // 0% used, 100% remaining

                // Show 00:00:00 as consumed
                if (lbBreakConsumedVal != null) {
                    lbBreakConsumedVal.setText("00:00:00");
                }
                if (lbBreakDonutPercentage != null) {
                    lbBreakDonutPercentage.setText("0%");
                }
                if (lbSecConsume != null) {
                    lbSecConsume.setText("00");
                }
                if (lbMinuteConsume != null) {
                    lbMinuteConsume.setText("00");
                }
                if (lbHoursConsume != null) {
                    lbHoursConsume.setText("00");
                }

                // Calculate total budget from allocation
                int totalSec = (totalBreakTime != null && !totalBreakTime.isEmpty())
                        ? Time.valueOf(totalBreakTime).toLocalTime().toSecondOfDay()
                        : 0;

                // Show full budget as remaining
                Duration remainingDuration = Duration.ofSeconds(totalSec);
                long rHours = remainingDuration.toHours();
                long rMinutes = remainingDuration.minusHours(rHours).toMinutes();
                long rSeconds = remainingDuration.minusHours(rHours).minusMinutes(rMinutes).getSeconds();
                if (lbBreakRemainingVal != null) {
                    lbBreakRemainingVal.setText(String.format(Locale.ENGLISH,"%02d:%02d:%02d", rHours, rMinutes, rSeconds));
                }
                if (lbSecRemaining != null) {
                    lbSecRemaining.setText(String.format(Locale.ENGLISH,"%02d", rSeconds));
                }
                if (lbMinuteRemaining != null) {
                    lbMinuteRemaining.setText(String.format(Locale.ENGLISH,"%02d", rMinutes));
                }
                if (lbHoursRemaining != null) {
                    lbHoursRemaining.setText(String.format(Locale.ENGLISH,"%02d", rHours));
                }
            } else {
                // Break time has been consumed - calculate percentages
                // Calculate total duration in seconds for donut chart
                int totalSec = (totalBreakTime != null && !totalBreakTime.isEmpty())
                        ? Time.valueOf(totalBreakTime).toLocalTime().toSecondOfDay()
                        : 0;

                long consumedSec = TotalDurationConsumed.getSeconds();
                float div = (totalSec > 0) ? ((float) consumedSec / (float) totalSec) : 0;
                float totalUsedTimePer = Math.min(div * 100f, 100f);

                System.out.println("total time used is" + totalUsedTimePer);
                updateDounghutChart(totalUsedTimePer, 100f - totalUsedTimePer);
                int percentRounded = Math.round(totalUsedTimePer);
                if (lbBreakDonutPercentage != null) {
                    lbBreakDonutPercentage.setText(percentRounded + "%");
                }

                // Display consumed break time
                long hours = TotalDurationConsumed.toHours();
                long minutes = TotalDurationConsumed.minusHours(hours).toMinutes();
                long seconds = TotalDurationConsumed.minusHours(hours).minusMinutes(minutes).getSeconds();
                if (lbBreakConsumedVal != null) {
                    lbBreakConsumedVal.setText(String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds));
                }
                if (lbSecConsume != null) {
                    lbSecConsume.setText(String.format(Locale.ENGLISH,"%02d", seconds));
                }
                if (lbMinuteConsume != null) {
                    lbMinuteConsume.setText(String.format(Locale.ENGLISH,"%02d", minutes));
                }
                if (lbHoursConsume != null) {
                    lbHoursConsume.setText(String.format(Locale.ENGLISH,"%02d", hours));
                }

                // Calculate remaining = total - consumed
                long remainingSec = Math.max(0L, (long) totalSec - consumedSec);
                Duration remainingDuration = Duration.ofSeconds(remainingSec);
                long rHours = remainingDuration.toHours();
                long rMinutes = remainingDuration.minusHours(rHours).toMinutes();
                long rSeconds = remainingDuration.minusHours(rHours).minusMinutes(rMinutes).getSeconds();
                if (lbBreakRemainingVal != null) {
                    lbBreakRemainingVal.setText(String.format(Locale.ENGLISH,"%02d:%02d:%02d", rHours, rMinutes, rSeconds));
                }
                if (lbSecRemaining != null) {
                    lbSecRemaining.setText(String.format(Locale.ENGLISH,"%02d", rSeconds));
                }
                if (lbMinuteRemaining != null) {
                    lbMinuteRemaining.setText(String.format(Locale.ENGLISH,"%02d", rMinutes));
                }
                if (lbHoursRemaining != null) {
                    lbHoursRemaining.setText(String.format(Locale.ENGLISH,"%02d", rHours));
                }
            }
            setFlaxableBreakToListview();
        } else {
            setFlexableAndEnforeceBreakComponencts(false);
            setEnforceBreakToListview();
        }
    }

    private LocalTime getTotalDurationOfBreak() {
        TotalDurationConsumed = Duration.ZERO;
        long totalSeconds = 0;

        // Track processed break entries to avoid duplicates
        Set<String> processedLogKeys = new HashSet<>();

        for (ParsedTimeSheetEntry entry : parsedEntries) {
            if (entry.type.equalsIgnoreCase("B")) {
                // Use start+end datetime as key
                String logKey = entry.startDateTime + "_" + entry.endDateTime;

                if (processedLogKeys.contains(logKey)) {
                    continue; // Skip duplicate
                }
                processedLogKeys.add(logKey);

                if (!entry.duration.isNegative()) {
                    TotalDurationConsumed = TotalDurationConsumed.plus(entry.duration);
                    totalSeconds += entry.duration.getSeconds();
                }
            }
        }

        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        // Ensure hours don't exceed 23
        LocalTime totalDuration = LocalTime.of((int) Math.min(hours, 23), (int) minutes, (int) seconds);
        System.out.println("Total duration is: " + totalDuration);
        return totalDuration;
    }


    private int getTotalDurationInSlots() {
        double totalSlotsTime = 0.0;
        for (int i = 0; i < BreakHandler.getInstance().userBreaks.size(); i++) {
            JSONObject breakSlot = (JSONObject) BreakHandler.getInstance().userBreaks.get(i);

            String slotStartTimeString = breakSlot.get("start_time").toString();
            String slotEndTimeString = breakSlot.get("end_time").toString();

            LocalTime slotStartTime = LocalTime.parse(slotStartTimeString);
            LocalTime slotEndTime = LocalTime.parse(slotEndTimeString);

            Duration duration = Duration.between(slotStartTime, slotEndTime);
            System.out.println("One slot time: " + duration);

            long durationInMinutes = duration.toMinutes();
            totalSlotsTime += durationInMinutes;
        }

        int totalSlotsTimeInt = (int) totalSlotsTime;
        System.out.println("Total duration is: " + totalSlotsTimeInt + " minutes");
        return totalSlotsTimeInt;
    }

    public void updateDounghutChartForSlots(ObservableList<TimeSheetBreakModel> breakEntriesList) {
        ObservableList<PieChart.Data> list = FXCollections.observableArrayList();

        Duration totalDuration = Duration.ZERO; // duration consumed
        int totalSlotsDurationAs100Percent = getTotalDurationInSlots();
        System.out.println("totalSlotsDurationAs100Percent:" + totalSlotsDurationAs100Percent);

        for (TimeSheetBreakModel model : breakEntriesList) {
            /**
             * Calculate the timing of this slot and its share of all slots.
             */
            Duration signleSlotDuration = Duration.between(model.getSlotStartTime(), model.getSlotEndTime());
            System.out.println("signleSlotDuration:" + signleSlotDuration.toMinutes());

            float singleSlotTotalDuration = (float) signleSlotDuration.toMinutes() / totalSlotsDurationAs100Percent * 100; // its the width of that slot.
            System.out.println("singleSlotTotalDurationPer: " + singleSlotTotalDuration);

            /**
             * Calculate used duration of single slot
             */
            Duration signleSlotUserdDuration = Duration.ZERO;
            float singleSlotUsedPercentage = 0;
            float singleSlotRemainingPercentage = singleSlotTotalDuration;
            if (model.getFromTime() != null && model.getToTime() != null){
                signleSlotUserdDuration = Duration.between(model.getFromTime(), model.getToTime());
                System.out.println("signleSlotUserdDuration:" + signleSlotUserdDuration.toMinutes());
                totalDuration = totalDuration.plus(signleSlotUserdDuration);

                singleSlotUsedPercentage = (float) signleSlotUserdDuration.toMinutes() / signleSlotDuration.toMinutes()  * singleSlotTotalDuration;
                singleSlotRemainingPercentage = singleSlotTotalDuration - singleSlotUsedPercentage;
                System.out.println("signleSlotUserdDuration:" + signleSlotUserdDuration.toMinutes());
            }

            /**
             * Set Data in Chart.
             */

            PieChart.Data remainingBreakData = new PieChart.Data("Timesheet Remaining Break",singleSlotRemainingPercentage);
            PieChart.Data lapsedChartData = new PieChart.Data("Timesheet Lapsed Break",singleSlotUsedPercentage);
            list.add(lapsedChartData);
            list.add(remainingBreakData);

        }

        // Update labels for total consumed
        long hours = totalDuration.toHours();
        long minutes = totalDuration.minusHours(hours).toMinutes();
        long seconds = totalDuration.minusHours(hours).minusMinutes(minutes).getSeconds();

        if (lbBreakConsumedVal != null) {
            lbBreakConsumedVal.setText(String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds));
        }
        if (lbSecConsume != null) {
            lbSecConsume.setText(String.format(Locale.ENGLISH,"%02d", seconds));
        }
        if (lbMinuteConsume != null) {
            lbMinuteConsume.setText(String.format(Locale.ENGLISH,"%02d", minutes));
        }
        if (lbHoursConsume != null) {
            lbHoursConsume.setText(String.format(Locale.ENGLISH,"%02d", hours));
        }

        // Calculate remaining
        // Total assigned break time in seconds
        int totalSec = (totalBreakTime != null && !totalBreakTime.isEmpty())
                ? Time.valueOf(totalBreakTime).toLocalTime().toSecondOfDay()
                : 0;

        long remainingSec = Math.max(0L, (long) totalSec - totalDuration.getSeconds());
        Duration remainingDuration = Duration.ofSeconds(remainingSec);
        long rHours = remainingDuration.toHours();
        long rMinutes = remainingDuration.minusHours(rHours).toMinutes();
        long rSeconds = remainingDuration.minusHours(rHours).minusMinutes(rMinutes).getSeconds();
        if (lbBreakRemainingVal != null) {
            lbBreakRemainingVal.setText(String.format(Locale.ENGLISH,"%02d:%02d:%02d", rHours, rMinutes, rSeconds));
        }
        if (lbSecRemaining != null) {
            lbSecRemaining.setText(String.format(Locale.ENGLISH,"%02d", rSeconds));
        }
        if (lbMinuteRemaining != null) {
            lbMinuteRemaining.setText(String.format(Locale.ENGLISH,"%02d", rMinutes));
        }
        if (lbHoursRemaining != null) {
            lbHoursRemaining.setText(String.format(Locale.ENGLISH,"%02d", rHours));
        }



        chart.updateData(list);
    }

    private void setArrowButtonValidation() {
        LocalDateTime currentCompanyDate = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
        LocalDate currentDay = currentCompanyDate.toLocalDate();
        int limitDays = CompanySettings.userTimeSheetLimit > 0 ? CompanySettings.userTimeSheetLimit : 7;
        LocalDate lastLimitDay = currentDay.minusDays(limitDays);

        if (currentCompanyDateTime.compareTo(currentDay) >= 0) {
            btnRight.setDisable(true);
            btnBreakRight.setDisable(true);
        } else {
            btnRight.setDisable(false);
            btnBreakRight.setDisable(false);
        }
        if (currentCompanyDateTime.compareTo(lastLimitDay) <= 0) {
            btnLeft.setDisable(true);
            btnBreakLeft.setDisable(true);
        } else {
            btnLeft.setDisable(false);
            btnBreakLeft.setDisable(false);
        }
    }

    private boolean isTimeWithinSlot(String startTime, String endTime, LocalTime slotStartTime, LocalTime slotEndTime) {
        LocalDateTime breakStartTime = LocalDateTime.parse(startTime, DATE_TIME_FORMATTER);
        LocalDateTime breakEndTime = LocalDateTime.parse(endTime, DATE_TIME_FORMATTER);
        LocalDateTime slotStartDateTime = LocalDateTime.of(currentCompanyDateTime, slotStartTime);
        LocalDateTime slotEndDateTime = LocalDateTime.of(currentCompanyDateTime, slotEndTime);
        return !breakStartTime.isBefore(TimeZoneUtils.getInstance().convertLocalDateTimeToUTCDateTimeObj(slotStartDateTime)) &&
                !breakEndTime.isAfter(slotEndDateTime);
    }

    private void setFlaxableBreakToListview() {
        breakEntriesList = FXCollections.observableArrayList();
        // Track processed break entries to avoid duplicates
        Set<String> processedBreakKeys = new HashSet<>();
        int sNo = 1;

        for (ParsedTimeSheetEntry entry : parsedEntries) {
            if (entry.type.equalsIgnoreCase("B")) {
                String key = entry.startDateTime + "_" + entry.endDateTime;

                if (processedBreakKeys.contains(key)) {
                    continue; // Skip duplicate
                }
                processedBreakKeys.add(key);

                TimeSheetBreakModel model = new TimeSheetBreakModel(
                        sNo++,
                        null,
                        null,
                        entry.startDateTime.toLocalTime(),
                        entry.endDateTime.toLocalTime(),
                        true
                );
                model.setOriginalFromTime(entry.startDateTime.toLocalTime());
                model.setOriginalToTime(entry.endDateTime.toLocalTime());
                model.setEditable(false);
                model.setDescription(entry.description != null ? entry.description : "");
                model.setUserTimeLogId(entry.logId != null ? entry.logId : "");
                try {
                    if (entry.breakId != null && !entry.breakId.isEmpty()) {
                        model.setBreakId(Long.parseLong(entry.breakId));
                    }
                } catch (Exception e) {}
                breakEntriesList.add(model);
            }
        }

        timeSheetBreakListView.setItems(breakEntriesList);
    }

    private void setEnforceBreakToListview(){
        breakEntriesList = FXCollections.observableArrayList();
        JSONArray breakStols = BreakHandler.getInstance().getBreaksJSon();
        int sNo =1;
        if (breakStols != null)
            for (Object breakStol : breakStols) {
                JSONObject signleSlot = (JSONObject) breakStol;
                TimeSheetBreakModel model = new TimeSheetBreakModel(
                        sNo++,
                        LocalTime.parse(signleSlot.get("start_time").toString()),
                        LocalTime.parse(signleSlot.get("end_time").toString()),
                        null,
                        null,
                        false
                );
                model.setBreakId(Long.parseLong(signleSlot.get("break_id").toString()));
                breakEntriesList.add(model);
            }

        // Track processed enforce break entries - use log_id or composite key
        Set<String> processedEnforceKeys = new HashSet<>();

        for (ParsedTimeSheetEntry entry : parsedEntries) {
            if (entry.type.equalsIgnoreCase("B")) {
                String key = (!entry.logId.isEmpty() && !entry.logId.equals("0"))
                    ? entry.logId
                    : (entry.startDateTime + "_" + entry.endDateTime + "_" + entry.breakId);

                if (processedEnforceKeys.contains(key)) {
                    continue; // Skip duplicate
                }
                processedEnforceKeys.add(key);

                long bId = 0;
                try {
                    if (entry.breakId != null && !entry.breakId.isEmpty()) {
                        bId = Long.parseLong(entry.breakId);
                    }
                } catch (Exception e) {}

                for (TimeSheetBreakModel breakObject : breakEntriesList) {
                    if (bId > 0 && breakObject.getBreakId() == bId) {
                        breakObject.setFromTime(entry.startDateTime.toLocalTime());
                        breakObject.setToTime(entry.endDateTime.toLocalTime());
                        breakObject.setEditable(false);
                        breakObject.setDescription(entry.description != null ? entry.description : "");
                        breakObject.setUserTimeLogId(entry.logId != null ? entry.logId : "");
                    }
                }
            }
        }
        updateDounghutChartForSlots(breakEntriesList);
        timeSheetBreakListView.setItems(breakEntriesList);
    }

    private void setAssigedAndConsumedBreak() {
        // Show assigned break budget even before break data is parsed
        totalBreakTime = BreakHandler.getInstance().getTotalBreakTime();
        if (lbBreakAssignedVal != null) {
            lbBreakAssignedVal.setText(totalBreakTime != null ? totalBreakTime : "00:00:00");
        }
        if (lbBreakRemainingVal != null) {
            lbBreakRemainingVal.setText(totalBreakTime != null ? totalBreakTime : "00:00:00");
        }
        HashMap<String, String> time = AppFunctions.convertTimeToHMS_Format(totalBreakTime);
        if (lbHour != null) lbHour.setText(time.get("h"));
        if (lbMinutes != null) lbMinutes.setText(time.get("m"));
        if (lbSec != null) lbSec.setText(time.get("s"));
        System.out.println("time set to assign and consume ");
        setDouhnutChart();
    }
}
