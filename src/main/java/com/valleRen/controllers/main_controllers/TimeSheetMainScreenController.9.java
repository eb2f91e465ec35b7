package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.ProjectModel;
import io.github.palexdev.materialfx.controls.MFXDatePicker;
import io.github.palexdev.materialfx.controls.MFXFilterComboBox;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;

public class TimeSheetMainScreenController implements Initializable {

    private static final Logger LGR = Logger.getLogger(TimeSheetMainScreenController.class);



    @FXML
    private MFXFilterComboBox<ProjectModel> cmbProjects;


    @FXML
    private MFXFilterComboBox<ActivityModel> cmbTask;


    @FXML
    private Label lblBreak;

    @FXML
    private Label lblCourse;


    @FXML
    private Label lblProjects;


    @FXML
    private AnchorPane paneSelectedBreak;

    @FXML
    private AnchorPane paneSelectedCourses;

    @FXML
    private AnchorPane paneSelectedProjecets;


    @FXML
    private MFXDatePicker timeSheetProjectDatePicker;

    @FXML
    private MFXDatePicker timeSheetBreakDatePicker;



    private ProjectModel selectedProjectModel;
    public LocalDate currentCompanyDateTime;

    private ActivityModel selectedActivityModel;
    private SelectedTab selectedTab;

    private static final ProjectModel ALL_PROJECTS_MODEL = new ProjectModel(Localization.getValue("All Projects"), 0, "-1", 0, "-1");
    private static final ActivityModel ALL_TASKS_MODEL = new ActivityModel();
    private static final ActivityModel ALL_COURSES_MODEL = new ActivityModel();

    @FXML
    private VBox vBoxCenter;

    // Row 2 - Custom week day strip
    @FXML private ScrollPane scrollPaneWeekDays;
    @FXML private ScrollPane scrollPaneBreakWeekDays;
    @FXML private HBox hboxWeekDays;
    @FXML private HBox hboxBreakWeekDays;
    @FXML private Label lbWeekRange;
    @FXML private Label lbBreakWeekRange;

    // Row 3 - Total summary labels
    @FXML private Label lbTotTasks;
    @FXML private Label lbTotCourses;
    @FXML private Label lbTotBreaks;

    // Total Spent Time box
    @FXML private HBox hboxSelectedTimeContainer;

    private List<ParsedTimeSheetEntry> parsedEntries = new ArrayList<>();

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
            com.valleRen.metaData.AppData.timeSheetPendingActivity = null;
            LGR.info("Switching to BREAK tab via pending activity");
            selectedTab = SelectedTab.BREAK;
            setSelectedPane(lblBreak, paneSelectedBreak);
            setFxmlShow(true);
            loadDataFromLocalDb();
            return;
        }

        ActivityModel pending = com.valleRen.metaData.AppData.timeSheetPendingActivity;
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
                if (CompanySettings.allowTimeTracking()){
                    courses.add(0, ALL_COURSES_MODEL);
                }
                
                // Load courses into the task dropdown
                loadTasksToComBox(courses);

                // Find and select the matching course by ID or title
                ActivityModel matchedCourse = null;
                for (ActivityModel course : courses) {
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
                cmbProjects.setItems(projectsList);

                // 2. Extract matching project by ID
                ProjectModel matchedProject = null;
                String pendingProjId = String.valueOf(pending.getProjectId());
                for (ProjectModel project : projectsList) {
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
                    if (CompanySettings.allowTimeTracking()){
                        tasks.add(0, ALL_TASKS_MODEL);
                    }
                    loadTasksToComBox(tasks);

                    // Step 4: Find and select the specific task
                    ActivityModel matchedTask = null;
                    for (ActivityModel task : tasks) {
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

    private boolean isAllProjectsSelected() {
        ProjectModel p = cmbProjects.getValue();
        if (p == null) p = selectedProjectModel;
        if (p == null) return true;
        return p.equals(ALL_PROJECTS_MODEL) || "-1".equals(p.getProjectId());
    }

    private boolean isAllTasksSelected() {
        ActivityModel a = cmbTask.getValue();
        if (a == null) a = selectedActivityModel;
        if (a == null) return true;
        return a.equals(ALL_TASKS_MODEL) || a.equals(ALL_COURSES_MODEL) || a.getActivityId() == -1;
    }

    private enum SelectedTab {PROJECT, COURSES, BREAK}

    private void setupWeekDaysScrollPane(ScrollPane sp, HBox hb) {
        if (sp == null || hb == null) return;
        // Mouse wheel handler for scrolling past visible days
        sp.setOnScroll(event -> {
            double delta = event.getDeltaY() != 0 ? event.getDeltaY() : event.getDeltaX();
            if (delta == 0) return;

            double contentWidth = hb.getWidth();
            double viewportWidth = sp.getViewportBounds().getWidth();
            double scrollableWidth = contentWidth - viewportWidth;

            // Fixed number of pixels to scroll per wheel notch
            double pixelStep = (delta > 0) ? -28.0 : 28.0;
            if (scrollableWidth > 0) {
                double newH = sp.getHvalue() + (pixelStep / scrollableWidth);
                sp.setHvalue(Math.max(0, Math.min(1, newH)));
            } else {
                double speed = 0.02;
                double targetH = sp.getHvalue() - (delta > 0 ? speed : -speed);
                sp.setHvalue(Math.max(0, Math.min(1, targetH)));
            }
            event.consume();
        });

        double[] dragStart = new double[2];
        boolean[] isDragging = new boolean[1];

        sp.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> {
            dragStart[0] = event.getSceneX();
            dragStart[1] = sp.getHvalue();
            isDragging[0] = false;
        });

        sp.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, event -> {
            double deltaX = event.getSceneX() - dragStart[0];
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
                event.consume();
            }
        });

        sp.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_RELEASED, event -> {
            if (isDragging[0]) {
                event.consume();
                Platform.runLater(() -> isDragging[0] = false);
            }
        });

        sp.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_CLICKED, event -> {
            if (isDragging[0]) {
                event.consume();
                isDragging[0] = false;
            }
        });
    }

    /**
     * Renders the custom horizontal week day buttons for the project and break strips,
     * from today back to the company's timesheet limit (7 days when no limit is set).
     */
    public void updateWeekDayStrip() {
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

    private void renderSingleWeekDayStrip(HBox hboxDays, ScrollPane scrollPane, Label lbRange, MFXDatePicker datePicker, LocalDate earliestDate, LocalDate today) {
        if (hboxDays == null) return;

        LocalDate timelineStart = earliestDate;
        LocalDate timelineEnd = today;

        // Set the UI Label showing the overall valid fetch range
        if (lbRange != null) {
            java.time.format.DateTimeFormatter dtf = java.time.format.DateTimeFormatter.ofPattern("MMM dd, yyyy", java.util.Locale.ENGLISH);
            lbRange.setText(earliestDate.format(dtf) + " – " + today.format(dtf));
        }

        int totalDays = (int) java.time.temporal.ChronoUnit.DAYS.between(timelineStart, timelineEnd) + 1;
        int selectedIndex = -1;

        // 1. Structural Check - check if we can reuse existing buttons
        ObservableList<Node> children = hboxDays.getChildren();
        boolean canReuse = children.size() == totalDays &&
                children.get(0) instanceof Button b0 && timelineStart.equals(b0.getUserData()) &&
                children.get(children.size() - 1) instanceof Button bLast && timelineEnd.equals(bLast.getUserData());

        if (canReuse) {
            for (int i = 0; i < totalDays; i++) {
                Node node = children.get(i);
                if (node instanceof Button dayBtn) {
                    LocalDate dayDate = (LocalDate) dayBtn.getUserData();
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
            hboxDays.getChildren().clear();
            List<Node> newButtons = new java.util.ArrayList<>(totalDays);
            for (int i = 0; i < totalDays; i++) {
                LocalDate dayDate = timelineStart.plusDays(i);
                boolean isSelected = dayDate.equals(currentCompanyDateTime);
                boolean isFuture = dayDate.isAfter(today);
                if (isSelected) selectedIndex = i;

                Button dayBtn = new Button();
                dayBtn.setUserData(dayDate);
                dayBtn.getStyleClass().add(isSelected ? "ts_day_btn_active" : "ts_day_btn");
                dayBtn.setCursor(isFuture ? javafx.scene.Cursor.DEFAULT : javafx.scene.Cursor.HAND);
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
                double hVal = (double) Math.max(0, finalIdx - 3) / Math.max(1, (finalTotal - 7));
                scrollPane.setHvalue(Math.max(0, Math.min(1, hVal)));
            }
        }
    }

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
    public void attachRunningModulesIfActive() {

        if (vBoxCenter == null) return;

        if (AppData.isTrackerOnRunning && AppControllers.RunningTrackerModuleScreen != null) {

            if (!vBoxCenter.getChildren().contains(AppControllers.RunningTrackerModuleScreen)) {

                vBoxCenter.getChildren().add(0, AppControllers.RunningTrackerModuleScreen);
            }
        }

        if (BreakHandler.isBreakOnRunning && AppControllers.BreakTopModuleScreen != null) {

            if (!vBoxCenter.getChildren().contains(AppControllers.BreakTopModuleScreen)) {

                vBoxCenter.getChildren().add(0, AppControllers.BreakTopModuleScreen);
            }
        }
    }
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
