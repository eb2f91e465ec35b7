package com.valleRen.tracker;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.metaData.AppData;
import com.valleRen.models.CompanySettings;

import org.apache.log4j.Logger;

/**
 * Web-and-app tracking of the running task: the helper runs while a task is tracked (not on a break) and the
 * company allows it.
 */
public class WebAppTracking {
    private static final Logger LGR = Logger.getLogger(WebAppTracking.class);
    private static WebAppTracking instance;

    private WebAppTracking() {
    }

    public static synchronized WebAppTracking getInstance() {
        if (instance == null) {
            instance = new WebAppTracking();
        }
        return instance;
    }

    public synchronized void startTracking() {
        if (!CompanySettings.allowWebAppTracking() || !AppData.isTrackerOnRunning || BreakHandler.isBreakOnRunning) {
            LGR.debug("Web and app tracking not started: not allowed or no task running");
            return;
        }
        AppData.isWebAppTrackingOnRunning = PythonWebAndAppTracking.getInstance().startHelper();
        LGR.info("Web and app tracking " + (AppData.isWebAppTrackingOnRunning ? "started" : "could not start"));
    }

    public synchronized void stopTracking() {
        PythonWebAndAppTracking.getInstance().stopHelper();
        AppData.isWebAppTrackingOnRunning = false;
    }

    /** After a sleep that stopped the helper: clear the mark and resume it if the task still runs. */
    public void sleepModeEntry() {
        LGR.info("Resuming web and app tracking after sleep");
        AppData.isWebAppTrackingStartAfterSleepAwoke = false;
        startTracking();
    }

    /** An update replaces the program files: the helper must not run. */
    public static void stopHelperForUpdate() {
        LGR.info("Stopping the web and app tracking helper for the update");
        getInstance().stopTracking();
    }
}
