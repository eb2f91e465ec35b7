/*
 * Converts and formats dates and times between a UTC "server" form and a configurable local, or
 * company, time zone, and does HH:mm:ss arithmetic on time strings. Formatters, zones and pattern
 * strings are static and shared, so a change made through any call affects every caller. The
 * constructor, run once through getInstance, pins the server formatters to UTC and calls
 * setLocalTimeZone, which rebinds the local formatters. setServerDateFormat and
 * setServerTimeFormat rebuild the company patterns and then recompute the combined date-time
 * pattern. Server strings use "yyyy-MM-dd HH:mm:ss" in UTC, while local strings use "MMM dd, yyyy
 * HH:mm" in the local zone.
 */
package com.valleRen.apis;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class TimeZoneUtils {

    private static final Logger LGR = Logger.getLogger(TimeZoneUtils.class);
    /**
     * These server formatters read and write UTC only after the constructor has set their zone.
     * Until then they use the JVM default zone.
     */
    private static SimpleDateFormat serverDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static SimpleDateFormat localDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH);
    private static DateTimeFormatter localClockTimeFormat = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
    private static SimpleDateFormat localDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * The three company formatters start null. Within this class, companyTimeFormat and
     * companyTimeFormatWithOutSec are built only by setServerTimeFormat, so the Date branches of
     * formatCompanyTime and formatCompanyTimeWithOutSeconds depend on that call.
     */
    public static SimpleDateFormat companyTimeFormat;
    private static SimpleDateFormat companyTimeFormatWithOutSec;
    private static SimpleDateFormat companyDateFormat;
    private static SimpleDateFormat timeFormatLocal = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * setLocalTimeZone reassigns localZoneId and localTimeZone together, so the java.time code and
     * the java.util code stay on the same zone.
     */
    public static ZoneId localZoneId = ZoneId.of("Asia/Karachi");
    public static ZoneId serverZoneId = ZoneId.of("UTC");
    public static TimeZone localTimeZone = TimeZone.getTimeZone("Asia/Karachi");
    private static TimeZoneUtils instance = null;
    private static String serverDateFormatString = "MMM dd, yyyy";
    private static String serverTimeFormatString = "HH:mm:ss";
    private static String companyDateFormatString = "MMM dd, yyyy";
    /**
     * Holds the combined date-time pattern. Its starting value is replaced by
     * setCompanyDateTimeFormat with date + " | " + time, for example "MMM dd, yyyy | HH:mm:ss".
     */
    private static String companyDateTimeFormatString = "yyyy-MM-dd HH:mm:ss";
    public static String companyTimeFormatString = "HH:mm:ss";
    private SimpleDateFormat companyDateTimeFormat;

    /**
     * Private, so the shared formatters receive their zones only through getInstance. Each
     * construction also resets the local zone to "Asia/Karachi".
     */
    private TimeZoneUtils() {
        serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        serverDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setLocalTimeZone("Asia/Karachi");
    }
    
    /**
     * Keeps the calendar day of date in the JVM default zone and replaces its clock fields with
     * those of time, read through the default-zone getters. Milliseconds are zeroed, so a time of
     * 14:30:15 gives the same day at 14:30:15.000.
     */
    public static Date combineDateAndTime(Date date, Time time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
        calendar.set(Calendar.MINUTE, time.getMinutes());
        calendar.set(Calendar.SECOND, time.getSeconds());
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Both strings are parsed as UTC server date-times and the result is end minus start in
     * milliseconds. On the same day, 10:00:00 and 11:30:00 give 5400000. A parse failure is logged
     * and returns 0, the same value as equal times.
     */
    public long getTimeDiffrence(String startTime, String strEndTime) {
        long _startTime = 0;;
        try {
            _startTime = parseServerDateTime(startTime).getTime();
            long _endTime = parseServerDateTime(strEndTime).getTime();
            long _timeDiff = _endTime - _startTime;
            return _timeDiff;
        } catch (Exception e) {
            LGR.error("ERROR IN getTimeDiffrence:" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * TimeZone.getTimeZone returns GMT for an unrecognised ID, so a bad name silently selects GMT.
     * companyDateFormat keeps the zone it was given when it was built.
     */
    public void setLocalTimeZone(String timezone) {
        localTimeZone = TimeZone.getTimeZone(timezone);
        localZoneId = localTimeZone.toZoneId();
        localDateFormat.setTimeZone(localTimeZone);
        localDateTimeFormat.setTimeZone(localTimeZone);
        timeFormatLocal.setTimeZone(localTimeZone);
    }

    /**
     * The first call constructs the instance, which sets UTC on the server formatters.
     */
    public static TimeZoneUtils getInstance() {
        if (instance == null) {
            instance = new TimeZoneUtils();
        }
        return instance;
    }

    /**
     * A fresh formatter parses timeToAdd, and Calendar.add rolls overflow into later days, so
     * 22:00 plus "03:15:00" gives 01:15 on the next day. When parsing fails, the error is logged
     * and a Date equal to the input is returned.
     */
    public static Date addTimeToDate(Date date, String timeToAdd) {
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        try {
            Date time = timeFormat.parse(timeToAdd);
            calendar.add(Calendar.HOUR_OF_DAY, time.getHours());
            calendar.add(Calendar.MINUTE, time.getMinutes());
            calendar.add(Calendar.SECOND, time.getSeconds());
        } catch (ParseException e) {
            LGR.error("Error adding time to date in TimeZoneUtils: " + e.getMessage(), e);
        }
        return calendar.getTime();
    }

    /**
     * Round-trips a Date through a UTC LocalDateTime and back, then logs today's start and end as
     * UTC strings.
     */
    public static void main(String[] args) {
        Date date = new java.util.Date();
        LocalDateTime localDateTime = getInstance().convertDateToLocalDateTime(date);
        LGR.info("Converted LocalDateTime: " + localDateTime);

        Date res = getInstance().convertLocalDateTimeToDate(localDateTime);
        LGR.info("Converted Date: " + res);

        LocalDateTime localDateTime2 = getInstance().convertDateToLocalDateTime(res);
        LGR.info("Converted LocalDateTime: " + localDateTime2);

        LGR.info("Start UTC:" + getInstance().startOfDayUTC());
        LGR.info("END UTC" + getInstance().endOfDayUTC(LocalDateTime.now()));
    }

    /**
     * localTime must be an ISO instant such as one ending in "Z". serverTime goes through
     * toLocalDateTime, which drops its seconds. Duration.between compares instants, so the shared
     * zone does not change the result: server minus local, truncated to whole minutes, and
     * positive when the server time is later.
     */
    public static long getTimeDifferenceInMinutes(String localTime, String serverTime) throws Exception {
        ZoneId zoneId = ZoneId.systemDefault();
        Instant localTimeInstant = Instant.parse(localTime);
        Instant serverTimeInstant = getInstance().toLocalDateTime(serverTime).toInstant();
        ZonedDateTime localTimeWithTz = ZonedDateTime.ofInstant(localTimeInstant, zoneId);
        ZonedDateTime serverTimeWithTz = ZonedDateTime.ofInstant(serverTimeInstant, zoneId);
        return Duration.between(localTimeWithTz, serverTimeWithTz).toMinutes();
    }

    /**
     * No zone is set on either formatter and the 'Z' is a literal, so both parse and format use
     * the JVM default zone. The clock fields therefore pass through unchanged, for example
     * 08:05:09.123 becomes 08:05:09.
     */
    public static String formateUtcTime(String time) throws Exception {
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat destFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
        Date convertedDate = sourceFormat.parse(time);
        return destFormat.format(convertedDate);
    }

    public LocalDateTime getCurrentCompanyDateTime() {
        return LocalDateTime.now(localZoneId);
    }

    public String getCurrentCompanyFormattedDateTime() {
        // formatCompanyTime gets a LocalDateTime here, so only the time part is returned, through
        // the java.time branch, which needs no prior setServerTimeFormat call.
        return formatCompanyTime(LocalDateTime.now(localZoneId));
    }

    public String getCurrentCompanyFormattedTime() {
        LocalDateTime _localDateTime = LocalDateTime.now(localZoneId);

        // Uses the combined pattern, which stays "yyyy-MM-dd HH:mm:ss" until
        // setCompanyDateTimeFormat runs.
        DateTimeFormatter _dateTimeFormatter = DateTimeFormatter.ofPattern(companyDateTimeFormatString, Locale.ENGLISH);
        String currentTime = _localDateTime.format(_dateTimeFormatter);
        return currentTime;
    }

    public LocalDateTime getCurrentLocalDateTime() {
        return LocalDateTime.now(localZoneId);
    }

    public String getLocalClockTime() {
        String currentTime;
        LocalDateTime _localDateTime = LocalDateTime.now(localZoneId);

        try {

            // ofPattern throws IllegalArgumentException for an invalid pattern, such as one built
            // from a bad company date format. The fallback then uses the server layout.
            DateTimeFormatter _dateTimeFormatter = DateTimeFormatter.ofPattern(companyDateTimeFormatString, Locale.ENGLISH);
            currentTime = _localDateTime.format(_dateTimeFormatter);

        } catch (IllegalArgumentException e) {
            LGR.error("Company Date Time format is not correct:" + companyDateTimeFormatString);
            DateTimeFormatter _dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            currentTime = _localDateTime.format(_dateTimeFormatter);
        }

        return currentTime;
    }

    public String getLocalDateTime() {
        Locale locale = Locale.getDefault();
        DateTimeFormatter defaultFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH);
        // Reads the clock in the JVM default zone, not localZoneId, and applies the English MEDIUM
        // style.
        return defaultFormatter.format(LocalDateTime.now());

    }

    /**
     * Adds two time strings in HH:mm:ss format.
     * @param timeOne The first time string.
     * @param timeTwo The second time string.
     * @return The sum of the two times in HH:mm:ss format.
     */
    public String sumTwoTimes(String timeOne, String timeTwo) {

        // Null or empty input counts as zero, so the sum equals the other operand.
        if (timeOne == null || timeOne.isEmpty()) {
            timeOne = "00:00:00";
        }
        if (timeTwo == null || timeTwo.isEmpty()) {
            timeTwo = "00:00:00";
        }

        // "01:45:30" plus "00:20:40" is 6330 plus 1240, which is 7570 seconds, or "02:06:10".
        // Hours do not wrap at 24, so "23:00:00" plus "02:00:00" gives "25:00:00". A non-numeric
        // field throws from timeToSeconds and yields "00:00:00".
        try {
            long seconds1 = timeToSeconds(timeOne);
            long seconds2 = timeToSeconds(timeTwo);
            return secondsToTime(seconds1 + seconds2);
        } catch (Exception ex) {
            LGR.error("sumTwoTimes: Error summing " + timeOne + " and " + timeTwo + ": " + ex.getMessage(), ex);
        }
        return "00:00:00";
    }

    /**
     * Subtracts timeTwo from timeOne.
     */
    public String subtractTwoTimes(String timeOne, String timeTwo) {

        if (timeOne == null || timeOne.isEmpty()) {
            timeOne = "00:00:00";
        }
        if (timeTwo == null || timeTwo.isEmpty()) {
            timeTwo = "00:00:00";
        }

        try {
            long seconds1 = timeToSeconds(timeOne);
            long seconds2 = timeToSeconds(timeTwo);
            long diff = seconds1 - seconds2;
            // The result is clamped at zero, so "00:10:00" minus "00:15:00" gives "00:00:00".
            if (diff < 0) {
                diff = 0;
            }
            return secondsToTime(diff);
        } catch (Exception ex) {
            LGR.error("subtractTwoTimes: Error subtracting " + timeTwo + " from " + timeOne + ": " + ex.getMessage(), ex);
        }
        return "00:00:00";
    }

    public long timeToSeconds(String time) {
        // A string without a colon returns 0 even when it is numeric, so "90" gives 0.
        if (time == null || !time.contains(":")) {
            return 0;
        }
        // split drops trailing empty fields, so "05:" yields a single part and gives 18000. Fields
        // beyond the third are ignored, and an empty middle field such as "05::10" throws
        // NumberFormatException.
        String[] parts = time.split(":");
        long h = 0;
        long m = 0;
        long s = 0;

        if (parts.length >= 1) {
            h = Long.parseLong(parts[0]);
        }
        if (parts.length >= 2) {
            m = Long.parseLong(parts[1]);
        }
        if (parts.length >= 3) {
            s = Long.parseLong(parts[2]);
        }

        return h * 3600 + m * 60 + s;
    }

    public String secondsToTime(long totalSeconds) {
        // Hours are not capped, so 90061 seconds gives "25:01:01".
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Static, so it works without getInstance. The current UTC wall clock is returned in the
     * server layout.
     */
    public static String getCurrentTimeUTC() {

        LocalDateTime _localDateTime = LocalDateTime.now(serverZoneId);

        DateTimeFormatter _dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        String currentTime = _localDateTime.format(_dateTimeFormatter);

        return currentTime;
    }
    
    
    /**
     * withZone makes format shift any ZonedDateTime to UTC first, so local midnight at +05:00
     * prints as 19:00:00 on the previous day.
     */
    private static final DateTimeFormatter serverUtcDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).withZone(ZoneId.of("UTC"));

    public String startOfDayUTC(LocalDate localDate) {
        // atStartOfDay with a zone returns the first valid time when a DST gap skips midnight.
        ZonedDateTime t1 = localDate.atStartOfDay(localZoneId);
        return serverUtcDateTimeFormatter.format(t1);
    }

    public String startOfDayUTC() {
        LocalDate today = LocalDate.now(localZoneId);
        ZonedDateTime t1 = today.atStartOfDay(localZoneId);
        return serverUtcDateTimeFormatter.format(t1);
    }

    /**
     * Sets local 23:59:59.999999999. The formatter has no fraction field, so at +05:00 the output
     * ends in 18:59:59 on the same date.
     */
    public String endOfDayUTC() {
        ZonedDateTime today = ZonedDateTime.now(localZoneId);
        ZonedDateTime endOfDayLocal = today.withHour(23)
                .withMinute(59)
                .withSecond(59)
                .withNano(999999999);

        return serverUtcDateTimeFormatter.format(endOfDayLocal);
    }

    public String endOfDayUTC(LocalDateTime localDate) {
        // The given wall clock is read in localZoneId before the day end is computed.
        ZonedDateTime today = localDate.atZone(localZoneId);
        ZonedDateTime endOfDayLocal = today.withHour(23)
                .withMinute(59)
                .withSecond(59)
                .withNano(999999999);

        return serverUtcDateTimeFormatter.format(endOfDayLocal);
    }

    /**
     * The date is parsed as UTC midnight and printed in the local zone. East of UTC the date stays
     * the same, but at -05:00 it becomes 19:00 on the previous day, so the previous date is
     * printed.
     */
    public String toLocalDate(String serverDate) throws Exception {
        String localDate = "";
        Date temp = serverDateFormat.parse(serverDate);
        localDate = localDateFormat.format(temp);
        return localDate;
    }

    /**
     * The UTC string is printed in local "MMM dd, yyyy HH:mm" and parsed back in the local zone.
     * The Date returned is the same instant with its seconds dropped.
     */
    public java.util.Date toLocalDateTime(String serverDateTime) throws Exception {
        String localDate = "";
        Date temp = serverDateTimeFormat.parse(serverDateTime);
        localDate = localDateTimeFormat.format(temp);
        return localDateTimeFormat.parse(localDate);
    }

    public LocalDateTime convertDateToLocalDateTime(Date dateToConvert) {
        // Reads the instant in serverZoneId, so the fields are UTC wall-clock fields.
        // convertLocalDateTimeToDate reverses this exactly.
        return dateToConvert.toInstant().atZone(serverZoneId).toLocalDateTime();
    }

    /**
     * Called by both company setters. The SimpleDateFormat built here uses the default locale and
     * default zone.
     */
    public void setCompanyDateTimeFormat() {
        companyDateTimeFormatString = companyDateFormatString + " | " + companyTimeFormatString;
        companyDateTimeFormat = new SimpleDateFormat(companyDateTimeFormatString);

    }

    /**
     * Local midnight is printed as a UTC date and parsed back as UTC midnight. At +05:00, local
     * midnight is 19:00 UTC on the previous day, so that earlier date is returned.
     */
    public Date toServerDate(String localDate) throws Exception {
        String serverDate = "";
        Date temp = localDateFormat.parse(localDate);
        serverDate = serverDateFormat.format(temp);
        return serverDateFormat.parse(serverDate);
    }

    /**
     * Local minutes become a UTC string with ":00" seconds, so 10:30 at +05:00 becomes "05:30:00"
     * on the same date.
     */
    public String toServerDateTime(String localDateTime) throws Exception {
        String serverDateTime = "";
        Date temp = localDateTimeFormat.parse(localDateTime);
        serverDateTime = serverDateTimeFormat.format(temp);
        return serverDateTime;
    }

    public String formatLocalDateTime(Date temp) throws Exception {
        String localDate = "";
        localDate = localDateTimeFormat.format(temp);
        return localDate;
    }

    public String formatLocalDate(java.util.Date temp) throws Exception {
        String localDate = "";
        localDate = localDateFormat.format(temp);
        return localDate;
    }

    public String formatServerDateTime(Date temp) throws Exception {
        String serverDate = "";
        serverDate = serverDateTimeFormat.format(temp);
        return serverDate;
    }

    /**
     * No zone conversion is done; the fields are printed exactly as given.
     */
    public String formatServerDateTime(LocalDateTime temp) throws Exception {
        String serverDate = "";
        serverDate = temp.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH));
        return serverDate;
    }

    public String formatServerDate(Date temp) throws Exception {
        String serverDate = "";
        serverDate = serverDateFormat.format(temp);
        return serverDate;
    }

    /**
     * The parse helpers throw ParseException on a mismatch. The local ones read the local zone,
     * and the server ones read UTC.
     */
    public Date parseLocalDate(String localDate) throws Exception {
        Date temp = localDateFormat.parse(localDate);
        return temp;
    }

    public Date parseLocalDateTime(String localDateTime) throws Exception {
        Date temp = localDateTimeFormat.parse(localDateTime);
        return temp;
    }

    public Date parseServerDate(String serverDate) throws Exception {
        Date temp = serverDateFormat.parse(serverDate);
        return temp;
    }

    public Date parseServerDateTime(String serverDateTime) throws Exception {
        Date temp = serverDateTimeFormat.parse(serverDateTime);
        return temp;
    }

    /**
     * Prints the UTC clock time. Any exception is swallowed and yields an empty string.
     */
    public String formatTime(java.util.Date temp) {
        String strTime = "";
        try {
            strTime = timeFormat.format(temp);
        } catch (Exception e) {
        }
        return strTime;
    }

    public String formatTimeLocal(java.util.Date temp) {
        String strTime = "";
        try {
            // Same as formatTime but in the local zone.
            strTime = timeFormatLocal.format(temp);
        } catch (Exception e) {
        }
        return strTime;
    }

    public void setServerDateFormat(String dateFormat) {
        // Lowercases the pattern and then uppercases every "m", so "DD/MM/YYYY" becomes
        // "dd/MM/yyyy" and "MMM dd, yyyy" is unchanged. Any minute letters would also become month
        // letters.
        companyDateFormatString = dateFormat.toLowerCase().replace("m", "M");
        companyDateFormat = new SimpleDateFormat(companyDateFormatString, Locale.ENGLISH);
        companyDateFormat.setTimeZone(localTimeZone);
        setCompanyDateTimeFormat();
    }

    public void setServerTimeFormat(String timeFormat) {
        // "12" selects a 12-hour clock with an AM/PM marker, and any other value selects 24-hour.
        // Removing ":ss" gives "hh:mm a" or "HH:mm" for the shorter formatter. Neither formatter
        // gets a zone, so both use the JVM default.
        if (timeFormat.equalsIgnoreCase("12")) {
            companyTimeFormatString = "hh:mm:ss a";
        } else {
            companyTimeFormatString = "HH:mm:ss";
        }
        companyTimeFormat = new SimpleDateFormat(companyTimeFormatString, Locale.ENGLISH);
        companyTimeFormatWithOutSec = new SimpleDateFormat(companyTimeFormatString.replace(":ss", ""), Locale.ENGLISH);
        setCompanyDateTimeFormat();
    }

    public String formatCompanyDate(Object item) {
        if (item == null) {
            return "";
        }

        if (item instanceof Date) {
            // Built on first use when setServerDateFormat has not run, using the current local
            // zone.
            if (companyDateFormat == null) {
                companyDateFormat = new SimpleDateFormat(companyDateFormatString, Locale.ENGLISH);
                companyDateFormat.setTimeZone(localTimeZone);

            }
            return companyDateFormat.format((Date) item);
        } else if (item instanceof LocalDate) {
            return ((LocalDate) item).format(DateTimeFormatter.ofPattern(companyDateFormatString, Locale.ENGLISH));
        } else if (item instanceof LocalDateTime) {
            // A LocalDateTime is printed with the date pattern only, so its time part is dropped.
            return ((LocalDateTime) item).format(DateTimeFormatter.ofPattern(companyDateFormatString, Locale.ENGLISH));
        }

        return "";
    }

    public String formatCompanyTimeWithOutSeconds(Object item) {
        // Types other than Date, LocalTime and LocalDateTime return null.
        if (item instanceof java.util.Date) {
            return companyTimeFormatWithOutSec.format(item);
        } else if (item instanceof LocalTime || item instanceof LocalDateTime) {
            return DateTimeFormatter.ofPattern(companyTimeFormatString.replace(":ss", "")).format((TemporalAccessor) item);
        }
        return null;

    }

    public String formatCompanyTime(Object item) {
        if (item instanceof java.util.Date) {
            return companyTimeFormat.format(item);
        } else if (item instanceof LocalTime || item instanceof LocalDateTime) {
            // The java.time branch uses the default locale for the AM/PM text.
            return DateTimeFormatter.ofPattern(companyTimeFormatString).format((TemporalAccessor) item);
        }
        return null;

    }

    public String formatCompanyDateTime(Object item) {
        if (item instanceof java.util.Date) {
            // A new default-zone formatter is built on each call. LocalTime is not accepted here,
            // so it falls through to null.
            return new SimpleDateFormat(companyDateTimeFormatString).format(item);
        } else if (item instanceof LocalDateTime) {
            return DateTimeFormatter.ofPattern(companyDateTimeFormatString).format((LocalDateTime) item);
        }
        return null;
    }

    public String getCountryNameFromTimeZone() {
        // Get the TimeZone object from the ZoneId
        TimeZone timeZone = TimeZone.getTimeZone(localZoneId);

        // Find a matching zone ID to build the display locale from
        String[] availableIDs = TimeZone.getAvailableIDs();
        Locale locale = Locale.getDefault();
        // Takes the first available ID whose TimeZone equals the current one and uses the text
        // before its first "/" as the locale country. With no match, the default locale stays. The
        // display name is the short standard-time name.
        for (String id : availableIDs) {
            if (timeZone.equals(TimeZone.getTimeZone(id))) {
                String countryCode = id.split("/")[0]; // Get the first segment of the TimeZone ID
                locale = new Locale("", countryCode); // Use that segment as the locale's country
                break;
            }
        }
        return timeZone.getDisplayName(false, TimeZone.SHORT, locale); // Get the display name of the TimeZone for the locale
    }

    public Date convertLocalDateTimeToDate(LocalDateTime localDateTime) {
        // Treats the fields as UTC, which reverses convertDateToLocalDateTime, so the round trip
        // in main returns the original instant.
        ZonedDateTime zonedDateTime = localDateTime.atZone(serverZoneId);
        return Date.from(zonedDateTime.toInstant());
    }

    public String formateDefaultSystemFormate(Date date) {
        // Convert Date to LocalDateTime
        LocalDateTime toLocalDate = convertDateToLocalDateTime(date);

        Locale locale = Locale.getDefault();
        // The Date is first read as UTC fields and then printed in the English SHORT style.
        DateTimeFormatter defaultFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(Locale.ENGLISH);
        return defaultFormatter.format(toLocalDate);

    }

    public String convertUTCDateTimeToCompanyDateTime(LocalDateTime inputUtcDateTime) {

        // The fields are taken as UTC and moved to the local zone, so 20:00 UTC at +05:00 prints
        // as 01:00 on the next day.
        ZonedDateTime utcDateTime = ZonedDateTime.of(inputUtcDateTime, serverZoneId);
        ZonedDateTime companyTimeZone = utcDateTime.withZoneSameInstant(localZoneId);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String formattedCompanyTime = dateTimeFormatter.format(companyTimeZone);

        return formattedCompanyTime;
    }

    public LocalDateTime convertUTCDateTimeToCompanyDateTimeObject(LocalDateTime inputUtcDateTime) {

        ZonedDateTime utcDateTime = ZonedDateTime.of(inputUtcDateTime, serverZoneId);
        ZonedDateTime companyTimeZone = utcDateTime.withZoneSameInstant(localZoneId);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String formattedCompanyTime = dateTimeFormatter.format(companyTimeZone);

        // Returns the shifted wall-clock fields, without a zone.
        return companyTimeZone.toLocalDateTime();
    }

    public String convertLocalDateTimeToUTC(LocalDateTime localDateTime) {
        // ZonedDateTime.of moves a time that falls in a DST gap forward and picks the earlier
        // offset in an overlap, before conversion to UTC.
        ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, localZoneId);
        ZonedDateTime utcDateTime = zonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formattedUTC = dateTimeFormatter.format(utcDateTime);
        LGR.debug("Local DateTime: " + localDateTime);
        LGR.debug("UTC DateTime: " + formattedUTC);
        return formattedUTC;
    }

    public LocalDateTime convertLocalDateTimeToUTCDateTimeObj(LocalDateTime localDateTime) {
        ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, localZoneId);
        ZonedDateTime utcDateTime = zonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));
        return utcDateTime.toLocalDateTime();
    }

    public static String convertDurationToLocalTime(Duration duration) {

        // Any duration of 24 hours or more is capped at "23:59:59".
        if (duration.toHours() >= 24) {
            return "23:59:59";
        }
        long hours = duration.toHours();
        long minutes = duration.toMinutesPart();
        long seconds = duration.toSecondsPart();

        // 90 minutes 5 seconds gives "01:30:05". A negative duration yields negative parts, and
        // LocalTime.of then throws DateTimeException.
        LocalTime localTime = LocalTime.of((int) hours, (int) minutes, (int) seconds);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        return localTime.format(formatter);
    }

}
