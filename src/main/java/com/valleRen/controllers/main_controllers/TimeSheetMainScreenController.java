/*
 * Drives the timesheet screen: it loads one day's time logs from the local database, merges them
 * into a timeline without overlaps, and draws them either as a column of fixed-length slots on the
 * project and course tabs or as break rows and a doughnut chart on the break tab. Logs flow from
 * loadDataFromLocalDb through parseTimeSheetLogsToList and resolveOverlappingEntries into
 * parsedEntries, are drawn by performRenderCurrentView, and are then refreshed by a background
 * server sync that re-renders only if the same day is still shown. In manual mode the user ticks
 * slots into selectedTimeList and submits them, and touching slots are merged into one log each
 * through submitNewEntry; in auto-tracking mode the inputs are hidden and the dropdowns gain All
 * sentinels that act as filters. Programmatic dropdown changes are bracketed by
 * beginDropdownUpdate and endDropdownUpdate so the value listeners ignore them, and widget work is
 * re-posted to the FX thread when it arrives from a worker thread.
 */
package com.valleRen.controllers.main_controllers;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.DoughnutChart;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.ProjectModel;
import com.valleRen.models.TimeSheetModel;
import com.valleRen.timeSheet.TimeSheetBreakModel;

import io.github.palexdev.materialfx.controls.MFXComboBox;
import io.github.palexdev.materialfx.controls.MFXDatePicker;
import io.github.palexdev.materialfx.controls.MFXFilterComboBox;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import com.valleRen.Handlers.BreakHandler;
import com.valleRen.listViewCell.TimeSheetBreakCell;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.UserModel;
import com.valleRen.timeSheet.TimeSheetNewEntryModel;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.ResourceBundle;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.NodeOrientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.util.StringConverter;
import org.json.simple.JSONArray;
import com.valleRen.metaData.PlanAndPackage;
import com.valleRen.metaData.ThemeHandler;
import java.sql.Time;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.Set;
import javafx.scene.chart.PieChart;
import com.valleRen.apis.DataModel;
import com.valleRen.localDB.DBCache;
import com.valleRen.metaData.AppData;
import javafx.concurrent.Task;
import com.valleRen.apis.TTHApi;
import com.valleRen.timeSheet.TimeSheetProcess;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.shape.FillRule;
import javafx.stage.Window;
import io.github.palexdev.materialfx.controls.MFXPopup;
import io.github.palexdev.materialfx.skins.MFXComboBoxSkin;
import java.lang.reflect.Field;
import javafx.scene.control.Skin;

/**
 * Registers itself in AppControllers during initialize so other screens can call its public
 * refresh methods. Its state lives in instance fields that are mostly touched on the FX thread;
 * the server sync and the project loading task run on their own threads and hand their widget work
 * back through Platform.runLater.
 */
public class TimeSheetMainScreenController implements Initializable {

    // --- Logger ---
    private static final Logger LGR = Logger.getLogger(TimeSheetMainScreenController.class);

    // --- FXML Components (Clock) ---
    @FXML
    public Label lbHour, lbMinutes, lbSec;
    /**
     * Gets a rounded clip in initialize that follows its size.
     */
    @FXML
    public AnchorPane paneAssignAndConsume;
    public Label lbHoursConsume, lbMinuteConsume, lbSecConsume;
    @FXML
    public Label lbHoursRemaining, lbMinuteRemaining, lbSecRemaining;

    /**
     * Break budget labels on the break tab; the break methods write them in hh:mm:ss form, with
     * 00:00:00 when no budget is known.
     */
    @FXML
    public Label lbBreakAssignedVal;
    @FXML
    public Label lbBreakConsumedVal;
    @FXML
    public Label lbBreakRemainingVal;
    @FXML
    public Label lbBreakDonutPercentage;
    /**
     * Heading above the break table, rewritten by setBreakData with the shown day in upper case.
     */
    @FXML
    public Label lbBreakTableDateTitle;
    /**
     * Replaced by a new DoughnutChart each time setDouhnutChart runs, so later updates must go
     * through this field rather than through a reference saved earlier.
     */
    @FXML
    private DoughnutChart chart;
    @FXML
    public VBox vBoxDougnutChart;
    // --- FXML Components Navigation ---
    @FXML
    private Button btnLeft, btnBreakLeft;
    @FXML
    private Button btnRight, btnBreakRight;
    // --- FXML Components Input ---
    @FXML
    private Button btnSunbmitTime, btnClearSelection;
    /**
     * Project dropdown; in auto-tracking mode its first item is ALL_PROJECTS_MODEL.
     */
    @FXML
    private MFXFilterComboBox<ProjectModel> cmbProjects;
    @FXML
    private MFXFilterComboBox<ActivityModel> cmbTask;
    /**
     * Slot length choice; its item text must match the case labels in setTimeSheetView exactly.
     */
    @FXML
    private MFXComboBox<String> cmbTimeInterval;

    @FXML
    private Label lblBreak, lblCourse, lblProjects;

    @FXML
    private Button btnAddBreakTime;
    @FXML
    private HBox timeSheetBreakLabelsHBox;
    @FXML
    private Label brkLbSlot;
    @FXML
    private Label brkLbAction;
    // --- FXML Date/Selection Labels ---
    @FXML
    private Label lbSelectedDate, lbBreakSelectedDate, lbSelectedTime;
    /**
     * paneProjectCourses and paneBreak swap visibility in setFxmlShow; the three paneSelected
     * panes are tab underlines whose position and width are bound to their nav items in
     * initialize.
     */
    @FXML
    private AnchorPane paneProjectCourses, paneBreak, paneDayCalanderView, paneSelectedBreak,
            paneSelectedCourses, paneSelectedProjecets;

    /**
     * Both pickers show the same day: a change in either one ends up in currentCompanyDateTime and
     * is mirrored into the other.
     */
    @FXML
    private MFXDatePicker timeSheetProjectDatePicker, timeSheetBreakDatePicker;

    /**
     * Free-text note sent with each submitted entry; cleared after a submit and on every tab
     * switch.
     */
    @FXML
    private TextField txtDescription;

    // --- Root Container ---
    @FXML
    private VBox vBoxtimeSheet;

    /**
     * Overlay shown by showLoader while a server sync runs and nothing is on screen yet.
     */
    @FXML
    private AnchorPane paneLoading;

    // --- Time sheet breaks ---
    @FXML
    public ListView<TimeSheetBreakModel> timeSheetBreakListView;

    /**
     * Last tab label and underline pane shown as active; setSelectedPane resets this pair before
     * styling the new one.
     */
    private Label prevsSelectedLabel;
    private AnchorPane prevsSelectedPane;
    /**
     * Mirrors the project dropdown but is also set directly by code. In auto-tracking mode it may
     * hold ALL_PROJECTS_MODEL, and the project listener compares new values against it to ignore
     * repeated events.
     */
    private ProjectModel selectedProjectModel;
    /**
     * Day being shown, held as a LocalDate despite its name. The arrow buttons, the day strip and
     * both date pickers write it, and every load, render and submit reads it.
     */
    public LocalDate currentCompanyDateTime;
    /**
     * Task or course that submitted slots are logged against; isValidate treats the All sentinels
     * as no real task.
     */
    private ActivityModel selectedActivityModel;
    // Nesting depth of dropdown updates in progress; non-zero means an update is running
    private int updatingDropdownDepth = 0;

    /**
     * Each call must be matched by one endDropdownUpdate. Most callers schedule the end with
     * Platform.runLater, so value events fired later by the same programmatic change still see a
     * non-zero depth and are ignored.
     */
    private void beginDropdownUpdate() {
        updatingDropdownDepth++;
    }

    private void endDropdownUpdate() {
        // The floor at zero keeps a surplus end call from driving the counter below zero, where
        // later begin calls would no longer lift it above zero.
        if (updatingDropdownDepth > 0) updatingDropdownDepth--;
    }

    private boolean isUpdatingDropdown() {
        // Also reports true until initialize finishes, so the value listeners ignore the
        // selections made during setup.
        return isInitializing || updatingDropdownDepth > 0;
    }

    /**
     * Set while a render is queued on the FX thread; renderCurrentView uses it to collapse a burst
     * of requests into one render.
     */
    private final AtomicBoolean isRenderPending = new AtomicBoolean(false);


    /**
     * Ticked slots, keyed by slot start with the slot end as value. A slot that ends at the next
     * midnight is stored ending one second earlier so both ends fall on the shown day. The map is
     * replaced on every local load and cleared on every render.
     */
    HashMap<LocalDateTime, LocalDateTime> selectedTimeList;

    /**
     * Raw day records from the last local load or server sync; syncDataFromServerAsync shows the
     * loader only when this is null or empty.
     */
    private ObservableList<TimeSheetModel> timeSheetLogs;
    private SelectedTab selectedTab;


    /**
     * Active tab. It decides how setAlreadyAddedTime filters entries in auto-tracking mode, which
     * ids submitNewEntry sends, and whether the break pane is shown.
     */
    private enum SelectedTab {
        PROJECT, COURSES, BREAK
    }

    private TimeSheetModel prvsShowedModel;
    /**
     * Created on the first disable and reused, so the same instance that was installed is the one
     * uninstalled.
     */
    private Tooltip taskTooltip;

    /**
     * Pattern of the start and end strings kept in log JSON and passed to submitNewEntry; every
     * parse of those strings depends on it.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Row labels in the slot column, for example 12:00 AM for the first row; the English locale
     * keeps the AM and PM markers fixed whatever the system language.
     */
    private static final DateTimeFormatter TIME_INTERVAL_FORMATTER =
            DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);

    /**
     * Full month name, two-digit day and year, used for the selected-date labels above both panes.
     */
    private static final DateTimeFormatter LB_DATE_FORMATTER =
            DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.ENGLISH);

    // Short time format, e.g. "7:05PM".
    private static final DateTimeFormatter TIME_FORMATTER_SHORT =
            DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH);
    /**
     * True until the last step of initialize; the value listeners and the reloads in
     * updateAutoTrackingModeUI check it so setup does not trigger renders or reloads.
     */
    private boolean isInitializing = true;


    /**
     * Sentinel listed first in the project dropdown in auto-tracking mode. Its project id "-1"
     * lets isAllProjectsSelected also accept any project carrying that id.
     */
    private static final ProjectModel ALL_PROJECTS_MODEL = new ProjectModel(
            Localization.getValue("All Projects"), 0, "-1", 0, "-1");

    /**
     * Sentinels for the task dropdown on the project and course tabs; the static block gives both
     * the activity id -1, which isAllTasksSelected treats as no filter, and a localized title.
     */
    private static final ActivityModel ALL_TASKS_MODEL = new ActivityModel();

    private static final ActivityModel ALL_COURSES_MODEL = new ActivityModel();

    static {
        ALL_TASKS_MODEL.setTitle(Localization.getValue("All Tasks"));
        ALL_TASKS_MODEL.setActivityId(-1);

        ALL_COURSES_MODEL.setTitle(Localization.getValue("All Courses"));
        ALL_COURSES_MODEL.setActivityId(-1);
    }

    /** Dropdown container panes */
    @FXML
    private StackPane paneTaskDropdown;
    @FXML
    private StackPane paneProjectDropdown;


    /** Center content column */
    @FXML
    private VBox vBoxCenter;

    @FXML
    private VBox vboxProjectDropdown;
    @FXML
    private VBox vboxNavProjects, vboxNavCourses, vboxNavBreak;
    @FXML
    private HBox hboxForProjectCourses;
    @FXML
    private Label lbTask;

    /** Horizontal week-day scrollers */
    @FXML
    private ScrollPane scrollPaneWeekDays;
    @FXML
    private ScrollPane scrollPaneBreakWeekDays;

    /** Week-day rows (project mode + break mode) */
    @FXML
    private HBox hboxWeekDays;
    @FXML
    private HBox hboxBreakWeekDays;

    /** Week range labels */
    @FXML
    private Label lbWeekRange;
    @FXML
    private Label lbBreakWeekRange;

    /** Selected mode banners */
    @FXML
    private HBox hboxModeBanner;
    @FXML
    private HBox hboxBreakModeBanner;
    @FXML
    private ImageView ivModeBannerIcon;
    @FXML
    private ImageView ivBreakModeBannerIcon;
    @FXML
    private Label lbModeBannerText;
    @FXML
    private Label lbBreakModeBannerText;

    /** Inline-SVG radar glyph; %s is the stroke color. */
    private static final String SVG_RADAR =
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" "
                    + "stroke=\"%s\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\">"
                    + "<circle cx=\"12\" cy=\"12\" r=\"8.4\"/><circle cx=\"12\" cy=\"12\" r=\"3\"/>"
                    + "<path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/></svg>";

    /** Totals for tasks, courses and breaks */
    @FXML
    private Label lbTotTasks;
    @FXML
    private Label lbTotCourses;
    @FXML
    private Label lbTotBreaks;

    /** Dashboard cards */
    @FXML
    private VBox vboxTimesheetCard;
    @FXML
    private VBox vboxBreakTableCard;

    /** Footer hint label */
    @FXML
    private Label lbFooterHint;

    /** Description row and selected time row */
    @FXML
    private HBox hboxDescContainer;
    @FXML
    private HBox hboxSelectedTimeContainer;

    /**
     * Entries that already received their labelled chip during the current slot rebuild.
     * List.contains here compares by identity, because ParsedTimeSheetEntry does not override
     * equals.
     */
    private List<Object> mapAlreadyAddedTitle;
    /**
     * Assigned break budget from BreakHandler as an hh:mm:ss string, parsed with Time.valueOf;
     * null or empty is treated as zero seconds.
     */
    public String totalBreakTime;
    public String consumedBreakTime;
    long totalConsumedMillis = 0L;
    /**
     * Sum of logged break durations; getTotalDurationOfBreak resets and refills it, and
     * setBreakData reads it right after that call.
     */
    Duration TotalDurationConsumed = Duration.ZERO;
    /**
     * Rows of the break list. Each break render builds a new list, so a row added with the Add
     * Break button lasts only until the next render.
     */
    public ObservableList<TimeSheetBreakModel> breakEntriesList;

    /**
     * Immutable record of one log line after time-zone conversion. Ids are kept as strings with
     * "0" for absent, and times are in company time. The slot renderer compares instances by
     * identity, so a trimmed copy made by withNewTime counts as a different entry.
     */
    public static class ParsedTimeSheetEntry {
        public final JSONObject rawJsonObject;
        public final TimeSheetModel parentModel;
        public final String type;
        public final String projectId;
        public final String projectTitle;
        public final String activityId;
        public final String courseId;
        public final String breakId;
        public final String logId;
        public final String taskName;
        public final String description;
        public final LocalDateTime startDateTime;
        public final LocalDateTime endDateTime;
        public final Duration duration;

        public ParsedTimeSheetEntry(JSONObject rawJsonObject, TimeSheetModel parentModel, String type,
                                    String projectId, String projectTitle, String activityId, String courseId,
                                    String breakId, String logId, String taskName, String description,
                                    LocalDateTime startDateTime, LocalDateTime endDateTime, Duration duration) {
            this.rawJsonObject = rawJsonObject;
            this.parentModel = parentModel;
            this.type = type;
            this.projectId = projectId;
            this.projectTitle = projectTitle;
            this.activityId = activityId;
            this.courseId = courseId;
            this.breakId = breakId;
            this.logId = logId;
            this.taskName = taskName;
            this.description = description;
            this.startDateTime = startDateTime;
            this.endDateTime = endDateTime;
            this.duration = duration;
        }

        /**
         * Used where no project title is known; stores an empty title.
         */
        public ParsedTimeSheetEntry(JSONObject rawJsonObject, TimeSheetModel parentModel, String type,
                                    String projectId, String activityId, String courseId, String breakId,
                                    String logId, String taskName, String description,
                                    LocalDateTime startDateTime, LocalDateTime endDateTime, Duration duration) {
            this(rawJsonObject, parentModel, type, projectId, "", activityId, courseId, breakId,
                    logId, taskName, description, startDateTime, endDateTime, duration);
        }

        /**
         * Returns a copy spanning newStart to newEnd, used by resolveOverlappingEntries to trim or
         * split an entry. The duration is recomputed, or set to zero if either end is null. The
         * JSON is copied shallowly and its start_time and end_time are rewritten as UTC strings;
         * if the conversion throws, the copy keeps the old times. The original entry is left
         * unchanged.
         */
        public ParsedTimeSheetEntry withNewTime(LocalDateTime newStart, LocalDateTime newEnd) {
            Duration newDuration = (newStart != null && newEnd != null) ? Duration.between(newStart, newEnd) : Duration.ZERO;

            JSONObject updatedJson = null;
            if (rawJsonObject != null) {
                updatedJson = new JSONObject();
                // Copying first means the rewrite below never touches the source entry's JSON.
                updatedJson.putAll(rawJsonObject);
                try {
                    // Store the new times as UTC strings
                    String utcStart = TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(newStart);
                    String utcEnd = TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(newEnd);
                    updatedJson.put("start_time", utcStart);
                    updatedJson.put("end_time", utcEnd);
                } catch (Exception e) {
                    // ignore
                }
            }

            return new ParsedTimeSheetEntry(updatedJson, parentModel, type, projectId, projectTitle, activityId, courseId, breakId, logId, taskName, description, newStart, newEnd, newDuration);
        }
    }

    /**
     * The shown day's entries after overlap resolution. The slot column, the break list and the
     * totals all read this list, and it is only ever swapped whole, never edited in place.
     */
    private List<ParsedTimeSheetEntry> parsedEntries = new ArrayList<>();
    /**
     * Lets only one server sync run at a time; a request that arrives while one runs is dropped,
     * not queued.
     */
    private final AtomicBoolean isSyncing = new AtomicBoolean(false);
    /**
     * Day and time of the last successful fetch, written from the sync thread; together they let a
     * repeat fetch of the same day within 10 seconds be skipped.
     */
    private LocalDate lastSyncedDate = null;
    private long lastSyncTimeMs = 0L;
    /**
     * The one entry popup on screen; a new Popup is built on every hover and the previous one is
     * hidden first.
     */
    private Popup customInfoPopup;
    /**
     * Shared 250 ms delay before the popup hides, so the pointer can move from a chip onto the
     * popup card without the card closing.
     */
    private PauseTransition hidePopupTransition;

    /**
     * Title lookups cached by id; concurrent maps are used because parsing also runs on the sync
     * thread.
     */
    private final Map<String, String> projectTitleCache = new ConcurrentHashMap<>();
    private final Map<String, String> activityTitleCache = new ConcurrentHashMap<>();


    /**
     * Wires the screen in a fixed order: registers the controller, sets the day to the company's
     * current date, styles controls, installs listeners and handlers, starts the project sync,
     * applies plan and tracking mode, and only then clears isInitializing. Until that last step
     * the value listeners are inert, so the selections made here do not render anything.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        long initStart = System.currentTimeMillis();
        LGR.info("[TIMESHEET_CONTROLLER] initialize() started at: "
                + java.time.LocalDateTime.now() + " (ms: " + initStart + ")");
        // Published so other controllers can reach this screen, for example to call
        // renderCurrentView or updateAutoTrackingModeUI.
        AppControllers.TimeSheetMainScreenController = this;
        selectedTab = SelectedTab.PROJECT;
        setFxmlShow(false);
        btnSunbmitTime.setDisable(true);
        // The company's current date becomes the starting day for both pickers, the arrows and the
        // day strip.
        currentCompanyDateTime =
                TimeZoneUtils.getInstance().getCurrentLocalDateTime().toLocalDate();
        timeSheetProjectDatePicker.setValue(currentCompanyDateTime);
        timeSheetProjectDatePicker.setCursor(Cursor.HAND);
        timeSheetBreakDatePicker.setCursor(Cursor.HAND);
        AppFunctions.applyOutlinedCalendarIcon(timeSheetProjectDatePicker);
        AppFunctions.applyOutlinedCalendarIcon(timeSheetBreakDatePicker);

        // Add rounded corners to timesheet panels
        if (vboxTimesheetCard != null) {
            // The clip follows the card size through bindings, so the rounded corners survive
            // resizing; an arc width and height of 40 give a 20-pixel corner radius.
            javafx.scene.shape.Rectangle cardClip = new javafx.scene.shape.Rectangle();
            cardClip.setArcWidth(40);
            cardClip.setArcHeight(40);
            cardClip.widthProperty().bind(vboxTimesheetCard.widthProperty());
            cardClip.heightProperty().bind(vboxTimesheetCard.heightProperty());
            vboxTimesheetCard.setClip(cardClip);
        }
        if (vboxBreakTableCard != null) {
            javafx.scene.shape.Rectangle cardClip = new javafx.scene.shape.Rectangle();
            cardClip.setArcWidth(40);
            cardClip.setArcHeight(40);
            cardClip.widthProperty().bind(vboxBreakTableCard.widthProperty());
            cardClip.heightProperty().bind(vboxBreakTableCard.heightProperty());
            vboxBreakTableCard.setClip(cardClip);
        }

        // Apply rounded corners to main pane
        if (paneAssignAndConsume != null) {
            javafx.scene.shape.Rectangle cardClip = new javafx.scene.shape.Rectangle();
            cardClip.setArcWidth(40);
            cardClip.setArcHeight(40);
            cardClip.widthProperty().bind(paneAssignAndConsume.widthProperty());
            cardClip.heightProperty().bind(paneAssignAndConsume.heightProperty());
            paneAssignAndConsume.setClip(cardClip);
        }

        // Set mode banner icon colors
        if (ivModeBannerIcon != null) {
            // A fixed fallback colour is used when the theme colour is unset or empty; the same
            // choice is repeated wherever the banner icon is drawn.
            String thirdColor = com.valleRen.metaData.ThemeHandler.THIRD_COLOR != null && !com.valleRen.metaData.ThemeHandler.THIRD_COLOR.isEmpty() ? com.valleRen.metaData.ThemeHandler.THIRD_COLOR : "#2892FD";
            ivModeBannerIcon.setImage(SvgCreator.renderWithBatik(String.format(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"%s\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><circle cx=\"12\" cy=\"12\" r=\"8.4\"/><circle cx=\"12\" cy=\"12\" r=\"3\"/><path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/></svg>",
                thirdColor), 16, 16));
        }
        if (ivBreakModeBannerIcon != null) {
            String thirdColor = com.valleRen.metaData.ThemeHandler.THIRD_COLOR != null && !com.valleRen.metaData.ThemeHandler.THIRD_COLOR.isEmpty() ? com.valleRen.metaData.ThemeHandler.THIRD_COLOR : "#2892FD";
            ivBreakModeBannerIcon.setImage(SvgCreator.renderWithBatik(String.format(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"%s\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><circle cx=\"12\" cy=\"12\" r=\"8.4\"/><circle cx=\"12\" cy=\"12\" r=\"3\"/><path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/></svg>",
                thirdColor), 16, 16));
        }

        // Created here, before any handler that may read it runs.
        selectedTimeList = new HashMap<>();

        // "Clear Selection" button — deselects every CheckBox and restores
        // all time-slot labels/HBoxes to default styles
        if (btnClearSelection != null) {
            btnClearSelection.setDisable(true);
            // Empties the map first so the total label reads zero, then walks every slot row and
            // resets checkbox and styles by hand. setSelected does not fire a checkbox's action
            // handler, so the map is not touched again during the walk.
            btnClearSelection.setOnAction(e -> {
                selectedTimeList.clear();
                calculateSelectedTime();
                for (javafx.scene.Node cell : vBoxtimeSheet.getChildren()) {
                    if (cell instanceof javafx.scene.layout.HBox hBox) {
                        // Uncheck checkbox
                        for (javafx.scene.Node node : hBox.getChildren()) {
                            if (node instanceof javafx.scene.control.CheckBox cb && cb.isSelected()) {
                                cb.setSelected(false);
                            }
                        }
                        // Restore row to default style
                        hBox.setStyle(
                                "-fx-border-color: transparent transparent #f4f5fa transparent; " +
                                "-fx-border-width: 0 0 1 0; -fx-padding: 0 18 0 18;");
                        // Restore time label
                        if (hBox.getChildren().size() >= 2 &&
                            hBox.getChildren().get(1) instanceof javafx.scene.control.Label lbTime) {
                            lbTime.setStyle(
                                    "-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; " +
                                    "-fx-font-size: 12.5px; -fx-font-weight: 600; " +
                                    "-fx-text-fill: #5c5d76;");
                        }
                    }
                }
                // Disables Submit and Clear now that no slots remain, and refreshes the footer
                // hint.
                isValidate();
            });
        }

        // Starts disabled because no project is chosen yet; the change is applied later on the FX
        // thread.
        setTaskDropdownDisabled(true);
        // Negative offsets move the calendar popups left of their pickers.
        timeSheetProjectDatePicker.setPopupOffsetX(-118);
        timeSheetBreakDatePicker.setValue(currentCompanyDateTime);
        timeSheetBreakDatePicker.setPopupOffsetX(-90);

        // Style date picker text fields to be transparent (only do on JavaFX thread)
        Platform.runLater(() -> {
            // Run later on the FX thread so the pickers' inner nodes can be looked up; if a lookup
            // still returns null, that styling is simply skipped.
            AppFunctions.setHandCursorRecursively(timeSheetProjectDatePicker);
            AppFunctions.setHandCursorRecursively(timeSheetBreakDatePicker);
            AppFunctions.setHandCursorRecursively(cmbProjects);
            AppFunctions.setHandCursorRecursively(cmbTask);
            AppFunctions.setHandCursorRecursively(cmbTimeInterval);
            
            // Makes the pickers' text fields transparent and nudges their text right.
            Node textField1 = timeSheetProjectDatePicker.lookup(".text-field");
            if (textField1 != null) {
                textField1.setStyle("-fx-background-color: transparent;" +
                        "-fx-translate-x: 10;" +
                        "-fx-padding: 0 0 0 5;");
            }

            Node textField2 = timeSheetBreakDatePicker.lookup(".text-field");
            if (textField2 != null) {
                textField2.setStyle("-fx-background-color: transparent;" +
                        "-fx-translate-x: 10;" +
                        "-fx-padding: 0 0 0 5;");
            }

            // Setup week day scroll panes
            setupWeekDaysScrollPane(scrollPaneWeekDays, hboxWeekDays);
            // Both day strips get the same wheel and drag scrolling.
            setupWeekDaysScrollPane(scrollPaneBreakWeekDays, hboxBreakWeekDays);
        });

        // Each break row is drawn by TimeSheetBreakCell.
        timeSheetBreakListView.setCellFactory(param -> new TimeSheetBreakCell());

        // Display only: fromString returns null, so typed filter text never becomes a project;
        // selection must come from the list.
        cmbProjects.setConverter(new StringConverter<ProjectModel>() {
            @Override
            public String toString(ProjectModel project) {
                return project == null ? "" : project.getProjectTitle();
            }

            @Override
            public ProjectModel fromString(String string) {
                return null;
            }
        });

        // Same display-only converter for tasks and courses; null shows as an empty string.
        cmbTask.setConverter(new StringConverter<ActivityModel>() {
            @Override
            public String toString(ActivityModel activityModel) {
                return activityModel == null ? "" : activityModel.getTitle();
            }

            @Override
            public ActivityModel fromString(String string) {
                return null;
            }
        });

        // Lets the dropdowns open and close on click through the shared helper.
        AppFunctions.setupMFXFilterComboToggle(cmbProjects);
        AppFunctions.setupMFXFilterComboToggle(cmbTask);
        AppFunctions.setupMFXComboToggle(cmbTimeInterval);
        // Fills the interval choices and selects 60 mins before the interval listener is attached,
        // so the first render uses hourly slots.
        setIntervelToComboBox();
        // In right-to-left layouts the arrow buttons are turned around so they still point the way
        // the day moves.
        if (Localization.getOrientation() == NodeOrientation.RIGHT_TO_LEFT) {
            btnRight.setRotate(180);
            btnLeft.setRotate(180);
            btnBreakLeft.setRotate(180);
            btnBreakRight.setRotate(180);
        }
        // Loads the user's configured breaks for the selected company; when there are none the
        // break tab is hidden below.
        BreakHandler.getInstance().setBreaksJSon((JSONArray) UserModel.getInstance().getSelectedCompanyUserDetails().get("userBreaks"));

        if (BreakHandler.getInstance().isNoBreak()) {
            vboxNavBreak.setVisible(false);
            vboxNavBreak.setManaged(false);
        }

        // Rejects days after the company's today or more than limitDays before it, where limitDays
        // is the company limit, or 7 when that is zero or less. With the default 7, today minus 7
        // days is allowed and today minus 8 is reverted. Reverting calls setValue with the old
        // day, which fires this listener again; the old day passes the check and is reloaded.
        timeSheetProjectDatePicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            LocalDateTime currentCompanyDate = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
            int limitDays = CompanySettings.userTimeSheetLimit > 0 ? CompanySettings.userTimeSheetLimit : 7;
            LocalDate lastLimitDay = currentCompanyDate.toLocalDate().minusDays(limitDays);
            if (newValue != null && (newValue.isAfter(currentCompanyDate.toLocalDate()) || newValue.isBefore(lastLimitDay))) {
                timeSheetProjectDatePicker.setValue(oldValue);
                boolean isAutoTrackingOn = CompanySettings.allowTimeTracking();
                if (newValue.isAfter(currentCompanyDate.toLocalDate())) {
                    AppFunctions.displayTray(isAutoTrackingOn ? "You cannot see future entries in the timesheet." : "You cannot enter future entries in the timesheet.");
                } else {
                    AppFunctions.displayTray(isAutoTrackingOn ? "You cannot see past entries in the Timesheet after " + limitDays + " days" : "You cannot enter past entries in the Timesheet after " + limitDays + " days");
                }
                return;
            }
            // A valid change reloads the day and mirrors it into the break picker.
            reloadDataAfterDateChange();
        });
        // Same bounds check as the project picker. On success the day is forwarded to the project
        // picker, whose listener reloads and writes the day back here; the write-back fires no
        // second change because the value is equal.
        timeSheetBreakDatePicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            LocalDateTime currentCompanyDate = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
            int limitDays = CompanySettings.userTimeSheetLimit > 0 ? CompanySettings.userTimeSheetLimit : 7;
            LocalDate lastLimitDay = currentCompanyDate.toLocalDate().minusDays(limitDays);
            if (newValue != null && (newValue.isAfter(currentCompanyDate.toLocalDate()) || newValue.isBefore(lastLimitDay))) {
                timeSheetBreakDatePicker.setValue(oldValue);
                boolean isAutoTrackingOn = CompanySettings.allowTimeTracking();
                if (newValue.isAfter(currentCompanyDate.toLocalDate())) {
                    AppFunctions.displayTray(isAutoTrackingOn ? "You cannot see future entries in the timesheet." : "You cannot enter future entries in the timesheet.");
                } else {
                    AppFunctions.displayTray(isAutoTrackingOn ? "You cannot see past entries in the Timesheet after " + limitDays + " days" : "You cannot enter past entries in the Timesheet after " + limitDays + " days");
                }
                return;
            }
            // All reloading is left to the project picker's listener.
            timeSheetProjectDatePicker.setValue(timeSheetBreakDatePicker.getValue());
        });

        timeSheetBreakListView.setOnMouseClicked(event -> {});

        // Filled and cleared during each slot rebuild.
        mapAlreadyAddedTitle = new ArrayList<>();
        // The screen opens on today, so the forward arrows stay disabled until the user steps
        // back.
        btnRight.setDisable(true);
        btnBreakRight.setDisable(true);

        System.out.println("userTimeSheetLimit:"+CompanySettings.userTimeSheetLimit);

        // Each underline pane follows the position and width of its nav item through bindings, so
        // it stays aligned when items are hidden by the plan or resized.
        paneSelectedProjecets.layoutXProperty().bind(vboxNavProjects.layoutXProperty());
        paneSelectedProjecets.prefWidthProperty().bind(vboxNavProjects.widthProperty());

        paneSelectedCourses.layoutXProperty().bind(vboxNavCourses.layoutXProperty());
        paneSelectedCourses.prefWidthProperty().bind(vboxNavCourses.widthProperty());

        paneSelectedBreak.layoutXProperty().bind(vboxNavBreak.layoutXProperty());
        paneSelectedBreak.prefWidthProperty().bind(vboxNavBreak.widthProperty());

        // Marks the Projects tab active at start.
        setSelectedPane(lblProjects, paneSelectedProjecets);

        // Validates the ticked slots, then submits them as merged runs. Checks run in order:
        // nothing ticked, any slot ending after the current local time, then the allocation of an
        // enforced-hours task. Only after all pass is the button disabled, so a rejected click
        // leaves it usable.
        btnSunbmitTime.setOnAction(event -> {
            if (selectedTimeList.isEmpty()) {
                AppFunctions.displayTray("Please select time from time slots");
            } else {
                // Validate: Ensure no selected time slots are in the future
                boolean hasFutureEntry = selectedTimeList.entrySet()
                        .stream()
                        .anyMatch(entry -> entry.getValue().isAfter(LocalDateTime.now(TimeZoneUtils.localZoneId)));

                // Only the end of each slot is compared, so a slot still in progress, such as
                // 10:00 to 10:30 at 10:10, is rejected while earlier slots pass.
                if (hasFutureEntry) {
                    AppFunctions.displayTray("You cannot select time slots in the future.");
                    return;
                }
                // Incremental allocated hours check
                if (selectedActivityModel != null && !selectedActivityModel.isCourse() && selectedActivityModel.isEnforceHours()) {
                    // Example: 3000 s already spent plus 1800 s ticked on a task with 3600 s
                    // allocated gives 4800 s, which exceeds the allocation and stops the submit
                    // with a popup. Courses and tasks without enforced hours skip this check.
                    double secondsToBeAdded = 0;
                    for (Map.Entry<LocalDateTime, LocalDateTime> entry : selectedTimeList.entrySet()) {
                         secondsToBeAdded += java.time.Duration.between(entry.getKey(), entry.getValue()).toSeconds();
                    }
                    
                    double totalSecondsSpent = selectedActivityModel.getTotalTimeInSeconds() + secondsToBeAdded;
                    if (totalSecondsSpent > selectedActivityModel.getAllocatedHoursInSeconds()) {
                        new com.valleRen.metaData.ValleRenPop(
                                com.valleRen.metaData.ValleRenPop.Types.INFO_WITH_OK,
                                Localization.getValue("Allocated Hours Exceeded"),
                                Localization.getValue("You have already consumed your allocated time for this task."),
                                null
                        );
                        return;
                    }
                }
                // Disable button only AFTER validations pass and right before data processing
                btnSunbmitTime.setDisable(true);
                // One entry per ticked slot, still unordered because the map is a HashMap.
                List<TimeSheetNewEntryModel> timeSheetNewEntryModels = new ArrayList<>();
                for (Map.Entry<LocalDateTime, LocalDateTime> entry : selectedTimeList.entrySet()) {
                    LocalDateTime startTime = entry.getKey();
                    LocalDateTime endTime = entry.getValue();
                    timeSheetNewEntryModels.add(new TimeSheetNewEntryModel(startTime, endTime));
                }
                // Sorting by start lets the loop below merge slots whose end equals the next
                // slot's start.
                Collections.sort(timeSheetNewEntryModels, Comparator.comparing(TimeSheetNewEntryModel::getStartTime).thenComparing(TimeSheetNewEntryModel::getEndTime));
                // previousDateTime holds the start of an open run of touching slots. With
                // 9:00-9:30, 9:30-10:00 and 11:00-11:30: the first slot opens a run at 9:00, the
                // second closes it because 10:00 differs from 11:00 and submits 9:00-10:00, and
                // the last is submitted alone as 11:00-11:30. Times are converted to UTC strings
                // before submitNewEntry.
                LocalDateTime previousDateTime = null;
                DateTimeFormatter dateTimeFormatter = DATE_TIME_FORMATTER;
                for (int i = 0; i < timeSheetNewEntryModels.size(); i++) {
                    // The last slot always closes the open run, or is submitted alone when no run
                    // is open.
                    if (i == timeSheetNewEntryModels.size() - 1) {
                        if (previousDateTime != null) {
                            LGR.info("start_time -> " + previousDateTime + " end_time" + timeSheetNewEntryModels.get(i).getEndTime());
                            submitNewEntry(TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(previousDateTime), TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(timeSheetNewEntryModels.get(i).getEndTime()), 0);
                            previousDateTime = null;
                        } else {
                            LGR.info("start_time -> " + timeSheetNewEntryModels.get(i).getStartTime() + " end_time" + timeSheetNewEntryModels.get(i).getEndTime());
                            submitNewEntry(TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(timeSheetNewEntryModels.get(i).getStartTime()), TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(timeSheetNewEntryModels.get(i).getEndTime()), 0);
                        }
                    } else {
                        // Touching slots extend the run; the run's start is recorded only once, at
                        // its first slot.
                        if (timeSheetNewEntryModels.get(i).getEndTime().equals(timeSheetNewEntryModels.get(i + 1).getStartTime())) {
                            if (previousDateTime == null) {
                                previousDateTime = timeSheetNewEntryModels.get(i).getStartTime();
                            }
                        } else {

                            if (previousDateTime != null) {
                                LGR.info("start_time -> " + previousDateTime + " end_time" + timeSheetNewEntryModels.get(i).getEndTime());
                                submitNewEntry(TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(previousDateTime), TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(timeSheetNewEntryModels.get(i).getEndTime()), 0);
                                previousDateTime = null;
                            } else {
                                LGR.info("start_time -> " + timeSheetNewEntryModels.get(i).getStartTime() + " end_time" + timeSheetNewEntryModels.get(i).getEndTime());
                                submitNewEntry(TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(timeSheetNewEntryModels.get(i).getStartTime()), TimeZoneUtils.getInstance().convertLocalDateTimeToUTC(timeSheetNewEntryModels.get(i).getEndTime()), 0);

                            }
                        }
                    }
                }
                // Notifies the main screen controller after the writes, then reloads the day from
                // the local database so the new entries appear at once.
                AppFunctions.displayTray("Timesheet entry successfully submitted");
                AppControllers.MainScreenController.awakeDataPushingThread();

                // Refresh the timesheet view to immediately show the newly added entries
                loadDataFromLocalDb();

                // Refresh the project screen's tasks so their progress updates immediately
                if (AppControllers.ProjectMainScreenController != null) {
                    // The project screen reloads its task lists later on the FX thread so their
                    // totals include the new time.
                    Platform.runLater(() -> {
                        AppControllers.ProjectMainScreenController.loadSelectedProjectTasks(selectedTab == SelectedTab.PROJECT);
                        AppControllers.ProjectMainScreenController.loadCurrentDueDateTasks();
                    });
                }
                // The note belongs to the submitted entries only, so it is cleared for the next
                // submit.
                if (txtDescription != null) {
                    txtDescription.clear();
                }
                // Runs after the reload has emptied the ticked slots, so Submit ends up disabled
                // again.
                isValidate();
            }
        });
        // Redraws only on a real change between two non-null values; the first selection and
        // clears are ignored.
        cmbTimeInterval.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (isInitializing || isUpdatingDropdown()) return;
            if (Objects.equals(oldValue, newValue)) return;
            
            if (oldValue != null && newValue != null) {
                renderCurrentView();
            }
        });
        // Both the label and its nav container switch tabs on click.
        lblProjects.setOnMouseClicked(event -> switchToProjectsTab());
        if (vboxNavProjects != null) vboxNavProjects.setOnMouseClicked(event -> switchToProjectsTab());

        lblCourse.setOnMouseClicked(event -> switchToCoursesTab());
        if (vboxNavCourses != null) vboxNavCourses.setOnMouseClicked(event -> switchToCoursesTab());

        lblBreak.setOnMouseClicked(event -> switchToBreakTab());
        if (vboxNavBreak != null) vboxNavBreak.setOnMouseClicked(event -> switchToBreakTab());

        // Setup hover effects for timesheet tabs
        setupTimeSheetTabHover(lblProjects, lblProjects.getParent() instanceof VBox ? (VBox) lblProjects.getParent() : null, SelectedTab.PROJECT);
        // Hover wiring uses each label's parent when that parent is a VBox; setupTimeSheetTabHover
        // replaces that container's click handler with one that runs the label's handler.
        setupTimeSheetTabHover(lblCourse, lblCourse.getParent() instanceof VBox ? (VBox) lblCourse.getParent() : null, SelectedTab.COURSES);
        setupTimeSheetTabHover(lblBreak, lblBreak.getParent() instanceof VBox ? (VBox) lblBreak.getParent() : null, SelectedTab.BREAK);
        // Each arrow moves the shared day by one and pushes it into its picker, whose listener
        // validates and reloads; afterwards all four arrows are enabled or disabled against the
        // allowed range.
        btnLeft.setOnAction(actionEvent -> {
            currentCompanyDateTime = currentCompanyDateTime.minusDays(1);
            timeSheetProjectDatePicker.setValue(currentCompanyDateTime);
            setArrowButtonValidation();

        });
        btnRight.setOnAction(actionEvent -> {
            currentCompanyDateTime = currentCompanyDateTime.plusDays(1);
            timeSheetProjectDatePicker.setValue(currentCompanyDateTime);
            setArrowButtonValidation();
        });
        btnBreakLeft.setOnAction(actionEvent -> {
            currentCompanyDateTime = currentCompanyDateTime.minusDays(1);
            timeSheetBreakDatePicker.setValue(currentCompanyDateTime);
            setArrowButtonValidation();
        });
        btnBreakRight.setOnAction(actionEvent -> {
            currentCompanyDateTime = currentCompanyDateTime.plusDays(1);
            timeSheetBreakDatePicker.setValue(currentCompanyDateTime);
            setArrowButtonValidation();
        });

        // Ignores setup, programmatic updates, repeats and values equal to selectedProjectModel. A
        // new project enables and reloads the task list, then redraws. A clear falls back to All
        // Projects in auto-tracking mode; in manual mode it drops the project and task and
        // disables the task dropdown.
        cmbProjects.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (isInitializing || isUpdatingDropdown()) return;
            if (Objects.equals(oldValue, newValue)) return;

            if (Objects.equals(selectedProjectModel, newValue)) return;

            // Tasks are loaded before the render so the task filter matches the new project.
            if (newValue != null) {
                LGR.info("Project selection changed: " + newValue.getProjectTitle());
                selectedProjectModel = newValue;
                setTaskDropdownDisabled(false); // Enable the dropdown if a project is selected
                loadSelectedProjectTasks(true); // Load tasks for the selected project
                renderCurrentView();
                isValidate();
            } else {
                // Nothing to clear if no project was selected
                if (selectedProjectModel == null) return;

                LGR.info("Project selection cleared");

                // Reset the selected project
                if (CompanySettings.allowTimeTracking()) {
                    // Auto-tracking mode: default to "All Projects"
                    beginDropdownUpdate();
                    // Selecting the sentinel would re-enter this listener; the raised depth
                    // suppresses that, and the end is deferred so events that arrive later are
                    // ignored as well.
                    try {
                        cmbProjects.getSelectionModel().selectItem(ALL_PROJECTS_MODEL);
                        selectedProjectModel = ALL_PROJECTS_MODEL;
                        setTaskDropdownDisabled(false); // Keep it enabled in auto-tracking mode
                        loadSelectedProjectTasks(true); // Load all tasks for the selected project
                    } finally {
                        Platform.runLater(() -> endDropdownUpdate());
                    }
                } else {
                    // Leave mode: Allow true deselection
                    selectedProjectModel = null;
                    // Manual mode allows no project at all, so the task choice is cleared along
                    // with it.
                    setTaskDropdownDisabled(true); // Disable the dropdown if no project is selected
                    cmbTask.getSelectionModel().clearSelection();
                    selectedActivityModel = null;
                    loadSelectedProjectTasks(true); // Reload the task list
                }
                renderCurrentView();
                isValidate();

            }
        });

        // Same guards as the project listener. A new task or course redraws and revalidates. A
        // clear falls back to the tab's All sentinel when that sentinel is in the list; otherwise
        // the selection becomes null.
        cmbTask.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (isInitializing || isUpdatingDropdown()) return;
            if (Objects.equals(oldValue, newValue)) return;

            if (Objects.equals(selectedActivityModel, newValue)) return;

            if (newValue != null) {
                LGR.info("Task/Course selection changed: " + newValue.getTitle());
                selectedActivityModel = newValue;
                renderCurrentView();
                isValidate();
            } else {
                 if (selectedActivityModel == null) return;
                 
                LGR.info("Task/Course selection cleared");

                // The course tab falls back to All Courses, every other tab to All Tasks.
                ActivityModel defaultModel = selectedTab == SelectedTab.COURSES ? ALL_COURSES_MODEL : ALL_TASKS_MODEL;
                
                // The sentinel is in the list only when loadSelectedProjectTasks or
                // handlePendingActivitySelection added it, which they do only in auto-tracking
                // mode.
                if (CompanySettings.allowTimeTracking() && cmbTask.getItems().contains(defaultModel)) {
                    beginDropdownUpdate();
                    try {
                        cmbTask.getSelectionModel().selectItem(defaultModel);
                        selectedActivityModel = defaultModel;
                    } finally {
                        Platform.runLater(() -> endDropdownUpdate());
                    }
                } else {
                    selectedActivityModel = null;
                }
                isValidate();
            }
        });

        // Sync data with the server
        syncDataWithServer();
        
        // Add a new editable break entry unless auto-tracking is enabled
        btnAddBreakTime.setOnAction(event -> {
            // Auto-tracking mode never gets editable rows. Only one unsaved row may exist at a
            // time; the new row is numbered after the current rows, starts with both times at
            // midnight and has no slot times.
            if (CompanySettings.allowTimeTracking()) {
                LGR.warn("Cannot add break: auto-tracking is enabled.");
                return;
            }
            
            if (breakEntriesList != null) {
                for (TimeSheetBreakModel entry : breakEntriesList) {
                    if (entry.isEditable()) {
                        AppFunctions.displayTray("Please save the current entry before adding a new one.");
                        return;
                    }
                }
            }
            
            TimeSheetBreakModel model = new TimeSheetBreakModel(
                breakEntriesList != null ? breakEntriesList.size() + 1 : 1,
                null, null,
                java.time.LocalTime.of(0, 0, 0),
                java.time.LocalTime.of(0, 0, 0),
                true 
            );
            model.setEditable(true);
            model.setDescription(""); // Start empty
            
            // The list is created on first use and handed to the list view so the new row shows.
            if (breakEntriesList == null) {
                breakEntriesList = FXCollections.observableArrayList();
                timeSheetBreakListView.setItems(breakEntriesList);
            }
            breakEntriesList.add(model);
            timeSheetBreakListView.scrollTo(model);
        });

        // Load plan and package data
        loadPlanAndPackagesData();
        
        // Apply Auto-Tracking/Leave mode state
        updateAutoTrackingModeUI();
        
        // Mark initialization as complete
        isInitializing = false;
        LGR.info("[TIMESHEET_CONTROLLER] initialize() completed in "
                + (System.currentTimeMillis() - initStart) + "ms at: " + java.time.LocalDateTime.now());
    }


    /**
     * Lets other classes ask whether the course tab is active.
     */
    public boolean isCoursesTabSelected() {
        return selectedTab == SelectedTab.COURSES;
    }


    /**
     * Switches to the "Projects" tab and refreshes both dropdowns.
     */
    public void switchToProjectsTab() {
        // Does nothing when the tab is already active. Otherwise it styles the tab, shows the slot
        // pane, reloads projects and tasks inside a dropdown update, clears the note and redraws.
        // Errors are logged and not passed on.
        if (selectedTab == SelectedTab.PROJECT) return;
        LGR.info("Switching to PROJECTS tab");
        try {
            selectedTab = SelectedTab.PROJECT;
            setSelectedPane(lblProjects, paneSelectedProjecets);
            setFxmlShow(false);
            beginDropdownUpdate();
            try {
                // Switch from Course View back to Project View
                setCourseOrProjectSelectionView(false);
            } finally {
                // End the dropdown update on a later FX pulse
                Platform.runLater(this::endDropdownUpdate);
            }
            if (txtDescription != null) {
                txtDescription.clear();
            }
            isValidate();
            renderCurrentView();
        } catch (Throwable t) {
            LGR.error("Error switching to PROJECTS tab: " + t.getMessage(), t);
        }
    }


    /**
     * Switches to the "Courses" tab and refreshes both dropdowns.
     */
    public void switchToCoursesTab() {
        // The project is cleared first, so the course list loads with no stale project, and the
        // dropdown labels switch to course wording.
        if (selectedTab == SelectedTab.COURSES) return;
        LGR.info("Switching to COURSES tab");
        try {
            selectedTab = SelectedTab.COURSES;
            setSelectedPane(lblCourse, paneSelectedCourses);
            setFxmlShow(false);
            beginDropdownUpdate();
            try {
                // Clear the selected project
                selectedProjectModel = null;
                if (cmbProjects != null) {
                    cmbProjects.getSelectionModel().clearSelection();
                }
                // Show Course Selection View
                setCourseOrProjectSelectionView(true);
            } finally {
                Platform.runLater(this::endDropdownUpdate);
            }
            if (txtDescription != null) {
                txtDescription.clear();
            }
            isValidate();
            renderCurrentView();
        } catch (Throwable t) {
            LGR.error("Error switching to COURSES tab: " + t.getMessage(), t);
        }
    }


    /**
     * Switches to the "Break" tab and refreshes the break data.
     */
    public void switchToBreakTab() {
        // Clears both selections, because breaks are logged without a project or task, then shows
        // the break pane and renders the break data.
        if (selectedTab == SelectedTab.BREAK) return;
        LGR.info("Switching to BREAK tab");
        try {
            selectedTab = SelectedTab.BREAK;
            // Clear activity and project selections for a clean break view
            beginDropdownUpdate();
            try {
                selectedProjectModel = null;
                selectedActivityModel = null;
                if (cmbProjects != null) cmbProjects.getSelectionModel().clearSelection();
                if (cmbTask != null) cmbTask.getSelectionModel().clearSelection();
            } finally {
                Platform.runLater(this::endDropdownUpdate);
            }
            if (txtDescription != null) {
                txtDescription.clear();
            }
            isValidate();
            setSelectedPane(lblBreak, paneSelectedBreak);
            setFxmlShow(true);
            renderCurrentView();
            if (btnAddBreakTime != null) {
                // The Add Break button appears only in manual mode with a flexible break policy.
                boolean showAddBreak = !CompanySettings.allowTimeTracking() && BreakHandler.getInstance().isFlexibleBreak();
                btnAddBreakTime.setVisible(showAddBreak);
                btnAddBreakTime.setManaged(showAddBreak);
            }
        } catch (Throwable t) {
            LGR.error("Error switching to BREAK tab: " + t.getMessage(), t);
        }
    }


    /**
     * Switches the timesheet UI between auto-tracking (view only) and manual
     * entry: toggles the input controls, updates the mode banners and reloads
     * the current tab's data. Always runs on the FX thread.
     */
    public void updateAutoTrackingModeUI() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::updateAutoTrackingModeUI);
            return;
        }
        boolean isAutoTracking = CompanySettings.allowTimeTracking();
        LGR.info("[TIMESHEET_CONTROLLER] Updating auto tracking mode UI. isAutoTracking=" + isAutoTracking);

        if (isAutoTracking) {
            // Auto-tracking is on: the timesheet is read-only. Hide the
            // input controls and show a read-only footer hint.
            if (btnSunbmitTime != null) { btnSunbmitTime.setVisible(false); btnSunbmitTime.setManaged(false); }
            if (btnAddBreakTime != null) { btnAddBreakTime.setVisible(false); btnAddBreakTime.setManaged(false); }
            if (hboxSelectedTimeContainer != null) { hboxSelectedTimeContainer.setVisible(false); hboxSelectedTimeContainer.setManaged(false); }

            // Show footer hint with appropriate message
            if (lbFooterHint != null) {
                lbFooterHint.setText(Localization.getValue("Auto-tracking is on — this timesheet shows tracked time and cannot be edited."));
                lbFooterHint.setVisible(true);
                lbFooterHint.setManaged(true);
            }
            // Update both banner texts (project bar + break tab share the same wording)
            if (lbModeBannerText != null) {
                lbModeBannerText.setText(Localization.getValue("View only. Auto-tracking records your time; the timesheet shows what was captured."));
            }
            if (lbBreakModeBannerText != null) {
                lbBreakModeBannerText.setText(Localization.getValue("View only. Auto-tracking records your time; the timesheet shows what was captured."));
            }
            // Banner icon tinted with the theme's third color
            if (ivModeBannerIcon != null) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2892FD";
                String clockSvg = String.format(
                        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" "
                                + "fill=\"none\" stroke=\"%s\" stroke-width=\"1.9\" "
                                + "stroke-linecap=\"round\" stroke-linejoin=\"round\">"
                                + "<circle cx=\"12\" cy=\"12\" r=\"8.4\"/>"
                                + "<circle cx=\"12\" cy=\"12\" r=\"3\"/>"
                                + "<path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/>"
                                + "</svg>", thirdColor);
                ivModeBannerIcon.setImage(SvgCreator.renderWithBatik(clockSvg, 16.0, 16.0));
            }
            if (ivBreakModeBannerIcon != null) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2892FD";
                String clockSvg = String.format(
                        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" "
                                + "fill=\"none\" stroke=\"%s\" stroke-width=\"1.9\" "
                                + "stroke-linecap=\"round\" stroke-linejoin=\"round\">"
                                + "<circle cx=\"12\" cy=\"12\" r=\"8.4\"/>"
                                + "<circle cx=\"12\" cy=\"12\" r=\"3\"/>"
                                + "<path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/>"
                                + "</svg>", thirdColor);
                ivBreakModeBannerIcon.setImage(SvgCreator.renderWithBatik(clockSvg, 16.0, 16.0));
            }
            // The description field only applies to manual entry; hide and disable it.
            if (hboxDescContainer != null) { hboxDescContainer.setVisible(false); hboxDescContainer.setManaged(false); }
            if (txtDescription != null) { txtDescription.setVisible(false); txtDescription.setManaged(false); txtDescription.setDisable(true); }

            // Reload the current tab's data
            if (!isInitializing) {
                // Left out while initialize is running; at startup the dropdowns are filled
                // through syncDataWithServer instead.
                if (selectedTab == SelectedTab.PROJECT) {
                    loadProjectsToComBox();
                } else if (selectedTab == SelectedTab.COURSES) {
                    loadSelectedProjectTasks(false);
                } else if (selectedTab == SelectedTab.BREAK) {
                    loadBreakData();
                }
            }
        } else {
            // Auto-tracking is off — restore the input controls.
            if (hboxSelectedTimeContainer != null) {
                hboxSelectedTimeContainer.setVisible(true);
                hboxSelectedTimeContainer.setManaged(true);
            }
            if (lbModeBannerText != null) {
                lbModeBannerText.setText(Localization.getValue("Manual entry. Auto-tracking is off — log your own time against tasks, courses and breaks."));
            }
            if (lbBreakModeBannerText != null) {
                lbBreakModeBannerText.setText(Localization.getValue("Manual entry. Auto-tracking is off — log your own time against tasks, courses and breaks."));
            }
            if (ivModeBannerIcon != null) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2892FD";
                String clockSvg = String.format(
                        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" "
                                + "fill=\"none\" stroke=\"%s\" stroke-width=\"1.9\" "
                                + "stroke-linecap=\"round\" stroke-linejoin=\"round\">"
                                + "<circle cx=\"12\" cy=\"12\" r=\"8.4\"/>"
                                + "<circle cx=\"12\" cy=\"12\" r=\"3\"/>"
                                + "<path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/>"
                                + "</svg>", thirdColor);
                ivModeBannerIcon.setImage(SvgCreator.renderWithBatik(clockSvg, 16.0, 16.0));
            }
            if (ivBreakModeBannerIcon != null) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2892FD";
                String clockSvg = String.format(
                        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" "
                                + "fill=\"none\" stroke=\"%s\" stroke-width=\"1.9\" "
                                + "stroke-linecap=\"round\" stroke-linejoin=\"round\">"
                                + "<circle cx=\"12\" cy=\"12\" r=\"8.4\"/>"
                                + "<circle cx=\"12\" cy=\"12\" r=\"3\"/>"
                                + "<path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/>"
                                + "</svg>", thirdColor);
                ivBreakModeBannerIcon.setImage(SvgCreator.renderWithBatik(clockSvg, 16.0, 16.0));
            }
            if (btnAddBreakTime != null) {
                boolean showAddBreak = BreakHandler.getInstance().isFlexibleBreak();
                btnAddBreakTime.setVisible(showAddBreak);
                btnAddBreakTime.setManaged(showAddBreak);
            }
            // Restore the description field
            if (hboxDescContainer != null) { hboxDescContainer.setVisible(true); hboxDescContainer.setManaged(true); }
            if (txtDescription != null) { txtDescription.setVisible(true); txtDescription.setManaged(true); txtDescription.setDisable(false); }

            if (btnSunbmitTime != null) { btnSunbmitTime.setVisible(true); btnSunbmitTime.setManaged(true); }

            // Reset "All Projects" sentinel if it was selected
            if (selectedProjectModel != null && selectedProjectModel.equals(ALL_PROJECTS_MODEL)) {
                // Sentinels are offered only in auto-tracking mode, so a selected sentinel is
                // dropped on the way back to manual entry, where isValidate would never accept it
                // as a task.
                selectedProjectModel = null;
                if (cmbProjects != null) cmbProjects.getSelectionModel().clearSelection();
            }

            // Reset "All Tasks"/"All Courses" sentinel if it was selected
            if (selectedActivityModel != null
                    && (selectedActivityModel.equals(ALL_TASKS_MODEL) || selectedActivityModel.equals(ALL_COURSES_MODEL))) {
                selectedActivityModel = null;
                if (cmbTask != null) cmbTask.getSelectionModel().clearSelection();
            }

            // Refresh dropdowns to bring back all entries
            if (!isInitializing) {
                if (selectedTab == SelectedTab.PROJECT) {
                    loadProjectsToComBox();
                    // The task dropdown stays disabled until a project is chosen.
                    setTaskDropdownDisabled(selectedProjectModel == null);
                } else if (selectedTab == SelectedTab.COURSES) {
                    loadSelectedProjectTasks(false);
                    // Courses need no project, so the dropdown is enabled right away.
                    setTaskDropdownDisabled(false);
                } else if (selectedTab == SelectedTab.BREAK) {
                    loadBreakData();
                }
            }
            // Refresh the footer hint to match manual mode
            updateFooterHint();
            isValidate();
        }
    }


    /**
     * Shows the nav items the plan allows and moves off a tab the plan no longer allows: from
     * projects to courses, from courses to projects, and to the break tab when neither is enabled.
     * The break tab itself is not checked here. Renders are skipped while initialize is running.
     */
    public void loadPlanAndPackagesData() {
        // Show/hide nav links based on plan
        if (PlanAndPackage.isProjectEnable()) {
            vboxNavProjects.setVisible(true);
            vboxNavProjects.setManaged(true);
        } else {
            vboxNavProjects.setVisible(false);
            vboxNavProjects.setManaged(false);
        }

        if (PlanAndPackage.isCourseEnable()) {
            vboxNavCourses.setVisible(true);
            vboxNavCourses.setManaged(true);
        } else {
            vboxNavCourses.setVisible(false);
            vboxNavCourses.setManaged(false);
        }

        // If current tab is no longer available, switch to an enabled tab
        if (selectedTab == SelectedTab.PROJECT && !PlanAndPackage.isProjectEnable()) {
            if (!PlanAndPackage.isCourseEnable()) {
                selectedTab = SelectedTab.BREAK;
                setSelectedPane(lblBreak, paneSelectedBreak);
                setFxmlShow(true);
                if (!isInitializing) renderCurrentView();
            } else {
                // Switch to Courses
                setCourseOrProjectSelectionView(true);
                selectedTab = SelectedTab.COURSES;
                setFxmlShow(false);
                setSelectedPane(lblCourse, paneSelectedCourses);
                if (!isInitializing) renderCurrentView();
            }
        }

        if (selectedTab == SelectedTab.COURSES && !PlanAndPackage.isCourseEnable()) {
            if (!PlanAndPackage.isProjectEnable()) {
                selectedTab = SelectedTab.BREAK;
                setSelectedPane(lblBreak, paneSelectedBreak);
                setFxmlShow(true);
                if (!isInitializing) renderCurrentView();
            } else {
                // Switch to Projects
                setCourseOrProjectSelectionView(false);
                selectedTab = SelectedTab.PROJECT;
                setFxmlShow(false);
                setSelectedPane(lblProjects, paneSelectedProjecets);
                if (!isInitializing) renderCurrentView();
            }
        }
    }


    /**
     * Re-reads the break configuration, then sets the budget, which also builds a fresh chart,
     * before setBreakData updates that chart. In the reverse order the update would go to a chart
     * about to be replaced.
     */
    public void loadBreakData() {
        BreakHandler.getInstance().setBreaksJSon((JSONArray) UserModel.getInstance().getSelectedCompanyUserDetails().get("userBreaks"));
        setAssigedAndConsumedBreak();
        setBreakData();
    }


    /**
     * Takes the picker's day, mirrors it to the break picker and reloads; loadDataFromLocalDb also
     * clears the ticked slots.
     */
    private void reloadDataAfterDateChange() {
        currentCompanyDateTime = timeSheetProjectDatePicker.getValue();
        timeSheetBreakDatePicker.setValue(currentCompanyDateTime);
        loadDataFromLocalDb();
        isValidate();
    }


    private void setDatePickervalidation(MFXDatePicker datePicker) {
        datePicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            LocalDateTime currentCompanyDate = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
            int limitDays = CompanySettings.userTimeSheetLimit > 0
                    ? CompanySettings.userTimeSheetLimit
                    : 7;
            LocalDate lastLimitDay = currentCompanyDate.toLocalDate().minusDays(limitDays);
            if (newVal != null && (newVal.isAfter(LocalDate.now()) || newVal.isBefore(lastLimitDay))) {
                datePicker.setValue(oldVal);
                boolean isAutoTrackingOn = CompanySettings.allowTimeTracking();
                if (newVal.isAfter(LocalDate.now())) {
                    AppFunctions.displayTray(isAutoTrackingOn
                            ? "You cannot see future entries in the timesheet."
                            : "You cannot enter future entries in the timesheet.");
                } else {
                    AppFunctions.displayTray((isAutoTrackingOn
                            ? "You cannot see past entries in the Timesheet after "
                            : "You cannot enter past entries in the Timesheet after ")
                            + limitDays + " days");
                }
            }

        });

    }


    /**
     * Fills the break tab for the shown day. Flexible breaks measure the logged break entries
     * against the whole budget. Enforced breaks are listed per configured slot, and
     * updateDounghutChartForSlots fills their chart and totals.
     */
    public void setBreakData() {
        TotalDurationConsumed = Duration.ZERO;

        // Set break date title
        if (lbBreakTableDateTitle != null && currentCompanyDateTime != null) {
            // Single-digit days here, unlike the two-digit days of LB_DATE_FORMATTER.
            DateTimeFormatter tableTitleFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH);
            lbBreakTableDateTitle.setText(Localization.getValue("BREAKS ON ")
                    + currentCompanyDateTime.format(tableTitleFormatter).toUpperCase(Locale.ENGLISH));
        }

        // The break policy decides both the figures shown and how rows are built.
        if (BreakHandler.getInstance().isFlexibleBreak()) {
            setFlexableAndEnforeceBreakComponencts(true);
            // Also refills TotalDurationConsumed, which both branches below read.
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
                // Splits the seconds into hours, minutes and seconds; for example 2700 s gives 0
                // h, 45 m and 0 s.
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

                // Percent used is consumed over budget, capped at 100, and 0 when there is no
                // budget. Example: 900 s of a 3600 s budget gives 25%, so the chart shows 25
                // lapsed and 75 remaining.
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
                // Remaining never drops below zero, so running over the budget shows 00:00:00.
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
            // The list is rebuilt from logged breaks after the figures are set.
            setFlaxableBreakToListview();
        } else {
            // Enforced breaks use the slot list, which also updates the chart and labels.
            setFlexableAndEnforeceBreakComponencts(false);
            setEnforceBreakToListview();
        }
    }


    /**
     * Sums break entries once per distinct start and end pair and stores the sum in
     * TotalDurationConsumed as a side effect. The returned clock value caps hours at 23, while the
     * full total stays in the field. Example: 5400 s returns 01:30:00.
     */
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

                // Negative durations are left out of both sums.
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



    /**
     * Total minutes across the configured break slots, parsed from each slot's start_time and
     * end_time as times of day; toMinutes drops leftover seconds per slot. Example: slots
     * 12:00-12:30 and 15:00-15:15 give 45.
     */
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


    /**
     * Draws one lapsed and one remaining segment per configured slot, each pair adding up to that
     * slot's share of all slot minutes. Example: two 30-minute slots have 50 each; 15 logged
     * minutes in the first give 25 lapsed and 25 remaining, while the second stays 0 and 50. The
     * consumed and remaining labels use the logged durations against the budget in totalBreakTime.
     */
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

            // A slot's width in percent: its minutes over all slot minutes, times 100.
            float singleSlotTotalDuration = (float) signleSlotDuration.toMinutes() / totalSlotsDurationAs100Percent * 100; // its the width of that slot.
            System.out.println("singleSlotTotalDurationPer: " + singleSlotTotalDuration);

            /**
             * Calculate used duration of single slot
             */
            Duration signleSlotUserdDuration = Duration.ZERO;
            float singleSlotUsedPercentage = 0;
            float singleSlotRemainingPercentage = singleSlotTotalDuration;
            // Rows without logged times add no consumption, so their whole share counts as
            // remaining.
            if (model.getFromTime() != null && model.getToTime() != null){
                signleSlotUserdDuration = Duration.between(model.getFromTime(), model.getToTime());
                System.out.println("signleSlotUserdDuration:" + signleSlotUserdDuration.toMinutes());
                totalDuration = totalDuration.plus(signleSlotUserdDuration);

                // Used share is logged minutes over slot minutes, scaled to the slot's width.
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

        // Remaining is clamped at zero when the logged breaks exceed the budget.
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


    /**
     * Right arrows are off when the shown day is today or later, left arrows when it is on or
     * before the earliest allowed day. With the default limit of 7, on today minus 7 days only the
     * right arrows work.
     */
    private void setArrowButtonValidation() {
        LocalDateTime currentCompanyDate = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
        LocalDate currentDay = currentCompanyDate.toLocalDate();
        int limitDays = CompanySettings.userTimeSheetLimit > 0 ? CompanySettings.userTimeSheetLimit : 7;
        LocalDate lastLimitDay = currentDay.minusDays(limitDays);

        // compareTo on LocalDate orders days, so zero or more means today or later.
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


    /**
     * Builds one read-only row per distinct start and end pair of break entries, numbered in the
     * start order of parsedEntries. The times are also stored as the row's original times, and a
     * break id that is not a number is left unset.
     */
    private void setFlaxableBreakToListview() {
        breakEntriesList = FXCollections.observableArrayList();
        // Track processed break entries to avoid duplicates
        Set<String> processedBreakKeys = new HashSet<>();
        int sNo = 1;

        for (ParsedTimeSheetEntry entry : parsedEntries) {
            if (entry.type.equalsIgnoreCase("B")) {
                // Start and end together identify a break here, so two logs with the same times
                // give one row.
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


    /**
     * Starts with one row per configured slot, then copies each logged break onto the row with the
     * same break id. Breaks are de-duplicated by log id, or by times plus break id when the log id
     * is empty or "0". A break whose id matches no configured slot does not appear.
     */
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
                // The break id links logged breaks to this slot row below.
                model.setBreakId(Long.parseLong(signleSlot.get("break_id").toString()));
                breakEntriesList.add(model);
            }

        // Track processed enforce break entries - use log_id or composite key
        Set<String> processedEnforceKeys = new HashSet<>();

        for (ParsedTimeSheetEntry entry : parsedEntries) {
            if (entry.type.equalsIgnoreCase("B")) {
                // logId is never null here, since parsing defaults it to an empty string.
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

                // Every row with the id gets the logged times, so a later break with the same id
                // overwrites an earlier one.
                for (TimeSheetBreakModel breakObject : breakEntriesList) {
                    if (bId > 0 && breakObject.getBreakId() == bId) {
                        breakObject.setFromTime(entry.startDateTime.toLocalTime());
                        breakObject.setToTime(entry.endDateTime.toLocalTime());
                        breakObject.setOriginalFromTime(entry.startDateTime.toLocalTime());
                        breakObject.setOriginalToTime(entry.endDateTime.toLocalTime());
                        breakObject.setEditable(false);
                        breakObject.setDescription(entry.description != null ? entry.description : "");
                        breakObject.setUserTimeLogId(entry.logId != null ? entry.logId : "");
                    }
                }
            }
        }
        // The chart and labels are updated before the rows are shown.
        updateDounghutChartForSlots(breakEntriesList);
        timeSheetBreakListView.setItems(breakEntriesList);
    }


    /**
     * Shows the budget as both assigned and remaining before consumption is known, splits it into
     * the hour, minute and second labels, and rebuilds the chart at 0% used. A null budget shows
     * as 00:00:00.
     */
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


	/**
	 * Flexible breaks have no fixed slot, so the slot column header is removed; enforced breaks
	 * put it back at position 1. The action header is removed in both modes.
	 */
	private void setFlexableAndEnforeceBreakComponencts(boolean isFalxble) {

		boolean isAutoTracking = CompanySettings.allowTimeTracking();

		boolean showAddBreak = !isAutoTracking && isFalxble;
		if (btnAddBreakTime != null) {
			btnAddBreakTime.setVisible(showAddBreak);
			btnAddBreakTime.setManaged(showAddBreak);
		}

		if (isFalxble) {

			// Removal only when present keeps repeated calls harmless.
			if (timeSheetBreakLabelsHBox.getChildren().contains(brkLbSlot)) {
				timeSheetBreakLabelsHBox.getChildren().remove(brkLbSlot);
			}

			if (brkLbAction != null && timeSheetBreakLabelsHBox.getChildren().contains(brkLbAction)) {
				timeSheetBreakLabelsHBox.getChildren().remove(brkLbAction);
			}

		} else {

			if (!timeSheetBreakLabelsHBox.getChildren().contains(brkLbSlot)) {
				// Inserted at index 1 so the slot header sits right after the first header.
				timeSheetBreakLabelsHBox.getChildren().add(1, brkLbSlot);
			}

			if (brkLbAction != null && timeSheetBreakLabelsHBox.getChildren().contains(brkLbAction)) {
				timeSheetBreakLabelsHBox.getChildren().remove(brkLbAction);
			}
		}

	}


	/**
	 * Builds a new 80 by 80 chart at 0% lapsed and swaps it into its box later on the FX thread.
	 */
	private void setDouhnutChart() {
		ObservableList<PieChart.Data> pieChartData = createData();
		// The field points at the new chart right away, so updates made before the swap land on
		// the chart that will be shown.
		chart = new DoughnutChart(pieChartData);
		chart.setChartWidth(80);
		chart.setChartHeight(80);
		chart.setClockwise(true);
		chart.setInnerCircleRadius(2.65);

		// Clearing the box first keeps only one chart in it.
		javafx.application.Platform.runLater(() -> {
			vBoxDougnutChart.getChildren().clear();
			vBoxDougnutChart.getChildren().add(chart);
		});
	}


	/**
	 * Initial state: everything remaining, nothing lapsed.
	 */
	private ObservableList<PieChart.Data> createData() {
		PieChart.Data lapsedChartData = new PieChart.Data("Lapsed Break", 0);
		PieChart.Data remainingBreakData = new PieChart.Data("Remaining Break", 100);
		return FXCollections.observableArrayList(remainingBreakData, lapsedChartData);

	}


	private double getFlexibleTotalUsedTimePercentage(Time usedTime, Time totalTime) {

		int usedSec = usedTime.toLocalTime().toSecondOfDay();
		int totalSec = totalTime.toLocalTime().toSecondOfDay();
		float div = (float) usedSec / (float) totalSec;
		float perc = div * 100.0f;

		return perc;
	}


	/**
	 * Values are relative shares; callers pass a percent and its complement, such as 25 and 75.
	 */
	private void updateDounghutChart(double totalLapsedTime, double remaining) {
		PieChart.Data remainingBreakData = new PieChart.Data("Remaining Break", remaining);
		PieChart.Data lapsedChartData = new PieChart.Data("Lapsed Break", totalLapsedTime);
		chart.updateData(FXCollections.observableArrayList(lapsedChartData, remainingBreakData));

	}


	/**
	 * Starts a plain background thread on each call. Both steps re-post their widget work to the
	 * FX thread. An exception inside the task is captured by the Task and not logged here.
	 */
	public void syncDataWithServer() {

		Task<Void> task = new Task<Void>() {

			@Override
			protected Void call() {

				checkAndLoadProjectsToComboBox();
				handlePendingActivitySelection(); // after the project list, which would clear the selection

				return null;
			}
		};

		// The thread is not kept, so it cannot be cancelled or awaited.
		new Thread(task).start();
	}


	/**
	 * Switches the dropdown pair between course and project mode. Course mode hides the project
	 * dropdown, enables the task dropdown and loads courses. Project mode shows the project
	 * dropdown, reloads projects and, in auto-tracking mode, selects All Projects if nothing is
	 * chosen.
	 */
	private void setCourseOrProjectSelectionView(boolean isCourseSelection) {

		if (isCourseSelection) {
			// Courses selected
			if (lbTask != null) {
				lbTask.setText(Localization.getValue("Course"));
			}
			if (cmbTask != null) {
				cmbTask.setPromptText(Localization.getValue("Select Course"));
			}

			if (vboxProjectDropdown != null) {
				// Re-inserts the project dropdown at the front of its row if it is missing from
				// it.
				if (hboxForProjectCourses != null && !hboxForProjectCourses.getChildren().contains(vboxProjectDropdown)) {
					hboxForProjectCourses.getChildren().add(0, vboxProjectDropdown);
				}
				vboxProjectDropdown.setVisible(false);
				vboxProjectDropdown.setManaged(false);
			}

			setTaskDropdownDisabled(false);

			// Clear selected project and reset cmbProjects to avoid stale selection checks
			selectedProjectModel = null;
			if (cmbProjects != null) {
				cmbProjects.getSelectionModel().clearSelection();
			}

			// Always load courses when Courses is selected
			loadSelectedProjectTasks(false);
		} else {
			// Projects selected
			if (cmbTask != null) {
				cmbTask.setPromptText(Localization.getValue("Select Task"));
			}
			if (lbTask != null) {
				lbTask.setText(Localization.getValue("Task"));
			}

			if (vboxProjectDropdown != null) {
				if (hboxForProjectCourses != null && !hboxForProjectCourses.getChildren().contains(vboxProjectDropdown)) {
					hboxForProjectCourses.getChildren().add(0, vboxProjectDropdown);
				}
				vboxProjectDropdown.setVisible(true);
				vboxProjectDropdown.setManaged(true);
			}

			// Always load projects
			loadProjectsToComBox();

			// Auto-selection for Projects tab
			if (CompanySettings.allowTimeTracking()) {
				// Auto-tracking: Enable task dropdown, select "All Projects"
				setTaskDropdownDisabled(false);
				// Only an empty dropdown gets the sentinel, so an existing project choice
				// survives.
				if (cmbProjects != null && cmbProjects.getValue() == null) {
					cmbProjects.getSelectionModel().selectItem(ALL_PROJECTS_MODEL);
					selectedProjectModel = ALL_PROJECTS_MODEL;
				}
			} else {
				// Manual tracking: Disable task dropdown if no project selected
				setTaskDropdownDisabled(selectedProjectModel == null);
			}
		}
	}


	/**
	 * Takes the note from the description box, or an empty string when the box is missing.
	 */
	public void submitNewEntry(String startTime, String endTime, long breakId) {
		submitNewEntry(startTime, endTime, breakId,
				txtDescription != null ? txtDescription.getText() : "");
	}


	/**
	 * Writes one log spanning startTime to endTime (UTC strings in DATE_TIME_FORMATTER form) to
	 * the local database, the in-memory today logs and the day's TimeSheetModel, then adds the
	 * duration to the selected activity's total. The type is "B" on the break tab, with the shift
	 * and break ids from BreakHandler, and "A" otherwise.
	 */
	public void submitNewEntry(String startTime, String endTime, long breakId, String description) {

		JSONArray jsonArray = new JSONArray();
		String type = "A";
		long shift_id = 0;

		// Break logs carry a shift id; all others send 0.
		if (selectedTab == SelectedTab.BREAK) {
			type = "B";
			shift_id = BreakHandler.getInstance().getShiftId();
			if (breakId == 0) breakId = BreakHandler.getInstance().getActiveBreakId(); // a new flexible-break row has no id yet
		} else {
			type = "A";
		}

		JSONObject request = new JSONObject();
		// The full request with formId, entity and action is what the local database stores; the
		// bare timelog goes into jsonArray for the day model.
		request.put("formId", "timelogs");
		request.put("entity", "timelogs");
		request.put("action", "update");

		JSONObject timelog = new JSONObject();
		timelog.put("break_id", breakId);
		timelog.put("shift_id", shift_id);
		timelog.put("description", description != null ? description : "");
		timelog.put("type", type);
		timelog.put("start_time", startTime);
		timelog.put("end_time", endTime);
		timelog.put("user_id", UserModel.getInstance().getUserId());
		timelog.put("company_id", UserModel.getInstance().getSelectedCompanyId());
		timelog.put("created_by", UserModel.getInstance().getUserId());

		// Determine IDs based on current selected tab
		if (selectedTab == SelectedTab.COURSES) {
			timelog.put("project_id", 0);
			timelog.put("user_courses_id", selectedActivityModel != null ? selectedActivityModel.getUserActivityId() : 0);
			timelog.put("course_id", selectedActivityModel != null ? selectedActivityModel.getActivityId() : 0);
			timelog.put("activity_id", 0);
		} else if (selectedTab == SelectedTab.BREAK) {
			timelog.put("project_id", 0);
			timelog.put("user_courses_id", 0);
			timelog.put("course_id", 0);
			timelog.put("activity_id", 0);
		} else {
			// Project tab
			timelog.put("project_id", selectedProjectModel != null ? selectedProjectModel.getProjectId() : 0);
			timelog.put("activity_id", selectedActivityModel != null ? selectedActivityModel.getActivityId() : 0);
			timelog.put("user_courses_id", 0);
			timelog.put("course_id", 0);
		}
		// Titles come from the dropdowns only on the matching tab; the other title fields are sent
		// empty.
		timelog.put("project_title",
				(selectedTab == SelectedTab.PROJECT && cmbProjects.getValue() != null) ? cmbProjects.getValue().getProjectTitle() : "");
		timelog.put("activity_title",
				(selectedTab == SelectedTab.PROJECT && cmbTask.getValue() != null) ? cmbTask.getValue().getTitle() : "");
		timelog.put("course_title",
				(selectedTab == SelectedTab.COURSES && cmbTask.getValue() != null) ? cmbTask.getValue().getTitle() : "");

		request.put("formData", timelog);
		jsonArray.add(timelog);

		// Returns the new local log id, which is passed to insertNewTimeSheetEntry below.
		String insertedUserTimeLogId = DBCache.getInstance().addUserTimeLog(UserModel.getInstance().getUserId(),
				UserModel.getInstance().getSelectedCompanyId(), startTime, endTime, request.toString(), DBCache.USER_TIME_LOG_TYPE.TIME_SHEET);

		// Instant update of today's logs for UI immediately
		com.valleRen.apis.DataModel.getInstance().addTodayLog(timelog);

		// The local time is combined and then dropped again, so the entry is filed under the shown
		// day.
		TimeSheetModel.insertNewTimeSheetEntry(
				LocalDateTime.of(currentCompanyDateTime, LocalTime.now(TimeZoneUtils.localZoneId)).toLocalDate(),
				insertedUserTimeLogId, jsonArray, false);

		System.out.println("time sheet insert into db");

		if (selectedActivityModel != null) {
			try {
				// Example: a 5400 s entry formats as 01:30:00 and is added to the activity's total
				// with sumTwoTimes. Parse or update errors are logged and not passed on.
				LocalDateTime start = LocalDateTime.parse(startTime, DATE_TIME_FORMATTER);
				LocalDateTime end = LocalDateTime.parse(endTime, DATE_TIME_FORMATTER);
				long seconds = java.time.Duration.between(start, end).toSeconds();
				long hours = seconds / 3600;
				long minutes = (seconds % 3600) / 60;
				long secs = seconds % 60;
				String addedTimeString = String.format(java.util.Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, secs);

				String newTotalTime = TimeZoneUtils.getInstance().sumTwoTimes(selectedActivityModel.getTotalTime(), addedTimeString);
				selectedActivityModel.setTotalTime(newTotalTime);

				// Instant update in DataModel and global running cache
				DataModel.getInstance().updateActivityStatus(selectedActivityModel);
				// The running tracker holds its own model; its total is kept in step when it
				// refers to the same user activity.
				if (AppData.runningActivityModel != null && AppData.runningActivityModel.getUserActivityId() == selectedActivityModel.getUserActivityId()) {
					AppData.runningActivityModel.setTotalTime(newTotalTime);
				}
			} catch (Exception e) {
				LGR.error("Error updating total time for activity in submitNewEntry: " + e.getMessage(), e);
			}
		}
	}


	/**
	 * Synchronous local reload: clears ticked slots, reads and parses the day, renders at once,
	 * then asks for a server refresh that may render again later.
	 */
	public void loadDataFromLocalDb() {
		long start = System.currentTimeMillis();
		LGR.info("[TIMESHEET_DATA] Loading timesheet data from local database for date: " + currentCompanyDateTime
				+ ", Tab: " + selectedTab + " at " + LocalDateTime.now() + " (ms: " + start + ")");

		// A fresh map drops ticks made on the previous day.
		selectedTimeList = new HashMap<>();
		timeSheetLogs = TimeSheetModel.getTimeSheetModel(UserModel.getInstance().getUserId(),
				UserModel.getInstance().getSelectedCompanyId(), currentCompanyDateTime, false);

		// Parse timeSheetLogs into entries with overlaps resolved
		parseTimeSheetLogs(timeSheetLogs);

		// Render current view (will filter by tab)
		performRenderCurrentView();

		// Fire async server sync to refresh from API
		syncDataFromServerAsync(currentCompanyDateTime);

		LGR.info("[TIMESHEET_DATA] Local database data loaded and rendered in " + (System.currentTimeMillis() - start) + "ms at "
				+ LocalDateTime.now());
	}


	private void parseTimeSheetLogs(ObservableList<TimeSheetModel> rawLogs) {
		this.parsedEntries = parseTimeSheetLogsToList(rawLogs);
	}


	/**
	 * Turns every JSON log in the day's models into ParsedTimeSheetEntry values and passes them
	 * through resolveOverlappingEntries. Non-JSON items and logs missing a start or end are
	 * skipped; a log that fails to parse is logged and dropped without stopping the rest. Runs on
	 * the FX thread and on the sync thread.
	 */
	private List<ParsedTimeSheetEntry> parseTimeSheetLogsToList(ObservableList<TimeSheetModel> rawLogs) {
		List<ParsedTimeSheetEntry> list = new java.util.ArrayList<>();
		if (rawLogs == null)
			return resolveOverlappingEntries(list);

		for (TimeSheetModel model : rawLogs) {
			if (model.getUserTimeSheetLogs() == null)
				continue;
			for (Object obj : model.getUserTimeSheetLogs()) {
				if (!(obj instanceof JSONObject))
					continue;
				JSONObject json = (JSONObject) obj;
				try {
					// Missing fields default to type "A" and id "0", which is why the rest of the
					// code tests ids against "0" for absent.
					String type = json.get("type") != null ? json.get("type").toString() : "A";
					String projectId = json.get("project_id") != null ? json.get("project_id").toString() : "0";
					String activityId = json.get("activity_id") != null ? json.get("activity_id").toString() : "0";
					String courseId = json.get("course_id") != null ? json.get("course_id").toString() : "0";
					String breakId = json.get("break_id") != null ? json.get("break_id").toString() : "0";
					String logId = json.get("log_id") != null ? json.get("log_id").toString() : "";

					// Extract taskName (prioritize title names from log)
					String taskName = "";
					if (type.equalsIgnoreCase("B")) {
						taskName = "Break";
					} else {
						// Handle Courses when projectId is missing/"0"
						if (projectId.equals("0")) {
							// Project id "0" marks a course, so the course title is used;
							// otherwise the activity title.
							taskName = json.get("course_title") != null ? json.get("course_title").toString() : "";
						} else {
							taskName = json.get("activity_title") != null ? json.get("activity_title").toString() : "";
						}

						// Generalized Payload Title Fallbacks
						if (taskName == null || taskName.trim().isEmpty()) {
							// Fallback keys are tried in a fixed order: title, activity_name,
							// course_name, task_name.
							if (json.get("title") != null && !json.get("title").toString().trim().isEmpty()) {
								taskName = json.get("title").toString().trim();
							} else if (json.get("activity_name") != null && !json.get("activity_name").toString().trim().isEmpty()) {
								taskName = json.get("activity_name").toString().trim();
							} else if (json.get("course_name") != null && !json.get("course_name").toString().trim().isEmpty()) {
								taskName = json.get("course_name").toString().trim();
							} else if (json.get("task_name") != null && !json.get("task_name").toString().trim().isEmpty()) {
								taskName = json.get("task_name").toString().trim();
							}
						}

						// If title is still missing, find it using loaded models
						if ((taskName == null || taskName.trim().isEmpty()) && !type.equalsIgnoreCase("B")) {
							// Courses look up by course id when one is set, everything else by
							// activity id; found titles are cached.
							String idToLookup = projectId.equals("0") && !courseId.equals("0") ? courseId : activityId;
							if (!idToLookup.equals("0") && !idToLookup.isEmpty()) {
								taskName = resolveActivityTitle(idToLookup);
							}
						}

						if (taskName == null || taskName.trim().isEmpty()) {
							// Last resort: a generic Course or Task label chosen by project id.
							taskName = type.equalsIgnoreCase("B") ? "Break" : (projectId.equals("0") ? "Course" : "Task");
						}
					}

					// Extract projectTitle (prioritize title names from log)
					String projectTitle = "";
					// project_title wins over project_name; the database lookup runs only when
					// both are blank and a project id is set.
					if (json.get("project_title") != null && !json.get("project_title").toString().trim().isEmpty()) {
						projectTitle = json.get("project_title").toString().trim();
					} else if (json.get("project_name") != null && !json.get("project_name").toString().trim().isEmpty()) {
						projectTitle = json.get("project_name").toString().trim();
					}
					// Course logs have project id "0" and keep an empty project title.
					if ((projectTitle == null || projectTitle.trim().isEmpty()) && !projectId.equals("0")) {
						projectTitle = resolveProjectTitle(projectId);
					}

					String description = json.get("description") != null ? json.get("description").toString() : "";
					String startStr = json.get("start_time") != null ? json.get("start_time").toString() : "";
					String endStr = json.get("end_time") != null ? json.get("end_time").toString() : "";

					if (!startStr.isEmpty() && !endStr.isEmpty()) {
						// Stored times are UTC; each is converted to a company-time string and
						// parsed back into a LocalDateTime.
						LocalDateTime start = LocalDateTime.parse(
								TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTime(LocalDateTime.parse(startStr, DATE_TIME_FORMATTER)),
								DATE_TIME_FORMATTER);
						LocalDateTime end = LocalDateTime.parse(
								TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTime(LocalDateTime.parse(endStr, DATE_TIME_FORMATTER)),
								DATE_TIME_FORMATTER);

						// Any end at second 59 moves up one second; for example a slot stored
						// ending at 23:59:59 displays as ending at midnight, as submitted slots
						// that end at midnight are stored that way.
						if (end.getSecond() == 59) {
							end = end.plusSeconds(1);
						}

						java.time.Duration dur = java.time.Duration.between(start, end);
						list.add(new ParsedTimeSheetEntry(json, model, type, projectId, projectTitle, activityId, courseId, breakId, logId, taskName, description, start, end,
								dur));
					}
				} catch (Exception e) {
					LGR.error("Error parsing timesheet entry: " + e.getMessage(), e);
				}
			}
		}
		return resolveOverlappingEntries(list);
	}


	/**
	 * Decides whether two entries log the same thing, for de-duplication. Types must match; breaks
	 * compare break ids, project entries compare activity ids, and courses compare course id, or
	 * activity id when the course id is "0". When no id decides, equal non-empty task names,
	 * ignoring case, count as the same. An id of "0" never matches by id.
	 */
	public static boolean isSameActivity(ParsedTimeSheetEntry a, ParsedTimeSheetEntry b) {
		if (a == null || b == null) return false;

		String typeA = a.type != null ? a.type : "A";
		String typeB = b.type != null ? b.type : "A";

		if (!typeA.equalsIgnoreCase(typeB)) {
			return false;
		}

		// Breaks are equal exactly when their break ids are, including both being "0".
		if ("B".equalsIgnoreCase(typeA)) {
			String bIdA = a.breakId != null ? a.breakId : "0";
			String bIdB = b.breakId != null ? b.breakId : "0";
			return bIdA.equals(bIdB);
		}

		String projA = a.projectId != null ? a.projectId : "0";
		String projB = b.projectId != null ? b.projectId : "0";

		if (!projA.equals(projB)) {
			return false;
		}

		// Project id "0" means a course entry.
		if ("0".equals(projA)) {
			// Courses: match by courseId or activityId
			String courseA = (a.courseId != null && !"0".equals(a.courseId)) ? a.courseId : (a.activityId != null ? a.activityId : "0");
			String courseB = (b.courseId != null && !"0".equals(b.courseId)) ? b.courseId : (b.activityId != null ? b.activityId : "0");
			if (!courseA.equals("0") && courseA.equals(courseB)) {
				return true;
			}
		} else {
			// Projects: match by activityId
			String actA = a.activityId != null ? a.activityId : "0";
			String actB = b.activityId != null ? b.activityId : "0";
			if (!actA.equals("0") && actA.equals(actB)) {
				return true;
			}
		}

		// Fallback: match by task name
		if (a.taskName != null && !a.taskName.isEmpty() && b.taskName != null && !b.taskName.isEmpty()) {
			return a.taskName.equalsIgnoreCase(b.taskName);
		}

		return false;
	}

    
    /**
     * Turns possibly duplicated and overlapping logs into a start-ordered timeline with no
     * overlaps. It drops invalid entries, merges duplicates, sorts by priority, then lays entries
     * down one by one, each cutting away whatever overlaps it. The last entry in sort order
     * therefore wins each contested span, so local entries, which sort after uploaded ones,
     * override them.
     */
    public static List<ParsedTimeSheetEntry> resolveOverlappingEntries(List<ParsedTimeSheetEntry> rawList) {
        // Lists of zero or one entry are copied and returned as they are.
        if (rawList == null || rawList.size() <= 1) {
            return rawList != null ? new ArrayList<>(rawList) : new ArrayList<>();
        }

        // 1. Initial de-duplication: Remove exact duplicates (same activity, same time range)
        // from the raw list, prioritizing the uploaded one.
        List<ParsedTimeSheetEntry> deduplicated = new ArrayList<>();
        for (ParsedTimeSheetEntry candidate : rawList) {
            // Entries with a missing time or a length of zero or less are dropped.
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
                        // Times within one second count as equal. Of a duplicate pair, an entry
                        // with a server log id replaces one without; between two entries without
                        // one, an uploaded entry replaces a local one; otherwise the first seen
                        // stays.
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
        // Order: uploaded before local; locals by database id; uploaded entries by log id when
        // both have distinct positive ids, otherwise longer first when lengths differ by over a
        // second; then database id, start and longer first. Example: an uploaded entry followed by
        // locals with ids 5 and 9 are laid down in that order, so id 9 wins any overlap with the
        // others.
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

        // The timeline stays free of overlaps after each incoming entry.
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

                // The test is strict, so entries that only touch, like 9:00-10:00 and 10:00-11:00,
                // do not overlap.
                boolean overlaps = exStart.isBefore(inEnd) && exEnd.isAfter(inStart);
                if (!overlaps) {
                    nextTimeline.add(existing);
                    continue;
                }

                // A one-second tolerance treats near-equal edges as covered, so no one-second
                // slivers survive.
                boolean startCovered = !exStart.isBefore(inStart) || java.time.Duration.between(exStart, inStart).getSeconds() <= 1;
                boolean endCovered = !exEnd.isAfter(inEnd) || java.time.Duration.between(inEnd, exEnd).getSeconds() <= 1;

                // An existing entry fully inside the incoming one is removed.
                if (startCovered && endCovered) {
                    // Completely swallowed by the incoming task, skip adding.
                    continue;
                }

                // Example: existing 9:00-11:00 against incoming 9:30-10:00 splits into 9:00-9:30
                // and 10:00-11:00 around it. Pieces of one second or less are dropped.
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
                    // Example: existing 9:00-10:00 against incoming 9:30-11:00 keeps 9:00-9:30.
                    if (left != null && left.duration != null && left.duration.getSeconds() > 1) {
                        nextTimeline.add(left);
                    }
                } else if (!exStart.isBefore(inStart) && exEnd.isAfter(inEnd)) {
                    // Existing task starts within or at the incoming boundary but ends after.
                    // Trim its start time to push it behind the incoming task.
                    ParsedTimeSheetEntry right = existing.withNewTime(inEnd, exEnd);
                    // Example: existing 9:30-11:00 against incoming 9:00-10:00 keeps 10:00-11:00.
                    if (right != null && right.duration != null && right.duration.getSeconds() > 1) {
                        nextTimeline.add(right);
                    }
                }
            }
            
            // The incoming entry is always kept whole.
            nextTimeline.add(incoming);
            // Re-sorted by start so the timeline stays in time order for the next pass and for the
            // caller.
            nextTimeline.sort(java.util.Comparator.comparing(e -> e.startDateTime));
            timeline = nextTimeline;
        }
        
        return timeline;
    }


    /**
     * Null, blank or non-numeric text gives 0, which callers read as having no server id.
     */
    private static long parseLongSafe(String s) {
        try {
            if (s == null || s.trim().isEmpty()) return 0;
            return Long.parseLong(s.trim());
        } catch(Exception e) { 
            return 0; 
        }
    }

    
    /**
     * Queues at most one render at a time; calls made while a render is pending are dropped, since
     * that render reads the latest state when it runs. It can be called from any thread: it
     * re-posts itself to the FX thread and hides the entry popup before queuing.
     */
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
            // The flag is cleared in finally so a failed render does not block later ones.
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

    
    /**
     * Rebuilds the visible tab synchronously: clears ticked slots, since the rebuilt checkboxes
     * start unticked, draws breaks or slots, then updates the day strip, totals, Add Break button
     * and date labels.
     */
    private void performRenderCurrentView() {
        long start = System.currentTimeMillis();
        // Clearing here keeps the map in step with the unticked checkboxes about to be built.
        selectedTimeList.clear();
        if (selectedTab == SelectedTab.BREAK) {
            loadBreakData();
        } else {
            // A null interval clears the slot column.
            setTimeSheetView(cmbTimeInterval.getSelectedItem());
        }
        // Strip and totals are updated on every tab, including breaks.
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

    
    /**
     * Can be called from any thread; it re-posts itself to the FX thread.
     */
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

    
    /**
     * Fetches the day from the server on a new thread, then re-reads and parses it from the local
     * database on that thread. On the FX thread the result is swapped in only if the same day is
     * still shown. The loader appears only when nothing is on screen and is hidden on every path.
     */
    private void syncDataFromServerAsync(java.time.LocalDate dateToSync) {
        if (dateToSync == null) return;

        long now = System.currentTimeMillis();
        // Example: leaving a day and coming back within 10 seconds reuses the local data without a
        // fetch.
        if (dateToSync.equals(lastSyncedDate) && (now - lastSyncTimeMs < 10000)) {
            // Already synced this date within the last 10 seconds. Skip API call.
            return;
        }

        // When a sync is already running this request is dropped, and the day keeps its local
        // data.
        if (!isSyncing.compareAndSet(false, true)) {
            return; // Already syncing
        }

        // With data already drawn the sync runs without a loader, so the view does not flash.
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
                    
                    // Recorded only after a fetch while online, so an offline attempt does not
                    // block the next one.
                    lastSyncedDate = dateToSync;
                    lastSyncTimeMs = System.currentTimeMillis();

                    // Fetch from DB and parse on the worker thread
                    long dbStart = System.currentTimeMillis();
                    // The fresh read and parse stay on the worker thread; only the swap and render
                    // run on the FX thread.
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
                            // The user may have moved to another day meanwhile; then the result is
                            // discarded.
                            if (dateToSync.equals(currentCompanyDateTime)) {
                                timeSheetLogs = freshLogs;
                                parsedEntries = freshEntries;
                                performRenderCurrentView();
                            }
                        } finally {
                            // The loader is hidden even when the result is discarded.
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


    /**
     * Updates the selected-time label, then rebuilds the slot column for the chosen interval.
     * Every case covers a full day, for example 15 mins times 96 rows is 1440 minutes. An unknown
     * label leaves the column as it was.
     */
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


    /**
     * Builds all rows first and sets them in one call, so the column is laid out once.
     */
    private void generateIntervelCellss(int intervel, int loopShowcount) {
        // Cleared before so every entry gets its labelled chip in its first row, and cleared after
        // so no entry references are kept.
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


    /**
     * Builds one slot row: checkbox, time label and a growing area holding the chips of entries
     * that overlap the slot. In auto-tracking mode the checkbox is disabled and row clicks do
     * nothing.
     */
    private HBox addTimeIntervelCell(LocalTime time, int intervelMints) {
        HBox hBox = new HBox();
        hBox.setPrefHeight(34);
        hBox.setMinHeight(34);
        hBox.setMaxHeight(34);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setSpacing(11);
        hBox.setStyle("-fx-border-color: transparent transparent #f4f5fa transparent; -fx-border-width: 0 0 1 0; -fx-padding: 0 18 0 18;");

        // Only manual mode shows a clickable row.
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
        
        // Slot end for the overlap test; the last row of the day ends at the next midnight.
        LocalDateTime cellEnd = LocalDateTime.of(currentCompanyDateTime, time).plusMinutes(intervelMints);
        setAlreadyAddedTime(childHbox, time, cellEnd);
        checkBox.setOnAction(actionEvent -> {
            if (checkBox.isSelected()) {

                LocalDateTime dateTimeToAdd = LocalDateTime.of(currentCompanyDateTime, time);
                LocalDateTime endTimeToAdd = dateTimeToAdd.plusMinutes(intervelMints);

                // Example: with 30-minute slots the 11:30 PM row ends at midnight of the next day,
                // so it is stored ending at 23:59:59 to stay on the shown day.
                if (dateTimeToAdd.toLocalDate().isEqual(endTimeToAdd.toLocalDate())) {
                    selectedTimeList.put(dateTimeToAdd, endTimeToAdd);
                } else {
                    selectedTimeList.put(dateTimeToAdd, endTimeToAdd.minusSeconds(1));
                }

                // third_color_light is a looked-up colour, so the tint follows the theme
                // stylesheet.
                hBox.setStyle("-fx-background-color: third_color_light; -fx-border-color: transparent transparent #f4f5fa transparent; -fx-border-width: 0 0 1 0; -fx-padding: 0 18 0 18;");
                lbTimeText.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 12.5px; -fx-font-weight: 600; -fx-text-fill: #1b1a3d;");
            } else {

                // Removal uses the same start key the tick stored.
                selectedTimeList.remove(LocalDateTime.of(currentCompanyDateTime, time));

                hBox.setStyle("-fx-border-color: transparent transparent #f4f5fa transparent; -fx-border-width: 0 0 1 0; -fx-padding: 0 18 0 18;");
                lbTimeText.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 12.5px; -fx-font-weight: 600; -fx-text-fill: #5c5d76;");
            }
            calculateSelectedTime();
            isValidate();
        });

        hBox.setOnMouseClicked(event -> {
            // Clicks aimed at the checkbox are left to it; a click elsewhere on the row toggles it
            // and runs its handler by hand, because setSelected does not fire onAction.
            if (!CompanySettings.allowTimeTracking() && event.getTarget() != checkBox) {
                checkBox.setSelected(!checkBox.isSelected());
                checkBox.getOnAction().handle(new ActionEvent());
            }
        });

        hBox.getChildren().addAll(checkBox, lbTimeText, childHbox);
        return hBox;
    }


    /**
     * Adds a chip or strip to the slot for every entry that overlaps it, using half-open ranges so
     * an entry ending at 10:00 is not drawn in the 10:00 row. Filtering by tab and dropdowns
     * applies only in auto-tracking mode; in manual mode every entry is drawn.
     */
    private void setAlreadyAddedTime(HBox childHbox, LocalTime cellStartTime, LocalDateTime cellEndDateTime) {
        LocalDateTime cellStartDateTime = LocalDateTime.of(currentCompanyDateTime, cellStartTime);

        for (ParsedTimeSheetEntry entry : parsedEntries) {
            if (entry == null) {
                continue;
            }

            LocalDateTime startDateTime = entry.startDateTime;
            LocalDateTime endDateTime = entry.endDateTime;

            if (startDateTime == null || endDateTime == null) {
                continue;
            }

            // Entry overlaps this cell's time range
            boolean start_time_lies_in_current_cell_time = startDateTime.isBefore(cellEndDateTime);
            // Together the two tests mean the entry starts before the slot ends and ends after it
            // starts.
            boolean end_time_lies_in_current_cell_time = endDateTime.isAfter(cellStartDateTime);

            if (!(start_time_lies_in_current_cell_time && end_time_lies_in_current_cell_time)) {
                continue;
            }

            String type = entry.type != null ? entry.type : "";
            String project_id = entry.projectId != null ? entry.projectId : "0";
            String activity_id = entry.activityId != null ? entry.activityId : "0";

            // The filters below run only when auto-tracking is on.
            if (CompanySettings.allowTimeTracking()) {
                if (selectedTab == SelectedTab.PROJECT) {
                    // All Projects shows project entries only; a specific project shows its own
                    // entries, narrowed to the chosen task unless All Tasks is chosen.
                    if (isAllProjectsSelected()) {
                        // Only project entries: skip breaks and courses
                        if ("B".equalsIgnoreCase(type) || "0".equals(project_id)) {
                            continue;
                        }
                    } else if (selectedProjectModel != null && !isAllProjectsSelected()) {
                        // Filter by project id and, if a task is selected, by activity id
                        if (!project_id.equals(selectedProjectModel.getProjectId())) {
                            continue;
                        }

                        if (!isAllTasksSelected() && selectedActivityModel != null) {
                            if (!activity_id.equals(String.valueOf(selectedActivityModel.getActivityId()))) {
                                continue;
                            }
                        }
                    }
                } else if (selectedTab == SelectedTab.COURSES) {
                    String course_log_id = entry.courseId != null ? entry.courseId : "0";
                    if (isAllTasksSelected()) {
                        // Only course entries: skip breaks and project entries
                        if ("B".equalsIgnoreCase(type) || !"0".equals(project_id)) {
                            continue;
                        }
                    } else if (selectedActivityModel != null && !isAllTasksSelected()) {
                        // Filter by either course_id OR course_log_id matching selected activity ID
                        String targetId = String.valueOf(selectedActivityModel.getActivityId());
                        // An entry passes when either its activity id or its course id equals the
                        // chosen course's id.
                        if (!activity_id.equals(targetId) && !course_log_id.equals(targetId)) {
                            continue;
                        }
                    } else {
                        // No specific course selected, skip project entries
                        if (!"0".equals(project_id)) {
                            continue;
                        }
                    }
                } else if (selectedTab == SelectedTab.BREAK) {
                    // The break tab shows breaks only.
                    if (!"B".equalsIgnoreCase(type)) {
                        continue;
                    }
                }
            }

            // Assign background color based on type/project
            String bgColor = "";
            // Breaks, courses (project id "0") and project tasks each get their own tint; the chip
            // and strip use the same tint.
            if ("B".equalsIgnoreCase(type)) {
                // Break color
                bgColor = "-fx-background-color: #fbeed6;";
            } else if ("0".equals(project_id)) {
                // Course color
                bgColor = "-fx-background-color: #e9e5fb;";
            } else {
                // Project color
                bgColor = "-fx-background-color: #dff3e8;";
            }

            // First cell of an entry gets the labelled chip, later cells a plain continuation track
            if (!mapAlreadyAddedTitle.contains(entry)) {
                addTimeAndTaskNameToLable(entry, childHbox, bgColor);
                mapAlreadyAddedTitle.add(entry);
            } else {
                // Example: a 9:00-10:30 entry in 30-minute rows gets its chip in the 9:00 row and
                // plain strips in the 9:30 and 10:00 rows; each strip still opens the popup on
                // hover.
                Region continuationTrack = new Region();
                continuationTrack.setPrefHeight(24);
                continuationTrack.setMinHeight(24);
                continuationTrack.setMaxHeight(24);
                continuationTrack.setStyle(bgColor + " -fx-background-radius: 7px;");
                continuationTrack.setCursor(Cursor.HAND);
                HBox.setHgrow(continuationTrack, Priority.ALWAYS);
                attachTimeSheetEntryTooltip(continuationTrack, entry);
                childHbox.getChildren().add(continuationTrack);
            }
        }
    }


    /**
     * Builds the labelled chip: type tag, name, spacer and time range, coloured by entry kind as
     * in setAlreadyAddedTime. The tag, spacer and time start hidden, and
     * updateChipLabelsVisibility shows them once the chip's width is known.
     */
    private void addTimeAndTaskNameToLable(ParsedTimeSheetEntry entry, HBox childHbox, String bgColor) {
        if (entry == null || childHbox == null) {
            return;
        }

        String type = entry.type != null ? entry.type : "";
        String projectId = entry.projectId != null ? entry.projectId : "0";

        String timeColor = "#14603f";
        String taskColor = "#14603f";
        String tagText = "TASK";
        String tagBg = "rgba(255, 255, 255, 0.65)";

        if ("B".equalsIgnoreCase(type)) {
            timeColor = "#7a5510";
            taskColor = "#7a5510";
            tagText = "BREAK";
        } else if ("0".equals(projectId)) {
            timeColor = "#3c2f8a";
            taskColor = "#3c2f8a";
            tagText = "COURSE";
        } else {
            timeColor = "#14603f";
            taskColor = "#14603f";
            tagText = "TASK";
        }

        String taskName = (entry.taskName != null && !entry.taskName.isEmpty()) ? entry.taskName
                : ("B".equalsIgnoreCase(type) ? "Break" : ("0".equals(projectId) ? "Course" : "Task"));

        // Chip container
        HBox chip = new HBox();
        chip.setAlignment(Pos.CENTER_LEFT);
        chip.setSpacing(6);
        chip.setPrefHeight(24);
        chip.setMinHeight(24);
        chip.setMaxHeight(24);
        chip.setCursor(Cursor.HAND);

        chip.setStyle(bgColor + " -fx-padding: 0 6 0 6; -fx-background-radius: 7px;");
        HBox.setHgrow(chip, Priority.ALWAYS);

        // Type Tag Pill (e.g. TASK, COURSE, BREAK)
        Label lbTag = new Label(tagText);
        lbTag.setStyle("-fx-background-color: " + tagBg + "; -fx-text-fill: " + taskColor + "; -fx-background-radius: 5px; -fx-padding: 1 6 1 6; -fx-font-family: 'Poppins', 'Segoe UI', sans-serif; -fx-font-size: 9.5px; -fx-font-weight: 700;");
        lbTag.setMinWidth(javafx.scene.control.Label.USE_PREF_SIZE);
        lbTag.setMaxWidth(javafx.scene.control.Label.USE_PREF_SIZE);

        // Task name label
        Label lbTaskName = new Label(taskName);
        lbTaskName.setStyle("-fx-text-fill: " + taskColor + "; -fx-font-size: 12px; -fx-font-family: 'Poppins SemiBold', 'Poppins', 'Segoe UI', sans-serif; -fx-font-weight: 600;");
        lbTaskName.setMinWidth(0);
        HBox.setHgrow(lbTaskName, Priority.SOMETIMES);

        // Spacer to push the time label to the right
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Time blocks range
        String timeRange = "";
        if (entry.startDateTime != null && entry.endDateTime != null) {
            // Both ends are in company time and shown in the short form, such as 9:00AM – 10:30AM.
            timeRange = TIME_FORMATTER_SHORT.format(entry.startDateTime) + " – " + TIME_FORMATTER_SHORT.format(entry.endDateTime);
        }
        Label lbTime = new Label(timeRange);
        lbTime.setStyle("-fx-text-fill: " + timeColor + "; -fx-font-size: 11px; -fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-weight: 600; -fx-opacity: 0.85;");
        lbTime.setMinWidth(javafx.scene.control.Label.USE_PREF_SIZE);

        // Start hidden until the chip width is known
        lbTime.setVisible(false);
        // Hidden nodes are also unmanaged, so they take no space while the chip is narrow.
        lbTime.setManaged(false);
        spacer.setVisible(false);
        spacer.setManaged(false);
        lbTag.setVisible(false);
        lbTag.setManaged(false);

        // Show or hide labels as the chip width changes
        chip.widthProperty().addListener((obs, oldW, newW) -> {
            // Runs on every width change, so labels appear and vanish as the window is resized.
            updateChipLabelsVisibility(lbTag, lbTaskName, spacer, lbTime, newW.doubleValue());
        });

        chip.getChildren().addAll(lbTag, lbTaskName, spacer, lbTime);

        attachTimeSheetEntryTooltip(chip, entry);
        childHbox.getChildren().add(chip);
    }


    /**
     * Thresholds: at least 240 px shows the time and spacer, 130 px the tag, 42 px the name.
     * Example: at 200 px the tag and name show and the time stays hidden. A width of zero or less
     * is ignored, and properties are set only when they change.
     */
    private void updateChipLabelsVisibility(Label lbTag, Label lbTaskName, Region spacer, Label lbTime, double width) {
        if (width <= 0) {
            return;
        }

        boolean showTime = width >= 240;
        boolean showTag = width >= 130;
        boolean showText = width >= 42;

        if (lbTime.isVisible() != showTime) {
            lbTime.setVisible(showTime);
            lbTime.setManaged(showTime);
        }
        if (spacer.isVisible() != showTime) {
            spacer.setVisible(showTime);
            spacer.setManaged(showTime);
        }
        if (lbTag.isVisible() != showTag) {
            lbTag.setVisible(showTag);
            lbTag.setManaged(showTag);
        }
        if (lbTaskName.isVisible() != showText) {
            lbTaskName.setVisible(showText);
            lbTaskName.setManaged(showText);
        }
    }


    /**
     * Shows the entry popup on hover and hides it 250 ms after the pointer leaves, unless the
     * pointer enters the node or the card again, which stops the timer. The transition is created
     * once and shared by all nodes.
     */
    private void attachTimeSheetEntryTooltip(Node node, ParsedTimeSheetEntry entry) {
        if (node == null || entry == null) {
            return;
        }

        if (hidePopupTransition == null) {
            // Created lazily on the first chip, then reused.
            hidePopupTransition = new PauseTransition(javafx.util.Duration.millis(250));
            hidePopupTransition.setOnFinished(e -> {
                if (customInfoPopup != null && customInfoPopup.isShowing()) {
                    customInfoPopup.hide();
                }
            });
        }

        node.setOnMouseEntered(e -> {
            if (hidePopupTransition != null) {
                hidePopupTransition.stop();
            }
            showTimeSheetEntryPopup(node, entry);
        });

        node.setOnMouseExited(e -> {
            if (hidePopupTransition != null) {
                hidePopupTransition.playFromStart();
            }
        });
    }


    /**
     * Builds a new popup card for the entry: icon, title and type tag, then project (task entries
     * only), time, duration and notes. It is placed under the anchor, kept inside the window with
     * a 12 px margin, and flipped above the anchor when there is no room below; these checks use a
     * fixed 300 by 120 estimate of the card size.
     */
    private void showTimeSheetEntryPopup(Node anchor, ParsedTimeSheetEntry entry) {
        if (customInfoPopup != null && customInfoPopup.isShowing()) {
            customInfoPopup.hide();
        }

        String type = entry.type != null ? entry.type : "A";
        String projectId = entry.projectId != null ? entry.projectId : "0";

        // Colors per entry type
        String themeColor;
        String lightBg;
        String tagText;
        String tagColor;
        String tagBg;

        if (type.equalsIgnoreCase("B")) {
            themeColor = "#d97706";
            lightBg = "#fef3c7";
            tagText = Localization.getValue("Break") != null ? Localization.getValue("Break").toUpperCase() : "BREAK";
            tagColor = "#7a5510";
            tagBg = "#fbeed6";
        } else if (projectId.equals("0")) {
            themeColor = "#7B5CD6";
            lightBg = "#ede9fe";
            tagText = Localization.getValue("Course") != null ? Localization.getValue("Course").toUpperCase() : "COURSE";
            tagColor = "#3c2f8a";
            tagBg = "#e9e5fb";
        } else {
            themeColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()) ? ThemeHandler.THIRD_COLOR : "#10b981";
            lightBg = (ThemeHandler.THIRD_LIGHT_COLOR != null && !ThemeHandler.THIRD_LIGHT_COLOR.isEmpty()) ? ThemeHandler.THIRD_LIGHT_COLOR : "#dcfce7";
            tagText = Localization.getValue("Task") != null ? Localization.getValue("Task").toUpperCase() : "TASK";
            tagColor = "#14603f";
            tagBg = "#dff3e8";
        }

        // Auto-hide and Escape close the popup even if the timer never runs.
        customInfoPopup = new Popup();
        customInfoPopup.setAutoHide(true);
        customInfoPopup.setHideOnEscape(true);

        VBox card = new VBox(9);
        card.getStyleClass().add("custom_info_popover");
        card.setStyle(
                "-fx-background-color: #ffffff; "
                + "-fx-border-color: #e4e4ef; "
                + "-fx-border-width: 1.5px; "
                + "-fx-border-radius: 12px; "
                + "-fx-background-radius: 12px; "
                + "-fx-padding: 13px 15px; "
                + "-fx-pref-width: 300px; "
                + "-fx-max-width: 320px; "
                + "-fx-effect: dropshadow(gaussian, rgba(30, 28, 72, 0.20), 16, 0, 0, 4);"
        );

        // Hovering the card stops the hide timer, so the card stays open while the pointer is on
        // it.
        card.setOnMouseEntered(e -> {
            if (hidePopupTransition != null) {
                hidePopupTransition.stop();
            }
        });

        card.setOnMouseExited(e -> {
            if (hidePopupTransition != null) {
                hidePopupTransition.playFromStart();
            }
        });

        // Header row: icon + title + type pill
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);

        // Icon badge (13x13 SVG on a 24x24 tinted background)
        StackPane iconBadge = new StackPane();
        iconBadge.setStyle(
                "-fx-background-color: " + lightBg + "; "
                + "-fx-background-radius: 6px; "
                + "-fx-min-width: 24px; "
                + "-fx-min-height: 24px; "
                + "-fx-max-width: 24px; "
                + "-fx-max-height: 24px;"
        );
        String popupIconPath = "M6.47268 1.63612V0.551758H12.1447V1.63612H6.47268ZM8.76652 13.6892H9.85088V8.0172H8.76652V13.6892ZM9.3087 21.6969C8.11033 21.6969 6.98531 21.4706 5.93362 21.0181C4.88193 20.5656 3.96195 19.9452 3.17369 19.1569C2.38545 18.3687 1.76507 17.4487 1.31255 16.397C0.860041 15.3453 0.633789 14.2203 0.633789 13.0219C0.633789 11.8236 0.860041 10.6985 1.31255 9.64686C1.76507 8.59517 2.38545 7.6752 3.17369 6.88694C3.96195 6.0987 4.88193 5.47831 5.93362 5.02579C6.98531 4.57329 8.11033 4.34703 9.3087 4.34703C10.3597 4.34703 11.3759 4.53471 12.3574 4.91006C13.3389 5.28541 14.2398 5.81647 15.06 6.50324L16.2445 5.31878L17.0119 6.08619L15.8274 7.27064C16.5142 8.09087 17.0452 8.99172 17.4206 9.9732C17.7959 10.9547 17.9836 11.9709 17.9836 13.0219C17.9836 14.2203 17.7574 15.3453 17.3049 16.397C16.8523 17.4487 16.2319 18.3687 15.4437 19.1569C14.6554 19.9452 13.7355 20.5656 12.6838 21.0181C11.6321 21.4706 10.5071 21.6969 9.3087 21.6969ZM9.3087 20.6125C11.4051 20.6125 13.1943 19.8715 14.6763 18.3895C16.1583 16.9076 16.8992 15.1184 16.8992 13.0219C16.8992 10.9255 16.1583 9.13631 14.6763 7.65434C13.1943 6.17238 11.4051 5.4314 9.3087 5.4314C7.21226 5.4314 5.42306 6.17238 3.9411 7.65434C2.45913 9.13631 1.71815 10.9255 1.71815 13.0219C1.71815 15.1184 2.45913 16.9076 3.9411 18.3895C5.42306 19.8715 7.21226 20.6125 9.3087 20.6125Z";
        try {
            // If the icon cannot be built, the badge stays empty.
            Image iconImage = new SvgCreator(popupIconPath, Color.valueOf(themeColor), Color.TRANSPARENT, 13, 13, FillRule.NON_ZERO).getImage();
            ImageView ivBadge = new ImageView(iconImage);
            ivBadge.setFitWidth(13);
            ivBadge.setFitHeight(13);
            iconBadge.getChildren().add(ivBadge);
        } catch (Exception e) {
            // The badge stays empty if the icon cannot be created
        }

        // The title falls back to a generic Break, Course or Task label.
        String titleText = entry.taskName != null && !entry.taskName.trim().isEmpty() ? entry.taskName.trim()
                : (type.equalsIgnoreCase("B") ? "Break" : (projectId.equals("0") ? "Course" : "Task"));
        Label lbTitle = new Label(titleText);
        lbTitle.setWrapText(true);
        lbTitle.setStyle("-fx-font-family: 'Poppins SemiBold', 'Poppins', sans-serif; -fx-font-weight: 600; -fx-font-size: 13px; -fx-text-fill: #1b1a3d;");
        HBox.setHgrow(lbTitle, Priority.ALWAYS);

        // Type tag pill
        Label lbTagPill = new Label(tagText);
        lbTagPill.setStyle(
                "-fx-background-color: " + tagBg + "; "
                + "-fx-text-fill: " + tagColor + "; "
                + "-fx-background-radius: 5px; "
                + "-fx-padding: 2 6 2 6; "
                + "-fx-font-family: 'Poppins', 'Segoe UI', sans-serif; "
                + "-fx-font-size: 9.5px; "
                + "-fx-font-weight: 700;"
        );

        header.getChildren().addAll(iconBadge, lbTitle, lbTagPill);

        // Separator
        Region divider = new Region();
        divider.setStyle("-fx-background-color: #f0f1f6; -fx-min-height: 1px; -fx-pref-height: 1px; -fx-max-height: 1px;");

        // Detail rows
        VBox detailsBox = new VBox(5);

        String project = entry.projectTitle;
        // The database is consulted only when the entry carries no project title.
        if (project == null || project.trim().isEmpty()) {
            project = resolveProjectTitle(entry.projectId);
        }

        // Project rows appear only for task entries with a known project.
        if (project != null && !project.trim().isEmpty() && !type.equalsIgnoreCase("B") && !projectId.equals("0")) {
            detailsBox.getChildren().add(createDetailRow(
                    Localization.getValue("Project") != null ? Localization.getValue("Project") : "Project",
                    project
            ));
        }

        // Time range
        String timeRange = TIME_FORMATTER_SHORT.format(entry.startDateTime) + " – " + TIME_FORMATTER_SHORT.format(entry.endDateTime);
        detailsBox.getChildren().add(createDetailRow(
                Localization.getValue("Time") != null ? Localization.getValue("Time") : "Time",
                timeRange
        ));

        // Duration
        long totalSeconds = entry.duration != null ? entry.duration.getSeconds() : 0;
        // Example: 3725 s shows as 1h 2m with seconds dropped; 45 s shows as 45s; 3600 s shows as
        // 1h 0m.
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        String durText = "";
        if (hours > 0) {
            durText += hours + (Localization.getValue("h") != null ? Localization.getValue("h") : "h") + " ";
        }
        if (minutes > 0 || hours > 0) {
            durText += minutes + (Localization.getValue("m") != null ? Localization.getValue("m") : "m");
        } else {
            durText += seconds + (Localization.getValue("s") != null ? Localization.getValue("s") : "s");
        }
        detailsBox.getChildren().add(createDetailRow(
                Localization.getValue("Duration") != null ? Localization.getValue("Duration") : "Duration",
                durText
        ));

        // Notes / Description
        if (entry.description != null && !entry.description.trim().isEmpty()) {
            detailsBox.getChildren().add(createDetailRow(
                    Localization.getValue("Notes") != null ? Localization.getValue("Notes") : "Notes",
                    entry.description.trim()
            ));
        }

        card.getChildren().addAll(header, divider, detailsBox);
        customInfoPopup.getContent().add(card);

        // Estimated popup size, used to keep the popup inside the visible window
        double cardWidth = 300.0;
        double cardHeight = 120.0;

        try {
            Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
            // The popup is not shown when the anchor is not on screen.
            if (bounds == null) {
                return;
            }

            double targetX = bounds.getMinX();
            double targetY = bounds.getMaxY() + 6.0;

            if (anchor.getScene() != null && anchor.getScene().getWindow() != null) {
                javafx.stage.Window window = anchor.getScene().getWindow();
                javafx.scene.Parent sceneRoot = anchor.getScene().getRoot();
                // The window's shadow padding is left out so the card stays in the visible area.
                double pad = com.valleRen.metaData.AppFunctions.getShadowPadding(sceneRoot);

                // Horizontal limits for the card's left edge, leaving 12 px at each side.
                double visibleMinX = window.getX() + pad + 12;
                double visibleMaxX = window.getX() + window.getWidth() - pad - cardWidth - 12;

                // Shift left to stay within right border
                if (targetX > visibleMaxX) {
                    targetX = visibleMaxX;
                }
                // Prevent going left of the left edge
                if (targetX < visibleMinX) {
                    targetX = visibleMinX;
                }

                // Example: with the window bottom at 800, padding 10 and the 120 px card, any
                // target below 658 moves the card above the anchor instead.
                double visibleMaxY = window.getY() + window.getHeight() - pad - cardHeight - 12;
                if (targetY > visibleMaxY) {
                    // Flip top if no room below
                    targetY = bounds.getMinY() - cardHeight - 6;
                }
            }

            // Errors while placing the popup are logged and the popup is not shown.
            customInfoPopup.show(anchor, targetX, targetY);

        } catch (Exception e) {
            LGR.error("Error showing timesheet entry popup: " + e.getMessage());
        }
    }


    /**
     * Fixed 62 px label column and a wrapping value of up to 215 px, sized to fit inside the 300
     * px card.
     */
    private javafx.scene.layout.HBox createDetailRow(String labelText, String valueText) {
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(6);
        row.setAlignment(Pos.TOP_LEFT);

        Label lbLabel = new Label(labelText + ":");
        lbLabel.setMinWidth(62);
        lbLabel.setPrefWidth(62);
        lbLabel.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 11.5px; -fx-text-fill: #8c8da6; -fx-font-weight: 600;");

        Label lbValue = new Label(valueText);
        lbValue.setWrapText(true);
        lbValue.setMaxWidth(215);
        lbValue.setStyle("-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; -fx-font-size: 12px; -fx-text-fill: #2e2f48; -fx-font-weight: 600;");
        javafx.scene.layout.HBox.setHgrow(lbValue, Priority.ALWAYS);

        row.getChildren().addAll(lbLabel, lbValue);
        return row;
    }





    // Resolve the display title of a project from the local DB, cached per project id.
    // Returns an empty string when the title cannot be found.
    private String resolveProjectTitle(String projectId) {
        // Null, blank and "0" IDs have no title to look up.
        if (projectId == null || projectId.equals("0") || projectId.trim().isEmpty()) {
            return "";
        }
        // Only found titles are cached; a miss is queried again next time.
        if (projectTitleCache.containsKey(projectId)) {
            return projectTitleCache.get(projectId);
        }
        try {
            // Scoped to the selected company, since ids may repeat across companies.
            String sql = "SELECT project_title FROM project_log WHERE project_id = ? AND company_id = ?";
            String[] params = { projectId, String.valueOf(UserModel.getInstance().getSelectedCompanyId()) };

            JSONArray rows = com.valleRen.localDB.DBCache.getInstance().executeQuery(sql, params);
            if (rows == null || rows.isEmpty()) {
                return "";
            }

            JSONObject obj = (JSONObject) rows.get(0);
            if (obj.get("project_title") == null) {
                return "";
            }
            String title = obj.get("project_title").toString().trim();
            projectTitleCache.put(projectId, title);
            return title;
        } catch (Exception e) {
            LGR.error("Error resolving project title for " + projectId + ": " + e.getMessage());
            return "";
        }
    }


    // Resolve the display title of an activity from the local DB, cached per id.
    // The id is matched against both activity_id and user_activity_id.
    private String resolveActivityTitle(String idToLookup) {
        // Null, blank and "0" IDs have no title to look up.
        if (idToLookup == null || idToLookup.equals("0") || idToLookup.trim().isEmpty()) {
            return "";
        }
        // Only found titles are cached; a miss is queried again next time.
        if (activityTitleCache.containsKey(idToLookup)) {
            return activityTitleCache.get(idToLookup);
        }
        try {
            String sql = "SELECT title FROM activity_log " +
                    "WHERE (activity_id = ? OR user_activity_id = ?) AND company_id = ?";
            // The same id is bound twice so it can match either column.
            String[] params = { idToLookup, idToLookup,
                    String.valueOf(UserModel.getInstance().getSelectedCompanyId()) };

            JSONArray rows = com.valleRen.localDB.DBCache.getInstance().executeQuery(sql, params);
            if (rows == null || rows.isEmpty()) {
                return "";
            }

            JSONObject obj = (JSONObject) rows.get(0);
            if (obj.get("title") == null) {
                return "";
            }
            String title = obj.get("title").toString().trim();
            activityTitleCache.put(idToLookup, title);
            return title;
        } catch (Exception e) {
            LGR.error("Error resolving activity title for " + idToLookup + ": " + e.getMessage());
            return "";
        }
    }



    // Method to calculate total selected time
    private void calculateSelectedTime() {
        // Adds whole hours and leftover minutes per slot, then carries minutes into hours.
        // Example: three 30-minute slots give 0 h and 90 m, shown as 1h 30m.
        int totalSelectedHours = 0;
        int totalSelectedMinutes = 0;

        // Iterate through selectedTimeList to calculate the total selected hours and
        // minutes
        for (Map.Entry<LocalDateTime, LocalDateTime> entry : selectedTimeList.entrySet()) {
            LocalDateTime startTime = entry.getKey();
            LocalDateTime endTime = entry.getValue();

            // Calculate duration between start and end times in minutes
            long durationInMinutes = Duration.between(startTime, endTime).toMinutes();

            // Add the duration in hours and minutes to the totals
            totalSelectedHours += durationInMinutes / 60; // Get the hours component
            totalSelectedMinutes += durationInMinutes % 60; // Get the remaining minutes
        }

        // Handle cases where total minutes exceed 60
        totalSelectedHours += totalSelectedMinutes / 60;
        totalSelectedMinutes %= 60;

        // Print the total selected time
        System.out.println("Total Selected Hours: " + totalSelectedHours);
        System.out.println("Total Selected Minutes: " + totalSelectedMinutes);

        // Update the UI label with the calculated total selected time
        lbSelectedTime.setText(totalSelectedHours + Localization.getValue("h") + " " + totalSelectedMinutes + Localization.getValue("m"));
    }



    // Method to set the interval combo box
    private void setIntervelToComboBox() {

        // Set view order and popup offsets
        cmbTimeInterval.setViewOrder(-10);
        // Draws the interval dropdown above neighbouring nodes and offsets its popup slightly up
        // and left.
        cmbTimeInterval.setPopupOffsetX(-10);
        cmbTimeInterval.setPopupOffsetY(-4);
        AppFunctions.setMFXcomboboxoriantaion(cmbTimeInterval);

        // Listen for showing state changes and adjust popup position if needed
        cmbTimeInterval.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            if (isShowing) {
                Platform.runLater(() -> {
                    try {
                        // Access the popup via reflection and bring it to the front
                        Skin<?> skinTemp = cmbTimeInterval.getSkin();
                        if (skinTemp instanceof MFXComboBoxSkin<?>) {
                            MFXComboBoxSkin<?> skin = (MFXComboBoxSkin<?>) skinTemp;
                            // The skin's private popup field is read by reflection to reposition
                            // the list and bring it to the front; if the skin or field differs,
                            // the exception is swallowed and the popup stays as it opened.
                            Field popupField = MFXComboBoxSkin.class.getDeclaredField("popup");
                            popupField.setAccessible(true); // Allow accessing private field
                            Object popupObj = popupField.get(skin);
                            if (popupObj instanceof MFXPopup) {
                                MFXPopup popup = (MFXPopup) popupObj;
                                MFXPopup.fixPosition(popup, true); // Adjust popup position
                                AppFunctions.bringWindowToFront(popup); // Bring popup to front
                                popup.requestFocus(); // Ensure it has focus
                            }
                        }
                    } catch (Exception e) {
                        // Ignored: the popup is left as it is
                    }
                });
            }
        });

        // Add items to the combo box
        cmbTimeInterval.getItems().add("60 mins");
        // These labels must match the cases in setTimeSheetView; the first is selected by default.
        cmbTimeInterval.getItems().add("30 mins");
        cmbTimeInterval.getItems().add("15 mins");
        cmbTimeInterval.getItems().add("10 mins");
        cmbTimeInterval.getItems().add("5 mins");

        // Select the first item by default
        cmbTimeInterval.getSelectionModel().selectFirst();
    }



    /**
     * Exactly one of the slot pane and break pane is visible afterwards.
     */
    private void setFxmlShow(boolean isBreakShow) {

        if (isBreakShow) {
            paneProjectCourses.setVisible(false);
            paneBreak.setVisible(true);
        } else {
            paneProjectCourses.setVisible(true);
            paneBreak.setVisible(false);
        }
    }


    // Method to calculate the new time interval based on the old time interval and
    // zoom factor
    private double calculateNewTimeInterval(double oldTimeInterval, double zoomFactor) {
        // Calculate the new time interval by dividing the old time interval by the zoom
        // factor
        double newTimeInterval = oldTimeInterval / zoomFactor;

        // Define the minimum time interval
        double minTimeInterval = 300;

        // Ensure that the new time interval is not below the minimum value
        return Math.max(newTimeInterval, minTimeInterval);
    }


    /**
     * Returns the old tab label to its plain style class and hides its underline, then gives the
     * new label the active class, an inline theme colour and bold weight, and shows its underline.
     */
    private void setSelectedPane(Label lbSelected, AnchorPane paneSelected) {

        // Reset the previous selected label style
        if (prevsSelectedLabel != null) {
            // The inline style is cleared so neither the active colour nor a hover tint sticks to
            // the old tab.
            prevsSelectedLabel.setStyle(null);
            prevsSelectedLabel.getStyleClass().remove("ts_tab_label_active");
            if (!prevsSelectedLabel.getStyleClass().contains("ts_tab_label")) {
                prevsSelectedLabel.getStyleClass().add("ts_tab_label");
            }
            if (prevsSelectedPane != null) {
                prevsSelectedPane.setVisible(false);
            }
        }

        // Set the new selected label style
        if (lbSelected != null) {
            if (!lbSelected.getStyleClass().contains("ts_tab_label_active")) {
                lbSelected.getStyleClass().add("ts_tab_label_active");
            }
            String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                    ? ThemeHandler.THIRD_COLOR
                    : "#2892FD";
            lbSelected.setStyle("-fx-text-fill: " + thirdColor + "; -fx-font-weight: 700;");
        }

        // Show the selected pane
        if (paneSelected != null) {
            paneSelected.setVisible(true);
        }

        // Update the previous selected elements
        prevsSelectedLabel = lbSelected;
        prevsSelectedPane = paneSelected;
    }


    /**
     * Tints an inactive tab on hover and clears the tint on exit; the active tab keeps its style.
     * The same handlers go on the container, whose click handler is replaced by one that runs the
     * label's handler, so both react alike.
     */
    private void setupTimeSheetTabHover(Label label, VBox container, SelectedTab tab) {
        if (label == null) return;

        Runnable onEnter = () -> {
            if (selectedTab != tab) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2892FD";
                label.setStyle("-fx-text-fill: " + thirdColor + ";");
            }
        };

        Runnable onExit = () -> {
            if (selectedTab != tab) {
                label.setStyle(null);
            }
        };

        label.setCursor(javafx.scene.Cursor.HAND);
        label.setOnMouseEntered(e -> onEnter.run());
        label.setOnMouseExited(e -> onExit.run());

        if (container != null) {
            container.setCursor(javafx.scene.Cursor.HAND);
            container.setOnMouseEntered(e -> onEnter.run());
            container.setOnMouseExited(e -> onExit.run());
            // Clicks on the container run the label's click handler.
            container.setOnMouseClicked(e -> {
                // Runs whatever click handler the label has at click time.
                if (label.getOnMouseClicked() != null) {
                    label.getOnMouseClicked().handle(e);
                }
            });
        }
    }


    /**
     * Re-applies the theme colour later on the FX thread to the active tab label, both banner
     * icons and the calendar icons of both pickers.
     */
    public void refreshTheme() {
        Platform.runLater(() -> {
            String thirdColor = com.valleRen.metaData.AppFunctions.getEffectiveThirdColor();
            if (prevsSelectedLabel != null) {
                prevsSelectedLabel.setStyle("-fx-text-fill: " + thirdColor + "; -fx-font-weight: 700;");
            }
            if (ivModeBannerIcon != null) {
                ivModeBannerIcon.setImage(SvgCreator.renderWithBatik(
                        String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" " +
                                "fill=\"none\" stroke=\"%s\" stroke-width=\"1.9\" " +
                                "stroke-linecap=\"round\" stroke-linejoin=\"round\">" +
                                "<circle cx=\"12\" cy=\"12\" r=\"8.4\"/>" +
                                "<circle cx=\"12\" cy=\"12\" r=\"3\"/>" +
                                "<path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/>" +
                                "</svg>",
                                thirdColor),
                        16.0, 16.0));
            }
            if (ivBreakModeBannerIcon != null) {
                ivBreakModeBannerIcon.setImage(SvgCreator.renderWithBatik(
                        String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" " +
                                "fill=\"none\" stroke=\"%s\" stroke-width=\"1.9\" " +
                                "stroke-linecap=\"round\" stroke-linejoin=\"round\">" +
                                "<circle cx=\"12\" cy=\"12\" r=\"8.4\"/>" +
                                "<circle cx=\"12\" cy=\"12\" r=\"3\"/>" +
                                "<path d=\"M12 3.6v3M12 17.4v3M3.6 12h3M17.4 12h3\"/>" +
                                "</svg>",
                                thirdColor),
                        16.0, 16.0));
            }
            if (timeSheetProjectDatePicker != null) {
                AppFunctions.applyOutlinedCalendarIcon(timeSheetProjectDatePicker);
            }
            if (timeSheetBreakDatePicker != null) {
                AppFunctions.applyOutlinedCalendarIcon(timeSheetBreakDatePicker);
            }
        });
    }


    // When no projects are cached locally, fetches them from the API (if online)
    // and syncs them into the local DB before filling the dropdown.
    public void checkAndLoadProjectsToComboBox() {
        // Called on the sync thread at startup.
        boolean isProjectExists = DBCache.getInstance().isProjectsExistsInLocalDb();

        // When no projects are stored and the device is offline, or an error occurs, the dropdown
        // is left unfilled.
        if (!isProjectExists) {
            try {
                if (TTHApi.pingInternet()) {
                    String userId = String.valueOf(UserModel.getInstance().getUserId());
                    String companyId = String.valueOf(UserModel.getInstance().getSelectedCompanyId());
                    DBCache.getInstance().getCommaSeparatedTaskIds(userId, companyId);
                    JSONObject userProjectsAndActivities = TTHApi.getInstance().getUserProjectsAndActivities(userId,
                            companyId);

                    DBCache.getInstance().syncProjectsAndActivities(userId, companyId, userProjectsAndActivities);
                    loadProjectsToComBox();
                }
            } catch (Exception ex) {
                // Silently catch errors
            }
        } else {
            // FX widget mutations inside loadProjectsToComBox self-marshal to the FX
            // thread; the caller decides which thread to invoke from.
            loadProjectsToComBox();
        }

    }


    // If called off the FX thread, re-dispatches itself via Platform.runLater so
    // every widget mutation below runs on the FX thread.
    public void loadProjectsToComBox() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::loadProjectsToComBox);
            return;
        }
        // Replacing the items and selecting the sentinel fire value events that the raised depth
        // suppresses; the depth drops later on the FX thread.
        beginDropdownUpdate();
        try {
            ObservableList<ProjectModel> projectsList = ProjectModel.getProjectsFromLocalDB();
            if (CompanySettings.allowTimeTracking()) {
                // The sentinel is inserted first so it heads the list.
                projectsList.add(0, ALL_PROJECTS_MODEL);
            }

            cmbProjects.setConverter(new StringConverter<ProjectModel>() {
                @Override
                public String toString(ProjectModel project) {
                    return project == null ? "" : project.getProjectTitle();
                }

                @Override
                public ProjectModel fromString(String string) {
                    return null;
                }
            });
            // The old items are cleared before the new list takes their place.
            cmbProjects.getItems().clear();
            cmbProjects.setItems(projectsList);

            // When time tracking is allowed by company settings, default to the
            // "All Projects" sentinel. Otherwise leave the dropdown unselected.
            if (CompanySettings.allowTimeTracking()) {
                cmbProjects.getSelectionModel().selectItem(ALL_PROJECTS_MODEL);
                selectedProjectModel = ALL_PROJECTS_MODEL;
            }

            AppFunctions.setMFXcomboboxoriantaion(cmbProjects);
            AppFunctions.setMFXcomboboxoriantaion(cmbTask);
            // The task list follows for whichever project is now selected.
            loadSelectedProjectTasks(true);
        } finally {
            Platform.runLater(this::endDropdownUpdate);
        }
    }


    /**
     * Applied later on the FX thread, so when calls overlap the last one decides. When disabled,
     * the tooltip asking for a project goes on the surrounding pane, since a disabled control
     * receives no mouse events.
     */
    private void setTaskDropdownDisabled(boolean disabled) {
        Platform.runLater(() -> {
            cmbTask.setDisable(disabled);
            if (disabled) {
                paneTaskDropdown.setCursor(Cursor.DEFAULT);
                if (taskTooltip == null) {
                    taskTooltip = new Tooltip(Localization.getValue("Select Project First"));
                    taskTooltip.setStyle("-fx-font-size: 12px;");
                }
                // Installing the same tooltip instance again is harmless.
                Tooltip.install(paneTaskDropdown, taskTooltip);
            } else {
                paneTaskDropdown.setCursor(Cursor.HAND);
                if (taskTooltip != null) {
                    Tooltip.uninstall(paneTaskDropdown, taskTooltip);
                }
            }
        });
    }


    /**
     * Footer hint, one of:
     *
     *  - Auto-tracking on (CompanySettings.allowTimeTracking()): read-only message.
     *  - No slots selected: prompt to select time slots.
     *  - Slots selected without a real task: prompt for either a task (project tab)
     *    or a course (courses tab) depending on selectedTab.
     *  - Slots selected with a task: "{N} slots selected · {Task title}".
     */
    public void updateFooterHint() {
        if (lbFooterHint == null) return;
        if (CompanySettings.allowTimeTracking()) {
            lbFooterHint.setText(Localization.getValue("Auto-tracking is on — this timesheet shows tracked time and cannot be edited."));
            lbFooterHint.setVisible(true);
            lbFooterHint.setManaged(true);
            return;
        }
        lbFooterHint.setVisible(true);
        lbFooterHint.setManaged(true);
        if (selectedTimeList == null || selectedTimeList.isEmpty()) {
            lbFooterHint.setText(Localization.getValue("Select one or more time slots to log time."));
            return;
        }
        if (selectedActivityModel == null
                || selectedActivityModel.equals(ALL_TASKS_MODEL)
                || selectedActivityModel.equals(ALL_COURSES_MODEL)) {
            if (selectedTab == SelectedTab.COURSES) {
                lbFooterHint.setText(Localization.getValue("Choose a course to log this time against."));
            } else {
                lbFooterHint.setText(Localization.getValue("Choose a task to log this time against."));
            }
            return;
        }
        // Example: two slots against a task titled Design read "2 slots selected · Design".
        int slotCount = selectedTimeList.size();
        String slotNoun = slotCount == 1
                ? Localization.getValue("slot")
                : Localization.getValue("slots");
        lbFooterHint.setText(
                slotCount + " " + slotNoun + " " + Localization.getValue("selected")
                        + " · "
                        + selectedActivityModel.getTitle());
    }


    // Enables or disables the submit and clear buttons, then refreshes the footer hint.
    private void isValidate() {
        // A sentinel or null counts as no task.
        boolean hasTask = selectedActivityModel != null
                && !selectedActivityModel.equals(ALL_TASKS_MODEL)
                && !selectedActivityModel.equals(ALL_COURSES_MODEL);
        boolean hasSlots = selectedTimeList != null && !selectedTimeList.isEmpty();

        // Submit needs a real task and at least one slot.
        if (btnSunbmitTime != null) {
            btnSunbmitTime.setDisable(!(hasTask && hasSlots));
        }
        // Clear action is only meaningful when there is something to discard.
        if (btnClearSelection != null) {
            btnClearSelection.setDisable(!hasSlots);
        }
        updateFooterHint();
    }


    // Method to load tasks to the combo box
    public void loadTasksToComBox(ObservableList<ActivityModel> TaskList) {
        // If called off the FX thread, re-dispatch to the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> loadTasksToComBox(TaskList));
            return;
        }
        // Display-only converter again, since the item list is replaced below.
        cmbTask.setConverter(new StringConverter<ActivityModel>() {
            @Override
            public String toString(ActivityModel activityModel) {
                // Return the title of the activity model (or empty string if null).
                return activityModel == null ? "" : activityModel.getTitle();
            }

            @Override
            public ActivityModel fromString(String string) {
                // Not implemented: return null
                return null;
            }
        });

        cmbTask.getItems().clear();
        // The given list becomes the dropdown's backing list, so later adds to it, like a
        // sentinel, show in the dropdown.
        cmbTask.setItems(TaskList);
        AppFunctions.setMFXcomboboxoriantaion(cmbTask);
    }


    // Method to load tasks for a selected project
    public void loadSelectedProjectTasks(boolean isProject) {
        // If called off the FX thread, re-dispatch the whole body to the FX thread
        // before any widget mutation.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> loadSelectedProjectTasks(isProject));
            return;
        }
        // Loading items and setting selections fire value events that this depth suppresses.
        beginDropdownUpdate();
        try {
            ObservableList<ActivityModel> activityList = null;
            if (isProject) {
                // In auto-tracking mode a missing project is taken as All Projects, so the task
                // list is never left empty there.
                if (selectedProjectModel == null && CompanySettings.allowTimeTracking()) {
                    selectedProjectModel = ALL_PROJECTS_MODEL;
                    cmbProjects.getSelectionModel().selectItem(ALL_PROJECTS_MODEL);
                }
                if (selectedProjectModel != null) {
                    // "All Projects" — the task list holds only the "All Tasks" sentinel.
                    if (selectedProjectModel.equals(ALL_PROJECTS_MODEL)) {
                        activityList = FXCollections.observableArrayList();
                        if (CompanySettings.allowTimeTracking()) {
                            activityList.add(ALL_TASKS_MODEL);
                        }
                    } else {
                        try {
                            // A project id that is not a whole number logs an error and gives an
                            // empty list.
                            activityList = ActivityModel.getActivities(Integer.parseInt(selectedProjectModel.getProjectId()));
                        } catch (Exception e) {
                            LGR.error("Error parsing projectId for activities: " + selectedProjectModel.getProjectId(), e);
                            activityList = FXCollections.observableArrayList();
                        }
                        if (CompanySettings.allowTimeTracking()) {
                            activityList.add(0, ALL_TASKS_MODEL);
                        }
                    }
                    loadTasksToComBox(activityList);
                    if (CompanySettings.allowTimeTracking()) {
                        cmbTask.getSelectionModel().selectItem(ALL_TASKS_MODEL);
                        selectedActivityModel = ALL_TASKS_MODEL;
                    } else {
                        cmbTask.getSelectionModel().clearSelection();
                        selectedActivityModel = null;
                    }
                } else {
                    activityList = FXCollections.observableArrayList();
                    activityList.clear();
                    // No project selected: empty the task dropdown and disable it.
                    cmbTask.getItems().clear();
                    cmbTask.getSelectionModel().clearSelection();
                    selectedActivityModel = null;
                    setTaskDropdownDisabled(true);
                }
            } else {
                // Courses tab — activities without a project.
                activityList = ActivityModel.getActivities(0);
                // The course sentinel goes first, as the project sentinels do.
                if (CompanySettings.allowTimeTracking()) {
                    activityList.add(0, ALL_COURSES_MODEL);
                }
                loadTasksToComBox(activityList);
                if (CompanySettings.allowTimeTracking()) {
                    cmbTask.getSelectionModel().selectItem(ALL_COURSES_MODEL);
                    selectedActivityModel = ALL_COURSES_MODEL;
                } else {
                    cmbTask.getSelectionModel().clearSelection();
                    selectedActivityModel = null;
                }
            }
        } finally {
            // End the dropdown update on the next pulse.
            Platform.runLater(this::endDropdownUpdate);
        }
    }


    /**
     * Applies a selection another screen left in AppData.timeSheetPendingActivity. The field is
     * cleared before acting so each request runs once. An id of "Break" opens the break tab; a
     * course opens the course tab and selects the course matched by activity id or title; a task
     * opens its project and task the same way. The day is reloaded afterwards.
     */
    public void handlePendingActivitySelection() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::handlePendingActivitySelection);
            return;
        }

        if (com.valleRen.metaData.AppData.timeSheetPendingActivity == null) {
            return;
        }

        // Fast-path for "Break" special case
        if (com.valleRen.metaData.AppData.timeSheetPendingActivity.getId() != null &&
                com.valleRen.metaData.AppData.timeSheetPendingActivity.getId().equals("Break")) {
            // Break requests need no dropdown work, so they reload and return early.
            com.valleRen.metaData.AppData.timeSheetPendingActivity = null;
            LGR.info("Switching to BREAK tab via pending activity");
            selectedTab = SelectedTab.BREAK;
            setSelectedPane(lblBreak, paneSelectedBreak);
            setFxmlShow(true);
            loadDataFromLocalDb();
            return;
        }

        ActivityModel pending = com.valleRen.metaData.AppData.timeSheetPendingActivity;
        // Cleared before any work so a failure below does not repeat the request.
        com.valleRen.metaData.AppData.timeSheetPendingActivity = null;
        LGR.info("Handling pending activity selection: " + pending.getTitle() +
                " (Project ID: " + pending.getProjectId() + ", Task ID: " + pending.getActivityId() + ", isCourse: " + pending.isCourse() + ")");

        // Begin the dropdown update during programmatic selection
        beginDropdownUpdate();
        try {
            if (pending.isCourse()) {
                LGR.info("Handling pending Course selection: " + pending.getTitle());

                // Switch to Courses tab
                selectedTab = SelectedTab.COURSES;
                setSelectedPane(lblCourse, paneSelectedCourses);
                setFxmlShow(false);
                setCourseOrProjectSelectionView(true); // Courses mode

                // Load all courses
                ObservableList<ActivityModel> courses = ActivityModel.getActivities(0);
                // The course sentinel is added only in auto-tracking mode, as in
                // loadSelectedProjectTasks.
                if (CompanySettings.allowTimeTracking()){
                    courses.add(0, ALL_COURSES_MODEL);
                }
                
                // Load courses into the task dropdown
                loadTasksToComBox(courses);

                // Find and select the matching course by ID or title
                ActivityModel matchedCourse = null;
                for (ActivityModel course : courses) {
                    // First match wins, by id or by title ignoring case; the sentinels carry id -1
                    // and a localized title.
                    if (course.getActivityId() == pending.getActivityId() ||
                            (course.getTitle() != null && course.getTitle().equalsIgnoreCase(pending.getTitle()))) {
                        matchedCourse = course;
                        break;
                    }
                }

                if (matchedCourse != null) {
                    LGR.info("Found matching course: " + matchedCourse.getTitle());
                    cmbTask.getSelectionModel().selectItem(matchedCourse);
                    selectedActivityModel = matchedCourse;
                }

                // Enable task dropdown for courses
                setTaskDropdownDisabled(false);

            } else {
                LGR.info("Handling pending Project Task selection: " + pending.getTitle());

                // Switch to Projects tab
                selectedTab = SelectedTab.PROJECT;
                setSelectedPane(lblProjects, paneSelectedProjecets);
                setFxmlShow(false);
                setCourseOrProjectSelectionView(false); // Projects mode

                // Load all projects
                ObservableList<ProjectModel> projectsList = ProjectModel.getProjectsFromLocalDB();
                if (CompanySettings.allowTimeTracking()){
                    projectsList.add(0, ALL_PROJECTS_MODEL);
                }
                
                // 1. Set items directly
                cmbProjects.getItems().clear();
                // Projects are set directly rather than through loadProjectsToComBox.
                cmbProjects.setItems(projectsList);

                // 2. Extract matching project by ID
                ProjectModel matchedProject = null;
                String pendingProjId = String.valueOf(pending.getProjectId());
                for (ProjectModel project : projectsList) {
                    // The sentinel is skipped and projects are matched on id text.
                    if (!project.equals(ALL_PROJECTS_MODEL) && project.getProjectId() != null && project.getProjectId().equals(pendingProjId)) {
                        matchedProject = project;
                        break;
                    }
                }

                if (matchedProject != null) {
                    LGR.info("Matched project: " + matchedProject.getProjectTitle());
                    // Step 1: Select project
                    cmbProjects.getSelectionModel().selectItem(matchedProject);
                    
                    // Keep the requested project selected
                    selectedProjectModel = matchedProject; 


                    // Step 2: Enable task dropdown
                    setTaskDropdownDisabled(false);

                    // Step 3: Load and set tasks for the matched project
                    ObservableList<ActivityModel> tasks = ActivityModel.getActivities(Integer.parseInt(matchedProject.getProjectId()));
                    // The sentinel heads the task list only in auto-tracking mode.
                    if (CompanySettings.allowTimeTracking()){
                        tasks.add(0, ALL_TASKS_MODEL);
                    }
                    loadTasksToComBox(tasks);

                    // Step 4: Find and select the specific task
                    ActivityModel matchedTask = null;
                    for (ActivityModel task : tasks) {
                        // Same first-match rule as for courses.
                        if (task.getActivityId() == pending.getActivityId() ||
                                (task.getTitle() != null && task.getTitle().equalsIgnoreCase(pending.getTitle()))) {
                            matchedTask = task;
                            break;
                        }
                    }

                    if (matchedTask != null) {
                        LGR.info("Matched task: " + matchedTask.getTitle());
                        cmbTask.getSelectionModel().selectItem(matchedTask);
                        selectedActivityModel = matchedTask;
                    }
                }
            }
        } finally {
            // 🔹 ALWAYS END DROPDOWN UPDATE
            endDropdownUpdate();
        }

        // 🔹 Load fresh data using the selected dates/filters
        loadDataFromLocalDb();

        // 🔹 Update UI state
        isValidate();
    }


    /**
     * Prefers the dropdown value, then the field; nothing selected counts as all, so the filters
     * stay open.
     */
    private boolean isAllProjectsSelected() {
        ProjectModel p = cmbProjects.getValue();
        if (p == null) p = selectedProjectModel;
        if (p == null) return true;
        return p.equals(ALL_PROJECTS_MODEL) || "-1".equals(p.getProjectId());
    }


    /**
     * Same rule for tasks and courses: nothing selected, either sentinel or id -1 means no task
     * filter.
     */
    private boolean isAllTasksSelected() {
        ActivityModel a = cmbTask.getValue();
        if (a == null) a = selectedActivityModel;
        if (a == null) return true;
        return a.equals(ALL_TASKS_MODEL) || a.equals(ALL_COURSES_MODEL) || a.getActivityId() == -1;
    }


    /**
     * Adds wheel and click-drag scrolling to a day strip. A wheel notch moves a fixed 28 px: with
     * 1000 px of content in a 600 px viewport that is 28/400 = 0.07 of the scroll range. With
     * nothing to scroll it nudges by 0.02.
     */
    private void setupWeekDaysScrollPane(ScrollPane sp, HBox hb) {
        if (sp == null || hb == null) return;
        // Mouse wheel handler for scrolling past visible days
        sp.setOnScroll(event -> {
            // Vertical wheel movement is used when present, otherwise horizontal.
            double delta = event.getDeltaY() != 0 ? event.getDeltaY() : event.getDeltaX();
            if (delta == 0) return;

            double contentWidth = hb.getWidth();
            double viewportWidth = sp.getViewportBounds().getWidth();
            double scrollableWidth = contentWidth - viewportWidth;

            // Fixed number of pixels to scroll per wheel notch
            double pixelStep = (delta > 0) ? -28.0 : 28.0;
            // Hvalue is a 0 to 1 fraction of the scrollable width, so pixels are divided by that
            // width and the result clamped.
            if (scrollableWidth > 0) {
                double newH = sp.getHvalue() + (pixelStep / scrollableWidth);
                sp.setHvalue(Math.max(0, Math.min(1, newH)));
            } else {
                // Fallback nudge for when the content does not exceed the viewport.
                double speed = 0.02;
                double targetH = sp.getHvalue() - (delta > 0 ? speed : -speed);
                sp.setHvalue(Math.max(0, Math.min(1, targetH)));
            }
            event.consume();
        });

        // One-element arrays let the handlers share mutable state.
        double[] dragStart = new double[2];
        boolean[] isDragging = new boolean[1];

        sp.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> {
            dragStart[0] = event.getSceneX();
            dragStart[1] = sp.getHvalue();
            isDragging[0] = false;
        });

        sp.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, event -> {
            double deltaX = event.getSceneX() - dragStart[0];
            // A drag starts only after 5 px of movement, so small jitter still counts as a click
            // on a day.
            if (Math.abs(deltaX) > 5) {
                isDragging[0] = true;
            }
            if (isDragging[0]) {
                double contentWidth = hb.getWidth();
                double viewportWidth = sp.getViewportBounds().getWidth();
                double scrollableWidth = contentWidth - viewportWidth;
                if (scrollableWidth > 0) {
                    double newH = dragStart[1] - (deltaX / scrollableWidth);
                    sp.setHvalue(Math.max(0, Math.min(1, newH)));
                }
                // A consumed drag event does not reach the buttons underneath.
                event.consume();
            }
        });

        sp.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_RELEASED, event -> {
            if (isDragging[0]) {
                event.consume();
                // The flag is cleared later on the FX thread, so the click filter that follows the
                // release still sees it and swallows the click.
                Platform.runLater(() -> isDragging[0] = false);
            }
        });

        sp.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_CLICKED, event -> {
            if (isDragging[0]) {
                event.consume();
                // Swallows the click that ends a drag, so dragging does not select a day.
                isDragging[0] = false;
            }
        });
    }


    /**
     * Renders the custom horizontal week day buttons for the project and break strips,
     * from today back to the company's timesheet limit (7 days when no limit is set).
     */
    public void updateWeekDayStrip() {
        // Example: with the default limit of 7 the strip shows 8 days, today and the seven before
        // it.
        Runnable r = () -> {
            LocalDate today = com.valleRen.apis.TimeZoneUtils.getInstance().getCurrentCompanyDateTime().toLocalDate();
            int limitDays = com.valleRen.models.CompanySettings.userTimeSheetLimit > 0 ? com.valleRen.models.CompanySettings.userTimeSheetLimit : 7;
            LocalDate earliestDate = today.minusDays(limitDays);

            renderSingleWeekDayStrip(hboxWeekDays, scrollPaneWeekDays, lbWeekRange, timeSheetProjectDatePicker, earliestDate, today);
            renderSingleWeekDayStrip(hboxBreakWeekDays, scrollPaneBreakWeekDays, lbBreakWeekRange, timeSheetBreakDatePicker, earliestDate, today);
        };
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }


    /**
     * Reuses the existing buttons when their count and first and last dates still match, restyling
     * only those whose selection changed; otherwise it rebuilds every button. The range label is
     * rewritten each time.
     */
    private void renderSingleWeekDayStrip(HBox hboxDays, ScrollPane scrollPane, Label lbRange, MFXDatePicker datePicker, LocalDate earliestDate, LocalDate today) {
        if (hboxDays == null) return;

        LocalDate timelineStart = earliestDate;
        LocalDate timelineEnd = today;

        // Set the UI Label showing the overall valid fetch range
        if (lbRange != null) {
            java.time.format.DateTimeFormatter dtf = java.time.format.DateTimeFormatter.ofPattern("MMM dd, yyyy", java.util.Locale.ENGLISH);
            lbRange.setText(earliestDate.format(dtf) + " – " + today.format(dtf));
        }

        // Both ends are included, so a 7-day limit gives 8 days.
        int totalDays = (int) java.time.temporal.ChronoUnit.DAYS.between(timelineStart, timelineEnd) + 1;
        int selectedIndex = -1;

        // 1. Structural Check - check if we can reuse existing buttons
        ObservableList<Node> children = hboxDays.getChildren();
        // Checking count plus first and last dates detects a day rollover or limit change without
        // walking every button.
        boolean canReuse = children.size() == totalDays &&
                children.get(0) instanceof Button b0 && timelineStart.equals(b0.getUserData()) &&
                children.get(children.size() - 1) instanceof Button bLast && timelineEnd.equals(bLast.getUserData());

        if (canReuse) {
            for (int i = 0; i < totalDays; i++) {
                Node node = children.get(i);
                if (node instanceof Button dayBtn) {
                    LocalDate dayDate = (LocalDate) dayBtn.getUserData();
                    // Buttons store their date as user data, which is what identifies them here.
                    boolean isSelected = dayDate != null && dayDate.equals(currentCompanyDateTime);
                    boolean isFuture = dayDate != null && dayDate.isAfter(today);

                    if (isSelected) selectedIndex = i;

                    boolean hasActiveClass = dayBtn.getStyleClass().contains("ts_day_btn_active");
                    if (isSelected != hasActiveClass) {
                        if (isSelected) {
                            dayBtn.getStyleClass().remove("ts_day_btn");
                            if (!dayBtn.getStyleClass().contains("ts_day_btn_active"))
                                dayBtn.getStyleClass().add("ts_day_btn_active");
                        } else {
                            dayBtn.getStyleClass().remove("ts_day_btn_active");
                            if (!dayBtn.getStyleClass().contains("ts_day_btn"))
                                dayBtn.getStyleClass().add("ts_day_btn");
                        }
                        if (dayBtn.getGraphic() instanceof VBox vBoxDay && vBoxDay.getChildren().size() >= 2) {
                            Label lbDow = (Label) vBoxDay.getChildren().get(0);
                            Label lbNum = (Label) vBoxDay.getChildren().get(1);
                            if (isSelected) {
                                lbDow.setStyle("-fx-text-fill: rgba(255, 255, 255, 0.85) !important;");
                                lbNum.setStyle("-fx-text-fill: #ffffff !important;");
                            } else if (isFuture) {
                                lbDow.setStyle("-fx-text-fill: #c6c8db;");
                                lbNum.setStyle("-fx-text-fill: #c6c8db;");
                            } else {
                                lbDow.setStyle("-fx-text-fill: #9a9bb4;");
                                lbNum.setStyle("-fx-text-fill: #1b1a3d;");
                            }
                        }
                    }
                }
            }
        } else {
            // A full rebuild also drops the old click handlers.
            hboxDays.getChildren().clear();
            List<Node> newButtons = new java.util.ArrayList<>(totalDays);
            for (int i = 0; i < totalDays; i++) {
                LocalDate dayDate = timelineStart.plusDays(i);
                boolean isSelected = dayDate.equals(currentCompanyDateTime);
                boolean isFuture = dayDate.isAfter(today);
                if (isSelected) selectedIndex = i;

                Button dayBtn = new Button();
                // User data lets the reuse path read the date back.
                dayBtn.setUserData(dayDate);
                dayBtn.getStyleClass().add(isSelected ? "ts_day_btn_active" : "ts_day_btn");
                dayBtn.setCursor(isFuture ? javafx.scene.Cursor.DEFAULT : javafx.scene.Cursor.HAND);
                // Future days are disabled and show the default cursor.
                dayBtn.setDisable(isFuture);

                VBox vBoxDay = new VBox();
                vBoxDay.setAlignment(Pos.CENTER);
                vBoxDay.setSpacing(1);

                String dow = dayDate.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH).toUpperCase();
                Label lbDow = new Label(dow);
                lbDow.getStyleClass().add("ts_day_btn_dow");

                Label lbNum = new Label(String.valueOf(dayDate.getDayOfMonth()));
                lbNum.getStyleClass().add("ts_day_btn_num");

                if (isSelected) {
                    lbDow.setStyle("-fx-text-fill: rgba(255, 255, 255, 0.85) !important;");
                    lbNum.setStyle("-fx-text-fill: #ffffff !important;");
                } else if (isFuture) {
                    lbDow.setStyle("-fx-text-fill: #c6c8db;");
                    lbNum.setStyle("-fx-text-fill: #c6c8db;");
                } else {
                    lbDow.setStyle("-fx-text-fill: #9a9bb4;");
                    lbNum.setStyle("-fx-text-fill: #1b1a3d;");
                }

                vBoxDay.getChildren().addAll(lbDow, lbNum);
                dayBtn.setGraphic(vBoxDay);

                // Moves the shown day and pushes it into this strip's picker, whose listener
                // reloads the day.
                dayBtn.setOnAction(e -> {
                    if (!isFuture) {
                        currentCompanyDateTime = dayDate;
                        if (datePicker != null) {
                            datePicker.setValue(dayDate);
                        }
                        setArrowButtonValidation();
                    }
                });
                newButtons.add(dayBtn);
            }
            hboxDays.getChildren().setAll(newButtons);
        }

        // Scroll the pane horizontally so the selected date is nicely centered-ish
        if (scrollPane != null && selectedIndex >= 0) {
            final int finalIdx = selectedIndex;
            final int finalTotal = totalDays;
            if (finalTotal > 7) {
                // With more than 7 days the selected day is placed about fourth from the left.
                // Example: 8 days with today at index 7 gives (7-3)/(8-7) = 4, clamped to 1, the
                // far right.
                double hVal = (double) Math.max(0, finalIdx - 3) / Math.max(1, (finalTotal - 7));
                scrollPane.setHvalue(Math.max(0, Math.min(1, hVal)));
            }
        }
    }


    /**
     * Sums the day's entries into break, course (project id "0") and task totals, ignoring
     * negative lengths, and shows whole hours and minutes. Example: 5400 s shows as 1h 30m, and
     * leftover seconds are dropped.
     */
    public void updateSubheaderTotals() {
        if (lbTotTasks == null || lbTotCourses == null || lbTotBreaks == null) return;
        Runnable r = () -> {
            // Determine auto-tracking mode and toggle visibility of duration box
            if (hboxSelectedTimeContainer != null) {
                boolean isAutoTracking = com.valleRen.models.CompanySettings.allowTimeTracking();
                hboxSelectedTimeContainer.setVisible(!isAutoTracking);
                hboxSelectedTimeContainer.setManaged(!isAutoTracking);
            }

            long taskSec = 0;
            long courseSec = 0;
            long breakSec = 0;

            if (parsedEntries != null) {
                for (ParsedTimeSheetEntry entry : parsedEntries) {
                    if (entry == null) continue;
                    // Negative lengths count as zero.
                    long dur = (entry.duration != null) ? Math.max(0, entry.duration.getSeconds()) : 0;
                    if ("B".equalsIgnoreCase(entry.type)) {
                        breakSec += dur;
                    } else if ("0".equals(entry.projectId)) {
                        courseSec += dur;
                    } else {
                        // Default to tasks if it's explicitly a project id or any other type
                        taskSec += dur;
                    }
                }
            }

            long tH = taskSec / 3600;
            long tM = (taskSec % 3600) / 60;
            long cH = courseSec / 3600;
            long cM = (courseSec % 3600) / 60;
            long bH = breakSec / 3600;
            long bM = (breakSec % 3600) / 60;

            // Hours are not capped, so a total over 24 h shows as such.
            lbTotTasks.setText(tH + "h " + tM + "m");
            lbTotCourses.setText(cH + "h " + cM + "m");
            lbTotBreaks.setText(bH + "h " + bM + "m");
        };
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    /**
     * Puts the running tracker and break banners at the top of the centre column when they are
     * active, without adding a banner twice. Each is inserted at the top, and in one call the
     * break banner is inserted after the tracker, so it ends up above it.
     */
    public void attachRunningModulesIfActive() {

        if (vBoxCenter == null) return;

        if (AppData.isTrackerOnRunning && AppControllers.RunningTrackerModuleScreen != null) {

            if (!vBoxCenter.getChildren().contains(AppControllers.RunningTrackerModuleScreen)) {

                // Index 0 places the banner above the rest of the column.
                vBoxCenter.getChildren().add(0, AppControllers.RunningTrackerModuleScreen);
            }
        }

        if (BreakHandler.isBreakOnRunning && AppControllers.BreakTopModuleScreen != null) {

            if (!vBoxCenter.getChildren().contains(AppControllers.BreakTopModuleScreen)) {

                // Added after the tracker, so it sits above it when both are added together.
                vBoxCenter.getChildren().add(0, AppControllers.BreakTopModuleScreen);
            }
        }
    }

    /**
     * Removes all three banners from the centre column on the FX thread; removing a banner that is
     * not there does nothing.
     */
    public void removeTrackingFxml() {
        Runnable task = () -> {
            if (vBoxCenter == null) return;

            if (AppControllers.RunningTrackerModuleScreen != null) {
                vBoxCenter.getChildren().remove(AppControllers.RunningTrackerModuleScreen);
            }

            if (AppControllers.BreakTopModuleScreen != null) {
                vBoxCenter.getChildren().remove(AppControllers.BreakTopModuleScreen);
            }

            if (AppControllers.RunningBottomBreakModuleScreen != null){
                vBoxCenter.getChildren().remove(AppControllers.RunningBottomBreakModuleScreen);
            }
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
}
