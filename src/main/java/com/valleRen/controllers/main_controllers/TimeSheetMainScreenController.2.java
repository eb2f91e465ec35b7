package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.listViewCell.TimeSheetBreakCell;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.ProjectModel;
import com.valleRen.models.UserModel;
import com.valleRen.timeSheet.TimeSheetBreakModel;
import com.valleRen.timeSheet.TimeSheetNewEntryModel;

import io.github.palexdev.materialfx.controls.MFXComboBox;
import io.github.palexdev.materialfx.controls.MFXDatePicker;
import io.github.palexdev.materialfx.controls.MFXFilterComboBox;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;

public class TimeSheetMainScreenController implements Initializable {

    private static final Logger LGR = Logger.getLogger(TimeSheetMainScreenController.class);

    @FXML public AnchorPane paneAssignAndConsume;

    @FXML
    private Button btnLeft;
    @FXML
    private Button btnBreakLeft;
    @FXML
    private Button btnRight;
    @FXML
    private Button btnBreakRight;
    @FXML
    private Button btnSunbmitTime;
    @FXML
    private Button btnClearSelection;

    @FXML
    private MFXFilterComboBox<ProjectModel> cmbProjects;

    @FXML
    private MFXFilterComboBox<ActivityModel> cmbTask;

    @FXML
    private MFXComboBox<String> cmbTimeInterval;
    @FXML
    private Label lblBreak;

    @FXML
    private Label lblCourse;
    @FXML
    private Button btnAddBreakTime;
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
    @FXML
    private TextField txtDescription;

    @FXML
    private VBox vBoxtimeSheet;

    @FXML
    public ListView<TimeSheetBreakModel> timeSheetBreakListView;

    private ProjectModel selectedProjectModel;
    public LocalDate currentCompanyDateTime;

    private ActivityModel selectedActivityModel;
    HashMap<LocalDateTime, LocalDateTime> selectedTimeList;

    private SelectedTab selectedTab;

    private enum SelectedTab {
        PROJECT,
        COURSES,
        BREAK
    }

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private boolean isInitializing = true;

    private static final ProjectModel ALL_PROJECTS_MODEL = new ProjectModel(Localization.getValue("All Projects"), 0, "-1", 0, "-1");
    private static final ActivityModel ALL_TASKS_MODEL = new ActivityModel();
    private static final ActivityModel ALL_COURSES_MODEL = new ActivityModel();

    @FXML private VBox vboxNavProjects;
    @FXML private VBox vboxNavCourses;
    @FXML private VBox vboxNavBreak;
    // Week day selectors
    @FXML private ScrollPane scrollPaneWeekDays;
    @FXML private ScrollPane scrollPaneBreakWeekDays;
    @FXML private HBox hboxWeekDays;
    @FXML private HBox hboxBreakWeekDays;
    @FXML private javafx.scene.image.ImageView ivModeBannerIcon;
    @FXML private javafx.scene.image.ImageView ivBreakModeBannerIcon;
    @FXML private VBox vboxTimesheetCard;
    @FXML private VBox vboxBreakTableCard;

    private List<Object> mapAlreadyAddedTitle;
    public ObservableList<TimeSheetBreakModel> breakEntriesList;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        long initStart = System.currentTimeMillis();
        LGR.info("[TIMESHEET_CONTROLLER] initialize() started at: "
                + java.time.LocalDateTime.now() + " (ms: " + initStart + ")");
        AppControllers.TimeSheetMainScreenController = this;
        selectedTab = SelectedTab.PROJECT;
        setFxmlShow(false);
        btnSunbmitTime.setDisable(true);
        currentCompanyDateTime =
                TimeZoneUtils.getInstance().getCurrentLocalDateTime().toLocalDate();
        timeSheetProjectDatePicker.setValue(currentCompanyDateTime);
        timeSheetProjectDatePicker.setCursor(Cursor.HAND);
        timeSheetBreakDatePicker.setCursor(Cursor.HAND);
        AppFunctions.applyOutlinedCalendarIcon(timeSheetProjectDatePicker);
        AppFunctions.applyOutlinedCalendarIcon(timeSheetBreakDatePicker);

        // Add rounded corners to timesheet panels
        if (vboxTimesheetCard != null) {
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

        selectedTimeList = new HashMap<>();

        // "Clear Selection" button — deselects every CheckBox and restores
        // all time-slot labels/HBoxes to default styles
        if (btnClearSelection != null) {
            btnClearSelection.setDisable(true);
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
                isValidate();
            });
        }

        setTaskDropdownDisabled(true);
        timeSheetProjectDatePicker.setPopupOffsetX(-118);
        timeSheetBreakDatePicker.setValue(currentCompanyDateTime);
        timeSheetBreakDatePicker.setPopupOffsetX(-90);

        // Style date picker text fields to be transparent (only do on JavaFX thread)
        Platform.runLater(() -> {
            AppFunctions.setHandCursorRecursively(timeSheetProjectDatePicker);
            AppFunctions.setHandCursorRecursively(timeSheetBreakDatePicker);
            AppFunctions.setHandCursorRecursively(cmbProjects);
            AppFunctions.setHandCursorRecursively(cmbTask);
            AppFunctions.setHandCursorRecursively(cmbTimeInterval);
            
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
            setupWeekDaysScrollPane(scrollPaneBreakWeekDays, hboxBreakWeekDays);
        });

        timeSheetBreakListView.setCellFactory(param -> new TimeSheetBreakCell());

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

        AppFunctions.setupMFXFilterComboToggle(cmbProjects);
        AppFunctions.setupMFXFilterComboToggle(cmbTask);
        AppFunctions.setupMFXComboToggle(cmbTimeInterval);
        setIntervelToComboBox();
        if (Localization.getOrientation() == NodeOrientation.RIGHT_TO_LEFT) {
            btnRight.setRotate(180);
            btnLeft.setRotate(180);
            btnBreakLeft.setRotate(180);
            btnBreakRight.setRotate(180);
        }
        BreakHandler.getInstance().setBreaksJSon((JSONArray) UserModel.getInstance().getSelectedCompanyUserDetails().get("userBreaks"));

        if (BreakHandler.getInstance().isNoBreak()) {
            vboxNavBreak.setVisible(false);
            vboxNavBreak.setManaged(false);
        }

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
            reloadDataAfterDateChange();
        });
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
            timeSheetProjectDatePicker.setValue(timeSheetBreakDatePicker.getValue());
        });

        timeSheetBreakListView.setOnMouseClicked(event -> {});

        mapAlreadyAddedTitle = new ArrayList<>();
        btnRight.setDisable(true);
        btnBreakRight.setDisable(true);

        System.out.println("userTimeSheetLimit:"+CompanySettings.userTimeSheetLimit);

        paneSelectedProjecets.layoutXProperty().bind(vboxNavProjects.layoutXProperty());
        paneSelectedProjecets.prefWidthProperty().bind(vboxNavProjects.widthProperty());

        paneSelectedCourses.layoutXProperty().bind(vboxNavCourses.layoutXProperty());
        paneSelectedCourses.prefWidthProperty().bind(vboxNavCourses.widthProperty());

        paneSelectedBreak.layoutXProperty().bind(vboxNavBreak.layoutXProperty());
        paneSelectedBreak.prefWidthProperty().bind(vboxNavBreak.widthProperty());

        setSelectedPane(lblProjects, paneSelectedProjecets);

        btnSunbmitTime.setOnAction(event -> {
            if (selectedTimeList.isEmpty()) {
                AppFunctions.displayTray("Please select time from time slots");
            } else {
                // Validate: Ensure no selected time slots are in the future
                boolean hasFutureEntry = selectedTimeList.entrySet()
                        .stream()
                        .anyMatch(entry -> entry.getValue().isAfter(LocalDateTime.now(TimeZoneUtils.localZoneId)));

                if (hasFutureEntry) {
                    AppFunctions.displayTray("You cannot select time slots in the future.");
                    return;
                }
                // Incremental allocated hours check
                if (selectedActivityModel != null && !selectedActivityModel.isCourse() && selectedActivityModel.isEnforceHours()) {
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
                List<TimeSheetNewEntryModel> timeSheetNewEntryModels = new ArrayList<>();
                for (Map.Entry<LocalDateTime, LocalDateTime> entry : selectedTimeList.entrySet()) {
                    LocalDateTime startTime = entry.getKey();
                    LocalDateTime endTime = entry.getValue();
                    timeSheetNewEntryModels.add(new TimeSheetNewEntryModel(startTime, endTime));
                }
                Collections.sort(timeSheetNewEntryModels, Comparator.comparing(TimeSheetNewEntryModel::getStartTime).thenComparing(TimeSheetNewEntryModel::getEndTime));
                LocalDateTime previousDateTime = null;
                DateTimeFormatter dateTimeFormatter = DATE_TIME_FORMATTER;
                for (int i = 0; i < timeSheetNewEntryModels.size(); i++) {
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
                AppFunctions.displayTray("Timesheet entry successfully submitted");
                AppControllers.MainScreenController.awakeDataPushingThread();

                // Refresh the timesheet view to immediately show the newly added entries
                loadDataFromLocalDb();

                // Refresh the project screen's tasks so their progress updates immediately
                if (AppControllers.ProjectMainScreenController != null) {
                    Platform.runLater(() -> {
                        AppControllers.ProjectMainScreenController.loadSelectedProjectTasks(selectedTab == SelectedTab.PROJECT);
                        AppControllers.ProjectMainScreenController.loadCurrentDueDateTasks();
                    });
                }
                if (txtDescription != null) {
                    txtDescription.clear();
                }
                isValidate();
            }
        });
        cmbTimeInterval.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (isInitializing || isUpdatingDropdown()) return;
            if (Objects.equals(oldValue, newValue)) return;
            
            if (oldValue != null && newValue != null) {
                renderCurrentView();
            }
        });
        lblProjects.setOnMouseClicked(event -> switchToProjectsTab());
        if (vboxNavProjects != null) vboxNavProjects.setOnMouseClicked(event -> switchToProjectsTab());

        lblCourse.setOnMouseClicked(event -> switchToCoursesTab());
        if (vboxNavCourses != null) vboxNavCourses.setOnMouseClicked(event -> switchToCoursesTab());

        lblBreak.setOnMouseClicked(event -> switchToBreakTab());
        if (vboxNavBreak != null) vboxNavBreak.setOnMouseClicked(event -> switchToBreakTab());

        // Setup hover effects for timesheet tabs
        setupTimeSheetTabHover(lblProjects, lblProjects.getParent() instanceof VBox ? (VBox) lblProjects.getParent() : null, SelectedTab.PROJECT);
        setupTimeSheetTabHover(lblCourse, lblCourse.getParent() instanceof VBox ? (VBox) lblCourse.getParent() : null, SelectedTab.COURSES);
        setupTimeSheetTabHover(lblBreak, lblBreak.getParent() instanceof VBox ? (VBox) lblBreak.getParent() : null, SelectedTab.BREAK);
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

        cmbProjects.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (isInitializing || isUpdatingDropdown()) return;
            if (Objects.equals(oldValue, newValue)) return;

            if (Objects.equals(selectedProjectModel, newValue)) return;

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
                    setTaskDropdownDisabled(true); // Disable the dropdown if no project is selected
                    cmbTask.getSelectionModel().clearSelection();
                    selectedActivityModel = null;
                    loadSelectedProjectTasks(true); // Reload the task list
                }
                renderCurrentView();
                isValidate();

            }
        });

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

                ActivityModel defaultModel = selectedTab == SelectedTab.COURSES ? ALL_COURSES_MODEL : ALL_TASKS_MODEL;
                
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

}
