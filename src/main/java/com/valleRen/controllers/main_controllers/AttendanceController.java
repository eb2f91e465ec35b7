/*
 * Runs the attendance screen: clock-in and clock-out, the break button, a ring chart of worked and
 * break time for the active shift, and a seven-day card with rows that expand into a per-day
 * timeline. Clock actions write AttendanceModel rows through AttendanceDAO. refreshListView then
 * re-reads the newest row to enable or disable the buttons and to set the shared
 * AppData.attendanceCurrentUUID and currentAttendanceModel, before updateChart and
 * renderWeekAttendanceCard redraw from the stored rows. Break intervals come from the local
 * today_time_log table and from timesheet logs; they are merged and assigned to a shift date by
 * isBreakForShiftDate. The controller stores itself in AppControllers, so other screens and the
 * static helpers here can reach it, and most widget updates run on the JavaFX application thread.
 */
package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.dao.AttendanceDAO;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.AttendanceModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.UserModel;
import com.valleRen.tracker.WebAppTracking;

import java.io.IOException;
import java.net.URL;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.simple.JSONArray;

public class AttendanceController implements Initializable {

    private final Logger LGR = org.apache.log4j.Logger.getLogger(AttendanceController.class);

    /*****************
     * main panes
     **********************/
    public LocalDateTime lastUpdateat;
    /**
     * Public so other code can reach it. attachRunningModulesIfActive and
     * startBreakFromAttandenceController insert the running tracker and break modules at index 0,
     * which puts them above the attendance content; removeTrackingFxml takes them out again.
     */
    @FXML
    public VBox vBoxCenter;
    /**
     * updateSmallScreenLayout switches its spacing and padding between 12 with (12,20,14,20) on
     * small windows and 16 with (16,20,20,20) on large ones.
     */
    @FXML
    private VBox vBoxAttendanceContent;
    /**
     * initialize gives it a rounded clip, and updateSmallScreenLayout toggles the hero_pane_small
     * style class on it. Several methods return early when it is null, including
     * setupResponsiveLayout.
     */
    @FXML
    private StackPane hero_pane;
    /**
     * These three hero boxes and the legend title below only get spacing or margin changes from
     * updateSmallScreenLayout; their content comes from the FXML.
     */
    @FXML
    private VBox vBoxHeroContent;
    @FXML
    private VBox vBoxHeroGreet;
    @FXML
    private VBox vBoxHeroLegend;
    @FXML
    private Label lbHeroLegTitle;

    /*****************
     * hero pane
     **********************/
    @FXML
    private ImageView ivHand;
    /**
     * initialize fills it once with getGreeting plus a trailing comma and space, so the first name
     * label reads as a continuation of the greeting.
     */
    @FXML
    private Label lbGoodMorning;
    /**
     * Filled with first and last name from the master user details; a missing part becomes an
     * empty string rather than the text null.
     */
    @FXML
    private Label lbFirstName;
    @FXML
    private ImageView ivClock;
    /**
     * updateShiftTimeDisplay writes the shift range here in 12-hour form; it keeps its FXML text
     * when either shift time is null.
     */
    @FXML
    private Label lbShiftTiming;
    @FXML
    private ImageView ivCalendar;
    /**
     * setCurrentDateDetails writes weekday, day number, month name and year, using the company
     * date and the default locale.
     */
    @FXML
    private Label lbCurrnetDateAndMonth;

    /*****************
     * hero ring chart
     **********************/
    @FXML
    private StackPane paneRingChart;
    /**
     * Shows the same worked HH:MM:SS string as lbLegWorked; both are set together in updateChart.
     */
    @FXML
    private Label lbTotalTimeIn;
    @FXML
    private Label lbLegWorked;
    @FXML
    private Label lbLegBreaks;
    /**
     * Holds shift length minus worked time, floored at zero, so it reads 00:00:00 once the worked
     * time reaches the full shift.
     */
    @FXML
    private Label lbLegShortTime;
    /**
     * Counts every attendance row stored for the active attendance date, so clocking out and back
     * in adds one.
     */
    @FXML
    private Label lbLegSessions;
    /**
     * Built in code by setupRingChart, not injected from FXML; renderRingChart draws on it and
     * returns early while it is null.
     */
    private Canvas ringCanvas;

    /*****************
     * hero actions
     **********************/

    @FXML
    private HBox hBoxClockButtons;
    @FXML
    private Button btnClockIn;
    @FXML
    private ImageView ivClockIn;
    @FXML
    private Button btnBreak;
    @FXML
    private ImageView ivBreak;
    @FXML
    private Button btnClockOut;
    @FXML
    private ImageView ivClockOut;



    /**
     * Built by setupClockOutButtonGraphic and set as the clock-out button's graphic, so the icon,
     * label and shortfall badge line up in one row.
     */
    private HBox hbClockOutContent;


    /**
     * Shows either the plain clock-out text or, during the post-clock-in countdown, that text with
     * the remaining seconds in brackets.
     */
    private Label lbClockOutText;


    /**
     * The shortfall pill, such as "1h 30m short". It is hidden and unmanaged whenever it does not
     * apply, so it takes no space in the row.
     */
    private Label lbClockOutBadge;

    /*****************
     * week card
     **********************/
    @FXML
    private ImageView ivWeekCal;
    @FXML
    private ScrollPane scrollWeekRows;

    @FXML
    private VBox vBoxWeekRows;
    /**
     * The six footer labels hold totals over the seven rows built by renderWeekAttendanceCard; the
     * daily average divides only by days that have sessions.
     */
    @FXML
    private Label lbFootDaysPresent;
    @FXML
    private Label lbFootSessions;
    @FXML
    private Label lbFootTotalWorked;
    @FXML
    private Label lbFootBreaks;
    @FXML
    private Label lbFootDailyAvg;
    @FXML
    private Label lbFootLateArrivals;
    @FXML
    private ImageView ivNoteInfo;
    /**
     * Hovering here opens the history popover. setupWeekInfoPopover's delayed hide lets the
     * pointer cross from this box to the popup card without the card closing.
     */
    @FXML
    private HBox paneWeekInfo;
    /**
     * Opens the configured client link in the system browser. Errors are logged and nothing is
     * shown to the user.
     */
    @FXML
    private Hyperlink hlOpenWebApp;

    /*****************
     * loading pane
     **********************/
    @FXML
    private AnchorPane paneLoading;
    /*****************
     * state variables
     **********************/

    private boolean isCountdownRunning = false;
    /**
     * The newest attendance row as resolved by refreshListView. It is null when there are no rows
     * or when the newest open row is too old to count, and it is kept after a clock-out.
     * getActiveAttendanceDate and updateChart read its clock-out to decide whether a session is
     * running.
     */
    private AttendanceModel currentAttendanceModel;
    /**
     * Checked together with currentAttendanceModel in setAttendanceTimerData before the chart is
     * updated.
     */
    private boolean currentDayHaveOneEntry = true;
    /**
     * Static and shared; updateChart writes the worked HH:MM:SS here on each recompute, so
     * anything bound to it follows the same value as the hero labels.
     */
    public static final StringProperty clockInSinceFormattedTime = new SimpleStringProperty("00:00:00");
    /**
     * Written by getTimeInAndTimeout. For overnight shifts it is the date the current shift
     * started on in the local zone; otherwise it is the active attendance date.
     */
    public LocalDate shiftDate;


    /**
     * A fresh single-thread scheduler is created for each clock-in countdown; the tick that ends
     * the countdown shuts it down.
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * Grace hours after the scheduled shift end. refreshListView stops treating an open row as
     * active once more than this many whole hours have passed, and insertTimeIntoLocalDb dates a
     * new clock-in to the next day past that point. Duration.toHours truncates, so with the
     * default 4 and a shift ending at 18:00, 22:59 still counts and 23:00 does not.
     */
    public int relexsetionHoursAfterShiftEnd = 4;
    /**
     * renderWeekAttendanceCard clears and rebuilds every row, so which days are open is kept here
     * by date and re-applied in createDayRow on each render.
     */
    private final Set<LocalDate> expandedDays = new HashSet<>();
    /**
     * The history popover. showCustomInfoPopover builds a new one each time it opens, and returns
     * without building while one is still showing.
     */
    private javafx.stage.Popup customInfoPopup;
    /**
     * A 250 ms delay before the popover hides. Entering either the info box or the card stops it,
     * and leaving either restarts it, so the popup survives the gap between the two.
     */
    private javafx.animation.PauseTransition hidePopupTransition;

    /**
     * updateAttendanceBanner keeps this pane hidden and unmanaged and hands the banner to the main
     * screen controller.
     */
    @FXML
    public HBox paneAttendanceBanner;
    @FXML
    public ImageView ivAttendanceWarn;

    /**
     * Order matters here. Break settings are loaded before anything reads shift times, the
     * controller registers itself before code that looks it up through AppControllers, the buttons
     * are disabled until refreshListView works out the real state, and the click handlers are
     * attached last.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        /*****************
         * init methods
         **********************/

        // Load breaks configuration for the break handler
        BreakHandler.getInstance().setBreaksJSon((JSONArray) UserModel.getInstance().getSelectedCompanyUserDetails().get("userBreaks"));
        // Sets shiftDate from the shift times just loaded; the returned row is not used. It runs
        // again further down after the other setup.
        getTimeInAndTimeout();
        // Called before the first refreshListView, so the week card and chart read the attendance
        // table as it stands after this call.
        AttendanceDAO.deleteOldAttendanceRecords();
        // Static helpers such as getBreakIntervalsForDate and getUsedBreakSeconds look up the
        // active attendance date through this reference.
        AppControllers.AttendanceController = this;

        // Queued on the FX thread; it sets the break button's text and style class from whether a
        // break is running.
        updateBreakButtonUI();

        // disable clock buttons until refreshlist sets proper state
        btnClockIn.setDisable(true);
        btnClockOut.setDisable(true);
        btnBreak.setDisable(true);

        // The icon colours depend on each button's disabled state, so each icon is rebuilt
        // whenever that state flips. For example, once refreshListView enables clock-in, its icon
        // switches from faded white to the enabled colour.
        btnClockIn.disabledProperty().addListener((obs, oldVal, newVal) -> setClockInIcon(!newVal, ThemeHandler.IS_OFFLINE_THEME_ACTIVE));
        btnBreak.disabledProperty().addListener((obs, oldVal, newVal) -> setBreakCofeeIcon(false, ThemeHandler.IS_OFFLINE_THEME_ACTIVE));
        btnClockOut.disabledProperty().addListener((obs, oldVal, newVal) -> setClockOutIcon(false));

        // Clip hero pane to rounded corners
        if (hero_pane != null) {
            // Arc width and height of 40 give corners with a radius of 20 px. Binding the clip's
            // size to the pane keeps the rounding correct as the window resizes.
            javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
            clip.setArcWidth(40);
            clip.setArcHeight(40);
            clip.widthProperty().bind(hero_pane.widthProperty());
            clip.heightProperty().bind(hero_pane.heightProperty());
            hero_pane.setClip(clip);
        }

        // setup the custom canvas ring chart
        setupRingChart();

        // setup the custom clock out button graphic container
        setupClockOutButtonGraphic();

        // set vector icons
        setAllAttendanceSvgs();

        // Called early so the banner state matches the app before the first refresh;
        // refreshListView calls it again at its end.
        updateAttendanceBanner();

        // setup button states and time blocks
        getTimeInAndTimeout();
        // Sets the real enabled state of clock-in, clock-out and break from the newest stored row,
        // replacing the blanket disable above, then redraws the week card and chart.
        refreshListView();

        // Hidden once the first refresh has run, so the attendance content is shown after this
        // point.
        if (paneLoading != null) {
            paneLoading.setVisible(false);
        }

        // attach timer panes if running
        setTrackerAndBreakFxmlIfRunning();
        // setup button event listeners
        setClockInOutButtonEvents();

        // setup dynamic greeting, name, date
        setCurrentDateDetails();
        // The greeting depends on the hour of the company clock; it is set once here and is not
        // refreshed as the day goes on.
        lbGoodMorning.setText(getGreeting() + ", ");
        // The name label keeps its FXML text when there are no master user details.
        if (UserModel.getInstance().getMasterUserDetail() != null) {
            String fName = (String) UserModel.getInstance().getMasterUserDetail().get("first_name");
            String lName = (String) UserModel.getInstance().getMasterUserDetail().get("last_name");
            lbFirstName.setText((fName != null ? fName : "") + " " + (lName != null ? lName : ""));
        }
        // refreshListView has already called this; the second call re-applies visibility and
        // enabled state once the greeting and date setup have run.
        setBreakButtonEvents();
        updateShiftTimeDisplay();

        // attach button click action listeners
        btnClockIn.setOnMouseClicked(event -> {
            LGR.info("Click on Clock in button");
            // Writes a new open row and sets AppData.attendanceCurrentUUID. The refresh that
            // follows then sees an open newest row, disables clock-in and enables clock-out.
            insertTimeIntoLocalDb();
            refreshListView();
            // Disables clock-in again even though the refresh already did, for the case where the
            // refresh decided the new row was stale.
            btnClockIn.setDisable(true);
            setBreakButtonEvents();
            if (AppControllers.MainScreenController != null) {
                // Passing false allows project and course selection now that a session is open.
                AppControllers.MainScreenController.projectAndCourseDisable(false);
            }
            // Clock-out was just enabled by the refresh; this countdown disables it for 30 seconds
            // and shows the remaining seconds on its label.
            setClockOutButtonVisibleTimer();
        });

        btnClockOut.setOnMouseClicked(event -> {
            LGR.info("Click on Clock out button");
            // A running break or tracker needs a confirmation that also stops it; otherwise the
            // clock-out is written at once.
            if (BreakHandler.isBreakOnRunning || AppData.isTrackerOnRunning) {
                checkTrackerOrBreakRunning();
            } else {
                performClockOut();
            }
        });

        // Setup custom week hover popover
        if (paneWeekInfo != null) {
            // Registers the hover handlers once; the popup itself is built each time it is opened.
            setupWeekInfoPopover();
        }

        // Setup open web app redirect link
        if (hlOpenWebApp != null) {
            // Reads the client link when clicked rather than when loaded, so a later change to the
            // property is picked up. A failure is logged and the click does nothing.
            hlOpenWebApp.setOnAction(e -> {
                try {
                    String webUrl = com.valleRen.models.AppPropertiesModel.getInstance().TASK_TRACKER_HUB_CLIENT_LINK;
                    com.valleRen.metaData.AppFunctions.openBrowser(webUrl);
                } catch (Exception ex) {
                    LGR.error("Error opening web app: " + ex.getMessage());
                }
            });
        }

        // Setup responsive layout listeners for small screens
        setupResponsiveLayout();
    }

    /**
     * Re-applies the compact or full hero layout whenever the hosting stage is maximized, restored
     * or resized. The node may not have a scene or window yet when this runs, so listeners are
     * chained from scene to window to stage, and the primary stage is also watched directly. The
     * same stage can end up with several listeners; each one only re-applies the same idempotent
     * layout.
     */
    private void setupResponsiveLayout() {
        if (hero_pane == null) return;

        // Fires when the hero pane is attached to a scene; the window may be set on that scene
        // later, hence the nested window listener.
        hero_pane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                // Waits for the scene to get its window, then hooks the stage's maximized, width
                // and height properties and applies the layout once right away.
                newScene.windowProperty().addListener((obsW, oldWin, newWin) -> {
                    if (newWin instanceof javafx.stage.Stage) {
                        javafx.stage.Stage stage = (javafx.stage.Stage) newWin;
                        stage.maximizedProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(stage));
                        stage.heightProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(stage));
                        stage.widthProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(stage));
                        updateSmallScreenLayout(stage);
                    }
                });
                // Also check immediately if window is already there
                if (newScene.getWindow() instanceof javafx.stage.Stage) {
                    // Covers a scene that already had its window when it was attached, since the
                    // window listener above only fires on later changes.
                    javafx.stage.Stage stage = (javafx.stage.Stage) newScene.getWindow();
                    stage.maximizedProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(stage));
                    stage.heightProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(stage));
                    stage.widthProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(stage));
                    updateSmallScreenLayout(stage);
                }
            }
        });

        // The primary stage is hooked as well, independently of the scene chain, and laid out once
        // immediately.
        if (com.valleRen.metaData.AppData.primaryStage != null) {
            com.valleRen.metaData.AppData.primaryStage.maximizedProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(com.valleRen.metaData.AppData.primaryStage));
            com.valleRen.metaData.AppData.primaryStage.heightProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(com.valleRen.metaData.AppData.primaryStage));
            com.valleRen.metaData.AppData.primaryStage.widthProperty().addListener((o, ov, nv) -> updateSmallScreenLayout(com.valleRen.metaData.AppData.primaryStage));
            updateSmallScreenLayout(com.valleRen.metaData.AppData.primaryStage);
        }
    }

    /**
     * A window counts as small when it is not maximized or is at most 750 px tall. A maximized
     * 1920×1080 window gets the full layout; a maximized window 720 px tall, or any window that is
     * not maximized, gets the compact one.
     */
    private void updateSmallScreenLayout(javafx.stage.Stage stage) {
        if (stage == null || hero_pane == null) return;

        boolean isSmall = !stage.isMaximized() || stage.getHeight() <= 750;

        // The changes are queued on the FX thread; each branch fully sets every value it touches,
        // so repeated calls with the same result leave the layout as it was.
        javafx.application.Platform.runLater(() -> {
            if (isSmall) {
                // Hero Banner
                if (!hero_pane.getStyleClass().contains("hero_pane_small")) {
                    hero_pane.getStyleClass().add("hero_pane_small");
                }

                // Action Buttons
                if (hBoxClockButtons != null && !hBoxClockButtons.getStyleClass().contains("hero_acts_bar_small")) {
                    hBoxClockButtons.getStyleClass().add("hero_acts_bar_small");
                }
                if (btnClockIn != null && !btnClockIn.getStyleClass().contains("btn_hero_small")) {
                    btnClockIn.getStyleClass().add("btn_hero_small");
                }
                if (btnBreak != null && !btnBreak.getStyleClass().contains("btn_hero_small")) {
                    btnBreak.getStyleClass().add("btn_hero_small");
                }
                if (btnClockOut != null && !btnClockOut.getStyleClass().contains("btn_hero_small")) {
                    btnClockOut.getStyleClass().add("btn_hero_small");
                }

                // Layout adjustments
                if (vBoxHeroContent != null) vBoxHeroContent.setSpacing(12);
                // Compact spacings are roughly half of the full layout's values (10 becomes 5, 7
                // becomes 2.5), and the legend title loses its 3 px bottom margin.
                if (vBoxHeroGreet != null) vBoxHeroGreet.setSpacing(5);
                if (vBoxHeroLegend != null) vBoxHeroLegend.setSpacing(2.5);
                if (lbHeroLegTitle != null) {
                    javafx.scene.layout.VBox.setMargin(lbHeroLegTitle, new javafx.geometry.Insets(0, 0, 0, 0));
                }

                if (vBoxAttendanceContent != null) {
                    vBoxAttendanceContent.setSpacing(12);
                    vBoxAttendanceContent.setPadding(new javafx.geometry.Insets(12, 20, 14, 20));
                }
            } else {
                // Restore maximized big layout
                hero_pane.getStyleClass().remove("hero_pane_small");
                if (hBoxClockButtons != null)
                    hBoxClockButtons.getStyleClass().remove("hero_acts_bar_small");
                if (btnClockIn != null) btnClockIn.getStyleClass().remove("btn_hero_small");
                if (btnBreak != null) btnBreak.getStyleClass().remove("btn_hero_small");
                if (btnClockOut != null) btnClockOut.getStyleClass().remove("btn_hero_small");

                if (vBoxHeroContent != null) vBoxHeroContent.setSpacing(17);
                if (vBoxHeroGreet != null) vBoxHeroGreet.setSpacing(10);
                if (vBoxHeroLegend != null) vBoxHeroLegend.setSpacing(7.0);
                if (lbHeroLegTitle != null) {
                    javafx.scene.layout.VBox.setMargin(lbHeroLegTitle, new javafx.geometry.Insets(0, 0, 3, 0));
                }

                if (vBoxAttendanceContent != null) {
                    vBoxAttendanceContent.setSpacing(16);
                    vBoxAttendanceContent.setPadding(new javafx.geometry.Insets(16, 20, 20, 20));
                }
            }
        });
    }

    // ================================================================
    // SHIFT DISPLAY HELPERS
    // ================================================================
    private void updateShiftTimeDisplay() {
        // Shows the shift as two 12-hour times, so a 09:00–18:00 shift reads "09:00 AM – 06:00
        // PM". Nothing changes when either time is missing.
        if (lbShiftTiming != null) {
            java.sql.Time startTime = BreakHandler.getInstance().getShiftStartTime();
            java.sql.Time endTime = BreakHandler.getInstance().getShiftEndTime();
            if (startTime != null && endTime != null) {
                lbShiftTiming.setText(formatShortTime(startTime.toLocalTime()) + " – " + formatShortTime(endTime.toLocalTime()));
            }
        }
    }

    /*****************
     * init and fxml set helpers
     **********************/
    private void setupWeekInfoPopover () {
        // Wires the hover-and-delay behaviour for the week info box. Entering shows the popover
        // and stops any pending hide; leaving starts the 250 ms hide timer.
        if (paneWeekInfo == null) return;

        // The timer hides the popup when it finishes, but only if it is still showing, so a popup
        // already closed by auto-hide or Escape is left alone.
        hidePopupTransition = new javafx.animation.PauseTransition(javafx.util.Duration.millis(250));
        hidePopupTransition.setOnFinished(e -> {
            if (customInfoPopup != null && customInfoPopup.isShowing()) {
                customInfoPopup.hide();
            }
        });

        paneWeekInfo.setOnMouseEntered(e -> {
            if (hidePopupTransition != null) hidePopupTransition.stop();
            showCustomInfoPopover(paneWeekInfo);
        });

        paneWeekInfo.setOnMouseExited(e -> {
            if (hidePopupTransition != null) hidePopupTransition.playFromStart();
        });

        // Consuming the click keeps it from reaching parents such as a week row that toggles on
        // click.
        paneWeekInfo.setOnMouseClicked(e -> e.consume());
    }

    /**
     * Builds and shows the history popover below the anchor. Returns at once if one is already
     * showing, so repeated hover events do not stack popups. Colours come from the theme accent,
     * with hover, pressed and normal button styles computed from it.
     */
    private void showCustomInfoPopover(javafx.scene.Node anchor) {
        if (customInfoPopup != null && customInfoPopup.isShowing()) {
            return;
        }

        // lightBg below uses the theme's light colour when one is set; otherwise it appends 1A to
        // the accent, an alpha of 26/255 (about 10%). That only works when the accent is a
        // six-digit hex string.
        String themeColor = getThemeAccentColor();
        // Subtle light tinted backgrounds extracted from theme colors
        String lightBg = (com.valleRen.metaData.ThemeHandler.THIRD_LIGHT_COLOR != null && !com.valleRen.metaData.ThemeHandler.THIRD_LIGHT_COLOR.isEmpty()) 
                         ? com.valleRen.metaData.ThemeHandler.THIRD_LIGHT_COLOR : (themeColor + "1A");
        String borderTint = themeColor + "40"; // 25% opaque border outline

        customInfoPopup = new javafx.stage.Popup();
        // Auto-hide closes the popup on a click outside, and setHideOnEscape closes it on Escape,
        // in addition to the hover timer.
        customInfoPopup.setAutoHide(true);
        customInfoPopup.setHideOnEscape(true);

        // Build sub-nodes
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(10.0);
        // The inline style fixes the card at 330 px wide with rounded corners and a drop shadow;
        // the clamping further down reserves 350 px for it.
        card.getStyleClass().add("custom_info_popover");
        card.setStyle(
                "-fx-background-color: #ffffff; " +
                "-fx-border-color: #e4e4ef; " +
                "-fx-border-width: 1.5px; " +
                "-fx-border-radius: 14px; " +
                "-fx-background-radius: 14px; " +
                "-fx-padding: 16px 18px 14px 18px; " +
                "-fx-pref-width: 330px; " +
                "-fx-max-width: 330px; " +
                "-fx-effect: dropshadow(gaussian, rgba(30, 28, 72, 0.22), 18, 0, 0, 4);"
        );

        // Hover listeners for keeping popup open when moving over the card
        card.setOnMouseEntered(e -> {
            // Entering the card cancels the hide started when the pointer left the info box;
            // leaving the card starts it again.
            if (hidePopupTransition != null) hidePopupTransition.stop();
        });
        card.setOnMouseExited(e -> {
            if (hidePopupTransition != null) hidePopupTransition.playFromStart();
        });

        // Header row (Icon badge + title)
        javafx.scene.layout.HBox header = new javafx.scene.layout.HBox(8.0);
        header.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // 1. Info Badge Icon
        javafx.scene.layout.StackPane iconBadge = new javafx.scene.layout.StackPane();
        // A 22 px square badge with min and max both fixed, so the header's HBox cannot stretch or
        // squeeze it.
        iconBadge.setStyle(
                "-fx-background-color: " + lightBg + "; " +
                "-fx-background-radius: 6px; " +
                "-fx-min-width: 22px; -fx-min-height: 22px; " +
                "-fx-max-width: 22px; -fx-max-height: 22px;"
        );
        String popupIconPath = "M6.47268 1.63612V0.551758H12.1447V1.63612H6.47268ZM8.76652 13.6892H9.85088V8.0172H8.76652V13.6892ZM9.3087 21.6969C8.11033 21.6969 6.98531 21.4706 5.93362 21.0181C4.88193 20.5656 3.96195 19.9452 3.17369 19.1569C2.38545 18.3687 1.76507 17.4487 1.31255 16.397C0.860041 15.3453 0.633789 14.2203 0.633789 13.0219C0.633789 11.8236 0.860041 10.6985 1.31255 9.64686C1.76507 8.59517 2.38545 7.6752 3.17369 6.88694C3.96195 6.0987 4.88193 5.47831 5.93362 5.02579C6.98531 4.57329 8.11033 4.34703 9.3087 4.34703C10.3597 4.34703 11.3759 4.53471 12.3574 4.91006C13.3389 5.28541 14.2398 5.81647 15.06 6.50324L16.2445 5.31878L17.0119 6.08619L15.8274 7.27064C16.5142 8.09087 17.0452 8.99172 17.4206 9.9732C17.7959 10.9547 17.9836 11.9709 17.9836 13.0219C17.9836 14.2203 17.7574 15.3453 17.3049 16.397C16.8523 17.4487 16.2319 18.3687 15.4437 19.1569C14.6554 19.9452 13.7355 20.5656 12.6838 21.0181C11.6321 21.4706 10.5071 21.6969 9.3087 21.6969ZM9.3087 20.6125C11.4051 20.6125 13.1943 19.8715 14.6763 18.3895C16.1583 16.9076 16.8992 15.1184 16.8992 13.0219C16.8992 10.9255 16.1583 9.13631 14.6763 7.65434C13.1943 6.17238 11.4051 5.4314 9.3087 5.4314C7.21226 5.4314 5.42306 6.17238 3.9411 7.65434C2.45913 9.13631 1.71815 10.9255 1.71815 13.0219C1.71815 15.1184 2.45913 16.9076 3.9411 18.3895C5.42306 19.8715 7.21226 20.6125 9.3087 20.6125Z";
        // SvgCreator renders the path at 13×13 in the accent colour with a transparent stroke; the
        // ImageView below is fitted to the same size.
        javafx.scene.image.Image iconImage = new com.valleRen.metaData.SvgCreator(
                popupIconPath,
                javafx.scene.paint.Color.valueOf(themeColor),
                javafx.scene.paint.Color.TRANSPARENT,
                13.0, 13.0,
                javafx.scene.shape.FillRule.NON_ZERO
        ).getImage();
        javafx.scene.image.ImageView ivBadge = new javafx.scene.image.ImageView(iconImage);
        ivBadge.setFitWidth(13.0);
        ivBadge.setFitHeight(13.0);
        iconBadge.getChildren().add(ivBadge);

        // 2. Title
        javafx.scene.control.Label lbTitle = new javafx.scene.control.Label(Localization.getValue("Attendance History") != null ? Localization.getValue("Attendance History") : "Attendance History");
        // The title falls back to the English key when Localization returns null for it.
        lbTitle.setStyle(
                "-fx-font-family: 'Poppins SemiBold', 'Poppins', sans-serif; " +
                "-fx-font-weight: 600; " +
                "-fx-font-size: 13px; " +
                "-fx-text-fill: #1b1a3d;"
        );
        // Letting the title grow pushes any space in the header to its right, so the badge stays
        // beside the start of the text.
        javafx.scene.layout.HBox.setHgrow(lbTitle, javafx.scene.layout.Priority.ALWAYS);

        header.getChildren().addAll(iconBadge, lbTitle);

        // Body text
        javafx.scene.control.Label lbBody = new javafx.scene.control.Label(Localization.getValue("This client keeps the last 7 days.\nFor earlier attendance, open ValleRen on the web."));
        // With wrapping on, the 330 px card width breaks the two-line body text instead of
        // widening the popup.
        lbBody.setWrapText(true);
        lbBody.setStyle(
                "-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; " +
                "-fx-font-size: 12px; " +
                "-fx-text-fill: #5c5d76; " +
                "-fx-line-spacing: 2px;"
        );

        // Actions Row
        javafx.scene.layout.HBox actions = new javafx.scene.layout.HBox();
        // The actions row takes full width, so the button sits centred under the body text.
        actions.setAlignment(javafx.geometry.Pos.CENTER);
        actions.setMaxWidth(Double.MAX_VALUE);

        // Redirect button ("Open web app ↗")
        javafx.scene.control.Button btnRedirect = new javafx.scene.control.Button("Open web app ↗");
        btnRedirect.setCursor(javafx.scene.Cursor.HAND);

        // Fallback hover colours, used if the accent cannot be parsed as a Color.
        String hoverBg = "#dbeafe";
        String hoverBorder = themeColor;
        String hoverText = themeColor;
        try {
            // The hover background is the accent 75% of the way towards white. For #2892FD that
            // gives red 40+0.75×215=201, green 146+0.75×109=227 and blue 253+0.75×2=254, so
            // #c9e3fe. The hover border and text use Color.darker, which scales brightness to 70%.
            javafx.scene.paint.Color c = javafx.scene.paint.Color.valueOf(themeColor);
            javafx.scene.paint.Color pastel = c.interpolate(javafx.scene.paint.Color.WHITE, 0.75);
            hoverBg = String.format("#%02x%02x%02x",
                    (int)(pastel.getRed() * 255),
                    (int)(pastel.getGreen() * 255),
                    (int)(pastel.getBlue() * 255));
            javafx.scene.paint.Color darker = c.darker();
            hoverBorder = String.format("#%02x%02x%02x",
                    (int)(darker.getRed() * 255),
                    (int)(darker.getGreen() * 255),
                    (int)(darker.getBlue() * 255));
            hoverText = hoverBorder;
        } catch (Exception ignored) {}

        // Font, radius, border width, padding and cursor shared by all three button states; each
        // state appends only its colours, scale and shadow.
        String btnBase = "-fx-font-family: 'Poppins SemiBold', 'Poppins', sans-serif; " +
                         "-fx-font-weight: 600; " +
                         "-fx-font-size: 12px; " +
                         "-fx-border-radius: 10px; " +
                         "-fx-background-radius: 10px; " +
                         "-fx-border-width: 1.5px; " +
                         "-fx-padding: 6px 16px; " +
                         "-fx-cursor: hand;";

        // Normal state: tinted background, accent border and text, scale 1.
        String btnNormalStyle = btnBase +
                " -fx-background-color: " + lightBg + "; " +
                "-fx-border-color: " + themeColor + "; " +
                "-fx-text-fill: " + themeColor + "; " +
                "-fx-scale-x: 1.0; -fx-scale-y: 1.0; " +
                "-fx-effect: dropshadow(gaussian, rgba(40, 146, 253, 0.12), 4, 0, 0, 1.5);";

        // Hover state grows the button by 2.5% and deepens the shadow.
        String btnHoverStyle = btnBase +
                " -fx-background-color: " + hoverBg + "; " +
                "-fx-border-color: " + hoverBorder + "; " +
                "-fx-text-fill: " + hoverText + "; " +
                "-fx-scale-x: 1.025; -fx-scale-y: 1.025; " +
                "-fx-effect: dropshadow(gaussian, rgba(40, 146, 253, 0.28), 7, 0, 0, 2.5);";

        // Pressed state shrinks the button to 98.5% and drops the shadow.
        String btnPressedStyle = btnBase +
                " -fx-background-color: " + hoverBg + "; " +
                "-fx-border-color: " + hoverBorder + "; " +
                "-fx-text-fill: " + hoverText + "; " +
                "-fx-scale-x: 0.985; -fx-scale-y: 0.985;";

        btnRedirect.setStyle(btnNormalStyle);

        btnRedirect.setOnMouseEntered(ev -> btnRedirect.setStyle(btnHoverStyle));
        btnRedirect.setOnMouseExited(ev -> btnRedirect.setStyle(btnNormalStyle));
        btnRedirect.setOnMousePressed(ev -> btnRedirect.setStyle(btnPressedStyle));
        // On release, the hover style is restored only while the pointer is still over the button;
        // otherwise the normal style is.
        btnRedirect.setOnMouseReleased(ev -> {
            if (btnRedirect.isHover()) {
                btnRedirect.setStyle(btnHoverStyle);
            } else {
                btnRedirect.setStyle(btnNormalStyle);
            }
        });
        // The popup is hidden before the browser opens, so it does not stay on screen behind the
        // browser window.
        btnRedirect.setOnAction(ev -> {
            if (customInfoPopup != null) customInfoPopup.hide();
            try {
                String webUrl = com.valleRen.models.AppPropertiesModel.getInstance().TASK_TRACKER_HUB_CLIENT_LINK;
                com.valleRen.metaData.AppFunctions.openBrowser(webUrl);
            } catch (Exception ex) {
                LGR.error("Error opening web app from custom info popover: " + ex.getMessage());
            }
        });

        actions.getChildren().add(btnRedirect);
        card.getChildren().addAll(header, lbBody, actions);
        customInfoPopup.getContent().add(card);

        // Calculate popup anchor position (e.g. left aligned below the icon)
        try {
            // localToScreen returns null when the anchor is not in a showing window; the popup is
            // then not shown.
            javafx.geometry.Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
            if (bounds != null) {
                // Anchor horizontally below/over the icon
                double targetX = bounds.getMinX() - 8;
                // The card's left edge starts 8 px left of the anchor and its top 6 px below it.
                double targetY = bounds.getMaxY() + 6;

                // Ensure popup does not cross left/right scene window boundaries
                if (anchor.getScene() != null && anchor.getScene().getWindow() != null) {
                    javafx.stage.Window window = anchor.getScene().getWindow();
                    // Clamps the left edge between 16 px inside the window and 350 px short of its
                    // right edge (the card width plus margin). For a window at x=100 that is 800
                    // wide, the limits are 116 and 550, so a target of 600 moves to 550.
                    double windowMaxX = window.getX() + window.getWidth() - 350;
                    double windowMinX = window.getX() + 16;

                    if (targetX > windowMaxX) targetX = windowMaxX;
                    if (targetX < windowMinX) targetX = windowMinX;
                }

                customInfoPopup.show(anchor, targetX, targetY);
            }
        } catch (Exception ex) {
            LGR.error("Error showing custom info popover: " + ex.getMessage());
        }
    }

    /**
     * Replaces the chart pane's children with a 124×124 canvas and puts the pane's first existing
     * child (its labels) back on top, so the text is drawn over the ring. Then it draws an empty
     * ring.
     */
    private void setupRingChart() {
        if (paneRingChart == null) return;
        ringCanvas = new Canvas(124, 124);
        javafx.scene.Node labelsNode = paneRingChart.getChildren().isEmpty() ? null : paneRingChart.getChildren().get(0);
        paneRingChart.getChildren().clear();
        paneRingChart.getChildren().add(ringCanvas);
        if (labelsNode != null) {
            paneRingChart.getChildren().add(labelsNode);
        }
        // A shift total of 1 with zero worked and break seconds draws only the background track,
        // with no divide by zero.
        renderRingChart(0, 0, 1);
    }

    /**
     * Thin entry point for updateChart; it draws immediately on the current thread.
     */
    private void updateRingChart(long workedSec, long breaksSec, long shiftTotalSec) {
        renderRingChart(workedSec, breaksSec, shiftTotalSec);
    }

    /**
     * Draws a background track, then the worked arc clockwise from 12 o'clock, then the break arc
     * continuing from where worked ends. Worked is capped at a full circle and breaks at whatever
     * is left. For a 9 h shift (32400 s) with 4.5 h worked and 1 h of breaks, worked covers 180°
     * and breaks 40°, starting at the bottom.
     */
    private void renderRingChart(long workedSec, long breaksSec, long shiftTotalSec) {
        if (ringCanvas == null) return;
        javafx.scene.canvas.GraphicsContext gc = ringCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, 124, 124);

        double cx = 62;
        double cy = 62;
        double radius = 55.5;
        double strokeWidth = 13.0;
        // Floored at 1 so a zero or negative shift length cannot cause a division by zero below.
        double totalSec = Math.max(1.0, shiftTotalSec);

        // 1. Draw background track (faint white rgba translucent)
        gc.setStroke(javafx.scene.paint.Color.valueOf("rgba(255,255,255,0.28)"));
        gc.setLineWidth(strokeWidth);
        gc.setLineCap(javafx.scene.shape.StrokeLineCap.BUTT);
        // A radius of 55.5 plus half the 13 px stroke reaches 62, exactly the canvas half-width,
        // so the ring just fits the 124 px canvas.
        gc.strokeOval(cx - radius, cy - radius, radius * 2, radius * 2);

        double workedDeg = (workedSec / totalSec) * 360.0;
        double breaksDeg = (breaksSec / totalSec) * 360.0;

        double clampedWorked = Math.max(0, Math.min(360.0, workedDeg));
        // Breaks may use only the arc left after worked time. Worked at 350° with breaks at 40°
        // draws just 10° of breaks.
        double clampedBreaks = Math.max(0, Math.min(360.0 - clampedWorked, breaksDeg));

        // 2. Worked segment (pastel emerald green starting at top Noon)
        if (clampedWorked > 0) {
            gc.setStroke(javafx.scene.paint.Color.valueOf("#8fe6be"));
            gc.setLineWidth(strokeWidth);
            gc.setLineCap(javafx.scene.shape.StrokeLineCap.BUTT);
            // A start angle of 90 is 12 o'clock in JavaFX arc coordinates, and the negative extent
            // sweeps clockwise.
            gc.strokeArc(cx - radius, cy - radius, radius * 2, radius * 2, 90.0, -clampedWorked, javafx.scene.shape.ArcType.OPEN);
        }

        // 3. Break segment (amber yellow starting where the green ends)
        if (clampedBreaks > 0) {
            gc.setStroke(javafx.scene.paint.Color.valueOf("#e0b33a"));
            gc.setLineWidth(strokeWidth);
            gc.setLineCap(javafx.scene.shape.StrokeLineCap.BUTT);
            // Starting at 90 minus the worked sweep makes the amber arc pick up exactly where the
            // green one stops.
            gc.strokeArc(cx - radius, cy - radius, radius * 2, radius * 2, 90.0 - clampedWorked, -clampedBreaks, javafx.scene.shape.ArcType.OPEN);
        }
    }

    /**
     * Converts a Color to an upper-case #RRGGBB string. The ENGLISH locale keeps the hex digits
     * ASCII whatever the default locale is.
     */
    private static String toRgbCode(javafx.scene.paint.Color color) {
        return String.format(java.util.Locale.ENGLISH, "#%02X%02X%02X",
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255));
    }

    /**
     * Rebuilds the clock-out button's content as icon, text label and hidden badge in one HBox.
     * Adding ivClockOut here takes it out of its FXML parent, since a JavaFX node has only one
     * parent.
     */
    private void setupClockOutButtonGraphic() {
        if (btnClockOut == null) return;
        hbClockOutContent = new javafx.scene.layout.HBox(8.0);
        hbClockOutContent.setAlignment(Pos.CENTER);

        lbClockOutText = new javafx.scene.control.Label(Localization.getValue("Clock Out"));
        lbClockOutText.getStyleClass().add("btn_hero_clockout_text");

        lbClockOutBadge = new javafx.scene.control.Label();
        lbClockOutBadge.getStyleClass().add("btn_hero_cnt");
        // Hidden and unmanaged, so the badge takes no space until updateClockOutBadge shows it.
        lbClockOutBadge.setVisible(false);
        lbClockOutBadge.setManaged(false);

        if (ivClockOut != null) {
            hbClockOutContent.getChildren().add(ivClockOut);
        }
        hbClockOutContent.getChildren().addAll(lbClockOutText, lbClockOutBadge);

        // The button text is cleared because the graphic now carries the label; otherwise the text
        // would appear twice.
        btnClockOut.setText("");
        btnClockOut.setGraphic(hbClockOutContent);
    }

    /**
     * Shows how far worked time falls short of the shift, only while clocked in and outside the
     * clock-in countdown. Rounds to whole minutes: 5400 s reads "1h 30m short", 61 s rounds up to
     * "2m short", and 30 s shows the minimum "1m short".
     */
    public void updateClockOutBadge(long shortSec) {
        if (lbClockOutText == null || lbClockOutBadge == null) return;
        // During the countdown the label shows seconds left, so the badge stays hidden until the
        // countdown ends and calls updateChart.
        if (isCountdownRunning) {
            lbClockOutBadge.setVisible(false);
            lbClockOutBadge.setManaged(false);
            return;
        }

        boolean isClockedIn = com.valleRen.metaData.AppData.attendanceCurrentUUID != null;
        if (isClockedIn && shortSec > 0) {
            String shortLbl;
            if (shortSec >= 3600) {
                long h = shortSec / 3600;
                long m = (shortSec % 3600) / 60;
                shortLbl = String.format(java.util.Locale.ENGLISH, "%dh %02dm short", h, m);
            } else {
                // Adding 59 before dividing rounds up to whole minutes, and max(1, …) makes any
                // positive shortfall read at least 1m.
                long m = Math.max(1, (shortSec + 59) / 60);
                shortLbl = m + "m short";
            }
            lbClockOutText.setText(Localization.getValue("Clock Out"));
            lbClockOutBadge.setText(shortLbl);
            lbClockOutBadge.setVisible(true);
            lbClockOutBadge.setManaged(true);
        } else {
            lbClockOutText.setText(Localization.getValue("Clock Out"));
            lbClockOutBadge.setVisible(false);
            lbClockOutBadge.setManaged(false);
        }
    }

    /**
     * Keeps clock-out disabled for 30 seconds after a clock-in, showing 30 down to 1 on its label.
     * Ticks run on a background scheduler and each one queues its widget work on the FX thread.
     * The tick after 1 re-enables the button, clears the flag, redraws the chart and shuts down
     * the scheduler.
     */
    private void setClockOutButtonVisibleTimer() {
        btnClockOut.setDisable(true);
        isCountdownRunning = true;
        // A one-element array lets the lambda decrement a value captured from the enclosing
        // method.
        final int[] countdownTime = {30};
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first tick runs at once, then one per second, so the label starts at 30 with no
        // blank second.
        scheduler.scheduleAtFixedRate(() -> {
            Platform.runLater(() -> {
                if (countdownTime[0] > 0) {
                    if (lbClockOutText != null) {
                        lbClockOutText.setText(Localization.getValue("Clock Out") + " (" + countdownTime[0] + ")");
                        if (lbClockOutBadge != null) {
                            lbClockOutBadge.setVisible(false);
                            lbClockOutBadge.setManaged(false);
                        }
                    } else if (AppControllers.AttendanceController != null && AppControllers.AttendanceController.btnClockOut != null) {
                        AppControllers.AttendanceController.btnClockOut.setText(Localization.getValue("Clock Out") + " (" + countdownTime[0] + ")");
                    }
                    // Disabled again on every tick, so a refresh that enables clock-out during the
                    // countdown is overridden within a second.
                    if (btnClockOut != null) btnClockOut.setDisable(true);
                    countdownTime[0]--;
                } else {
                    isCountdownRunning = false;
                    if (AppControllers.AttendanceController != null) {
                        if (AppControllers.AttendanceController.btnClockOut != null) {
                            AppControllers.AttendanceController.btnClockOut.setDisable(false);
                        }
                        // updateChart now runs with isCountdownRunning cleared, so the shortfall
                        // badge can appear again in place of the countdown text.
                        updateChart();
                    }
                    scheduler.shutdown();
                }
            });
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Writes the clock-out time on the current row, then refreshes and forces the buttons into the
     * clocked-out state. The project and course lock follows the company's attendance setting. The
     * refresh clears attendanceCurrentUUID because the newest row now has a clock-out.
     */
    private void performClockOut() {
        // The clock-out time is taken in the server zone, the same zone insertTimeIntoLocalDb uses
        // for clock-in; other methods turn these values into company time with
        // convertUTCDateTimeToCompanyDateTimeObject.
        updateTimeOuttoLocalDb("B", ZonedDateTime.now(TimeZoneUtils.serverZoneId).toLocalDateTime(), AppData.attendanceCurrentUUID);
        refreshListView();
        btnClockIn.setDisable(false);
        btnClockOut.setDisable(true);
        btnBreak.setDisable(true);
        if (lbClockOutText != null) lbClockOutText.setText(Localization.getValue("Clock Out"));
        if (lbClockOutBadge != null) {
            lbClockOutBadge.setVisible(false);
            lbClockOutBadge.setManaged(false);
        }
        if (AppControllers.MainScreenController != null) {
            // Passes true to projectAndCourseDisable when the company allows attendance and false
            // otherwise, matching what refreshListView does when no session is open.
            if (CompanySettings.isAttendanceAllowed()){
                AppControllers.MainScreenController.projectAndCourseDisable(true);
            } else {
                AppControllers.MainScreenController.projectAndCourseDisable(false);
            }

        }
    }

    /**
     * Asks for confirmation before clocking out over a running break or tracker. The break message
     * takes priority when both are running. On Yes, the clock-out is written first, then the break
     * and tracker are stopped, each with a true argument.
     */
    private void checkTrackerOrBreakRunning() {

        SvgCreator svgCreator = new SvgCreator();
        svgCreator.setSvgPath("M6.43264 1.73085V0.646484H12.1047V1.73085H6.43264ZM8.72648 13.784H9.81084V8.11192H8.72648V13.784ZM9.26866 21.7916C8.07029 21.7916 6.94527 21.5653 5.89358 21.1128C4.84189 20.6603 3.92192 20.0399 3.13366 19.2517C2.34541 18.4634 1.72503 17.5434 1.27251 16.4918C0.820002 15.4401 0.59375 14.315 0.59375 13.1167C0.59375 11.9183 0.820002 10.7933 1.27251 9.74159C1.72503 8.6899 2.34541 7.76992 3.13366 6.98166C3.92192 6.19342 4.84189 5.57304 5.89358 5.12052C6.94527 4.66801 8.07029 4.44176 9.26866 4.44176C10.3197 4.44176 11.3359 4.62943 12.3174 5.00479C13.2989 5.38014 14.1997 5.9112 15.02 6.59796L16.2044 5.41351L16.9718 6.18092L15.7874 7.36537C16.4741 8.1856 17.0052 9.08645 17.3805 10.0679C17.7559 11.0494 17.9436 12.0657 17.9436 13.1167C17.9436 14.315 17.7173 15.4401 17.2648 16.4918C16.8123 17.5434 16.1919 18.4634 15.4037 19.2517C14.6154 20.0399 13.6954 20.6603 12.6437 21.1128C11.5921 21.5653 10.467 21.7916 9.26866 21.7916ZM9.26866 20.7072C11.3651 20.7072 13.1543 19.9662 14.6363 18.4843C16.1182 17.0023 16.8592 15.2131 16.8592 13.1167C16.8592 11.0202 16.1182 9.23103 14.6363 7.74907C13.1543 6.2671 11.3651 5.52612 9.26866 5.52612C7.17222 5.52612 5.38302 6.2671 3.90106 7.74907C2.4191 9.23103 1.67811 11.0202 1.67811 13.1167C1.67811 15.2131 2.4191 17.0023 3.90106 18.4843C5.38302 19.9662 7.17222 20.7072 9.26866 20.7072Z");
        // The warning icon uses the theme's secondary colour with a transparent stroke, rendered
        // at 24×24 for the popup.
        svgCreator.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        svgCreator.setStrokeColor(Color.TRANSPARENT);
        svgCreator.setFillRule(FillRule.NON_ZERO);

        List<SvgCreator> list = new ArrayList<>();
        list.add(svgCreator);
        String msg = Localization.getValue("Clocking out will stop your tracker. Do you want to continue?");
        if (BreakHandler.isBreakOnRunning) {
             msg = Localization.getValue("Clocking out will stop your break. Do you want to continue?");
        }
        // The popup arrives asynchronously; the Yes handler is attached only once it exists, and
        // nothing happens if it comes back null.
        ValleRenPop.conformationPopUp(Localization.getValue("Clock Out"), msg, SvgCreator.createImageFromMultipleSVGs(list, 24, 24)).thenAccept(pop -> {
            if (pop != null) {
                pop.btnYes.setOnAction(btnYesEvent -> {
                    // The hide is queued on the FX thread, and the clock-out runs in the same
                    // handler straight after.
                    Platform.runLater(pop::hide);
                    performClockOut();

                    if (BreakHandler.isBreakOnRunning) {
                        if (AppControllers.BREAK_CONTROLLER != null) {
                            AppControllers.BREAK_CONTROLLER.stopBreakTracker(true);
                        }
                    }
                    // Checked after performClockOut, so the tracker is stopped once the clock-out
                    // row has been written.
                    if (AppData.isTrackerOnRunning) {
                        RunningTrackerModuleController.buttonStopTracking(true);
                    }
                });
            }
        });
    }

    /*****************
     * db operation helpers
     **********************/

    public void updateTimeOuttoLocalDb(String type, LocalDateTime clockout, UUID uuidtoUpdate) {
        // Completes an attendance row with a clock-out time and marks it for upload. Returns
        // quietly when the id is null or no such row is found. The JSON in the row's type field is
        // extended rather than replaced, so the clock_in keys written at clock-in are kept.
        if (uuidtoUpdate == null) return;
        AttendanceModel attendanceModel = AttendanceDAO.getAttendanceById(uuidtoUpdate);
        if (attendanceModel == null) return;
        attendanceModel.setId(uuidtoUpdate);
        // The row is loaded fresh by id, so fields changed elsewhere since clock-in are kept and
        // only clock-out, entry time, breaks and type are overwritten.
        attendanceModel.setClockOut(clockout);
        ZonedDateTime utcNow = ZonedDateTime.now(TimeZoneUtils.serverZoneId);
        attendanceModel.setUserEnteredAt(utcNow.toLocalDateTime());
        // An empty or null type starts a new JSON object; otherwise the existing object is parsed
        // and added to.
        JSONObject attendanceData = (attendanceModel.getType() != null && !attendanceModel.getType().isEmpty()) ? new JSONObject(attendanceModel.getType()) : new JSONObject();
        attendanceData.put("clock_out", type);
        attendanceData.put("clock_out_at", utcNow);
        // is_Early is "1" when clocking out before the scheduled shift end for this row's
        // attendance date, and "0" otherwise or if the check fails.
        attendanceData.put("is_Early", checkUserisEarly(attendanceModel.getAttendanceDate()));
        // Break time is stored as HH:MM:SS. getUsedBreakSeconds later reads this value back as a
        // fallback for this date.
        attendanceModel.setBreakTime(formatHms(getUsedBreakSeconds(attendanceModel.getAttendanceDate())));
        attendanceModel.setType(attendanceData.toString());
        // Cleared so the push thread woken below treats the row as not yet uploaded.
        attendanceModel.setPushed(false);
        AttendanceDAO.updateAttendance(attendanceModel);

        if (AppControllers.MainScreenController != null) {
            AppControllers.MainScreenController.awakeDataPushingThread();
        }
    }

    /**
     * Picks the attendance date the screen should show. In order: the open current row's date, the
     * date of the row behind AppData.attendanceCurrentUUID, the newest row when it is dated
     * tomorrow and was clocked in today (or has no clock-in), and finally today's company date.
     * With a 09:00–18:00 shift, a clock-in at 23:00 is more than 4 hours past the end and is dated
     * tomorrow, so this keeps showing tomorrow's date even after clocking out.
     */
    public LocalDate getActiveAttendanceDate() {
        LocalDate calendarToday = TimeZoneUtils.getInstance().getCurrentCompanyDateTime().toLocalDate();
        if (currentAttendanceModel != null
                && currentAttendanceModel.getClockOut() == null
                && currentAttendanceModel.getAttendanceDate() != null) {
            return currentAttendanceModel.getAttendanceDate();
        }
        if (com.valleRen.metaData.AppData.attendanceCurrentUUID != null) {
            AttendanceModel active = AttendanceDAO.getAttendanceById(com.valleRen.metaData.AppData.attendanceCurrentUUID);
            if (active != null && active.getAttendanceDate() != null) {
                return active.getAttendanceDate();
            }
        }
        List<AttendanceModel> attendanceList = AttendanceDAO.getAllAttendances();
        if (attendanceList != null && !attendanceList.isEmpty()) {
            // The first element of getAllAttendances is treated as the newest row, the same
            // assumption refreshListView makes.
            AttendanceModel latest = attendanceList.get(0);
            if (latest != null
                    && latest.getAttendanceDate() != null
                    && latest.getAttendanceDate().isEqual(calendarToday.plusDays(1))) {
                if (latest.getClockIn() == null) {
                    return latest.getAttendanceDate();
                }
                // Clock-in is stored in the server zone; it is converted to company time before
                // its date is compared with today.
                LocalDate clockInDate = TimeZoneUtils.getInstance()
                        .convertUTCDateTimeToCompanyDateTimeObject(latest.getClockIn())
                        .toLocalDate();
                if (clockInDate.isEqual(calendarToday)) {
                    return latest.getAttendanceDate();
                }
            }
        }
        return calendarToday;
    }

    /**
     * Works out from the stored rows whether a session is running, sets the buttons and shared
     * state to match, and redraws the week card and chart. It runs directly on the FX thread or is
     * queued there from any other thread. A failure while reading rows is logged, and the project
     * lock, banner and chart update still run.
     */
    public void refreshListView() {
        Runnable doRefresh = () -> {
            try {
                List<AttendanceModel> attendanceList = AttendanceDAO.getAllAttendances();
                // resolve the active session from the latest attendance record
                if (attendanceList.isEmpty()) {
                    btnClockIn.setDisable(false);
                    btnClockOut.setDisable(true);
                    com.valleRen.metaData.AppData.attendanceCurrentUUID = null;
                    currentAttendanceModel = null;
                } else {
                    AttendanceModel latest = attendanceList.get(0);
                    // An open newest row counts as the running session only if at most
                    // relexsetionHoursAfterShiftEnd whole hours have passed since its scheduled
                    // shift end.
                    if (latest.getClockOut() == null) {
                        LocalDateTime currentCompanyDateTime = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
                        java.time.Duration duration;
                        // For overnight shifts the scheduled end is on the day after the
                        // attendance date. With a 22:00–06:00 shift on date D, the end is D+1
                        // 06:00, so the row stays active until D+1 10:59.
                        if (BreakHandler.isShiftWithinTwoDates()) {
                            LocalDate nextDayDate = latest.getAttendanceDate().plusDays(1);
                            duration = java.time.Duration.between(LocalDateTime.of(nextDayDate, BreakHandler.getInstance().getShiftEndTime().toLocalTime()), currentCompanyDateTime);
                        } else {
                            duration = java.time.Duration.between(LocalDateTime.of(latest.getAttendanceDate(), BreakHandler.getInstance().getShiftEndTime().toLocalTime()), currentCompanyDateTime);
                        }

                        // Whole hours past the end, truncated. With a shift ending at 18:00, 23:30
                        // is 5 hours past and the row is dropped; 22:59 is 4 hours past and it
                        // stays active.
                        if (duration.toHours() > relexsetionHoursAfterShiftEnd) {
                            btnClockIn.setDisable(false);
                            btnClockOut.setDisable(true);
                            currentAttendanceModel = null;
                            com.valleRen.metaData.AppData.attendanceCurrentUUID = null;
                        } else {
                            com.valleRen.metaData.AppData.attendanceCurrentUUID = latest.getId();
                            btnClockIn.setDisable(true);
                            btnClockOut.setDisable(false);
                            currentAttendanceModel = latest;
                        }
                    } else {
                        btnClockIn.setDisable(false);
                        btnClockOut.setDisable(true);
                        com.valleRen.metaData.AppData.attendanceCurrentUUID = null;
                        // After a clock-out the closed row stays as currentAttendanceModel, so
                        // updateChart can still show the day's totals, but the active id is
                        // cleared.
                        currentAttendanceModel = latest;
                    }
                }

                // Uses the active attendance date resolved above, which may be tomorrow after a
                // late-night clock-in.
                LocalDate today = getActiveAttendanceDate();
                List<AttendanceModel> todaySessions = AttendanceDAO.getAttendanceByShiftDateinlist(today);
                boolean hasClockedOutToday = false;
                if (todaySessions != null && !todaySessions.isEmpty()) {
                    for (AttendanceModel s : todaySessions) {
                        if (s.getClockOut() != null) {
                            hasClockedOutToday = true;
                            break;
                        }
                    }
                }
                
                if (btnClockIn != null) {
                    // "Clock In Again" appears only when clock-in is enabled and at least one
                    // session for the active date is already closed; a first clock-in of the day
                    // keeps the plain label.
                    if (hasClockedOutToday && !btnClockIn.isDisabled()) {
                        btnClockIn.setText(Localization.getValue("Clock In Again"));
                    } else {
                        btnClockIn.setText(Localization.getValue("Clock In"));
                    }
                }

                // Break rules depend on the clocked-in state set just above, so the break button
                // is re-evaluated before the week card is rebuilt.
                setBreakButtonEvents();
                renderWeekAttendanceCard();
            } catch (Exception e) {
                LGR.error("Failed to refresh attendance: " + e.getMessage(), e);
            }

            if (AppControllers.MainScreenController != null) {
                if (CompanySettings.isAttendanceAllowed()) {
                    // With attendance enabled, projects and courses are locked while no session is
                    // open; otherwise they are left unlocked.
                    AppControllers.MainScreenController.projectAndCourseDisable(com.valleRen.metaData.AppData.attendanceCurrentUUID == null);
                } else {
                    AppControllers.MainScreenController.projectAndCourseDisable(false);
                }
            }
            updateAttendanceBanner();
            updateChartFromRefresh();
        };
        // Direct execution on the FX thread lets callers such as the clock-in handler rely on the
        // buttons being updated before their next statement.
        if (Platform.isFxApplicationThread()) {
            doRefresh.run();
        } else {
            Platform.runLater(doRefresh);
        }
    }

    /**
     * Separate entry point for the chart update that ends refreshListView; it just calls
     * updateChart.
     */
    private void updateChartFromRefresh() {

        updateChart();
    }

    /*****************
     * db related helpers
     **********************/
    private void insertTimeIntoLocalDb() {
        // Creates a new open attendance row. The random UUID is stored in
        // AppData.attendanceCurrentUUID before the write, so the refresh that follows treats it as
        // current. The attendance date is the current shift's start date, or the next day when the
        // clock-in is more than relexsetionHoursAfterShiftEnd hours past that shift's scheduled
        // end.
        AttendanceModel attendanceModel = new AttendanceModel();
        com.valleRen.metaData.AppData.attendanceCurrentUUID = UUID.randomUUID();
        attendanceModel.setId(com.valleRen.metaData.AppData.attendanceCurrentUUID);

        // Shift boundaries come from the local zone through getshiftDateTimeinandOut, and "now"
        // from the company clock.
        Map<String, LocalDateTime> shiftDateMap = getshiftDateTimeinandOut(TimeZoneUtils.localZoneId);
        LocalDateTime currentCompanyDateTime = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
        java.time.Duration duration;
        if (BreakHandler.isShiftWithinTwoDates()) {
            LocalDate nextDayDate = shiftDateMap.get("shiftIN").toLocalDate().plusDays(1);
            duration = java.time.Duration.between(LocalDateTime.of(nextDayDate, BreakHandler.getInstance().getShiftEndTime().toLocalTime()), currentCompanyDateTime);
        } else {
            duration = java.time.Duration.between(LocalDateTime.of(shiftDateMap.get("shiftIN").toLocalDate(), BreakHandler.getInstance().getShiftEndTime().toLocalTime()), currentCompanyDateTime);
        }

        // With a 09:00–18:00 shift, clocking in at 23:00 gives 5 hours past the end, so the row is
        // dated tomorrow; clocking in at 21:00 gives 3 hours and it keeps today's date.
        if (duration.toHours() > relexsetionHoursAfterShiftEnd) {
            attendanceModel.setAttendanceDate(shiftDateMap.get("shiftIN").toLocalDate().plusDays(1));
        } else {
            attendanceModel.setAttendanceDate(shiftDateMap.get("shiftIN").toLocalDate());
        }

        // Clock-in is stored in the server zone; display code converts it back with
        // convertUTCDateTimeToCompanyDateTimeObject.
        ZonedDateTime utcNow = ZonedDateTime.now(TimeZoneUtils.serverZoneId);
        attendanceModel.setClockIn(utcNow.toLocalDateTime());

        JSONObject attendanceData = new JSONObject();
        // The type column carries JSON: clock_in marks the source as "B", clock_in_at the instant,
        // and is_Late is "1" or "0". updateTimeOuttoLocalDb later adds the clock_out keys to the
        // same object.
        attendanceData.put("clock_in", "B");
        attendanceData.put("clock_in_at", utcNow);
        attendanceData.put("is_Late", checkUserisLate(attendanceModel.getAttendanceDate()));
        attendanceModel.setType(attendanceData.toString());
        AttendanceDAO.insertAttendance(attendanceModel);

        if (AppControllers.MainScreenController != null) {
            AppControllers.MainScreenController.awakeDataPushingThread();
        }
    }

    /**
     * Convenience form that checks lateness against today's local date.
     */
    private String checkUserisLate() {
        return checkUserisLate(null);
    }

    /**
     * Returns "1" when now in the local zone is after the shift start on the given date plus the
     * relaxation allowance, otherwise "0". The relaxation is an HH:MM:SS string and defaults to 15
     * minutes. With a 09:00 start, 09:15 exactly is on time and 09:16 is late. Any failure, such
     * as an unparsable setting, returns "0".
     */
    private String checkUserisLate(LocalDate attendanceDate) {
        try {
            BreakHandler breakHandler = BreakHandler.getInstance();
            LocalTime shiftStartTime = breakHandler.getShiftStartTime().toLocalTime();
            LocalDate targetShiftDate = (attendanceDate != null) ? attendanceDate : LocalDate.now(TimeZoneUtils.localZoneId);
            LocalDateTime shiftTimeIn = LocalDateTime.of(targetShiftDate, shiftStartTime);
            LocalDateTime userTimeIn = ZonedDateTime.now(TimeZoneUtils.localZoneId).toLocalDateTime();
            LocalTime time = LocalTime.parse((CompanySettings.attendanceRelaxationTime != null && !CompanySettings.attendanceRelaxationTime.isEmpty()) ? CompanySettings.attendanceRelaxationTime : "00:15:00");
            // The relaxation time of day is turned into a duration by measuring it from midnight,
            // so "00:15:00" becomes 15 minutes.
            java.time.Duration attendanceRelecsetionTime = java.time.Duration.between(LocalTime.MIDNIGHT, time);
            LocalDateTime allowedTime = shiftTimeIn.plus(attendanceRelecsetionTime);
            return userTimeIn.isAfter(allowedTime) ? "1" : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Convenience form that checks early clock-out against today's local date.
     */
    private String checkUserisEarly() {
        return checkUserisEarly(null);
    }

    /**
     * Returns "1" when now in the local zone is before the scheduled shift end, otherwise "0". For
     * overnight shifts the end is on the day after the attendance date: with a 22:00–06:00 shift
     * on date D, clocking out at D+1 05:30 is early. Any exception returns "0".
     */
    private String checkUserisEarly(LocalDate attendanceDate) {
        try {
            BreakHandler breakHandler = BreakHandler.getInstance();
            LocalTime shiftEndTime = breakHandler.getShiftEndTime().toLocalTime();
            LocalDate targetShiftDate = (attendanceDate != null) ? attendanceDate : LocalDate.now(TimeZoneUtils.localZoneId);
            LocalDateTime shiftTimeout;
            if (BreakHandler.isShiftWithinTwoDates()) {
                shiftTimeout = LocalDateTime.of(targetShiftDate.plusDays(1), shiftEndTime);
            } else {
                shiftTimeout = LocalDateTime.of(targetShiftDate, shiftEndTime);
            }
            LocalDateTime userTimeout = ZonedDateTime.now(TimeZoneUtils.localZoneId).toLocalDateTime();
            return userTimeout.isBefore(shiftTimeout) ? "1" : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    /*****************
     * vector / design helpers
     **********************/
    public static String getThemeAccentColor() {
        // The accent colour falls back from THIRD_COLOR to SECONDARY_COLOR to a fixed blue. The
        // popover, week icons and running-session text all use it, so a theme change reaches them
        // through refreshTheme.
        if (com.valleRen.metaData.ThemeHandler.THIRD_COLOR != null && !com.valleRen.metaData.ThemeHandler.THIRD_COLOR.isEmpty()) {
            return com.valleRen.metaData.ThemeHandler.THIRD_COLOR;
        }
        if (com.valleRen.metaData.ThemeHandler.SECONDARY_COLOR != null && !com.valleRen.metaData.ThemeHandler.SECONDARY_COLOR.isEmpty()) {
            return com.valleRen.metaData.ThemeHandler.SECONDARY_COLOR;
        }
        return "#2892FD";
    }

    /**
     * Re-renders all icons with the new theme, then refreshes state and the chart, in one queued
     * FX task. The button icons are redrawn after setAllAttendanceSvgs so they use the current
     * offline flag rather than the false it passes.
     */
    public void refreshTheme() {
        Platform.runLater(() -> {
            setAllAttendanceSvgs();
            setClockInIcon(true, com.valleRen.metaData.ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
            setBreakCofeeIcon(false, com.valleRen.metaData.ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
            setClockOutIcon(false);
            refreshListView();
            updateChart();
        });
    }

    /**
     * Renders the inline SVG icons with renderWithBatik. Hero icons are white at 75% opacity; week
     * card icons use the accent colour. Any exception is logged and stops the remaining icons from
     * being set, leaving them as they were.
     */
    public void setAllAttendanceSvgs() {
        try {
            String themeColor = getThemeAccentColor();

            // hero pane vectors
            String handSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M9 11V5.6a1.6 1.6 0 0 1 3.2 0V11 M12.2 11V4.7a1.6 1.6 0 0 1 3.2 0V11 M15.4 11V6.5a1.6 1.6 0 0 1 3.2 0V14a6.6 6.6 0 0 1-13.2 0v-2.4a1.6 1.6 0 0 1 3.2 0\" stroke=\"#ffffff\" stroke-opacity=\"0.75\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
            if (ivHand != null) ivHand.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(handSvg, 20, 20));

            String clockSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\" viewBox=\"0 0 24 24\" fill=\"none\"><circle cx=\"12\" cy=\"12\" r=\"8.4\" stroke=\"#ffffff\" stroke-opacity=\"0.75\" stroke-width=\"1.8\"/><path d=\"M12 7.6V12l3 2\" stroke=\"#ffffff\" stroke-opacity=\"0.75\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
            if (ivClock != null) ivClock.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(clockSvg, 20, 20));

            String calSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\" viewBox=\"0 0 24 24\" fill=\"none\"><rect x=\"3.5\" y=\"5\" width=\"17\" height=\"15.5\" rx=\"2\" stroke=\"#ffffff\" stroke-opacity=\"0.75\" stroke-width=\"1.8\"/><path d=\"M3.5 9.5h17M8 3v4M16 3v4\" stroke=\"#ffffff\" stroke-opacity=\"0.75\" stroke-width=\"1.8\" stroke-linecap=\"round\"/></svg>";
            if (ivCalendar != null) ivCalendar.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(calSvg, 20, 20));

            // week card vectors
            String weekCalSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\"><rect x=\"3.5\" y=\"5\" width=\"17\" height=\"15.5\" rx=\"2\" stroke=\"" + themeColor + "\" stroke-width=\"1.8\"/><path d=\"M3.5 9.5h17M8 3v4M16 3v4\" stroke=\"" + themeColor + "\" stroke-width=\"1.8\" stroke-linecap=\"round\"/></svg>";
            if (ivWeekCal != null) ivWeekCal.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(weekCalSvg, 18, 18));

            String infoSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"15\" height=\"15\" viewBox=\"0 0 24 24\" fill=\"none\"><circle cx=\"12\" cy=\"12\" r=\"8.5\" stroke=\"" + themeColor + "\" stroke-width=\"1.9\"/><path d=\"M12 11v5M12 8h.01\" stroke=\"" + themeColor + "\" stroke-width=\"1.9\" stroke-linecap=\"round\"/></svg>";
            if (ivNoteInfo != null) ivNoteInfo.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(infoSvg, 15, 15));

            String warnSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"17\" height=\"17\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M12 4.5l8.5 15H3.5z\" stroke=\"#b5891f\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/><path d=\"M12 10v4M12 16.8h.01\" stroke=\"#b5891f\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
            if (ivAttendanceWarn != null) {
                ivAttendanceWarn.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(warnSvg, 17, 17));
            }

            // The offline flag is passed as false here; refreshTheme and the disabled-state
            // listeners redraw these icons with the real flag.
            setClockInIcon(true, false);
            setBreakCofeeIcon(false, false);
            setClockOutIcon(false);
        } catch (Exception e) {
            LGR.error("Error setting SVGs: " + e.getMessage());
        }
    }

    /**
     * Keeps the local banner hidden and unmanaged and asks the main screen to update its own
     * banner, so only one banner is visible.
     */
    public void updateAttendanceBanner() {
        if (paneAttendanceBanner != null) {
            paneAttendanceBanner.setVisible(false);
            paneAttendanceBanner.setManaged(false);
        }
        if (AppControllers.MainScreenController != null) {
            AppControllers.MainScreenController.updateAttendanceBanner();
        }
    }

    /**
     * Kept as a separate name for the initialize step; it only calls attachRunningModulesIfActive.
     */
    private void setTrackerAndBreakFxmlIfRunning() {
        attachRunningModulesIfActive();
    }

    /**
     * Inserts the running tracker and break modules at the top of vBoxCenter if their flags are
     * set and the nodes exist, without adding either twice. When both are running the break module
     * is inserted second at index 0, so it sits above the tracker.
     */
    public void attachRunningModulesIfActive() {
        if (com.valleRen.metaData.AppData.isTrackerOnRunning && AppControllers.RunningTrackerModuleScreen != null) {
            if (!vBoxCenter.getChildren().contains(AppControllers.RunningTrackerModuleScreen)) {
                vBoxCenter.getChildren().add(0, AppControllers.RunningTrackerModuleScreen);
            }
        }
        if (BreakHandler.isBreakOnRunning && AppControllers.BreakTopModuleScreen != null) {
            if (!vBoxCenter.getChildren().contains(AppControllers.BreakTopModuleScreen)) {
                vBoxCenter.getChildren().add(0, AppControllers.BreakTopModuleScreen);
            }
        }
        updateBreakButtonUI();
    }

    /**
     * Hovering over clock-out redraws its icon in the hover colour; setClockOutIcon still uses
     * faded white while the button is disabled.
     */
    private void setClockInOutButtonEvents() {
        btnClockOut.setOnMouseEntered(event -> setClockOutIcon(true));
        btnClockOut.setOnMouseExited(event -> setClockOutIcon(false));
    }

    /**
     * Builds the date text from the company date with full weekday and month names in the default
     * locale, in the form weekday, day number, month, year.
     */
    public void setCurrentDateDetails() {
        LocalDate currentDate = TimeZoneUtils.getInstance().getCurrentCompanyDateTime().toLocalDate();
        String dayOfWeek = currentDate.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
        int dayOfMonth = currentDate.getDayOfMonth();
        String monthName = currentDate.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault());
        lbCurrnetDateAndMonth.setText(dayOfWeek + " " + dayOfMonth + " " + monthName + " " + currentDate.getYear());
    }

    /**
     * Picks the greeting from the company hour: 05–11 is morning, 12–16 afternoon, and everything
     * else, including 00–04, evening. At 04:30 the greeting is evening.
     */
    public String getGreeting() {
        LocalDateTime date = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
        int hour = date.getHour();
        if (hour >= 5 && hour < 12) return Localization.getValue("Good Morning");
        if (hour >= 12 && hour < 17) return Localization.getValue("Good Afternoon");
        return Localization.getValue("Good Evening");
    }

    /**
     * Handles a click on the break button. Without time tracking it stores a pending "Break"
     * activity and opens the timesheet. Otherwise a click with a click count of 1 either asks to
     * end the running break or opens the start confirmation: the flexible-break popup or the slot
     * popup, depending on the company break type. The second event of a double-click has a count
     * of 2 and is ignored.
     */
    public void btnBreakClicked(MouseEvent actionEvent) {
        if (!CompanySettings.allowTimeTracking()) {
            ActivityModel activityBreak = new ActivityModel();
            activityBreak.setId("Break");
            com.valleRen.metaData.AppData.timeSheetPendingActivity = activityBreak;
            if (AppControllers.MainScreenController != null)
                AppControllers.MainScreenController.onClickedTimeSheetLoad();
            return;
        }
        if (actionEvent.getClickCount() == 1) {
            if (BreakHandler.isBreakOnRunning) {
                BreakHandler.showEndBreakConfirmationDialog();
            } else {
                // The running flag is set explicitly and dailogMsgStatus is set to "start", so the
                // popup that loads next is in start mode.
                BreakHandler.isBreakOnRunning = false;
                BreakHandler.dailogMsgStatus = "start";
                Platform.runLater(() -> {
                    FXMLLoader fxml;
                    if (BreakHandler.getInstance().isFlexibleBreak()) {
                        fxml = new FXMLLoader(getClass().getResource("/views/popups/break_conformation_popUp.fxml"), Localization.getInstance().getSelectedResourceBundle());
                    } else {
                        fxml = new FXMLLoader(getClass().getResource("/views/popups/slots_break_conformation_popUp.fxml"), Localization.getInstance().getSelectedResourceBundle());
                    }
                    Parent root;
                    try {
                        root = fxml.load();
                    } catch (IOException e) {
                        // Inside runLater the IOException cannot be declared, so it is rethrown
                        // unchecked.
                        throw new RuntimeException(e);
                    }
                    root.setNodeOrientation(Localization.getOrientation());
                    ValleRenPop pop = new ValleRenPop(root, false);
                    // Registered as the app's active popup so other code can find and close it.
                    com.valleRen.metaData.AppData.activePopUp = pop;
                    pop.show();
                });
            }
        }
    }

    /**
     * Puts the screen into a running break. Web tracking is stopped, any running modules are
     * removed, the break flag is set, the top break module is inserted above the content and the
     * bottom break FXML is loaded. Then every break button in the app is refreshed. A load failure
     * is rethrown unchecked, leaving the flag already set.
     */
    public void startBreakFromAttandenceController() {
        WebAppTracking.getInstance().stopTracking();
        removeTrackingFxml();
        BreakHandler.isBreakOnRunning = true;
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/main_fxml/running_break_top_module.fxml"), Localization.getInstance().getSelectedResourceBundle());
            Node nodeTracker = fxmlLoader.load();
            if (!vBoxCenter.getChildren().contains(nodeTracker)) {
                vBoxCenter.getChildren().add(0, nodeTracker);
            }

            FXMLLoader fxmlBottom = new FXMLLoader(getClass().getResource("/views/main_fxml/running_break_bottom_screen.fxml"), Localization.getInstance().getSelectedResourceBundle());
            // Only loaded here; the returned node is not added to this view.
            fxmlBottom.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        BreakHandler.updateAllBreakButtons();
    }

    /**
     * Re-applies the break button's visibility, enabled state and handlers from the company's
     * break rules and the clocked-in state. Without time tracking it is enabled only while clocked
     * in. With no breaks configured it is hidden. With flexible breaks it is enabled until the
     * allowance is used up. With slot breaks it starts disabled and BreakHandler enables it at the
     * slot time. The last clocked-out check disables it whatever branch ran.
     */
    public void setBreakButtonEvents() {
        // The button is put back at index 1 if it was removed, keeping it between clock-in and
        // clock-out.
        if (!hBoxClockButtons.getChildren().contains(btnBreak)) {
            hBoxClockButtons.getChildren().add(1, btnBreak);
        }
        btnBreak.setOnMouseEntered(event -> setBreakCofeeIcon(true, false));
        btnBreak.setOnMouseExited(event -> setBreakCofeeIcon(false, false));
        // Handlers are reassigned on every call; setOn* replaces the previous handler, so they do
        // not pile up.
        btnBreak.setOnMouseClicked(this::btnBreakClicked);
        // Without time tracking the button always shows, enabled only while a session is open, and
        // clicking it opens the timesheet.
        if (!CompanySettings.allowTimeTracking()) {
            Platform.runLater(() -> {
                btnBreak.setVisible(true);
                if (com.valleRen.metaData.AppData.attendanceCurrentUUID == null) {
                    btnBreak.setDisable(true);
                } else {
                    btnBreak.setDisable(false);
                }
            });
            updateBreakButtonUI();
            return;
        }
        if (BreakHandler.getInstance().isNoBreak()) {
            Platform.runLater(() -> btnBreak.setVisible(false));
        } else if (BreakHandler.getInstance().isFlexibleBreak()) {
            Platform.runLater(() -> btnBreak.setVisible(true));
            // Once the flexible allowance is used up, the button stays disabled and a timer is set
            // to re-run this method at the next shift start.
            if (!BreakHandler.getInstance().isUserUsedTotalFlexiableBreak()) {
                Platform.runLater(() -> btnBreak.setDisable(false));
            } else {
                Platform.runLater(() -> btnBreak.setDisable(true));
                setShiftStartEventOnFlexableBreak();
            }
        } else {
            Platform.runLater(() -> {
                btnBreak.setVisible(true);
                btnBreak.setDisable(true);
            });
            // While clocked in, BreakHandler enables the button when a break slot starts; while
            // clocked out, any pending slot timer is cancelled.
            if (com.valleRen.metaData.AppData.attendanceCurrentUUID != null) {
                BreakHandler.setButtonVisibleOnSpecificTimeOfBreak(btnBreak);
            } else {
                BreakHandler.cancelEnforceBreakTimer(); // clocked out: no slot start may enable the button
            }
        }
        // Queued after the branch's own runLater calls, so it runs after them and a clocked-out
        // user ends with a disabled button.
        if (com.valleRen.metaData.AppData.attendanceCurrentUUID == null) {
            Platform.runLater(() -> btnBreak.setDisable(true));
        }
        updateBreakButtonUI();
    }

    /**
     * Schedules setBreakButtonEvents to run again at the shift start so the flexible allowance can
     * re-enable the button. A start time of 00:00:00 is combined with tomorrow's date; any other
     * start uses today. Nothing is scheduled when that moment has already passed: with a 09:00
     * start, calling this at 14:00 schedules nothing.
     */
    private void setShiftStartEventOnFlexableBreak() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> setBreakButtonEvents());
            }
        };
        Date combinedDateTime;
        if (BreakHandler.getInstance().getShiftStartTime().equals(Time.valueOf("00:00:00"))) {
            LocalDate localDate = LocalDate.now().plusDays(1);
            // java.util.Date takes years since 1900 and zero-based months
            Date date = new Date(localDate.getYear() - 1900, localDate.getMonthValue() - 1, localDate.getDayOfMonth());
            combinedDateTime = TimeZoneUtils.combineDateAndTime(date, BreakHandler.getInstance().getShiftStartTime());
        } else {
            combinedDateTime = TimeZoneUtils.combineDateAndTime(new Date(), BreakHandler.getInstance().getShiftStartTime());
        }
        if (combinedDateTime.getTime() > new Date().getTime()) {
            Timer timer = new Timer();
            timer.schedule(timerTask, combinedDateTime);
        }
    }

    /**
     * Colours the clock-in icon from the offline flag and the button's disabled state: grey when
     * offline, faded white (stroke opacity 0.42) when disabled, #12402e otherwise. The ImageView
     * also drops to 0.65 opacity while the button is disabled.
     */
    public void setClockInIcon(boolean isWhite, boolean isOffline) {
        String color;
        String strokeOpacity = "1.0";
        if (isOffline) {
            color = "#7E7E7E";
        } else {
            if (btnClockIn != null && btnClockIn.isDisabled()) {
                color = "#ffffff";
                strokeOpacity = "0.42";
            } else {
                color = "#12402e";
            }
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\" viewBox=\"0 0 24 24\" fill=\"none\"><circle cx=\"12\" cy=\"12\" r=\"8.4\" stroke=\"" + color + "\" stroke-opacity=\"" + strokeOpacity + "\" stroke-width=\"1.9\"/><path d=\"M12 7.6V12l3 2\" stroke=\"" + color + "\" stroke-opacity=\"" + strokeOpacity + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
        if (ivClockIn != null) {
            ivClockIn.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(svg, 16, 16));
            ivClockIn.setOpacity((btnClockIn != null && btnClockIn.isDisabled()) ? 0.65 : 1.0);
        }
    }

    /**
     * Colours the clock-out icon: faded white when the button is disabled, white on hover, and
     * #ffc2b8 otherwise. The view opacity drops to 0.65 while disabled.
     */
    public void setClockOutIcon(boolean isHover) {
        String color;
        String strokeOpacity = "1.0";
        if (btnClockOut != null && btnClockOut.isDisabled()) {
            color = "#ffffff";
            strokeOpacity = "0.42";
        } else {
            color = isHover ? "#ffffff" : "#ffc2b8";
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M14 5h5v14h-5 M11 12H3 M6 9l-3 3 3 3\" stroke=\"" + color + "\" stroke-opacity=\"" + strokeOpacity + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
        if (ivClockOut != null) {
            ivClockOut.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(svg, 16, 16));
            ivClockOut.setOpacity((btnClockOut != null && btnClockOut.isDisabled()) ? 0.65 : 1.0);
        }
    }

    /**
     * Colours the coffee icon: grey when offline, #0c4d36 while a break runs, and white otherwise,
     * faded to 0.42 stroke opacity when the button is disabled. Rendering errors are logged, and
     * the opacity is still set.
     */
    public void setBreakCofeeIcon(boolean isHover, boolean isOffline) {
        if (ivBreak == null) return;
        boolean onBreak = BreakHandler.isBreakOnRunning;
        String color;
        String strokeOpacity = "1.0";
        if (isOffline) {
            color = "#7E7E7E";
        } else if (onBreak) {
            color = "#0c4d36";
        } else {
            if (btnBreak != null && btnBreak.isDisabled()) {
                color = "#ffffff";
                strokeOpacity = "0.42";
            } else {
                color = "#ffffff";
            }
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"17\" height=\"17\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M4 8h11v5a4 4 0 0 1-4 4H8a4 4 0 0 1-4-4z\" stroke=\"" + color + "\" stroke-opacity=\"" + strokeOpacity + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/><path d=\"M15 9h3a2 2 0 0 1 0 4h-3\" stroke=\"" + color + "\" stroke-opacity=\"" + strokeOpacity + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/><path d=\"M4 21h12\" stroke=\"" + color + "\" stroke-opacity=\"" + strokeOpacity + "\" stroke-width=\"1.9\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
        try {
            ivBreak.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(svg, 17, 17));
        } catch (Exception e) {
            LGR.error("Error rendering hero break coffee icon: " + e.getMessage());
        }
        ivBreak.setOpacity((btnBreak != null && btnBreak.isDisabled()) ? 0.65 : 1.0);
    }

    /**
     * Switches the break button between "End Break" with the active style class and "Break"
     * without it, then redraws the icon, all in one queued FX task. The contains check stops the
     * class being added twice.
     */
    public void updateBreakButtonUI() {
        Platform.runLater(() -> {
            if (btnBreak == null) return;
            boolean onBreak = BreakHandler.isBreakOnRunning;
            if (onBreak) {
                btnBreak.setText(Localization.getValue("End Break"));
                if (!btnBreak.getStyleClass().contains("btn_hero_break_active")) {
                    btnBreak.getStyleClass().add("btn_hero_break_active");
                }
            } else {
                btnBreak.setText(Localization.getValue("Break"));
                btnBreak.getStyleClass().remove("btn_hero_break_active");
            }
            setBreakCofeeIcon(false, com.valleRen.metaData.ThemeHandler.IS_OFFLINE_THEME_ACTIVE);
        });
    }

    /**
     * Public tick hook that recomputes the chart only while a current row exists and a session is
     * clocked in; otherwise it does nothing.
     */
    public void setAttendanceTimerData() {
        Platform.runLater(() -> {
            if (currentAttendanceModel != null && currentDayHaveOneEntry) {
                if (com.valleRen.metaData.AppData.attendanceCurrentUUID != null) {
                    updateChart();
                }
            }
        });
    }

    /*****************
     * week view structures & rendering
     **********************/
    public static class BreakInterval {
        /**
         * Company-local start and end of one break. The end equals the start when no end was
         * recorded, which gives a duration of 0.
         */
        public LocalDateTime start;
        public LocalDateTime end;
        /**
         * Seconds between start and end. After merging it is recomputed from the merged span, and
         * for a running break it is at least the live timer value.
         */
        public long durationSec;
        public boolean isRunning;

        /**
         * Plain holder; callers are expected to keep durationSec consistent with start and end.
         */
        public BreakInterval(LocalDateTime start, LocalDateTime end, long durationSec, boolean isRunning) {
            this.start = start; this.end = end; this.durationSec = durationSec; this.isRunning = isRunning;
        }
    }

    /**
     * One row of the expanded day timeline, either a session or a break, so both kinds can be
     * sorted together by start time. isSession decides which of attendanceModel and breakInterval
     * is set.
     */
    public static class TimelineEvent {
        public boolean isSession;
        /**
         * Position of the session among the day's sessions sorted by clock-in, counting from 1.
         */
        public int sessionIndex;
        /**
         * Position of the break counting from 1; 0 when the day has a single break, which is then
         * titled just "Break".
         */
        public int breakIndex;
        public LocalDateTime start;
        public LocalDateTime end;
        public long durationSec;
        public boolean isRunning;
        public AttendanceModel attendanceModel;
        public BreakInterval breakInterval;
    }

    /**
     * Parses a stored timestamp string into a LocalDateTime without a zone. A trailing Z is
     * dropped, a space becomes T, and everything from the first dot is cut off, so yyyy-MM-dd
     * HH:mm:ss.SSSZ parses as yyyy-MM-ddTHH:mm:ss. Any other offset suffix makes both parses fail,
     * and the method returns null; blank input also returns null.
     */
    private static LocalDateTime parseDateTimeString(String str) {
        if (str == null || str.trim().isEmpty()) return null;
        String s = str.trim();
        if (s.endsWith("Z") || s.endsWith("z")) {
            s = s.substring(0, s.length() - 1);
        }
        s = s.replace(" ", "T");
        if (s.contains(".")) {
            s = s.substring(0, s.indexOf('.'));
        }
        try {
            return LocalDateTime.parse(s);
        } catch (Exception e) {
            try {
                return LocalDateTime.parse(s, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Decides whether a break starting at startLocal belongs to the given shift date, checking in
     * this order. For the active shift it accepts a start on that date or on today, or within 4
     * hours before the first clock-in to 2 hours after the last clock-out. Overnight shifts accept
     * starts from 2 hours before the scheduled start to 2 hours after the next day's end. Other
     * shifts accept starts within 2 hours of the recorded first-in and last-out span. Anything
     * else must start on the date itself.
     */
    public static boolean isBreakForShiftDate(LocalDateTime startLocal, LocalDateTime endLocal,
                                              LocalDate date,
                                              boolean isActiveShift,
                                              LocalDate calendarToday,
                                              boolean isOvernight,
                                              LocalTime shiftStart, LocalTime shiftEnd,
                                              LocalDateTime shiftFirstIn, LocalDateTime shiftLastOut) {
        if (startLocal == null || date == null) return false;

        // Priority 1: If this is the active shift, allow the active session date OR today and overnight coverage.
        if (isActiveShift) {
            // This lets a running shift claim breaks dated either by the attendance date or by
            // today, such as a post-midnight break during a shift dated the previous day.
            if (startLocal.toLocalDate().isEqual(date) || (calendarToday != null && startLocal.toLocalDate().isEqual(calendarToday))) {
                return true;
            }
            // Alternatively, check if inside the active shift work duration (-4 / +2 hours buffer)
            if (shiftFirstIn != null && shiftLastOut != null) {
                // The wider 4-hour lead allows breaks taken before the first clock-in to be
                // counted for the active shift.
                if (!startLocal.isBefore(shiftFirstIn.minusHours(4)) && !startLocal.isAfter(shiftLastOut.plusHours(2))) {
                    return true;
                }
            }
        }

        // Priority 2: Overnight shift coverage
        if (isOvernight) {
            // With a 22:00–06:00 shift on date D, starts from D 20:00 to D+1 08:00 match.
            // Overnight shifts return here, so the later checks do not run for them.
            LocalDateTime shiftStartDT = LocalDateTime.of(date, shiftStart);
            LocalDateTime shiftEndDT = LocalDateTime.of(date.plusDays(1), shiftEnd);
            return !startLocal.isBefore(shiftStartDT.minusHours(2)) && !startLocal.isAfter(shiftEndDT.plusHours(2));
        }

        // Priority 3: Normal shift coverage
        if (shiftFirstIn != null && shiftLastOut != null && shiftLastOut.isAfter(shiftFirstIn)) {
            if (!startLocal.isBefore(shiftFirstIn.minusHours(2)) && !startLocal.isAfter(shiftLastOut.plusHours(2))) {
                return true;
            }
        }

        // Priority 4: Fall back to date-of-day matching
        return startLocal.toLocalDate().isEqual(date);
    }

    /**
     * Collects the break intervals for one shift date. It reads every break row from the local
     * today_time_log table and the break entries of the timesheets for that date and any nearby
     * dates, keeps those isBreakForShiftDate assigns to the date, and merges overlapping or
     * near-touching pieces. For the active date it adds the running break. Returns an empty list
     * for a null date, and returns whatever was gathered if a query fails.
     */
    public static List<BreakInterval> getBreakIntervalsForDate(LocalDate date) {
        List<BreakInterval> list = new ArrayList<>();
        if (date == null) return list;

        LocalDate calendarToday = TimeZoneUtils.getInstance().getCurrentCompanyDateTime().toLocalDate();
        // Without a registered controller the active date falls back to today, so only today
        // counts as the active shift.
        LocalDate activeDate = AppControllers.AttendanceController != null ? AppControllers.AttendanceController.getActiveAttendanceDate() : calendarToday;
        boolean isActiveShift = date.isEqual(activeDate);

        LocalTime shiftStart = BreakHandler.getInstance().getShiftStartTime().toLocalTime();
        LocalTime shiftEnd = BreakHandler.getInstance().getShiftEndTime().toLocalTime();
        // A shift counts as overnight when its end time is before its start or BreakHandler says
        // it spans two dates.
        boolean isOvernight = shiftEnd.isBefore(shiftStart) || BreakHandler.isShiftWithinTwoDates();

        // Compute session span
        List<AttendanceModel> sessions = AttendanceDAO.getAttendanceByShiftDateinlist(date);
        // First clock-in and last clock-out across the date's sessions, in company time, feeding
        // the span checks in isBreakForShiftDate. Rows that fail to convert are skipped.
        LocalDateTime shiftFirstIn = null;
        LocalDateTime shiftLastOut = null;
        if (sessions != null && !sessions.isEmpty()) {
            for (AttendanceModel s : sessions) {
                if (s.getClockIn() != null) {
                    try {
                        java.time.LocalDateTime cin = TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(s.getClockIn());
                        if (shiftFirstIn == null || cin.isBefore(shiftFirstIn)) shiftFirstIn = cin;
                    } catch (Exception ignored) {}
                }
                if (s.getClockOut() != null) {
                    try {
                        java.time.LocalDateTime cout = TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(s.getClockOut());
                        if (shiftLastOut == null || cout.isAfter(shiftLastOut)) shiftLastOut = cout;
                    } catch (Exception ignored) {}
                }
            }
        }
        // A session counts as running if an active id is set, or if the controller's current row
        // has no clock-out.
        boolean isRunning = com.valleRen.metaData.AppData.attendanceCurrentUUID != null || (AppControllers.AttendanceController != null && AppControllers.AttendanceController.currentAttendanceModel != null && AppControllers.AttendanceController.currentAttendanceModel.getClockOut() == null);
        // For the active shift the span is extended to now when there is no clock-out yet or a
        // session is running, so breaks taken since the last clock-out still match.
        if (isActiveShift && (shiftLastOut == null || isRunning)) {
            shiftLastOut = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
        }

        // Query local database for recorded breaks
        java.sql.Connection connection = null;
        try {
            // The connection is closed in the finally block below on both success and failure.
            connection = com.valleRen.localDB.DBCache.getConnection();
            // Fetches every break row for the user and company sorted by start, with no date
            // filter; assigning rows to dates is done in Java through isBreakForShiftDate.
            String sql = "SELECT start_time, end_time FROM today_time_log WHERE user_id = ? AND company_id = ? AND type = 'B' AND start_time IS NOT NULL ORDER BY start_time ASC";
            java.sql.PreparedStatement ps = connection.prepareStatement(sql);
            ps.setInt(1, com.valleRen.models.UserModel.getInstance().getUserId());
            ps.setInt(2, com.valleRen.models.UserModel.getInstance().getSelectedCompanyId());
            java.sql.ResultSet rs = ps.executeQuery();

            List<BreakInterval> rawChunks = new ArrayList<>();
            while (rs.next()) {
                java.time.LocalDateTime startUtc = null;
                java.time.LocalDateTime endUtc = null;
                try {
                    // Timestamps are read as SQL timestamps first; if the driver refuses, the raw
                    // string is parsed with its space replaced by T.
                    java.sql.Timestamp st = rs.getTimestamp("start_time");
                    if (st != null) startUtc = st.toLocalDateTime();
                } catch (Exception e) {
                    try {
                        String str = rs.getString("start_time");
                        if (str != null && !str.trim().isEmpty()) {
                            startUtc = java.time.LocalDateTime.parse(str.trim().replace(" ", "T"));
                        }
                    } catch (Exception ignored) {}
                }
                try {
                    java.sql.Timestamp et = rs.getTimestamp("end_time");
                    if (et != null) endUtc = et.toLocalDateTime();
                } catch (Exception e) {
                    try {
                        String str = rs.getString("end_time");
                        if (str != null && !str.trim().isEmpty()) {
                            endUtc = java.time.LocalDateTime.parse(str.trim().replace(" ", "T"));
                        }
                    } catch (Exception ignored) {}
                }

                // Rows without a usable start are skipped, because neither the date match nor the
                // duration can be worked out.
                if (startUtc == null) continue;
                LocalDateTime startLocal = TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(startUtc);
                // Stored times are treated as UTC and converted to company time before matching,
                // so the date checks use the company's calendar.
                LocalDateTime endLocal = (endUtc != null) ? TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(endUtc) : startLocal;

                boolean matchesDate = isBreakForShiftDate(startLocal, endLocal, date, isActiveShift, calendarToday, isOvernight, shiftStart, shiftEnd, shiftFirstIn, shiftLastOut);
                if (matchesDate) {
                    // A missing or non-increasing end gives 0 seconds, so the break is still
                    // listed but adds nothing to the totals.
                    long dur = (endLocal != null && endLocal.isAfter(startLocal)) ? java.time.Duration.between(startLocal, endLocal).getSeconds() : 0;
                    rawChunks.add(new BreakInterval(startLocal, endLocal, dur, false));
                }
            }
            rs.close();
            ps.close();

            // Load breaks from timesheet logs
            try {
                // Query dates for the specified date, and/or the adjacent dates for overnight/active/multi-day sessions
                java.util.Set<LocalDate> datesToQuery = new java.util.LinkedHashSet<>();
                // The timesheet is queried for the date itself; overnight shifts also query the
                // day before and after, and an active shift dated away from today also queries
                // today. The LinkedHashSet skips duplicates and keeps the order.
                datesToQuery.add(date);
                if (isOvernight) {
                    datesToQuery.add(date.minusDays(1));
                    datesToQuery.add(date.plusDays(1));
                }
                if (isActiveShift && !date.isEqual(calendarToday)) {
                    datesToQuery.add(calendarToday);
                }

                List<com.valleRen.models.TimeSheetModel> tsList = new ArrayList<>();
                for (LocalDate qDate : datesToQuery) {
                    try {
                        List<com.valleRen.models.TimeSheetModel> fetched = com.valleRen.models.TimeSheetModel.getTimeSheetModel(
                                com.valleRen.models.UserModel.getInstance().getUserId(),
                                com.valleRen.models.UserModel.getInstance().getSelectedCompanyId(),
                                qDate,
                                false
                        );
                        if (fetched != null) {
                            tsList.addAll(fetched);
                        }
                    } catch (Exception ex) {
                        // A failed fetch for one date is logged and the other dates are still
                        // read.
                        Logger.getLogger(AttendanceController.class).error("Error fetching timesheet for date " + qDate + ": " + ex.getMessage());
                    }
                }

                for (com.valleRen.models.TimeSheetModel ts : tsList) {
                    if (ts.getUserTimeSheetLogs() == null) continue;
                    for (Object obj : ts.getUserTimeSheetLogs()) {
                        // Log entries that are not maps are skipped; the pattern binds the map to
                        // json for the key lookups below.
                        if (!(obj instanceof java.util.Map<?, ?> json)) continue;

                        String type = json.get("type") != null ? json.get("type").toString().trim() : "";
                        // Only entries whose type is B, ignoring case and surrounding spaces,
                        // count as breaks.
                        if (!"B".equalsIgnoreCase(type)) continue;

                        String startStr = json.get("start_time") != null ? json.get("start_time").toString().trim() : "";
                        String endStr = json.get("end_time") != null ? json.get("end_time").toString().trim() : "";

                        if (startStr.isEmpty()) continue;

                        java.time.LocalDateTime startUtc = parseDateTimeString(startStr);
                        // A blank end is replaced by the start, giving a zero-length interval
                        // rather than dropping the entry.
                        java.time.LocalDateTime endUtc = !endStr.isEmpty() ? parseDateTimeString(endStr) : startUtc;

                        if (startUtc == null) continue;
                        LocalDateTime startLocal = TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(startUtc);
                        LocalDateTime endLocal = (endUtc != null) ? TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(endUtc) : startLocal;

                        boolean matchesDate = isBreakForShiftDate(startLocal, endLocal, date, isActiveShift, calendarToday, isOvernight, shiftStart, shiftEnd, shiftFirstIn, shiftLastOut);
                        if (matchesDate) {
                            long dur = (endLocal != null && endLocal.isAfter(startLocal)) ? java.time.Duration.between(startLocal, endLocal).getSeconds() : 0;
                            rawChunks.add(new BreakInterval(startLocal, endLocal, dur, false));
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(AttendanceController.class).error("Error fetching timesheet breaks for date: " + ex.getMessage(), ex);
            }

            // Merge overlapping or continuous breaks
            rawChunks.sort(Comparator.comparing(c -> c.start));
            // Merges breaks after sorting by start: a piece that overlaps the previous one or
            // starts within 15 seconds of its end is absorbed into it. The same break read from
            // both sources collapses into one this way. For example, 10:00–10:10 followed by
            // 10:10:12–10:20 has a 12-second gap and becomes 10:00–10:20, 1200 seconds.
            for (BreakInterval chunk : rawChunks) {
                if (list.isEmpty()) {
                    list.add(new BreakInterval(chunk.start, chunk.end, chunk.durationSec, false));
                } else {
                    BreakInterval prev = list.get(list.size() - 1);
                    // The gap is negative when the pieces overlap; such pieces are merged by the
                    // isBefore test as well.
                    long gap = java.time.Duration.between(prev.end, chunk.start).getSeconds();
                    if (gap <= 15 || chunk.start.isBefore(prev.end)) {
                        // Merge
                        if (chunk.end.isAfter(prev.end)) {
                            prev.end = chunk.end;
                            prev.durationSec = java.time.Duration.between(prev.start, prev.end).getSeconds();
                        }
                    } else {
                        list.add(new BreakInterval(chunk.start, chunk.end, chunk.durationSec, false));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(AttendanceController.class).error("Error fetching break intervals: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                try { connection.close(); } catch (Exception ignored) {}
            }
        }

        // Append running break state
        if ((date.isEqual(calendarToday) || isActiveShift) && BreakHandler.isBreakOnRunning) {
            // The running break's start is worked back from now minus the break timer's elapsed
            // time, since the running break has no end row yet.
            LocalDateTime now = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
            long runningSec = BreakScreenController.breakTimerTime != null ? BreakScreenController.breakTimerTime.toSecondOfDay() : 0;
            LocalDateTime runningStart = now.minusSeconds(runningSec);

            if (!list.isEmpty()) {
                BreakInterval last = list.get(list.size() - 1);
                long gap = java.time.Duration.between(last.end, runningStart).getSeconds();
                // A running break starting within 30 seconds of the last stored interval, or
                // overlapping it, extends that interval to now and marks it running instead of
                // adding a second one.
                if (gap <= 30 || runningStart.isBefore(last.end) || runningStart.isEqual(last.end)) {
                    last.end = now;
                    last.isRunning = true;
                    // Keeps the larger of the stored duration and the span up to now, so the shown
                    // total never drops while the break continues.
                    last.durationSec = Math.max(last.durationSec, java.time.Duration.between(last.start, now).getSeconds());
                } else {
                    list.add(new BreakInterval(runningStart, now, runningSec, true));
                }
            } else {
                list.add(new BreakInterval(runningStart, now, runningSec, true));
            }
        }

        return list;
    }

    /**
     * Returns the break seconds used on a date, taking the largest of several sources. While a
     * break is running on today or the active date, it uses the flexible used-time total, or the
     * stored used time plus the live timer for slot breaks. Otherwise it reads the stored used
     * break time. If that gives 0 it tries the largest saved session break time, and finally it
     * takes the max with the merged interval sum. Errors are logged, the amount found so far is
     * returned, and the result is never negative.
     */
    public static long getUsedBreakSeconds(LocalDate date) {
        long sec = 0;
        try {
            LocalDate today = TimeZoneUtils.getInstance().getCurrentCompanyDateTime().toLocalDate();
            LocalDate activeDate = AppControllers.AttendanceController != null ? AppControllers.AttendanceController.getActiveAttendanceDate() : today;
            boolean isToday = date != null && (date.isEqual(today) || date.isEqual(activeDate));

            if (isToday && BreakHandler.isBreakOnRunning) {
                // For flexible breaks the break controller's running total already includes the
                // current break, so no timer value is added.
                if (AppControllers.BREAK_CONTROLLER != null && AppControllers.BREAK_CONTROLLER.totalFlxbUsedTime != null && BreakHandler.getInstance().isFlexibleBreak()) {
                    sec = AppControllers.BREAK_CONTROLLER.totalFlxbUsedTime.toLocalTime().toSecondOfDay();
                } else if (AppControllers.BREAK_CONTROLLER != null && BreakScreenController.breakTimerTime != null) {
                    // For slot breaks the stored used time for the date is read first (falling
                    // back to today's when the active date differs), then the live timer is added.
                    // For example, 20 stored minutes and 5 on the timer give 1500 seconds.
                    Time dbTime = BreakHandler.getUsedFlexialbeBreakTimeWithTimeIn(date);
                    if (dbTime == null && !date.isEqual(today)) {
                        dbTime = BreakHandler.getUsedFlexialbeBreakTimeWithTimeIn(today);
                    }
                    long dbSec = dbTime != null ? dbTime.toLocalTime().toSecondOfDay() : 0;
                    sec = dbSec + BreakScreenController.breakTimerTime.toSecondOfDay();
                }
            } else {
                // With no running break, the stored value for the date is used, falling back to
                // today's value when the active date is not today.
                Time dbTime = BreakHandler.getUsedFlexialbeBreakTimeWithTimeIn(date);
                if (dbTime == null && isToday && !date.isEqual(today)) {
                    dbTime = BreakHandler.getUsedFlexialbeBreakTimeWithTimeIn(today);
                }
                if (dbTime != null) {
                    sec = dbTime.toLocalTime().toSecondOfDay();
                }
            }

            // Check saved AttendanceModel offline metadata fallback
            if (sec == 0 && date != null) {
                // If no other source gave any break time, the largest HH:MM:SS break time saved on
                // the date's sessions is used. Unparsable values are skipped.
                List<AttendanceModel> sessions = AttendanceDAO.getAttendanceByShiftDateinlist(date);
                if (sessions != null) {
                    for (AttendanceModel s : sessions) {
                        if (s.getBreakTime() != null && !s.getBreakTime().trim().isEmpty()) {
                            try {
                                LocalTime bt = LocalTime.parse(s.getBreakTime().trim());
                                long bSec = bt.toSecondOfDay();
                                if (bSec > sec) {
                                    sec = bSec;
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }

            // Also calculate total time from breaks intervals list directly to ensure a perfect ring split sum matching
            if (date != null) {
                // The merged interval sum is taken as a floor, so the ring and legend totals are
                // never smaller than the intervals drawn on the week card.
                List<com.valleRen.controllers.main_controllers.AttendanceController.BreakInterval> intervals = getBreakIntervalsForDate(date);
                if (intervals != null && !intervals.isEmpty()) {
                    long intervalSum = 0;
                    for (com.valleRen.controllers.main_controllers.AttendanceController.BreakInterval b : intervals) {
                        intervalSum += b.durationSec;
                    }
                    sec = Math.max(sec, intervalSum);
                }
            }

        } catch (Exception e) {
            Logger.getLogger(AttendanceController.class).error("Error calculating used break seconds: " + e.getMessage());
        }
        return Math.max(0, sec);
    }

    /**
     * Recomputes the hero chart for the active attendance date. The session span runs from the
     * earliest clock-in to the last clock-out, or to now while a session runs, and worked time is
     * that span minus breaks. Shortfall is shift length minus worked time. For example, 09:00 to
     * 17:30 with 1 h of breaks on a 9 h shift gives 7:30 worked and 1:30 short. The result updates
     * the labels, the shared property, the ring and the clock-out badge.
     */
    public void updateChart() {
        LocalDate today = getActiveAttendanceDate();
        List<AttendanceModel> todaySessions = AttendanceDAO.getAttendanceByShiftDateinlist(today);

        long sessionTotalSec = 0;
        int sessionCount = 0;

        LocalTime shiftStart = BreakHandler.getInstance().getShiftStartTime().toLocalTime();
        LocalTime shiftEnd = BreakHandler.getInstance().getShiftEndTime().toLocalTime();
        // Shift length wraps past midnight: 22:00–06:00 gives −57600 + 86400 = 28800 seconds. A
        // zero length is floored to 1 so the ring can divide by it.
        long shiftTotalSec = java.time.Duration.between(shiftStart, shiftEnd).getSeconds();
        if (shiftTotalSec < 0) shiftTotalSec += (24 * 3600);
        shiftTotalSec = Math.max(1, shiftTotalSec);

        if (todaySessions != null && !todaySessions.isEmpty()) {
            List<AttendanceModel> sorted = new ArrayList<>(todaySessions);
            // Sessions are sorted by clock-in so the first and last elements give the day's
            // bounds. Gaps between sessions count as worked time.
            sorted.sort(Comparator.comparing(AttendanceModel::getClockIn));
            sessionCount = sorted.size();
            LocalDateTime now = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
            AttendanceModel firstSession = sorted.get(0);
            AttendanceModel lastSession = sorted.get(sorted.size() - 1);
            LocalDateTime firstIn = TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(firstSession.getClockIn());
            // Running is decided by the current row, not by the last sorted session; a closed day
            // with an open last session still ends at now through the fallback.
            boolean isRunning = currentAttendanceModel != null && currentAttendanceModel.getClockOut() == null;
            LocalDateTime end = isRunning ? now :
                    ((lastSession.getClockOut() != null) ? TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(lastSession.getClockOut()) : now);
            if (end.isAfter(firstIn)) {
                sessionTotalSec = java.time.Duration.between(firstIn, end).getSeconds();
            }
        }

        long breaksSec = getUsedBreakSeconds(today);
        // Floored at zero so breaks longer than the span cannot produce negative worked time.
        long workedSec = Math.max(0, sessionTotalSec - breaksSec);
        long shortSec = Math.max(0, shiftTotalSec - workedSec);

        String workedFormatted = formatHms(workedSec);
        String breaksFormatted = formatHms(breaksSec);
        String shortFormatted = formatHms(shortSec);

        // Published before the labels are set, so any binding on the property shows the same value
        // as the hero labels.
        clockInSinceFormattedTime.set(workedFormatted);

        if (lbTotalTimeIn != null) lbTotalTimeIn.setText(workedFormatted);
        if (lbLegWorked != null) lbLegWorked.setText(workedFormatted);
        if (lbLegBreaks != null) lbLegBreaks.setText(breaksFormatted);
        if (lbLegShortTime != null) lbLegShortTime.setText(shortFormatted);
        if (lbLegSessions != null) lbLegSessions.setText(String.valueOf(sessionCount));

        updateRingChart(workedSec, breaksSec, shiftTotalSec);
        updateClockOutBadge(shortSec);
    }

    /**
     * Formats seconds as HH:MM:SS with hours not wrapped at 24: 90061 seconds gives "25:01:01".
     * The ENGLISH locale keeps the digits ASCII.
     */
    private static String formatHms(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(java.util.Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Twelve-hour hours and minutes with an English AM/PM marker; null gives an empty string.
     */
    private static String formatShortTime(LocalTime time) {
        if (time == null) return "";
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.ENGLISH);
        return time.format(fmt);
    }

    /**
     * As formatShortTime but with seconds, for the timeline rows.
     */
    private static String formatFullTime(LocalTime time) {
        if (time == null) return "";
        java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("hh:mm:ss a", java.util.Locale.ENGLISH);
        return time.format(fmt);
    }

    /**
     * Uses the company's configured date format, falling back to ISO yyyy-MM-dd when formatting
     * fails or returns blank.
     */
    private String formatDaySubDate(LocalDate date) {
        if (date == null) return "";
        try {
            String formatted = TimeZoneUtils.getInstance().formatCompanyDate(date);
            if (formatted != null && !formatted.trim().isEmpty()) {
                return formatted;
            }
        } catch (Exception ex) {
            LGR.error("Error formatting company date for attendance day: " + ex.getMessage());
        }
        return date.toString();
    }

    /**
     * Rebuilds the seven-day card, from the active attendance date back six days. For each day it
     * gathers sessions, work span, breaks, worked time, late flag and a status tag into a DayData,
     * builds its row, and adds up the footer totals. Rows are cleared first, and expansion state
     * comes back through expandedDays.
     */
    private void renderWeekAttendanceCard() {
        if (vBoxWeekRows == null) return;
        vBoxWeekRows.setFillWidth(true);
        vBoxWeekRows.getChildren().clear();

        LocalDate today = getActiveAttendanceDate();
        LocalTime shiftStart = BreakHandler.getInstance().getShiftStartTime().toLocalTime();
        LocalTime shiftEnd = BreakHandler.getInstance().getShiftEndTime().toLocalTime();

        List<LocalDate> days = new ArrayList<>();
        // Index 0 is the active date, so the newest day is at the top of the card.
        for (int i = 0; i < 7; i++) {
            days.add(today.minusDays(i));
        }

        int presentCount = 0;
        int totalSessions = 0;
        long totalWorkedSec = 0;
        long totalBreaksSec = 0;
        int lateArrivals = 0;

        for (LocalDate date : days) {
            boolean isToday = date.isEqual(today);
            // Weekly-off only changes the tag and placeholder text when a day has no sessions; a
            // day with sessions is tagged from its hours.
            boolean isWeeklyOff = CompanySettings.isWeeklyOff(date);

            List<AttendanceModel> daySessions = AttendanceDAO.getAttendanceByShiftDateinlist(date);
            List<AttendanceModel> sorted = new ArrayList<>();
            if (daySessions != null && !daySessions.isEmpty()) {
                sorted.addAll(daySessions);
                sorted.sort(Comparator.comparing(AttendanceModel::getClockIn));
            }

            DayData dayData = new DayData();
            dayData.date = date;
            dayData.isToday = isToday;
            dayData.isOff = isWeeklyOff;
            // Weekday abbreviations are always in English here, unlike the hero date, which
            // follows the default locale.
            dayData.dayLabel = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " " + date.getDayOfMonth();
            if (isToday) dayData.dayLabel += " · Today";

            // Any stored session, open or closed, makes a day count as present.
            if (!sorted.isEmpty()) {
                presentCount++;
                totalSessions += sorted.size();
                dayData.hasSessions = true;
                dayData.sessions = sorted;

                // Worked seconds calculation
                long sessionTotalSec = 0;
                LocalDateTime now = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
                AttendanceModel firstSession = sorted.get(0);
                AttendanceModel lastSession = sorted.get(sorted.size() - 1);

                LocalDateTime firstIn = TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(firstSession.getClockIn());
                // An open last session ends at now on the active date and has no end on past days,
                // so a past open day counts 0 span unless an earlier session closed… in fact the
                // last-out stays null and the span is left at 0.
                LocalDateTime lastOut = lastSession.getClockOut() != null ? TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(lastSession.getClockOut()) : (isToday ? now : null);
                dayData.firstIn = firstIn.toLocalTime();
                dayData.firstInDateTime = firstIn;
                dayData.lastOut = lastSession.getClockOut() != null ? lastOut.toLocalTime() : null;
                dayData.isOpen = lastSession.getClockOut() == null;

                if (lastOut != null && lastOut.isAfter(firstIn)) {
                    sessionTotalSec = java.time.Duration.between(firstIn, lastOut).getSeconds();
                }

                // Interval list and break total are computed separately; the total is then raised
                // to at least the interval sum so the row and timeline agree.
                dayData.breakIntervals = getBreakIntervalsForDate(date);
                dayData.breaksSec = getUsedBreakSeconds(date);
                if (dayData.breaksSec == 0 && dayData.breakIntervals != null && !dayData.breakIntervals.isEmpty()) {
                    long sum = 0;
                    for (BreakInterval b : dayData.breakIntervals) {
                        sum += b.durationSec;
                    }
                    dayData.breaksSec = sum;
                } else if (dayData.breakIntervals != null && !dayData.breakIntervals.isEmpty()) {
                    long sum = 0;
                    for (BreakInterval b : dayData.breakIntervals) {
                        sum += b.durationSec;
                    }
                    dayData.breaksSec = Math.max(dayData.breaksSec, sum);
                }
                // Worked time is the span from first clock-in to last clock-out minus breaks,
                // floored at zero.
                dayData.workedSec = Math.max(0, sessionTotalSec - dayData.breaksSec);

                totalWorkedSec += dayData.workedSec;
                totalBreaksSec += dayData.breaksSec;

                // Status tag and Late check
                java.time.Duration relaxation = java.time.Duration.ofMinutes(15);
                // The relaxation setting overrides the 15-minute default when it parses; a bad
                // value leaves the default.
                try {
                    if (CompanySettings.attendanceRelaxationTime != null && !CompanySettings.attendanceRelaxationTime.isEmpty()) {
                        LocalTime relTime = LocalTime.parse(CompanySettings.attendanceRelaxationTime);
                        relaxation = java.time.Duration.between(LocalTime.MIDNIGHT, relTime);
                    }
                } catch (Exception ignored) {}

                // Late means the first clock-in came after the shift start on that date plus the
                // allowance. With 09:00 and 15 minutes, a first clock-in at 09:20 is late.
                LocalDateTime scheduledShiftStart = LocalDateTime.of(date, shiftStart);
                LocalDateTime allowedStart = scheduledShiftStart.plus(relaxation);

                boolean isLate = false;
                if (dayData.firstInDateTime != null) {
                    isLate = dayData.firstInDateTime.isAfter(allowedStart);
                } else if (dayData.firstIn != null) {
                    isLate = dayData.firstIn.isAfter(shiftStart.plusMinutes(15));
                }

                if (isLate) lateArrivals++;

                // Shift length wraps past midnight the same way updateChart computes it.
                long shiftLengthSec = java.time.Duration.between(shiftStart, shiftEnd).getSeconds();
                if (shiftLengthSec < 0) shiftLengthSec += (24 * 3600);

                // The running day shows Late or On shift. Any other day with sessions is Short
                // time if it worked less than the shift length, even when also late, and otherwise
                // Late or On shift. A closed day with 7 h worked on a 9 h shift is Short time.
                if (dayData.isOpen && isToday) {
                    dayData.statusTag = isLate ? "Late" : "On shift";
                    dayData.tagClass = isLate ? "tag_late" : "tag_ok";
                } else {
                    if (dayData.workedSec < (shiftLengthSec)) {
                        dayData.statusTag = "Short time";
                        dayData.tagClass = "tag_short";
                    } else {
                        if (isLate) {
                            dayData.statusTag = "Late";
                            dayData.tagClass = "tag_late";
                        } else {
                            dayData.statusTag = "On shift";
                            dayData.tagClass = "tag_ok";
                        }
                    }
                }
            } else {
                // Days without sessions get Weekly off, Not marked for the active date, or Absent,
                // each with matching text shown in the track area.
                if (isWeeklyOff) {
                    dayData.statusTag = "Weekly off";
                    dayData.tagClass = "tag_off";
                    dayData.trackOffText = "Weekly off";
                } else if (isToday) {
                    dayData.statusTag = "Not marked";
                    dayData.tagClass = "tag_abs";
                    dayData.trackOffText = "Awaiting clock in";
                } else {
                    dayData.statusTag = "Absent";
                    dayData.tagClass = "tag_abs";
                    dayData.trackOffText = "No attendance recorded";
                }
            }

            // The row is built from DayData plus the shift times so the track can draw the
            // scheduled band.
            Node dayRowNode = createDayRow(dayData, shiftStart, shiftEnd);
            vBoxWeekRows.getChildren().add(dayRowNode);
        }

        // Update footer metric labels
        if (lbFootDaysPresent != null) lbFootDaysPresent.setText(presentCount + " of 7");
        if (lbFootSessions != null) lbFootSessions.setText(String.valueOf(totalSessions));
        if (lbFootTotalWorked != null) lbFootTotalWorked.setText(formatHms(totalWorkedSec));
        if (lbFootBreaks != null) lbFootBreaks.setText(formatHms(totalBreaksSec));

        // The average covers present days only: 24 hours worked over 3 present days gives
        // 08:00:00, and no present days gives zero.
        long avgSec = presentCount > 0 ? (totalWorkedSec / presentCount) : 0;
        if (lbFootDailyAvg != null) lbFootDailyAvg.setText(formatHms(avgSec));
        if (lbFootLateArrivals != null) lbFootLateArrivals.setText(String.valueOf(lateArrivals));
    }

    /**
     * Builds one week row: day label and sub-text, the work track, the time range, worked time
     * with a status pill, and a chevron. The timeline detail sits underneath. The main row is
     * fixed at 46 px high and the columns have fixed widths so rows line up. Days with sessions
     * toggle the timeline on click and record the choice in expandedDays.
     */
    private Node createDayRow(DayData data, LocalTime shiftStart, LocalTime shiftEnd) {
        javafx.scene.layout.VBox rowWrapper = new javafx.scene.layout.VBox();
        rowWrapper.getStyleClass().add("wk_row_wrapper");

        // Main Row (HBox)
        javafx.scene.layout.HBox mainRow = new javafx.scene.layout.HBox();
        mainRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        mainRow.setSpacing(10.0);
        mainRow.getStyleClass().add("wk_row");
        mainRow.setMinHeight(46.0);
        mainRow.setPrefHeight(46.0);
        mainRow.setMaxHeight(46.0);

        // Col 1: Day name & date
        javafx.scene.layout.VBox dayCol = new javafx.scene.layout.VBox();
        dayCol.setMinWidth(108.0);
        dayCol.setPrefWidth(108.0);
        dayCol.setMaxWidth(108.0);
        dayCol.setSpacing(1.0);

        javafx.scene.control.Label lbDayTitle = new javafx.scene.control.Label(data.dayLabel);
        lbDayTitle.getStyleClass().add("wk_day_title");

        // Days with sessions show their count ("1 session", "2 sessions"); other days show the
        // formatted date.
        String subText = data.hasSessions ? (data.sessions.size() + (data.sessions.size() > 1 ? " sessions" : " session")) : formatDaySubDate(data.date);
        javafx.scene.control.Label lbDaySub = new javafx.scene.control.Label(subText);
        lbDaySub.getStyleClass().add("wk_day_sub");

        dayCol.getChildren().addAll(lbDayTitle, lbDaySub);

        // Col 2: Work track visuals
        Pane trackPane = createTrackVisual(data, shiftStart, shiftEnd);
        javafx.scene.layout.HBox.setHgrow(trackPane, javafx.scene.layout.Priority.ALWAYS);

        // Col 3: Time range (in - out) — TextFlow ensures long strings don't shift spacing
        javafx.scene.text.TextFlow timeRangeFlow = new javafx.scene.text.TextFlow();
        timeRangeFlow.setMinWidth(160.0);
        timeRangeFlow.setPrefWidth(160.0);
        timeRangeFlow.setMaxWidth(160.0);
        timeRangeFlow.setTextAlignment(javafx.scene.text.TextAlignment.RIGHT);

        if (data.hasSessions) {
            String firstInStr = formatShortTime(data.firstIn);
            // An open session on a past day shows its start time followed by "missing out" in red.
            if (data.isOpen && !data.isToday) {
                // Missed out
                javafx.scene.text.Text tPrefix = new javafx.scene.text.Text(firstInStr + " – ");
                tPrefix.setFill(Color.valueOf("#3a3b55"));
                tPrefix.getStyleClass().add("wk_time_range_text");
                javafx.scene.text.Text tMiss = new javafx.scene.text.Text("missing out");
                tMiss.setFill(Color.valueOf("#a5342b"));
                tMiss.getStyleClass().add("wk_miss_text");
                timeRangeFlow.getChildren().addAll(tPrefix, tMiss);
            } else if (data.isOpen && data.isToday) {
                // Running active session
                javafx.scene.text.Text tRunning = new javafx.scene.text.Text(firstInStr + " – running");
                String themeColor = getThemeAccentColor();
                tRunning.setFill(Color.valueOf(themeColor));
                tRunning.getStyleClass().add("wk_time_range_text");
                timeRangeFlow.getChildren().add(tRunning);
            } else {
                // Normal time range
                javafx.scene.text.Text tNormal = new javafx.scene.text.Text(firstInStr + " – " + formatShortTime(data.lastOut));
                tNormal.setFill(Color.valueOf("#3a3b55"));
                tNormal.getStyleClass().add("wk_time_range_text");
                timeRangeFlow.getChildren().add(tNormal);
            }
        } else {
            javafx.scene.text.Text tDash = new javafx.scene.text.Text("—");
            tDash.setFill(Color.valueOf("#8a95a2"));
            tDash.getStyleClass().add("wk_time_range_dash_text");
            timeRangeFlow.getChildren().add(tDash);
        }

        // Col 4: Worked duration, status tag pill
        javafx.scene.layout.VBox workedCol = new javafx.scene.layout.VBox();
        workedCol.setMinWidth(96.0);
        workedCol.setPrefWidth(96.0);
        workedCol.setMaxWidth(96.0);
        workedCol.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        workedCol.setSpacing(-1.0);
        workedCol.setPadding(new javafx.geometry.Insets(4.5, 0, 4.5, 0));

        javafx.scene.control.Label lbWorked = new javafx.scene.control.Label(data.hasSessions ? formatHms(data.workedSec) : "—");
        if (data.hasSessions) {
            lbWorked.getStyleClass().add("wk_worked_val");
        } else {
            lbWorked.getStyleClass().add("wk_dash_val");
        }

        // The status tag is used as a localization key, so each fixed tag string needs a matching
        // entry.
        javafx.scene.control.Label lbTag = new javafx.scene.control.Label(Localization.getValue(data.statusTag));

        // Prevent squeezing and ensure pill size is maintained tightly fitting content
        lbTag.setMinSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        // Min and max tied to the preferred size keep the pill exactly as wide as its text inside
        // the 96 px column.
        lbTag.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);

        lbTag.getStyleClass().addAll("tag_pill", data.tagClass);

        workedCol.getChildren().addAll(lbWorked, lbTag);

        // Col 5: Chevron Toggle
        javafx.scene.layout.StackPane chevPane = new javafx.scene.layout.StackPane();
        chevPane.setMinWidth(14.0);
        chevPane.setPrefWidth(14.0);
        chevPane.setMaxWidth(14.0);
        chevPane.setAlignment(javafx.geometry.Pos.CENTER);

        javafx.scene.image.ImageView ivChev = new javafx.scene.image.ImageView();
        ivChev.setFitWidth(13.0);
        ivChev.setFitHeight(13.0);
        ivChev.setPickOnBounds(true);
        ivChev.setPreserveRatio(true);

        // The chevron is shown only for days with sessions, matching the rows that can expand.
        if (data.hasSessions) {
            String chevSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"13\" height=\"13\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M6 9l6 6 6-6\" stroke=\"#64657f\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
            ivChev.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(chevSvg, 13, 13));
            chevPane.getChildren().add(ivChev);
        }

        mainRow.getChildren().addAll(dayCol, trackPane, timeRangeFlow, workedCol, chevPane);

        // Timeline Detail VBox
        VBox timelineBox = createTimelineDetail(data);

        // Restores the expanded state saved by date, so a rebuild keeps the row open; an open row
        // lifts its 46 px height cap.
        boolean isExpanded = expandedDays.contains(data.date);
        timelineBox.setVisible(isExpanded);
        timelineBox.setManaged(isExpanded);

        if (isExpanded) {
            mainRow.getStyleClass().add("wk_row_expanded");
            ivChev.setRotate(180.0);
            rowWrapper.setMinHeight(46.0);
            rowWrapper.setPrefHeight(javafx.scene.layout.Region.USE_COMPUTED_SIZE);
            rowWrapper.setMaxHeight(Double.MAX_VALUE);
        } else {
            rowWrapper.setMinHeight(46.0);
            rowWrapper.setPrefHeight(46.0);
            rowWrapper.setMaxHeight(46.0);
        }

        // Click toggles expansion
        if (data.hasSessions) {
            mainRow.setCursor(javafx.scene.Cursor.HAND);
            // Each click flips the day's membership in expandedDays and shows or hides the
            // timeline, letting the wrapper grow or locking it back to 46 px.
            mainRow.setOnMouseClicked(e -> {
                boolean nowExp = !expandedDays.contains(data.date);
                if (nowExp) {
                    expandedDays.add(data.date);
                    timelineBox.setVisible(true);
                    timelineBox.setManaged(true);
                    rowWrapper.setMinHeight(46.0);
                    rowWrapper.setPrefHeight(javafx.scene.layout.Region.USE_COMPUTED_SIZE);
                    rowWrapper.setMaxHeight(Double.MAX_VALUE);
                    mainRow.getStyleClass().add("wk_row_expanded");
                    ivChev.setRotate(180.0);
                } else {
                    expandedDays.remove(data.date);
                    timelineBox.setVisible(false);
                    timelineBox.setManaged(false);
                    rowWrapper.setMinHeight(46.0);
                    rowWrapper.setPrefHeight(46.0);
                    rowWrapper.setMaxHeight(46.0);
                    mainRow.getStyleClass().remove("wk_row_expanded");
                    ivChev.setRotate(0.0);
                }
            });
        }

        rowWrapper.getChildren().addAll(mainRow, timelineBox);
        return rowWrapper;
    }

    /**
     * Draws the day's track: a scheduled-shift band, work bars split around breaks, thin break
     * bars, and red markers for open past sessions. Every position is a fraction of a time window
     * bound to the container's width, so the bars rescale on resize. Days without sessions show a
     * centred placeholder label instead.
     */
    private Pane createTrackVisual(DayData data, LocalTime shiftStart, LocalTime shiftEnd) {
        Pane trackContainer = new Pane();
        trackContainer.setMinHeight(22.0);
        trackContainer.setPrefHeight(22.0);
        trackContainer.setMaxHeight(22.0);
        trackContainer.setMinWidth(40.0);
        trackContainer.setPrefWidth(100.0);
        trackContainer.setMaxWidth(Double.MAX_VALUE);
        trackContainer.getStyleClass().add("wk_track_bg");

        if (!data.hasSessions) {
            // The placeholder is centred by binding its layout position to half the space left
            // over in each direction.
            javafx.scene.control.Label lbOff = new javafx.scene.control.Label(data.trackOffText != null ? data.trackOffText : Localization.getValue("No attendance recorded"));
            lbOff.getStyleClass().add("wk_off_lab");
            lbOff.setAlignment(javafx.geometry.Pos.CENTER);
            lbOff.layoutXProperty().bind(trackContainer.widthProperty().subtract(lbOff.widthProperty()).divide(2.0));
            lbOff.layoutYProperty().bind(trackContainer.heightProperty().subtract(lbOff.heightProperty()).divide(2.0));
            trackContainer.getChildren().add(lbOff);
            return trackContainer;
        }

        LocalDateTime now = TimeZoneUtils.getInstance().getCurrentCompanyDateTime();
        LocalDateTime shiftStartDT = LocalDateTime.of(data.date, shiftStart);
        LocalDateTime shiftEndDT;
        // The scheduled end moves to the next day for overnight shifts, keeping the band in order.
        if (shiftEnd.isBefore(shiftStart) || BreakHandler.isShiftWithinTwoDates()) {
            shiftEndDT = LocalDateTime.of(data.date.plusDays(1), shiftEnd);
        } else {
            shiftEndDT = LocalDateTime.of(data.date, shiftEnd);
        }

        LocalDateTime workStartDT = data.firstInDateTime != null ? data.firstInDateTime : shiftStartDT;
        boolean isRunning = data.isOpen && data.isToday;
        AttendanceModel lastSession = data.sessions.get(data.sessions.size() - 1);
        // The work span ends at now while running, at the last clock-out if there is one,
        // otherwise at now for the active date, or at the last clock-in for past days, which gives
        // that day zero length.
        LocalDateTime workEndDT = isRunning ? now :
                ((lastSession.getClockOut() != null) ? TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(lastSession.getClockOut()) :
                        (data.isToday ? now : TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(lastSession.getClockIn())));

        // Viewport dynamically spans green shift band + 1 hour padding before/after, OR dynamically scales to cover any early/late actual times
        LocalDateTime windowStart = shiftStartDT.minusHours(1);
        // The window covers the shift with one hour either side and widens to work times 30
        // minutes beyond them. With a 09:00–18:00 shift it spans 08:00–19:00 (39600 s); a first
        // clock-in at 07:00 moves its start to 06:30.
        LocalDateTime windowEnd = shiftEndDT.plusHours(1);

        // Add a 30-minute buffer padding to dynamically expand window if user worked significantly early or stayed late
        if (workStartDT.isBefore(windowStart)) {
            windowStart = workStartDT.minusMinutes(30);
        }
        if (workEndDT.isAfter(windowEnd)) {
            windowEnd = workEndDT.plusMinutes(30);
        }

        // Floored at 1 second so the fraction maths cannot divide by zero.
        double totalWindowSec = Math.max(1.0, java.time.Duration.between(windowStart, windowEnd).getSeconds());

        // Shift band bar
        Region shiftRect = new Region();
        shiftRect.getStyleClass().add("wk_track_shift");
        // The shift band's edges are clamped inside the window, and its width never drops below 5%
        // so it stays visible.
        double sStartSec = Math.max(0.0, java.time.Duration.between(windowStart, shiftStartDT).getSeconds());
        double sEndSec = Math.min(totalWindowSec, java.time.Duration.between(windowStart, shiftEndDT).getSeconds());

        double shiftStartPct = Math.max(0.0, Math.min(1.0, sStartSec / totalWindowSec));
        double shiftEndPct = Math.max(0.0, Math.min(1.0, sEndSec / totalWindowSec));
        double shiftWidthPct = Math.max(0.05, shiftEndPct - shiftStartPct);

        shiftRect.layoutXProperty().bind(trackContainer.widthProperty().multiply(shiftStartPct));
        shiftRect.prefWidthProperty().bind(trackContainer.widthProperty().multiply(shiftWidthPct));
        shiftRect.setMinHeight(22.0);
        shiftRect.setPrefHeight(22.0);
        shiftRect.setMaxHeight(22.0);

        Tooltip.install(shiftRect, new Tooltip(Localization.getValue("Shift") + ": " + formatShortTime(shiftStart) + " – " + formatShortTime(shiftEnd)));
        trackContainer.getChildren().add(shiftRect);

        // Overlapping check: Only consider breaks that overlap with the worked duration [workStartDT, workEndDT]
        List<BreakInterval> validBreaks = new ArrayList<>();
        // Breaks are kept only if they overlap the work span, clipped to it, and dropped if
        // nothing is left after clipping.
        if (data.breakIntervals != null && !data.breakIntervals.isEmpty()) {
            for (BreakInterval brk : data.breakIntervals) {
                if (brk.start == null) continue;
                LocalDateTime bStartDT = brk.start;
                // A missing end falls back to now for a running break, or to start plus the
                // recorded duration.
                LocalDateTime bEndDT = (brk.end != null) ? brk.end : (brk.isRunning ? now : bStartDT.plusSeconds(brk.durationSec));

                if (!bEndDT.isBefore(workStartDT) && !bStartDT.isAfter(workEndDT)) {
                    // clamp to worked duration
                    if (bStartDT.isBefore(workStartDT)) bStartDT = workStartDT;
                    if (bEndDT.isAfter(workEndDT)) bEndDT = workEndDT;

                    if (bEndDT.isAfter(bStartDT)) {
                        validBreaks.add(new BreakInterval(bStartDT, bEndDT, java.time.Duration.between(bStartDT, bEndDT).getSeconds(), brk.isRunning));
                    }
                }
            }
            validBreaks.sort(Comparator.comparing(b -> b.start));
        }

        // Without breaks, the whole span is one bar at least 1.5% wide, styled as open while
        // running.
        if (validBreaks.isEmpty()) {
            if (workEndDT.isAfter(workStartDT)) {
                double wInSec = Math.max(0.0, java.time.Duration.between(windowStart, workStartDT).getSeconds());
                double wOutSec = Math.min(totalWindowSec, java.time.Duration.between(windowStart, workEndDT).getSeconds());
                double inPct = Math.max(0.0, Math.min(1.0, wInSec / totalWindowSec));
                double outPct = Math.max(0.0, Math.min(1.0, wOutSec / totalWindowSec));
                double spanPct = Math.max(0.015, outPct - inPct);

                Region mainBar = new Region();
                mainBar.setLayoutY(4.0);
                mainBar.setMinHeight(14.0);
                mainBar.setPrefHeight(14.0);
                mainBar.setMaxHeight(14.0);
                mainBar.layoutXProperty().bind(trackContainer.widthProperty().multiply(inPct));
                mainBar.prefWidthProperty().bind(trackContainer.widthProperty().multiply(spanPct));
                if (isRunning) {
                    mainBar.getStyleClass().add("wk_span_open");
                } else {
                    mainBar.getStyleClass().add("wk_span_bar");
                }
                String mainTooltipText = formatShortTime(workStartDT.toLocalTime()) + " – " + (isRunning ? Localization.getValue("running") : formatShortTime(workEndDT.toLocalTime()));
                Tooltip.install(mainBar, new Tooltip(mainTooltipText));
                trackContainer.getChildren().add(mainBar);
            }
        } else {
            // Walks the breaks in order with a pointer that starts at work start and moves to each
            // break's end, drawing the work before each break and then the break.
            LocalDateTime workPtr = workStartDT;
            for (int i = 0; i < validBreaks.size(); i++) {
                BreakInterval brk = validBreaks.get(i);
                LocalDateTime bStart = brk.start;
                LocalDateTime bEnd = brk.end;

                // Segment before break (except first segment if breaks start exactly at workStartDT)
                if (bStart.isAfter(workPtr) && java.time.Duration.between(workPtr, bStart).getSeconds() > 0) {
                    // Work segments between breaks are at least 0.8% wide so very short stretches
                    // still show.
                    double wInSec = Math.max(0.0, java.time.Duration.between(windowStart, workPtr).getSeconds());
                    double wOutSec = Math.min(totalWindowSec, java.time.Duration.between(windowStart, bStart).getSeconds());
                    double wInPct = Math.max(0.0, Math.min(1.0, wInSec / totalWindowSec));
                    double wOutPct = Math.max(0.0, Math.min(1.0, wOutSec / totalWindowSec));
                    double wSpanPct = Math.max(0.008, wOutPct - wInPct);

                    Region workBar = new Region();
                    workBar.setLayoutY(4.0); // offset y=4, height 14
                    workBar.setMinHeight(14.0);
                    workBar.setPrefHeight(14.0);
                    workBar.setMaxHeight(14.0);
                    workBar.layoutXProperty().bind(trackContainer.widthProperty().multiply(wInPct));
                    workBar.prefWidthProperty().bind(trackContainer.widthProperty().multiply(wSpanPct));
                    workBar.getStyleClass().add("wk_span_bar");
                    String workTip = formatShortTime(workPtr.toLocalTime()) + " – " + formatShortTime(bStart.toLocalTime());
                    Tooltip.install(workBar, new Tooltip(workTip));
                    trackContainer.getChildren().add(workBar);
                }

                // Break span bar drawn separately
                double bInSec = Math.max(0.0, java.time.Duration.between(windowStart, bStart).getSeconds());
                // Break bars use the same window maths; durationSec in the tooltip is the clipped
                // length.
                double bOutSec = Math.min(totalWindowSec, java.time.Duration.between(windowStart, bEnd).getSeconds());
                double bInPct = Math.max(0.0, Math.min(1.0, bInSec / totalWindowSec));
                double bOutPct = Math.max(0.0, Math.min(1.0, bOutSec / totalWindowSec));
                double bSpanPct = Math.max(0.008, bOutPct - bInPct);

                Region breakBar = new Region();
                // A 4 px bar at y 9 sits centred in the 22 px track, over or between the 14 px
                // work bars drawn at y 4.
                breakBar.setLayoutY(9.0); // offset y center, height 4
                breakBar.setMinHeight(4.0);
                breakBar.setPrefHeight(4.0);
                breakBar.setMaxHeight(4.0);
                breakBar.layoutXProperty().bind(trackContainer.widthProperty().multiply(bInPct));
                breakBar.prefWidthProperty().bind(trackContainer.widthProperty().multiply(bSpanPct));
                breakBar.getStyleClass().add("wk_span_break");
                String breakTooltipText = Localization.getValue("Break") + ": " + formatShortTime(bStart.toLocalTime()) + " – " + (brk.isRunning ? Localization.getValue("running") : formatShortTime(bEnd.toLocalTime())) + " (" + formatHms(brk.durationSec) + ")";
                Tooltip.install(breakBar, new Tooltip(breakTooltipText));
                trackContainer.getChildren().add(breakBar);

                // When a later break overlaps this one, its start is not after the pointer, so no
                // work segment is drawn between them.
                workPtr = bEnd;
            }

            // Draw final trailing work segment up to workEndDT
            if (workEndDT.isAfter(workPtr) && java.time.Duration.between(workPtr, workEndDT).getSeconds() > 0) {
                // The trailing segment runs from the last break end to the work end and takes the
                // open style while running.
                double wInSec = Math.max(0.0, java.time.Duration.between(windowStart, workPtr).getSeconds());
                double wOutSec = Math.min(totalWindowSec, java.time.Duration.between(windowStart, workEndDT).getSeconds());
                double wInPct = Math.max(0.0, Math.min(1.0, wInSec / totalWindowSec));
                double wOutPct = Math.max(0.0, Math.min(1.0, wOutSec / totalWindowSec));
                double wSpanPct = Math.max(0.008, wOutPct - wInPct);

                Region workBar = new Region();
                workBar.setLayoutY(4.0);
                workBar.setMinHeight(14.0);
                workBar.setPrefHeight(14.0);
                workBar.setMaxHeight(14.0);
                workBar.layoutXProperty().bind(trackContainer.widthProperty().multiply(wInPct));
                workBar.prefWidthProperty().bind(trackContainer.widthProperty().multiply(wSpanPct));

                if (isRunning) {
                    workBar.getStyleClass().add("wk_span_open");
                } else {
                    workBar.getStyleClass().add("wk_span_bar");
                }
                String workTip = formatShortTime(workPtr.toLocalTime()) + " – " + (isRunning ? Localization.getValue("running") : formatShortTime(workEndDT.toLocalTime()));
                Tooltip.install(workBar, new Tooltip(workTip));
                trackContainer.getChildren().add(workBar);
            }
        }

        // Missing clock-out markers for past days with open sessions
        if (!data.isToday && data.sessions != null) {
            // On past days each open session gets a narrow red marker at its clock-in, with a
            // tooltip giving the time.
            for (AttendanceModel s : data.sessions) {
                if (s.getClockOut() == null && s.getClockIn() != null) {
                    LocalDateTime mInDT = TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(s.getClockIn());
                    double mInSec = Math.max(0.0, java.time.Duration.between(windowStart, mInDT).getSeconds());
                    double mInPct = Math.max(0.0, Math.min(1.0, mInSec / totalWindowSec));
                    double spanPct = 0.015;

                    Region missBar = new Region();
                    missBar.setLayoutY(4.0);
                    missBar.setMinHeight(14.0);
                    missBar.setPrefHeight(14.0);
                    missBar.setMaxHeight(14.0);
                    missBar.layoutXProperty().bind(trackContainer.widthProperty().multiply(mInPct));
                    missBar.prefWidthProperty().bind(trackContainer.widthProperty().multiply(spanPct));
                    missBar.getStyleClass().add("wk_span_miss");
                    String missTip = Localization.getValue("Missing clock-out") + ": " + formatShortTime(mInDT.toLocalTime());
                    Tooltip.install(missBar, new Tooltip(missTip));
                    trackContainer.getChildren().add(missBar);
                }
            }
        }

        return trackContainer;
    }

    /**
     * Builds the expanded timeline: sessions and breaks combined into TimelineEvents, sorted by
     * start, one row each with a bullet, title, time range and duration. Open sessions on past
     * days are clickable to request a missed clock-out. If the day has break seconds but no
     * intervals, a single "Total break time" row is added.
     */
    private VBox createTimelineDetail(DayData data) {
        VBox timelineBox = new VBox();
        timelineBox.getStyleClass().add("wk_tl_box");

        // Collect all sessions and breaks into a unified list of TimelineEvent
        List<TimelineEvent> events = new ArrayList<>();

        if (data.sessions != null) {
            for (int i = 0; i < data.sessions.size(); i++) {
                AttendanceModel s = data.sessions.get(i);
                // Each session's clock-in and clock-out are converted from the stored zone to
                // company time for display.
                LocalDateTime in = TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(s.getClockIn());
                LocalDateTime out = (s.getClockOut() != null) ? TimeZoneUtils.getInstance().convertUTCDateTimeToCompanyDateTimeObject(s.getClockOut()) : null;
                long durSec = (out != null && out.isAfter(in)) ? java.time.Duration.between(in, out).getSeconds() : 0;
                // Only an open session on the active date counts as running; open sessions on past
                // days show a dash for their end instead.
                boolean isRunning = s.getClockOut() == null && data.isToday;

                TimelineEvent ev = new TimelineEvent();
                ev.isSession = true;
                ev.sessionIndex = i + 1;
                ev.start = in;
                ev.end = out;
                ev.durationSec = durSec;
                ev.isRunning = isRunning;
                ev.attendanceModel = s;
                events.add(ev);
            }
        }

        if (data.breakIntervals != null && !data.breakIntervals.isEmpty()) {
            for (int b = 0; b < data.breakIntervals.size(); b++) {
                BreakInterval brk = data.breakIntervals.get(b);
                TimelineEvent ev = new TimelineEvent();
                ev.isSession = false;
                // Breaks are numbered only when there is more than one.
                ev.breakIndex = data.breakIntervals.size() > 1 ? (b + 1) : 0;
                ev.start = brk.start;
                ev.end = brk.end;
                ev.durationSec = brk.durationSec;
                ev.isRunning = brk.isRunning;
                ev.breakInterval = brk;
                events.add(ev);
            }
        }

        // Sort events chronologically by start time (nulls first)
        events.sort((a, b) -> {
            // Events without a start sort first; the rest sort by start, so sessions and breaks
            // interleave in time order.
            if (a.start == null && b.start == null) return 0;
            if (a.start == null) return -1;
            if (b.start == null) return 1;
            return a.start.compareTo(b.start);
        });

        int totalRows = 0;
        for (TimelineEvent ev : events) {
            javafx.scene.layout.HBox row = new javafx.scene.layout.HBox();
            // The first row gets its own style class, so the row above can have a different border
            // or spacing.
            row.getStyleClass().add(totalRows == 0 ? "tl_row_first" : "tl_row_subsequent");
            row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            row.setSpacing(14.0);

            // Bullet
            javafx.scene.layout.StackPane bulletPane = new javafx.scene.layout.StackPane();
            bulletPane.setMinWidth(14.0);
            bulletPane.setPrefWidth(14.0);
            bulletPane.setMaxWidth(14.0);
            bulletPane.setAlignment(javafx.geometry.Pos.CENTER);
            javafx.scene.layout.Region dot = new javafx.scene.layout.Region();

            if (ev.isSession) {
                dot.getStyleClass().add("tl_bullet_session");
            } else {
                dot.getStyleClass().add("tl_bullet_break");
            }
            bulletPane.getChildren().add(dot);

            // Title Label
            javafx.scene.control.Label lbTitle = new javafx.scene.control.Label();
            lbTitle.setMinWidth(104.0);
            lbTitle.setPrefWidth(104.0);
            lbTitle.setMaxWidth(104.0);

            if (ev.isSession) {
                lbTitle.setText(Localization.getValue("Session") + " " + ev.sessionIndex);
                lbTitle.getStyleClass().add("tl_title_session");
            } else {
                String breakTitle = ev.breakIndex > 0 ? (Localization.getValue("Break") + " " + ev.breakIndex) : Localization.getValue("Break");
                lbTitle.setText(breakTitle);
                lbTitle.getStyleClass().add("tl_title_break");
            }

            // Time range container
            javafx.scene.layout.HBox rangeContainer = new javafx.scene.layout.HBox();
            rangeContainer.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            rangeContainer.setSpacing(6.0);
            javafx.scene.layout.HBox.setHgrow(rangeContainer, javafx.scene.layout.Priority.ALWAYS);

            // Running events show the start followed by "running"; a missing start would show as
            // midnight.
            if (ev.isRunning) {
                javafx.scene.control.Label lbStart = new javafx.scene.control.Label(
                        formatFullTime(ev.start != null ? ev.start.toLocalTime() : java.time.LocalTime.MIDNIGHT) + " – ");
                lbStart.getStyleClass().add("tl_time_text");
                javafx.scene.control.Label lbRun = new javafx.scene.control.Label("running");
                lbRun.getStyleClass().add(ev.isSession ? "tl_running_text" : "tl_running_break_text");
                rangeContainer.getChildren().addAll(lbStart, lbRun);
            } else if (ev.end != null && ev.start != null) {
                javafx.scene.control.Label lbRange = new javafx.scene.control.Label(
                        formatFullTime(ev.start.toLocalTime()) + " – " + formatFullTime(ev.end.toLocalTime()));
                lbRange.getStyleClass().add("tl_time_text");
                rangeContainer.getChildren().add(lbRange);
            } else if (ev.start != null) {
                // Open from past
                javafx.scene.control.Label lbRange = new javafx.scene.control.Label(
                        formatFullTime(ev.start.toLocalTime()) + " – —");
                lbRange.getStyleClass().add("tl_time_text");
                rangeContainer.getChildren().add(lbRange);
            }

            // A running break shows its elapsed time so far, an open session shows a dash, and
            // everything else shows its recorded duration.
            String durText;
            if (ev.isRunning && !ev.isSession) {
                // For active running break, show actual elapsed HMS instead of waiting for completion
                durText = formatHms(ev.durationSec);
            } else if (ev.isSession && ev.end == null) {
                durText = "—";
            } else {
                durText = formatHms(ev.durationSec);
            }

            javafx.scene.control.Label lbDur = new javafx.scene.control.Label(durText);
            lbDur.setMinWidth(88.0);
            lbDur.setPrefWidth(88.0);
            lbDur.setMaxWidth(88.0);
            lbDur.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
            lbDur.getStyleClass().add("tl_dur_text");

            row.getChildren().addAll(bulletPane, lbTitle, rangeContainer, lbDur);
            // Only open sessions that are not running get the click-to-edit behaviour, which opens
            // the attendance popup for that row.
            if (ev.isSession && ev.end == null && !ev.isRunning) {
                row.setCursor(javafx.scene.Cursor.HAND);
                Tooltip.install(row, new Tooltip(Localization.getValue("Request missed clock-out time")));
                row.setOnMouseClicked(e -> openEditAttendancePopup(ev.attendanceModel));
            }
            timelineBox.getChildren().add(row);
            totalRows++;
        }

        // Fallback: If no individual breaks are in list, but total breaks seconds is > 0
        if ((data.breakIntervals == null || data.breakIntervals.isEmpty()) && data.breaksSec > 0) {
            // The fallback row is only for days with break seconds but no individual intervals, so
            // the total still appears in the detail.
            javafx.scene.layout.HBox breakRow = new javafx.scene.layout.HBox();
            breakRow.getStyleClass().add(totalRows == 0 ? "tl_row_first" : "tl_row_subsequent");
            breakRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            breakRow.setSpacing(14.0);

            javafx.scene.layout.StackPane bBulletPane = new javafx.scene.layout.StackPane();
            bBulletPane.setMinWidth(14.0);
            bBulletPane.setPrefWidth(14.0);
            bBulletPane.setMaxWidth(14.0);
            bBulletPane.setAlignment(javafx.geometry.Pos.CENTER);
            javafx.scene.layout.Region bDot = new javafx.scene.layout.Region();
            bDot.getStyleClass().add("tl_bullet_break");
            bBulletPane.getChildren().add(bDot);

            javafx.scene.control.Label lbBreakTitle = new javafx.scene.control.Label(Localization.getValue("Break"));
            lbBreakTitle.setMinWidth(104.0);
            lbBreakTitle.setPrefWidth(104.0);
            lbBreakTitle.setMaxWidth(104.0);
            lbBreakTitle.getStyleClass().add("tl_title_break");

            javafx.scene.control.Label lbBreakRange = new javafx.scene.control.Label(
                    Localization.getValue("Total break time") != null ? Localization.getValue("Total break time") : "Total break time");
            lbBreakRange.getStyleClass().add("tl_time_text");
            javafx.scene.layout.HBox.setHgrow(lbBreakRange, javafx.scene.layout.Priority.ALWAYS);

            javafx.scene.control.Label lbBreakDur = new javafx.scene.control.Label(formatHms(data.breaksSec));
            lbBreakDur.setMinWidth(88.0);
            lbBreakDur.setPrefWidth(88.0);
            lbBreakDur.setMaxWidth(88.0);
            lbBreakDur.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
            lbBreakDur.getStyleClass().add("tl_dur_text");

            breakRow.getChildren().addAll(bBulletPane, lbBreakTitle, lbBreakRange, lbBreakDur);
            timelineBox.getChildren().add(breakRow);
            totalRows++;
        }

        return timelineBox;
    }

    /**
     * Opens the Edit Attendance Popup for a specific attendance model.
     */
    public void openEditAttendancePopup(com.valleRen.models.AttendanceModel model) {
        // Loads the attendance popup, passes it the row before showing it, and registers it as the
        // active popup. A null row is logged and ignored, and load failures are logged.
        if (model == null) {
            LGR.warn("Cannot open edit attendance popup: model is null");
            return;
        }
        try {
            javafx.fxml.FXMLLoader fxml = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/views/popups/attendance_popup.fxml"),
                    com.valleRen.localization.Localization.getInstance().getSelectedResourceBundle());
            javafx.scene.Parent root = fxml.load();
            root.setNodeOrientation(com.valleRen.localization.Localization.getOrientation());
            // setData runs before show, so the popup opens already filled with the row.
            com.valleRen.controllers.popup_controllers.AttendancePopUpController controller = fxml.getController();
            controller.setData(model);
            com.valleRen.metaData.ValleRenPop pop = new com.valleRen.metaData.ValleRenPop(root, false);
            com.valleRen.metaData.AppData.activePopUp = pop;
            pop.show();
        } catch (Exception e) {
            LGR.error("Error opening edit attendance popup: " + e.getMessage(), e);
        }
    }

    /**
     * Per-day values for one week row, filled by renderWeekAttendanceCard and read by
     * createDayRow, createTrackVisual and createTimelineDetail. The empty lists, blank status and
     * tag_ok defaults are what a row gets when a field is not set.
     */
    private static class DayData {
        LocalDate date;
        String dayLabel;
        boolean isToday;
        boolean isOff;
        boolean hasSessions;
        boolean isOpen;
        List<AttendanceModel> sessions = new ArrayList<>();
        List<BreakInterval> breakIntervals = new ArrayList<>();
        /**
         * firstIn and lastOut hold the time only, for display; firstInDateTime keeps the date for
         * the late check and the track.
         */
        LocalTime firstIn;
        LocalDateTime firstInDateTime;
        LocalTime lastOut;
        long workedSec;
        long breaksSec;
        String statusTag = "";
        String tagClass = "tag_ok";
        String trackOffText = null;
    }

    private static class WorkSpan {
        LocalDateTime start;
        LocalDateTime end;
        boolean isOpenPast;
        boolean isRunningToday;

        WorkSpan(LocalDateTime start, LocalDateTime end, boolean isOpenPast, boolean isRunningToday) {
            this.start = start;
            this.end = end;
            this.isOpenPast = isOpenPast;
            this.isRunningToday = isRunningToday;
        }
    }

    /**
     * Returns the current shift's start and end as local date-times under the keys shiftIN and
     * shiftOUT. For a shift spanning two dates, a time after the start belongs to the shift
     * starting today and ending tomorrow; earlier times belong to the shift that started
     * yesterday. With 22:00–06:00, at 23:00 shiftIN is today 22:00, and at 02:00 it is yesterday
     * 22:00. Other shifts use today for both.
     */
    public Map<String, LocalDateTime> getshiftDateTimeinandOut(ZoneId zone) {
        Map<String, LocalDateTime> shiftDateTimeinandOut = new HashMap<>();
        LocalDateTime shiftDateTimein;
        LocalDateTime shiftDateTimeout;
        BreakHandler breakHandler = BreakHandler.getInstance();
        if (BreakHandler.isShiftWithinTwoDates()) {
            if (LocalTime.now(zone).isAfter(breakHandler.getShiftStartTime().toLocalTime())
                    && LocalTime.now(zone).isBefore(LocalTime.of(23, 59, 59))) {
                shiftDateTimein = LocalDateTime.of(LocalDate.now(zone), breakHandler.getShiftStartTime().toLocalTime());
                shiftDateTimeout = LocalDateTime.of(LocalDate.now(zone).plusDays(1), breakHandler.getShiftEndTime().toLocalTime());
            } else {
                shiftDateTimein = LocalDateTime.of(LocalDate.now(zone).minusDays(1), breakHandler.getShiftStartTime().toLocalTime());
                shiftDateTimeout = LocalDateTime.of(LocalDate.now(zone), breakHandler.getShiftEndTime().toLocalTime());
            }
        } else {
            shiftDateTimein = LocalDateTime.of(LocalDate.now(zone), breakHandler.getShiftStartTime().toLocalTime());
            shiftDateTimeout = LocalDateTime.of(LocalDate.now(zone), breakHandler.getShiftEndTime().toLocalTime());
        }
        shiftDateTimeinandOut.put("shiftIN", shiftDateTimein);
        shiftDateTimeinandOut.put("shiftOUT", shiftDateTimeout);
        return shiftDateTimeinandOut;
    }

    /**
     * Sets shiftDate and returns the row stored for that date. Overnight shifts use the same
     * before-or-after-start rule as getshiftDateTimeinandOut in the local zone; other shifts use
     * getActiveAttendanceDate.
     */
    private AttendanceModel getTimeInAndTimeout() {
        BreakHandler breakHandler = BreakHandler.getInstance();
        if (BreakHandler.isShiftWithinTwoDates()) {
            if (LocalTime.now(TimeZoneUtils.localZoneId).isAfter(breakHandler.getShiftStartTime().toLocalTime())
                    && LocalTime.now(TimeZoneUtils.localZoneId).isBefore(LocalTime.of(23, 59, 59))) {
                shiftDate = LocalDate.now(TimeZoneUtils.localZoneId);
            } else {
                shiftDate = LocalDate.now(TimeZoneUtils.localZoneId).minusDays(1);
            }
        } else {
            shiftDate = getActiveAttendanceDate();
        }
        return AttendanceDAO.getAttendanceByShiftDate(shiftDate);
    }

    /**
     * Removes the running tracker and break modules from the top of the content, on the FX thread
     * directly or queued there. Modules that are missing or not attached are skipped without
     * error.
     */
    public void removeTrackingFxml() {
        Runnable task = () -> {
            if (vBoxCenter == null) return;
            if (AppControllers.RunningTrackerModuleScreen != null)
                vBoxCenter.getChildren().remove(AppControllers.RunningTrackerModuleScreen);
            if (AppControllers.BreakTopModuleScreen != null)
                vBoxCenter.getChildren().remove(AppControllers.BreakTopModuleScreen);
            if (AppControllers.RunningBottomBreakModuleScreen != null)
                vBoxCenter.getChildren().remove(AppControllers.RunningBottomBreakModuleScreen);
        };
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * Reloads break settings and re-applies everything that depends on the shift: shiftDate, hero
     * date, shift label, break button and a full refresh, all in one queued FX task, with failures
     * logged. Break settings must be loaded first because the later steps read shift times from
     * BreakHandler.
     */
    public void updateShiftAndBreakDetails() {
        Platform.runLater(() -> {
            try {
                BreakHandler.getInstance().setBreaksJSon((JSONArray) UserModel.getInstance().getSelectedCompanyUserDetails().get("userBreaks"));
                getTimeInAndTimeout();
                setCurrentDateDetails();
                updateShiftTimeDisplay();
                setBreakButtonEvents();
                refreshListView();
            } catch (Exception e) {
                LGR.error("Error updating shift and break details: " + e.getMessage(), e);
            }
        });
    }
}
