package com.valleRen.apis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.LocalDb;
import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.localDB.DBCache;
import com.valleRen.metaData.AppData;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.TimeSheetModel;
import com.valleRen.models.UserModel;
import com.valleRen.timeSheet.TimeSheetProcess;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The backend calls against the stand-in server of stubs/server (started here on a free port), seeded by its data.json. */
class BackendRoundTripTest {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        LocalDb.open(7, 11);
        server = LocalDb.startServer();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @BeforeEach
    void signIn() throws Exception {
        UserModel.onlineLogin("sara@valleren.test", "Sara#2024", false);
        UserModel.getInstance().setSelectedUserCompany((JSONObject) UserModel.getInstance().getUserCompanies().get(0));
    }

    @Test
    void signInThroughUserModelAndCompanySettings() throws Exception {
        assertTrue(AppData.isLogin);
        assertEquals(7, UserModel.getInstance().getUserId());
        assertEquals(2, UserModel.getInstance().getUserCompaniesSize());
        assertNull(((JSONObject) DBCache.getInstance().executeQuery("SELECT PASSWORD FROM USERS WHERE USER_ID=7", null).get(0)).get("password"));
        UserModel.getInstance().setSelectedCompanyUserDetails(TTHApi.getInstance().getSelectedCompanyUserDetails("11"));
        assertTrue(CompanySettings.isDesktopAccessAllowed());
        assertEquals(5, CompanySettings.captureScreenDuration);

        Exception refused = assertThrows(Exception.class, () -> UserModel.onlineLogin("sara@valleren.test", "wrong", false));
        assertTrue(refused.getMessage().contains("Invalid credentials"), refused.getMessage());
        assertFalse(AppData.isLogin);
    }

    @Test
    void pushedTimeLogComesBackInTodaysLogsAndTheTimesheet() throws Exception {
        LocalDateTime end = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        // within the company's day (Asia/Karachi), which "today" means
        LocalDateTime companyMidnight = LocalDate.now(ZoneId.of("Asia/Karachi")).atStartOfDay(ZoneId.of("Asia/Karachi"))
                .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
        LocalDateTime begin = end.minusMinutes(25).isBefore(companyMidnight) ? companyMidnight : end.minusMinutes(25);
        JSONObject taken = timeLogRow(begin, end.plusSeconds(1), 103);
        assertTrue(TTHApi.getInstance().pushUserTimeLog(taken));

        String start = begin.format(FORMAT);
        long inToday = TTHApi.getInstance().getTodayUserTimeLogs("7", "11").stream()
                .filter(o -> start.equals(((JSONObject) o).get("start_time"))).count();
        assertEquals(1, inToday);

        LocalDate day = end.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.of("Asia/Karachi")).toLocalDate();
        TimeSheetProcess.fetchFromServer(day);
        assertTrue(TimeSheetModel.getTimeSheetModel(7, 11, day, true).stream().anyMatch(m -> {
            JSONObject entry = (JSONObject) m.getUserTimeSheetLogs().get(0);
            return start.equals(entry.get("start_time")) && "Design the onboarding screens".equals(entry.get("activity_title"));
        }));
    }

    @Test
    void completedTaskStaysCompleted() throws Exception {
        ActivityModel task = new ActivityModel();
        task.setProjectId(21);
        task.setActivityId(102);
        task.setUserActivityId(1003);
        task.setStatus("completed");
        task.setNotes("export fixed");
        DBCache.getInstance().addActivityStatusLog(task);
        JSONObject row = (JSONObject) DBCache.getInstance().executeQuery(
                "SELECT * FROM ACTIVITY_STATUS_LOG WHERE ACTIVITY_ID=102 ORDER BY ID DESC", null).get(0);
        assertTrue(TTHApi.getInstance().pushActivityStatusLog(row));

        JSONArray activities = (JSONArray) TTHApi.getInstance().getUserProjectsAndActivities("7", "11").get("activities");
        assertTrue(activities.stream().anyMatch(o -> ((JSONObject) o).get("activity_id").equals(102L)
                && "completed".equals(((JSONObject) o).get("status"))));
    }

    @Test
    void refusedTimeLogIsMailedWithItsErrorData() throws Exception {
        LocalDateTime end = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        timeLogRow(end.minusMinutes(5), end, 104);
        new MainScreenController().awakeDataPushingThread();

        String emails = "";
        for (int i = 0; i < 30 && !emails.contains("error-data.txt"); i++) {
            Thread.sleep(500);
            emails = new String(new URL(AppPropertiesModel.getInstance().BASE_URL + "/stub/emails").openStream().readAllBytes());
        }
        assertTrue(emails.contains("Issue reported by Sara Khan (7) of company Valle Works (11)") && emails.contains("error-data.txt"), emails);
    }

    /** A USER_TIME_LOG row as the data-pushing thread reads it, for a task of project 22 (103 is Sara's, 104 is not). */
    private static JSONObject timeLogRow(LocalDateTime start, LocalDateTime end, long taskId) {
        JSONObject form = new JSONObject();
        form.put("start_time", start.format(FORMAT));
        form.put("end_time", end.format(FORMAT));
        form.put("type", "A");
        form.put("project_id", 22);
        form.put("activity_id", taskId);
        form.put("course_id", 0);
        JSONObject timeLogs = new JSONObject();
        timeLogs.put("formId", "timelogs");
        timeLogs.put("formData", form);
        String id = DBCache.getInstance().addUserTimeLog(7, 11, start.format(FORMAT), end.format(FORMAT), timeLogs.toJSONString(),
                DBCache.USER_TIME_LOG_TYPE.TIME_LOG);
        return (JSONObject) DBCache.getInstance().executeQuery("SELECT * FROM USER_TIME_LOG WHERE ID=?", new String[]{id}).get(0);
    }
}
