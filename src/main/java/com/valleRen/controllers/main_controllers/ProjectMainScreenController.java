/*
 * Drives the task and course list screen: it swaps FXML children for MaterialFX combo box and date
 * pickers, loads activities through ActivityModel into one FilteredList shown by lvProjects, and
 * narrows it by title search or a status-and-date filter pane. configureScreenMode picks between
 * project mode, with Today's Tasks and All Tasks tabs and a project combo box, and course mode,
 * which loads course activities directly. The controller also hosts the break button and inserts
 * running tracker or break modules at the top and bottom of vBoxCenter. State is shared through
 * static fields of AppData, BreakHandler and AppControllers, and work started off the FX thread is
 * posted with Platform.runLater.
 */
package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.LiveDashboardHandler;
import com.valleRen.apis.TTHApi;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.listViewCell.TaskCell;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.ProjectModel;
import com.valleRen.models.UserModel;
import com.valleRen.tracker.WebAppTracking;

import io.github.palexdev.materialfx.controls.MFXDatePicker;
import io.github.palexdev.materialfx.controls.MFXFilterComboBox;
import io.github.palexdev.materialfx.controls.MFXPopup;
import io.github.palexdev.materialfx.enums.FloatMode;
import io.github.palexdev.materialfx.skins.MFXDatePickerSkin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Time;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.AnimationTimer;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Registers itself in AppControllers.ProjectMainScreenController during initialize; code holding
 * that slot can call public methods such as startTracker, startBreak, removeTrackerFxmls,
 * attachRunningModulesIfActive and refreshTheme.
 */
public class ProjectMainScreenController implements Initializable{
    @FXML
    public Button btnBreak;
    @FXML
    public Label lbDate,lbPast,lbPresent,lbFuture;
    @FXML
    public AnchorPane AnchorPaneDate,AnchorPanePast,AnchorPanePresent,AnchorPaneFuture;
    @FXML
    private AnchorPane DateUnderlineAnchorPane,PastUnderlineAnchorPane,PresentUnderlineAnchorPane,FutureUnderlineAnchorPane;
    public ImageView imgYesterday;
    @FXML private HBox btnRefresh;
    @FXML
    private Circle circleSelectedFilter;
    @FXML
    private ImageView ivBreak;
    @FXML
    private ImageView ivFilter;
    @FXML
    private ImageView ivRefresh;
    @FXML
    public ListView<ActivityModel> lvProjects;
    @FXML
    private AnchorPane mainPane;
    @FXML
    private AnchorPane paneFilterShow;
    @FXML
    public AnchorPane paneProjectSelect;
    @FXML
    private TextField tfSearch;
    @FXML
    public ImageView ivSelectProject;
    @FXML
    private VBox vBoxCenter;
    @FXML
    private HBox hBoxProject;
    @FXML
    private HBox hBoxCmbTitle;
    @FXML
    private HBox hBoxTopSelection;
    @FXML
    private Label lbProject, lbTodayTasks, lbAllTasks;
    @FXML
    private Button btnClearFilter,btnApplyFilter;
    @FXML
    private Label lbTableTileTask,lbImageSelectProject;
    @FXML
    private Label lbTask;
    @FXML private HBox hbDatePickers;
    @FXML
    Label lbCustomDateError;
    @FXML
    public HBox paneFilterInProgress,paneFilterPending,paneFilterBoth;
    @FXML
    public AnchorPane paneFilter;
    @FXML
    public AnchorPane apAllTasks, apTodayTasks;
    @FXML
    public Label lbFilterInProgress;
    @FXML
    public Label lbFilterPending;
    @FXML
    public ScrollPane labelsScrollpane;
    @FXML
    private VBox cardContainer;
    /**
     * Quick-filter label highlighted inside the open filter pane. It is only a draft: it takes
     * effect when Apply copies it into finalSelectedQuickFilter. Null means a custom date range,
     * or nothing, is chosen.
     */
    private Label selectedQuickFilter = null;
    /**
     * Quick-filter label last applied. Reopening the pane restores the draft from this value, so
     * clicks that were never applied are discarded. Null means either a custom range is applied or
     * no filter is active.
     */
    private Label finalSelectedQuickFilter = null;
    private String beforeQucikFilterHoverStyle;
    /**
     * Holds the applied custom range under the keys FromDate and ToDate. Both are set to null
     * whenever a quick filter is applied or the filter is cleared, so non-null values mean a
     * custom range is in effect.
     */
    private HashMap<String,LocalDate> finalSelectedQuickFilterMap= null;
    Logger LGR = Logger.getLogger(ProjectMainScreenController.class);
    /**
     * Epoch milliseconds that this class only reads. When above zero, course-flow log lines report
     * elapsed time from it; otherwise they fall back to the database query start time or to N/A.
     */
    public static long courseNavClickTime = 0;
    /**
     * Millisecond-precision pattern used only by getFormattedCurrentTime, whose output appears in
     * log messages.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    

    public static String getFormattedCurrentTime() {
        return LocalDateTime.now().format(TIME_FORMATTER);
    }
    boolean isCourseSelected;
    RotateTransition rotateTransition;
    /**
     * Raised by clicks on paneFilter or on the filter button, so the deferred hide in
     * hideOnClickSetEvent leaves the pane open for that click. hideOnClickSetEvent and
     * closeFilterPopup reset it to false.
     */
    private boolean isFilterPaneSelfClicked;

    /**
     * The one list shared by the search box, the filter pane and Clear. loadSelectedProjectTasks
     * and loadCurrentDueDateTasks replace it, and the search listener returns early while it is
     * still null.
     */
    private FilteredList<ActivityModel> filteredList;

    /**
     * Status chosen in the open pane (draft); finalSelectedFilterType holds the applied status
     * that reopening the pane restores.
     */
    private FilterType selectedFilterType = FilterType.IN_PROGRESS;

    private FilterType finalSelectedFilterType = FilterType.IN_PROGRESS;

    /**
     * Remember the tab label, underline and content pane currently shown, so setSelectedPane can
     * restore the old tab's style and hide its panes before it shows the new one.
     */
    private AnchorPane prvsSelectedPane;
    private Label prvsSelectedLable;
    private AnchorPane prvsShowAncherPaneCenter;

    public MFXFilterComboBox<ProjectModel> cmbProjects;
    boolean isPopupShowing = false;
    MFXDatePicker dpCustomFilterStart,dpCustomFilterEnd;
    /**
     * Static, so the chosen project id outlives this controller instance. setAllTaskSelected and
     * loadProjectsToComBox fall back to it when AppData.selectedProject is null.
     */
    public static String lastSelectedProjectId = null;
    /**
     * Keeps AppData.selectedProject and lastSelectedProjectId in step with the combo box and
     * reloads that project's tasks. Null values, as when the selection is cleared, are ignored.
     * loadProjectsToComBox detaches this listener while it replaces the items.
     */
    private final ChangeListener<ProjectModel> projectComboChangeListener = (observable, oldValue, newValue) -> {
        if (newValue != null) {
            AppData.selectedProject = newValue;
            lastSelectedProjectId = newValue.getProjectId();
            loadSelectedProjectTasks(true);
        }
    };
    /**
     * One-shot executor that fires at the next local midnight. Null or shut down means none is
     * pending, which scheduleMidnightTaskOnce checks before it creates another.
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * Order matters here: cmbProjects and both date pickers are built first because the toggle
     * setup, the text-field lookups and setFilterEvents all use them.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        //  ComboBox Initialize
        convertComboBoxtoMfx();
        convertStartDatePickertoMfx();
        convertEndDatePickertoMfx();
        // Needs cmbProjects to exist, which convertComboBoxtoMfx has just ensured.
        AppFunctions.setupMFXFilterComboToggle(cmbProjects);
        // Remove background from text field if it exists

        Node textFieldStart = dpCustomFilterStart.lookup(".text-field");
        // lookup finds the inner text field only if the picker's skin has already built it; when
        // it returns null the transparent style is not applied.
        if (textFieldStart != null) {
            textFieldStart.setStyle("-fx-background-color: transparent;-fx-translate-x: 10;-fx-padding: 0 0 0 5;");
        }

        Node textFieldEnd = dpCustomFilterEnd.lookup(".text-field");
        if (textFieldEnd != null) {
            textFieldEnd.setStyle("-fx-background-color: transparent;-fx-translate-x: 10;-fx-padding: 0 0 0 5;");
        }
        // Horizontal scroll deltas are consumed so the tab strip and the task list only scroll
        // vertically; events whose deltaX is zero pass through.
        labelsScrollpane.addEventFilter(ScrollEvent.ANY, event -> {
            if (event.getDeltaX() != 0) {
                event.consume();
            }
        });
        lvProjects.addEventFilter(ScrollEvent.ANY, event -> {
            if (event.getDeltaX() != 0) {
                event.consume();
            }
        });
        // Lock ListView to single selection
        lvProjects.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        lvProjects.setFocusTraversable(false);
        // Mode is taken from the screen selected before this controller loaded;
        // configureScreenMode later writes the same value back.
        isCourseSelected = AppData.selectedScreen == MainScreenController.Screens.COURSES;
        paneFilter.setVisible(false);
        
        // Initialize Tabs state: Default is Date tab selected
        prvsSelectedLable = lbDate;
        // Seeding the previous-tab fields with the Date tab lets the first setSelectedPane call
        // undo the Date styles applied just below.
        prvsSelectedPane = DateUnderlineAnchorPane;
        prvsShowAncherPaneCenter = AnchorPaneDate;

        lbDate.setStyle(null);
        lbDate.getStyleClass().remove("filter_tab_label");
        if (!lbDate.getStyleClass().contains("filter_tab_label_selected")) {
            lbDate.getStyleClass().add("filter_tab_label_selected");
        }
        lbPast.setStyle(null);
        lbPast.getStyleClass().remove("filter_tab_label_selected");
        if (!lbPast.getStyleClass().contains("filter_tab_label")) {
            lbPast.getStyleClass().add("filter_tab_label");
        }
        lbPresent.setStyle(null);
        lbPresent.getStyleClass().remove("filter_tab_label_selected");
        if (!lbPresent.getStyleClass().contains("filter_tab_label")) {
            lbPresent.getStyleClass().add("filter_tab_label");
        }
        lbFuture.setStyle(null);
        lbFuture.getStyleClass().remove("filter_tab_label_selected");
        if (!lbFuture.getStyleClass().contains("filter_tab_label")) {
            lbFuture.getStyleClass().add("filter_tab_label");
        }

        ivSelectProject.setImage(ThemeHandler.getSelectedThemeSelectProjectImage());
        // Publish this instance in AppControllers, replacing whatever controller was stored there
        // before.
        AppControllers.ProjectMainScreenController = this;

        // Initialize break button UI based on current break state
        updateBreakButtonUI();

        // A click inside the filter pane only raises the flag; the mainPane and list handlers
        // defer the hide through hideOnClickSetEvent, which reads and clears it.
        paneFilter.setOnMouseClicked(event -> isFilterPaneSelfClicked = true);
        mainPane.setOnMouseClicked(event -> hideOnClickSetEvent());
        lvProjects.setOnMouseClicked(event -> hideOnClickSetEvent());

        // Clip elements to match card rounded corners
        if (cardContainer != null) {
            // An arc of 40 gives corner radii of 20 pixels; binding the clip size to the container
            // keeps the rounding correct as the card resizes.
            Rectangle tableCardClip = new Rectangle();
            tableCardClip.setArcWidth(40);
            tableCardClip.setArcHeight(40);
            tableCardClip.widthProperty().bind(cardContainer.widthProperty());
            tableCardClip.heightProperty().bind(cardContainer.heightProperty());
            cardContainer.setClip(tableCardClip);
        }
        if (paneFilter != null) {
            Rectangle filterCardClip = new Rectangle();
            filterCardClip.setArcWidth(40);
            filterCardClip.setArcHeight(40);
            filterCardClip.widthProperty().bind(paneFilter.widthProperty());
            filterCardClip.heightProperty().bind(paneFilter.heightProperty());
            paneFilter.setClip(filterCardClip);
        }

        // Ensure filter panel track responsive layout changes
        if (vBoxCenter != null) {
            // Layout changes of the centre box, such as an inserted tracker module, move the
            // filter button, so an open pane is repositioned after the layout pass.
            vBoxCenter.layoutBoundsProperty().addListener((obs, oldVal, newVal) -> {
                if (paneFilter != null && paneFilter.isVisible()) {
                    Platform.runLater(this::updateFilterPanePosition);
                }
            });
        }

        // Ensure popups close when the dashboard is hidden or destroyed
        if (mainPane != null) {
            // Hiding the dashboard or detaching it from its scene closes the filter pane, so it is
            // not found open when the screen comes back.
            mainPane.visibleProperty().addListener((obs, oldVal, newVal) -> {
                if (!newVal) closeFilterPopup();
            });
            mainPane.sceneProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal == null) closeFilterPopup();
            });
        }

        // Triggers the first data load: course mode loads course activities, project mode selects
        // the Today or All tab according to AppData.isTodayTasksSlected.
        configureScreenMode(isCourseSelected);

        // Setting the update listView items
        lvProjects.setCellFactory(param -> new TaskCell());

        // Initialize the break button icon
        setBreakCofeeIcon(false, false);

        //Set Breaks Events
        setBreakButtonEvents();
        // false selects the online colours for the refresh icon and its hover states.
        setRefreshButtonEvent(false);
        setFilterEvents();


        // Only the title is matched, case-insensitively. Setting a predicate here replaces
        // whatever predicate the filter pane had placed on the same list, and a blank query
        // accepts every item.
        tfSearch.textProperty().addListener((ob,oldValue,newValue)->{
            if(filteredList == null) {
                return;
            }

            if (newValue != null && !newValue.trim().isBlank()) {
                filteredList.setPredicate(data -> {
                    if (newValue.isEmpty()) {
                        return true;
                    }
                    return data.getTitle().toLowerCase().contains(newValue.toLowerCase());
                });
                lvProjects.setItems(filteredList);
            } else {
                filteredList.setPredicate(p -> true);
                lvProjects.setItems(filteredList);
            }

            // Message precedence for an empty result: a non-blank query gives No result found;
            // otherwise Today mode, course mode or a chosen project give No data found, and no
            // chosen project gives Select Project.
            if (filteredList.isEmpty()) {
                paneProjectSelect.setVisible(true);
                ivSelectProject.setVisible(true);
                // Disambiguate empty state between search filter and empty source data
                if (newValue != null && !newValue.trim().isEmpty()) {
                    lbImageSelectProject.setText(Localization.getValue("No result found"));
                } else if (AppData.isTodayTasksSlected) {
                    lbImageSelectProject.setText(Localization.getValue("No data found"));
                } else if (isCourseSelected) {
                    lbImageSelectProject.setText(Localization.getValue("No data found"));
                } else if (AppData.selectedProject == null) {
                    lbImageSelectProject.setText(Localization.getValue("Select Project"));
                } else {
                    lbImageSelectProject.setText(Localization.getValue("No data found"));
                }
            } else {
                paneProjectSelect.setVisible(false);
                ivSelectProject.setVisible(false);
            }
        });

        // Initialize tracker / break states if they are currently running
        if (AppData.isTrackerOnRunning) {
            // When the screen is rebuilt while a tracker or break is running, the running modules
            // are put back; a running tracker takes precedence over a break.
            startTracker(AppData.runningActivityModel);
        } else if (BreakHandler.isBreakOnRunning) {
            startBreak();
        }

        // Setup Filter Pane Tabs click and hovering interactions
        lbDate.setOnMouseClicked(event -> setSelectedPane(lbDate, DateUnderlineAnchorPane, AnchorPaneDate));
        lbPast.setOnMouseClicked(event -> setSelectedPane(lbPast, PastUnderlineAnchorPane, AnchorPanePast));
        lbPresent.setOnMouseClicked(event -> setSelectedPane(lbPresent, PresentUnderlineAnchorPane, AnchorPanePresent));
        lbFuture.setOnMouseClicked(event -> setSelectedPane(lbFuture, FutureUnderlineAnchorPane, AnchorPaneFuture));

        // Also handle clicks on the VBox wrappers around the tab labels
        if (lbDate.getParent() instanceof VBox) {
            ((VBox) lbDate.getParent()).setOnMouseClicked(event -> setSelectedPane(lbDate, DateUnderlineAnchorPane, AnchorPaneDate));
        }
        if (lbPast.getParent() instanceof VBox) {
            ((VBox) lbPast.getParent()).setOnMouseClicked(event -> setSelectedPane(lbPast, PastUnderlineAnchorPane, AnchorPanePast));
        }
        if (lbPresent.getParent() instanceof VBox) {
            ((VBox) lbPresent.getParent()).setOnMouseClicked(event -> setSelectedPane(lbPresent, PresentUnderlineAnchorPane, AnchorPanePresent));
        }
        if (lbFuture.getParent() instanceof VBox) {
            ((VBox) lbFuture.getParent()).setOnMouseClicked(event -> setSelectedPane(lbFuture, FutureUnderlineAnchorPane, AnchorPaneFuture));
        }

        // Today / All Tasks Tab hover and interaction setups
        VBox vboxToday = (lbTodayTasks.getParent() instanceof VBox) ? (VBox) lbTodayTasks.getParent() : null;
        VBox vboxAll = (lbAllTasks.getParent() instanceof VBox) ? (VBox) lbAllTasks.getParent() : null;

        // Clicking Today remembers the current project first, so switching back to All Tasks can
        // reselect it through lastSelectedProjectId; clicking a tab that is already selected does
        // nothing.
        setupTabHover(lbTodayTasks, vboxToday, () -> AppData.isTodayTasksSlected, () -> {
            if (!AppData.isTodayTasksSlected) {
                if (AppData.selectedProject != null) {
                    lastSelectedProjectId = AppData.selectedProject.getProjectId();
                }
                AppData.isTodayTasksSlected = true;
                setTodayTaskSelected();
            }
        });

        // The isSelected supplier is evaluated on each hover, so hover styling follows whichever
        // tab is selected at that moment.
        setupTabHover(lbAllTasks, vboxAll, () -> !AppData.isTodayTasksSlected, () -> {
            if (AppData.isTodayTasksSlected) {
                AppData.isTodayTasksSlected = false;
                setAllTaskSelected();
            }
        });
    }

    /**
     * Gives a tab label and its optional VBox wrapper the same hover and click behaviour. Hover
     * restyling is skipped for the selected tab so its highlight stays, and a null label leaves
     * everything untouched.
     */
    private void setupTabHover(Label label, VBox container, Supplier<Boolean> isSelected, Runnable onClick) {
        if (label == null) return;

        Runnable onEnter = () -> {
            if (!isSelected.get()) {
                // Falls back to a fixed colour when the theme's third colour is null or empty.
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2e2a6b";
                label.setStyle("-fx-text-fill: " + thirdColor + "; -fx-font-family: 'Poppins SemiBold'; -fx-font-weight: 600; -fx-font-size: 14px;");
            }
        };

        Runnable onExit = () -> {
            if (!isSelected.get()) {
                label.setStyle("-fx-text-fill: #5c5d76; -fx-font-family: 'Poppins'; -fx-font-weight: 600; -fx-font-size: 14px;");
            }
        };

        label.setCursor(Cursor.HAND);
        label.setOnMouseEntered(e -> onEnter.run());
        label.setOnMouseExited(e -> onExit.run());
        // The click is consumed on the label so it does not bubble to the wrapper VBox and run
        // onClick a second time.
        label.setOnMouseClicked(e -> {
            onClick.run();
            e.consume();
        });

        if (container != null) {
            container.setCursor(Cursor.HAND);
            container.setOnMouseEntered(e -> onEnter.run());
            container.setOnMouseExited(e -> onExit.run());
            container.setOnMouseClicked(e -> {
                onClick.run();
                e.consume();
            });
        }
    }

    /**
     * Switches to the Today's Tasks view: closes the filter pane, restyles both tabs, removes the
     * project combo box and its title, loads activities due today and arms the midnight refresh.
     */
    private void setTodayTaskSelected() {
        closeFilterPopup();
        LGR.info("Selecting Today's Tasks view.");
        lbImageSelectProject.setText(Localization.getValue("No data found"));

        String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                ? ThemeHandler.THIRD_COLOR
                : "#2e2a6b";

        // Style tab selection: background pill and color.
        apTodayTasks.setStyle("-fx-background-color: " + thirdColor + "; -fx-background-radius: 2;");
        lbTodayTasks.setStyle("-fx-text-fill: " + thirdColor + "; -fx-font-family: 'Poppins SemiBold'; -fx-font-weight: 600; -fx-font-size: 14px;");

        apAllTasks.setStyle("-fx-background-color: transparent;");
        lbAllTasks.setStyle("-fx-text-fill: #5c5d76; -fx-font-family: 'Poppins'; -fx-font-weight: 600; -fx-font-size: 14px;");
        
        //Hide Combo box and Hide Projects label when today's task is selected
        if (hBoxProject.getChildren().contains(cmbProjects)) {
            hBoxProject.getChildren().remove(cmbProjects);
        }
        if (hBoxCmbTitle.getChildren().contains(lbProject)) {
            hBoxCmbTitle.getChildren().remove(lbProject);
        }
        lbTask.setText(Localization.getValue("Today’s Tasks"));
        // The due-date list replaces filteredList, so a filter applied in All Tasks no longer
        // shapes what is shown, though the filter pane keeps its applied state.
        loadCurrentDueDateTasks();
        scheduleMidnightTaskOnce();
        LGR.info("Scheduler for date change started or verified.");
    }
    /**
     * Schedules one refresh of Today's Tasks at the next local midnight. The task shuts its own
     * executor down before posting setTodayTaskSelected, so that method's call back into here
     * finds a shut-down scheduler and arms the following night; if the user has left the Today
     * view, nothing is re-armed until it is selected again.
     */
    private void scheduleMidnightTaskOnce() {

        if (scheduler != null && !scheduler.isShutdown() && !scheduler.isTerminated()) {
            System.out.println("Midnight scheduler is already running.");
            return;
        }

        LocalDateTime now = LocalDateTime.now();
        // Example: at 23:30:00 the next midnight is 30 minutes away, so delay is 1,800,000 ms; at
        // exactly 00:00:00 it is a full day, 86,400,000 ms.
        LocalDateTime nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay();

        long delay = Duration.between(now, nextMidnight).toMillis();

        scheduler = Executors.newSingleThreadScheduledExecutor();

        scheduler.schedule(() -> {
            // Shutdown this one-time scheduler
            scheduler.shutdown();

            // Refresh only if the project screen with Today selected is still shown at midnight;
            // the UI work is posted to the FX thread because this runs on the executor thread.
            if (AppData.selectedScreen == MainScreenController.Screens.PROJECT && AppData.isTodayTasksSlected) {
                LGR.info("Date changed. Refreshing today's tasks... ");
                Platform.runLater(this::setTodayTaskSelected);
            }

        }, delay, TimeUnit.MILLISECONDS);

       LGR.info("Midnight task scheduled to run once.");
    }



    /**
     * Switches to the All Tasks view: puts the combo box and its title back at index 0 if Today
     * removed them, makes sure projects are loaded, then reselects the current or remembered
     * project and reloads its tasks, or clears the selection and shows the Select Project state.
     */
    private void setAllTaskSelected() {
        closeFilterPopup();
        LGR.info("Selecting All Tasks view.");

        String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                ? ThemeHandler.THIRD_COLOR
                : "#2e2a6b";

        // Style tab selection: background pill and color.
        lbAllTasks.setStyle("-fx-text-fill: " + thirdColor + "; -fx-font-family: 'Poppins SemiBold'; -fx-font-weight: 600; -fx-font-size: 14px;");
        apAllTasks.setStyle("-fx-background-color: " + thirdColor + "; -fx-background-radius: 2;");

        lbTodayTasks.setStyle("-fx-text-fill: #5c5d76; -fx-font-family: 'Poppins'; -fx-font-weight: 600; -fx-font-size: 14px;");
        apTodayTasks.setStyle("-fx-background-color: transparent;");

        lbTask.setText(Localization.getValue("Task"));

        // Ensure combobox and label are visible
        if (!hBoxProject.getChildren().contains(cmbProjects)) {
            hBoxProject.getChildren().add(0, cmbProjects);
        }
        if (!hBoxCmbTitle.getChildren().contains(lbProject)) {
            hBoxCmbTitle.getChildren().add(0, lbProject);
        }

        // Ensure combo box is populated
        checkAndLoadProjectsToComboBox();

        // AppData.selectedProject wins over lastSelectedProjectId; matching by id rather than by
        // reference finds the equal item in the combo's current item list.
        String targetProjectId = (AppData.selectedProject != null)
                ? AppData.selectedProject.getProjectId()
                : lastSelectedProjectId;

        ProjectModel selectedProjectModel = null;
        if (targetProjectId != null && cmbProjects != null && cmbProjects.getItems() != null) {
            for (ProjectModel item : cmbProjects.getItems()) {
                if (targetProjectId.equals(item.getProjectId())) {
                    selectedProjectModel = item;
                    break;
                }
            }
        }

        // setValue fires projectComboChangeListener only when the value actually changes, which
        // also loads tasks; the explicit call below covers an unchanged value.
        if (selectedProjectModel != null) {
            AppData.selectedProject = selectedProjectModel;
            lastSelectedProjectId = selectedProjectModel.getProjectId();
            if (cmbProjects.getSelectionModel() != null) {
                cmbProjects.getSelectionModel().selectItem(selectedProjectModel);
            }
            cmbProjects.setValue(selectedProjectModel);
            loadSelectedProjectTasks(true);
        } else {
            if (cmbProjects != null && cmbProjects.getSelectionModel() != null) {
                cmbProjects.getSelectionModel().clearSelection();
            }
            if (cmbProjects != null) {
                cmbProjects.setValue(null);
            }
            // With no match the global project is cleared, so loadSelectedProjectTasks(true) shows
            // the Select Project state over an empty list.
            AppData.selectedProject = null;

            loadSelectedProjectTasks(true);
        }
    }

    /**
     * Builds the From Date picker and swaps it into slot 0 of hbDatePickers, so the FXML must
     * provide a child there. The picker is not editable, so dates come only from its calendar
     * popup.
     */
    private void convertStartDatePickertoMfx() {
        dpCustomFilterStart = new MFXDatePicker();
        dpCustomFilterStart.getStyleClass().add("tk_fp_date_input");
        dpCustomFilterStart.setEditable(false);
        AppFunctions.setHandCursorRecursively(dpCustomFilterStart);
        AppFunctions.applyOutlinedCalendarIcon(dpCustomFilterStart);

        dpCustomFilterStart.setPrefWidth(140);
        dpCustomFilterStart.setPromptText(Localization.getValue("From Date"));
        dpCustomFilterStart.setPopupOffsetX(-250);

        setupDatePickerPopupContainment(dpCustomFilterStart);

        hbDatePickers.setCursor(Cursor.HAND);
        hbDatePickers.getChildren().remove(0);
        hbDatePickers.getChildren().add(0, dpCustomFilterStart);
    }
    /**
     * Same as the start picker but for To Date; hbDatePickers must have a child at index 1 to
     * replace.
     */
    private void convertEndDatePickertoMfx() {
        dpCustomFilterEnd = new MFXDatePicker();
        dpCustomFilterEnd.getStyleClass().add("tk_fp_date_input");
        dpCustomFilterEnd.setEditable(false);
        AppFunctions.setHandCursorRecursively(dpCustomFilterEnd);
        AppFunctions.applyOutlinedCalendarIcon(dpCustomFilterEnd);

        dpCustomFilterEnd.setPrefWidth(140);
        dpCustomFilterEnd.setPromptText(Localization.getValue("To Date"));
        dpCustomFilterEnd.setPopupOffsetX(-250);

        setupDatePickerPopupContainment(dpCustomFilterEnd);

        hbDatePickers.setCursor(Cursor.HAND);
        hbDatePickers.getChildren().remove(1);
        hbDatePickers.getChildren().add(1, dpCustomFilterEnd);
    }

    /**
     * Keeps a picker's calendar popup inside the window: an offset is computed before it opens,
     * the popup is clamped once shown, and clamp listeners are attached as soon as a skin exists,
     * since the popup belongs to the skin.
     */
    private void setupDatePickerPopupContainment(MFXDatePicker datePicker) {
        if (datePicker == null) return;

        // When the user clicks on the date picker, position it so its popup stays inside the visible scene region.
        datePicker.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> adjustDatePickerPopupOffset(datePicker));

        // The clamp is posted to run later so the popup window has its final position and height
        // before it is moved.
        datePicker.showingProperty().addListener((obs, oldVal, isShowing) -> {
            if (isShowing) {
                adjustDatePickerPopupOffset(datePicker);
                Platform.runLater(() -> clampPopupWindow(datePicker));
            }
        });

        // Listeners can only be attached once a skin is set; the direct check below handles a skin
        // that already exists when this runs.
        datePicker.skinProperty().addListener((obs, oldVal, newSkin) -> {
            if (newSkin != null) {
                attachDatePickerPopupListeners(datePicker);
            }
        });
        if (datePicker.getSkin() != null) {
            attachDatePickerPopupListeners(datePicker);
        }
    }

    private void attachDatePickerPopupListeners(MFXDatePicker datePicker) {
        MFXPopup popup = getDatePickerPopup(datePicker);

        // The marker property ensures the listeners are attached only once per popup
        if (popup != null && popup.getProperties().putIfAbsent("VALLEREN_POPUP_CLAMP_INIT", Boolean.TRUE) == null) {
            popup.setOnShown(event -> clampPopupWindow(datePicker));
            // Re-clamp whenever the popup moves or resizes while showing, posting the work so it
            // runs after the popup's own positioning.
            popup.yProperty().addListener((obs, oldVal, newVal) -> {
                if (popup.isShowing()) Platform.runLater(() -> clampPopupWindow(datePicker));
            });
            popup.heightProperty().addListener((obs, oldVal, newVal) -> {
                if (popup.isShowing()) Platform.runLater(() -> clampPopupWindow(datePicker));
            });
        }
    }

    /**
     * Reads the skin's popup through reflection. Any failure, or a skin that is not an
     * MFXDatePickerSkin, yields null, and callers then skip the adjustment.
     */
    private MFXPopup getDatePickerPopup(MFXDatePicker datePicker) {
        if (datePicker == null) return null;
        Skin<?> skin = datePicker.getSkin();
        if (skin instanceof MFXDatePickerSkin datePickerSkin) {
            // The skin keeps its popup in a private field
            try {
                Field f = MFXDatePickerSkin.class.getDeclaredField("popup");
                f.setAccessible(true);
                return (MFXPopup) f.get(datePickerSkin);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Sets a negative vertical popup offset equal to how far the popup would run past the scene
     * bottom minus a 16-pixel margin, or 0 when it fits. Example: picker bottom 600, popup height
     * 350, scene height 800: 950 exceeds 784 by 166, so the offset becomes -166.
     */
    private void adjustDatePickerPopupOffset(MFXDatePicker datePicker) {
        if (datePicker == null || datePicker.getScene() == null) return;
        Scene scene = datePicker.getScene();
        Window window = scene.getWindow();
        if (window == null) return;

        try {
            Bounds boundsInScene = datePicker.localToScene(datePicker.getBoundsInLocal());
            if (boundsInScene == null) return;

            double nodeBottomInScene = boundsInScene.getMaxY();
            // Scene height can be 0 before layout, in which case the window height is used.
            double sceneHeight = scene.getHeight() > 0 ? scene.getHeight() : window.getHeight();

            // Retrieve actual popup height if the popup is active
            double estPopupHeight = 350;
            // A measured height above 100 is used, else the content's preferred height if above
            // 100, else the 350 estimate; values of 100 or less fall back.
            MFXPopup popup = getDatePickerPopup(datePicker);
            if (popup != null && popup.getHeight() > 100) {
                estPopupHeight = popup.getHeight();
            } else if (popup != null && popup.getContent() != null) {
                double ph = popup.getContent().prefHeight(-1);
                if (ph > 100) estPopupHeight = ph;
            }

            double bottomMargin = 16; 
            double estBottom = nodeBottomInScene + estPopupHeight;
            double maxAllowedBottom = sceneHeight - bottomMargin;
            
            if (estBottom > maxAllowedBottom) {
                double overflow = estBottom - maxAllowedBottom;
                datePicker.setPopupOffsetY(-overflow);
            } else {
                datePicker.setPopupOffsetY(0);
            }
        } catch (Exception e) {
            LGR.error("Error adjusting date picker popup offset: " + e.getMessage());
        }
    }

    /**
     * Moves an open popup window up so its bottom stays 16 pixels above the scene bottom, but
     * never higher than 14 pixels below the scene top. Example: window y 100, scene y 30, scene
     * height 700 give a limit of 814; a popup at y 600 with height 350 ends at 950, so it moves up
     * by 136 to y 464.
     */
    private void clampPopupWindow(MFXDatePicker datePicker) {
        if (datePicker == null || !datePicker.isShowing() || datePicker.getScene() == null) return;
        Scene scene = datePicker.getScene();
        Window mainWindow = scene.getWindow();
        if (mainWindow == null) return;

        MFXPopup popup = getDatePickerPopup(datePicker);
        if (popup == null || !popup.isShowing()) return;

        double windowBottom = mainWindow.getY() + scene.getY() + scene.getHeight();
        windowBottom -= 16;

        double popupHeight = popup.getHeight() > 0 ? popup.getHeight() : 350;
        double popupBottom = popup.getY() + popupHeight;

        if (popupBottom > windowBottom) {
            double overflow = popupBottom - windowBottom;
            double newY = popup.getY() - overflow;
            
            double windowTop = mainWindow.getY() + scene.getY();
            // The top limit wins when the popup is taller than the room available, so its bottom
            // can then still pass the lower limit.
            if (newY < windowTop + 14) {
                newY = windowTop + 14;
            }
            popup.setY(newY);
        }
    }

    /**
     * Replaces the FXML child at index 0 of hBoxProject with a non-editable MaterialFX filter
     * combo box; initialize calls this before anything else touches cmbProjects.
     */
    private void convertComboBoxtoMfx(){
        // Swapping JavaFX ComboBox with Material FX Filter ComboBox
        cmbProjects = new MFXFilterComboBox<>();
        cmbProjects.setEditable(false);
        cmbProjects.setFloatMode(FloatMode.DISABLED);
        cmbProjects.setPrefHeight(40);
        cmbProjects.setPrefWidth(250);
        cmbProjects.getStyleClass().add("activity_combobox");
        cmbProjects.setPromptText(Localization.getValue("Select Project"));

        // Alignment and orientation logic
        NodeOrientation orientation = Localization.getOrientation();
        cmbProjects.setNodeOrientation(orientation);
        if (orientation == NodeOrientation.RIGHT_TO_LEFT) {
            cmbProjects.setStyle("-fx-alignment: CENTER-RIGHT;");
        } else {
            cmbProjects.setStyle("-fx-alignment: CENTER-LEFT;");
        }

        AppFunctions.setMFXcomboboxoriantaion(cmbProjects);

        // Apply dynamic hand cursor to the MFX components
        AppFunctions.setHandCursorRecursively(cmbProjects);

        hBoxProject.getChildren().remove(0);
        hBoxProject.getChildren().add(0, cmbProjects);
    }

    /**
     * Switches the filter pane's tab: the old label goes back to the normal style class and its
     * underline and content pane are hidden, then the new ones are shown and remembered. Null
     * arguments skip that element, and setStyle(null) drops inline styles so the class styles
     * apply.
     */
    private void setSelectedPane(Label lbSelected, AnchorPane paneSelected, AnchorPane ancherPaneCenter) {
        // Reset previous state
        if (prvsSelectedLable != null) {
            prvsSelectedLable.setStyle(null);
            prvsSelectedLable.getStyleClass().remove("filter_tab_label_selected");
            if (!prvsSelectedLable.getStyleClass().contains("filter_tab_label")) {
                prvsSelectedLable.getStyleClass().add("filter_tab_label");
            }
        }
        if (prvsSelectedPane != null) {
            prvsSelectedPane.setVisible(false);
        }
        if (prvsShowAncherPaneCenter != null) {
            prvsShowAncherPaneCenter.setVisible(false);
        }

        // Update new state
        if (lbSelected != null) {
            lbSelected.setStyle(null);
            lbSelected.getStyleClass().remove("filter_tab_label");
            if (!lbSelected.getStyleClass().contains("filter_tab_label_selected")) {
                lbSelected.getStyleClass().add("filter_tab_label_selected");
            }
        }
        if (paneSelected != null) {
            paneSelected.setVisible(true);
        }
        if (ancherPaneCenter != null) {
            ancherPaneCenter.setVisible(true);
        }

        prvsSelectedLable = lbSelected;
        prvsSelectedPane = paneSelected;
        prvsShowAncherPaneCenter = ancherPaneCenter;
    }

    /**
     * Maps a whichFilter value to its label, underline and content pane; the filter button's
     * handler uses it to open the tab that holds the applied filter.
     */
    public void changeTheFilterPaneAnchorPane(whichFilter type){
        if (type.equals(whichFilter.Date))
            setSelectedPane(lbDate,DateUnderlineAnchorPane,AnchorPaneDate);
        else if(type.equals(whichFilter.Past))
            setSelectedPane(lbPast,PastUnderlineAnchorPane,AnchorPanePast);
        else if(type.equals(whichFilter.Present))
            setSelectedPane(lbPresent,PresentUnderlineAnchorPane,AnchorPanePresent);
        else if(type.equals(whichFilter.Future))
            setSelectedPane(lbFuture,FutureUnderlineAnchorPane,AnchorPaneFuture);
    }
    public enum whichFilter{
        Date,
        Past,
        Present,
        Future
    }
    /**
     * Runs after the current click has finished dispatching, so a click on paneFilter or on the
     * filter button has already raised isFilterPaneSelfClicked and the pane stays open. The flag
     * is then cleared for the next click, and the filter button's filled look is reset either way.
     */
    private void hideOnClickSetEvent(){
        Platform.runLater(()-> {
            hideOnClick(paneFilter, isFilterPaneSelfClicked);
            isFilterPaneSelfClicked = false;
            setFilterFilledColor(false);
        });
    }

    /**
     * Hides the node only when it is showing and the click did not come from it.
     */
    private void hideOnClick(Node pane, boolean isSelfClicked){
        if(pane.isVisible() && !isSelfClicked)
            pane.setVisible(false);
    }

    /**
     * Loads the combo box from the local cache. If the cache has no projects and the internet ping
     * succeeds, projects and activities are first fetched from the server and synced. Offline with
     * an empty cache, or on any exception, the combo box is left unchanged.
     */
    public void checkAndLoadProjectsToComboBox() {
       boolean isProjectExists = DBCache.getInstance().isProjectsExistsInLocalDb();
        if (!isProjectExists) {
            try {
                if(TTHApi.pingInternet()) {
                    JSONObject userProjectsAndActivities = TTHApi.getInstance().getUserProjectsAndActivities(String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
                    DBCache.getInstance().syncProjectsAndActivities(String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId()), userProjectsAndActivities);
                    loadProjectsToComBox();
                }
            } catch (Exception e) {
            }
        } else {
            loadProjectsToComBox();
        }
    }
    /**
     * Each start creates a new endless rotation of 360 degrees per second; stop halts only the
     * latest one and leaves the icon at whatever angle it reached.
     */
    private void refreshButtonAnimate(boolean isLoading){
        if (isLoading) {
            // Start rotation animation
            rotateTransition = new RotateTransition(javafx.util.Duration.seconds(1), ivRefresh);
            rotateTransition.setByAngle(360);
            rotateTransition.setCycleCount(RotateTransition.INDEFINITE);
            rotateTransition.play();

        } else {
            // Stop rotation animation
            if (rotateTransition != null) {
                rotateTransition.stop();
            }
        }
    }

    /**
     * Rebuilds the combo items from the local database and restores the selection. The id to keep
     * comes from AppData.selectedProject, then lastSelectedProjectId, then the combo's current
     * value; if that id no longer exists, the selection is cleared only in All Tasks project mode.
     */
    public void loadProjectsToComBox() {
        String preservedProjectId = (AppData.selectedProject != null)
                ? AppData.selectedProject.getProjectId()
                : ((lastSelectedProjectId != null) ? lastSelectedProjectId : ((cmbProjects != null && cmbProjects.getValue() != null) ? cmbProjects.getValue().getProjectId() : null));

        if (cmbProjects != null) {
            // The listener is detached while items and converter are replaced and reattached
            // afterwards, so those steps do not trigger task loads through it.
            cmbProjects.valueProperty().removeListener(projectComboChangeListener);
        }

        ObservableList<ProjectModel> projectsList = ProjectModel.getProjectsFromLocalDB();

        if (cmbProjects != null) {
            cmbProjects.getItems().clear();
            cmbProjects.setItems(projectsList); // Instantly bind loaded list

            // Shows project titles; fromString returns null, and the combo box is set non-editable
            // in convertComboBoxtoMfx.
            cmbProjects.setConverter(new StringConverter<>() {
                @Override
                public String toString(ProjectModel project) {
                    return project == null ? "" : project.getProjectTitle();
                }

                @Override
                public ProjectModel fromString(String string) {
                    return null;
                }
            });

            // Reattached before the selection is restored, so setValue below also triggers it when
            // the value changes.
            cmbProjects.valueProperty().addListener(projectComboChangeListener);

            // Restore selected item preserving active search/filter/selection context
            if (preservedProjectId != null && projectsList != null) {
                ProjectModel toSelect = null;
                for (ProjectModel p : projectsList) {
                    if (preservedProjectId.equals(p.getProjectId())) {
                        toSelect = p;
                        break;
                    }
                }

                if (toSelect != null) {
                    AppData.selectedProject = toSelect;
                    lastSelectedProjectId = toSelect.getProjectId();
                    if (cmbProjects.getSelectionModel() != null) {
                        cmbProjects.getSelectionModel().selectItem(toSelect);
                    }
                    cmbProjects.setValue(toSelect);
                    loadSelectedProjectTasks(true);
                } else {
                    // When the remembered project is gone, Today and course modes keep their
                    // current list; only All Tasks resets to the Select Project state.
                    if (!AppData.isTodayTasksSlected && !isCourseSelected) {
                        AppData.selectedProject = null;
                        if (cmbProjects.getSelectionModel() != null) {
                            cmbProjects.getSelectionModel().clearSelection();
                        }
                        cmbProjects.setValue(null);
                        loadSelectedProjectTasks(true);
                    }
                }
            }
        }
    }

    /**
     * Builds a new filteredList and shows it. With isProject true it loads the selected project's
     * activities, or an empty list with the Select Project prompt when none is chosen; with false
     * it loads course activities by passing id 0. The project id must parse as an int, or parseInt
     * throws NumberFormatException.
     */
    public void loadSelectedProjectTasks(boolean isProject) {
        ObservableList<ActivityModel> activityList = null;

        long dbQueryStartTime = System.currentTimeMillis();

        if (isProject) {
            if (AppData.selectedProject != null) {
                activityList = ActivityModel.getActivities(Integer.parseInt(AppData.selectedProject.getProjectId()));
                if(activityList.isEmpty()) {
                    paneProjectSelect.setVisible(true);
                    ivSelectProject.setVisible(true);
                    lbImageSelectProject.setText(Localization.getValue("No data found"));
                }else {
                    paneProjectSelect.setVisible(false);
                    ivSelectProject.setVisible(false);
                }
            } else {
                paneProjectSelect.setVisible(true);
                ivSelectProject.setVisible(true);
                lbImageSelectProject.setText(Localization.getValue("Select Project"));
                activityList = FXCollections.observableArrayList();
                activityList.clear();
            }
        } else {
            LGR.info("[COURSES_FLOW] [STEP 4] Fetching courses from local database (ActivityModel.getActivities(0)) at: " + getFormattedCurrentTime());
            activityList = ActivityModel.getActivities(0);
            long dbQueryDuration = System.currentTimeMillis() - dbQueryStartTime;
            LGR.info("[COURSES_FLOW] [STEP 4.1] Fetched " + (activityList != null ? activityList.size() : 0) + " courses from DB in " + dbQueryDuration + "ms at: " + getFormattedCurrentTime());
            if (activityList.isEmpty()) {
                paneProjectSelect.setVisible(true);
                ivSelectProject.setVisible(true);
                lbImageSelectProject.setText(Localization.getValue("No data found"));
            } else {
                paneProjectSelect.setVisible(false);
                ivSelectProject.setVisible(false);
            }

        }

        LGR.debug("activityList size: " + activityList.size());
        // A new FilteredList starts with no predicate, so any search or filter predicate from the
        // previous list is dropped, although the filter pane still shows its applied state.
        filteredList = new FilteredList<>(activityList);
        LGR.debug("filteredList size: " + filteredList.size());

        final long finalDbQueryStartTime = dbQueryStartTime;

        // The search box is cleared after filteredList is replaced, so the search listener works
        // on the new list; the task runs directly on the FX thread and is posted there otherwise.
        Runnable populateTask = () -> {
            if (tfSearch != null) {
                tfSearch.clear();
            }
            LGR.debug("filteredList size: " + filteredList.size());
            if (lvProjects != null) {
                lvProjects.setItems(filteredList);
            }
            LGR.debug("lvProjects size after searching: " + (lvProjects != null ? lvProjects.getItems().size() : 0));

            if (!isProject) {
                // Log once the first frame after populating the list has been rendered
                AnimationTimer renderTimer = new AnimationTimer() {
                    private int frameCount = 0;

                    @Override
                    public void handle(long now) {
                        frameCount++;
                        // frameCount reaches 1 on the first pulse, so the timer logs on the first
                        // frame after the list is set and then stops itself.
                        if (frameCount >= 1) {
                            long totalElapsed = courseNavClickTime > 0 ?
                                    (System.currentTimeMillis() - courseNavClickTime) :
                                    (System.currentTimeMillis() - finalDbQueryStartTime);
                            int count = lvProjects != null ? lvProjects.getItems().size() : 0;
                            LGR.info("[COURSES_FLOW] [STEP 4.2] Courses screen fully rendered and visible on screen with " + count + " items at: " + getFormattedCurrentTime() + " (Total elapsed time from nav click: " + totalElapsed + "ms)");
                            stop();
                        }
                    }
                };
                renderTimer.start();
            }
        };

        if (Platform.isFxApplicationThread()) {
            populateTask.run();
        } else {
            Platform.runLater(populateTask);
        }

    }

    /**
     * Loads activities due today via ActivityModel.getCurrentDueDateActivities into a new
     * filteredList. The empty-state pane is updated at once, while clearing the search and setting
     * the list items are always posted.
     */
    public void loadCurrentDueDateTasks() {
        ObservableList<ActivityModel> activityList = ActivityModel.getCurrentDueDateActivities();
        if(activityList.isEmpty()) {
            paneProjectSelect.setVisible(true);
            ivSelectProject.setVisible(true);
            lbImageSelectProject.setText(Localization.getValue("No data found"));
        }else {
            paneProjectSelect.setVisible(false);
            ivSelectProject.setVisible(false);
        }
        LGR.debug("activityList size (due date): " + activityList.size());
        filteredList = new FilteredList<>(activityList);
        LGR.debug("filteredList size (due date): " + filteredList.size());

        // Posted even on the FX thread, so the list changes on a later pulse than the empty-state
        // pane above.
        Platform.runLater(() -> {
            tfSearch.clear();
            LGR.debug("filteredList size in Platform.runLater (due date): " + filteredList.size());
            lvProjects.setItems(filteredList);
            LGR.debug("lvProjects size (due date): " + lvProjects.getItems().size());
        });
    }
    /**
     * Renders the refresh icon in the given colour; the work is posted to the FX thread, so any
     * thread may call this. Color.valueOf throws for a string it cannot parse.
     */
    public void setRefreshSvgIcon(String color) {
        Platform.runLater(() -> {
            // Refresh circular arrow SVG paths (24x24 bounds)
            String pathSvg = "M20 11a8 8 0 0 0-14-4M4 13a8 8 0 0 0 14 4 M6 3v4h4 M18 21v-4h-4";

            SvgCreator sc = new SvgCreator(
                    pathSvg,
                    Color.TRANSPARENT,
                    Color.valueOf(color),
                    16,
                    16,
                    FillRule.NON_ZERO
            );
            sc.setStrokeWidth(1.8);
            ivRefresh.setImage(sc.getImage());
        });
    }

    /**
     * Installs the refresh button handlers. isOffline is captured when this runs, so the colours
     * chosen on hover, exit and after a refresh keep that value until the method is called again.
     */
    public void setRefreshButtonEvent(boolean isOffline) {
        String colorCode;
        if (isOffline) {
            colorCode = "#7E7E7E";
        } else {
            colorCode = "#475569"; // Dark slate color
        }
        setRefreshSvgIcon(colorCode);

        btnRefresh.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-border-radius: 12px; -fx-background-radius: 12px;");

        // Hover styling is skipped while disabled, which covers the whole time a refresh runs.
        btnRefresh.setOnMouseEntered(event -> {
            if (btnRefresh.isDisable()) return;
            String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                    ? ThemeHandler.THIRD_COLOR
                    : "#2892FD";
            // Without a theme light colour, the background is derived from the third colour with a
            // factor of 0.15.
            String lightBg = (ThemeHandler.THIRD_LIGHT_COLOR != null && !ThemeHandler.THIRD_LIGHT_COLOR.isEmpty())
                    ? ThemeHandler.THIRD_LIGHT_COLOR
                    : ThemeHandler.getLightColor(thirdColor, 0.15);
            btnRefresh.setStyle("-fx-background-color: " + lightBg + " !important; -fx-border-color: " + (isOffline ? "#7E7E7E" : thirdColor) + " !important; -fx-border-radius: 12px; -fx-background-radius: 12px; -fx-cursor: hand;");
            setRefreshSvgIcon(isOffline ? "#7E7E7E" : thirdColor);
        });

        btnRefresh.setOnMouseExited(event -> {
            if (btnRefresh.isDisable()) return;
            btnRefresh.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-border-radius: 12px; -fx-background-radius: 12px;");
            setRefreshSvgIcon(isOffline ? "#7E7E7E" : "#475569");
        });

        btnRefresh.setOnMouseClicked(event -> {
            // Disabling the button for the length of the sync stops a second click from starting
            // another sync thread; the finally block re-enables it.
            btnRefresh.setDisable(true);
            btnRefresh.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-border-radius: 12px; -fx-background-radius: 12px;");
            refreshButtonAnimate(true);

            // The selected project id is captured on the FX thread before the sync, because
            // loadProjectsToComBox later rebuilds the combo items.
            String selectedProjectIdBeforeRefresh = (AppData.selectedProject != null) ?
                    AppData.selectedProject.getProjectId() :
                    ((cmbProjects != null && cmbProjects.getValue() != null) ? cmbProjects.getValue().getProjectId() : null);

            // Network and database work runs on a plain background thread; exceptions are logged,
            // and the finally block always restores the button and reloads the list on the FX
            // thread.
            new Thread(() -> {
                try {
                    syncProjectAndTaskWithServer();
                } catch (Exception e) {
                    LGR.error("Error during sync in refresh button: " + e.getMessage(), e);
                } finally {
                    Platform.runLater(() -> {
                        btnRefresh.setDisable(false);
                        LGR.info("refresh button has to be Stop ");
                        refreshButtonAnimate(false);
                        btnRefresh.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-border-radius: 12px; -fx-background-radius: 12px;");
                        setRefreshSvgIcon(isOffline ? "#7E7E7E" : "#475569");
                        // Reload by mode: courses reload course activities, All Tasks reloads the
                        // combo box and reselects the project from before the refresh, and Today
                        // reloads today's due list.
                        if(isCourseSelected) {
                            loadSelectedProjectTasks(false);
                        }else if (!AppData.isTodayTasksSlected) {
                            loadProjectsToComBox();

                            // Preserve active selected project context after sync
                            if (selectedProjectIdBeforeRefresh != null && cmbProjects != null && cmbProjects.getItems() != null) {
                                // Repeats the reselection with the id captured before the sync; if
                                // that project is gone, the combo keeps whatever
                                // loadProjectsToComBox left.
                                ProjectModel matched = null;
                                for (ProjectModel p : cmbProjects.getItems()) {
                                    if (selectedProjectIdBeforeRefresh.equals(p.getProjectId())) {
                                        matched = p;
                                        break;
                                    }
                                }
                                if (matched != null) {
                                    AppData.selectedProject = matched;
                                    lastSelectedProjectId = matched.getProjectId();
                                    if (cmbProjects.getSelectionModel() != null) {
                                        cmbProjects.getSelectionModel().selectItem(matched);
                                    }
                                    cmbProjects.setValue(matched);

                                    loadSelectedProjectTasks(true);
                                }
                            }
                        } else {
                            loadCurrentDueDateTasks();
                        }
                    });
                }
            }).start();
        });
    }


    /**
     * Fetches the user's projects and activities for the selected company and writes them to the
     * local cache; offline it does nothing. Any failure is rethrown unchecked for the refresh
     * handler to log.
     */
    private void syncProjectAndTaskWithServer(){
        try {
            if(TTHApi.pingInternet()) {
                JSONObject userProjectsAndActivities = TTHApi.getInstance().getUserProjectsAndActivities(String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
                DBCache.getInstance().syncProjectsAndActivities(String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId()), userProjectsAndActivities);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



/////////////////////Coffee Icon And Break Button //////////////
    //Icon Break
    public void setBreakCofeeIcon(boolean isHover, boolean isOffline) {
        // Does nothing when the image view was not injected.
        if (ivBreak == null) return;
        boolean onBreak = BreakHandler.isBreakOnRunning;

        // Colour priority: offline first, then an active break, then a disabled button, then hover
        // with the theme colour, else the default.
        String color;
        if (isOffline) {
            color = "#7E7E7E";
        } else if (onBreak) {
            color = "#0c4d36";
        } else if (btnBreak != null && btnBreak.isDisabled()) {
            color = "#a4b0bd";
        } else if (isHover) {
            String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                    ? ThemeHandler.THIRD_COLOR : "#2892FD";
            color = isOffline ? "#7E7E7E" : thirdColor;
        } else {
            color = "#1f1c4d"; // Dark Slate
        }

        // Coffee cup icon SVG
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"17\" height=\"17\" viewBox=\"0 0 24 24\" fill=\"none\">"
                + "<path d=\"M4 8h11v5a4 4 0 0 1-4 4H8a4 4 0 0 1-4-4z\" stroke=\"" + color + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
                + "<path d=\"M15 9h3a2 2 0 0 1 0 4h-3\" stroke=\"" + color + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
                + "<path d=\"M4 21h12\" stroke=\"" + color + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
                + "</svg>";
        try {
            // A render failure is logged and the previous image stays.
            ivBreak.setImage(SvgCreator.renderWithBatik(svg, 17, 17));
        } catch (Exception e) {
            LGR.error("Error rendering break coffee icon: " + e.getMessage());
        }
        // Dim the icon while the button is disabled
        ivBreak.setOpacity(btnBreak != null && btnBreak.isDisabled() ? 0.65 : 1.0);
    }

    /**
     * Updates the break button text, style class and icon for the current break state.
     */
    public void updateBreakButtonUI() {
        // Posted to the FX thread so any caller can refresh the button; the active style class is
        // added only when missing, so repeated calls add no duplicates.
        Platform.runLater(() -> {
            if (btnBreak == null) return;
            boolean onBreak = BreakHandler.isBreakOnRunning;
            if (onBreak) {
                btnBreak.setText(Localization.getValue("End Break"));
                if (!btnBreak.getStyleClass().contains("tk_break_button_active")) {
                    btnBreak.getStyleClass().add("tk_break_button_active");
                }
                btnBreak.setStyle("");
            } else {
                btnBreak.setText(Localization.getValue("Break"));
                btnBreak.getStyleClass().remove("tk_break_button_active");
                // A disabled button gets no inline style, so the stylesheet's disabled look
                // applies.
                if (btnBreak.isDisabled()) {
                    btnBreak.setStyle("");
                } else {
                    // Default / Active state
                    btnBreak.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-text-fill: #1b1a3d; -fx-border-radius: 12px; -fx-background-radius: 12px;");
                }
            }
            setBreakCofeeIcon(false, ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
        });
    }
    //Events
    public void setBreakButtonEvents() {
        // Loads the break configuration from the selected company's user details before the break
        // type is read below; the userBreaks entry must be a JSON array or the cast fails.
        BreakHandler.getInstance().setBreaksJSon((JSONArray) UserModel.getInstance().getSelectedCompanyUserDetails().get("userBreaks"));

        btnBreak.setOnMouseEntered(event -> {
            // Hover styling is skipped while disabled or on a break, so the active-break look is
            // not overwritten.
            if (btnBreak.isDisable() || BreakHandler.isBreakOnRunning) {
                return;
            }
            String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                    ? ThemeHandler.THIRD_COLOR
                    : "#2892FD";
            String lightBg = (ThemeHandler.THIRD_LIGHT_COLOR != null && !ThemeHandler.THIRD_LIGHT_COLOR.isEmpty())
                    ? ThemeHandler.THIRD_LIGHT_COLOR
                    : ThemeHandler.getLightColor(thirdColor, 0.15);

            btnBreak.setStyle("-fx-background-color: " + lightBg + " !important; -fx-border-color: " + (ThemeHandler.IS_OFFLINE_THEME_ACTIVE ? "#7E7E7E" : thirdColor) + " !important; -fx-text-fill: " + (ThemeHandler.IS_OFFLINE_THEME_ACTIVE ? "#7E7E7E" : thirdColor) + " !important; -fx-border-radius: 12px; -fx-background-radius: 12px; -fx-cursor: hand;");
            setBreakCofeeIcon(true, ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
        });

        btnBreak.setOnMouseExited(event -> {
            if (btnBreak.isDisable() || BreakHandler.isBreakOnRunning) {
                return;
            }
            btnBreak.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-text-fill: #1b1a3d; -fx-border-radius: 12px; -fx-background-radius: 12px;");
            setBreakCofeeIcon(false, ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
        });

        // Keeps the inline style in step with the disabled state: cleared when disabled, default
        // when re-enabled outside a break. The icon is redrawn either way because its colour and
        // opacity depend on that state.
        btnBreak.disabledProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                btnBreak.setStyle("");
            } else if (!BreakHandler.isBreakOnRunning) {
                btnBreak.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-text-fill: #1b1a3d; -fx-border-radius: 12px; -fx-background-radius: 12px;");
            }
            setBreakCofeeIcon(false, ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
        });

        btnBreak.setOnMouseClicked(this::btnBreakClicked);
        LGR.info("=================> Break Type:"+ BreakHandler.getInstance().getBreakType().name());
        // Three break modes: no break hides the button; flexible breaks show it, disabled once the
        // allowance is used until the shift-start timer reruns this method; otherwise the button
        // starts disabled and is handed to BreakHandler.setButtonVisibleOnSpecificTimeOfBreak.
        if(BreakHandler.getInstance().isNoBreak()) {
            Platform.runLater(()->btnBreak.setVisible(false));
        }
        else if(BreakHandler.getInstance().isFlexibleBreak()) {
            Platform.runLater(()->btnBreak.setVisible(true));
            if(!BreakHandler.getInstance().isUserUsedTotalFlexiableBreak()) {
                Platform.runLater(()->btnBreak.setDisable(false));
            } else
            {
                Platform.runLater(()->btnBreak.setDisable(true));
                setShiftStartEventOnFlexableBreak();
            }
        }
        else if(!BreakHandler.getInstance().isFlexibleBreak())
        {
            Platform.runLater(()->
            {
                btnBreak.setVisible(true);
                btnBreak.setDisable(true);
            });
            BreakHandler.setButtonVisibleOnSpecificTimeOfBreak(btnBreak);
        }
        updateBreakButtonUI();
    }

    /**
     * Without time tracking, the click goes to the timesheet with a new ActivityModel whose id is
     * Break. With tracking, only single clicks act: a running break asks to end it, otherwise the
     * confirmation popup for the break type opens.
     */
    public void btnBreakClicked(MouseEvent actionEvent) {

        if(!CompanySettings.allowTimeTracking()) {
            ActivityModel activityBreak = new ActivityModel();
            activityBreak.setId("Break");
            AppData.timeSheetPendingActivity = activityBreak;
            AppControllers.MainScreenController.onClickedTimeSheetLoad();
            return;
        }

        if (actionEvent.getClickCount() == 1) {
            if(BreakHandler.isBreakOnRunning){
                BreakHandler.showEndBreakConfirmationDialog();
                return;
            }

            BreakHandler.isBreakOnRunning = false;
            BreakHandler.dailogMsgStatus = "start";
            Platform.runLater(() -> {
                FXMLLoader fxml;
                // Flexible and slot-based breaks use different confirmation layouts; the popup is
                // stored in AppData.activePopUp before it is shown.
                if(BreakHandler.getInstance().isFlexibleBreak()){
                    fxml = new FXMLLoader(getClass().getResource("/views/popups/break_conformation_popUp.fxml"), Localization.getInstance().getSelectedResourceBundle());
                }
                else{
                    fxml = new FXMLLoader(getClass().getResource("/views/popups/slots_break_conformation_popUp.fxml"), Localization.getInstance().getSelectedResourceBundle());
                }
                Parent root = null;
                try {
                    root = fxml.load();
                } catch (IOException e) {
                    // A missing or broken layout surfaces as an unchecked exception on the FX
                    // thread.
                    throw new RuntimeException(e);
                }
                root.setNodeOrientation(Localization.getOrientation());
                ValleRenPop pop = new ValleRenPop(root, false);
                AppData.activePopUp = pop;
                pop.show();
            });
        }
    }

///////////////////////Filter Pane////////////////////
    private String getQuickFilterSelectedStyle() {
        // Built on each call so the styles pick up the current theme colour after a theme change.
        return "-fx-text-fill: #ffffff; -fx-background-color: " + ThemeHandler.THIRD_COLOR + "; -fx-border-color: " + ThemeHandler.THIRD_COLOR + "; -fx-border-width: 1px; -fx-border-radius: 11px; -fx-background-radius: 11px; -fx-font-family: 'Poppins Medium', 'Poppins', sans-serif; -fx-font-weight: 500; -fx-font-size: 12px; -fx-alignment: center; -fx-cursor: hand;";
    }

    private String getQuickFilterUnselectedStyle() {
        return "-fx-text-fill: #5c5d76; -fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-border-width: 1px; -fx-border-radius: 11px; -fx-background-radius: 11px; -fx-font-family: 'Poppins', sans-serif; -fx-font-weight: normal; -fx-font-size: 12px; -fx-alignment: center; -fx-cursor: hand;";
    }

    private String getQuickFilterHoverStyle() {
        return "-fx-background-color: " + ThemeHandler.THIRD_LIGHT_COLOR + "; -fx-text-fill: " + ThemeHandler.THIRD_COLOR + "; -fx-border-color: " + ThemeHandler.THIRD_COLOR + "; -fx-border-width: 1px; -fx-border-radius: 11px; -fx-background-radius: 11px; -fx-font-family: 'Poppins', sans-serif; -fx-font-weight: normal; -fx-font-size: 12px; -fx-alignment: center; -fx-cursor: hand;";
    }

    /**
     * Wires the filter pane. It keeps a draft (selectedQuickFilter, selectedFilterType and the
     * picker values) and an applied state (the final fields): opening the pane copies the applied
     * state into the draft, Apply copies the draft back and filters, and Clear resets both to In
     * Progress with no date filter.
     */
    private void setFilterEvents() {
        lbCustomDateError.setVisible(false);
        finalSelectedQuickFilterMap = new HashMap<>();
        setFilterPaneDisable(false);
        btnClearFilter.setDisable(true);
        btnApplyFilter.setDisable(true);

        // Hover effect setup for paneFilterShow
        paneFilterShow.setOnMouseEntered(event -> {
            if (paneFilterShow.isDisable()) return;
            if (!paneFilter.isVisible()) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2892FD";
                String lightBg = (ThemeHandler.THIRD_LIGHT_COLOR != null && !ThemeHandler.THIRD_LIGHT_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_LIGHT_COLOR
                        : ThemeHandler.getLightColor(thirdColor, 0.15);
                paneFilterShow.setStyle("-fx-background-color: " + lightBg + " !important; -fx-border-color: " + thirdColor + " !important; -fx-border-radius: 12px; -fx-background-radius: 12px; -fx-cursor: hand;");
                setFilterSvgIcon(ThemeHandler.IS_OFFLINE_THEME_ACTIVE ? "#7E7E7E" : thirdColor, ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
            }
        });

        paneFilterShow.setOnMouseExited(event -> {
            if (paneFilterShow.isDisable()) return;
            if (!paneFilter.isVisible()) {
                paneFilterShow.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-border-radius: 12px; -fx-background-radius: 12px;");
                setFilterSvgIcon(ThemeHandler.IS_OFFLINE_THEME_ACTIVE ? "#7E7E7E" : "#475569", ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
            }
        });

        // Shows the FilterPane
        paneFilterShow.setOnMouseClicked(event -> {
            if (paneFilterShow.isDisable()) return;
            isFilterPaneSelfClicked = true;

            // Restore the applied status, so status clicks that were never applied are discarded.
            if (finalSelectedFilterType != null) {
                selectedFilterType = finalSelectedFilterType;
                if (finalSelectedFilterType == FilterType.IN_PROGRESS) {
                    setSelectFilterStyle(paneFilterInProgress, FilterType.IN_PROGRESS);
                } else if (finalSelectedFilterType == FilterType.PENDING) {
                    setSelectFilterStyle(paneFilterPending, FilterType.PENDING);
                } else if (finalSelectedFilterType == FilterType.BOTH) {
                    setSelectFilterStyle(paneFilterBoth, FilterType.BOTH);
                }
            }

            // No applied quick filter: load the applied custom range into the pickers and show the
            // Date tab, or empty the pickers and disable both buttons when no range is applied.
            if (finalSelectedQuickFilter == null) {
                if (selectedQuickFilter != null) {
                    selectedQuickFilter.setGraphic(null);
                    selectedQuickFilter.setStyle(getQuickFilterUnselectedStyle());
                    selectedQuickFilter = null;
                }

                if (finalSelectedQuickFilterMap != null && finalSelectedQuickFilterMap.get("FromDate") != null && finalSelectedQuickFilterMap.get("ToDate") != null) {
                    dpCustomFilterStart.setValue(finalSelectedQuickFilterMap.get("FromDate"));
                    dpCustomFilterEnd.setValue(finalSelectedQuickFilterMap.get("ToDate"));
                    changeTheFilterPaneAnchorPane(whichFilter.Date);
                    btnClearFilter.setDisable(false);
                    btnApplyFilter.setDisable(false);
                } else {
                    dpCustomFilterStart.setValue(null);
                    dpCustomFilterEnd.setValue(null);
                    btnClearFilter.setDisable(true);
                    btnApplyFilter.setDisable(true);
                }

            } else {
                // Reset a draft label that differs from the applied one, then highlight the
                // applied label and open the tab whose content pane contains it.
                if (selectedQuickFilter != null && selectedQuickFilter != finalSelectedQuickFilter) {
                    selectedQuickFilter.setGraphic(null);
                    selectedQuickFilter.setStyle(getQuickFilterUnselectedStyle());
                }

                selectedQuickFilter = finalSelectedQuickFilter;
                selectedQuickFilter.setStyle(getQuickFilterSelectedStyle());

                dpCustomFilterStart.setValue(null);
                dpCustomFilterEnd.setValue(null);
                btnClearFilter.setDisable(false);
                btnApplyFilter.setDisable(false);

                Parent parent = finalSelectedQuickFilter.getParent();
                if (parent == AnchorPanePast) changeTheFilterPaneAnchorPane(whichFilter.Past);
                else if (parent == AnchorPanePresent) changeTheFilterPaneAnchorPane(whichFilter.Present);
                else if (parent == AnchorPaneFuture) changeTheFilterPaneAnchorPane(whichFilter.Future);
            }

            // Position is computed before showing so the pane does not appear at a stale place,
            // then again after layout once it is visible.
            if (!paneFilter.isVisible()) {
                updateFilterPanePosition();
            }
            // The click toggles the pane, so a second click on the filter button closes it.
            paneFilter.setVisible(!paneFilter.isVisible());
            setFilterFilledColor(paneFilter.isVisible());
            if (paneFilter.isVisible()) {
                Platform.runLater(this::updateFilterPanePosition);
            }
        });

        // In Progress is the status shown before any filter is applied.
        setSelectFilterStyle(paneFilterInProgress, FilterType.IN_PROGRESS);
        paneFilterInProgress.setOnMouseClicked(mouseEvent -> setSelectFilterStyle(paneFilterInProgress, FilterType.IN_PROGRESS));
        paneFilterPending.setOnMouseClicked(mouseEvent -> setSelectFilterStyle(paneFilterPending, FilterType.PENDING));
        paneFilterBoth.setOnMouseClicked(mouseEvent -> setSelectFilterStyle(paneFilterBoth, FilterType.BOTH));

        btnApplyFilter.setOnAction(event -> {
            // A custom range is applied only if validation passes, otherwise the pane stays open
            // with the error shown; a quick filter is applied without validation.
            if (selectedQuickFilter == null) {
                if (isCustomDateValidated()) {
                    selectedFilterIconSet(true);
                    finalSelectedQuickFilter = null;
                    finalSelectedFilterType = selectedFilterType;
                    finalSelectedQuickFilterMap.put("FromDate", dpCustomFilterStart.getValue());
                    finalSelectedQuickFilterMap.put("ToDate", dpCustomFilterEnd.getValue());

                    filterTableDataByDates();
                    paneFilter.setVisible(false);
                    setFilterFilledColor(false);
                }
            } else {
                selectedFilterIconSet(true);
                finalSelectedQuickFilter = selectedQuickFilter;
                finalSelectedFilterType = selectedFilterType;
                finalSelectedQuickFilterMap.put("FromDate", null);
                finalSelectedQuickFilterMap.put("ToDate", null);
                paneFilter.setVisible(false);
                setFilterFilledColor(false);
                filterTableDataByDates();
            }
        });

        // Clear resets draft and applied state together and sets an accept-all predicate, which
        // also removes a title search that was in effect.
        btnClearFilter.setOnAction(event -> {
            paneFilter.setVisible(false);
            clearQuickFilter();
            dpCustomFilterStart.setValue(null);
            dpCustomFilterEnd.setValue(null);
            selectedFilterIconSet(false);
            finalSelectedQuickFilter = null;
            finalSelectedFilterType = FilterType.IN_PROGRESS;
            setSelectFilterStyle(paneFilterInProgress, FilterType.IN_PROGRESS);

            finalSelectedQuickFilterMap.put("FromDate", null);
            finalSelectedQuickFilterMap.put("ToDate", null);

            // With no list loaded yet, only the pane state is reset.
            if (filteredList != null) {
                filteredList.setPredicate(p -> true);
                lvProjects.setItems(filteredList);
                if (filteredList.isEmpty()) {
                    paneProjectSelect.setVisible(true);
                    ivSelectProject.setVisible(true);
                    lbImageSelectProject.setText(Localization.getValue("No data found"));
                } else {
                    paneProjectSelect.setVisible(false);
                    ivSelectProject.setVisible(false);
                }
            }

            btnApplyFilter.setDisable(true);
            btnClearFilter.setDisable(true);
            setFilterFilledColor(false);
        });

        // Picking a start date only drops the quick filter; Apply and Clear are enabled once the
        // end date is picked.
        dpCustomFilterStart.setOnAction(event -> {
            clearQuickFilter();
            if (lbCustomDateError.isVisible()) lbCustomDateError.setVisible(false);
        });

        dpCustomFilterEnd.setOnAction(event -> {
            clearQuickFilter();
            btnApplyFilter.setDisable(false);
            btnClearFilter.setDisable(false);
            if (lbCustomDateError.isVisible()) lbCustomDateError.setVisible(false);
        });
    }

    /**
     * Unhighlights the draft quick filter without touching the applied one.
     */
    private void clearQuickFilter() {
        if (selectedQuickFilter != null) {
            selectedQuickFilter.setGraphic(null);
            selectedQuickFilter.setStyle(getQuickFilterUnselectedStyle());
            selectedQuickFilter = null;
        }
    }

    /**
     * Places the filter pane 6 pixels below the filter button, in mainPane coordinates. If the
     * bounds cannot be resolved yet, a fixed top of 190 is used when a tracker or break module is
     * showing, otherwise 140.
     */
    public void updateFilterPanePosition() {
        Runnable update = () -> {
            if (paneFilter == null || paneFilterShow == null || mainPane == null) return;
            try {
                Bounds boundsInScene = paneFilterShow.localToScene(paneFilterShow.getBoundsInLocal());
                if (boundsInScene != null && mainPane.getScene() != null) {
                    Bounds boundsInMain = mainPane.sceneToLocal(boundsInScene);
                    if (boundsInMain != null && boundsInMain.getMaxY() > 0) {
                        double targetTop = boundsInMain.getMaxY() + 6.0;
                        AnchorPane.setTopAnchor(paneFilter, targetTop);
                        return;
                    }
                }
            } catch (Exception e) {
                LGR.error("Error updating filter pane position: " + e.getMessage());
            }
            // Fallback position if layout metrics are not yet resolved
            double fallbackTop = (AppData.isTrackerOnRunning || BreakHandler.isBreakOnRunning) ? 190.0 : 140.0;
            AnchorPane.setTopAnchor(paneFilter, fallbackTop);
        };

        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }

    /**
     * Hides the pane and resets the button look; the flag is cleared even when the pane is already
     * hidden. Runs directly on the FX thread and is posted otherwise.
     */
    public void closeFilterPopup() {
        Runnable closeTask = () -> {
            isFilterPaneSelfClicked = false;
            if (paneFilter != null && paneFilter.isVisible()) {
                paneFilter.setVisible(false);
                setFilterFilledColor(false);
            }
        };
        if (Platform.isFxApplicationThread()) {
            closeTask.run();
        } else {
            Platform.runLater(closeTask);
        }
    }

    /**
     * Disabling also sets a transparent background and greys the icon; enabling only redraws the
     * icon in the default colour.
     */
    public void setFilterPaneDisable(boolean isDisable) {
        paneFilterShow.setDisable(isDisable);
        if (paneFilterShow.isDisable()) {
            paneFilterShow.setStyle("-fx-background-color: rgba(0,0,0,0)");
            setFilterSvgIcon("#989898", false);
        } else {
            setFilterSvgIcon("#475569", false);
        }
    }

    /**
     * Offline forces the grey colour whatever colour is passed, and null falls back to the
     * default. If rendering the SVG document throws, a path-based icon at 16 by 16 is drawn
     * instead.
     */
    public void setFilterSvgIcon(String color, boolean isOffline) {
        String colorCode;
        if (isOffline) {
            colorCode = "#7E7E7E";
        } else {
            colorCode = (color != null) ? color : "#475569";
        }
        Platform.runLater(() -> {
            String pathSvg = "M4 7h9 M17 7h3 M4 17h3 M11 17h9 M15 5a2 2 0 1 0 0 4 2 2 0 0 0 0-4 M7 15a2 2 0 1 0 0 4 2 2 0 0 0 0-4";

            try {
                String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\">"
                        + "<path d=\"M4 7h9 M17 7h3 M4 17h3 M11 17h9\" stroke=\"" + colorCode + "\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
                        + "<circle cx=\"15\" cy=\"7\" r=\"2\" stroke=\"" + colorCode + "\" stroke-width=\"1.8\" fill=\"none\"/>"
                        + "<circle cx=\"7\" cy=\"17\" r=\"2\" stroke=\"" + colorCode + "\" stroke-width=\"1.8\" fill=\"none\"/>"
                        + "</svg>";
                ivFilter.setImage(SvgCreator.renderWithBatik(svg, 18, 18));
            } catch (Exception e) {
                // Fall back to the path-based icon if SVG rendering fails
                SvgCreator sc = new SvgCreator(
                        pathSvg,
                        Color.TRANSPARENT,
                        Color.valueOf(colorCode),
                        16,
                        16,
                        FillRule.NON_ZERO
                );
                sc.setStrokeWidth(1.8);
                Image icon = sc.getImage();
                ivFilter.setImage(icon);
            }
        });
    }


    /**
     * Filled shows the button in the theme colour with a white icon while the pane is open;
     * unfilled restores the default look. A disabled button is left as it is.
     */
    private void setFilterFilledColor(boolean isFilled) {
        Platform.runLater(() -> {
            if (paneFilterShow.isDisable()) return;

            if (isFilled) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2e2a6b";
                if (!paneFilterShow.getStyleClass().contains("tk_icon_btn_active")) {
                    paneFilterShow.getStyleClass().add("tk_icon_btn_active");
                }
                paneFilterShow.setStyle("-fx-background-color: " + thirdColor + " !important; -fx-border-color: " + thirdColor + " !important; -fx-border-radius: 12px; -fx-background-radius: 12px;");
                setFilterSvgIcon("#FFFFFF", false);
            } else {
                paneFilterShow.getStyleClass().remove("tk_icon_btn_active");
                paneFilterShow.setStyle("-fx-background-color: #ffffff; -fx-border-color: #e4e4ef; -fx-border-radius: 12px; -fx-background-radius: 12px;");
                setFilterSvgIcon("#475569", false);
            }
        });
    }
    /**
     * Highlights the chosen status box and records it as the draft status.
     */
    private void setSelectFilterStyle(HBox hboxSelected,FilterType filterType){
        hBoxSelectionStyle(hboxSelected);
        selectedFilterType = filterType;
    }
    private enum FilterType {
        PENDING,
        IN_PROGRESS,
        BOTH
    }

    /**
     * Clearing every style class resets all three boxes to filter_pane and the chosen one to
     * filter_pane_selected; any other class on these boxes is lost.
     */
    private void hBoxSelectionStyle(HBox hBox){
        paneFilterPending.getStyleClass().clear();
        paneFilterPending.getStyleClass().add("filter_pane");
        paneFilterInProgress.getStyleClass().clear();
        paneFilterInProgress.getStyleClass().add("filter_pane");
        paneFilterBoth.getStyleClass().clear();
        paneFilterBoth.getStyleClass().add("filter_pane");
        hBox.getStyleClass().clear();
        hBox.getStyleClass().add("filter_pane_selected");
    }

    /**
     * Requires both dates and allows them to be equal; a From date after the To date fails. Each
     * failure sets and shows the error label. Example: equal dates pass, From one day after To
     * fails.
     */
    private boolean isCustomDateValidated(){
        if (dpCustomFilterStart.getValue() != null && dpCustomFilterEnd.getValue() != null) {
            LocalDate date1;
            LocalDate date2;
            try{
                date1 = dpCustomFilterStart.getValue();
                date2 = dpCustomFilterEnd.getValue();
            }catch (Exception e){
                lbCustomDateError.setText(Localization.getValue("Please correct Date format "));
                lbCustomDateError.setVisible(true);
                return false;
            }
            if( date1.isAfter(date2)){
                lbCustomDateError.setText(Localization.getValue("To Date must be greater than From Date"));
                lbCustomDateError.setVisible(true);
                return false;
            }
            return true;
        }else {
            lbCustomDateError.setText(Localization.getValue("From date and to date required."));
            lbCustomDateError.setVisible(true);
            return false;
        }
    }

    /**
     * Shows the small indicator circle while a filter is applied and resets the filter button to
     * its unfilled look.
     */
    private void selectedFilterIconSet(boolean isSelected){
        if(isSelected)
            circleSelectedFilter.setVisible(true);
        else
            circleSelectedFilter.setVisible(false);
        // Reapplies the disable state from paneFilter's own disabled flag, which also redraws the
        // icon.
        setFilterPaneDisable(paneFilter.isDisable());
        setFilterFilledColor(false); // always reset to default icon color after selection
    }

    /**
     * Applies the applied quick filter or custom range to filteredList, then shows a copy sorted
     * by due date. Each predicate combines a status check with a due-date check, and the status
     * check is skipped for BOTH.
     */
    private void filterTableDataByDates(){
        if(filteredList != null){
            TimeZoneUtils timeZoneUtils = TimeZoneUtils.getInstance();
            LocalDateTime currentDateTime = TimeZoneUtils.getInstance().getCurrentLocalDateTime();
            // Only IN_PROGRESS maps to In Progress and every other type to Pending; for BOTH the
            // string goes unused because the status check is skipped.
            String selectedStatus = selectedFilterType == FilterType.IN_PROGRESS ? "In Progress" :"Pending";
            if (finalSelectedQuickFilter != null) {
                // Quick filter labels are localized; map back to the English key
                String otherLangText  = finalSelectedQuickFilter.getText();
                // Label text is localized, so it is mapped back to its English key; a key matching
                // no case leaves the previous predicate in place.
                String engText = Localization.getKey(otherLangText);
                switch (engText){
                    case "Tomorrow":
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch  = timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isEqual(currentDateTime.toLocalDate().plusDays(1));
                            return status && ch;
                                });
                        break;
                    case "Yesterday":
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch  = timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isEqual(currentDateTime.toLocalDate().minusDays(1));
                            return status && ch;
                        });
                        break;
                    case "Today":
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch = timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isEqual(currentDateTime.toLocalDate());
                            return status && ch;
                        });
                        break;
                    case "Next Week":
                        // Weeks run Monday to Sunday: move one week ahead, then take Monday and
                        // Sunday of that week, both inclusive. Example: on a Wednesday the range
                        // runs from the Monday 5 days later to the Sunday 11 days later.
                        LocalDate nextWeekFirstDay = currentDateTime.toLocalDate().plusWeeks(1).with(DayOfWeek.MONDAY);
                        LocalDate nextWeekLastDay = currentDateTime.toLocalDate().plusWeeks(1).with(DayOfWeek.SUNDAY);
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch       = !timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isBefore(nextWeekFirstDay)
                                            && !timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isAfter(nextWeekLastDay);
                            return status && ch;
                        });

                        break;
                    case "Next Month":
                        // Month and year are both compared, so in December next month is January
                        // of the following year.
                        LocalDate nextMonth =  currentDateTime.toLocalDate().plusMonths(1);
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch   = timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().getMonthValue() == nextMonth.getMonthValue()
                                            && timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().getYear() == nextMonth.getYear();
                            return status && ch;
                        });
                        break;
                    case "Current Month":
                        LocalDate currentMonth =  currentDateTime.toLocalDate();
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch  = timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().getMonthValue() == currentMonth.getMonthValue()
                                            && timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().getYear() == currentMonth.getYear();
                            return status && ch;
                        });
                        break;
                    case "Current Week":
                        LocalDate currentWeekFirstDay = currentDateTime.toLocalDate().with(DayOfWeek.MONDAY);
                        // The upper bound is the Monday after this week and is exclusive through
                        // isBefore, so the range covers Monday through Sunday.
                        LocalDate currentWeekLastDay = currentDateTime.toLocalDate().with(DayOfWeek.SUNDAY).plusDays(1);
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch  = !timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isBefore(currentWeekFirstDay)
                                            && timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isBefore(currentWeekLastDay);
                            return status && ch;
                        });
                        break;
                    case "Last Month":
                        LocalDate lastMonth =  currentDateTime.toLocalDate().minusMonths(1);
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch  = timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().getMonthValue() == lastMonth.getMonthValue()
                                            && timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().getYear() == lastMonth.getYear();
                            return status && ch;
                        });
                        break;
                    case "Last Week":
                        // Same inclusive Monday-to-Sunday range as Next Week, but one week back.
                        LocalDate lastWeekFirstDay = currentDateTime.toLocalDate().minusWeeks(1).with(DayOfWeek.MONDAY);
                        LocalDate lastWeekLastDay = currentDateTime.toLocalDate().minusWeeks(1).with(DayOfWeek.SUNDAY);
                        filteredList.setPredicate(activity -> {
                            boolean status = true;
                            if (selectedFilterType != FilterType.BOTH) {
                                status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                            }
                            boolean ch  = !timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isBefore(lastWeekFirstDay)
                                            && !timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isAfter(lastWeekLastDay);
                            return status && ch;
                        });
                        break;
                }
            }else{
                // Widen the range by a day on each side so both chosen dates are included
                LocalDate dateFrom = dpCustomFilterStart.getValue().minusDays(1);
                // Example: From day 5 and To day 7 give bounds day 4 and day 8, so the strict
                // isAfter and isBefore keep days 5, 6 and 7.
                LocalDate dateTo = dpCustomFilterEnd.getValue().plusDays(1);
                filteredList.setPredicate(activity -> {
                    boolean status = true;
                    if (selectedFilterType != FilterType.BOTH) {
                        status = activity.getStatus().equalsIgnoreCase(selectedStatus);
                    }
                    return status && timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isAfter(dateFrom)
                                   && timeZoneUtils.convertDateToLocalDateTime(activity.getDueDate()).toLocalDate().isBefore(dateTo);
                });
            }
            // Sorting copies the filtered items into a new list, so the view shows a snapshot;
            // later predicate changes on filteredList appear only once lvProjects is pointed back
            // at it.
            ObservableList<ActivityModel> sortedList = getSortedByDueDateList(filteredList);
            lvProjects.setItems(sortedList);
            if(sortedList.isEmpty()) {
                paneProjectSelect.setVisible(true);
                ivSelectProject.setVisible(true);
                lbImageSelectProject.setText(Localization.getValue("No result found"));
            }else {
                paneProjectSelect.setVisible(false);
                ivSelectProject.setVisible(false);
            }
        }
    }

    /**
     * Natural order of the due date; ties keep their input order because sorting an ordered stream
     * is stable.
     */
    private ObservableList<ActivityModel> getSortedByDueDateList(List<ActivityModel> activities) {
        return FXCollections.observableList(activities.stream()
                .sorted(Comparator.comparing(ActivityModel::getDueDate))
                .collect(Collectors.toList()));
    }

    /**
     * Makes the clicked label the draft quick filter. Quick filters and the custom range exclude
     * each other, so both pickers are emptied and the previous draft label reset; Apply and Clear
     * become enabled.
     */
    public void quickFilterClickedOnMouse(MouseEvent mouseEvent) {
        if (lbCustomDateError.isVisible()) lbCustomDateError.setVisible(false);
        btnClearFilter.setDisable(false);
        btnApplyFilter.setDisable(false);

        // The event source must be a Label, or the cast throws.
        Label selectedLable = (Label)mouseEvent.getSource();
        dpCustomFilterStart.setValue(null);
        dpCustomFilterEnd.setValue(null);

        if (selectedQuickFilter != null) {
            selectedQuickFilter.setGraphic(null);
            selectedQuickFilter.setStyle(getQuickFilterUnselectedStyle());
        }

        selectedQuickFilter = selectedLable;
        selectedQuickFilter.setStyle(getQuickFilterSelectedStyle());
        beforeQucikFilterHoverStyle = null;
    }

    /**
     * Hover and exit styling skip the draft-selected label, so its selected look stays.
     */
    public void quickFiltersOnMouseHover(MouseEvent mouseEvent) {
        Label lbHover = (Label)mouseEvent.getSource();
        if (lbHover == selectedQuickFilter) return;
        lbHover.setStyle(getQuickFilterHoverStyle());
    }

    public void quickFiltersOnMouseExited(MouseEvent mouseEvent) {
        Label lbHover = (Label)mouseEvent.getSource();
        if (lbHover == selectedQuickFilter) return;
        lbHover.setStyle(getQuickFilterUnselectedStyle());
    }

//////////////////////////////////////////////////END//////////////////////////////


    private void setShiftStartEventOnFlexableBreak(){
        // Schedules a rerun of setBreakButtonEvents at shift start; it is reached when the
        // flexible break allowance is used up.
        LGR.info("Shift Start Time:"+BreakHandler.getInstance().getShiftStartTime());
        LGR.info("Local Date time:"+ LocalDateTime.now());
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(()->{
                    LGR.info("================> Button Break Disable False when start shift ");
                    setBreakButtonEvents();
                });
            }
        };
        Date combinedDateTime = null;
        // A shift starting at 00:00:00 is taken as tomorrow's midnight; any other start time is
        // combined with today's date.
        if(BreakHandler.getInstance().getShiftStartTime().equals(Time.valueOf("00:00:00"))) {
            LGR.info("if (BreakHandler.getInstance().getShiftStartTime().equals(Time.valueOf(\"00:00:00\")))");
            LocalDate localDate = LocalDate.now();
            localDate = localDate.plusDays(1);
            // java.util.Date takes years since 1900 and a zero-based month
            Date date = new Date(localDate.getYear() - 1900,localDate.getMonthValue() - 1,localDate.getDayOfMonth());
            combinedDateTime = TimeZoneUtils.combineDateAndTime(date, BreakHandler.getInstance().getShiftStartTime());
        }
        else {
            LGR.info("Else shift time break button enable");
            combinedDateTime = TimeZoneUtils.combineDateAndTime(new Date(), BreakHandler.getInstance().getShiftStartTime());
        }
        // Nothing is scheduled when the shift start has already passed. The Timer runs its task on
        // its own thread, which is why the rerun is posted to the FX thread.
        if(combinedDateTime.getTime() > new Date().getTime()) {
            LGR.info("re enable break button will be on :"+TimeZoneUtils.getInstance().formatCompanyDateTime(combinedDateTime));
            Timer timer = new Timer();
            timer.schedule(timerTask, combinedDateTime);
        }
    }

    /**
     * Starts tracking or puts the running modules back. Non-course tasks with enforced hours are
     * refused with an info popup once tracked seconds, rounded, reach the allocation: 3600.4
     * tracked against 3600 allocated rounds to 3600 and is refused. Returns true when the modules
     * are in place.
     */
    public boolean startTracker(ActivityModel item){

        if(item != null && !item.isCourse() && item.isEnforceHours() && Math.round(item.getTotalTimeInSeconds()) >= Math.round(item.getAllocatedHoursInSeconds())) {
            new ValleRenPop(ValleRenPop.Types.INFO_WITH_OK, Localization.getValue("Allocated Hours Exceeded"),Localization.getValue("You have already consumed your allocated time for this task."), null);
            return false;
        }

        // First start: set the flag, load the tracker module at the top and the screenshot module
        // at the bottom, and report the active status. When already running, the cached nodes from
        // AppControllers are reinserted instead.
        if(!AppData.isTrackerOnRunning) {
            AppData.isTrackerOnRunning = true;
            try {
                AppData.runningActivityModel = item;
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/main_fxml/running_tracker_module.fxml"), Localization.getInstance().getSelectedResourceBundle());
                Node nodeTracker = fxmlLoader.load();
                vBoxCenter.getChildren().add(0, nodeTracker);
                FXMLLoader fxmlScreenShort = new FXMLLoader(getClass().getResource("/views/main_fxml/screen_shot_and_activity_screen.fxml"), Localization.getInstance().getSelectedResourceBundle());
                Node nodeScreenShot = fxmlScreenShort.load();
                vBoxCenter.getChildren().add(vBoxCenter.getChildren().size(), nodeScreenShot);
                VBox.setVgrow(nodeScreenShot, Priority.NEVER);
                VBox.setMargin(nodeScreenShot, new Insets(0,22,14,22));
                // Report the active status in a separate thread
                new Thread(()-> LiveDashboardHandler.updateUserCurrentStatus(LiveDashboardHandler.ACTIVE_STATUS, item.getActivityId(), item.isCourse())).start();

            } catch (IOException e) {
                // The flag is rolled back so a failed load does not leave a tracker marked as
                // running.
                AppData.isTrackerOnRunning = false;
                throw new RuntimeException(e);
            }
        } else {
            vBoxCenter.getChildren().add(0, AppControllers.RunningTrackerModuleScreen);
            vBoxCenter.getChildren().add(vBoxCenter.getChildren().size(), AppControllers.ScreeShotScreen);
            VBox.setMargin(AppControllers.ScreeShotScreen, new Insets(0,22,14,22));
        }
        // Refreshing the list lets cells redraw for the running activity, and the filter pane
        // moves because the tracker module shifts the layout.
        Platform.runLater(()->{
            if(lvProjects != null) {
                lvProjects.refresh();
            }
            updateFilterPanePosition();
        });
        return true;
    }

    /**
     * Removes the tracker and screenshot modules at once when
     * AppData.isLastActivityStartDirectlyAfterPrevious is set, otherwise posts the removal to the
     * FX thread; the filter pane is repositioned afterwards.
     */
    public void removeTrackerFxmls() {
        if(AppData.isLastActivityStartDirectlyAfterPrevious) {
            vBoxCenter.getChildren().remove(AppControllers.RunningTrackerModuleScreen);
            vBoxCenter.getChildren().remove(AppControllers.ScreeShotScreen);
        } else {
            Platform.runLater(() -> {
                vBoxCenter.getChildren().remove(AppControllers.RunningTrackerModuleScreen);
                vBoxCenter.getChildren().remove(AppControllers.ScreeShotScreen);
            });
        }
        Platform.runLater(this::updateFilterPanePosition);
    }

    /**
     * Reinserts cached tracker or break modules when they are running and not yet children; the
     * contains checks matter because JavaFX rejects adding the same node twice to one parent.
     */
    public void attachRunningModulesIfActive() {
        if (AppData.isTrackerOnRunning && AppControllers.RunningTrackerModuleScreen != null) {
            if (!vBoxCenter.getChildren().contains(AppControllers.RunningTrackerModuleScreen)) {
                vBoxCenter.getChildren().add(0, AppControllers.RunningTrackerModuleScreen);
                if (AppControllers.ScreeShotScreen != null && !vBoxCenter.getChildren().contains(AppControllers.ScreeShotScreen)) {
                    vBoxCenter.getChildren().add(vBoxCenter.getChildren().size(), AppControllers.ScreeShotScreen);
                    VBox.setMargin(AppControllers.ScreeShotScreen, new Insets(0, 22, 14, 22));
                }
            }
        }
        if (BreakHandler.isBreakOnRunning && AppControllers.BreakTopModuleScreen != null) {
            if (!vBoxCenter.getChildren().contains(AppControllers.BreakTopModuleScreen)) {
                vBoxCenter.getChildren().add(0, AppControllers.BreakTopModuleScreen);
                if (AppControllers.RunningBottomBreakModuleScreen != null && !vBoxCenter.getChildren().contains(AppControllers.RunningBottomBreakModuleScreen)) {
                    vBoxCenter.getChildren().add(AppControllers.RunningBottomBreakModuleScreen);
                    VBox.setMargin(AppControllers.RunningBottomBreakModuleScreen, new Insets(0, 22, 14, 22));
                }
            }
        }
        updateBreakButtonUI();
        Platform.runLater(this::updateFilterPanePosition);
    }


    /**
     * Starts a break: web and app tracking stop first; then, with no break running, the break
     * modules load into vBoxCenter on the project or course screen, or the attendance controller
     * takes over. A break already running only reinserts the cached modules.
     */
    public void startBreak() {
        LGR.info("Web and app tracking stop because break is start");
        WebAppTracking.getInstance().stopTracking();
        if(!BreakHandler.isBreakOnRunning) {
            BreakHandler.isBreakOnRunning = true;
            try {
                if(AppData.selectedScreen == MainScreenController.Screens.PROJECT || AppData.selectedScreen == MainScreenController.Screens.COURSES) {
                    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/main_fxml/running_break_top_module.fxml"), Localization.getInstance().getSelectedResourceBundle());
                    Node nodeTracker = fxmlLoader.load();
                    vBoxCenter.getChildren().add(0, nodeTracker);
                    FXMLLoader fxmlScreenShort = new FXMLLoader(getClass().getResource("/views/main_fxml/running_break_bottom_screen.fxml"), Localization.getInstance().getSelectedResourceBundle());
                    Node nodeScreenShot = fxmlScreenShort.load();
                    vBoxCenter.getChildren().add(vBoxCenter.getChildren().size(), nodeScreenShot);
                    VBox.setVgrow(nodeScreenShot, Priority.NEVER);
                    VBox.setMargin(nodeScreenShot, new Insets(0, 22, 14, 22));
                } else if(AppData.selectedScreen == MainScreenController.Screens.ATTENDANCE) {
                    // The flag is reset before handing the start to the attendance controller.
                    BreakHandler.isBreakOnRunning = false;
                    AppControllers.AttendanceController.startBreakFromAttandenceController();
                }

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            vBoxCenter.getChildren().add(0, AppControllers.BreakTopModuleScreen);
            vBoxCenter.getChildren().add(vBoxCenter.getChildren().size(), AppControllers.RunningBottomBreakModuleScreen);
            VBox.setMargin(AppControllers.RunningBottomBreakModuleScreen, new Insets(0,22,14,22));
        }
        // Every break button is refreshed afterwards, and the filter pane moves below the inserted
        // modules.
        BreakHandler.updateAllBreakButtons();
        Platform.runLater(this::updateFilterPanePosition);
    }

    /**
     * Reapplies theme-dependent inline styles and icons, whose style strings hold the colour
     * current when they were set, and refreshes list cells; tab colours are redone only in project
     * mode.
     */
    public void refreshTheme() {
        Platform.runLater(() -> {
            // Update image and colors directly without full scene refresh flickering
            if (ivSelectProject != null) {
                ivSelectProject.setImage(ThemeHandler.getSelectedThemeSelectProjectImage());
            }

            if (!isCourseSelected) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? ThemeHandler.THIRD_COLOR
                        : "#2e2a6b";
                if (AppData.isTodayTasksSlected) {
                    if (apTodayTasks != null) apTodayTasks.setStyle("-fx-background-color: " + thirdColor + "; -fx-background-radius: 2;");
                    if (lbTodayTasks != null) lbTodayTasks.setStyle("-fx-text-fill: " + thirdColor + "; -fx-font-family: 'Poppins SemiBold'; -fx-font-weight: 600; -fx-font-size: 14px;");
                    if (apAllTasks != null) apAllTasks.setStyle("-fx-background-color: transparent;");
                    if (lbAllTasks != null) lbAllTasks.setStyle("-fx-text-fill: #5c5d76; -fx-font-family: 'Poppins'; -fx-font-weight: 600; -fx-font-size: 14px;");
                } else {
                    if (lbAllTasks != null) lbAllTasks.setStyle("-fx-text-fill: " + thirdColor + "; -fx-font-family: 'Poppins SemiBold'; -fx-font-weight: 600; -fx-font-size: 14px;");
                    if (apAllTasks != null) apAllTasks.setStyle("-fx-background-color: " + thirdColor + "; -fx-background-radius: 2;");
                    if (lbTodayTasks != null) lbTodayTasks.setStyle("-fx-text-fill: #5c5d76; -fx-font-family: 'Poppins'; -fx-font-weight: 600; -fx-font-size: 14px;");
                    if (apTodayTasks != null) apTodayTasks.setStyle("-fx-background-color: transparent;");
                }
            }

            setFilterSvgIcon("#475569", false);
            setRefreshButtonEvent(false);
            setBreakCofeeIcon(false, false);

            if (selectedQuickFilter != null) {
                selectedQuickFilter.setStyle(getQuickFilterSelectedStyle());
            }

            if (lvProjects != null) {
                lvProjects.refresh();
            }

            if (dpCustomFilterStart != null) AppFunctions.applyOutlinedCalendarIcon(dpCustomFilterStart);
            if (dpCustomFilterEnd != null) AppFunctions.applyOutlinedCalendarIcon(dpCustomFilterEnd);
        });
    }

    /**
     * Switches between course and project layout. Course mode hides the combo box and tabs, sets
     * course texts and loads course activities; project mode shows the tabs, sets task texts and
     * runs the Today or All selection, which loads the data.
     */
    public void configureScreenMode(boolean isCourse) {
        closeFilterPopup();
        this.isCourseSelected = isCourse;
        if (isCourse) {
            LGR.info("[COURSES_FLOW] [STEP 3] Converting Task page UI into Course page widgets at: " + getFormattedCurrentTime() + " (Elapsed from nav click: " + (courseNavClickTime > 0 ? (System.currentTimeMillis() - courseNavClickTime) + "ms" : "N/A") + ")");
        }

        Runnable configureTask = () -> {
            long widgetStartTime = System.currentTimeMillis();
            if (isCourseSelected) {
                // --- COURSE PAGE UI ---
                // 1. Remove the project combo box and its label
                if (hBoxProject != null && cmbProjects != null && hBoxProject.getChildren().contains(cmbProjects)) {
                    hBoxProject.getChildren().remove(cmbProjects);
                }
                if (hBoxCmbTitle != null && lbProject != null && hBoxCmbTitle.getChildren().contains(lbProject)) {
                    hBoxCmbTitle.getChildren().remove(lbProject);
                }

                // 2. Hide All Tasks / Today task buttons
                if (hBoxTopSelection != null) {
                    hBoxTopSelection.setVisible(false);
                    hBoxTopSelection.setManaged(false);
                }

                // 3. Update texts
                if (lbTask != null) lbTask.setText(Localization.getValue("Course"));
                if (lbTableTileTask != null) lbTableTileTask.setText(Localization.getValue("COURSE"));
                if (tfSearch != null) tfSearch.setPromptText(Localization.getValue("Search Course"));

                // 4. Update empty state text
                if (lbImageSelectProject != null) lbImageSelectProject.setText(Localization.getValue("No data found"));

                // 5. Visibility toggling
                if (paneProjectSelect != null) paneProjectSelect.setVisible(false);
                // The prompt image stays visible while its pane is hidden, until
                // loadSelectedProjectTasks sets the empty state from the loaded list.
                if (ivSelectProject != null) ivSelectProject.setVisible(true);

                LGR.info("[COURSES_FLOW] [STEP 3.1] Course widgets loaded & configured (widgets converted from Task page) in " + (System.currentTimeMillis() - widgetStartTime) + "ms at: " + getFormattedCurrentTime());
                loadSelectedProjectTasks(false);
            } else {
                // --- PROJECT / TASK PAGE UI ---
                // 1. Show All Tasks / Today task buttons
                if (hBoxTopSelection != null) {
                    hBoxTopSelection.setVisible(true);
                    hBoxTopSelection.setManaged(true);
                }

                // 2. Update texts
                if (lbTask != null) lbTask.setText(Localization.getValue("Task"));
                if (lbTableTileTask != null) lbTableTileTask.setText(Localization.getValue("TASK"));
                if (tfSearch != null) tfSearch.setPromptText(Localization.getValue("Search Task"));

                // 3. Trigger selected view
                if (AppData.isTodayTasksSlected) {
                    setTodayTaskSelected();
                } else {
                    setAllTaskSelected();
                }
            }
        };

        // Runs directly on the FX thread and is posted otherwise, so nodes are only touched on the
        // FX thread.
        if (Platform.isFxApplicationThread()) {
            configureTask.run();
        } else {
            Platform.runLater(configureTask);
        }
    }
}
