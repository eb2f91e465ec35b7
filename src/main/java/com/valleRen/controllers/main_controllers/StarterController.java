/*
 * Runs the splash stage of startup: it shows a splash animation, prepares services on a background
 * thread, then switches to the sign-in or main screen. initialize plays a GIF on Linux and an MP4
 * elsewhere, then starts a Task that loads properties and checks for another running instance. The
 * same task opens the DB cache, applies the stored log level, sets up the STOMP connection, and
 * decides whether a saved keep-me-logged-in user may skip sign-in. loadSignInOrMainScreen can pad
 * the splash to a minimum duration, then posts the screen change to the FX thread, with
 * releaseMediaOnly as the cleanup that frees the splash player.
 */
package com.valleRen.controllers.main_controllers;

import com.valleRen.apis.DataModel;
import com.valleRen.localDB.DBCache;
import com.valleRen.localDB.dao.AppSettingsDAO;
import com.valleRen.metaData.AnotherInstance;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.AppProperties;
import com.valleRen.models.UserModel;
import com.valleRen.notification.NotificationHandlers;
import com.valleRen.notification.socket_connection.StompConnection;
import com.valleRen.os_level_utils.OS;

import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StarterController implements Initializable {
    private final Logger LGR = Logger.getLogger(StarterController.class);
    @FXML
    private AnchorPane mainPane;
    @FXML
    private MediaView mediaView;
    /**
     * Recorded just before the task starts; loadSignInOrMainScreen measures elapsed time from this
     * point.
     */
    LocalDateTime startTime;
    private MediaPlayer mp;
    /**
     * Minimum splash time in seconds. At 0 the computed wait is never positive, so no sleep
     * happens. At 3, with services taking 1200 ms, the thread would sleep 1800 ms.
     */
    private long THREE_SEC = 0;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        long initStart = System.currentTimeMillis();
        LGR.info("[STARTUP-TIMING] StarterController.initialize() called at +" + (initStart - AppData.APP_LAUNCH_TIME) + "ms");
        AppData.IS_LOGIN_CURRENT_SCREEN = true;
        AppData.primaryStage.toFront();

        long videoStart = System.currentTimeMillis();
        loadStarterVideo();
        LGR.info("[STARTUP-TIMING] loadStarterVideo() took " + (System.currentTimeMillis() - videoStart) + "ms");

        //Start async task for services initialization
        startTime = LocalDateTime.now();
        // Service setup blocks on disk and network, so it runs off the FX thread, which keeps the
        // splash animating.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Initialize services in background thread
                try {
                    // Any exception from the service steps lands here and falls back to the
                    // sign-in screen.
                    initializeStartupServices();
                } catch (Exception e) {
                    LGR.error("Error in startup services", e);
                    loadSignInOrMainScreen(false);
                }
                return null;
            }
            @Override
            protected void failed() {
                LGR.error("Fail to load Login or Main Activity");
                super.failed();
            }
        };
        new Thread(task, "Startup-Services-Thread").start();
        LGR.info("[STARTUP-TIMING] StarterController.initialize() finished in " + (System.currentTimeMillis() - initStart) + "ms");
    }

    private void loadStarterVideo() {
        // On Linux the MediaView is replaced by an animated GIF, and no MediaPlayer is created, so
        // mp stays null.
        if (OS.isLinux()) {
            try {
                String gifPath = getClass().getResource("/images/videos/ValleRen-Splash_Screen.gif").toExternalForm();
                Image gifImage = new Image(gifPath);

                ImageView gifView = new ImageView(gifImage);
                gifView.setPreserveRatio(true);
                gifView.setFitWidth(440);
                gifView.setSmooth(true);

                Parent parent=mediaView.getParent();
                if(parent instanceof Pane pane){
                    // The GIF is inserted at the media view's old index to keep its place in the
                    // layout order; if the parent is not a Pane, nothing is swapped.
                    int index = pane.getChildren().indexOf(mediaView);
                    pane.getChildren().remove(mediaView);
                    pane.getChildren().add(index, gifView);
                }
            } catch (Exception e) {
                LGR.error("Failed to load starter GIF", e);
                // Rethrowing makes the failure propagate out of initialize.
                throw new RuntimeException("Failed to load starter GIF", e);
            }
        } else {
            Media me = null;
            try {
                me = new Media(getClass().getResource("/images/videos/ValleRen-Splash_video.mp4").toURI().toString());
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            mp = new MediaPlayer(me);
            // These callbacks only log when the player becomes ready or starts playing, or when an
            // error occurs.
            mp.setOnReady(() -> LGR.info("[STARTUP-TIMING] Splash MediaPlayer READY at +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms"));
            mp.setOnPlaying(() -> LGR.info("[STARTUP-TIMING] Splash MediaPlayer PLAYING at +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms"));
            mp.setOnError(() -> LGR.error("[STARTUP-TIMING] Splash MediaPlayer ERROR at +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms: " + mp.getError()));
            mediaView.setMediaPlayer(mp);
            // Playback starts by itself once the media is ready.
            mp.setAutoPlay(true);
        }
    }

    private void initializeStartupServices() {
        long servicesStart = System.currentTimeMillis();
        LGR.info("[STARTUP-TIMING] initializeStartupServices() started on thread '" + Thread.currentThread().getName() + "' at +" + (servicesStart - AppData.APP_LAUNCH_TIME) + "ms");
        // Load Settings Config
        long tProp = System.currentTimeMillis();
        // Properties are loaded first, ahead of the instance check and database setup.
        AppProperties.loadSettingsPropertiesFiles();
        LGR.info("[STARTUP-TIMING] AppProperties.loadSettingsPropertiesFiles() took " + (System.currentTimeMillis() - tProp) + "ms");

        // Check If Already Running
        long tInst = System.currentTimeMillis();
        try {
            // A failure here is wrapped and rethrown, so the Task's catch block sends the user to
            // the sign-in screen.
            AnotherInstance.checkIfRunning();
            LGR.info("[STARTUP-TIMING] AnotherInstance.checkIfRunning() took " + (System.currentTimeMillis() - tInst) + "ms");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Initialize DB Connection
        long tDb = System.currentTimeMillis();
        DBCache.getInstance();
        LGR.info("[STARTUP-TIMING] DBCache.getInstance() took " + (System.currentTimeMillis() - tDb) + "ms");

        // Set Logs Level
        long tLog = System.currentTimeMillis();
        // The level name comes from stored settings with "INFO" as the default; log4j's
        // Level.toLevel returns DEBUG for a name it does not recognise.
        Logger.getRootLogger().setLevel(Level.toLevel(AppSettingsDAO.getAppSettings(AppSettingsDAO.AppSettingsKeys.LOGS_TYPE, "INFO")));
        LGR.info("[STARTUP-TIMING] Logger level configuration took " + (System.currentTimeMillis() - tLog) + "ms");

        // Socket Connection Handler
        long tStomp = System.currentTimeMillis();
        new StompConnection();
        StompConnection.getInstance(new NotificationHandlers());
        LGR.info("[STARTUP-TIMING] StompConnection.getInstance() took " + (System.currentTimeMillis() - tStomp) + "ms");

        // Check Keep Me Login and OS date time validation
        long tUser = System.currentTimeMillis();
        // Auto-login needs a saved user with keep-login selected and a false result from
        // checkTimeDifference. Any exception while checking also means sign-in.
        boolean isKeepMeLogin = false;
        try {
            UserModel userModel = UserModel.loadKeepMeLoginUserIfExists();
            LGR.info("[STARTUP-TIMING] UserModel.loadKeepMeLoginUserIfExists() took " + (System.currentTimeMillis() - tUser) + "ms");
            if (userModel != null && userModel.isKeepLoginSelected()) {
                long tApi = System.currentTimeMillis();
                boolean timeDiff = DataModel.getInstance().checkTimeDifference();
                LGR.info("[STARTUP-TIMING] DataModel.checkTimeDifference() API call took " + (System.currentTimeMillis() - tApi) + "ms (result=" + timeDiff + ")");
                // Only a false time-difference result lets the saved session skip sign-in; true
                // leaves isKeepMeLogin false.
                if (!timeDiff) {
                    isKeepMeLogin = true;
                }
            }
        } catch (Exception e) {
            LGR.error("Error checking keep me login status: " + e.getMessage());
            isKeepMeLogin = false;
        }

        LGR.info("[STARTUP-TIMING] initializeStartupServices() completed in " + (System.currentTimeMillis() - servicesStart) + "ms (total since launch: +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms)");
        // Load appropriate screen after services are initialized
        boolean keepLogin = isKeepMeLogin;
        loadSignInOrMainScreen(keepLogin);
    }

    private void loadSignInOrMainScreen(boolean isKeepMeLogin) {
        // Elapsed time covers everything since startTime, including all of the service setup
        // above.
        long elapsedMs = Duration.between(startTime, LocalDateTime.now()).toMillis();
        long waitTimeMs = TimeUnit.SECONDS.toMillis(THREE_SEC);
        long threadSleepWait = waitTimeMs - elapsedMs;
        LGR.info("[STARTUP-TIMING] loadSignInOrMainScreen: elapsed since starter=" + elapsedMs + "ms, THREE_SEC configured wait=" + waitTimeMs + "ms (" + THREE_SEC + "s), calculated sleep required=" + threadSleepWait + "ms");
        // Sleeping only when the result is positive means slow startups are not delayed further.
        if (threadSleepWait > 0) {
            try {
                long sleepStart = System.currentTimeMillis();
                // This sleep runs on the calling thread, which is normally the startup thread, so
                // the FX thread and splash keep running.
                Thread.sleep(threadSleepWait);
                LGR.info("[STARTUP-TIMING] Splash wait sleep completed in " + (System.currentTimeMillis() - sleepStart) + "ms (total since launch: +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms)");
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        long postTime = System.currentTimeMillis();
        LGR.info("[STARTUP-TIMING] Posting screen transition to FX Application Thread at +" + (postTime - AppData.APP_LAUNCH_TIME) + "ms (keepLogin=" + isKeepMeLogin + ")");
        // Ensure UI updates happen on JavaFX Application Thread
        Platform.runLater(() -> {
            long pickupTime = System.currentTimeMillis();
            LGR.info("[STARTUP-TIMING] FX thread received screen transition (UI queue delay: " + (pickupTime - postTime) + "ms, total since launch: +" + (pickupTime - AppData.APP_LAUNCH_TIME) + "ms)");
            // Handed to both screen loaders, so the splash player can be released whichever screen
            // is shown.
            Runnable cleanup = this::releaseMediaOnly;
            if (isKeepMeLogin) {
                AppFunctions.loadScreenAfterSuccessfullySignIn(cleanup);
            } else {
                AppFunctions.loadSignInScreen(cleanup);
            }
        });
    }

    /**
     * Stops and disposes the player, then nulls the field so a second call skips that part. The
     * media view is detached either way. Exceptions are only logged and never reach the caller.
     */
    private void releaseMediaOnly() {
        long releaseStart = System.currentTimeMillis();
        try {
            if (mp != null) {
                mp.stop();
                mp.dispose();
                mp = null;
            }

            if (mediaView != null) {
                mediaView.setMediaPlayer(null);
            }
            LGR.info("[STARTUP-TIMING] releaseMediaOnly() completed in " + (System.currentTimeMillis() - releaseStart) + "ms");
        } catch (Exception e) {
            LGR.error("Error releasing media player resources: " + e.getMessage());
        }
    }
}
