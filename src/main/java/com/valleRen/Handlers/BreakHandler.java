package com.valleRen.Handlers;

import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.UserModel;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BreakHandler {
    private static final Logger LGR = Logger.getLogger(BreakHandler.class);
    public static List<Timer> enforcedBreakSlotList = new ArrayList<>();
    private static BreakHandler breakControllerInstance;
    public static String dailogMsgStatus;
    public JSONArray userBreaks;
    public static boolean isBreakOnRunning;

    // private constructor to avoid client applications to use constructor
    private BreakHandler() {
        isBreakOnRunning = false;
    }

    /**
     * Returns the instance of BreakHandler while creating singleton object of the BreakHandler
     *
     * @return the singleton instance
     */
    public static BreakHandler getInstance() {
        if (breakControllerInstance == null) {
            breakControllerInstance = new BreakHandler();
        }
        return breakControllerInstance;
    }

    /**
     * Update break button UI across all screens
     */
    public static void updateAllBreakButtons() {
        Platform.runLater(() -> {
            try {
                if (AppControllers.ProjectMainScreenController != null) {
                    AppControllers.ProjectMainScreenController.updateBreakButtonUI();
                }

                if (AppControllers.AttendanceController != null) {
                    AppControllers.AttendanceController.updateBreakButtonUI();
                }
            } catch (Exception e) {
                LGR.error("Error updating all break buttons: " + e.getMessage());
            }
        });
    }

    /**
     * Shows confirmation dialog before ending a break
     */
    public static void showEndBreakConfirmationDialog() {
        Platform.runLater(() -> {
            String path = "M0.738281 12.9355V11.5354H11.9392V12.9355H0.738281ZM3.5385 10.1353C2.76844 10.1353 2.10922 9.86107 1.56085 9.31269C1.01247 8.76431 0.738281 8.10509 0.738281 7.33503V0.334473H11.9392C12.3242 0.334473 12.6538 0.471567 12.928 0.745756C13.2022 1.01994 13.3393 1.34955 13.3393 1.73458V3.83475C13.3393 4.21978 13.2022 4.54939 12.928 4.82358C12.6538 5.09777 12.3242 5.23486 11.9392 5.23486H10.5391V7.33503C10.5391 8.10509 10.2649 8.76431 9.7165 9.31269C9.16812 9.86107 8.5089 10.1353 7.73884 10.1353H3.5385ZM3.5385 8.73514H7.73884C8.12387 8.73514 8.45348 8.59805 8.72767 8.32386C9.00186 8.04967 9.13895 7.72006 9.13895 7.33503V1.73458H2.13839V7.33503C2.13839 7.72006 2.27549 8.04967 2.54968 8.32386C2.82386 8.59805 3.15347 8.73514 3.5385 8.73514ZM10.5391 3.83475H11.9392V1.73458H10.5391V3.83475ZM3.5385 8.73514H2.13839H9.13895H3.5385Z";
            Image icon = new SvgCreator(path,
                    Color.valueOf(ThemeHandler.SECONDARY_COLOR != null && !ThemeHandler.SECONDARY_COLOR.isEmpty() ? 
                            ThemeHandler.SECONDARY_COLOR : "#14487D"), 
                    Color.TRANSPARENT, 24, 24, FillRule.NON_ZERO).getImage();

            ValleRenPop.conformationPopUp(
                    Localization.getValue("Stop Break!"),
                    Localization.getValue("Would you like to end your break?"),
                    icon).thenAccept(pop -> {
                if (pop != null) {
                    pop.btnYes.setOnAction((ActionEvent btnYesEvent) -> {
                        Platform.runLater(pop::hide);
                        
                        // Stop breathing animation before closing the dialog
                        if (AppControllers.BREAK_TOP_SCREEN_CONTROLLER != null) {
                            AppControllers.BREAK_TOP_SCREEN_CONTROLLER.stopBreathingAnimation();
                        }
                        
                        if (AppControllers.BREAK_CONTROLLER != null) {
                            // Stop break tracking through the break controller
                            AppControllers.BREAK_CONTROLLER.stopBreakTracker(true);
                        } else {
                            // If BREAK_CONTROLLER is null, we still need to set the flag
                            isBreakOnRunning = false;
                            BreakHandler.updateAllBreakButtons();
                        }
                    });
                }
            });
        });
    }

    /**
     * Cancels all break enforcement timers and clears the list
     */
    public static void cancelEnforceBreakTimer() {
        if (!enforcedBreakSlotList.isEmpty()) {
            for (Timer timer : enforcedBreakSlotList) {
                timer.cancel();
            }
            enforcedBreakSlotList.clear();
        }
    }

    /**
     * Enables and disables the button according to the enforced break slots
     * @param btnBreak The button to control
     */
    public static void setButtonVisibleOnSpecificTimeOfBreak(Button btnBreak) {
        cancelEnforceBreakTimer();
        if (!getInstance().userBreaks.isEmpty()) {
            for (Object ub : getInstance().userBreaks) {
                Time startTime = Time.valueOf(((JSONObject) ub).get("start_time").toString());
                Time endTime = Time.valueOf(((JSONObject) ub).get("end_time").toString());
                Time timeNow = Time.valueOf(LocalTime.now(TimeZoneUtils.localZoneId));
                
                if (endTime.after(timeNow)) {
                    Timer timer = new Timer();
                    if (timeNow.after(startTime) || timeNow.equals(startTime)) {
                        Platform.runLater(() -> {
                            System.out.println("================> Time After || Equal  Button Break Disable False ");
                            btnBreak.setDisable(false);
                        });
                    } else {
                        System.out.println("Long Time Delay Start Time:" + (startTime.getTime() - timeNow.getTime()));

                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                Platform.runLater(() -> {
                                    System.out.println("================> Button Break Disable False ");
                                    btnBreak.setDisable(false);
                                });
                            }
                        };
                        timer.schedule(timerTask, startTime.getTime() - timeNow.getTime());
                    }
                    System.out.println("Long Time Delay End Time:" + endTime.getTime());
                    
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> {
                                btnBreak.setDisable(true);
                                if (AppData.IS_BREAK_POP_VISIBLE) {
                                    AppData.activePopUp.close();
                                }
                            });
                        }
                    }, endTime.getTime() - timeNow.getTime());
                    
                    enforcedBreakSlotList.add(timer);
                }
            }
        }
    }

    /**
     * Gets the total used flexible break time
     * @return Time object with total used break time
     */
    public static Time getUsedFlexialbeBreakTime() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            String totalTime = "00:00:00";
            
            if (isShiftWithinTwoDates()) {
                LGR.info("Break within two dates ");
                PreparedStatement statement = connection.prepareStatement(
                        "Select TOTAL_USED_TIME from USED_BREAK where USER_ID=? and COMPANY_ID=? and id =? ");
                statement.setString(1, String.valueOf(UserModel.getInstance().getUserId()));
                statement.setInt(2, UserModel.getInstance().getSelectedCompanyId());
                statement.setString(3, getInstance().getFlexableBreakCurrentTwoDatesId());
                ResultSet resultSet = statement.executeQuery();
                
                while (resultSet.next()) {
                    totalTime = TimeZoneUtils.getInstance().sumTwoTimes(totalTime, 
                            resultSet.getTime("TOTAL_USED_TIME").toString());
                }
            } else {
                LGR.info("Break within one day ");
                PreparedStatement statement = connection.prepareStatement(
                        "Select TOTAL_USED_TIME from USED_BREAK where BREAK_DATE=? and USER_ID=? and COMPANY_ID=? ");
                statement.setDate(1, Date.valueOf(LocalDate.now(TimeZoneUtils.localZoneId)));
                statement.setString(2, String.valueOf(UserModel.getInstance().getUserId()));
                statement.setInt(3, UserModel.getInstance().getSelectedCompanyId());
                ResultSet resultSet = statement.executeQuery();
                
                while (resultSet.next()) {
                    totalTime = TimeZoneUtils.getInstance().sumTwoTimes(totalTime, 
                            resultSet.getTime("TOTAL_USED_TIME").toString());
                }
            }
            return Time.valueOf(totalTime);
        } catch (Exception e) {
            LGR.error("Error in getUsedFlexialbeBreakTime: " + e.getMessage(), e);
            return Time.valueOf("00:00:00");
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    LGR.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Gets the total used flexible break time for the time in date
     * @param attendanceDate The date to get break time for
     * @return Time object with total used break time
     */
    public static Time getUsedFlexialbeBreakTimeWithTimeIn(LocalDate attendanceDate) {
        if (attendanceDate == null) {
            return Time.valueOf("00:00:00");
        }
        
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            
            if (isShiftWithinTwoDates()) {
                LGR.debug("Break within two dates for attendance: " + attendanceDate);
                PreparedStatement statement = connection.prepareStatement(
                        "Select TOTAL_USED_TIME from USED_BREAK where USER_ID=? and COMPANY_ID=? and id =? ");
                statement.setString(1, String.valueOf(UserModel.getInstance().getUserId()));
                statement.setInt(2, UserModel.getInstance().getSelectedCompanyId());
                
                String currentTwoDatesId = getInstance().getFlexibleBreakCurrentTwoDatesIdForAttendance(attendanceDate);
                statement.setString(3, currentTwoDatesId);
                
                ResultSet resultSet = statement.executeQuery();
                
                String totalTime = "00:00:00";
                while (resultSet.next()) {
                    Time t = resultSet.getTime("TOTAL_USED_TIME");
                    if (t != null) {
                        totalTime = TimeZoneUtils.getInstance().sumTwoTimes(totalTime, t.toString());
                    }
                }
                statement.close();
                return Time.valueOf(totalTime);
            } else {
                LGR.debug("Break within one day for attendance: " + attendanceDate);
                PreparedStatement statement = connection.prepareStatement(
                        "Select TOTAL_USED_TIME from USED_BREAK where BREAK_DATE=? and USER_ID=? and COMPANY_ID=? ");
                statement.setDate(1, Date.valueOf(attendanceDate));
                statement.setString(2, String.valueOf(UserModel.getInstance().getUserId()));
                statement.setInt(3, UserModel.getInstance().getSelectedCompanyId());
                ResultSet resultSet = statement.executeQuery();
                
                String totalTime = "00:00:00";
                while (resultSet.next()) {
                    Time t = resultSet.getTime("TOTAL_USED_TIME");
                    if (t != null) {
                        totalTime = TimeZoneUtils.getInstance().sumTwoTimes(totalTime, t.toString());
                    }
                }
                statement.close();
                return Time.valueOf(totalTime);
            }
        } catch (Exception e) {
            LGR.error("Error in getUsedFlexialbeBreakTimeWithTimeIn: " + e.getMessage(), e);
            return Time.valueOf("00:00:00");
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    LGR.error("Error closing connection in getUsedFlexialbeBreakTimeWithTimeIn: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Gets the current two dates ID for flexible break
     * @return String ID for the current break period
     */
    private String getFlexableBreakCurrentTwoDatesId() {
        if (isShiftWithinTwoDates()) {
            if (LocalTime.now(TimeZoneUtils.localZoneId).isAfter(getShiftStartTime().toLocalTime()) &&
                    LocalTime.now(TimeZoneUtils.localZoneId).isBefore(LocalTime.of(23, 59, 59))) {
                System.out.println("Return : L1");
                return "L : " + LocalDate.now(TimeZoneUtils.localZoneId) + "-to-" +
                        LocalDate.now(TimeZoneUtils.localZoneId).plusDays(1) + " Com_id:" +
                        UserModel.getInstance().getSelectedCompanyId();
            } else {
                System.out.println("Return : L2");
                return "L : " + LocalDate.now(TimeZoneUtils.localZoneId).minusDays(1) + "-to-" +
                        LocalDate.now(TimeZoneUtils.localZoneId) + " Com_id:" +
                        UserModel.getInstance().getSelectedCompanyId();
            }
        } else {
            return "S:" + LocalDate.now(TimeZoneUtils.localZoneId);
        }
    }

    /**
     * Gets the current two dates ID for flexible break for the time in date
     * @param attendanceDate The date to get break ID for
     * @return String ID for the current break period
     */
    private String getFlexibleBreakCurrentTwoDatesIdForAttendance(LocalDate attendanceDate) {
        if (isShiftWithinTwoDates()) {
            System.out.println("Return : L1");
            return "L : " + attendanceDate + "-to-" +
                    attendanceDate.plusDays(1) + " Com_id:" +
                    UserModel.getInstance().getSelectedCompanyId();
        } else {
            return "S:" + attendanceDate;
        }
    }

    /**
     * Checks if shift spans across two dates
     * @return true if shift spans two dates, false otherwise
     */
    public static boolean isShiftWithinTwoDates() {
        return getInstance().getShiftStartTime().getTime() > getInstance().getShiftEndTime().getTime();
    }

    // Sets User Break Details Json Array
    public void setBreaksJSon(JSONArray userBreaks) {
        this.userBreaks = userBreaks;
    }

    // Gets User Break Details Json Array
    public JSONArray getBreaksJSon() {
        return userBreaks;
    }

    /**
     * Checks if the user has a flexible break type
     *
     * @return boolean status of the is flexible break
     */
    public boolean isFlexibleBreak() {
        return getBreakType().name().equalsIgnoreCase(BreakTypes.FLEXIBLE.name());
    }

    public boolean isNoBreak() {
        if (getBreakType() == null) {
            return true;
        }
        return getBreakType().name().equals(BreakTypes.NO_BREAK.name());
    }


    /**
     * Returns the current break type of the user from JSONArray details
     *
     * @return BreakType No_BREAK , EN_FORCE or FlEXIBLE as per database
     */

    public BreakTypes getBreakType() {
        if (userBreaks == null || (userBreaks.size() < 1)) {
            return BreakTypes.NO_BREAK;
        } else {
            // break for the user is available
            // 1- for Flexible
            if (((JSONObject) userBreaks.get(0)).get("type").toString().equals("1")) {
                return BreakTypes.FLEXIBLE;
            } else if (((JSONObject) userBreaks.get(0)).get("type").toString().equals("2")) {
                return BreakTypes.EN_FORCE;
            } else {
                return BreakTypes.NO_BREAK;
            }
        }
    }

    /**
     * Adds the break time (which took by the users) into the local database with date
     *
     * @param date        the date in which break time added
     * @param severalTime the break time to add
     */

    public synchronized void addBreakTimeInDB(java.util.Date date, LocalTime severalTime) {
        LGR.info("addBreakTimeInDB called with date: " + date + " and time: " + severalTime);

        try {
            // get all the data from local database for today's date
            HashMap<String, Object> usedBreakMap = getInstance().getActiveBreakIdFromDB(date);
            LGR.info("Fetched usedBreakMap from DB: " + usedBreakMap);

            if (usedBreakMap != null) {
                LGR.info("Active Break Record found. Updating used breaks with time: " + severalTime);
                updateUsedBreaks(severalTime, usedBreakMap);
            } else {
                LGR.info("No active break record found for this day. Inserting new used break with time: " + severalTime);
                insertUsedBreaks(severalTime);
            }

        } catch (Exception e) {
            LGR.error("Exception occurred in addBreakTimeInDB: " + e.getMessage(), e);
        }
    }

    private boolean isThisBreakIdAlreadyExists(Object id) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = DBCache.getConnection();
            statement = connection.prepareStatement("select * from  USED_BREAK where id =?");
            statement.setString(1, id.toString());
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                statement.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Updates the used breaks table in local database
     *
     * @param severalTime  new Break time need to update
     * @param usedBreakMap previous data which is already available in the database
     */

    private void updateUsedBreaks(LocalTime severalTime, HashMap<String, Object> usedBreakMap) {
        Connection connection = null;

        try {
            connection = DBCache.getConnection();
            String totalUsedTime = (String) usedBreakMap.get("total_used_time");
            String spentTime = Time.valueOf(severalTime).toString();

            PreparedStatement statement = connection.prepareStatement(
                    "update  USED_BREAK set  total_used_time=?  where id =?");
            statement.setString(1, TimeZoneUtils.getInstance().sumTwoTimes(totalUsedTime, spentTime));
            statement.setString(2, usedBreakMap.get("id").toString());

            statement.executeUpdate();
            statement.close();
        } catch (Exception e) {
            LGR.error(e.getMessage());
            LGR.error("============> Time:" + severalTime);
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * inserts the new used break data into the local database used_breaks table
     *
     * @param severalTime the break time to store
     */

    private void insertUsedBreaks(LocalTime severalTime) {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();

            PreparedStatement statement = connection.prepareStatement("insert into USED_BREAK " +
                    "(id ,USER_ID, COMPANY_ID, TOTAL_USED_TIME, BREAK_DATE) " +
                    "values (?,?,?,?,?)");

            statement.setString(1, getFlexableBreakCurrentTwoDatesId());
            statement.setString(2, String.valueOf(UserModel.getInstance().getUserId()));
            statement.setInt(3, UserModel.getInstance().getSelectedCompanyId());
            statement.setTime(4, Time.valueOf(severalTime));
            statement.setDate(5, isShiftWithinTwoDates() ? null : Date.valueOf(LocalDate.now(TimeZoneUtils.localZoneId)));

            statement.execute();
            statement.close();
        } catch (Exception e) {
            LGR.error(e.getMessage(), e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Gets the active break id from database which is based on the given date
     *
     * @param date the date in which break time added
     * @return the hashmap include all the data in the database
     */

    private HashMap<String, Object> getActiveBreakIdFromDB(java.util.Date date) {
        JSONArray result;
        if (isShiftWithinTwoDates()) {

            String[] pera = {
                    String.valueOf(UserModel.getInstance().getUserId()),
                    String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                    getFlexableBreakCurrentTwoDatesId()
            };
            result = DBCache.getInstance().executeQuery(
                    "select id,TOTAL_USED_TIME  from  USED_BREAK where user_id=?  and  company_id=?  and id=? "
                    , pera);
        } else {
            LocalDate localDate = date.toInstant().atZone(TimeZoneUtils.localZoneId).toLocalDate();
            String[] pera = {
                    String.valueOf(UserModel.getInstance().getUserId()),
                    String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                    String.valueOf(localDate)
            };
            result = DBCache.getInstance().executeQuery(
                    "select id,TOTAL_USED_TIME  from  USED_BREAK where user_id=?  and  company_id=?  and break_date=? "
                    , pera);
        }
        HashMap<String, Object> map = new HashMap<>();
        if (result.size() > 0) {
            map.put("id", (((JSONObject) result.get(0)).get("id")).toString());
            map.put("total_used_time", ((JSONObject) result.get(0)).get("total_used_time").toString());
            return map;
        } else {
            return null;
        }
    }


    /**
     * Gets the remaining Flexiable break
     *
     * @return Time of the remaining break
     */

    public Time getRemainingFlexiableBreakFromDB() {
        // Get used Flexiable break time from local database
        Time totalUsedFlaxibleTime = getUsedFlexialbeBreakTime();


        if (totalUsedFlaxibleTime == null) {
            try {
                return Time.valueOf(((JSONObject) userBreaks.get(0)).get("start_time").toString());
            } catch (Exception e) {
                LGR.error("ERROR In Time.valueOf (((JSONObject) userBreaks.get(0)).get(\"start_time\").toString()); ", e);
                return null;
            }
        }

        String startTimeString = ((JSONObject) userBreaks.get(0)).get("start_time").toString();

        if (startTimeString != null && !startTimeString.trim().isEmpty()) {
            long assignedSeconds = TimeZoneUtils.getInstance().timeToSeconds(startTimeString);
            long usedSeconds = TimeZoneUtils.getInstance().timeToSeconds(totalUsedFlaxibleTime.toString());

            LGR.info("Total Assigned Seconds in a day: " + assignedSeconds);
            LGR.info("Total Used Seconds in a day: " + usedSeconds);

            if (usedSeconds >= assignedSeconds) {
                return Time.valueOf("00:00:00");
            } else {
                long totalRemaining = assignedSeconds - usedSeconds;
                LGR.info("Remaining Time in seconds: " + totalRemaining);
                return Time.valueOf(TimeZoneUtils.getInstance().secondsToTime(totalRemaining));
            }
        } else {
            LGR.error("#ERROR IN BREAK TEXT :" + startTimeString);
            return null;
        }
    }

    /**
     * Checks whether the user used all the break time in a day
     *
     * @return boolean
     */
    public boolean isUserUsedTotalFlexiableBreak() {
        // Get used Flexiable break time from local database
        Time totalUsedFlaxibleTime = getUsedFlexialbeBreakTime();
        if (totalUsedFlaxibleTime == null) {
            return false;
        }

        String startTimeString = ((JSONObject) userBreaks.get(0)).get("start_time").toString();

        if (startTimeString != null && !startTimeString.trim().isEmpty()) {
            long assignedSeconds = TimeZoneUtils.getInstance().timeToSeconds(startTimeString);
            long usedSeconds = TimeZoneUtils.getInstance().timeToSeconds(totalUsedFlaxibleTime.toString());

            LGR.info("Total Assigned Seconds in a day: " + assignedSeconds);
            LGR.info("Total Used Seconds in a day: " + usedSeconds);

            return usedSeconds >= assignedSeconds;
        }
        LGR.error("#ERROR IN BREAK TEXT :" + startTimeString);
        return true;
    }

    /**
     * Returns the total allocated flexiable break for the current user in shift
     *
     * @return start_time column in the json array as Time
     */
    public Time getAssignedFlexableBreak() {
        if (getInstance().userBreaks == null || getInstance().userBreaks.isEmpty()) {
            return Time.valueOf("00:00:00");
        } else {
            String startTimeString = ((JSONObject) getInstance().userBreaks.get(0)).get("start_time").toString();

            if (startTimeString != null && !startTimeString.trim().isEmpty()) {
                return Time.valueOf(startTimeString);
            } else {
                return Time.valueOf("00:00:00");
            }
        }
    }

    /**
     * Returns the total break time allocated to the user
     *
     * @return String as total break time
     */
    public String getTotalBreakTime() {
        if (getInstance().userBreaks == null || getInstance().userBreaks.isEmpty()) {
            return "00:00:00";
        } else if (isFlexibleBreak()) {
            return ((JSONObject) getInstance().userBreaks.get(0)).get("start_time").toString();
        } else {
            long totalSeconds = 0;
            for (int i = 0; i < getInstance().userBreaks.size(); i++) {
                String startTimeString = ((JSONObject) getInstance().userBreaks.get(i)).get("start_time").toString();
                String endTimeString = ((JSONObject) getInstance().userBreaks.get(i)).get("end_time").toString();

                long startSec = TimeZoneUtils.getInstance().timeToSeconds(startTimeString);
                long endSec = TimeZoneUtils.getInstance().timeToSeconds(endTimeString);

                if (endSec > startSec) {
                    totalSeconds += (endSec - startSec);
                } else {
                    // midnight crossing
                    totalSeconds += (86400 - startSec) + endSec;
                }
            }
            return TimeZoneUtils.getInstance().secondsToTime(totalSeconds);
        }
    }

    /**
     * Returns the shift id
     *
     * @return long number as unique id
     */
    public long getShiftId() {
        if (userBreaks == null || userBreaks.isEmpty()) {
            return -1L;
        } else {
            return Long.parseLong(((JSONObject) userBreaks.get(0)).get("shift_id").toString());
        }
    }

    /**
     * Returns the shift start time as Time
     *
     * @return time in a day as hh:mm:ss
     */
    public Time getShiftStartTime() {
        if (userBreaks == null || userBreaks.isEmpty()) {
            LGR.debug("User Break object is null or empty: " + userBreaks);
            return Time.valueOf("00:00:00");
        } else {
            return Time.valueOf(((JSONObject) userBreaks.get(0)).get("shift_start_time").toString());
        }
    }

    /**
     * Returns the shift end time as Time
     *
     * @return time in a day as hh:mm:ss
     */
    public Time getShiftEndTime() {
        if (userBreaks == null || userBreaks.isEmpty()) {
            LGR.debug("User Break object is null or empty: " + userBreaks);
            return Time.valueOf("23:59:59");
        } else {
            return Time.valueOf(((JSONObject) userBreaks.get(0)).get("shift_end_time").toString());
        }
    }

    /**
     * Returns the breakid
     *
     * @return long number as unique id
     */
    public long getActiveBreakId() {
        long activeBreakId = 0;
        if (userBreaks == null || userBreaks.isEmpty()) {
            return activeBreakId;
        } else if (isFlexibleBreak()) {
            activeBreakId = Long.parseLong(((JSONObject) userBreaks.get(0)).get("break_id").toString());

        } else {
            for (Object ub : getInstance().userBreaks) {
                Time startTime = Time.valueOf(((JSONObject) ub).get("start_time").toString());
                Time endTime = Time.valueOf(((JSONObject) ub).get("end_time").toString());
                if (startTime.toLocalTime().isBefore(LocalTime.now(TimeZoneUtils.localZoneId)) &&
                        endTime.toLocalTime().isAfter(LocalTime.now(TimeZoneUtils.localZoneId))) {
                    activeBreakId = Long.parseLong(((JSONObject) ub).get("break_id").toString());
                }
            }
        }
        return activeBreakId;
    }

    public void removeRecordFromUsedBreakTable() {
        Connection connection = null;
         PreparedStatement statement = null;
        try {
            connection = DBCache.getConnection();
            statement = connection.prepareStatement("delete from  USED_BREAK where BREAK_DATE < ? ");
            statement.setDate(1, Date.valueOf(LocalDate.now(TimeZoneUtils.localZoneId).minusDays(7)));
            statement.execute();

            statement = connection.prepareStatement("DELETE FROM USED_BREAK WHERE  BREAK_DATE IS NULL  AND ID NOT IN  (?,?,?,?) AND COMPANY_ID=?");


            statement.setString(1,"L : "+ (Date.valueOf(LocalDate.now(TimeZoneUtils.localZoneId))).toString() + "-to-" + (Date.valueOf( LocalDate.now(TimeZoneUtils.localZoneId).plusDays(1))).toString() + " Com_id:" + UserModel.getInstance().getSelectedCompanyId());
            statement.setString(2,"L : "+ (Date.valueOf(LocalDate.now(TimeZoneUtils.localZoneId).minusDays(1))).toString() + "-to-" + (Date.valueOf( LocalDate.now(TimeZoneUtils.localZoneId))).toString() + " Com_id:" + UserModel.getInstance().getSelectedCompanyId());
            statement.setString(3,"L : "+ (Date.valueOf(LocalDate.now(TimeZoneUtils.localZoneId).minusDays(2))).toString() + "-to-" + (Date.valueOf( LocalDate.now(TimeZoneUtils.localZoneId).minusDays(1))).toString() + " Com_id:" + UserModel.getInstance().getSelectedCompanyId());
            statement.setString(4,"L : "+ (Date.valueOf(LocalDate.now(TimeZoneUtils.localZoneId).minusDays(3))).toString() + "-to-" + (Date.valueOf( LocalDate.now(TimeZoneUtils.localZoneId).minusDays(2))).toString() + " Com_id:" + UserModel.getInstance().getSelectedCompanyId());
            statement.setInt(5, UserModel.getInstance().getSelectedCompanyId());
            statement.execute();

            
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (!statement.isClosed()) {
                    statement.close();
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * This enum used to identify the different types of the breaks
     */

    public enum BreakTypes {
        FLEXIBLE, EN_FORCE, NO_BREAK
    }

}
