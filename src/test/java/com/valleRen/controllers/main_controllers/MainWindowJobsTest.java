package com.valleRen.controllers.main_controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.LocalDb;
import com.valleRen.apis.TTHApi;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.models.UserModel;
import com.valleRen.tracking.behavioral.IdlePatternDetector.IdlePatternResult;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs of the main window, opened as after a sign-in (Sara, Valle Works) against the stand-in server of stubs/server. */
class MainWindowJobsTest {
    private static Process server;

    @BeforeAll
    static void signInAndOpenTheMainWindow() throws Exception {
        LocalDb.open(7, 11);
        server = LocalDb.startServer();
        UserModel.onlineLogin("sara@valleren.test", "Sara#2024", false);
        UserModel.getInstance().setSelectedUserCompany((JSONObject) UserModel.getInstance().getUserCompanies().get(0));
        UserModel.getInstance().setSelectedCompanyUserDetails(TTHApi.getInstance().getSelectedCompanyUserDetails("11"));
        Platform.startup(() -> { }); // a JVM of its own per test class
        Platform.runLater(() -> {
            AppData.primaryStage = new Stage(StageStyle.TRANSPARENT);
            AppFunctions.loadScreenAfterSuccessfullySignIn();
        });
        LocalDb.waitFor(() -> AppControllers.AttendanceController != null); // Attendance is the first screen of Valle Works
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void clockInAndClockOutReachTheServerWithTheirTimes() throws Exception {
        // as a user would: once the main window shows and Clock In is enabled (the view is set up before the window shows)
        LocalDb.waitFor(() -> AppData.primaryStage.isShowing() && !AppData.primaryStage.getScene().lookup("#btnClockIn").isDisabled());
        LocalDateTime clickedIn = click("#btnClockIn");
        LocalDb.waitFor(() -> !attendance().isEmpty());
        LocalDb.waitFor(() -> !AppData.primaryStage.getScene().lookup("#btnClockOut").isDisabled());
        LocalDateTime clickedOut = click("#btnClockOut");
        LocalDb.waitFor(() -> ((JSONObject) attendance().get(0)).get("clock_out") != null);

        JSONObject row = (JSONObject) attendance().get(0);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        assertTrue(Duration.between(clickedIn, LocalDateTime.parse((String) row.get("clock_in"), format)).abs().getSeconds() < 2, row.toJSONString());
        assertTrue(Duration.between(clickedOut, LocalDateTime.parse((String) row.get("clock_out"), format)).abs().getSeconds() < 2, row.toJSONString());
    }

    @Test
    void aSuspiciousPatternWritesTheJigglerLogAndHandsTheEmailToTheServer() throws Exception {
        IdlePatternResult result = new IdlePatternResult(true, "Metronomic clicks", "a click every 30 s", "High", 87, null, List.of());
        Platform.runLater(() -> AppControllers.MainScreenController.handleSuspiciousPatternDetected(result));

        LocalDb.waitFor(() -> jigglerLog("Metronomic clicks") != null);
        JSONObject log = jigglerLog("Metronomic clicks");
        assertEquals("IDLE_PATTERN", log.get("detection_type"));
        assertEquals(7L, log.get("user_id"));
        assertEquals("hr@valleworks.test", log.get("recipient_emails"));
        String emails = LocalDb.call("/stub/emails", null, null).toJSONString();
        assertTrue(emails.contains("Unusual input detected for Sara Khan"), emails);
    }

    private static JSONArray attendance() throws Exception {
        return (JSONArray) LocalDb.call("/stub/attendance", null, null).get("attendance");
    }

    private static JSONObject jigglerLog(String pattern) throws Exception {
        return (JSONObject) ((JSONArray) LocalDb.call("/stub/jiggler-logs", null, null).get("jiggler_logs")).stream()
                .filter(l -> pattern.equals(((JSONObject) l).get("pattern_name"))).findFirst().orElse(null);
    }

    /** Clicks the node of the main window and returns when (UTC) the click was made. */
    private static LocalDateTime click(String id) throws Exception {
        CompletableFuture<LocalDateTime> clicked = new CompletableFuture<>();
        Platform.runLater(() -> {
            clicked.complete(LocalDateTime.now(ZoneOffset.UTC));
            AppData.primaryStage.getScene().lookup(id).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
        return clicked.get(30, TimeUnit.SECONDS);
    }

}
