package com.valleRen.metaData;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.controllers.main_controllers.BreakScreenController;
import com.valleRen.models.CompanySettings;
import com.valleRen.tracker.VideoRecordingHandler;
import com.valleRen.tracker.WebAppTracking;

import java.awt.Desktop;
import java.awt.desktop.SystemSleepEvent;
import java.awt.desktop.SystemSleepListener;
import java.time.Duration;
import java.time.LocalDateTime;

import org.apache.log4j.Logger;

public class SystemSleepHandler {

    private static SystemSleepHandler instance;
    private static LocalDateTime sleepStartDateTime;
    private static LocalDateTime sleepEndDateTime;
    private static boolean isSystemOnSleepMode;
    private static final Logger LGR = Logger.getLogger(SystemSleepHandler.class);


    private SystemSleepHandler() {
        isSystemOnSleepMode = false;
        Desktop desktop = Desktop.getDesktop();
        desktop.addAppEventListener(new SystemSleepListener() {


            @Override
            public void systemAboutToSleep(SystemSleepEvent e) {
                AppData.lastInactiveDateTime = null;
                LGR.error("System goes on sleep mode.......");
                setSleepStartDateTime(LocalDateTime.now());
                isSystemOnSleepMode = true;
                if (AppData.isWebAppTrackingOnRunning) {
                    AppData.isWebAppTrackingOnRunning = false;
                    AppData.isWebAppTrackingStartAfterSleepAwoke = true;
                }
                if (AppData.isTrackerOnRunning) {
                    AppData.tracking.beforeSystemSleep();
                }
                setBreakEndTiming();
                AppFunctions.startOrStopTimeDiffExecutiveService(false);

                AppData.isDataPushingLoopRunning = false;
                if (AppControllers.MainScreenController != null) {
                    AppControllers.MainScreenController.awakeDataPushingThread();
                }
                if (CompanySettings.allowWebAppTracking()) {
                    WebAppTracking.getInstance().stopTracking();
                }
            }

            @Override
            public void systemAwoke(SystemSleepEvent e) {
                LGR.error("Good Morning " + "System Sleep wakeup .......");
                setSleepEndDateTime(LocalDateTime.now());

                if (AppData.isTrackerOnRunning) {
                    AppData.isProcessingSleep = true;
                    new Thread(() -> {
                        AppData.tracking.afterSystemSleep();
                    }).start();

                } else if (BreakHandler.isBreakOnRunning && AppControllers.BREAK_CONTROLLER != null) {
                    AppData.isProcessingSleep = true;
                    new Thread(() -> {
                        if (AppControllers.BREAK_CONTROLLER != null) {
                            AppControllers.BREAK_CONTROLLER.afterSleepBreakFunction();
                        }

                    }).start();

                } else {
                    if (getSleepStartDateTime() != null) {
                        AppData.lastInactiveDateTime = getSleepStartDateTime();
                    } else {
                        AppData.lastInactiveDateTime = LocalDateTime.now();
                    }
                }
                if (AppData.isWebAppTrackingStartAfterSleepAwoke) {
                    WebAppTracking.getInstance().sleepModeEntry();
                }
                AppFunctions.startOrStopTimeDiffExecutiveService(true);
                isSystemOnSleepMode = false;
                if (AppControllers.MainScreenController != null) {
                    AppControllers.MainScreenController.awakeDataPushingThread();
                }
                if (CompanySettings.allowWebAppTracking()) {
                    WebAppTracking.getInstance().startTracking();
                }
                if (CompanySettings.isScreenRecordingEnabled.equals("1")) {
                    LGR.error("Screen Recording Service start again after system awake from sleep");
                    VideoRecordingHandler.getInstance().start();
                }
            }
        });
    }


    private void setBreakEndTiming() {
        if (BreakHandler.isBreakOnRunning && AppControllers.BREAK_CONTROLLER != null  ) {


            java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");
            String formattedTime = AppControllers.BREAK_CONTROLLER.remainingTimer.format(formatter);

            TimeZoneUtils.addTimeToDate(new java.util.Date(), formattedTime);

            AppControllers.BREAK_CONTROLLER.generateBreakEntry(BreakScreenController.typeOfEntry.WITHOUT_SCREENSHOT, new java.util.Date());
            AppControllers.BREAK_CONTROLLER.executor.shutdown();
            AppControllers.BREAK_CONTROLLER.breakClock.stop();
        }
    }

    public static SystemSleepHandler getInstance() {
        if (instance == null) {
            synchronized (SystemSleepHandler.class) {
                if (instance == null) {
                    instance = new SystemSleepHandler();
                }
            }
        }
        return instance;
    }


    public boolean isSystemOnSleepMode() {
        return isSystemOnSleepMode;
    }

    public static LocalDateTime getSleepStartDateTime() {
        return sleepStartDateTime;
    }

    public static void setSleepStartDateTime(LocalDateTime sleepStartDateTime) {
        SystemSleepHandler.sleepStartDateTime = sleepStartDateTime;
    }

    public static LocalDateTime getSleepEndDateTime() {
        return sleepEndDateTime;
    }

    public static void setSleepEndDateTime(LocalDateTime sleepEndDateTime) {
        SystemSleepHandler.sleepEndDateTime = sleepEndDateTime;
    }

    public void clearSleepDuration() {
        setSleepStartDateTime(null);
        setSleepEndDateTime(null);
    }

    public Duration getSleepDuration() {
        LGR.info("sleepStartDateTime -> " + sleepStartDateTime + "    sleepEndDateTime -> " + sleepEndDateTime);
        if (sleepStartDateTime != null && sleepEndDateTime != null) {
            return Duration.between(sleepStartDateTime, sleepEndDateTime);
        } else {
            return Duration.ZERO;
        }
    }

    public long getTotalOnSeconds() {
        Duration sleepDuration = getInstance().getSleepDuration();
        return sleepDuration.getSeconds();

    }


    public static void main(String[] args) {


    }

}
