package com.valleRen.models;

import com.valleRen.localDB.dao.AppSettingsDAO;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide settings held in static fields; the values here are defaults until reassigned, and
 * every reader shares the same state.
 */
public class CompanySettings {
    // ----------------- Default values -----------------
    public static String timeTracking = "1";                    // 1 = allowed
    public static String captureScreen = "1";                   // Allow screenshot capture
    public static int captureScreenDuration = 10;
    public static int captureScreenLimit = 3;
    public static String captureScreenImageQuality = "low";     // image quality

    public static String idleTimeTracking = "1";                // Allow idle tracking
    public static int idleTimeThreshold = 1;

    public static String webAppTracking = "1";                  // Allow web-app tracking
    public static String defaultApprovalIdleTime = "reject";    // approve/reject idle time
    public static String weekDays;
    public static String timeZoneId = ZoneId.of("Asia/Karachi").getId();
    public static String timeFormat;
    public static String dateFormat;
    public static String localDataStorageLimit = "05:00:00"; // hh:mm:ss
    public static int idleTimeLimitHours = 5;
    public static int userTimeSheetLimit;
    
    public static int attendanceAccess = 1;                     // 1 = allowed (default: allowed)
    public static String attendanceRelaxationTime = "00:00:00"; // Relaxation time in HH:MM:SS format (default: 00:00:00)
    public static String videoRecordingSpeedX = "1";            // video recording speed multiplier
    public static String isScreenRecordingEnabled = "2";           //Screen recording: enabled when 1, disabled by default
    public static String platformAccess=""; //List of Platform Access (desktop is checked here)

    /* 
        * 0 = Disabled
        * 1 = Enabled
        * 2 = Not Applicable (default)
    */
    public static int isMouseJigglerEnabled = 2;                 // 0 = Disabled, 1 = Enabled , 2 = Not Applicable
    public static int mouseJigglerAlertInterval = 30;       // intervals threshold in minutes 
    public static int mouseJigglerAlertThreshold = 4;           // NonHumans alerted clicks threshold triggered in each interval
    public static int behavioralAnalysisIntervalSec = 10;       // interval in seconds for behavioral analysis check
    public static boolean behavioralEnforcementEnabled = false;
    
    // App-Level Kill Switch
        // When true, behavioral detection is stopped until it is reset on logout
        // Loaded from database on first access to persist across restarts
        private static volatile Boolean isDetectionStoppedCached = null;
        
        // ----------------- Time tracking  -----------------
        public static boolean allowTimeTracking() {
            return timeTracking.equals("1");
        }

        /**
         * Each feature flag also requires the master timeTracking switch. For example,
         * captureScreen "1" with timeTracking "0" still yields false.
         */
        public static boolean allowScreenCapture() {
            return allowTimeTracking() && captureScreen.equals("1");
        }

        public static boolean allowWebAppTracking() {
            return allowTimeTracking() && webAppTracking.equals("1");
        }

        public static boolean allowIdleTracking() {
            return allowTimeTracking() && idleTimeTracking.equals("1");
        }
        
        // ----------------- Attendance access check ----------------
        public static boolean isAttendanceAllowed() {
            return attendanceAccess == 1;
        }

        // ----------------- DESKTOP access check ----------------
        public static boolean isDesktopAccessAllowed() {
            // A null or empty value means no platform access.
            if(platformAccess==null || platformAccess.isEmpty())
                return false;

            // This is a case-sensitive substring match: any value containing "desktop" passes, and
            // "Desktop" does not.
            return platformAccess.contains("desktop");
        }

        // ----------------- Behavioral Detection Stop Methods -----------------
        /**
         * Checks if behavioral detection has been stopped.
         * Loads value from database on first access (cached after first check).
         */
        public static boolean isDetectionStopped() {
            // Null means not loaded yet. Only a stored "1" counts as stopped, so a missing key
            // (default "0") leaves detection running. After the first load the cache is never
            // reread from the database; only the stop and reset methods change it.
            if (isDetectionStoppedCached == null) {
                // Load from database on first access
                String val = AppSettingsDAO.getAppSettings(AppSettingsDAO.AppSettingsKeys.IS_CLICKER_DETECTION_STOPPED, "0");
                isDetectionStoppedCached = "1".equals(val);
            }
            return isDetectionStoppedCached;
        }

        /**
         * Stops behavioral detection.
         * Persists both in memory cache and in database.
         */
        public static void stopBehavioralDetection() {
            // The flag takes effect in memory at once. The database write runs on its own thread
            // so the caller does not wait on it.
            isDetectionStoppedCached = true;
            // Persist to database on a background thread
            new Thread(() -> AppSettingsDAO.insertOrUpdate(AppSettingsDAO.AppSettingsKeys.IS_CLICKER_DETECTION_STOPPED, "1")).start();
        }

        /**
         * Resets the detection stop state.
         * Called on logout to allow detection on next login.
         * Resets both in memory cache and in database.
         */
        public static void resetBehavioralDetectionOnLogout() {
            // The write is synchronous so the stored "0" is in place before logout continues, and
            // the next first load sees detection running.
            isDetectionStoppedCached = false;
            // Persist to database synchronously
            AppSettingsDAO.insertOrUpdate(AppSettingsDAO.AppSettingsKeys.IS_CLICKER_DETECTION_STOPPED, "0");
        }

        // ----------------- Behavioral Analytics Access checks ---------
        /**  check if behavioral detection is enabled
        *   Requires: timeTracking ON, isMouseJigglerEnabled == 1, and NOT stopped
        * */
        public static boolean isBehavioralDetectionEnabled() {
            // isDetectionStopped is evaluated last, so the database is read only when tracking and
            // the jiggler setting are both on.
            return allowTimeTracking() && isMouseJigglerEnabled == 1 && !isDetectionStopped();
        }
        
        public static boolean isMouseJigglerAllowed() {
            // Delegates to isBehavioralDetectionEnabled
            return isBehavioralDetectionEnabled();
        }
        
        public static int getBehavioralAnalysisInterval() {
            return behavioralAnalysisIntervalSec;
        }
        
        public static int getBehavioralWindowMinutes() {
            // Non-positive values fall back to 30 minutes. For example, 0 or -5 gives 30, and 15
            // gives 15.
            return mouseJigglerAlertInterval > 0 ? mouseJigglerAlertInterval : 30;
        }
        
        public static int getMouseJigglerAlertThreshold() {
            // Same rule: a threshold of 0 or less becomes 4.
            return mouseJigglerAlertThreshold > 0 ? mouseJigglerAlertThreshold : 4;
        }
        
        public static boolean isBehavioralEnforcementEnabled() {
            return behavioralEnforcementEnabled;
        }
        
        // ----------------- WeekDays Configuration -----------------
        /**
         * Returns the weekly off-days decoded from the weekDays setting.
         */
        public static Set<DayOfWeek> getWeeklyOffDays() {
            // The setting is reparsed on every call. Each call returns a new EnumSet, except for
            // the explicit-empty forms.
            return parseWeeklyOffDays(weekDays);
        }

        public static boolean isWeeklyOff(LocalDate date) {
            // A null date counts as a working day.
            if (date == null) return false;
            return isWeeklyOff(date.getDayOfWeek());
        }

        public static boolean isWeeklyOff(DayOfWeek dayOfWeek) {
            if (dayOfWeek == null) return false;
            return getWeeklyOffDays().contains(dayOfWeek);
        }

        /**
         * Parses a weekDays value into a set of DayOfWeek values.
         * Quoted tokens are tried first, then bare weekday names; explicit empty
         * values yield an empty set, missing or unrecognized values yield Sunday.
         */
        public static Set<DayOfWeek> parseWeeklyOffDays(String raw) {
            // A missing value, including the literal text "null", defaults to Sunday.
            if (raw == null || raw.trim().isEmpty() || "null".equalsIgnoreCase(raw.trim())) {
                // Missing value: fall back to Sunday
                return EnumSet.of(DayOfWeek.SUNDAY);
            }

            String input = raw.trim();

            // Explicit empty states: leave week empty, do not backfill Sunday.
            if ("a:0:{}".equals(input) || "[]".equals(input) || "none".equalsIgnoreCase(input)) {
                // This set is unmodifiable, unlike the EnumSet results, so callers must not add to
                // it.
                return Collections.emptySet();
            }

            // Unescapes \" so a value stored with escaped quotes still yields quoted tokens.
            input = input.replace("\\\"", "\"");

            Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);

            // First pass takes every double-quoted token, keys included. ["6","7"] gives Saturday
            // and Sunday; ["sat","xyz"] gives Saturday alone.
            Pattern quotePattern = Pattern.compile("\"([^\"]+)\"");
            Matcher quoteMatcher = quotePattern.matcher(input);
            while (quoteMatcher.find()) {
                DayOfWeek dow = parseDayToken(quoteMatcher.group(1));
                if (dow != null) {
                    days.add(dow);
                }
            }
            if (!days.isEmpty()) {
                return days;
            }

            // Second pass runs only when no quoted token matched. It takes whole-word names and
            // abbreviations: "Sat, Sun" gives Saturday and Sunday. Bare digits are not matched
            // here, so "6,7" falls through to Sunday.
            Pattern wordPattern = Pattern.compile("(?i)\\b(monday|tuesday|wednesday|thursday|friday|saturday|sunday|mon|tue|tues|wed|thu|thur|thurs|fri|sat|sun)\\b");
            Matcher wordMatcher = wordPattern.matcher(input);
            while (wordMatcher.find()) {
                DayOfWeek dow = parseDayToken(wordMatcher.group(1));
                if (dow != null) {
                    days.add(dow);
                }
            }
            if (!days.isEmpty()) {
                return days;
            }

            // Nothing recognized: default to Sunday
            return EnumSet.of(DayOfWeek.SUNDAY);
        }

        /**
         * Names match by case-insensitive prefix, so "Mon", "monday" and "MONDAYS" all map to
         * Monday. Unknown tokens give null and the caller skips them.
         */
        private static DayOfWeek parseDayToken(String token) {
            if (token == null) {
                return null;
            }
            String clean = token.trim().toLowerCase(Locale.ROOT);

            if (clean.startsWith("mon")) return DayOfWeek.MONDAY;
            if (clean.startsWith("tue")) return DayOfWeek.TUESDAY;
            if (clean.startsWith("wed")) return DayOfWeek.WEDNESDAY;
            if (clean.startsWith("thu")) return DayOfWeek.THURSDAY;
            if (clean.startsWith("fri")) return DayOfWeek.FRIDAY;
            if (clean.startsWith("sat")) return DayOfWeek.SATURDAY;
            if (clean.startsWith("sun")) return DayOfWeek.SUNDAY;

            // Digits run 1 = Monday through 7 = Sunday, with 0 also read as Sunday. Any other
            // number gives null.
            if ("1".equals(clean)) return DayOfWeek.MONDAY;
            if ("2".equals(clean)) return DayOfWeek.TUESDAY;
            if ("3".equals(clean)) return DayOfWeek.WEDNESDAY;
            if ("4".equals(clean)) return DayOfWeek.THURSDAY;
            if ("5".equals(clean)) return DayOfWeek.FRIDAY;
            if ("6".equals(clean)) return DayOfWeek.SATURDAY;
            if ("7".equals(clean) || "0".equals(clean)) return DayOfWeek.SUNDAY;

            return null;
        }
}
