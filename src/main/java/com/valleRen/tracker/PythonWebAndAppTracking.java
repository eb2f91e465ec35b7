package com.valleRen.tracker;

import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.dao.AppSettingsDAO;
import com.valleRen.localDB.dao.BrowserRulesDAO;
import com.valleRen.localDB.dao.WebAppEmailTrackerDAO;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.EmailSender;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.UserModel;
import com.valleRen.os_level_utils.OS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * The web-and-app tracking helper, a separate program of the product: kept in
 * ${user.home}/${DATABASE_CACHE_FOLDER_NAME}/helper, fetched from HELPER_DOWNLOAD_URL, started with the browser
 * rules (BrowserRulesDAO.exportRulesAsJson) written next to it, and watched: a helper that closes while it should
 * run is reported by e-mail (WebAppEmailTrackerDAO's limits) and started again.
 */
public class PythonWebAndAppTracking {
    private static final Logger LGR = Logger.getLogger(PythonWebAndAppTracking.class);
    private static PythonWebAndAppTracking instance;

    /** A helper that closes sooner than this after its start is not started again (it would only close again). */
    private static final long MIN_RUN_BEFORE_RESTART_MS = 10_000;

    private Process helperProcess;
    private volatile boolean stopRequested;
    private long helperStartedAt;

    private PythonWebAndAppTracking() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopHelper, "Helper-Shutdown"));
    }

    public static synchronized PythonWebAndAppTracking getInstance() {
        if (instance == null) {
            instance = new PythonWebAndAppTracking();
        }
        return instance;
    }

    static File getHelperDir() {
        return new File(System.getProperty("user.home") + File.separator + AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME, "helper");
    }

    static File getHelperFile() {
        return new File(getHelperDir(), OS.isWindows() ? "valleren_helper.exe" : "valleren_helper");
    }

    public boolean isWebAndAppTrackingRunning() {
        Process process = helperProcess;
        return process != null && process.isAlive();
    }

    /** Starts the helper with the current browser rules; true when it runs. */
    public synchronized boolean startHelper() {
        if (isWebAndAppTrackingRunning()) {
            return true;
        }
        File helper = getHelperFile();
        if (!helper.isFile()) {
            checkAndReplaceHelper();
        }
        if (!helper.isFile()) {
            LGR.error("Web and app tracking helper missing: " + helper);
            return false;
        }
        try {
            File rules = new File(getHelperDir(), "browser_rules.json");
            Files.writeString(rules.toPath(), BrowserRulesDAO.getInstance().exportRulesAsJson().toString(2), StandardCharsets.UTF_8);
            Process process = new ProcessBuilder(helper.getAbsolutePath(), "--rules", rules.getAbsolutePath())
                    .directory(getHelperDir())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(getHelperDir(), "helper.log")))
                    .start();
            stopRequested = false;
            helperProcess = process;
            helperStartedAt = System.currentTimeMillis();
            process.onExit().thenAccept(this::onHelperExit);
            LGR.info("Web and app tracking helper started, pid " + process.pid());
            return true;
        } catch (IOException e) {
            LGR.error("Could not start the web and app tracking helper: " + e.getMessage(), e);
            return false;
        }
    }

    public synchronized void stopHelper() {
        stopRequested = true;
        Process process = helperProcess;
        helperProcess = null;
        if (process == null || !process.isAlive()) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
        LGR.info("Web and app tracking helper stopped");
    }

    private void onHelperExit(Process process) {
        synchronized (this) {
            if (stopRequested || process != helperProcess) {
                return;
            }
            helperProcess = null;
        }
        LGR.error("Web and app tracking helper closed with exit code " + process.exitValue() + " while tracking");
        sendHelperClosedEmail();
        if (System.currentTimeMillis() - helperStartedAt < MIN_RUN_BEFORE_RESTART_MS) {
            LGR.error("Web and app tracking helper closed right after its start: not started again");
            AppData.isWebAppTrackingOnRunning = false;
        } else if (AppData.isWebAppTrackingOnRunning) {
            WebAppTracking.getInstance().startTracking();
        }
    }

    /** At most MAX_EMAIL_LIMIT e-mails per user, FORCEFULLY_CLOSED_EMAIL_COOLDOWN_MINUTES apart. */
    private void sendHelperClosedEmail() {
        int userId = UserModel.getInstance().getUserId();
        WebAppEmailTrackerDAO tracker = WebAppEmailTrackerDAO.getInstance();
        if (!tracker.canSendEmail(userId) || tracker.isLastEmailSentWithinMinutes(userId, WebAppEmailTrackerDAO.FORCEFULLY_CLOSED_EMAIL_COOLDOWN_MINUTES)) {
            LGR.info("Helper closed e-mail not sent: limit or cool-down of user " + userId);
            return;
        }
        JSONObject user = UserModel.getInstance().getMasterUserDetail();
        String name = user == null ? UserModel.getInstance().getUsername() : user.get("first_name") + " " + user.get("last_name");
        JSONObject company = UserModel.getInstance().getSelectedUserCompany();
        String subject = "Web and app tracking closed by " + name + " (" + userId + ")";
        String body = "The web and app tracking helper of " + name + " (" + userId + ") was closed while time tracking was running."
                + "\nCompany: " + (company == null ? "" : company.get("title")) + " (" + UserModel.getInstance().getSelectedCompanyId() + ")"
                + "\nTask: " + (AppData.runningActivityModel == null ? "" : AppData.runningActivityModel.getTitle())
                + "\nTime: " + TimeZoneUtils.getInstance().getLocalClockTime();
        if (EmailSender.send(subject, body, null, null)) {
            tracker.recordEmailSent(userId, UserModel.getInstance().getUsername());
            LGR.info("Helper closed e-mail sent for user " + userId);
        } else {
            LGR.error("Helper closed e-mail could not be sent");
        }
    }

    /**
     * Fetches the helper from HELPER_DOWNLOAD_URL when it has not been downloaded (or is missing), then puts a
     * downloaded one in place of the installed helper, restarting it when it ran.
     */
    public synchronized void checkAndReplaceHelper() {
        File helper = getHelperFile();
        File download = new File(getHelperDir(), helper.getName() + ".download");
        if (!"1".equals(AppSettingsDAO.getAppSettings(AppSettingsDAO.AppSettingsKeys.IS_HELPER_DOWNLOADED, "0")) || !helper.isFile()) {
            String url = AppSettingsDAO.getAppSettings(AppSettingsDAO.AppSettingsKeys.HELPER_DOWNLOAD_URL,
                    AppPropertiesModel.getInstance().BASE_FILE_URL + "helper/" + helper.getName());
            try (InputStream in = new URL(url).openStream()) {
                Files.createDirectories(getHelperDir().toPath());
                Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LGR.error("Could not download the web and app tracking helper from " + url + ": " + e.getMessage());
                return;
            }
            AppSettingsDAO.insertOrUpdate(AppSettingsDAO.AppSettingsKeys.IS_HELPER_DOWNLOADED, "1");
            AppSettingsDAO.insertOrUpdate(AppSettingsDAO.AppSettingsKeys.IS_HELPER_REPLACED, "0");
            LGR.info("Web and app tracking helper downloaded from " + url);
        }
        if ("1".equals(AppSettingsDAO.getAppSettings(AppSettingsDAO.AppSettingsKeys.IS_HELPER_REPLACED, "0"))) {
            return;
        }
        if (!download.isFile()) {
            AppSettingsDAO.insertOrUpdate(AppSettingsDAO.AppSettingsKeys.IS_HELPER_DOWNLOADED, "0");
            return;
        }
        boolean wasRunning = isWebAndAppTrackingRunning();
        stopHelper();
        try {
            Files.move(download.toPath(), helper.toPath(), StandardCopyOption.REPLACE_EXISTING);
            helper.setExecutable(true);
            AppSettingsDAO.insertOrUpdate(AppSettingsDAO.AppSettingsKeys.IS_HELPER_REPLACED, "1");
            LGR.info("Web and app tracking helper replaced: " + helper);
        } catch (IOException e) {
            LGR.error("Could not replace the web and app tracking helper: " + e.getMessage(), e);
        }
        if (wasRunning) {
            startHelper();
        }
    }

    /** The Linux update failed after the helper was stopped for it: start it again if it ran. */
    public void resumeAfterFailedLinuxUpdate(boolean wasRunning) {
        if (wasRunning) {
            LGR.info("Linux update failed: resuming web and app tracking");
            WebAppTracking.getInstance().startTracking();
        }
    }
}
