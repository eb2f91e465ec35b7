package com.valleRen.apis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valleRen.LocalDb;
import com.valleRen.localDB.DBCache;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DataModel's answers from the local database, for user 7 of company 91 (no server involved). */
class DataModelTest {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @BeforeAll
    static void openDatabase() throws Exception {
        LocalDb.open(7, 91);
    }

    @Test
    void todayTimeSplitsLoggedBreakAndActivityWeightedByLength() throws Exception {
        LocalDateTime dayStart = LocalDateTime.parse(TimeZoneUtils.getInstance().startOfDayUTC(), FORMAT);
        JSONArray logs = new JSONArray();
        logs.add(log("A", dayStart.plusMinutes(1), 30));
        logs.add(log("I", dayStart.plusMinutes(31), 10));
        logs.add(log("B", dayStart.plusMinutes(41), 15));
        ((JSONObject) logs.get(0)).put("activity_percentage", 40.0);
        ((JSONObject) logs.get(1)).put("activity_percentage", 80L);
        DBCache.synchTodayLog("7", "91", logs, DBCache.getConnection());

        assertArrayEquals(new String[]{"00:40:00", "00:15:00", "50.0"}, DataModel.getInstance().getTodayTimeSpent());
    }

    @Test
    void summaryCountsOpenOverdueAndOnTimeTasksApartFromCourses() throws Exception {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        JSONArray activities = new JSONArray();
        activities.add(activity(1, 5, "pending", now.plusDays(2)));
        activities.add(activity(2, 5, "in progress", now.minusDays(1)));
        activities.add(activity(3, 5, "completed", now.plusDays(1)));
        activities.add(activity(4, 0, "in progress", now.plusDays(3)));
        JSONObject payload = new JSONObject();
        payload.put("projects", new JSONArray());
        payload.put("activities", activities);
        DBCache.getInstance().syncProjectsAndActivities("7", "91", payload);

        JSONObject tasks = DataModel.getInstance().getDetailedSummary(false);
        assertEquals(1L, tasks.get("pending"));
        assertEquals(1L, tasks.get("in_progress"));
        assertEquals(1L, tasks.get("overdue"));
        assertEquals(1L, tasks.get("on_time"));
        assertEquals(1L, DataModel.getInstance().getDetailedSummary(true).get("in_progress"));
    }

    private static JSONObject log(String type, LocalDateTime start, int minutes) {
        JSONObject log = new JSONObject();
        log.put("project_id", 0);
        log.put("activity_id", 0);
        log.put("type", type);
        log.put("start_time", start.format(FORMAT));
        log.put("end_time", start.plusMinutes(minutes).format(FORMAT));
        log.put("time_spent", String.format("00:%02d:00", minutes));
        return log;
    }

    private static JSONObject activity(int id, int projectId, String status, LocalDateTime due) {
        JSONObject activity = new JSONObject();
        activity.put("activity_id", id);
        activity.put("user_activity_id", 100 + id);
        activity.put("project_id", projectId);
        activity.put("title", "Task " + id);
        activity.put("allocated_hours", "01:00:00");
        activity.put("total_time", "00:00:00");
        activity.put("status", status);
        activity.put("start_date", due.minusDays(5).format(FORMAT));
        activity.put("due_date", due.format(FORMAT));
        activity.put("enforce_hours", 0);
        activity.put("activity_json", new JSONObject());
        return activity;
    }
}
