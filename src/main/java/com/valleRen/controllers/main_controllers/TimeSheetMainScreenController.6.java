package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TTHApi;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.TimeSheetModel;
import com.valleRen.models.UserModel;
import com.valleRen.timeSheet.TimeSheetProcess;

import io.github.palexdev.materialfx.controls.MFXComboBox;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.log4j.Logger;

public class TimeSheetMainScreenController implements Initializable {

    private static final Logger LGR = Logger.getLogger(TimeSheetMainScreenController.class);

    @FXML private MFXComboBox<String> cmbTimeInterval;
    
    @FXML private Button btnAddBreakTime;

    @FXML private Label lbSelectedDate;
    @FXML private Label lbBreakSelectedDate;

    @FXML private VBox vBoxtimeSheet;
    @FXML private AnchorPane paneLoading;



    public LocalDate currentCompanyDateTime;
    
    private final java.util.concurrent.atomic.AtomicBoolean isRenderPending = new java.util.concurrent.atomic.AtomicBoolean(false);
    
    HashMap<LocalDateTime, LocalDateTime> selectedTimeList;
    private ObservableList<TimeSheetModel> timeSheetLogs;
    
    private enum SelectedTab {
        PROJECT, COURSES, BREAK
    }
    
    private SelectedTab selectedTab;
    private TimeSheetModel prvsShowedModel;
    private static final DateTimeFormatter TIME_INTERVAL_FORMATTER = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);
    private static final DateTimeFormatter LB_DATE_FORMATTER = DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.ENGLISH);
    private List<Object>mapAlreadyAddedTitle;

    private List<ParsedTimeSheetEntry> parsedEntries = new ArrayList<>();
    private final java.util.concurrent.atomic.AtomicBoolean isSyncing = new java.util.concurrent.atomic.AtomicBoolean(false);
    private java.time.LocalDate lastSyncedDate = null;
    private long lastSyncTimeMs = 0;
    
    private javafx.stage.Popup customInfoPopup;
    
    public static List<ParsedTimeSheetEntry> resolveOverlappingEntries(List<ParsedTimeSheetEntry> rawList) {
        if (rawList == null || rawList.size() <= 1) {
            return rawList != null ? new ArrayList<>(rawList) : new ArrayList<>();
        }

        // 1. Initial de-duplication: Remove exact duplicates (same activity, same time range)
        // from the raw list, prioritizing the uploaded one.
        List<ParsedTimeSheetEntry> deduplicated = new ArrayList<>();
        for (ParsedTimeSheetEntry candidate : rawList) {
            if (candidate == null || candidate.startDateTime == null || candidate.endDateTime == null || !candidate.startDateTime.isBefore(candidate.endDateTime)) {
                continue;
            }
            boolean isDuplicate = false;
            for (int i = 0; i < deduplicated.size(); i++) {
                ParsedTimeSheetEntry existing = deduplicated.get(i);
                if (isSameActivity(existing, candidate)) {
                    long startDiff = Math.abs(java.time.Duration.between(existing.startDateTime, candidate.startDateTime).getSeconds());
                    long endDiff = Math.abs(java.time.Duration.between(existing.endDateTime, candidate.endDateTime).getSeconds());
                    
                    // If they match exactly in time and activity, it is a duplicate.
                    if (startDiff <= 1 && endDiff <= 1) {
                        isDuplicate = true;
                        long exLogId = parseLongSafe(existing.logId);
                        long canLogId = parseLongSafe(candidate.logId);
                        boolean exUploaded = existing.parentModel != null && existing.parentModel.isIs_Uploaded();
                        boolean canUploaded = candidate.parentModel != null && candidate.parentModel.isIs_Uploaded();

                        if (exLogId == 0 && canLogId > 0) {
                            // Candidate is an uploaded server log; prioritize it.
                            deduplicated.set(i, candidate);
                        } else if (!exUploaded && canUploaded && exLogId == 0 && canLogId == 0) {
                            // Candidates are both local; prioritize the uploaded one.
                            deduplicated.set(i, candidate);
                        }
                        break;
                    }
                }
            }
            if (!isDuplicate) {
                deduplicated.add(candidate);
            }
        }

        // 2. Sort by priority: Uploadable first, then ID Ascending, then Start Time.
        List<ParsedTimeSheetEntry> sorted = new ArrayList<>(deduplicated);
        sorted.sort((a, b) -> {
            boolean aUp = (a.parentModel != null) && a.parentModel.isIs_Uploaded();
            boolean bUp = (b.parentModel != null) && b.parentModel.isIs_Uploaded();
            if (aUp != bUp) {
                return aUp ? -1 : 1;
            }
            // If both are local (not uploaded), sort by local DB ID to keep the older entry as the base
            if (!aUp) {
                int aId = (a.parentModel != null) ? a.parentModel.getId() : 0;
                int bId = (b.parentModel != null) ? b.parentModel.getId() : 0;
                if (aId != bId) {
                    return Integer.compare(aId, bId);
                }
            } else {
                // If both uploaded, prioritize server logId ASC to keep the first/primary entry as the base
                long aLogId = parseLongSafe(a.logId);
                long bLogId = parseLongSafe(b.logId);
                if (aLogId > 0 && bLogId > 0 && aLogId != bLogId) {
                    return Long.compare(aLogId, bLogId);
                }
                // If IDs are equal or missing, prioritize longer duration first
                long aSec = (a.duration != null) ? a.duration.getSeconds() : 0;
                long bSec = (b.duration != null) ? b.duration.getSeconds() : 0;
                if (Math.abs(aSec - bSec) > 1) {
                    return Long.compare(bSec, aSec);
                }
            }
            // Fallbacks
            int aId = (a.parentModel != null) ? a.parentModel.getId() : 0;
            int bId = (b.parentModel != null) ? b.parentModel.getId() : 0;
            if (aId != bId) {
                return Integer.compare(aId, bId);
            }
            if (a.startDateTime != null && b.startDateTime != null) {
                int c = a.startDateTime.compareTo(b.startDateTime);
                if (c != 0) return c;
            }
            long aSec = (a.duration != null) ? a.duration.getSeconds() : 0;
            long bSec = (b.duration != null) ? b.duration.getSeconds() : 0;
            return Long.compare(bSec, aSec);
        });

        List<ParsedTimeSheetEntry> timeline = new ArrayList<>();
        for (ParsedTimeSheetEntry incoming : sorted) {
            if (incoming == null || incoming.startDateTime == null
                    || incoming.endDateTime == null || !incoming.startDateTime.isBefore(incoming.endDateTime)) {
                continue;
            }

            LocalDateTime inStart = incoming.startDateTime;
            LocalDateTime inEnd = incoming.endDateTime;
            List<ParsedTimeSheetEntry> nextTimeline = new ArrayList<>();

            for (ParsedTimeSheetEntry existing : timeline) {
                LocalDateTime exStart = existing.startDateTime;
                LocalDateTime exEnd = existing.endDateTime;

                boolean overlaps = exStart.isBefore(inEnd) && exEnd.isAfter(inStart);
                if (!overlaps) {
                    nextTimeline.add(existing);
                    continue;
                }

                boolean startCovered = !exStart.isBefore(inStart) || java.time.Duration.between(exStart, inStart).getSeconds() <= 1;
                boolean endCovered = !exEnd.isAfter(inEnd) || java.time.Duration.between(inEnd, exEnd).getSeconds() <= 1;

                if (startCovered && endCovered) {
                    // Completely swallowed by the incoming task, skip adding.
                    continue;
                }

                if (exStart.isBefore(inStart) && exEnd.isAfter(inEnd)) {
                    // Split existing into left part and right part
                    ParsedTimeSheetEntry left = existing.withNewTime(exStart, inStart);
                    ParsedTimeSheetEntry right = existing.withNewTime(inEnd, exEnd);
                    if (left != null && left.duration != null && left.duration.getSeconds() > 1) {
                        nextTimeline.add(left);
                    }
                    if (right != null && right.duration != null && right.duration.getSeconds() > 1) {
                        nextTimeline.add(right);
                    }
                } else if (exStart.isBefore(inStart) && !exEnd.isAfter(inEnd)) {
                    // Existing task starts before but ends within or at the incoming boundary.
                    // Trim its end time to not overlap the incoming task.
                    ParsedTimeSheetEntry left = existing.withNewTime(exStart, inStart);
                    if (left != null && left.duration != null && left.duration.getSeconds() > 1) {
                        nextTimeline.add(left);
                    }
                } else if (!exStart.isBefore(inStart) && exEnd.isAfter(inEnd)) {
                    // Existing task starts within or at the incoming boundary but ends after.
                    // Trim its start time to push it behind the incoming task.
                    ParsedTimeSheetEntry right = existing.withNewTime(inEnd, exEnd);
                    if (right != null && right.duration != null && right.duration.getSeconds() > 1) {
                        nextTimeline.add(right);
                    }
                }
            }
            
            nextTimeline.add(incoming);
            nextTimeline.sort(java.util.Comparator.comparing(e -> e.startDateTime));
            timeline = nextTimeline;
        }
        
        return timeline;
    }

    private static long parseLongSafe(String s) {
        try {
            if (s == null || s.trim().isEmpty()) return 0;
            return Long.parseLong(s.trim());
        } catch(Exception e) { 
            return 0; 
        }
    }
    
    public void renderCurrentView() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::renderCurrentView);
            return;
        }
        
        // Hide the info popup before re-rendering
        if (customInfoPopup != null && customInfoPopup.isShowing()) {
            customInfoPopup.hide();
        }

        // Prevent duplicate runLater calls if a render is already pending
        if (isRenderPending.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                try {
                    performRenderCurrentView();
                } catch (Throwable t) {
                    LGR.error("Error rendering timesheet view: " + t.getMessage(), t);
                } finally {
                    isRenderPending.set(false);
                }
            });
        }
    }
    
    private void performRenderCurrentView() {
        long start = System.currentTimeMillis();
        selectedTimeList.clear();
        if (selectedTab == SelectedTab.BREAK) {
            loadBreakData();
        } else {
            setTimeSheetView(cmbTimeInterval.getSelectedItem());
        }
        updateWeekDayStrip();
        updateSubheaderTotals();

        if (btnAddBreakTime != null) {
            boolean showAddBreak = (selectedTab == SelectedTab.BREAK) && !CompanySettings.allowTimeTracking() && BreakHandler.getInstance().isFlexibleBreak();
            btnAddBreakTime.setVisible(showAddBreak);
            btnAddBreakTime.setManaged(showAddBreak);
        }
        if (lbSelectedDate != null) {
            lbSelectedDate.setText(LB_DATE_FORMATTER.format(currentCompanyDateTime));
        }
        if (lbBreakSelectedDate != null) {
            lbBreakSelectedDate.setText(LB_DATE_FORMATTER.format(currentCompanyDateTime));
        }
        LGR.info("[TIMESHEET_RENDER] View rendered in " + (System.currentTimeMillis() - start) + "ms");
    }
    
    public void showLoader(boolean show) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showLoader(show));
            return;
        }
        if (paneLoading != null) {
            paneLoading.setVisible(show);
            paneLoading.setManaged(show);
            if (show) {
                paneLoading.toFront();
                LGR.info("[LOADER_VISIBLE] paneLoading shown at: " + LocalDateTime.now() + " (ms: " + System.currentTimeMillis() + ")");
            } else {
                LGR.info("[LOADER_HIDDEN] paneLoading hidden at: " + LocalDateTime.now() + " (ms: " + System.currentTimeMillis() + ")");
            }
        }
    }
    
    private void syncDataFromServerAsync(java.time.LocalDate dateToSync) {
        if (dateToSync == null) return;

        long now = System.currentTimeMillis();
        if (dateToSync.equals(lastSyncedDate) && (now - lastSyncTimeMs < 10000)) {
            // Already synced this date within the last 10 seconds. Skip API call.
            return;
        }

        if (!isSyncing.compareAndSet(false, true)) {
            return; // Already syncing
        }

        boolean hasExistingData = (timeSheetLogs != null && !timeSheetLogs.isEmpty());
        if (!hasExistingData) {
            showLoader(true); // Only show loader if no data is currently rendered
        }

        new Thread(() -> {
            try {
                long pingStart = System.currentTimeMillis();
                LGR.info("[SERVER_SYNC] Starting pingInternet at: " + LocalDateTime.now() + " (ms: " + pingStart + ")");
                if (TTHApi.pingInternet()) {
                    LGR.info("[SERVER_SYNC] pingInternet completed in " + (System.currentTimeMillis() - pingStart) + "ms. Starting fetchFromServer...");
                    
                    long fetchStart = System.currentTimeMillis();
                    TimeSheetProcess.fetchFromServer(dateToSync);
                    LGR.info("[SERVER_SYNC] fetchFromServer completed in " + (System.currentTimeMillis() - fetchStart) + "ms");
                    
                    lastSyncedDate = dateToSync;
                    lastSyncTimeMs = System.currentTimeMillis();

                    // Fetch from DB and parse on the worker thread
                    long dbStart = System.currentTimeMillis();
                    ObservableList<TimeSheetModel> freshLogs = TimeSheetModel.getTimeSheetModel(
                        UserModel.getInstance().getUserId(),
                        UserModel.getInstance().getSelectedCompanyId(),
                        dateToSync,
                        false
                    );
                    List<ParsedTimeSheetEntry> freshEntries = parseTimeSheetLogsToList(freshLogs);
                    LGR.info("[SERVER_SYNC] Background DB fetch & parse completed in " + (System.currentTimeMillis() - dbStart) + "ms");

                    Platform.runLater(() -> {
                        try {
                            if (dateToSync.equals(currentCompanyDateTime)) {
                                timeSheetLogs = freshLogs;
                                parsedEntries = freshEntries;
                                performRenderCurrentView();
                            }
                        } finally {
                            showLoader(false);
                        }
                    });
                } else {
                    // Offline: keep the current view and only hide the loader
                    showLoader(false);
                }
            } catch (Exception e) {
                LGR.error("Error in fetching timesheet from server: " + e.getMessage(), e);
                showLoader(false);
            } finally {
                isSyncing.set(false);
            }
        }).start();
    }

    private void setTimeSheetView(String intervelTime) {
        calculateSelectedTime();
        if (intervelTime == null) {
            vBoxtimeSheet.getChildren().clear();
            return;
        }
        switch (intervelTime) {
            case "60 mins" -> {
                generateIntervelCellss(60, 24);
            }
            case "30 mins" -> {
                generateIntervelCellss(30, 48);
            }
            case "15 mins" -> {
                generateIntervelCellss(15, 96);
            }
            case "10 mins" -> {
                generateIntervelCellss(10, 144);
            }
            case "5 mins" -> {
                generateIntervelCellss(5, 288);
            }
        }
    }

    private void generateIntervelCellss(int intervel, int loopShowcount) {
        if (mapAlreadyAddedTitle != null) { mapAlreadyAddedTitle.clear(); }
        
        LocalTime startTime = LocalTime.MIDNIGHT;
        prvsShowedModel = null;
        
        // Batch creation of cells
        List<Node> cells = new ArrayList<>(loopShowcount);
        for (int i = 0; i < loopShowcount; i++) {
            cells.add(addTimeIntervelCell(startTime, intervel));
            startTime = startTime.plusMinutes(intervel);
        }
        
        // Set all children in one go
        vBoxtimeSheet.getChildren().setAll(cells);
        
        if (mapAlreadyAddedTitle != null){
            mapAlreadyAddedTitle.clear();
        }
    }

    private Region createVerticalDottedLine() {
        Region verticalDottedLine = new Region();
        verticalDottedLine.setPrefWidth(1);
        verticalDottedLine.setMaxWidth(1);
        verticalDottedLine.setMinHeight(Region.USE_PREF_SIZE);
        verticalDottedLine.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, Insets.EMPTY)));
        verticalDottedLine.setBorder(new Border(new BorderStroke(
                Color.valueOf(ThemeHandler.SECONDARY_COLOR),
                BorderStrokeStyle.DASHED,
                CornerRadii.EMPTY,
                new BorderWidths(1)
        )));

        Insets margin = new Insets(0, 0, 0, 9);
        VBox.setMargin(verticalDottedLine, margin);
        return verticalDottedLine;
    }

    private HBox addTimeIntervelCell(LocalTime time, int intervelMints) {
        HBox hBox = new HBox();
        hBox.setPrefHeight(34);
        hBox.setMinHeight(34);
        hBox.setMaxHeight(34);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setSpacing(11);
        hBox.setStyle("-fx-border-color: transparent transparent #f4f5fa transparent; -fx-border-width: 0 0 1 0; -fx-padding: 0 18 0 18;");

        if (!CompanySettings.allowTimeTracking()) hBox.setCursor(Cursor.HAND);

        String timeinterval = time.format(TIME_INTERVAL_FORMATTER);

        CheckBox checkBox = new CheckBox();
        checkBox.getStyleClass().add("ts_checkbox");
        checkBox.setPrefWidth(18);
        checkBox.setMinWidth(18);
        checkBox.setMaxWidth(18);
        checkBox.setCursor(CompanySettings.allowTimeTracking() ? Cursor.DEFAULT : Cursor.HAND);

        if (CompanySettings.allowTimeTracking()) {
            checkBox.setDisable(true);
        }

        Label lbTimeText = new Label(timeinterval);
        lbTimeText.setPrefWidth(92);
        lbTimeText.setMinWidth(92);
        lbTimeText.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 12.5px; -fx-font-weight: 600; -fx-text-fill: #5c5d76;");

        HBox childHbox = new HBox();
        childHbox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(childHbox, Priority.ALWAYS);
        
        LocalDateTime cellEnd = LocalDateTime.of(currentCompanyDateTime, time).plusMinutes(intervelMints);
        setAlreadyAddedTime(childHbox, time, cellEnd);
        checkBox.setOnAction(actionEvent -> {
            if (checkBox.isSelected()) {

                LocalDateTime dateTimeToAdd = LocalDateTime.of(currentCompanyDateTime, time);
                LocalDateTime endTimeToAdd = dateTimeToAdd.plusMinutes(intervelMints);

                if (dateTimeToAdd.toLocalDate().isEqual(endTimeToAdd.toLocalDate())) {
                    selectedTimeList.put(dateTimeToAdd, endTimeToAdd);
                } else {
                    selectedTimeList.put(dateTimeToAdd, endTimeToAdd.minusSeconds(1));
                }

                hBox.setStyle("-fx-background-color: third_color_light; -fx-border-color: transparent transparent #f4f5fa transparent; -fx-border-width: 0 0 1 0; -fx-padding: 0 18 0 18;");
                lbTimeText.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 12.5px; -fx-font-weight: 600; -fx-text-fill: #1b1a3d;");
            } else {

                selectedTimeList.remove(LocalDateTime.of(currentCompanyDateTime, time));

                hBox.setStyle("-fx-border-color: transparent transparent #f4f5fa transparent; -fx-border-width: 0 0 1 0; -fx-padding: 0 18 0 18;");
                lbTimeText.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 12.5px; -fx-font-weight: 600; -fx-text-fill: #5c5d76;");
            }
            calculateSelectedTime();
            isValidate();
        });

        hBox.setOnMouseClicked(event -> {
            if (!CompanySettings.allowTimeTracking() && event.getTarget() != checkBox) {
                checkBox.setSelected(!checkBox.isSelected());
                checkBox.getOnAction().handle(new ActionEvent());
            }
        });

        hBox.getChildren().addAll(checkBox, lbTimeText, childHbox);
        return hBox;
    }
}
