package com.valleRen.controllers.main_controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valleRen.LocalDb;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.ProjectModel;
import com.valleRen.models.UserModel;

import io.github.palexdev.materialfx.controls.MFXFilterComboBox;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/** The timesheet opened from a task row (manual entry): the task stays selected and the day's hour rows are drawn. */
class TimeSheetScreenTest {

    @Test
    void openedOnATaskItSelectsTheTaskAndDrawsTheDay() throws Exception {
        LocalDb.open(7, 11);
        JSONObject details = (JSONObject) new JSONParser().parse("{\"time_tracking\":\"0\",\"capture_screen\":\"0\","
                + "\"screen_capture_duration\":5,\"screen_capture_limit\":1,\"screen_capture_image_size\":\"low\",\"idle_time\":\"0\","
                + "\"idle_time_threshold\":5,\"web_app_tracking\":\"0\",\"idle_time_approval\":\"accept\",\"idle_time_limit\":\"None\","
                + "\"date_format\":\"mm/dd/yyyy\",\"weekdays\":\"[]\",\"timezone_id\":\"UTC\",\"time_format\":\"12\","
                + "\"user_time_sheet_limit\":7,\"local_data_storage_limit\":\"05:00:00\",\"userBreaks\":[]}");
        UserModel.getInstance().setSelectedCompanyUserDetails(details); // manual entry: time tracking off

        String due = LocalDateTime.now(ZoneOffset.UTC).plusDays(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        JSONObject project = new JSONObject();
        project.put("project_id", 21);
        project.put("project_title", "Client Portal");
        JSONArray projects = new JSONArray();
        projects.add(project);
        JSONArray activities = new JSONArray();
        for (int id = 101; id <= 102; id++) {
            JSONObject task = new JSONObject();
            task.put("activity_id", id);
            task.put("user_activity_id", id + 900);
            task.put("project_id", 21);
            task.put("title", "Task " + id);
            task.put("allocated_hours", "04:00:00");
            task.put("total_time", "00:00:00");
            task.put("status", "pending");
            task.put("start_date", due);
            task.put("due_date", due);
            task.put("activity_json", new JSONObject());
            activities.add(task);
        }
        JSONObject payload = new JSONObject();
        payload.put("projects", projects);
        payload.put("activities", activities);
        DBCache.getInstance().syncProjectsAndActivities("7", "11", payload);
        AppData.timeSheetPendingActivity = ActivityModel.getActivities(21).stream()
                .filter(a -> a.getActivityId() == 102).findFirst().orElseThrow();

        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        CompletableFuture<Parent> view = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                Parent loaded = new FXMLLoader(getClass().getResource("/views/main_fxml/TimeSheetMainScreen.fxml"),
                        Localization.getInstance().getSelectedResourceBundle()).load();
                new Scene(loaded); // the scroll pane holding the rows gets its skin
                loaded.applyCss();
                view.complete(loaded);
            } catch (Exception e) {
                view.completeExceptionally(e);
            }
        });
        Parent root = view.get(30, TimeUnit.SECONDS);
        Thread.sleep(3000); // the project list loads on a thread of its own, then the pending task is applied

        CompletableFuture<String[]> seen = new CompletableFuture<>();
        Platform.runLater(() -> {
            ProjectModel p = ((MFXFilterComboBox<ProjectModel>) root.lookup("#cmbProjects")).getValue();
            ActivityModel a = ((MFXFilterComboBox<ActivityModel>) root.lookup("#cmbTask")).getValue();
            seen.complete(new String[]{p == null ? null : p.getProjectTitle(), a == null ? null : a.getTitle(),
                    String.valueOf(((VBox) root.lookup("#vBoxtimeSheet")).getChildren().size())});
        });
        assertEquals("Client Portal", seen.get(10, TimeUnit.SECONDS)[0]);
        assertEquals("Task 102", seen.get()[1]);
        assertEquals("24", seen.get()[2], "the hour rows of the day were not drawn");
        assertNull(AppData.timeSheetPendingActivity);
    }
}
