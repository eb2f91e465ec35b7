package com.valleRen.localDB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.LocalDb;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.metaData.AppProperties;
import com.valleRen.models.ActivityModel;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBCacheTest {
    private static final String USER = String.valueOf(LocalDb.USER);
    private static final String COMPANY = String.valueOf(LocalDb.COMPANY);

    @BeforeEach
    void signIn() throws Exception {
        LocalDb.open();
    }

    @Test
    void firstBootCreatesEveryTable() throws Exception {
        Set<String> tables = new HashSet<>();
        try (Connection connection = DBCache.getConnection();
             ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        assertTrue(tables.containsAll(Set.of("USERS", "USER_COMPANIES_DETAILS", "USER_NOTIFICATION", "USED_BREAK", "USER_TIME_LOG",
                "TODAY_TIME_LOG", "PROJECT_LOG", "ACTIVITY_LOG", "TIMESHEET_LOG", "APP_SETTINGS", "ATTENDANCE", "JIGGLER_LOG",
                "JIGGLER_EMAIL_TEMPLATES", "WEB_APP_EMAIL_TRACKER", "BROWSER_TRACKING_CONFIGS", "UPLOADING_ATTACHMENTS",
                "ACTIVITY_STATUS_LOG", "ACTIVITY_FILE_LOG")), tables.toString());
    }

    @Test
    void refusedTimeLogIsCountedUntilItsStatusIsReset() {
        String id = DBCache.getInstance().addUserTimeLog(LocalDb.USER, LocalDb.COMPANY, "2025-03-04 08:00:00", "2025-03-04 08:10:00",
                "{\"formId\":\"timelogs\"}", DBCache.USER_TIME_LOG_TYPE.TIME_SHEET);
        assertEquals(1, DBCache.getInstance().executeUpdate("UPDATE USER_TIME_LOG SET STATUS=2 WHERE ID=?", new String[]{id}));
        assertEquals(1, DBCache.getDataErrorCount());
        DBCache.updateTimeLogsStatus();
        assertEquals(0, DBCache.getDataErrorCount());
    }

    @Test
    void completedTaskStaysCompletedUntilItsStatusIsPushed() throws Exception {
        DBCache.getInstance().syncProjectsAndActivities(USER, COMPANY, payload("pending"));
        ActivityModel task = ActivityModel.getActivities(10).get(0);
        assertEquals("{\"on_completion\":{\"add_notes\":true}}", DBCache.getInstance().getActivityLogJson(100, "Design"));

        task.setStatus("completed");
        task.setNotes("done");
        DBCache.getInstance().addActivityStatusLog(task);
        DBCache.getInstance().syncProjectsAndActivities(USER, COMPANY, payload("in progress"));
        assertTrue(ActivityModel.getActivities(10).isEmpty());
        JSONObject queued = (JSONObject) DBCache.getInstance().executeQuery("SELECT * FROM ACTIVITY_STATUS_LOG WHERE USER_ACTIVITY_ID=1000", null).get(0);
        assertEquals("done", queued.get("notes"));
        assertEquals(false, queued.get("is_course"));

        DBCache.getInstance().executeUpdate("DELETE FROM ACTIVITY_STATUS_LOG WHERE ID=?", new String[]{queued.get("id").toString()});
        DBCache.getInstance().syncProjectsAndActivities(USER, COMPANY, payload("in progress"));
        assertEquals("in progress", ActivityModel.getActivities(10).get(0).getStatus());
    }

    @Test
    void todaysTasksAreThoseDueOnTheCompanysDateNotTheMachines() throws Exception {
        ZoneId before = TimeZoneUtils.localZoneId;
        String zone = LocalDate.now(ZoneId.of("Etc/GMT-14")).equals(LocalDate.now()) ? "Etc/GMT+12" : "Etc/GMT-14";
        TimeZoneUtils.getInstance().setLocalTimeZone(zone);
        try {
            JSONObject payload = payload("pending");
            ((JSONObject) ((JSONArray) payload.get("activities")).get(0)).put("due_date", LocalDate.now(ZoneId.of(zone)) + " 12:00:00");
            DBCache.getInstance().syncProjectsAndActivities(USER, COMPANY, payload);
            assertEquals("Design", ActivityModel.getCurrentDueDateActivities().get(0).getTitle());
        } finally {
            TimeZoneUtils.getInstance().setLocalTimeZone(before.getId());
        }
    }

    @Test
    void synchTodayLogReplacesTheRowsAndClosesTheConnection() throws Exception {
        JSONArray logs = new JSONArray();
        JSONObject log = new JSONObject();
        log.put("project_id", 30L);
        log.put("activity_id", 31L);
        log.put("start_time", "2025-03-04 08:00:00");
        log.put("end_time", "2025-03-04 08:05:00");
        log.put("type", "A");
        logs.add(log);
        Connection connection = DBCache.getConnection();
        DBCache.synchTodayLog(USER, COMPANY, logs, connection);
        DBCache.synchTodayLog(USER, COMPANY, logs, DBCache.getConnection());
        assertTrue(connection.isClosed());
        JSONArray rows = DBCache.getInstance().executeQuery("SELECT * FROM TODAY_TIME_LOG WHERE USER_ID=? AND COMPANY_ID=?", new String[]{USER, COMPANY});
        assertEquals(1, rows.size());
        assertEquals(true, ((JSONObject) rows.get(0)).get("is_pushed"));
    }

    @Test
    void updateInstanceOpensTheDatabaseOfTheLoadedEnvironment() {
        DBCache.getInstance().executeUpdate("INSERT INTO PROJECT_LOG (PROJECT_ID, PROJECT_TITLE, USER_ID, COMPANY_ID) VALUES (99,'Local',?,?)", new String[]{USER, COMPANY});
        try {
            AppProperties.loadProperties("settings_dev.properties");
            DBCache.updateInstance();
            assertTrue(DBCache.pathToDatabase.endsWith(".valleRen_dev" + File.separator + "tthcache"));
            assertTrue(DBCache.getInstance().executeQuery("SELECT * FROM PROJECT_LOG WHERE PROJECT_ID=99", null).isEmpty());
        } finally {
            AppProperties.loadProperties("settings_local.properties");
            DBCache.updateInstance();
        }
        assertFalse(DBCache.getInstance().executeQuery("SELECT * FROM PROJECT_LOG WHERE PROJECT_ID=99", null).isEmpty());
    }

    private static JSONObject payload(String status) {
        JSONObject project = new JSONObject();
        project.put("project_id", 10L);
        project.put("project_title", "Website");
        JSONObject activity = new JSONObject();
        activity.put("activity_id", 100L);
        activity.put("user_activity_id", 1000L);
        activity.put("project_id", 10L);
        activity.put("title", "Design");
        activity.put("allocated_hours", "10:00:00");
        activity.put("total_time", "01:00:00");
        activity.put("status", status);
        activity.put("start_date", "2025-03-01 09:00:00");
        activity.put("due_date", "2025-03-20 17:00:00");
        activity.put("enforce_hours", 0L);
        JSONObject onCompletion = new JSONObject();
        onCompletion.put("add_notes", true);
        JSONObject activityJson = new JSONObject();
        activityJson.put("on_completion", onCompletion);
        activity.put("activity_json", activityJson);
        JSONArray projects = new JSONArray();
        projects.add(project);
        JSONArray activities = new JSONArray();
        activities.add(activity);
        JSONObject payload = new JSONObject();
        payload.put("projects", projects);
        payload.put("activities", activities);
        return payload;
    }
}
