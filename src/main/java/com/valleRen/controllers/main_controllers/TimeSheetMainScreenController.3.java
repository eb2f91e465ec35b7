package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.PlanAndPackage;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.ProjectModel;
import com.valleRen.models.UserModel;
import io.github.palexdev.materialfx.controls.MFXDatePicker;
import io.github.palexdev.materialfx.controls.MFXFilterComboBox;
import java.time.LocalDate;
import java.time.LocalDateTime;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;

public class TimeSheetMainScreenController implements Initializable {

    private static final Logger LGR = Logger.getLogger(TimeSheetMainScreenController.class);

    @FXML
    private Button btnSunbmitTime;
    @FXML
    private MFXFilterComboBox<ProjectModel> cmbProjects;
    @FXML
    private MFXFilterComboBox<ActivityModel> cmbTask;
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

    // Pickers
    @FXML
    private MFXDatePicker timeSheetProjectDatePicker;
    @FXML
    private MFXDatePicker timeSheetBreakDatePicker;
    @FXML
    private TextField txtDescription;

    private ProjectModel selectedProjectModel;
    public LocalDate currentCompanyDateTime;
    private ActivityModel selectedActivityModel;

    // --- State ---
    /**
     * Identifies which of the three tabs the user has selected.
     */
    private enum SelectedTab {
        PROJECT, COURSES, BREAK
    }

    private SelectedTab selectedTab;

    /**
     * True while the controller is still initializing; suppresses dropdown
     * reloads and view re-renders until then.
     */
    private boolean isInitializing = true;

    // --- Sentinel entries ---
    // "All ..." items; a selected sentinel is cleared when switching to
    // manual entry.
    private static final ProjectModel ALL_PROJECTS_MODEL =
            new ProjectModel(Localization.getValue("All Projects"), 0, "-1", 0, "-1");

    private static final ActivityModel ALL_TASKS_MODEL = new ActivityModel();
    private static final ActivityModel ALL_COURSES_MODEL = new ActivityModel();

    @FXML
    private VBox vboxNavProjects;
    @FXML
    private VBox vboxNavCourses;
    @FXML
    private ImageView ivModeBannerIcon;
    @FXML
    private ImageView ivBreakModeBannerIcon;
    @FXML
    private Label lbModeBannerText;
    @FXML
    private Label lbBreakModeBannerText;
    @FXML
    private Label lbFooterHint;
    @FXML
    private HBox hboxDescContainer;
    @FXML
    private HBox hboxSelectedTimeContainer;

    public boolean isCoursesTabSelected() {
        return selectedTab == SelectedTab.COURSES;
    }

    /**
     * Switches to the "Projects" tab and refreshes both dropdowns.
     */
    public void switchToProjectsTab() {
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
                    setTaskDropdownDisabled(selectedProjectModel == null);
                } else if (selectedTab == SelectedTab.COURSES) {
                    loadSelectedProjectTasks(false);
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

    public void loadBreakData() {
        BreakHandler.getInstance().setBreaksJSon((JSONArray) UserModel.getInstance().getSelectedCompanyUserDetails().get("userBreaks"));
        setAssigedAndConsumedBreak();
        setBreakData();
    }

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
}
