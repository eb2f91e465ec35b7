package com.valleRen.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.LocalDb;
import com.valleRen.localDB.dao.AppSettingsDAO;
import com.valleRen.localDB.dao.AppSettingsDAO.AppSettingsKeys;
import com.valleRen.metaData.AppData;
import com.valleRen.models.CompanySettings;
import com.valleRen.os_level_utils.OS;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client's handling of the helper, run with the stand-in of stubs/helper. */
class WebAppTrackingTest {
    private final PythonWebAndAppTracking helper = PythonWebAndAppTracking.getInstance();

    @BeforeAll
    static void openDb() throws Exception {
        LocalDb.open();
    }

    @BeforeEach
    void helperNotYetFetched() throws Exception {
        assumeFalse(OS.isWindows(), "the stand-in is a shell script");
        AppSettingsDAO.insertOrUpdate(AppSettingsKeys.HELPER_DOWNLOAD_URL, Paths.get("stubs/helper/valleren_helper").toAbsolutePath().toUri().toString());
        AppSettingsDAO.insertOrUpdate(AppSettingsKeys.IS_HELPER_DOWNLOADED, "0");
        Files.deleteIfExists(PythonWebAndAppTracking.getHelperFile().toPath());
        CompanySettings.timeTracking = "1";
        CompanySettings.webAppTracking = "1";
        BreakHandler.isBreakOnRunning = false;
        AppData.isTrackerOnRunning = true;
    }

    @AfterEach
    void stop() {
        WebAppTracking.getInstance().stopTracking();
        AppData.isTrackerOnRunning = false;
    }

    @Test
    void theHelperIsFetchedAndRunsWithTheBrowserRulesUntilStopped() throws Exception {
        WebAppTracking.getInstance().startTracking();

        assertTrue(helper.isWebAndAppTrackingRunning());
        assertTrue(AppData.isWebAppTrackingOnRunning);
        assertTrue(PythonWebAndAppTracking.getHelperFile().canExecute());
        assertEquals("1", AppSettingsDAO.getFromLocalDB(AppSettingsKeys.IS_HELPER_REPLACED));
        assertTrue(Files.readString(new File(PythonWebAndAppTracking.getHelperDir(), "browser_rules.json").toPath()).contains("\"browsers\""));

        WebAppTracking.stopHelperForUpdate();
        assertFalse(helper.isWebAndAppTrackingRunning());
        assertFalse(AppData.isWebAppTrackingOnRunning);
    }

    @Test
    void noHelperWithoutARunningTaskOrOnABreak() {
        AppData.isTrackerOnRunning = false;
        WebAppTracking.getInstance().startTracking();
        assertFalse(helper.isWebAndAppTrackingRunning());

        AppData.isTrackerOnRunning = true;
        BreakHandler.isBreakOnRunning = true;
        WebAppTracking.getInstance().startTracking();
        assertFalse(helper.isWebAndAppTrackingRunning());
        BreakHandler.isBreakOnRunning = false;
    }

    @Test
    void aNewlyDownloadedHelperReplacesTheRunningOneWhichStartsAgain() {
        WebAppTracking.getInstance().startTracking();
        AppSettingsDAO.insertOrUpdate(AppSettingsKeys.IS_HELPER_DOWNLOADED, "0");

        helper.checkAndReplaceHelper();

        assertEquals("1", AppSettingsDAO.getFromLocalDB(AppSettingsKeys.IS_HELPER_DOWNLOADED));
        assertEquals("1", AppSettingsDAO.getFromLocalDB(AppSettingsKeys.IS_HELPER_REPLACED));
        assertTrue(helper.isWebAndAppTrackingRunning());
    }

    @Test
    void anUnreachableDownloadLeavesNoHelper() {
        AppSettingsDAO.insertOrUpdate(AppSettingsKeys.HELPER_DOWNLOAD_URL, "http://localhost:9/helper/valleren_helper");
        WebAppTracking.getInstance().startTracking();
        assertFalse(helper.isWebAndAppTrackingRunning());
        assertFalse(AppData.isWebAppTrackingOnRunning);
    }
}
