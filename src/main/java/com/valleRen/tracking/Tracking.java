package com.valleRen.tracking;

import com.valleRen.apis.DataModel;
import com.valleRen.apis.LiveDashboardHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.controllers.main_controllers.RunningTrackerModuleController;
import com.valleRen.controllers.popup_controllers.IdleTimePopupController;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.SystemSleepHandler;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.UserModel;
import com.valleRen.tracker.VideoRecordingHandler;
import com.valleRen.tracking.behavioral.BehavioralAnalysisEngine;
import com.valleRen.tracking.behavioral.collection.EventCollector;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One tracking session of the running task: every captureScreenDuration / captureScreenLimit minutes an entry
 * (one USER_TIME_LOG row, mirrored in TODAY_TIME_LOG) with a screenshot and the activity % of its seconds,
 * and the idle watch that leads to the before-idle and idle popups.
 */
public class Tracking {
    private static final Logger LGR = Logger.getLogger(Tracking.class);
    private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter IMAGE_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    public enum typeOfEntry { WITH_SCREENSHOT, WITHOUT_SCREENSHOT }

    /** Up to where the running entry reaches (moved on every second). */
    public Date currentEntryEndTime;
    /** End of the last entry written (null until the first one). */
    public Date lastEntryEndTime;
    /** When the running task was started (system clock, as ActivityModel compares it). */
    public LocalDateTime trackerStartDateTime;
    public boolean idleTimeAlertShowing = false;
    public boolean isShowBeforeIdleTimeShowing = false;

    private Date sessionStartTime;
    private Date nextEntryTime;
    private long lastCounterTotal;
    private int activeSeconds;
    private int idleAlertSeconds;
    private ScheduledExecutorService ticker;

    public synchronized void start() {
        Date now = toSeconds(new Date());
        trackerStartDateTime = LocalDateTime.now();
        sessionStartTime = now;
        lastEntryEndTime = null;
        currentEntryEndTime = now;
        RunningTrackerModuleController.lastEventTrigger = now;
        lastCounterTotal = readCounters();
        activeSeconds = 0;
        nextEntryTime = new Date(now.getTime() + entrySlotMillis());
        startTicking();
        LGR.info("Tracking started for activity " + AppData.runningActivityModel.getActivityId() + ", an entry every " + entrySlotMillis() / 1000 + " s");
    }

    public synchronized void stop() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
        LGR.info("Tracking stopped");
    }

    private void startTicking() {
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Tracking-Ticker");
            t.setDaemon(true);
            return t;
        });
        ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    /** Runs every second: input seconds, the idle popups' timer and limits, the idle threshold and the entries. */
    private void tick() {
        try {
            Date now = new Date();
            currentEntryEndTime = now;
            long counters = readCounters();
            boolean hadInput = counters != lastCounterTotal || AppData.isSecActive;
            lastCounterTotal = counters;
            AppData.isSecActive = false;
            if (hadInput) {
                activeSeconds++;
                // while a popup asks whether the user is there, the idle start stays where it was
                if (!idleTimeAlertShowing && !isShowBeforeIdleTimeShowing) {
                    RunningTrackerModuleController.lastEventTrigger = now;
                }
            }

            if (idleTimeAlertShowing) {
                IdleTimePopupController popup = AppControllers.IdleTimePopupController;
                if (popup != null) {
                    popup.updateTimerTimeInIdlePopup();
                    if (++idleAlertSeconds % 60 == 0) {
                        Platform.runLater(popup::checkIdleAndStorageLimitExceed);
                    }
                }
                return;
            }
            idleAlertSeconds = 0;

            if (!now.before(nextEntryTime)) {
                generateEntry(typeOfEntry.WITH_SCREENSHOT, now);
                if (checkStorageLimitOrIdleLimitExceed(true) == 1) {
                    return;
                }
            }

            if (CompanySettings.allowIdleTracking() && !isShowBeforeIdleTimeShowing
                    && RunningTrackerModuleController.getDateDiff(RunningTrackerModuleController.lastEventTrigger, now, TimeUnit.SECONDS) >= CompanySettings.idleTimeThreshold * 60L) {
                LGR.info("No input for " + CompanySettings.idleTimeThreshold + " min: showing the before-idle popup");
                isShowBeforeIdleTimeShowing = true;
                AppFunctions.showBeforeIdleTimePopup();
            }
        } catch (Exception e) {
            LGR.error("Tracking tick failed: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the entry from the end of the last one up to endTime for the running task. Idle when the task is idle
     * or the idle popup left its reason; WITH_SCREENSHOT takes a screenshot when the company captures screens.
     */
    public synchronized void generateEntry(typeOfEntry type, Date endTime) {
        ActivityModel activity = AppData.runningActivityModel;
        Date end = toSeconds(endTime != null ? endTime : new Date());
        Date start = lastEntryEndTime != null ? lastEntryEndTime : sessionStartTime;
        long seconds = (end.getTime() - start.getTime()) / 1000;
        nextEntryTime = new Date(end.getTime() + entrySlotMillis());
        if (activity == null || seconds < 1) {
            return;
        }
        String description = AppData.description_for_idlePopUp == null ? "" : AppData.description_for_idlePopUp;
        boolean idle = activity.isIdle() || !description.isEmpty();
        double activityPercentage = Math.min(100.0, activeSeconds * 100.0 / seconds);
        activeSeconds = 0;
        AppData.description_for_idlePopUp = "";

        JSONObject formData = new JSONObject();
        formData.put("start_time", UTC_FORMAT.format(start.toInstant()));
        formData.put("end_time", UTC_FORMAT.format(end.toInstant()));
        formData.put("type", idle ? "I" : "A");
        formData.put("user_id", UserModel.getInstance().getUserId());
        formData.put("company_id", UserModel.getInstance().getSelectedCompanyId());
        formData.put("created_by", UserModel.getInstance().getUserId());
        formData.put("break_id", 0);
        formData.put("shift_id", 0);
        if (activity.isCourse()) {
            formData.put("project_id", 0);
            formData.put("activity_id", 0);
            formData.put("user_courses_id", activity.getUserActivityId());
            formData.put("course_id", activity.getActivityId());
        } else {
            formData.put("project_id", activity.getProjectId());
            formData.put("activity_id", activity.getActivityId());
            formData.put("user_courses_id", 0);
            formData.put("course_id", 0);
        }
        formData.put("project_title", activity.isCourse() || activity.getProjectTitle() == null ? "" : activity.getProjectTitle());
        formData.put("activity_title", activity.isCourse() ? "" : activity.getTitle());
        formData.put("course_title", activity.isCourse() ? activity.getTitle() : "");
        formData.put("description", description);
        formData.put("activity_percentage", Math.round(activityPercentage * 100) / 100.0);
        if (idle) {
            formData.put("default_idle_approval", idleApprovalCode());
        }

        JSONObject timeLog = new JSONObject();
        timeLog.put("formId", "timelogs");
        timeLog.put("entity", "timelogs");
        timeLog.put("action", "update");
        if (type == typeOfEntry.WITH_SCREENSHOT && CompanySettings.allowScreenCapture()) {
            BufferedImage screenshot = captureScreen();
            if (screenshot != null) {
                formData.put("image", UserModel.getInstance().getUserId() + "_" + IMAGE_NAME_FORMAT.format(end.toInstant()) + ".jpg");
                timeLog.put("fileData", Base64.getEncoder().encodeToString(toJpeg(screenshot)));
                showScreenshot(screenshot);
            }
        }
        timeLog.put("formData", formData);

        DBCache.getInstance().addUserTimeLog(UserModel.getInstance().getUserId(), UserModel.getInstance().getSelectedCompanyId(),
                formData.get("start_time").toString(), formData.get("end_time").toString(), timeLog.toJSONString(), DBCache.USER_TIME_LOG_TYPE.TIME_LOG);
        DataModel.getInstance().addTodayLog(formData);
        lastEntryEndTime = end;
        LGR.info("Entry " + formData.get("start_time") + " - " + formData.get("end_time") + " type " + formData.get("type") + " activity " + activityPercentage + "%");

        if (AppControllers.ScreeShotScreenController != null) {
            if (AppControllers.ScreeShotScreenController.isDonutChartRotating) {
                Platform.runLater(() -> AppControllers.ScreeShotScreenController.DouhnutChartButtonAnimate(false));
            }
            AppControllers.ScreeShotScreenController.setActivityProgress(activityPercentage);
        }
        if (AppControllers.MainScreenController != null) {
            AppControllers.MainScreenController.awakeDataPushingThread();
        }
    }

    /** Closes the running task's entry and carries on with the next task in the same session. */
    public synchronized void switchFromOneActivityToAnother(ActivityModel activityModel) {
        Date now = toSeconds(new Date());
        generateEntry(typeOfEntry.WITHOUT_SCREENSHOT, now);
        if (AppData.runningActivityModel != null) {
            AppData.runningActivityModel.setIdle(false);
        }
        AppData.runningActivityModel = activityModel;
        lastEntryEndTime = now;
        trackerStartDateTime = LocalDateTime.now();
        RunningTrackerModuleController.lastEventTrigger = now;
        LGR.info("Tracking switched to activity " + activityModel.getActivityId());
        Platform.runLater(() -> {
            if (AppControllers.RunningTrackerModuleController != null) {
                AppControllers.RunningTrackerModuleController.showRunningActivity();
            }
            if (AppControllers.ScreeShotScreenController != null) {
                AppControllers.ScreeShotScreenController.lbActivityLavelTitle.setText(Localization.getValue(
                        activityModel.isCourse() ? "Course's Activity" : "Task's Activity"));
            }
        });
        new Thread(() -> LiveDashboardHandler.updateUserCurrentStatus(LiveDashboardHandler.ACTIVE_STATUS,
                activityModel.getActivityId(), activityModel.isCourse())).start();
    }

    /** The system goes to sleep: close the entry up to now and pause the ticker and the screen video. */
    public synchronized void beforeSystemSleep() {
        generateEntry(typeOfEntry.WITHOUT_SCREENSHOT, new Date());
        stop();
        VideoRecordingHandler.getInstance().stop();
    }

    /**
     * The system woke: a sleep at least as long as the idle threshold is idle time (the idle popup asks for its
     * reason and writes it from the sleep start); a shorter sleep is left out of the entries.
     */
    public synchronized void afterSystemSleep() {
        Date wake = toSeconds(new Date());
        LocalDateTime sleepStart = SystemSleepHandler.getSleepStartDateTime();
        LocalDateTime sleepEnd = SystemSleepHandler.getSleepEndDateTime();
        long sleptSeconds = sleepStart != null && sleepEnd != null ? Duration.between(sleepStart, sleepEnd).getSeconds() : 0;
        LGR.info("Awake after " + sleptSeconds + " s of sleep");
        currentEntryEndTime = wake;
        if (CompanySettings.allowIdleTracking() && sleptSeconds >= CompanySettings.idleTimeThreshold * 60L) {
            RunningTrackerModuleController.lastEventTrigger = lastEntryEndTime != null ? lastEntryEndTime : sessionStartTime;
            AppData.isIdleOccuredInSleep = true;
            idleTimeAlertShowing = true;
            AppFunctions.showIdleTimePopup();
        } else {
            lastEntryEndTime = wake;
            RunningTrackerModuleController.lastEventTrigger = wake;
            nextEntryTime = new Date(wake.getTime() + entrySlotMillis());
        }
        activeSeconds = 0;
        lastCounterTotal = readCounters();
        if (ticker == null) {
            startTicking();
        }
        SystemSleepHandler.setSleepStartDateTime(null);
        SystemSleepHandler.setSleepEndDateTime(null);
    }

    /**
     * 0 none, 1 local storage limit, 2 idle time limit, 3 both. The storage counts the unsent tracked time plus the
     * part not written yet; the idle limit counts from the last input while the user is idle. With
     * stopTrackerOnStorageLimit a storage limit shows its popup and stops the tracker without a last entry.
     */
    public int checkStorageLimitOrIdleLimitExceed(boolean stopTrackerOnStorageLimit) {
        Date now = new Date();
        boolean idle = idleTimeAlertShowing || (AppData.runningActivityModel != null && AppData.runningActivityModel.isIdle());
        boolean idleLimit = idle && CompanySettings.idleTimeLimitHours > 0
                && RunningTrackerModuleController.getDateDiff(RunningTrackerModuleController.lastEventTrigger, now, TimeUnit.SECONDS) >= CompanySettings.idleTimeLimitHours * 3600L;
        boolean storageLimit = isStorageLimitExceeded(now);
        int status = (storageLimit ? 1 : 0) + (idleLimit ? 2 : 0);
        if (stopTrackerOnStorageLimit && status == 1) {
            LGR.error("Local storage limit exceeded while tracking");
            Platform.runLater(() -> {
                // a running before-idle countdown would close the storage popup when it ends: stop it, close its popup
                Timeline beforeIdleCountdown = AppData.beforeIdlePopupTimer;
                if (beforeIdleCountdown != null && beforeIdleCountdown.getStatus() == Animation.Status.RUNNING) {
                    beforeIdleCountdown.stop();
                    AppData.activePopUp.close();
                }
                AppFunctions.showStorageLimitExceedPopUp();
            });
            RunningTrackerModuleController.buttonStopTracking(false);
        }
        return status;
    }

    private boolean isStorageLimitExceeded(Date now) {
        String limit = CompanySettings.localDataStorageLimit;
        if (limit == null || !limit.matches("\\d+:\\d{2}:\\d{2}")) {
            return false;
        }
        JSONArray result = DBCache.getInstance().executeQuery("SELECT sum({fn timestampdiff(SQL_TSI_SECOND, START_TIME, END_TIME)}) AS pending_time " +
                        "FROM USER_TIME_LOG where COMPANY_ID=? and USER_ID=? and USER_TIME_LOG_TYPE=1",
                new String[]{String.valueOf(UserModel.getInstance().getSelectedCompanyId()), String.valueOf(UserModel.getInstance().getUserId())});
        long pending = 0;
        if (!result.isEmpty() && ((JSONObject) result.get(0)).get("pending_time") != null) {
            pending = Long.parseLong(((JSONObject) result.get(0)).get("pending_time").toString());
        }
        Date start = lastEntryEndTime != null ? lastEntryEndTime : sessionStartTime;
        long unwritten = Math.max(0, (now.getTime() - start.getTime()) / 1000);
        return pending + unwritten >= TimeZoneUtils.getInstance().timeToSeconds(limit);
    }

    private static String idleApprovalCode() {
        switch (CompanySettings.defaultApprovalIdleTime) {
            case "reject":
                return "d";
            case "accept":
                return "A";
            default:
                return "I";
        }
    }

    private static long entrySlotMillis() {
        return Math.max(1, CompanySettings.captureScreenDuration) * 60_000L / Math.max(1, CompanySettings.captureScreenLimit);
    }

    private static long readCounters() {
        EventCollector collector = BehavioralAnalysisEngine.getInstance().collector;
        return (long) collector.getTotalClicks() + collector.getTotalMoves() + collector.getTotalKeys() + collector.getTotalScrolls();
    }

    private static Date toSeconds(Date date) {
        return new Date(date.getTime() / 1000 * 1000);
    }

    private static BufferedImage captureScreen() {
        try {
            Rectangle bounds = new Rectangle();
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                bounds = bounds.union(device.getDefaultConfiguration().getBounds());
            }
            BufferedImage shot = new Robot().createScreenCapture(bounds);
            double scale = imageScale();
            int width = Math.max(1, (int) (shot.getWidth() * scale));
            int height = Math.max(1, (int) (shot.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            scaled.createGraphics().drawImage(shot.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            return scaled;
        } catch (Exception e) {
            LGR.error("Screenshot failed: " + e.getMessage(), e);
            return null;
        }
    }

    /** captureScreenImageQuality: high = full size, medium = 3/4, anything else (low) = half. */
    private static double imageScale() {
        String quality = String.valueOf(CompanySettings.captureScreenImageQuality).toLowerCase(Locale.ENGLISH);
        return quality.contains("high") ? 1.0 : quality.contains("medium") ? 0.75 : 0.5;
    }

    private static float jpegQuality() {
        String quality = String.valueOf(CompanySettings.captureScreenImageQuality).toLowerCase(Locale.ENGLISH);
        return quality.contains("high") ? 0.9f : quality.contains("medium") ? 0.7f : 0.5f;
    }

    static byte[] toJpeg(BufferedImage image) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(jpegQuality());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), param);
            }
            writer.dispose();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("JPEG encoding failed", e);
        }
    }

    private static void showScreenshot(BufferedImage screenshot) {
        if (AppControllers.ScreeShotScreenController != null) {
            AppControllers.ScreeShotScreenController.setScreenShotImage(SwingFXUtils.toFXImage(screenshot, null));
            AppControllers.ScreeShotScreenController.setLastCapturedAt(
                    TimeZoneUtils.getInstance().formatCompanyTime(TimeZoneUtils.getInstance().getCurrentLocalDateTime()));
        }
    }
}
