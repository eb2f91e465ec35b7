/*
 * Drives the summary screen: today's tracked and break time, an activity-percentage donut, two
 * task or course doughnut charts, the offline-storage usage bar and a button listing records that
 * failed to push. On the FX thread, initialize wires the filter, icons, date, running-module panes
 * and responsive layout. It then starts a background thread that fills the local database from the
 * server when it lacks projects or today's logs, and only afterwards loads the summary figures and
 * the donut. Work that runs off the FX thread reaches the UI through Platform.runLater. Shared
 * mutable state is kept small: one popup and one hide timer serve both info icons, one activity
 * donut is reused across updates, and one polling timeline recomputes pending data every three
 * seconds while the summary screen is selected.
 */
package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.DataModel;
import com.valleRen.apis.TTHApi;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.DoughnutChart;
import com.valleRen.metaData.PlanAndPackage;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.TimeSheetModel;
import com.valleRen.models.UserModel;
import com.valleRen.timeSheet.TimeSheetProcess;

import io.github.palexdev.materialfx.controls.MFXComboBox;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * FXML-bound controller; initialize publishes the instance through AppControllers, so other
 * screens can call its public refresh methods once it has loaded.
 */
public class SummaryMainScreenController implements Initializable {
    private final Logger LGR = Logger.getLogger(SummaryMainScreenController.class);
    @FXML
    private ImageView imgData;
    @FXML
    private ImageView imgMonitor;
    @FXML
    private ImageView imgarr1;
    @FXML
    private ImageView imgarr2;
    @FXML
    private ImageView imgarr3;
    @FXML
    private ImageView imgarr4;
    @FXML
    public Label lbPenddingDataPercentage;
    @FXML
    private Label lbTotalAssigmntInfoIcon;
    @FXML
    private Label lbActiveAssigmntInfoIcon;
    @FXML
    private Label lblActivity;
    @FXML
    private Label lblConsumedStorage1;
    @FXML
    private Label lblLoggedTime;
    @FXML
    private Label lblTotalAssignments;
    @FXML
    private Label lblTotalAssignments1;
    @FXML
    private Label lblTotalAssignmentsCount;
    @FXML
    private Label lblTotalAssignments1Count;
    @FXML
    private Label lblTodayDate;
    @FXML
    private Label lbStorageLimit;
    @FXML
    private Label lblConsumedStorageVal;
    @FXML
    private Label lbAssigmntTasks;
    @FXML
    private Label lbAssigmntCourses;
    @FXML
    private Label lbActiveTasks;
    @FXML
    private Label lbActiveCourses;
    @FXML
    private Label lblTotalTimeHours;
    @FXML
    private Label lblTotalTimeMints;
    @FXML
    private Label lblTotalTimeSec;
    @FXML
    private Label lblConsumeStorageH;
    @FXML
    private Label lblConsumeStorageM;
    @FXML
    private Label lblConsumeStorageS;
    @FXML
    private Label lbStorageLimitH;
    @FXML
    private Label lbStorageLimitM;
    @FXML
    private Label lbStorageLimitS;
    @FXML
    private Label lblbBreaktTime;
    @FXML
    public ProgressBar pbPendingData;
    @FXML
    private VBox vBoxTotalAssigmentChart;
    @FXML
    private VBox vBoxActiveAssigmentChart;
    @FXML
    private HBox hbAssignmentCharts;
    @FXML
    private HBox vBoxAssignmentEmptyState;
    @FXML
    private ImageView ivEmptyAssignment;
    @FXML
    private Label lblEmptyAssignmentMessage;
    @FXML
    private VBox hBoxDougnutChart;

    /**
     * Created lazily by the first updateActivityDonut call and then reused, so later updates
     * change slice values instead of building a new chart; it stays null if hBoxDougnutChart is
     * not injected.
     */
    private DoughnutChart activityDoughnutChart;

    @FXML
    public VBox vBoxCenter;
    @FXML
    private VBox vBoxSummaryContent;
    @FXML
    private VBox vBoxSection1;
    @FXML
    private VBox vBoxSection2;
    @FXML
    private VBox vBoxSection3;
    @FXML
    private HBox cardTodaySummary;
    @FXML
    private VBox cardOfflineStorage;
    @FXML
    public Button btnDataPushError;
    @FXML
    private MFXComboBox<String> cbAssignmentFilter;
    @FXML
    private Button btnTasks;
    @FXML
    private Button btnCourses;
    @FXML
    private HBox segAssignmentFilter;
    @FXML
    private HBox hbOfflineBanner;
    @FXML
    private ImageView ivOfflineWarning;
    @FXML
    private Label lblOfflineWarning;

    /**
     * A single popup shared by both info icons; showCustomInfoPopover hides the previous one and
     * replaces this reference with a freshly built popup on every hover.
     */
    private Popup customInfoPopup;
    /**
     * Built once on the first setupInfoPopover call and shared by both icons and by the popup
     * card, so leaving an icon and entering the card within 250 ms stops the pending hide and
     * keeps the card open.
     */
    private PauseTransition hidePopupTransition;

    /**
     * The "#" pattern prints whole numbers only, with DecimalFormat's default half-even rounding,
     * and English symbols so digits never follow the user's locale; for example 72.4 gives "72"
     * and 12.5 gives "12".
     */
    private static final DecimalFormat DF2 = new DecimalFormat("#",
            DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    /**
     * Kept so startDynamicStorageRefresh can stop an earlier timeline before starting a new one,
     * which leaves at most one poller per controller.
     */
    private Timeline dynamicStorageTimeline;

    static {
        // Registers the font families at class load, so the inline styles that name 'Poppins
        // SemiBold' and 'Mulish' resolve; any exception here is swallowed, and the fallback
        // families listed in those styles are used instead.
        try {
            Font.loadFont(SummaryMainScreenController.class.getResourceAsStream("/fonts/Poppins/Poppins-Regular.ttf"), 12);
            Font.loadFont(SummaryMainScreenController.class.getResourceAsStream("/fonts/Poppins/Poppins-Medium.ttf"), 12);
            Font.loadFont(SummaryMainScreenController.class.getResourceAsStream("/fonts/Poppins/Poppins-SemiBold.ttf"), 12);
            Font.loadFont(SummaryMainScreenController.class.getResourceAsStream("/fonts/Poppins/Poppins-Bold.ttf"), 12);
            Font.loadFont(SummaryMainScreenController.class.getResourceAsStream("/fonts/Mulish/Mulish.ttf"), 12);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the FX thread after FXML injection; everything before the background thread only
     * touches the UI, and network and database work is pushed off this thread further down.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Registered first so code reached from the later steps through AppControllers finds this
        // instance.
        AppControllers.summaryMainScreenController = this;

        // Assignment Filter (Tasks/Courses)
        AppFunctions.setupMFXComboToggle(cbAssignmentFilter);

        // Colours the monitor, arrow and data icons and the progress bar grey when the offline
        // theme is active, otherwise with the theme colour.
        addImagesFromSVG(ThemeHandler.IS_OFFLINE_THEME_ACTIVE);

        // Render the empty assignment icon with the theme color
        String themeColor = ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()
                ? ThemeHandler.THIRD_COLOR : ThemeHandler.SECONDARY_COLOR;
        // This runs after addImagesFromSVG, so the empty-state picture ends up in the theme colour
        // even when offline, replacing the grey one drawn there.
        javafx.scene.image.Image emptyImg = com.valleRen.metaData.SvgCreator
                .getEmptyAssignmentIcon(themeColor, 230, 180);
        // Skipped if rendering returned null or the view was not injected, leaving any image set
        // in FXML.
        if (emptyImg != null && ivEmptyAssignment != null) {
            ivEmptyAssignment.setImage(emptyImg);
        }

        // Set Dynamic Date and day logic
        if (lblTodayDate != null) {
            // The pattern gives the full weekday name, the day without padding, the full month
            // name and a four-digit year, in English whatever the locale; on any error the label
            // keeps its FXML text.
            try {
                java.time.format.DateTimeFormatter dtf = java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", java.util.Locale.ENGLISH);
                lblTodayDate.setText(TimeZoneUtils.getInstance().getCurrentCompanyDateTime().format(dtf));
            } catch (Exception ignored) {
            }
        }

        // Initialize Sub-Filter
        initAssignmentFilter();
        // Called after initAssignmentFilter so the hidden combo already holds its first item, and
        // the tooltips are built with the Tasks wording.
        setInfoIconSVG();
        // Re-inserts the tracker or break panes when the screen is rebuilt while one of them is
        // running.
        setTrackerAndBreakFxmlIfRunning();

        // Initialize Responsiveness
        setupResponsiveLayout();

        // Keeps the ping, server calls and database sync off the FX thread. At most one of the two
        // syncs runs per start: project and activity data when none is stored locally, otherwise
        // today's time logs when today's table is empty. With no internet both are skipped and the
        // local data is used as it is.
        new Thread(() -> {
            if (!DBCache.getInstance().isProjectsExistsInLocalDb()) {
                try {
                    // The ping guards the server call; a failed fetch or sync is only logged and
                    // the summary below still loads from what the local database holds.
                    if (TTHApi.pingInternet()) {
                        JSONObject userProjectsAndActivities = TTHApi.getInstance().getUserProjectsAndActivities(
                                String.valueOf(UserModel.getInstance().getUserId()),
                                String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
                        DBCache.getInstance().syncProjectsAndActivities(
                                String.valueOf(UserModel.getInstance().getUserId()),
                                String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                                userProjectsAndActivities);
                    }
                } catch (Exception e) {
                    LGR.error("Error syncing projects and activities", e);
                }
            } else if (!DBCache.isTodayTimeTableHaveAnyData()) {
                // The sync errors are caught apart from the fetch errors, so the log says which
                // step failed; either way the thread carries on to the loads below.
                try {
                    if (TTHApi.pingInternet()) {
                        JSONArray jsonArray = TTHApi.getInstance().getTodayUserTimeLogs(
                                String.valueOf(UserModel.getInstance().getUserId()),
                                String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
                        try {
                            DBCache.getInstance().synchTodayLog(
                                    String.valueOf(UserModel.getInstance().getUserId()),
                                    String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                                    jsonArray, DBCache.getConnection());
                        } catch (Exception e) {
                            LGR.error("Error syncing today's log", e);
                        }
                    }
                } catch (Exception e) {
                    LGR.error("Error fetching today's time logs", e);
                }
            }
            // Runs after the sync attempt so the figures include any freshly stored rows; these
            // calls read data on this thread and apply their UI changes through Platform.runLater.
            loadUserProjectSummary();
            setActivityDouhnutChart();
            AppFunctions.calculatePendingData();
            // Runs last on the thread, after the charts and pending-data figures have been
            // requested.
            BreakHandler.getInstance().removeRecordFromUsedBreakTable();
        }).start();

        // Called on the FX thread here, which matters because its zero-count branch changes the
        // button directly rather than through runLater.
        setDataPushingErrorToLable();
        // Clicking hides the button, updates the stored time-log status through DBCache and wakes
        // the main screen's pushing thread. If the status update fails the exception is rethrown
        // unchecked after the button is already hidden, and the pushing thread is not woken.
        btnDataPushError.setOnMouseClicked(mouseEvent -> {
            btnDataPushError.setVisible(false);
            try {
                DBCache.updateTimeLogsStatus();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            AppControllers.MainScreenController.awakeDataPushingThread();
        });

        // Start dynamic storage update polling
        startDynamicStorageRefresh();
    }

    /**
     * The pill buttons route their clicks through the hidden combo, so the combo's selection
     * listener is the one path into updateDetailedSummary; a direct call is used only when the
     * combo was not injected.
     */
    private void initAssignmentFilter() {
        // When courses are not enabled in the plan the pill switcher is hidden and removed from
        // layout, so the Tasks view is the only one reachable.
        boolean courseEnabled = PlanAndPackage.isCourseEnable();

        // Visibility of Pill Button section
        if (segAssignmentFilter != null) {
            // setManaged(false) also frees the space the hidden switcher would take in its parent.
            segAssignmentFilter.setVisible(courseEnabled);
            segAssignmentFilter.setManaged(courseEnabled);
        }

        // Localized Text + Click actions
        if (btnTasks != null) {
            // Item matching uses the localized text, so the labels set here must equal the combo
            // items set below for a click to select anything.
            btnTasks.setText(Localization.getValue("Tasks"));
            btnTasks.setOnAction(e -> {
                if (cbAssignmentFilter != null) {
                    cbAssignmentFilter.getSelectionModel().selectItem(Localization.getValue("Tasks"));
                } else {
                    updateDetailedSummary(false);
                }
            });
        }
        if (btnCourses != null) {
            btnCourses.setText(Localization.getValue("Courses"));
            btnCourses.setOnAction(e -> {
                if (cbAssignmentFilter != null) {
                    cbAssignmentFilter.getSelectionModel().selectItem(Localization.getValue("Courses"));
                } else {
                    updateDetailedSummary(true);
                }
            });
        }

        // Keep hidden internal cbAssignmentFilter in sync
        if (cbAssignmentFilter != null) {
            // The combo stays invisible and unmanaged; it only holds the current Tasks or Courses
            // choice.
            cbAssignmentFilter.setVisible(false);
            cbAssignmentFilter.setManaged(false);
            cbAssignmentFilter.setItems(FXCollections.observableArrayList(
                    Localization.getValue("Tasks"), Localization.getValue("Courses")));
            // Selecting the first item (Tasks) happens before the listener is attached, so it does
            // not trigger a load; the first fill of the charts comes from loadUserProjectSummary
            // on the background thread.
            cbAssignmentFilter.getSelectionModel().selectFirst();
            // A property listener fires only when the selection changes, so clicking the already
            // active pill does not reload. isCourse is true only when the new item equals the
            // localized "Courses" text.
            cbAssignmentFilter.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> {
                if (newVal != null) {
                    updateDetailedSummary(newVal.equals(Localization.getValue("Courses")));
                }
            });
        }
    }

    /**
     * Reads the four counts on the caller's thread, which may be the background thread, then
     * applies everything on the FX thread. Absent keys count as 0; a value that is not an integer
     * throws NumberFormatException out of this method. Example: pending 3, in_progress 2, overdue
     * 1, on_time 0 give a total of 6, so the charts show 3/2 (total 5) and 1/0 (total 1); a total
     * of 0 shows the empty-state panel instead.
     */
    private void updateDetailedSummary(boolean isCourse) {
        JSONObject summary = DataModel.getInstance().getDetailedSummary(isCourse);

        int pending = 0;
        int inProgress = 0;
        int overdue = 0;
        int onTime = 0;

        if (summary != null && !summary.isEmpty()) {
            if (summary.get("pending") != null)
                pending = Integer.parseInt(summary.get("pending").toString());
            if (summary.get("in_progress") != null)
                inProgress = Integer.parseInt(summary.get("in_progress").toString());
            if (summary.get("overdue") != null)
                overdue = Integer.parseInt(summary.get("overdue").toString());
            if (summary.get("on_time") != null)
                onTime = Integer.parseInt(summary.get("on_time").toString());
        }

        int total = pending + inProgress + overdue + onTime;
        boolean isEmpty = total == 0;

        // Effectively-final copies so the runLater lambda can capture the parsed counts.
        final int finalPending = pending;
        final int finalInProgress = inProgress;
        final int finalOverdue = overdue;
        final int finalOnTime = onTime;

        Platform.runLater(() -> {
            // Active highlight updates on Pill Button switcher
            if (isCourse) {
                // The contains check stops repeated calls from adding the same style class more
                // than once; the other button loses the class, so exactly one pill looks active
                // when both are present.
                if (btnCourses != null && !btnCourses.getStyleClass().contains("summary_seg_btn_active")) {
                    btnCourses.getStyleClass().add("summary_seg_btn_active");
                }
                if (btnTasks != null) {
                    btnTasks.getStyleClass().remove("summary_seg_btn_active");
                }
            } else {
                if (btnTasks != null && !btnTasks.getStyleClass().contains("summary_seg_btn_active")) {
                    btnTasks.getStyleClass().add("summary_seg_btn_active");
                }
                if (btnCourses != null) {
                    btnCourses.getStyleClass().remove("summary_seg_btn_active");
                }
            }

            if (isEmpty) {
                // Empty state view
                if (hbAssignmentCharts != null) {
                    // Both visible and managed are toggled so the hidden panel also gives up its
                    // layout space.
                    hbAssignmentCharts.setVisible(false);
                    hbAssignmentCharts.setManaged(false);
                }
                if (vBoxAssignmentEmptyState != null) {
                    vBoxAssignmentEmptyState.setVisible(true);
                    vBoxAssignmentEmptyState.setManaged(true);
                }

                // The English sentence itself is the localization key, so changing this text also
                // needs a matching key in the localization data.
                if (lblEmptyAssignmentMessage != null) {
                    String msg = isCourse
                            ? "No courses assigned to view course progress & due courses"
                            : "No tasks assigned to view task progress & due tasks";
                    lblEmptyAssignmentMessage.setText(Localization.getValue(msg));
                }
            } else {
                // Filled graphs view
                if (vBoxAssignmentEmptyState != null) {
                    vBoxAssignmentEmptyState.setVisible(false);
                    vBoxAssignmentEmptyState.setManaged(false);
                }
                if (hbAssignmentCharts != null) {
                    hbAssignmentCharts.setVisible(true);
                    hbAssignmentCharts.setManaged(true);
                }

                // Dynamically update Chart 1 (Progress) Titles / Legends
                if (lblTotalAssignments != null) {
                    // Localized titles may hold a literal backslash-n sequence; replacing it with
                    // a real newline lets the chart title wrap onto two lines.
                    String chartHeadKey = isCourse ? "Courses_Progress" : "Tasks_Progress";
                    lblTotalAssignments.setText(Localization.getValue(chartHeadKey).replace("\\n", "\n"));
                }

                // Dynamically update Chart 2 (Due Activities) Titles / Legends
                if (lblTotalAssignments1 != null) {
                    String chartHeadKey = isCourse ? "Courses_Due" : "Tasks_Due";
                    lblTotalAssignments1.setText(Localization.getValue(chartHeadKey).replace("\\n", "\n"));
                }

                // Only reached when the total is above zero, though either chart on its own can
                // still be all zero and then shows its placeholder ring.
                updateChart1(finalPending, finalInProgress);
                updateChart2(finalOverdue, finalOnTime);

                // Update (i) Tooltips so they match the current terminology
                updateTooltips(isCourse);
            }
        });
    }

    /**
     * Rebuilds the progress chart on each call instead of updating it. When both counts are 0 a
     * single slice of value 1 named "Remaining Active" is drawn so the ring appears full rather
     * than empty; this happens when only overdue or on-time counts are above zero. Example:
     * pending 0, in-progress 0 gives one placeholder slice, labels "0" and "0" and total "0".
     */
    private void updateChart1(int pending, int inProgress) {
        ObservableList<PieChart.Data> pieChartData;
        if (pending == 0 && inProgress == 0) {
            pieChartData = FXCollections.observableArrayList(
                    new PieChart.Data("Remaining Active", 1));
        } else {
            pieChartData = FXCollections.observableArrayList(
                    new PieChart.Data("Pending", pending),
                    new PieChart.Data("In-Progress", inProgress)
            );
        }

        // Clearing first keeps exactly one chart in the box across repeated filter switches.
        vBoxTotalAssigmentChart.getChildren().clear();

        // The inner circle is filled and stroked white with zero stroke width, which makes the pie
        // read as a ring on a white card.
        DoughnutChart chart = new DoughnutChart(pieChartData);
        chart.innerCircle.setFill(Color.valueOf("#ffffff"));
        chart.innerCircle.setStroke(Color.valueOf("#ffffff"));
        chart.innerCircle.setStrokeWidth(0);

        // Width, height and inner-circle value match those used in updateChart2, so the two charts
        // stay the same size.
        chart.setChartWidth(106);
        chart.setChartHeight(106);
        chart.setInnerCircleRadius(2.699);

        vBoxTotalAssigmentChart.getChildren().add(chart);

        // The label fields keep their names, but the first shows the pending count and the second
        // the in-progress count.
        if (lbAssigmntTasks != null) {
            lbAssigmntTasks.setText(String.valueOf(pending));
        }
        if (lbAssigmntCourses != null) {
            lbAssigmntCourses.setText(String.valueOf(inProgress));
        }

        if (lblTotalAssignmentsCount != null) {
            lblTotalAssignmentsCount.setText(String.valueOf(pending + inProgress));
        }
    }

    /**
     * Same construction as updateChart1 for the overdue and on-time pair, including the single
     * placeholder slice when both are 0. Example: overdue 0 and on-time 4 draw slices of 0 and 4,
     * with labels "0" and "4" and total "4".
     */
    private void updateChart2(int overdue, int onTime) {
        ObservableList<PieChart.Data> pieChartData;
        if (overdue == 0 && onTime == 0) {
            pieChartData = FXCollections.observableArrayList(
                    new PieChart.Data("Remaining Active", 1));
        } else {
            pieChartData = FXCollections.observableArrayList(
                    new PieChart.Data("Overdue", overdue),
                    new PieChart.Data("On Time", onTime)
            );
        }

        vBoxActiveAssigmentChart.getChildren().clear();

        DoughnutChart chart = new DoughnutChart(pieChartData);
        chart.innerCircle.setFill(Color.valueOf("#ffffff"));
        chart.innerCircle.setStroke(Color.valueOf("#ffffff"));
        chart.innerCircle.setStrokeWidth(0);

        chart.setChartWidth(106);
        chart.setChartHeight(106);
        chart.setInnerCircleRadius(2.699);

        vBoxActiveAssigmentChart.getChildren().add(chart);

        // As in updateChart1, the field names are kept but they show the overdue and on-time
        // counts.
        if (lbActiveTasks != null) {
            lbActiveTasks.setText(String.valueOf(overdue));
        }
        if (lbActiveCourses != null) {
            lbActiveCourses.setText(String.valueOf(onTime));
        }

        if (lblTotalAssignments1Count != null) {
            lblTotalAssignments1Count.setText(String.valueOf(overdue + onTime));
        }
    }

    /**
     * Reads the error count from DBCache on the calling thread. A positive count updates the
     * button text and visibility through runLater, for example 3 gives "3 record(s) need to be
     * rectified."; a count of 0 or less hides the button directly on the calling thread.
     */
    public void setDataPushingErrorToLable() {
        int cnt = DBCache.getDataErrorCount();
        if (cnt > 0) {
            Platform.runLater(() -> {
                btnDataPushError.setVisible(true);
                btnDataPushError.setText(cnt + " record(s) need to be rectified.");
            });
        } else {
            btnDataPushError.setVisible(false);
        }
    }

    /**
     * Both icons get the same info glyph, in the third theme colour or a fixed blue when that
     * colour is unset. The text is cleared and GRAPHIC_ONLY is set so only the glyph shows, and
     * the hand cursor marks it as hoverable.
     */
    private void setInfoIconSVG() {
        String infoColor = ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()
                ? ThemeHandler.THIRD_COLOR : "#2892FD";

        lbTotalAssigmntInfoIcon.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        lbTotalAssigmntInfoIcon.setText(null);
        lbTotalAssigmntInfoIcon.setGraphic(new com.valleRen.metaData.SvgCreator(
                "M5.81706 9.07275H6.48372V5.40609H5.81706V9.07275ZM6.15039 4.45737C6.26664 4.45737 6.36407 4.41805 6.44271 4.33942C6.52133 4.26079 6.56064 4.16335 6.56064 4.0471C6.56064 3.93087 6.52133 3.83344 6.44271 3.7548C6.36407 3.67617 6.26664 3.63685 6.15039 3.63685C6.03415 3.63685 5.93671 3.67617 5.85807 3.7548C5.77945 3.83344 5.74014 3.93087 5.74014 4.0471C5.74014 4.16335 5.77945 4.26079 5.85807 4.33942C5.93671 4.41805 6.03415 4.45737 6.15039 4.45737ZM6.15262 12.0728C5.32292 12.0728 4.54287 11.9153 3.81246 11.6004C3.08205 11.2855 2.44669 10.8582 1.90637 10.3184C1.36607 9.7786 0.938335 9.14384 0.623157 8.41412C0.307979 7.68439 0.150391 6.90468 0.150391 6.07499C0.150391 5.24529 0.30783 4.46523 0.622707 3.73482C0.937596 3.00441 1.36494 2.36905 1.90474 1.82874C2.44454 1.28844 3.0793 0.860699 3.80902 0.545521C4.53876 0.230343 5.31847 0.0727539 6.14816 0.0727539C6.97786 0.0727539 7.75791 0.230193 8.48832 0.54507C9.21874 0.859959 9.8541 1.2873 10.3944 1.8271C10.9347 2.3669 11.3624 3.00167 11.6776 3.73139C11.9928 4.46112 12.1504 5.24083 12.1504 6.07052C12.1504 6.90022 11.993 7.68028 11.6781 8.41069C11.3632 9.1411 10.9358 9.77646 10.396 10.3168C9.85624 10.8571 9.22148 11.2848 8.49176 11.6C7.76202 11.9152 6.98231 12.0728 6.15262 12.0728ZM6.15039 11.4061C7.63928 11.4061 8.90039 10.8894 9.93372 9.85609C10.9671 8.82275 11.4837 7.56164 11.4837 6.07275C11.4837 4.58387 10.9671 3.32275 9.93372 2.28942C8.90039 1.25609 7.63928 0.739421 6.15039 0.739421C4.6615 0.739421 3.40039 1.25609 2.36706 2.28942C1.33372 3.32275 0.817057 4.58387 0.817057 6.07275C0.817057 7.56164 1.33372 8.82275 2.36706 9.85609C3.40039 10.8894 4.6615 11.4061 6.15039 11.4061Z",
                Color.valueOf(infoColor), Color.TRANSPARENT, 13, 13, javafx.scene.shape.FillRule.EVEN_ODD
        ).getNode());
        lbTotalAssigmntInfoIcon.setCursor(Cursor.HAND);

        lbActiveAssigmntInfoIcon.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        lbActiveAssigmntInfoIcon.setText(null);
        lbActiveAssigmntInfoIcon.setGraphic(new com.valleRen.metaData.SvgCreator(
                "M5.81706 9.07275H6.48372V5.40609H5.81706V9.07275ZM6.15039 4.45737C6.26664 4.45737 6.36407 4.41805 6.44271 4.33942C6.52133 4.26079 6.56064 4.16335 6.56064 4.0471C6.56064 3.93087 6.52133 3.83344 6.44271 3.7548C6.36407 3.67617 6.26664 3.63685 6.15039 3.63685C6.03415 3.63685 5.93671 3.67617 5.85807 3.7548C5.77945 3.83344 5.74014 3.93087 5.74014 4.0471C5.74014 4.16335 5.77945 4.26079 5.85807 4.33942C5.93671 4.41805 6.03415 4.45737 6.15039 4.45737ZM6.15262 12.0728C5.32292 12.0728 4.54287 11.9153 3.81246 11.6004C3.08205 11.2855 2.44669 10.8582 1.90637 10.3184C1.36607 9.7786 0.938335 9.14384 0.623157 8.41412C0.307979 7.68439 0.150391 6.90468 0.150391 6.07499C0.150391 5.24529 0.30783 4.46523 0.622707 3.73482C0.937596 3.00441 1.36494 2.36905 1.90474 1.82874C2.44454 1.28844 3.0793 0.860699 3.80902 0.545521C4.53876 0.230343 5.31847 0.0727539 6.14816 0.0727539C6.97786 0.0727539 7.75791 0.230193 8.48832 0.54507C9.21874 0.859959 9.8541 1.2873 10.3944 1.8271C10.9347 2.3669 11.3624 3.00167 11.6776 3.73139C11.9928 4.46112 12.1504 5.24083 12.1504 6.07052C12.1504 6.90022 11.993 7.68028 11.6781 8.41069C11.3632 9.1411 10.9358 9.77646 10.396 10.3168C9.85624 10.8571 9.22148 11.2848 8.49176 11.6C7.76202 11.9152 6.98231 12.0728 6.15262 12.0728ZM6.15039 11.4061C7.63928 11.4061 8.90039 10.8894 9.93372 9.85609C10.9671 8.82275 11.4837 7.56164 11.4837 6.07275C11.4837 4.58387 10.9671 3.32275 9.93372 2.28942C8.90039 1.25609 7.63928 0.739421 6.15039 0.739421C4.6615 0.739421 3.40039 1.25609 2.36706 2.28942C1.33372 3.32275 0.817057 4.58387 0.817057 6.07275C0.817057 7.56164 1.33372 8.82275 2.36706 9.85609C3.40039 10.8894 4.6615 11.4061 6.15039 11.4061Z",
                Color.valueOf(infoColor), Color.TRANSPARENT, 13, 13, javafx.scene.shape.FillRule.EVEN_ODD
        ).getNode());
        lbActiveAssigmntInfoIcon.setCursor(Cursor.HAND);

        // An unselected or absent combo gives an empty string, which never equals "Courses", so
        // the Tasks wording is used.
        String sel = cbAssignmentFilter != null && cbAssignmentFilter.getSelectionModel().getSelectedItem() != null
                ? cbAssignmentFilter.getSelectionModel().getSelectedItem() : "";
        updateTooltips(sel.equals(Localization.getValue("Courses")));
    }

    /**
     * Re-renders the (i) icons and their tooltips for the current filter selection.
     */
    public void refreshInfoIcons() {
        // Redraws the glyphs with the theme colour as it is now, then picks the tooltip wording
        // from the combo's current selection.
        setInfoIconSVG();
        String sel = cbAssignmentFilter != null && cbAssignmentFilter.getSelectionModel().getSelectedItem() != null
                ? cbAssignmentFilter.getSelectionModel().getSelectedItem() : "";
        boolean isCourse = sel.equals(Localization.getValue("Courses"));
        updateTooltips(isCourse);
    }

    /**
     * Builds a title and a two-line body for each icon from localized pieces; each body line reads
     * "Term: description". The titles fall back to the English key when the lookup gives null or
     * an empty string; the body pieces are concatenated as returned.
     */
    private void updateTooltips(boolean isCourse) {
        String title1 = Localization.getValue(isCourse ? "Course Progress" : "Task Progress");
        if (title1 == null || title1.isEmpty()) title1 = isCourse ? "Course Progress" : "Task Progress";
        
        String body1 = Localization.getValue("Pending") + ": " + Localization.getValue(
                isCourse ? "Courses not yet started." : "Tasks not yet started.") + "\n" +
                Localization.getValue("In-Progress") + ": " + Localization.getValue(
                isCourse ? "Courses currently being worked on." : "Tasks currently being worked on.");
                
        String title2 = Localization.getValue(isCourse ? "Due Courses" : "Due Tasks");
        if (title2 == null || title2.isEmpty()) title2 = isCourse ? "Due Courses" : "Due Tasks";
        
        String body2 = Localization.getValue("Overdue") + ": " + Localization.getValue(
                isCourse ? "Courses past their due date." : "Tasks past their due date.") + "\n" +
                Localization.getValue("On Time") + ": " + Localization.getValue(
                isCourse ? "Courses completed on time." : "Tasks completed on time.");

        // setOnMouseEntered and the other setters replace any earlier handler, so calling this
        // again leaves each icon bound only to the newest title and body.
        setupInfoPopover(lbTotalAssigmntInfoIcon, title1, body1);
        setupInfoPopover(lbActiveAssigmntInfoIcon, title2, body2);
    }

    /**
     * Shows the info popover (icon, title and body) while the anchor or the popover is hovered,
     * hiding it shortly after the mouse leaves.
     */
    private void setupInfoPopover(Node anchor, String title, String body) {
        // Skips icons that were not injected, so a missing label does not stop the other icon from
        // getting its popover.
        if (anchor == null) return;

        // Created on the first call only, so both anchors and the popup card stop and restart the
        // same 250 ms timer.
        if (hidePopupTransition == null) {
            hidePopupTransition = new PauseTransition(Duration.millis(250));
            hidePopupTransition.setOnFinished(e -> {
                if (customInfoPopup != null && customInfoPopup.isShowing()) {
                    customInfoPopup.hide();
                }
            });
        }

        // Stopping the timer first cancels a hide that is still pending from leaving the other
        // icon or the card, and the popover is then rebuilt for this anchor.
        anchor.setOnMouseEntered(e -> {
            if (hidePopupTransition != null) hidePopupTransition.stop();
            showCustomInfoPopover(anchor, title, body);
        });

        // Restarts the countdown from zero on each exit, so the popover closes 250 ms after the
        // mouse leaves unless it enters the card or an icon again.
        anchor.setOnMouseExited(e -> {
            if (hidePopupTransition != null) hidePopupTransition.playFromStart();
        });

        // Consumes clicks on the icon so they do not reach handlers on the parent nodes.
        anchor.setOnMouseClicked(Event::consume);
    }

    /**
     * Builds a new popup card on each call and places it under the anchor, right-aligned, keeping
     * it inside the window's visible area. It closes on outside clicks, on Escape, or through the
     * shared hide timer.
     */
    private void showCustomInfoPopover(Node anchor, String title, String body) {
        // Hiding the old popup first means switching between the two icons never leaves two cards
        // open.
        if (customInfoPopup != null && customInfoPopup.isShowing()) {
            customInfoPopup.hide();
        }

        String themeColor = ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()
                ? ThemeHandler.THIRD_COLOR : "#2892FD";
        // Appending two hex digits to a six-digit colour makes an eight-digit colour with alpha,
        // so "#2892FD" becomes "#2892FD1A", a faint tint used for the icon badge background.
        String lightBg = ThemeHandler.THIRD_LIGHT_COLOR != null && !ThemeHandler.THIRD_LIGHT_COLOR.isEmpty()
                ? ThemeHandler.THIRD_LIGHT_COLOR : themeColor + "1A";
        String borderTint = themeColor + "40";

        // autoHide closes the card when focus or a click moves elsewhere, alongside the hover
        // timer.
        customInfoPopup = new Popup();
        customInfoPopup.setAutoHide(true);
        customInfoPopup.setHideOnEscape(true);

        // The inline style fixes the card at 270 px wide, which the placement code below relies
        // on.
        VBox card = new VBox(8.0);
        card.getStyleClass().add("custom_info_popover");
        card.setStyle(
                "-fx-background-color: #ffffff; " +
                        "-fx-border-color: #e4e4ef; " +
                        "-fx-border-width: 1.5px; " +
                        "-fx-border-radius: 12px; " +
                        "-fx-background-radius: 12px; " +
                        "-fx-padding: 14px 16px 14px 16px; " +
                        "-fx-pref-width: 270px; " +
                        "-fx-max-width: 270px; " +
                        "-fx-effect: dropshadow(gaussian, rgba(30, 28, 72, 0.20), 16, 0, 0, 4);"
        );

        // These card handlers mirror the anchor's, so hovering the card itself keeps it open.
        card.setOnMouseEntered(e -> {
            if (hidePopupTransition != null) hidePopupTransition.stop();
        });
        card.setOnMouseExited(e -> {
            if (hidePopupTransition != null) hidePopupTransition.playFromStart();
        });

        // 1. Card Header (Icon badge + Title)
        HBox header = new HBox(8.0);
        header.setAlignment(Pos.CENTER_LEFT);

        // Fixed 22 px square badge holding the 13 px icon, tinted with the light background colour
        // chosen above.
        StackPane iconBadge = new StackPane();
        iconBadge.setStyle(
                "-fx-background-color: " + lightBg + "; " +
                        "-fx-background-radius: 6px; " +
                        "-fx-min-width: 22px; " +
                        "-fx-min-height: 22px; " +
                        "-fx-max-width: 22px; " +
                        "-fx-max-height: 22px;"
        );

        // The path is drawn at 13 by 13 in the theme colour with NON_ZERO filling and turned into
        // an Image for the badge's ImageView.
        String popupIconPath = "M6.47268 1.63612V0.551758H12.1447V1.63612H6.47268ZM8.76652 13.6892H9.85088V8.0172H8.76652V13.6892ZM9.3087 21.6969C8.11033 21.6969 6.98531 21.4706 5.93362 21.0181C4.88193 20.5656 3.96195 19.9452 3.17369 19.1569C2.38545 18.3687 1.76507 17.4487 1.31255 16.397C0.860041 15.3453 0.633789 14.2203 0.633789 13.0219C0.633789 11.8236 0.860041 10.6985 1.31255 9.64686C1.76507 8.59517 2.38545 7.6752 3.17369 6.88694C3.96195 6.0987 4.88193 5.47831 5.93362 5.02579C6.98531 4.57329 8.11033 4.34703 9.3087 4.34703C10.3597 4.34703 11.3759 4.53471 12.3574 4.91006C13.3389 5.28541 14.2398 5.81647 15.06 6.50324L16.2445 5.31878L17.0119 6.08619L15.8274 7.27064C16.5142 8.09087 17.0452 8.99172 17.4206 9.9732C17.7959 10.9547 17.9836 11.9709 17.9836 13.0219C17.9836 14.2203 17.7574 15.3453 17.3049 16.397C16.8523 17.4487 16.2319 18.3687 15.4437 19.1569C14.6554 19.9452 13.7355 20.5656 12.6838 21.0181C11.6321 21.4706 10.5071 21.6969 9.3087 21.6969ZM9.3087 20.6125C11.4051 20.6125 13.1943 19.8715 14.6763 18.3895C16.1583 16.9076 16.8992 15.1184 16.8992 13.0219C16.8992 10.9255 16.1583 9.13631 14.6763 7.65434C13.1943 6.17238 11.4051 5.4314 9.3087 5.4314C7.21226 5.4314 5.42306 6.17238 3.9411 7.65434C2.45913 9.13631 1.71815 10.9255 1.71815 13.0219C1.71815 15.1184 2.45913 16.9076 3.9411 18.3895C5.42306 19.8715 7.21226 20.6125 9.3087 20.6125Z";
        Image iconImage = new SvgCreator(popupIconPath, Color.valueOf(themeColor), Color.TRANSPARENT, 13, 13, javafx.scene.shape.FillRule.NON_ZERO).getImage();
        javafx.scene.image.ImageView ivBadge = new javafx.scene.image.ImageView(iconImage);
        ivBadge.setFitWidth(13);
        ivBadge.setFitHeight(13);

        iconBadge.getChildren().add(ivBadge);

        // The title uses the Poppins family registered in the static block, and grows to take the
        // rest of the header row.
        Label lbTitleNode = new Label(title);
        lbTitleNode.setStyle("-fx-font-family: 'Poppins SemiBold', 'Poppins', sans-serif; -fx-font-weight: 600; -fx-font-size: 13px; -fx-text-fill: #1b1a3d;");
        HBox.setHgrow(lbTitleNode, Priority.ALWAYS);

        header.getChildren().addAll(iconBadge, lbTitleNode);

        // 2. Body description
        Label lbBodyNode = new Label(body);
        // Wrapping lets the body's two lines break within the 270 px card.
        lbBodyNode.setWrapText(true);
        lbBodyNode.setStyle(
                "-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; " +
                        "-fx-font-size: 12px; " +
                        "-fx-text-fill: #5c5d76; " +
                        "-fx-line-spacing: 2px;"
        );

        card.getChildren().addAll(header, lbBodyNode);
        customInfoPopup.getContent().add(card);

        // Placement constants: the width matches the card's fixed width, and the height is a set
        // estimate, not measured from the card.
        double cardWidth = 270.0;
        double cardHeight = 95.0;

        try {
            // localToScreen returns null when the anchor is not showing on screen; nothing is
            // shown in that case.
            Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
            if (bounds != null) {
                // Places the card's right edge 8 px past the anchor's right edge and its top 6 px
                // below the anchor. Example: an anchor with maxX 900 and maxY 300 gives x = 900 -
                // 270 + 8 = 638 and y = 306.
                double targetX = bounds.getMaxX() - cardWidth + 8.0;
                double targetY = bounds.getMaxY() + 6.0;

                if (anchor.getScene() != null && anchor.getScene().getWindow() != null) {
                    Window window = anchor.getScene().getWindow();
                    Parent sceneRoot = anchor.getScene().getRoot();
                    // The shadow padding of the scene root is subtracted so the card stays inside
                    // the visible part of the window rather than over its drop shadow.
                    double pad = AppFunctions.getShadowPadding(sceneRoot);

                    // Example: window x 100, width 1000, pad 10 give minX 122 and maxX 100 + 1000
                    // - 10 - 270 - 12 = 808, so a target of 888 is pulled back to 808. The max
                    // clamp runs first, so on a window too narrow for the card the min clamp wins.
                    double visibleMinX = window.getX() + pad + 12.0;
                    double visibleMaxX = window.getX() + window.getWidth() - pad - cardWidth - 12.0;

                    if (targetX > visibleMaxX) {
                        targetX = visibleMaxX;
                    }
                    if (targetX < visibleMinX) {
                        targetX = visibleMinX;
                    }

                    // When the card would overflow the bottom edge it is flipped above the anchor,
                    // 95 + 6 px above its top; this flipped position is not clamped again.
                    double visibleMaxY = window.getY() + window.getHeight() - pad - cardHeight - 12.0;
                    if (targetY > visibleMaxY) {
                        targetY = bounds.getMinY() - cardHeight - 6.0;
                    }
                }
                // Any placement or show error is logged with its message and the hover simply
                // shows nothing.
                customInfoPopup.show(anchor, targetX, targetY);
            }
        } catch (Exception ex) {
            LGR.error("Error showing custom info popover: " + ex.getMessage());
        }
    }

    /**
     * Used during initialize to restore the running panes.
     */
    private void setTrackerAndBreakFxmlIfRunning() {
        attachRunningModulesIfActive();
    }

    /**
     * Inserts at index 0 so the panes sit at the top of the center box. The contains checks avoid
     * adding a node that is already a child, which JavaFX rejects. Only the tracker and top-break
     * panes are added here, and only when their running flags are set and their nodes exist.
     */
    public void attachRunningModulesIfActive() {
        if (AppData.isTrackerOnRunning && AppControllers.RunningTrackerModuleScreen != null) {
            if (!vBoxCenter.getChildren().contains(AppControllers.RunningTrackerModuleScreen)) {
                vBoxCenter.getChildren().add(0, AppControllers.RunningTrackerModuleScreen);
            }
        }

        // Checked after the tracker, so when both are running the break pane is inserted last at
        // index 0 and ends up above the tracker pane.
        if (BreakHandler.isBreakOnRunning && AppControllers.BreakTopModuleScreen != null) {
            if (!vBoxCenter.getChildren().contains(AppControllers.BreakTopModuleScreen)) {
                vBoxCenter.getChildren().add(0, AppControllers.BreakTopModuleScreen);
            }
        }
    }

    /**
     * Loads the Tasks view, matching the combo's first item, then the time figures; it is called
     * from the initialize background thread.
     */
    public void loadUserProjectSummary() {
        updateDetailedSummary(false); // Default fetch tasks
        setTimeSummery();
    }

    /**
     * synchronized so overlapping calls, such as one from the initialize thread and one from
     * removeTrackingFxml, run one at a time. It has two modes: with time tracking allowed it shows
     * the logged, break and activity figures from DataModel; otherwise it sums today's time-sheet
     * rows itself and shows 0% activity.
     */
    public synchronized void setTimeSummery() {
        if (CompanySettings.allowTimeTracking()) {
            // The array is read by position: index 0 is the logged time, index 1 the break time
            // and index 2 the activity percentage as text; the total is the first two summed by
            // TimeZoneUtils.
            String[] strTodayTime = DataModel.getInstance().getTodayTimeSpent();
            String todaysTotalSpendTime = TimeZoneUtils.getInstance().sumTwoTimes(strTodayTime[0], strTodayTime[1]);

            Platform.runLater(() -> {
                HashMap<String, String> time = AppFunctions.convertTimeToHMS_Format(todaysTotalSpendTime);
                if (lblTotalTimeHours != null) lblTotalTimeHours.setText(time.get("h"));
                if (lblTotalTimeMints != null) lblTotalTimeMints.setText(time.get("m"));
                if (lblTotalTimeSec != null) lblTotalTimeSec.setText(time.get("s"));

                if (lblLoggedTime != null) lblLoggedTime.setText(strTodayTime[0]);
                if (lblbBreaktTime != null) lblbBreaktTime.setText(strTodayTime[1]);

                // A value that fails to parse is logged and the activity shows "0%" with an empty
                // donut instead of failing the update.
                LGR.info("=====> Activity Level: " + strTodayTime[2]);
                double activityLevel = 0;
                try {
                    activityLevel = Double.parseDouble(strTodayTime[2]);
                } catch (Exception e) {
                    LGR.warn("Failed to parse activity level: " + strTodayTime[2], e);
                }
                if (lblActivity != null) lblActivity.setText(DF2.format(activityLevel) + "%");
                // Sync donut chart with the activity percentage
                updateActivityDonut(activityLevel);
            });
        } else {
            // Refreshes today's time sheet from the server when reachable; a failure is rethrown
            // unchecked, which ends this call before any labels change.
            try {
                if (TTHApi.pingInternet())
                    TimeSheetProcess.fetchFromServer(TimeZoneUtils.getInstance().getCurrentLocalDateTime().toLocalDate());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The rows are read for the company-time date, while the server fetch above used the
            // local-time date.
            ObservableList<TimeSheetModel> timeLogs = TimeSheetModel.getTimeSheetModel(
                    UserModel.getInstance().getUserId(),
                    UserModel.getInstance().getSelectedCompanyId(),
                    TimeZoneUtils.getInstance().getCurrentCompanyDateTime().toLocalDate(),
                    true
            );

            java.time.Duration totalLogedDuration = java.time.Duration.ZERO;
            java.time.Duration totalBreakDuration = java.time.Duration.ZERO;

            // Each row contributes the span between its first log's start and end; type "B" in any
            // case counts as break and every other type as logged time. Example: work from
            // 09:00:00 to 12:30:00 plus a "B" from 12:30:00 to 13:00:00 give 3h30m logged, 30m
            // break and a 4h total shown as 04, 00, 00.
            for (TimeSheetModel timeLog : timeLogs) {
                // Only the first entry of each row's log list is read; the timestamps must match
                // the "yyyy-MM-dd HH:mm:ss" pattern or parsing throws.
                JSONObject object = (JSONObject) timeLog.getUserTimeSheetLogs().get(0);
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime startTime = LocalDateTime.parse(object.get("start_time").toString(), dateTimeFormatter);
                LocalDateTime endTime = LocalDateTime.parse(object.get("end_time").toString(), dateTimeFormatter);
                java.time.Duration duration = java.time.Duration.between(startTime, endTime);

                if (object.get("type").toString().equalsIgnoreCase("B")) {
                    totalBreakDuration = totalBreakDuration.plus(duration);
                } else {
                    totalLogedDuration = totalLogedDuration.plus(duration);
                }
            }

            java.time.Duration finalTotalBreakDuration = totalBreakDuration;
            java.time.Duration finalTotalLogedDuration = totalLogedDuration;
            java.time.Duration totalDuration = finalTotalLogedDuration.plus(finalTotalBreakDuration);

            Platform.runLater(() -> {
                // toHoursPart wraps at 24, so a total of a day or more would show a small hour
                // value; totals of 24 hours or longer are shown as 23:59:59 instead. Example:
                // 25h10m shows 23, 59, 59, while 4h05m shows 04, 05, 00.
                if (totalDuration.toHours() > 23) {
                    if (lblTotalTimeHours != null)
                        lblTotalTimeHours.setText(String.format(Locale.ENGLISH, "%02d", 23));
                    if (lblTotalTimeMints != null)
                        lblTotalTimeMints.setText(String.format(Locale.ENGLISH, "%02d", 59));
                    if (lblTotalTimeSec != null)
                        lblTotalTimeSec.setText(String.format(Locale.ENGLISH, "%02d", 59));
                } else {
                    if (lblTotalTimeHours != null)
                        lblTotalTimeHours.setText(String.format(Locale.ENGLISH, "%02d", totalDuration.toHoursPart()));
                    if (lblTotalTimeMints != null)
                        lblTotalTimeMints.setText(String.format(Locale.ENGLISH, "%02d", totalDuration.toMinutesPart()));
                    if (lblTotalTimeSec != null)
                        lblTotalTimeSec.setText(String.format(Locale.ENGLISH, "%02d", totalDuration.toSecondsPart()));
                }

                // The same 24-hour cap applies separately to the logged and the break labels.
                if (finalTotalLogedDuration.toHours() > 23) {
                    if (lblLoggedTime != null) lblLoggedTime.setText("23:59:59");
                } else {
                    if (lblLoggedTime != null)
                        lblLoggedTime.setText(TimeZoneUtils.convertDurationToLocalTime(finalTotalLogedDuration));
                }

                if (finalTotalBreakDuration.toHours() > 23) {
                    if (lblbBreaktTime != null) lblbBreaktTime.setText("23:59:59");
                } else {
                    if (lblbBreaktTime != null)
                        lblbBreaktTime.setText(TimeZoneUtils.convertDurationToLocalTime(finalTotalBreakDuration));
                }

                // This mode has no activity figure, so the label and the donut are set to 0.
                if (lblActivity != null) lblActivity.setText("0%");
                // Set donut to 0% activity
                updateActivityDonut(0);
            });
        }
    }

    /**
     * Recolours the screen's icons and the progress bar for the online or offline state, then
     * toggles the offline banner. Icons are rendered from inline SVG text with the colour placed
     * into its fill and stroke; a null render result leaves the old image in place.
     */
    public void addImagesFromSVG(boolean isOffline) {
        int width = 12;
        int height = 12;
        double stroke_width = 0.2;
        String colorCode;

        // Offline uses a fixed grey; online uses the third theme colour, or the secondary colour
        // when that is unset.
        if (isOffline) {
            colorCode = "#7E7E7E";
        } else {
            colorCode = ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()
                    ? ThemeHandler.THIRD_COLOR : ThemeHandler.SECONDARY_COLOR;
        }

        String monitorSvg = String.format(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 15\" fill=\"none\">" +
                        "<path d=\"M0.820312 13.8076V12.8076H2.82031V0.0383301H20.8203V12.8076H22.8203V13.8076H0.820312ZM9.82031 12.8076H13.8203V12.0384H9.82031V12.8076ZM3.82031 11.0383H19.8203V1.03833H3.82031V11.0383Z\" fill=\"%s\" stroke=\"%s\" stroke-width=\"0.3\"/>" +
                        "</svg>",
                colorCode, colorCode);
        javafx.scene.image.Image monitorImg = com.valleRen.metaData.SvgCreator.renderWithBatik(monitorSvg, 20, 20);
        if (imgMonitor != null && monitorImg != null) {
            imgMonitor.setImage(monitorImg);
        }

        // -fx-accent sets the filled part of the progress bar to the same colour as the icons.
        if (pbPendingData != null) {
            pbPendingData.setStyle("-fx-accent: " + colorCode + ";");
        }

        // Locale.US makes the "%.1f" stroke width print as 0.2 with a dot; a comma decimal locale
        // would otherwise write an invalid SVG number.
        String arrowSvg = String.format(Locale.US,
                "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 9 8\" fill=\"none\">" +
                        "<path d=\"M4.81999 7.15061L4.3344 6.68105L6.95459 4.06086H0.65332V3.39419H6.95459L4.3344 0.774006L4.81999 0.304443L8.24307 3.72753L4.81999 7.15061Z\" fill=\"%s\" stroke=\"%s\" stroke-width=\"%.1f\"/>" +
                "</svg>",
                colorCode, colorCode, 0.2);

        // One rendered arrow image is shared by all four arrow views.
        javafx.scene.image.Image arrowIcon = com.valleRen.metaData.SvgCreator.renderWithBatik(arrowSvg, 12, 12);
        if (arrowIcon != null) {
            if (imgarr1 != null) imgarr1.setImage(arrowIcon);
            if (imgarr2 != null) imgarr2.setImage(arrowIcon);
            if (imgarr3 != null) imgarr3.setImage(arrowIcon);
            if (imgarr4 != null) imgarr4.setImage(arrowIcon);
        }

        String dataSvg = String.format(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 19 19\" fill=\"none\">" +
                        "<path d=\"M2.3173 18.5C1.79952 18.5 1.36719 18.3266 1.02031 17.9797C0.673438 17.6328 0.5 17.2005 0.5 16.6827V2.3173C0.5 1.79952 0.673438 1.36719 1.02031 1.02031C1.36719 0.673438 1.79952 0.5 2.3173 0.5H16.6827C17.2005 0.5 17.6328 0.673438 17.9797 1.02031C18.3266 1.36719 18.5 1.79952 18.5 2.3173V16.6827C18.5 17.2005 18.3266 17.6328 17.9797 17.9797C17.6328 18.3266 17.2005 18.5 16.6827 18.5H2.3173ZM1.625 6.12283H17.375V2.3173C17.375 2.14423 17.3029 1.98558 17.1587 1.84134C17.0144 1.69711 16.8558 1.625 16.6827 1.625H2.3173C2.14423 1.625 1.98558 1.69711 1.84134 1.84134C1.69711 1.98558 1.625 2.14423 1.625 2.3173V6.12283ZM1.625 11.7522H17.375V7.24783H1.625V11.7522ZM2.3173 17.375H16.6827C16.8558 17.375 17.0144 17.3029 17.1587 17.1587C17.3029 17.0144 17.375 16.8558 17.375 16.6827V12.8772H1.625V16.6827C1.625 16.8558 1.69711 17.0144 1.84134 17.1587C1.98558 17.3029 2.14423 17.375 2.3173 17.375ZM3.61538 4.77933V2.96201H5.4327V4.77933H3.61538ZM3.61538 10.4087V8.59134H5.4327V10.4087H3.61538ZM3.61538 16.038V14.2207H5.4327V16.038H3.61538Z\" fill=\"%s\" stroke=\"%s\" stroke-width=\"0.2\"/>" +
                        "</svg>",
                colorCode, colorCode);
        javafx.scene.image.Image dataImg = com.valleRen.metaData.SvgCreator.renderWithBatik(dataSvg, 20, 20);
        if (imgData != null && dataImg != null) {
            imgData.setImage(dataImg);
        }


        javafx.scene.image.Image emptyImg = com.valleRen.metaData.SvgCreator.getEmptyAssignmentIcon(colorCode, 230, 180);
        if (emptyImg != null && ivEmptyAssignment != null) {
            ivEmptyAssignment.setImage(emptyImg);
        }

        // The label text and the banner run through runLater; the banner is shown and managed only
        // when offline.
        Platform.runLater(() -> {
            if (lblConsumedStorage1 != null) {
                lblConsumedStorage1.setText(Localization.getValue("Pushing to server"));
            }

            // Toggle Offline Mode Banner
            if (hbOfflineBanner != null) {
                hbOfflineBanner.setVisible(isOffline);
                hbOfflineBanner.setManaged(isOffline);
            }
            // The warning icon is rendered only when going offline; going online hides the banner
            // but keeps the old image in the view.
            if (ivOfflineWarning != null && isOffline) {
                String warnSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" " +
                        "fill=\"none\" stroke=\"#b68a39\" stroke-width=\"2.0\" stroke-linecap=\"round\" stroke-linejoin=\"round\">" +
                        "<path d=\"M12 4.5l8.5 15H3.5z\"/><path d=\"M12 10v4M12 16.8h.01\"/>" +
                        "</svg>";
                ivOfflineWarning.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(warnSvg, 15, 15));
            }

        });
    }

    /**
     * Accepts a percentage from any thread and clamps it to 0–100, so 130 becomes 100 and -5
     * becomes 0; 37.5 gives slices of 37.5 and 62.5. The first call builds the chart, and later
     * calls update the two slices in place when they are named as expected, otherwise they replace
     * the data list.
     */
    public void updateActivityDonut(double percentage) {
        Runnable updateTask = () -> {
            if (hBoxDougnutChart == null) return;
            // Clamping keeps the "Remaining Active" slice at zero or above, since it is computed
            // as 100 minus this value.
            double validPercentage = Math.max(0, Math.min(100, percentage));
            if (activityDoughnutChart == null) {
                initActivityDoughnutChart(validPercentage);
            } else {
                // Check if data has correct keys in order [Activity, Remaining Active]
                if (activityDoughnutChart.getData() != null && activityDoughnutChart.getData().size() >= 2) {
                    javafx.scene.chart.PieChart.Data actData = activityDoughnutChart.getData().get(0);
                    javafx.scene.chart.PieChart.Data remData = activityDoughnutChart.getData().get(1);

                    // The name and order check makes sure the value is written to the right slice;
                    // the remaining slice always receives 100 minus the activity value, so the two
                    // always sum to 100.
                    if ("Activity".equalsIgnoreCase(actData.getName()) && "Remaining Active".equalsIgnoreCase(remData.getName())) {
                        actData.setPieValue(validPercentage);
                        remData.setPieValue(100.0 - validPercentage);
                        // Explicitly trigger color refresh after value update
                        activityDoughnutChart.refreshThemeColors();
                        activityDoughnutChart.requestLayout();
                        return;
                    }
                }

                // Fallback: If names/order are wrong (e.g. swapped), rebuild the data list
                javafx.scene.chart.PieChart.Data lapsedChartData = new javafx.scene.chart.PieChart.Data("Activity", validPercentage);
                // Rebuilt with the expected names and order, so the next call can take the
                // in-place path.
                javafx.scene.chart.PieChart.Data remainingBreakData = new javafx.scene.chart.PieChart.Data("Remaining Active", 100.0 - validPercentage);
                activityDoughnutChart.updateData(FXCollections.observableArrayList(lapsedChartData, remainingBreakData));
            }
        };
        // Runs immediately on the FX thread and is posted otherwise, so callers on either thread
        // are handled.
        if (javafx.application.Platform.isFxApplicationThread()) {
            updateTask.run();
        } else {
            javafx.application.Platform.runLater(updateTask);
        }
    }

    /**
     * Builds the activity donut starting at the top (90 degrees) and running clockwise, 80 px
     * square, with a white inner circle, and makes it the only child of its box.
     */
    private void initActivityDoughnutChart(double percentage) {
        if (hBoxDougnutChart == null) return;
        double validPercentage = Math.max(0, Math.min(100, percentage));
        javafx.scene.chart.PieChart.Data lapsedChartData = new javafx.scene.chart.PieChart.Data("Activity", validPercentage);
        javafx.scene.chart.PieChart.Data remainingBreakData = new javafx.scene.chart.PieChart.Data("Remaining Active", 100.0 - validPercentage);
        activityDoughnutChart = new DoughnutChart(FXCollections.observableArrayList(lapsedChartData, remainingBreakData));

        activityDoughnutChart.innerCircle.setFill(Color.valueOf("#ffffff"));
        activityDoughnutChart.innerCircle.setStroke(Color.valueOf("#ffffff"));
        activityDoughnutChart.innerCircle.setStrokeWidth(0);

        activityDoughnutChart.setStartAngle(90);
        activityDoughnutChart.setRotate(0);
        activityDoughnutChart.setClockwise(true);
        activityDoughnutChart.setChartWidth(80.0);
        activityDoughnutChart.setChartHeight(80.0);
        activityDoughnutChart.setInnerCircleRadius(2.48);

        // Clearing first removes any placeholder nodes from the FXML so only the new chart
        // remains.
        hBoxDougnutChart.getChildren().clear();
        hBoxDougnutChart.getChildren().add(activityDoughnutChart);
    }

    /**
     * Reads the activity percentage from index 2 of DataModel's array; any failure, such as a
     * short array or text that is not a number, leaves 0.
     */
    private void setActivityDouhnutChart() {
        double percentage = 0;
        try {
            String strTodayTime[] = DataModel.getInstance().getTodayTimeSpent();
            percentage = Double.parseDouble(strTodayTime[2]);
        } catch (Exception ignored) {
        }
        updateActivityDonut(percentage);
    }

    /**
     * Returns a starting pair for the activity donut, 0 for "Activity" and 100 for "Remaining
     * Active", using the names that updateActivityDonut looks for.
     */
    private ObservableList<javafx.scene.chart.PieChart.Data> createData() {
        javafx.scene.chart.PieChart.Data lapsedChartData = new javafx.scene.chart.PieChart.Data("Activity", 0);
        javafx.scene.chart.PieChart.Data remainingBreakData = new javafx.scene.chart.PieChart.Data("Remaining Active", 100);

        ObservableList<javafx.scene.chart.PieChart.Data> pieChartData =
                FXCollections.observableArrayList(lapsedChartData, remainingBreakData);

        return pieChartData;
    }

    /**
     * Stops any earlier poller and starts a timeline whose handler runs on the FX thread every 3
     * seconds without end.
     */
    private void startDynamicStorageRefresh() {
        if (dynamicStorageTimeline != null) {
            dynamicStorageTimeline.stop();
        }
        dynamicStorageTimeline = new Timeline(
                new KeyFrame(Duration.seconds(3), e -> {
                    // The check skips the work while another screen is selected, but the timeline
                    // itself keeps ticking.
                    if (AppData.selectedScreen == MainScreenController.Screens.SUMMARY) {
                        // A new thread for each tick keeps the pending-data database work off the
                        // FX thread; its exceptions are ignored so one failed tick does not affect
                        // the next.
                        new Thread(() -> {
                            try {
                                AppFunctions.calculatePendingData();
                            } catch (Exception ignored) {
                            }
                        }).start();
                    }
                })
        );
        dynamicStorageTimeline.setCycleCount(Timeline.INDEFINITE);
        dynamicStorageTimeline.play();
    }

    /**
     * Shows the consumed time and the storage limit, with "00:00:00" and "12:00:00" used when
     * either is null or blank, and then updates the bar. The split H/M/S labels change only when
     * the value contains a colon, so other text leaves their earlier values. The labels are
     * changed on the calling thread.
     */
    public void setSummaryStorageAndConsumeTime(String cosumeLimitTime, String localDataStorageLimit) {
        if (lblConsumedStorageVal != null) {
            lblConsumedStorageVal.setText(cosumeLimitTime != null && !cosumeLimitTime.isBlank() ? cosumeLimitTime : "00:00:00");
        }
        if (lbStorageLimit != null) {
            // Default limit of 12 hours
            lbStorageLimit.setText(localDataStorageLimit != null && !localDataStorageLimit.isBlank() ? localDataStorageLimit : "12:00:00");
        }

        try {
            // Conversion errors are ignored so a malformed value cannot stop the limit labels and
            // the progress bar below from updating.
            if (cosumeLimitTime != null && cosumeLimitTime.contains(":")) {
                HashMap<String, String> time = AppFunctions.convertTimeToHMS_Format(cosumeLimitTime);
                if (lblConsumeStorageH != null) lblConsumeStorageH.setText(time.get("h"));
                if (lblConsumeStorageM != null) lblConsumeStorageM.setText(time.get("m"));
                if (lblConsumeStorageS != null) lblConsumeStorageS.setText(time.get("s"));
            }
        } catch (Exception ignored) {
        }

        try {
            if (localDataStorageLimit != null && localDataStorageLimit.contains(":")) {
                HashMap<String, String> time1 = AppFunctions.convertTimeToHMS_Format(localDataStorageLimit);
                if (lbStorageLimitH != null) lbStorageLimitH.setText(time1.get("h"));
                if (lbStorageLimitM != null) lbStorageLimitM.setText(time1.get("m"));
                if (lbStorageLimitS != null) lbStorageLimitS.setText(time1.get("s"));
            }
        } catch (Exception ignored) {
        }

        // Dynamically update progress and text percentage
        updateStorageProgressBar(cosumeLimitTime, localDataStorageLimit);
    }

    /**
     * Sets the bar and the percentage label from the consumed and limit times. A blank input or a
     * limit of 0 seconds shows 0%, and results above 100% are capped at 100. Example: "03:00:00"
     * of "12:00:00" is 10800 / 43200 = 25%, so "25%" and a bar at 0.25.
     */
    public void updateStorageProgressBar(String consumeTime, String storageLimit) {
        if (pbPendingData == null || lbPenddingDataPercentage == null) return;
        try {
            // Unlike setSummaryStorageAndConsumeTime, no defaults are applied here, so a blank
            // value resets the bar and label to zero.
            if (storageLimit == null || storageLimit.isBlank() || consumeTime == null || consumeTime.isBlank()) {
                pbPendingData.setProgress(0.0);
                lbPenddingDataPercentage.setText("0%");
                return;
            }

            // A value without exactly three parts parses to 0; as the limit that gives 0%, and as
            // the consumed time it gives an empty bar.
            long consumedSec = parseTimeToSeconds(consumeTime);
            long limitSec = parseTimeToSeconds(storageLimit);

            // Guards the division below against a zero limit.
            if (limitSec <= 0) {
                pbPendingData.setProgress(0.0);
                lbPenddingDataPercentage.setText("0%");
                return;
            }

            // Example: 14 hours consumed of 12 gives about 116.7%, capped to 100 so the bar is
            // full and the label reads "100%".
            double percent = ((double) consumedSec / (double) limitSec) * 100.0;
            if (percent > 100.0) {
                percent = 100.0;
            }

            // The label rounds to a whole number with DF2, so a small share may read "1%" or "0%".
            lbPenddingDataPercentage.setText(DF2.format(percent) + "%");

            // A positive share under 4% is drawn at 0.04 so the bar shows a visible sliver.
            // Example: 600 of 43200 seconds is about 1.39%, which labels as "1%" but draws at
            // 0.04.
            if (percent > 0.0) {
                // Ensure at least a tiny portion of the bar is shown when consumed > 0
                double visualProgress = Math.max(0.04, Math.min(1.0, percent / 100.0));
                // Any parse error from the helper leaves the bar and label as they were.
                pbPendingData.setProgress(visualProgress);
            } else {
                pbPendingData.setProgress(0.0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Converts "H:M:S" text to seconds, allowing spaces around each part and hour values above 23;
     * "1:02:03" gives 3723. Blank text or a part count other than three gives 0, so "02:30" gives
     * 0; a part that is not a number throws NumberFormatException to the caller.
     */
    private long parseTimeToSeconds(String timeStr) {
        if (timeStr == null || timeStr.isBlank()) return 0;
        String[] parts = timeStr.trim().split(":");
        if (parts.length == 3) {
            long h = Long.parseLong(parts[0].trim());
            long m = Long.parseLong(parts[1].trim());
            long s = Long.parseLong(parts[2].trim());
            return h * 3600 + m * 60 + s;
        }
        // Zero also stands for unparseable shapes, which callers treat as no time.
        return 0;
    }

    /**
     * Takes the tracker, the top break and the bottom break panes out of the center box, then
     * refreshes the time summary so the totals include the finished session. Removing a node that
     * is not a child does nothing, so this is harmless when none are attached.
     */
    public void removeTrackingFxml() {
        Runnable task = () -> {
            if (AppControllers.RunningTrackerModuleScreen != null)
                vBoxCenter.getChildren().remove(AppControllers.RunningTrackerModuleScreen);
            if (AppControllers.BreakTopModuleScreen != null)
                vBoxCenter.getChildren().remove(AppControllers.BreakTopModuleScreen);
            if (AppControllers.RunningBottomBreakModuleScreen != null)
                vBoxCenter.getChildren().remove(AppControllers.RunningBottomBreakModuleScreen);
            // Here setTimeSummery runs on the FX thread, including any server fetch it makes.
            setTimeSummery();
        };
        // Runs inline on the FX thread and is posted otherwise, since it changes scene-graph
        // children.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * Adds size listeners on the stage through three routes: when the center box gets a scene,
     * when that scene gets a window, and on AppData's primary stage. A stage reached by more than
     * one route gets several listeners, each repeating the same update, which gives the same
     * result.
     */
    private void setupResponsiveLayout() {
        if (vBoxCenter == null) return;
        // When the scene is set before the window exists, the window listener catches the stage
        // once it is attached.
        vBoxCenter.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.windowProperty().addListener((obsW, oldWin, newWin) -> {
                    if (newWin instanceof Stage windowStage) {
                        windowStage.maximizedProperty().addListener((o, ov, nv) -> updateResponsiveLayout(windowStage));
                        windowStage.heightProperty().addListener((o, ov, nv) -> updateResponsiveLayout(windowStage));
                        windowStage.widthProperty().addListener((o, ov, nv) -> updateResponsiveLayout(windowStage));
                        updateResponsiveLayout(windowStage);
                    }
                });
                // Covers a scene that already has its window, where the window property will not
                // change again.
                javafx.stage.Window sceneWindow = newScene.getWindow();
                if (sceneWindow instanceof Stage stage) {
                    stage.maximizedProperty().addListener((o, ov, nv) -> updateResponsiveLayout(stage));
                    stage.heightProperty().addListener((o, ov, nv) -> updateResponsiveLayout(stage));
                    stage.widthProperty().addListener((o, ov, nv) -> updateResponsiveLayout(stage));
                    updateResponsiveLayout(stage);
                }
            }
        });

        // The primary stage may already be showing when this runs, so it is handled directly and
        // sized right away.
        if (AppData.primaryStage != null) {
            AppData.primaryStage.maximizedProperty().addListener((o, ov, nv) -> updateResponsiveLayout(AppData.primaryStage));
            AppData.primaryStage.heightProperty().addListener((o, ov, nv) -> updateResponsiveLayout(AppData.primaryStage));
            AppData.primaryStage.widthProperty().addListener((o, ov, nv) -> updateResponsiveLayout(AppData.primaryStage));
            updateResponsiveLayout(AppData.primaryStage);
        }
    }

    /**
     * Switches between compact and regular spacing and padding by window height only: 750 px or
     * less is compact, so 720 gives the compact look and 800 the regular one. The changes are
     * posted to the FX thread.
     */
    private void updateResponsiveLayout(Stage stage) {
        if (stage == null || vBoxCenter == null) return;
        boolean isSmall = stage.getHeight() <= 750.0;
        // The inline setStyle calls replace the whole inline style of each node they touch, so any
        // other inline rules on those nodes are dropped.
        Platform.runLater(() -> {
            if (isSmall) {
                // Compact metrics
                if (vBoxSummaryContent != null) {
                    vBoxSummaryContent.setSpacing(8.0);
                    vBoxSummaryContent.setPadding(new Insets(10, 20, 10, 20));
                }
                if (vBoxSection1 != null) vBoxSection1.setSpacing(5.0);
                if (vBoxSection2 != null) vBoxSection2.setSpacing(5.0);
                if (vBoxSection3 != null) vBoxSection3.setSpacing(5.0);
                if (cardTodaySummary != null) {
                    cardTodaySummary.setStyle("-fx-padding: 15px 18px 15px 18px;");
                }
                if (hbAssignmentCharts != null) {
                    // Applies the padding to each Region child of the chart row, which covers the
                    // chart cards present at the time of the call.
                    for (javafx.scene.Node child : hbAssignmentCharts.getChildren()) {
                        if (child instanceof javafx.scene.layout.Region) {
                            ((javafx.scene.layout.Region) child).setStyle("-fx-padding: 15px 16px 15px 16px;");
                        }
                    }
                }

                if (cardOfflineStorage != null) {
                    cardOfflineStorage.setStyle("-fx-padding: 15px 18px 15px 18px;");
                }
            } else {

                if (vBoxSummaryContent != null) {
                    vBoxSummaryContent.setSpacing(16.0);
                    vBoxSummaryContent.setPadding(new Insets(16, 20, 16, 20));
                }
                if (vBoxSection1 != null) vBoxSection1.setSpacing(8.0);
                if (vBoxSection2 != null) vBoxSection2.setSpacing(8.0);
                if (vBoxSection3 != null) vBoxSection3.setSpacing(8.0);
                if (cardTodaySummary != null) {
                    cardTodaySummary.setStyle("-fx-padding: 22px 20px 22px 20px;");
                }
                if (hbAssignmentCharts != null) {
                    for (javafx.scene.Node child : hbAssignmentCharts.getChildren()) {
                        if (child instanceof javafx.scene.layout.Region) {
                            ((javafx.scene.layout.Region) child).setStyle("-fx-padding: 22px 18px 22px 18px;");
                        }
                    }
                }

                if (cardOfflineStorage != null) {
                    cardOfflineStorage.setStyle("-fx-padding: 20px 20px 20px 20px;");
                }
            }
        });
    }

}
