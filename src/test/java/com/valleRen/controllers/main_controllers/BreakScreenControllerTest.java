package com.valleRen.controllers.main_controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.LocalDb;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A break as the break button starts it: the running-break view with its BreakScreenController, then its end. */
class BreakScreenControllerTest {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static int nextUser = 810;

    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> { });
    }

    /** Signs a new user in with this one break, starts the break and returns the user's id. */
    private static int startBreak(String type, LocalTime start, LocalTime end) throws Exception {
        int user = nextUser++;
        LocalDb.open(user, 19);
        BreakHandler.getInstance().setBreaksJSon((JSONArray) new JSONParser().parse("[{\"type\":\"" + type + "\",\"break_id\":31,"
                + "\"start_time\":\"" + start + "\",\"end_time\":\"" + end + "\",\"shift_id\":41,"
                + "\"shift_start_time\":\"00:00:00\",\"shift_end_time\":\"23:59:59\"}]"));
        Platform.runLater(() -> {
            try {
                new FXMLLoader(BreakScreenController.class.getResource("/views/main_fxml/running_break_bottom_screen.fxml"),
                        Localization.getInstance().getSelectedResourceBundle()).load();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        waitForBreak(true);
        return user;
    }

    private static void waitForBreak(boolean running) throws InterruptedException {
        for (int i = 0; i < 60 && (AppControllers.BREAK_CONTROLLER != null) != running; i++) {
            Thread.sleep(250);
        }
        assertEquals(running, AppControllers.BREAK_CONTROLLER != null, "break running");
    }

    /** formData of the user's one time log. */
    private static JSONObject breakLog(int user) throws Exception {
        JSONArray rows = DBCache.getInstance().executeQuery("SELECT TIME_LOGS FROM USER_TIME_LOG WHERE USER_ID=?", new String[]{String.valueOf(user)});
        assertEquals(1, rows.size());
        JSONObject formData = (JSONObject) ((JSONObject) new JSONParser().parse(((JSONObject) rows.get(0)).get("time_logs").toString())).get("formData");
        assertEquals("B", formData.get("type"));
        assertEquals(31L, formData.get("break_id"));
        return formData;
    }

    @Test
    void aStoppedBreakIsWrittenAsABreakLogAndUsedBreak() throws Exception {
        int user = startBreak("1", LocalTime.of(1, 0), LocalTime.MIDNIGHT);
        Thread.sleep(2100);
        AppControllers.BREAK_CONTROLLER.stopBreakTracker(true);
        waitForBreak(false);

        JSONObject log = breakLog(user);
        long seconds = Duration.between(LocalDateTime.parse(log.get("start_time").toString(), FORMAT),
                LocalDateTime.parse(log.get("end_time").toString(), FORMAT)).toSeconds();
        assertTrue(seconds >= 2, log.toJSONString());
        assertEquals(LocalTime.ofSecondOfDay(seconds), BreakHandler.getUsedFlexialbeBreakTime().toLocalTime());
    }

    @Test
    void anEnforcedBreakEndsAtTheEndOfItsSlot() throws Exception {
        LocalTime slotEnd = LocalTime.now(TimeZoneUtils.localZoneId).plusSeconds(8).withNano(0);
        int user = startBreak("2", slotEnd.minusMinutes(5), slotEnd);
        waitForBreak(false);

        LocalDateTime end = LocalDateTime.parse(breakLog(user).get("end_time").toString(), FORMAT);
        LocalDateTime expected = LocalDate.now(TimeZoneUtils.localZoneId).atTime(slotEnd).atZone(TimeZoneUtils.localZoneId)
                .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
        assertTrue(Duration.between(expected, end).abs().toSeconds() <= 1, end + " instead of " + expected);
    }

    @Test
    void theUsedBreakCleanupKeepsTheOtherCompanysBreakOfTonight() throws Exception {
        LocalDb.open(nextUser++, 19);
        LocalDate today = LocalDate.now(TimeZoneUtils.localZoneId);
        String tonightOfCompany20 = "L : " + today + "-to-" + today.plusDays(1) + " Com_id:20";
        String staleOfCompany19 = "L : " + today.minusDays(9) + "-to-" + today.minusDays(8) + " Com_id:19";
        DBCache.getInstance().executeUpdate("INSERT INTO USED_BREAK (ID, USER_ID, COMPANY_ID, TOTAL_USED_TIME) VALUES (?, 1, 20, '00:20:00'), (?, 1, 19, '00:05:00')",
                new String[]{tonightOfCompany20, staleOfCompany19});

        BreakHandler.getInstance().removeRecordFromUsedBreakTable();

        JSONArray left = DBCache.getInstance().executeQuery("SELECT ID FROM USED_BREAK WHERE ID IN (?, ?)", new String[]{tonightOfCompany20, staleOfCompany19});
        assertEquals(1, left.size(), left.toJSONString());
        assertEquals(tonightOfCompany20, ((JSONObject) left.get(0)).get("id"));
    }
}
