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

public class TimeSheetMainScreenController implements Initializable {

    // --- Logger ---
    private static final Logger LGR = Logger.getLogger(TimeSheetMainScreenController.class);

    // --- FXML Components (Clock) ---
    @FXML
    public Label lbHour, lbMinutes, lbSec;
    @FXML
    public AnchorPane paneAssignAndConsume;
    public Label lbHoursConsume, lbMinuteConsume, lbSecConsume;
    @FXML
    public Label lbHoursRemaining, lbMinuteRemaining, lbSecRemaining;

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
    public VBox vBoxDougnutChart;
    // --- FXML Components Navigation ---
    @FXML
    private Button btnLeft, btnBreakLeft;
    @FXML
    private Button btnRight, btnBreakRight;
    // --- FXML Components Input ---
    @FXML
    private Button btnSunbmitTime, btnClearSelection;
    @FXML
    private MFXFilterComboBox<ProjectModel> cmbProjects;
    @FXML
    private MFXFilterComboBox<ActivityModel> cmbTask;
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
    @FXML
    private AnchorPane paneProjectCourses, paneBreak, paneDayCalanderView, paneSelectedBreak,
            paneSelectedCourses, paneSelectedProjecets;

    @FXML
    private MFXDatePicker timeSheetProjectDatePicker, timeSheetBreakDatePicker;

    @FXML
    private TextField txtDescription;

    // --- Root Container ---
    @FXML
    private VBox vBoxtimeSheet;

    @FXML
    private AnchorPane paneLoading;

    // --- Time sheet breaks ---
    @FXML
    public ListView<TimeSheetBreakModel> timeSheetBreakListView;

    private Label prevsSelectedLabel;
    private AnchorPane prevsSelectedPane;
    private ProjectModel selectedProjectModel;
    public LocalDate currentCompanyDateTime;
    private ActivityModel selectedActivityModel;
    // Nesting depth of dropdown updates in progress; non-zero means an update is running
    private int updatingDropdownDepth = 0;

    private void beginDropdownUpdate() {
        updatingDropdownDepth++;
    }

    private void endDropdownUpdate() {
        if (updatingDropdownDepth > 0) updatingDropdownDepth--;
    }

    private boolean isUpdatingDropdown() {
        return isInitializing || updatingDropdownDepth > 0;
    }

    private final AtomicBoolean isRenderPending = new AtomicBoolean(false);


    HashMap<LocalDateTime, LocalDateTime> selectedTimeList;

    private ObservableList<TimeSheetModel> timeSheetLogs;
    private SelectedTab selectedTab;


    private enum SelectedTab {
        PROJECT, COURSES, BREAK
    }

    private TimeSheetModel prvsShowedModel;
    private Tooltip taskTooltip;

    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final DateTimeFormatter TIME_INTERVAL_FORMATTER =
            DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);

    private static final DateTimeFormatter LB_DATE_FORMATTER =
            DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.ENGLISH);

    // Short time format, e.g. "7:05PM".
    private static final DateTimeFormatter TIME_FORMATTER_SHORT =
            DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH);
    private boolean isInitializing = true;


    private static final ProjectModel ALL_PROJECTS_MODEL = new ProjectModel(
            Localization.getValue("All Projects"), 0, "-1", 0, "-1");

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

    private List<Object> mapAlreadyAddedTitle;
    public String totalBreakTime;
    public String consumedBreakTime;
    long totalConsumedMillis = 0L;
    Duration TotalDurationConsumed = Duration.ZERO;
    public ObservableList<TimeSheetBreakModel> breakEntriesList;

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

        public ParsedTimeSheetEntry(JSONObject rawJsonObject, TimeSheetModel parentModel, String type,
                                    String projectId, String activityId, String courseId, String breakId,
                                    String logId, String taskName, String description,
                                    LocalDateTime startDateTime, LocalDateTime endDateTime, Duration duration) {
            this(rawJsonObject, parentModel, type, projectId, "", activityId, courseId, breakId,
                    logId, taskName, description, startDateTime, endDateTime, duration);
        }

        public ParsedTimeSheetEntry withNewTime(LocalDateTime newStart, LocalDateTime newEnd) {
            Duration newDuration = (newStart != null && newEnd != null) ? Duration.between(newStart, newEnd) : Duration.ZERO;

            JSONObject updatedJson = null;
            if (rawJsonObject != null) {
                updatedJson = new JSONObject();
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

    private List<ParsedTimeSheetEntry> parsedEntries = new ArrayList<>();
    private final AtomicBoolean isSyncing = new AtomicBoolean(false);
    private LocalDate lastSyncedDate = null;
    private long lastSyncTimeMs = 0L;
    private Popup customInfoPopup;
    private PauseTransition hidePopupTransition;

    private final Map<String, String> projectTitleCache = new ConcurrentHashMap<>();
    private final Map<String, String> activityTitleCache = new ConcurrentHashMap<>();

}
