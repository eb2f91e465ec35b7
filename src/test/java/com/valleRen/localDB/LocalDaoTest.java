package com.valleRen.localDB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.LocalDb;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.dao.AppSettingsDAO;
import com.valleRen.localDB.dao.AttendanceDAO;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.AttendanceModel;
import com.valleRen.models.PushNotificationModel;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The first commit's DAOs and models against a real local database. */
class LocalDaoTest {

    @BeforeEach
    void signIn() throws Exception {
        LocalDb.open();
    }

    @Test
    void attendanceClockInThenClockOut() {
        LocalDate day = LocalDate.of(2025, 3, 4);
        AttendanceModel attendance = new AttendanceModel();
        attendance.setId(UUID.randomUUID());
        attendance.setAttendanceDate(day);
        attendance.setClockIn(day.atTime(9, 0));
        attendance.setType("{\"clock_in\":\"manual\"}");
        assertTrue(AttendanceDAO.insertAttendance(attendance));

        AttendanceModel open = AttendanceDAO.getAttendanceByShiftDate(day);
        assertEquals(attendance.getId(), open.getId());
        assertNull(open.getClockOut());

        open.setClockOut(day.atTime(17, 30));
        open.setPushed(true);
        assertTrue(AttendanceDAO.updateAttendance(open));
        AttendanceModel closed = AttendanceDAO.getAttendanceById(attendance.getId());
        assertEquals(day.atTime(9, 0), closed.getClockIn());
        assertEquals(day.atTime(17, 30), closed.getClockOut());
        assertEquals(String.valueOf(LocalDb.USER), closed.getUserId());
        assertTrue(closed.isPushed());
    }

    @Test
    void appSettingsDefaultThenUpdate() {
        assertEquals("INFO", AppSettingsDAO.getAppSettings(AppSettingsDAO.AppSettingsKeys.LOGS_TYPE, "INFO"));
        assertEquals("INFO", AppSettingsDAO.getAppSettings(AppSettingsDAO.AppSettingsKeys.LOGS_TYPE, "WARN"));
        AppSettingsDAO.insertOrUpdate(AppSettingsDAO.AppSettingsKeys.LOGS_TYPE, "DEBUG");
        assertEquals("DEBUG", AppSettingsDAO.getFromLocalDB(AppSettingsDAO.AppSettingsKeys.LOGS_TYPE));
    }

    @Test
    void notificationPagingAndUnreadCount() {
        Timestamp at = Timestamp.valueOf("2025-03-04 10:00:00");
        for (int i = 1; i <= 3; i++) {
            new PushNotificationModel(0, LocalDb.USER, i, LocalDb.COMPANY, "Title " + i, "Body " + i, "general", 0, false, true, null, at, false)
                    .insertNotificationIntoLocalDB();
        }
        new PushNotificationModel(0, LocalDb.USER, 4, LocalDb.COMPANY + 1, "Other company", "x", "general", 0, false, true, null, at, false)
                .insertNotificationIntoLocalDB();

        List<PushNotificationModel> firstPage = PushNotificationModel.getNotificationsFromLocalDB(0, 2);
        assertEquals(List.of("Title 3", "Title 2"), firstPage.stream().map(PushNotificationModel::getTitle).toList());
        assertEquals("Body 3", firstPage.get(0).getDescription());
        assertEquals(List.of("Title 1"), PushNotificationModel.getNotificationsFromLocalDB(2, 2).stream().map(PushNotificationModel::getTitle).toList());
        assertEquals(3, PushNotificationModel.getUnreadCount());

        PushNotificationModel.markNotificationIsRead(true, firstPage.get(0).getId());
        assertEquals(2, PushNotificationModel.getUnreadCount());
        PushNotificationModel.markAllNotificationsAsRead();
        assertEquals(0, PushNotificationModel.getUnreadCount());
        assertEquals(3, PushNotificationModel.getReadCount());
    }

    @Test
    void todaysTimeComesFromTodayTimeLog() throws Exception {
        TimeZoneUtils.getInstance().setLocalTimeZone(TimeZone.getDefault().getID());
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dayStart = LocalDateTime.parse(TimeZoneUtils.getInstance().startOfDayUTC(), format);
        JSONArray logs = new JSONArray();
        logs.add(log(dayStart.plusHours(1), dayStart.plusMinutes(90), "A", format));
        logs.add(log(dayStart.plusHours(2), dayStart.plusHours(3), "B", format));
        logs.add(log(dayStart.minusHours(5), dayStart.minusHours(4), "A", format));
        DBCache.synchTodayLog(String.valueOf(LocalDb.USER), String.valueOf(LocalDb.COMPANY), logs, DBCache.getConnection());

        ActivityModel activity = new ActivityModel();
        activity.setProjectId(20);
        activity.setActivityId(200);
        assertEquals(1800.0, activity.getTodayTimeFromDbInSeconds());
    }

    @Test
    void secondFlexibleBreakContinuesTheDaysBudget() {
        JSONObject flexible = new JSONObject();
        flexible.put("type", "1");
        flexible.put("start_time", "01:00:00");
        flexible.put("end_time", "00:00:00");
        flexible.put("shift_start_time", "09:00:00");
        flexible.put("shift_end_time", "18:00:00");
        JSONArray breaks = new JSONArray();
        breaks.add(flexible);
        BreakHandler handler = BreakHandler.getInstance();
        handler.setBreaksJSon(breaks);

        handler.addBreakTimeInDB(new java.util.Date(), LocalTime.of(0, 20));
        handler.addBreakTimeInDB(new java.util.Date(), LocalTime.of(0, 25, 30));
        assertEquals("00:14:30", handler.getRemainingFlexiableBreakFromDB().toString());
        assertFalse(handler.isUserUsedTotalFlexiableBreak());
        handler.addBreakTimeInDB(new java.util.Date(), LocalTime.of(0, 14, 30));
        assertTrue(handler.isUserUsedTotalFlexiableBreak());
    }

    private static JSONObject log(LocalDateTime start, LocalDateTime end, String type, DateTimeFormatter format) {
        JSONObject log = new JSONObject();
        log.put("project_id", 20L);
        log.put("activity_id", 200L);
        log.put("start_time", start.format(format));
        log.put("end_time", end.format(format));
        log.put("type", type);
        log.put("time_spent", "00:30:00");
        return log;
    }
}
