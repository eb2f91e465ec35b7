package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.DataModel;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.DoughnutChart;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.ProjectModel;
import com.valleRen.models.TimeSheetModel;
import com.valleRen.models.UserModel;
import io.github.palexdev.materialfx.controls.MFXFilterComboBox;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TimeSheetMainScreenController implements Initializable {

	private static final Logger LGR = Logger.getLogger(TimeSheetMainScreenController.class);

	@FXML
	private DoughnutChart chart;
	@FXML
	public VBox vBoxDougnutChart;
	@FXML
	private MFXFilterComboBox<ProjectModel> cmbProjects;
	@FXML
	private MFXFilterComboBox<com.valleRen.models.ActivityModel> cmbTask;

	private static enum SelectedTab {
		PROJECT, COURSES, BREAK
	}

	@FXML
	private Button btnAddBreakTime;
	@FXML
	private HBox timeSheetBreakLabelsHBox;
	@FXML
	private Label brkLbSlot;
	@FXML
	private Label brkLbAction;
	@FXML
	private javafx.scene.control.TextField txtDescription;
	private ProjectModel selectedProjectModel;
	public LocalDate currentCompanyDateTime;
	private com.valleRen.models.ActivityModel selectedActivityModel;
	HashMap<LocalDateTime, LocalDateTime> selectedTimeList;
	private ObservableList<TimeSheetModel> timeSheetLogs;

	private SelectedTab selectedTab;

	// Shared formatter for timesheet date-time parsing
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	// Shared "All Projects" model
	private static final ProjectModel ALL_PROJECTS_MODEL = new ProjectModel(Localization.getValue("All Projects"), 0,
			"-1", 0, "-1");

	private void setFlexableAndEnforeceBreakComponencts(boolean isFalxble) {

		boolean isAutoTracking = CompanySettings.allowTimeTracking();

		boolean showAddBreak = !isAutoTracking && isFalxble;
		if (btnAddBreakTime != null) {
			btnAddBreakTime.setVisible(showAddBreak);
			btnAddBreakTime.setManaged(showAddBreak);
		}

		if (isFalxble) {

			if (timeSheetBreakLabelsHBox.getChildren().contains(brkLbSlot)) {
				timeSheetBreakLabelsHBox.getChildren().remove(brkLbSlot);
			}

			if (brkLbAction != null && timeSheetBreakLabelsHBox.getChildren().contains(brkLbAction)) {
				timeSheetBreakLabelsHBox.getChildren().remove(brkLbAction);
			}

		} else {

			if (!timeSheetBreakLabelsHBox.getChildren().contains(brkLbSlot)) {
				timeSheetBreakLabelsHBox.getChildren().add(1, brkLbSlot);
			}

			if (brkLbAction != null && timeSheetBreakLabelsHBox.getChildren().contains(brkLbAction)) {
				timeSheetBreakLabelsHBox.getChildren().remove(brkLbAction);
			}
		}

	}

	private void setDouhnutChart() {
		ObservableList<PieChart.Data> pieChartData = createData();
		chart = new DoughnutChart(pieChartData);
		chart.setChartWidth(80);
		chart.setChartHeight(80);
		chart.setClockwise(true);
		chart.setInnerCircleRadius(2.65);

		javafx.application.Platform.runLater(() -> {
			vBoxDougnutChart.getChildren().clear();
			vBoxDougnutChart.getChildren().add(chart);
		});
	}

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

	private void updateDounghutChart(double totalLapsedTime, double remaining) {
		PieChart.Data remainingBreakData = new PieChart.Data("Remaining Break", remaining);
		PieChart.Data lapsedChartData = new PieChart.Data("Lapsed Break", totalLapsedTime);
		chart.updateData(FXCollections.observableArrayList(lapsedChartData, remainingBreakData));

	}

	public void syncDataWithServer() {

		Task<Void> task = new Task<Void>() {

			@Override
			protected Void call() {

				checkAndLoadProjectsToComboBox();

				return null;
			}
		};

		new Thread(task).start();
	}

	@FXML
	private VBox vboxProjectDropdown;
	@FXML
	private HBox hboxForProjectCourses;
	@FXML
	private Label lbTask;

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

	public void submitNewEntry(String startTime, String endTime, long breakId) {
		submitNewEntry(startTime, endTime, breakId,
				txtDescription != null ? txtDescription.getText() : "");
	}

	public void submitNewEntry(String startTime, String endTime, long breakId, String description) {

		JSONArray jsonArray = new JSONArray();
		String type = "A";
		long shift_id = 0;

		if (selectedTab == SelectedTab.BREAK) {
			type = "B";
			shift_id = BreakHandler.getInstance().getShiftId();
		} else {
			type = "A";
		}

		JSONObject request = new JSONObject();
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
		timelog.put("project_title",
				(selectedTab == SelectedTab.PROJECT && cmbProjects.getValue() != null) ? cmbProjects.getValue().getProjectTitle() : "");
		timelog.put("activity_title",
				(selectedTab == SelectedTab.PROJECT && cmbTask.getValue() != null) ? cmbTask.getValue().getTitle() : "");
		timelog.put("course_title",
				(selectedTab == SelectedTab.COURSES && cmbTask.getValue() != null) ? cmbTask.getValue().getTitle() : "");

		request.put("formData", timelog);
		jsonArray.add(timelog);

		String insertedUserTimeLogId = DBCache.getInstance().addUserTimeLog(UserModel.getInstance().getUserId(),
				UserModel.getInstance().getSelectedCompanyId(), startTime, endTime, request.toString(), DBCache.USER_TIME_LOG_TYPE.TIME_SHEET);

		// Instant update of today's logs for UI immediately
		com.valleRen.apis.DataModel.getInstance().addTodayLog(timelog);

		TimeSheetModel.insertNewTimeSheetEntry(
				LocalDateTime.of(currentCompanyDateTime, LocalTime.now(TimeZoneUtils.localZoneId)).toLocalDate(),
				insertedUserTimeLogId, jsonArray, false);

		System.out.println("time sheet insert into db");

		if (selectedActivityModel != null) {
			try {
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
				if (AppData.runningActivityModel != null && AppData.runningActivityModel.getUserActivityId() == selectedActivityModel.getUserActivityId()) {
					AppData.runningActivityModel.setTotalTime(newTotalTime);
				}
			} catch (Exception e) {
				LGR.error("Error updating total time for activity in submitNewEntry: " + e.getMessage(), e);
			}
		}
	}

	public void loadDataFromLocalDb() {
		long start = System.currentTimeMillis();
		LGR.info("[TIMESHEET_DATA] Loading timesheet data from local database for date: " + currentCompanyDateTime
				+ ", Tab: " + selectedTab + " at " + LocalDateTime.now() + " (ms: " + start + ")");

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

	private List<ParsedTimeSheetEntry> parsedEntries = new java.util.ArrayList<>();

	private void parseTimeSheetLogs(ObservableList<TimeSheetModel> rawLogs) {
		this.parsedEntries = parseTimeSheetLogsToList(rawLogs);
	}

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
							taskName = json.get("course_title") != null ? json.get("course_title").toString() : "";
						} else {
							taskName = json.get("activity_title") != null ? json.get("activity_title").toString() : "";
						}

						// Generalized Payload Title Fallbacks
						if (taskName == null || taskName.trim().isEmpty()) {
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
							String idToLookup = projectId.equals("0") && !courseId.equals("0") ? courseId : activityId;
							if (!idToLookup.equals("0") && !idToLookup.isEmpty()) {
								taskName = resolveActivityTitle(idToLookup);
							}
						}

						if (taskName == null || taskName.trim().isEmpty()) {
							taskName = type.equalsIgnoreCase("B") ? "Break" : (projectId.equals("0") ? "Course" : "Task");
						}
					}

					// Extract projectTitle (prioritize title names from log)
					String projectTitle = "";
					if (json.get("project_title") != null && !json.get("project_title").toString().trim().isEmpty()) {
						projectTitle = json.get("project_title").toString().trim();
					} else if (json.get("project_name") != null && !json.get("project_name").toString().trim().isEmpty()) {
						projectTitle = json.get("project_name").toString().trim();
					}
					if ((projectTitle == null || projectTitle.trim().isEmpty()) && !projectId.equals("0")) {
						projectTitle = resolveProjectTitle(projectId);
					}

					String description = json.get("description") != null ? json.get("description").toString() : "";
					String startStr = json.get("start_time") != null ? json.get("start_time").toString() : "";
					String endStr = json.get("end_time") != null ? json.get("end_time").toString() : "";

					if (!startStr.isEmpty() && !endStr.isEmpty()) {
						LocalDateTime start = LocalDateTime.parse(
								TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTime(LocalDateTime.parse(startStr, DATE_TIME_FORMATTER)),
								DATE_TIME_FORMATTER);
						LocalDateTime end = LocalDateTime.parse(
								TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTime(LocalDateTime.parse(endStr, DATE_TIME_FORMATTER)),
								DATE_TIME_FORMATTER);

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

	public static boolean isSameActivity(ParsedTimeSheetEntry a, ParsedTimeSheetEntry b) {
		if (a == null || b == null) return false;

		String typeA = a.type != null ? a.type : "A";
		String typeB = b.type != null ? b.type : "A";

		if (!typeA.equalsIgnoreCase(typeB)) {
			return false;
		}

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

}
