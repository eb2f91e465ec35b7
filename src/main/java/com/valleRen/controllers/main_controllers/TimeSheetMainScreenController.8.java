package com.valleRen.controllers.main_controllers;
import com.valleRen.apis.TTHApi;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.ProjectModel;
import com.valleRen.models.UserModel;

import io.github.palexdev.materialfx.controls.MFXComboBox;
import io.github.palexdev.materialfx.controls.MFXDatePicker;
import io.github.palexdev.materialfx.controls.MFXFilterComboBox;
import io.github.palexdev.materialfx.controls.MFXPopup;
import io.github.palexdev.materialfx.skins.MFXComboBoxSkin;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TimeSheetMainScreenController implements Initializable {

    private static final Logger LGR =
            Logger.getLogger(TimeSheetMainScreenController.class);

    // ========================================
    // SECTION: FXML UI COMPONENTS
    // ========================================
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
    private Label lbSelectedTime;

    @FXML
    private AnchorPane paneProjectCourses;

    @FXML
    private AnchorPane paneBreak;
    @FXML
    private MFXDatePicker timeSheetProjectDatePicker;
    @FXML
    private MFXDatePicker timeSheetBreakDatePicker;

    // ========================================
    // SECTION: PRIVATE FIELDS
    // ========================================

    private Label prevsSelectedLabel;
    private AnchorPane prevsSelectedPane;
    private ProjectModel selectedProjectModel;
    private ActivityModel selectedActivityModel;
    // Selected time slots (start -> end)
    HashMap<LocalDateTime, LocalDateTime> selectedTimeList;
    private SelectedTab selectedTab;
    private Tooltip taskTooltip;

    // Sentinel "All Projects" / "All Tasks" rows prepended to the dropdowns when
    // the company permits time tracking.
    private static final ProjectModel ALL_PROJECTS_MODEL =
            new ProjectModel(Localization.getValue("All Projects"), 0, "-1", 0, "-1");
    private static final ActivityModel ALL_TASKS_MODEL = new ActivityModel();
    // Sentinel "All Courses" row for the courses tab.
    private static final ActivityModel ALL_COURSES_MODEL = new ActivityModel();

    @FXML
    private StackPane paneTaskDropdown;
    @FXML
    private ImageView ivModeBannerIcon;
    @FXML
    private ImageView ivBreakModeBannerIcon;
    @FXML
    private Label lbFooterHint;

    private enum SelectedTab {
        PROJECT,
        COURSES,
        BREAK
    }




    // Resolve the display title of a project from the local DB, cached per project id.
    // Returns an empty string when the title cannot be found.
    private String resolveProjectTitle(String projectId) {
        // Null, blank and "0" IDs have no title to look up.
        if (projectId == null || projectId.equals("0") || projectId.trim().isEmpty()) {
            return "";
        }
        if (projectTitleCache.containsKey(projectId)) {
            return projectTitleCache.get(projectId);
        }
        try {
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

    private final Map<String, String> projectTitleCache = new ConcurrentHashMap<>();

    // Resolve the display title of an activity from the local DB, cached per id.
    // The id is matched against both activity_id and user_activity_id.
    private String resolveActivityTitle(String idToLookup) {
        // Null, blank and "0" IDs have no title to look up.
        if (idToLookup == null || idToLookup.equals("0") || idToLookup.trim().isEmpty()) {
            return "";
        }
        if (activityTitleCache.containsKey(idToLookup)) {
            return activityTitleCache.get(idToLookup);
        }
        try {
            String sql = "SELECT title FROM activity_log " +
                    "WHERE (activity_id = ? OR user_activity_id = ?) AND company_id = ?";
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

    private final Map<String, String> activityTitleCache = new ConcurrentHashMap<>();


    // Method to calculate total selected time
    private void calculateSelectedTime() {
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
        cmbTimeInterval.getItems().add("30 mins");
        cmbTimeInterval.getItems().add("15 mins");
        cmbTimeInterval.getItems().add("10 mins");
        cmbTimeInterval.getItems().add("5 mins");

        // Select the first item by default
        cmbTimeInterval.getSelectionModel().selectFirst();
    }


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

    private void setSelectedPane(Label lbSelected, AnchorPane paneSelected) {

        // Reset the previous selected label style
        if (prevsSelectedLabel != null) {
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
                if (label.getOnMouseClicked() != null) {
                    label.getOnMouseClicked().handle(e);
                }
            });
        }
    }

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
        boolean isProjectExists = DBCache.getInstance().isProjectsExistsInLocalDb();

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
        beginDropdownUpdate();
        try {
            ObservableList<ProjectModel> projectsList = ProjectModel.getProjectsFromLocalDB();
            if (CompanySettings.allowTimeTracking()) {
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
            loadSelectedProjectTasks(true);
        } finally {
            Platform.runLater(this::endDropdownUpdate);
        }
    }

    private void setTaskDropdownDisabled(boolean disabled) {
        Platform.runLater(() -> {
            cmbTask.setDisable(disabled);
            if (disabled) {
                paneTaskDropdown.setCursor(Cursor.DEFAULT);
                if (taskTooltip == null) {
                    taskTooltip = new Tooltip(Localization.getValue("Select Project First"));
                    taskTooltip.setStyle("-fx-font-size: 12px;");
                }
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
        beginDropdownUpdate();
        try {
            ObservableList<ActivityModel> activityList = null;
            if (isProject) {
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

}
