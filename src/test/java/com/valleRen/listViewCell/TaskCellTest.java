package com.valleRen.listViewCell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valleRen.LocalDb;
import com.valleRen.metaData.AppData;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** A task row's cell, which the list hands on to another task when it scrolls or shows other tasks. */
class TaskCellTest {

    @Test
    void aCellHandedOnToACompletedTaskNoLongerActsOnThePreviousTask() throws Exception {
        LocalDb.open();
        CompanySettings.timeTracking = "0"; // manual entry: a row's button opens the timesheet on its task
        Platform.startup(() -> { });
        CompletableFuture<String> pending = new CompletableFuture<>();
        Platform.runLater(() -> {
            TaskCell cell = new TaskCell();
            cell.updateListView(new ListView<>());
            cell.updateItem(task(101, "pending"), false);
            cell.updateItem(task(102, "completed"), false);
            try {
                cell.getGraphic().lookup("#btnStartStop").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null));
            } finally {
                pending.complete(String.valueOf(AppData.timeSheetPendingActivity));
            }
        });
        assertEquals("null", pending.get(30, TimeUnit.SECONDS), "the completed task's row opened the timesheet on another task");
    }

    private static ActivityModel task(int id, String status) {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("company_id", LocalDb.COMPANY);
        json.put("user_id", LocalDb.USER);
        json.put("project_id", 21);
        json.put("activity_id", id);
        json.put("user_activity_id", id + 900);
        json.put("title", "Task " + id);
        json.put("status", status);
        json.put("due_date", "2099-01-01 00:00:00");
        return new ActivityModel(json);
    }
}
