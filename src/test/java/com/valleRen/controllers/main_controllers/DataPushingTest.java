package com.valleRen.controllers.main_controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valleRen.LocalDb;
import com.valleRen.apis.TTHApi;
import com.valleRen.localDB.DBCache;
import com.valleRen.localDB.dao.AttendanceDAO;
import com.valleRen.metaData.AppData;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.AttendanceModel;
import com.valleRen.models.TimeSheetModel;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data-pushing pass against a small local HTTP server that answers like the backend ("00" taken, "02" refused). */
class DataPushingTest {
    private static final int USER = 70;
    private static final int COMPANY = 30;
    private HttpServer server;
    private String baseUrl;

    @BeforeEach
    void setUp() throws Exception {
        LocalDb.open(USER, COMPANY);

        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = exchange.getRequestURI().getPath().endsWith("/health/check") ? "200"
                    : body.contains("refuse-me") ? "{\"responseCode\":\"02\"}" : "{\"responseCode\":\"00\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        baseUrl = AppPropertiesModel.getInstance().BASE_URL;
        TTHApi.AUTH_KEY = "session-token";
        AppPropertiesModel.getInstance().BASE_URL = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        AppPropertiesModel.getInstance().BASE_URL = baseUrl;
        TTHApi.AUTH_KEY = null;
    }

    private static String addTimeLog(String description) {
        return DBCache.getInstance().addUserTimeLog(USER, COMPANY, "2025-03-04 08:00:00", "2025-03-04 08:10:00",
                "{\"formId\":\"timelogs\",\"formData\":{\"description\":\"" + description + "\"}}", DBCache.USER_TIME_LOG_TYPE.TIME_SHEET);
    }

    private static JSONArray rows(String sql, String id) {
        return DBCache.getInstance().executeQuery(sql, new String[]{id});
    }

    @Test
    void takenTimeLogIsDeletedAndItsTimesheetRowUploadedRefusedOneIsMarked() {
        String taken = addTimeLog("work");
        String refused = addTimeLog("refuse-me");
        TimeSheetModel.insertNewTimeSheetEntry(LocalDate.of(2025, 3, 4), taken, new JSONArray(), false);

        MainScreenController.pushPendingData(false);

        assertTrue(rows("SELECT ID FROM USER_TIME_LOG WHERE ID=?", taken).isEmpty());
        assertEquals(true, ((JSONObject) rows("SELECT ISUPLOADED FROM TIMESHEET_LOG WHERE USER_TIME_LOG_ID=?", taken).get(0)).get("isuploaded"));
        assertEquals(2, ((JSONObject) rows("SELECT STATUS FROM USER_TIME_LOG WHERE ID=?", refused).get(0)).get("status"));
    }

    @Test
    void takenAttendanceIsMarkedPushed() {
        AttendanceModel attendance = new AttendanceModel();
        attendance.setId(UUID.randomUUID());
        attendance.setAttendanceDate(LocalDate.of(2025, 3, 4));
        attendance.setClockIn(LocalDateTime.of(2025, 3, 4, 8, 0));
        attendance.setType("{\"clock_in\":\"A\"}");
        AttendanceDAO.insertAttendance(attendance);

        MainScreenController.pushPendingData(false);

        assertTrue(AttendanceDAO.getAttendanceById(attendance.getId()).isPushed());
    }

    @Test
    void whileTrackingTheEntriesThatMayStillTurnIdleStayHere() {
        String end = DBCache.getUTCTime();
        String id = DBCache.getInstance().addUserTimeLog(USER, COMPANY, end, end, "{\"formId\":\"timelogs\"}", DBCache.USER_TIME_LOG_TYPE.TIME_LOG);
        AppData.isTrackerOnRunning = true;
        try {
            MainScreenController.pushPendingData(false);
            assertEquals(1, rows("SELECT ID FROM USER_TIME_LOG WHERE ID=?", id).size());
        } finally {
            AppData.isTrackerOnRunning = false;
        }
        MainScreenController.pushPendingData(false);
        assertTrue(rows("SELECT ID FROM USER_TIME_LOG WHERE ID=?", id).isEmpty());
    }

    @Test
    void nothingLeavesWhenTheServerCantBeReached() {
        server.stop(0);
        String id = addTimeLog("offline");

        MainScreenController.pushPendingData(false);

        assertEquals(0, ((JSONObject) rows("SELECT STATUS FROM USER_TIME_LOG WHERE ID=?", id).get(0)).get("status"));
    }
}
