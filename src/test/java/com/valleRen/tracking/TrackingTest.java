package com.valleRen.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.LocalDb;
import com.valleRen.controllers.main_controllers.RunningTrackerModuleController;
import com.valleRen.controllers.popup_controllers.IdleTimePopupController;
import com.valleRen.localDB.DBCache;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SystemSleepHandler;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrackingTest {
    private static int nextUser = 610;
    private int user;
    private Tracking tracking;

    @BeforeEach
    void newSession() throws Exception {
        user = nextUser++;
        LocalDb.open(user, 19);
        CompanySettings.captureScreen = "0";
        CompanySettings.idleTimeThreshold = 1;
        CompanySettings.idleTimeLimitHours = 0;
        CompanySettings.localDataStorageLimit = "05:00:00";
        CompanySettings.defaultApprovalIdleTime = "reject";
        AppData.description_for_idlePopUp = "";
        AppData.runningActivityModel = activity(11, 101, 501, "Write report");
        tracking = new Tracking();
        tracking.start();
        tracking.stop();
    }

    private static ActivityModel activity(int projectId, int activityId, int userActivityId, String title) {
        ActivityModel activity = new ActivityModel();
        activity.setProjectId(projectId);
        activity.setActivityId(activityId);
        activity.setUserActivityId(userActivityId);
        activity.setTitle(title);
        return activity;
    }

    private static Date secondsAgo(long seconds) {
        return new Date((System.currentTimeMillis() / 1000 - seconds) * 1000);
    }

    /** formData of the user's USER_TIME_LOG rows, oldest first. */
    private List<JSONObject> entries() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Object row : DBCache.getInstance().executeQuery("SELECT TIME_LOGS FROM USER_TIME_LOG WHERE USER_ID=? ORDER BY START_TIME",
                new String[]{String.valueOf(user)})) {
            JSONObject timeLog = (JSONObject) new JSONParser().parse(((JSONObject) row).get("time_logs").toString());
            assertEquals("timelogs", timeLog.get("formId"));
            list.add((JSONObject) timeLog.get("formData"));
        }
        return list;
    }

    @Test
    void theIdlePopupRetypesTheEntriesOfTheLastThresholdMinutes() throws Exception {
        tracking.lastEntryEndTime = secondsAgo(300);
        tracking.generateEntry(Tracking.typeOfEntry.WITHOUT_SCREENSHOT, secondsAgo(180));
        tracking.generateEntry(Tracking.typeOfEntry.WITHOUT_SCREENSHOT, secondsAgo(0));

        IdleTimePopupController.changeLastIdleThresholdMinsLimitEntriesInLocalDBAsIdle(tracking.lastEntryEndTime);

        List<JSONObject> entries = entries();
        assertEquals(3, entries.size());
        assertEquals(List.of("A", "A", "I"), entries.stream().map(e -> e.get("type")).toList());
        assertEquals("d", entries.get(2).get("default_idle_approval"));
        assertEquals(101L, entries.get(2).get("activity_id"));
    }

    @Test
    void theIdleReasonMakesTheNextEntryIdleOnce() throws Exception {
        tracking.lastEntryEndTime = secondsAgo(120);
        AppData.description_for_idlePopUp = "phone call";
        CompanySettings.defaultApprovalIdleTime = "accept";
        tracking.generateEntry(Tracking.typeOfEntry.WITH_SCREENSHOT, secondsAgo(60));
        tracking.generateEntry(Tracking.typeOfEntry.WITH_SCREENSHOT, secondsAgo(0));

        List<JSONObject> entries = entries();
        assertEquals("I", entries.get(0).get("type"));
        assertEquals("phone call", entries.get(0).get("description"));
        assertEquals("A", entries.get(0).get("default_idle_approval"));
        assertEquals("A", entries.get(1).get("type"));
        assertEquals("", entries.get(1).get("description"));
        assertFalse(entries.get(1).containsKey("image"), "no screenshot while the company captures none");
    }

    @Test
    void aCourseEntryCarriesTheCourseIdsAndIsMirroredInTodaysLog() throws Exception {
        AppData.runningActivityModel = activity(0, 42, 900, "Safety course");
        Date now = secondsAgo(0);
        tracking.lastEntryEndTime = secondsAgo(90);
        tracking.generateEntry(Tracking.typeOfEntry.WITHOUT_SCREENSHOT, now);
        tracking.generateEntry(Tracking.typeOfEntry.WITHOUT_SCREENSHOT, now);

        JSONObject entry = entries().get(0);
        assertEquals(1, entries().size(), "an empty entry is not written");
        assertEquals(0L, entry.get("project_id"));
        assertEquals(0L, entry.get("activity_id"));
        assertEquals(42L, entry.get("course_id"));
        assertEquals(900L, entry.get("user_courses_id"));
        JSONArray today = DBCache.getInstance().executeQuery("SELECT * FROM TODAY_TIME_LOG WHERE USER_ID=?", new String[]{String.valueOf(user)});
        assertEquals(1, today.size());
        JSONObject row = (JSONObject) today.get(0);
        assertEquals(42, ((Number) row.get("activity_id")).intValue());
        assertEquals("00:01:30", row.get("time_spent"));
        assertEquals(false, row.get("is_pushed"));
    }

    @Test
    void storageCountsTheUnwrittenTimeAndTheIdleLimitOnlyAnIdleUser() {
        CompanySettings.localDataStorageLimit = "00:10:00";
        assertEquals(0, tracking.checkStorageLimitOrIdleLimitExceed(false));
        tracking.lastEntryEndTime = secondsAgo(660);
        assertEquals(1, tracking.checkStorageLimitOrIdleLimitExceed(false));

        CompanySettings.idleTimeLimitHours = 1;
        RunningTrackerModuleController.lastEventTrigger = secondsAgo(3660);
        assertEquals(1, tracking.checkStorageLimitOrIdleLimitExceed(false), "not idle: no idle limit");
        tracking.idleTimeAlertShowing = true;
        assertEquals(3, tracking.checkStorageLimitOrIdleLimitExceed(false));
        CompanySettings.localDataStorageLimit = "05:00:00";
        assertEquals(2, tracking.checkStorageLimitOrIdleLimitExceed(false));
        CompanySettings.idleTimeLimitHours = 0;
        assertEquals(0, tracking.checkStorageLimitOrIdleLimitExceed(false), "idle limit None");
    }

    private static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    /** A main window with the before-idle popup on it, as the tracker opens it after the idle threshold; returns that popup. */
    private ValleRenPop showBeforeIdlePopup() throws Exception {
        startToolkit();
        AppData.tracking = tracking;
        Platform.runLater(() -> {
            AppData.primaryStage = new Stage();
            AppData.primaryStage.setScene(new Scene(new StackPane(), 600, 400));
            AppData.primaryStage.show();
        });
        AppFunctions.showBeforeIdleTimePopup();
        LocalDb.waitFor(() -> AppData.activePopUp != null && AppData.activePopUp.isShowing()
                && AppData.beforeIdlePopupTimer != null && AppData.beforeIdlePopupTimer.getStatus() == Animation.Status.RUNNING);
        return AppData.activePopUp;
    }

    @Test
    void theIdleAlertsEntryShowsTheScreenAndItsIdleMinuteIsMarkedIdle() throws Exception {
        ValleRenPop beforeIdlePopup = showBeforeIdlePopup();
        CompanySettings.captureScreen = "1";
        tracking.lastEntryEndTime = secondsAgo(120);
        tracking.currentEntryEndTime = secondsAgo(0);
        Platform.runLater(beforeIdlePopup::close);
        AppFunctions.showIdleTimePopup();
        LocalDb.waitFor(() -> entries().size() == 2);

        assertEquals(List.of("A", "I"), entries().stream().map(e -> e.get("type")).toList());
        JSONObject row = (JSONObject) DBCache.getInstance().executeQuery("SELECT TIME_LOGS FROM USER_TIME_LOG WHERE USER_ID=? ORDER BY START_TIME",
                new String[]{String.valueOf(user)}).get(0);
        JSONObject timeLog = (JSONObject) new JSONParser().parse(row.get("time_logs").toString());
        BufferedImage screenshot = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(timeLog.get("fileData").toString())));
        long brightness = 0;
        for (int x = 0; x < screenshot.getWidth(); x++) {
            for (int y = 0; y < screenshot.getHeight(); y++) {
                brightness += screenshot.getRGB(x, y) & 0xFF;
            }
        }
        assertTrue(brightness > 0, "the screenshot is all black");
    }

    @Test
    void theStorageLimitEndsARunningBeforeIdleCountdownSoThatTheStoragePopupStays() throws Exception {
        ValleRenPop beforeIdlePopup = showBeforeIdlePopup();
        CompanySettings.localDataStorageLimit = "00:10:00";
        tracking.lastEntryEndTime = secondsAgo(660);

        assertEquals(1, tracking.checkStorageLimitOrIdleLimitExceed(true));
        LocalDb.waitFor(() -> AppData.activePopUp != null && AppData.activePopUp != beforeIdlePopup && AppData.activePopUp.isShowing());
        assertEquals(Animation.Status.STOPPED, AppData.beforeIdlePopupTimer.getStatus(), "its end would close the storage popup");
        LocalDb.waitFor(() -> !beforeIdlePopup.isShowing());
    }

    @Test
    void aSwitchClosesThePreviousTasksEntry() throws Exception {
        startToolkit();
        tracking.lastEntryEndTime = secondsAgo(60);
        ActivityModel next = activity(12, 202, 502, "Review");
        tracking.switchFromOneActivityToAnother(next);
        Thread.sleep(1100);
        tracking.generateEntry(Tracking.typeOfEntry.WITHOUT_SCREENSHOT, secondsAgo(0));

        assertEquals(next, AppData.runningActivityModel);
        assertEquals(List.of(101L, 202L), entries().stream().map(e -> e.get("activity_id")).toList());
    }

    @Test
    void aShortSleepIsLeftOutOfTheEntries() throws Exception {
        tracking.lastEntryEndTime = secondsAgo(60);
        tracking.beforeSystemSleep();
        Date sleepStart = tracking.lastEntryEndTime;
        SystemSleepHandler.setSleepStartDateTime(LocalDateTime.now().minusSeconds(30));
        SystemSleepHandler.setSleepEndDateTime(LocalDateTime.now());
        tracking.afterSystemSleep();
        tracking.stop();

        assertFalse(AppData.isIdleOccuredInSleep);
        assertFalse(tracking.idleTimeAlertShowing);
        assertFalse(tracking.lastEntryEndTime.before(sleepStart));
        assertEquals(1, entries().size());
    }
}
