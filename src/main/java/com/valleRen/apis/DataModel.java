package com.valleRen.apis;

import com.valleRen.localDB.DBCache;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.ValleRenPop;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.UserModel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DataModel {
    private static final Logger LGR = Logger.getLogger(DataModel.class);
    /** Minutes the PC clock may differ from the server's before sign-in is blocked. */
    private static final long ALLOWED_CLOCK_DIFFERENCE_MINUTES = 5;
    private static DataModel instance;

    public static DataModel getInstance() {
        if (instance == null) {
            instance = new DataModel();
        }
        return instance;
    }

    private DataModel() {
    }

    /** MD5 of the text, Base64 encoded. */
    public static String md5(String text) {
        return Base64.getEncoder().encodeToString(md5Digest(text));
    }

    /** MD5 of the text, lower-case hex. */
    public static String md5Base16(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5Digest(text)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] md5Digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares the PC clock with the server's. true (and a notice) when they differ by more than
     * ALLOWED_CLOCK_DIFFERENCE_MINUTES: sign-in is blocked. false when they agree or the server can't be reached.
     */
    public boolean checkTimeDifference() {
        long difference;
        try {
            String serverTime = TTHApi.getInstance().getServerTime();
            TimeZoneUtils.getInstance();
            difference = TimeZoneUtils.getTimeDifferenceInMinutes(Instant.now().toString(), serverTime);
        } catch (Exception e) {
            LGR.warn("Server time not available, clock not checked: " + e.getMessage());
            return false;
        }
        LGR.info("PC clock differs from the server's by " + difference + " minutes");
        if (Math.abs(difference) <= ALLOWED_CLOCK_DIFFERENCE_MINUTES) {
            return false;
        }
        Platform.runLater(() -> new ValleRenPop(ValleRenPop.Types.INFO_WITH_OK,
                Localization.getValue("Incorrect date and time"),
                Localization.getValue("Your computer's date and time do not match the server's. Correct them and sign in again."),
                null));
        return true;
    }

    /** Makes this device the user's device on the server, then in the local user record. */
    public void updateMacAddress(String macAddress) {
        try {
            TTHApi.getInstance().updateMacAddress(macAddress);
            UserModel.getInstance().changeMacAddressIntoLocalDb();
        } catch (Exception e) {
            LGR.error("Device not registered on the server: " + e.getMessage(), e);
        }
    }

    /** Signs out the user's sessions on the device with this address. */
    public void logoutMacAddress(String macAddress) {
        try {
            TTHApi.getInstance().logoutMacAddress(macAddress);
        } catch (Exception e) {
            LGR.error("Old device not signed out on the server: " + e.getMessage(), e);
        }
    }

    public void addClientVersionUpdateOnServer() {
        try {
            TTHApi.getInstance().addClientVersionUpdate(AppPropertiesModel.getInstance().APP_VERSION);
        } catch (Exception e) {
            LGR.error("Installed version not reported to the server: " + e.getMessage(), e);
        }
    }

    /** Mirrors a new timesheet entry (UTC start/end) in TODAY_TIME_LOG until the server sends it back. */
    public void addTodayLog(JSONObject timeLog) {
        long projectId = toLong(timeLog.get("project_id"));
        long courseId = toLong(timeLog.get("course_id"));
        long activityId = projectId == 0 && courseId != 0 ? courseId : toLong(timeLog.get("activity_id"));
        String start = String.valueOf(timeLog.get("start_time"));
        String end = String.valueOf(timeLog.get("end_time"));
        long seconds = TimeZoneUtils.getInstance().getTimeDiffrence(start, end) / 1000;
        String[] params = {
                String.valueOf(timeLog.get("user_id")), String.valueOf(timeLog.get("company_id")),
                String.valueOf(projectId), String.valueOf(activityId), start, end,
                String.valueOf(timeLog.get("type")), TimeZoneUtils.getInstance().secondsToTime(seconds),
                timeLog.get("activity_percentage") == null ? null : timeLog.get("activity_percentage").toString()
        };
        DBCache.getInstance().executeUpdate("INSERT INTO TODAY_TIME_LOG (USER_ID, COMPANY_ID, PROJECT_ID, ACTIVITY_ID, START_TIME, END_TIME, TYPE, TIME_SPENT, IS_PUSHED, "
                + "ACTIVITY_PERCENTAGE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, false, ?)", params);
    }

    /** Writes the task's status and total time into ACTIVITY_LOG. */
    public void updateActivityStatus(ActivityModel activity) {
        String[] params = {
                activity.getStatus(), activity.getTotalTime(),
                String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                String.valueOf(activity.getProjectId()), String.valueOf(activity.getActivityId())
        };
        DBCache.getInstance().executeUpdate("UPDATE ACTIVITY_LOG SET STATUS = ?, TOTAL_TIME = COALESCE(?, TOTAL_TIME) "
                + "WHERE USER_ID = ? AND COMPANY_ID = ? AND PROJECT_ID = ? AND ACTIVITY_ID = ?", params);
    }

    /**
     * Today's time from TODAY_TIME_LOG: {logged (all but breaks) "HH:mm:ss", break "HH:mm:ss",
     * activity % = the tracker's activity of the entries, weighted by their length}.
     */
    public String[] getTodayTimeSpent() {
        String start = TimeZoneUtils.getInstance().startOfDayUTC();
        String end = TimeZoneUtils.getInstance().endOfDayUTC();
        String[] params = {
                String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                start, end, start, end
        };
        JSONArray rows = DBCache.getInstance().executeQuery("SELECT TYPE, ACTIVITY_PERCENTAGE, {fn timestampdiff(SQL_TSI_SECOND, START_TIME, END_TIME)} AS SECONDS "
                + "FROM TODAY_TIME_LOG WHERE USER_ID = ? AND COMPANY_ID = ? AND (START_TIME BETWEEN ? AND ? OR END_TIME BETWEEN ? AND ?)", params);
        long active = 0;
        long idle = 0;
        long breaks = 0;
        long measured = 0;
        double weighted = 0;
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            long seconds = toLong(row.get("seconds"));
            String type = String.valueOf(row.get("type"));
            if (type.equals("B")) {
                breaks += seconds;
            } else if (type.equals("I")) {
                idle += seconds;
            } else {
                active += seconds;
            }
            if (row.get("activity_percentage") != null) {
                measured += seconds;
                weighted += ((Number) row.get("activity_percentage")).doubleValue() * seconds;
            }
        }
        // no tracker runs where time tracking is off: hand-entered time carries no activity (Summary shows 0%)
        double activity = measured == 0 || !com.valleRen.models.CompanySettings.allowTimeTracking() ? 0 : weighted / measured;
        return new String[]{
                TimeZoneUtils.getInstance().secondsToTime(active + idle),
                TimeZoneUtils.getInstance().secondsToTime(breaks),
                String.valueOf(activity)
        };
    }

    /**
     * Counts of the user's open tasks (or courses): pending, in_progress, overdue (due date passed);
     * on_time: completed ones whose due date has not passed.
     */
    public JSONObject getDetailedSummary(boolean isCourse) {
        String[] params = {
                DBCache.getUTCTime(), DBCache.getUTCTime(),
                String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId())
        };
        JSONArray rows = DBCache.getInstance().executeQuery("SELECT "
                + "SUM(CASE WHEN STATUS = 'pending' THEN 1 ELSE 0 END) AS PENDING, "
                + "SUM(CASE WHEN STATUS = 'in progress' THEN 1 ELSE 0 END) AS IN_PROGRESS, "
                + "SUM(CASE WHEN STATUS <> 'completed' AND DUE_DATE < ? THEN 1 ELSE 0 END) AS OVERDUE, "
                + "SUM(CASE WHEN STATUS = 'completed' AND (DUE_DATE IS NULL OR DUE_DATE >= ?) THEN 1 ELSE 0 END) AS ON_TIME "
                + "FROM ACTIVITY_LOG WHERE USER_ID = ? AND COMPANY_ID = ? AND PROJECT_ID " + (isCourse ? "= 0" : "<> 0"), params);
        JSONObject summary = new JSONObject();
        JSONObject row = rows.isEmpty() ? new JSONObject() : (JSONObject) rows.get(0);
        for (String key : new String[]{"pending", "in_progress", "overdue", "on_time"}) {
            summary.put(key, toLong(row.get(key)));
        }
        return summary;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
