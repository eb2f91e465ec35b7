/*
 * Represents one activity of the current user, built from a JSON row whose keys match the local
 * cache's columns, and derives the time figures shown for it. The static list methods query the
 * local cache through DBCache, summing each activity's time_log segments inside today's window
 * while leaving out type 'B' segments, then wrap each row in a model. The time getters query the
 * database on every call. Today's seconds come from today_time_log, fall back to the stored
 * timeSpentToday, and add the span not yet written while AppData marks this activity as the
 * running one. The activity JSON and the project title are loaded lazily from the cache and kept
 * in their fields once found.
 */
package com.valleRen.models;

import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.localDB.DBCache;

import java.time.LocalDate;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ActivityModel {

    private String id;
    private int companyId;
    private int userId;
    private int projectId;
    private String projectTitle;
    private int activityId;
    private int userActivityId;
    private String title;
    private String status;
    private String startDate;
    private String dueDate;
    private String allocatedHours;
    private String totalTime;
    /**
     * Raw seconds as text from the query's today_time column; it defaults to "0" when the key is
     * absent.
     */
    private String todayTime;
    private JSONObject activityJson;
    /**
     * Set in the JSON constructor from todayTime. getTimeSpentToday does not return it directly;
     * getTodayTimeInSeconds uses it only as a fallback when the database gives 0.
     */
    private String timeSpentToday;
    private boolean idle;
    /**
     * Only 1 counts as enforced. A value of 0 is both the default and the parse-failure result,
     * and it makes isEnforceHours look in the activity JSON again.
     */
    private int enforceHours;
    private boolean isExpanded;
    private String notes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public int getUserActivityId() {
        return userActivityId;
    }

    public void setUserActivityId(int userActivityId) {
        this.userActivityId = userActivityId;
    }

    /**
     * The title is also one of the two keys used to look up the cached activity JSON.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Returns the due date as a {@link java.time.LocalDate} in local timezone,
     * or {@code null} if the due date is not set.
     */
    public LocalDate getDueDateLocalDate() {
        // Both placeholder forms count as unset. The JSON constructor stores the two-digit form
        // when due_date is missing or blank.
        if (dueDate == null || dueDate.isBlank()
                || dueDate.equals("00-00-00 00:00:00")
                || dueDate.equals("0000-00-00 00:00:00")) {
            return null;
        }
        try {
            // Keep only the date part of "yyyy-MM-dd HH:mm:ss" or ISO values.
            String datePart = dueDate.trim().split(" ")[0].split("T")[0];
            return LocalDate.parse(datePart);
        } catch (Exception e) {
            // Fallback to the full-parse path if the quick split fails
            Date d = getDueDate();
            if (d != null) {
                return TimeZoneUtils.getInstance().convertDateToLocalDateTime(d).toLocalDate();
            }
            return null;
        }
    }

    /**
     * Returns the Date that TimeZoneUtils.toLocalDateTime builds from the stored text. It returns
     * null when the text is null or blank or when that parse throws.
     */
    public Date getDueDate() {
        if (dueDate == null || dueDate.isBlank()) {
            return null;
        }
        try {
            return TimeZoneUtils.getInstance().toLocalDateTime(dueDate);
        } catch (Exception e) {
            return null;
        }
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getAllocatedHours() {
        return allocatedHours;
    }

    public void setAllocatedHours(String allocatedHours) {
        this.allocatedHours = allocatedHours;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public String getTodayTime() {
        return todayTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }


    /**
     * Fills activityJson from the local cache when it is null. If the cache has no entry, the
     * field stays null and the lookup runs again on the next call.
     */
    public JSONObject getActivityJson() {
        if (activityJson == null) {
            // Load from local DB fallback
            loadActivityJsonFromLocalDb();
        }
        return activityJson;
    }

    public void setActivityJson(JSONObject activityJson) {
        this.activityJson = activityJson;
    }

    /**
     * Leaves every field unset; parseTimeToSeconds and getDueDate treat the null values as zero or
     * no date.
     */
    public ActivityModel() {
    }

    /**
     * When activityJson wraps a nested activity_json entry, the field is replaced by the inner
     * object. Later calls therefore read the inner keys directly, and a parse failure leaves the
     * field as it was.
     */
    public String getDescription() {
        String description = "";
        if (activityJson != null && activityJson.containsKey("activity_json")) {
            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
            try {
                Object inner = activityJson.get("activity_json");
                if (inner instanceof JSONObject) {
                    activityJson = (JSONObject) inner;
                } else if (inner != null && !inner.toString().isBlank()) {
                    activityJson = (JSONObject) parser.parse(inner.toString());
                }
            } catch (Exception ignored) { }
        } else if (activityJson == null) {
            // Load from local DB fallback
            loadActivityJsonFromLocalDb();
        }
        if (activityJson != null
                && activityJson.containsKey("description")) {

            Object descObj = activityJson.get("description");
            // A stored literal "null", in any letter case, is shown as an empty description rather
            // than as the word.
            description = descObj != null && !descObj.toString().equalsIgnoreCase("null")
                    ? descObj.toString()
                    : "";
        } else {
            description = "";
        }

        return description;
    }

    /**
     * Looks up the cached JSON text by activity id and title. Text that fails to parse, or parses
     * to something other than an object, is wrapped as the description of a new object, so
     * getDescription still shows it.
     */
    private void loadActivityJsonFromLocalDb() {
        String activityJSonString = DBCache.getInstance().getActivityLogJson(getActivityId(), getTitle());
        if (activityJSonString == null || activityJSonString.trim().isEmpty()) {
            activityJson = null;
            return;
        }
        try {
            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
            activityJson = (JSONObject) parser.parse(activityJSonString);
        } catch (Exception e) {
            activityJson = new JSONObject();
            activityJson.put("description", activityJSonString); // fallback
        }
    }

    /**
     * The keys id, company_id, user_id, project_id, activity_id, user_activity_id, title and
     * status must be present. A missing one throws NullPointerException, and a non-integer numeric
     * value throws NumberFormatException, so no model is built. Optional keys get defaults: the
     * placeholder date, "00:00:00" for allocated and total time, and "0" for today's time.
     */
    public ActivityModel(JSONObject json) {
       this.id = json.get("id").toString();
       this.companyId = Integer.parseInt(json.get("company_id").toString());
       this.userId = Integer.parseInt(json.get("user_id").toString());
       this.projectId = Integer.parseInt(json.get("project_id").toString());
       this.activityId = Integer.parseInt(json.get("activity_id").toString());
       this.userActivityId = Integer.parseInt(json.get("user_activity_id").toString());
       this.title = json.get("title").toString();
       this.status = json.get("status").toString();
        this.startDate = json.get("start_date") != null && !json.get("start_date").toString().isBlank()
                ? json.get("start_date").toString()
                : "00-00-00 00:00:00";
        this.dueDate = json.get("due_date") != null && !json.get("due_date").toString().isBlank()
                ? json.get("due_date").toString()
                : "00-00-00 00:00:00";
        this.allocatedHours = json.get("allocated_hours") != null ? json.get("allocated_hours").toString() : "00:00:00";
        this.totalTime = json.get("total_time") != null ? json.get("total_time").toString() : "00:00:00";
        this.todayTime = json.get("today_time") != null ? json.get("today_time").toString() : "0";

        // activity_json may arrive as an object or as JSON text. Blank text, or text that does not
        // parse into an object, leaves the field null.
        if (json.containsKey("activity_json")) {
            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
            try {
                Object actJsonObj = json.get("activity_json");
                if (actJsonObj instanceof JSONObject) {
                    this.activityJson = (JSONObject) actJsonObj;
                } else if (actJsonObj != null && !actJsonObj.toString().isBlank()) {
                    this.activityJson = (JSONObject) parser.parse(actJsonObj.toString());
                } else {
                    this.activityJson = null;
                }
            } catch (Exception e) {
                this.activityJson = null;
            }
        } else {
            this.activityJson = null;
        }

        // A top-level enforce_hours wins over one inside activity_json; an unparsable value in
        // either place becomes 0.
        if (json.containsKey("enforce_hours")) {
            try { this.enforceHours = Integer.parseInt(json.get("enforce_hours").toString()); } catch (Exception ex) { this.enforceHours = 0; }
        } else if (this.activityJson != null && this.activityJson.containsKey("enforce_hours")) {
            try { this.enforceHours = Integer.parseInt(this.activityJson.get("enforce_hours").toString()); } catch (Exception ex) { this.enforceHours = 0; }
        } else {
            this.enforceHours = 0;
        }
        // today_time is parsed as a double and rounded, so "3725.6" gives 3726 seconds before
        // secondsToTime formats it. Blank or unparsable text gives 0.
        long timeinseconds = 0;
        try {
            if(todayTime != null && !todayTime.isBlank()){
                timeinseconds = Math.round(Double.parseDouble(todayTime.trim()));
            }
        }catch (Exception e){
            timeinseconds = 0;
        }
        this.timeSpentToday = TimeZoneUtils.getInstance().secondsToTime(timeinseconds);
    }

    @Override
    public String toString() {
        // Returns an empty string instead of null when no title is set, so any view that renders
        // the model through toString shows the title.
        return title != null ? title : "";
    }

    /**
     * Returns the current user's non-completed activities in one project for the selected company,
     * sorted by title, each carrying today's tracked seconds.
     */
    public static ObservableList<ActivityModel> getActivities(int projectId) {
        JSONArray jsonArray = getActivitiesFromLocalDB(projectId);
        return convertJsonArrayToObservableList(jsonArray);
    }

    /**
     * Works like getActivities but across every project except id 0, keeping only activities whose
     * due date falls on today's local date.
     */
    public static ObservableList<ActivityModel> getCurrentDueDateActivities() {
        JSONArray jsonArray = getcurrentDueDateActivitiesFromLocalDB();
        return convertJsonArrayToObservableList(jsonArray);
    }

    /**
     * Null rows are skipped. An element that is not a JSONObject throws ClassCastException.
     */
    private static ObservableList<ActivityModel> convertJsonArrayToObservableList(JSONArray jsonArray) {

        ObservableList<ActivityModel> observableList = FXCollections.observableArrayList();

        for (Object jsonObj : jsonArray) {
            org.json.simple.JSONObject obj = (org.json.simple.JSONObject) jsonObj;
            if(obj != null){
                observableList.add(new ActivityModel(obj));
            }
        }

        return observableList;
    }


    /**
     * The left join keeps activities that have no segment today, and the CASE maps their null sum
     * to 0. A segment counts if its start or its end falls inside the day window, and type 'B'
     * segments are left out. The grouping lists every selected activity column, so each activity
     * yields one row.
     */
    private static JSONArray getActivitiesFromLocalDB(int projectId) {
        JSONArray data = new JSONArray();
        String sql = "select a.ID as id  ,a.title, a.allocated_hours, a.total_time, a.status,\n" +
                "       a.start_date, a.due_date, a.company_id, a.user_id, a.project_id, a.activity_id, a.user_activity_id , a.enforce_hours,\n" +
                "       case\n" +
                "           when sum({fn timestampdiff(SQL_TSI_SECOND, l.start_time, l.end_time)}) is null then 0\n" +
                "           else sum({fn timestampdiff(SQL_TSI_SECOND, l.start_time, l.end_time)}) end as today_time\n" +
                "from activity_log as a\n" +
                "         left join today_time_log l\n" +
                "                   on l.company_id = a.company_id and l.user_id = a.user_id and l.project_id = a.project_id and\n" +
                "                      l.activity_id = a.activity_id\n" +
                "                       and (l.start_time between ? and ? or l.end_time between ? and ?)\n" +
                "                       and (l.type is null or l.type <> 'B')\n" +
                "where a.user_id = ?\n" +
                "  and a.company_id = ?\n" +
                "  and a.project_id = ?\n" +
                "  and a.status <> 'completed'\n" +
                "group by a.id, a.title, a.allocated_hours, a.total_time, a.status,\n" +
                "         a.start_date, a.due_date, a.company_id, a.user_id, a.project_id, a.activity_id, a.user_activity_id, a.enforce_hours\n" +
                " order by a.title asc  ";
        String startTime = TimeZoneUtils.getInstance().startOfDayUTC();
        String endTime = TimeZoneUtils.getInstance().endOfDayUTC();
        // The order follows the placeholders: the same start/end pair twice for the two BETWEEN
        // tests in the join, then user, company and project for the WHERE clause.
        String[] params = {
                startTime, endTime,
                startTime, endTime,
                String.valueOf(UserModel.getInstance().getUserId()),
                String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                String.valueOf(projectId)
        };
        data = DBCache.getInstance().executeQuery(sql, params);

        return data;
    }

    /**
     * Uses the same join and today window as getActivitiesFromLocalDB. The due-date test, however,
     * compares against the local calendar date, while the segment window uses the UTC day bounds.
     */
    private static JSONArray getcurrentDueDateActivitiesFromLocalDB() {
        JSONArray data = new JSONArray();
        String sql = "select a.ID as id, a.title, a.allocated_hours, a.total_time, a.status,\n" +
                "       a.start_date, a.due_date, a.company_id, a.user_id, a.project_id, a.activity_id, a.user_activity_id, a.enforce_hours,\n" +
                "       case\n" +
                "           when sum({fn timestampdiff(SQL_TSI_SECOND, l.start_time, l.end_time)}) is null then 0\n" +
                "           else sum({fn timestampdiff(SQL_TSI_SECOND, l.start_time, l.end_time)})\n" +
                "       end as today_time\n" +
                "from activity_log as a\n" +
                "left join today_time_log l\n" +
                "       on l.company_id = a.company_id\n" +
                "       and l.user_id = a.user_id\n" +
                "       and l.project_id = a.project_id\n" +
                "       and l.activity_id = a.activity_id\n" +
                "       and (l.start_time between ? and ? or l.end_time between ? and ?)\n" +
                "       and (l.type is null or l.type <> 'B')\n" +
                "where a.user_id = ?\n" +
                "  and a.company_id = ?\n" +
                "  and a.project_id != 0\n" +
                "  and a.status <> 'completed'\n" +
                "  and CAST(a.due_date AS DATE) = CAST(? AS DATE)\n" +
                "group by a.id, a.title, a.allocated_hours, a.total_time, a.status,\n" +
                "         a.start_date, a.due_date, a.company_id, a.user_id, a.project_id, a.activity_id, a.user_activity_id, a.enforce_hours\n" +
                "order by a.title asc\n";
        String startTime = TimeZoneUtils.getInstance().startOfDayUTC();
        String endTime = TimeZoneUtils.getInstance().endOfDayUTC();
        // The four window bounds come first, then user and company, and last the local date string
        // for the CAST due-date comparison.
        String[] params = {
                startTime, endTime,
                startTime, endTime,
                String.valueOf(UserModel.getInstance().getUserId()),
                String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                TimeZoneUtils.getInstance().getCurrentLocalDateTime().toLocalDate().toString()
        };
        data = DBCache.getInstance().executeQuery(sql, params);

        return data;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCourse() {
        // Project id 0 marks a course; getcurrentDueDateActivitiesFromLocalDB excludes such rows
        // through project_id != 0.
        return this.getProjectId() == 0;
    }

    public void setTimeSpentToday(String timeSpentToday) {
        this.timeSpentToday = timeSpentToday;
    }

    public String getTimeSpentToday() {
        // Recomputes the value through getTodayTimeInSeconds, which queries the database and may
        // add running-session time, instead of returning the stored field.
        long secs = Math.round(getTodayTimeInSeconds());
        return TimeZoneUtils.getInstance().secondsToTime(secs);
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public boolean isEnforceHours() {
        // If the model-level enforceHours field is not set,
        // try to read it from the activityJson.
        if (enforceHours == 0) {
            JSONObject json = getActivityJson();
            if (json != null && json.containsKey("enforce_hours")) {
                Object val = json.get("enforce_hours");
                if (val != null) {
                    try {
                        return Integer.parseInt(val.toString()) == 1;
                    } catch (Exception ignored) {
                        // if parsing fails, fall through to default based on model value
                    }
                }
            }
        }
        return enforceHours == 1;
    }

    public void setEnforceHours(int enforceHours) {
        this.enforceHours = enforceHours;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getProjectTitle() {
        // Queries project_log once and caches the title; a null stored title becomes "". With no
        // matching row the field stays null, so the query runs again on every later call and null
        // is returned.
        if (projectTitle == null) {
            JSONArray data = new JSONArray();
            String sql = "select  project_title from project_log where user_id =? and company_id=? and project_id=? ";
            String[] params = {String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId()), String.valueOf(projectId)};
            data = DBCache.getInstance().executeQuery(sql, params);
            if (data.size() != 0) {
                Object titleObj = ((JSONObject) data.get(0)).get("project_title");
                projectTitle = titleObj != null ? titleObj.toString() : "";
            }
        }
        return projectTitle;
    }


    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Returns allocated hours as a double in seconds.
     * Format expected: "HH:mm:ss" or as integer/decimal hours
     */
    public double getAllocatedHoursInSeconds() {
        // Text such as "1.5" gives 5400 seconds through parseTimeToSeconds, and null or blank text
        // gives 0.
        return parseTimeToSeconds(getAllocatedHours());
    }

    /**
     * Fetches today's tracked time in seconds directly from the database.
     * Sums up all time entries for this activity from today's time log.
     */
    public double getTodayTimeFromDbInSeconds() {
        if (UserModel.getInstance() == null || DBCache.getInstance() == null) {
            return 0.0;
        }

        // Calculate today's time directly from today_time_log entries
        String sql = "select sum({fn timestampdiff(SQL_TSI_SECOND, start_time, end_time)}) as today_secs from today_time_log " +
                "where user_id=? and company_id=? and project_id=? and activity_id=? " +
                "and (start_time between ? and ? or end_time between ? and ?) " +
                "and (type is null or type <> 'B')";
        // Unlike the list queries, the parameters start with user, company, project and activity,
        // with the two window-bound pairs last, matching this statement's placeholder order.
        String startTime = TimeZoneUtils.getInstance().startOfDayUTC();
        String endTime = TimeZoneUtils.getInstance().endOfDayUTC();
        String[] params = {
                String.valueOf(UserModel.getInstance().getUserId()),
                String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                String.valueOf(this.getProjectId()),
                String.valueOf(this.getActivityId()),
                startTime, endTime,
                startTime, endTime
        };

        try {
            org.json.simple.JSONArray data = DBCache.getInstance().executeQuery(sql, params);
            if (data == null || data.isEmpty()) return 0.0;

            Object timeObj = ((org.json.simple.JSONObject) data.get(0)).get("today_secs");
            // SQL SUM over no matching rows gives one row with a null value. Whether that arrives
            // as null or as the text "null", the result here is 0.
            if (timeObj == null || timeObj.toString().equalsIgnoreCase("null")) return 0.0;

            return Double.parseDouble(timeObj.toString());
        } catch(Exception e) {
            return 0.0;
        }
    }

    /**
     * Returns today's time in seconds.
     * If tracking is running, adds the unwritten time segment (time that hasn't been logged to DB yet).
     */
    public double getTodayTimeInSeconds() {
        // First, get today's time from DB
        double todaySecs = getTodayTimeFromDbInSeconds();

        // If DB query failed or returned 0 but timeSpentToday has a value, use that
        if (todaySecs == 0.0 && timeSpentToday != null && !timeSpentToday.isEmpty()) {
            // timeSpentToday was set by the JSON constructor or by setTimeSpentToday. Text with a
            // colon is converted by TimeZoneUtils.timeToSeconds.
            todaySecs = parseTimeToSeconds(timeSpentToday);
        }

        // Add unwritten time for current tracking session
        if (com.valleRen.metaData.AppData.isTrackerOnRunning &&
            com.valleRen.metaData.AppData.runningActivityModel != null &&
            com.valleRen.metaData.AppData.runningActivityModel.getUserActivityId() == this.getUserActivityId() &&
            com.valleRen.metaData.AppData.tracking != null &&
            com.valleRen.metaData.AppData.tracking.trackerStartDateTime != null) {

            // Find the last recorded time in DB for this session (either lastEntryEndTime or tracker start)
            java.util.Date lastEntry = com.valleRen.metaData.AppData.tracking.lastEntryEndTime;

            // Example: 1200 seconds in the database, with the last entry ending 90 seconds ago,
            // returns 1290. If lastRecorded is later than the current time, the negative span is
            // clamped to 0 by Math.max.
            java.time.LocalDateTime lastRecorded;
            if (lastEntry != null) {
                lastRecorded = com.valleRen.apis.TimeZoneUtils.getInstance().convertDateToLocalDateTime(lastEntry);
            } else {
                // When no entry end time is recorded for the session, the unwritten span is
                // measured from the tracker's start time.
                lastRecorded = com.valleRen.metaData.AppData.tracking.trackerStartDateTime;
            }

            // Calculate unwritten time (from last DB entry to now)
            long unwrittenSecs = java.time.Duration.between(lastRecorded, java.time.LocalDateTime.now()).toSeconds();

            // Return DB time + unwritten time
            return todaySecs + Math.max(0, unwrittenSecs);
        }

        // Reached when this activity is not the running one, so the result is the database time or
        // the fallback alone.
        return todaySecs;
    }

    /**
     * Calculate the unsynced time (time logged locally but not yet pushed to server)
     */
    public double getUnsyncedTimeInSeconds() {
        // Calculate unsynced time directly from today_time_log where is_pushed = false
        String sql = "select sum({fn timestampdiff(SQL_TSI_SECOND, start_time, end_time)}) as unsynced_time from today_time_log " +
                "where user_id=? and company_id=? and project_id=? and activity_id=? and is_pushed=false";
        // No day window applies, so unpushed segments from any day count, and type 'B' segments
        // are not excluded, unlike the today queries. A null sum or any failure returns 0.
        String[] params = {
                String.valueOf(UserModel.getInstance().getUserId()),
                String.valueOf(UserModel.getInstance().getSelectedCompanyId()),
                String.valueOf(this.getProjectId()),
                String.valueOf(this.getActivityId())
        };

        try {
            org.json.simple.JSONArray data = DBCache.getInstance().executeQuery(sql, params);
            if (data == null || data.isEmpty()) return 0.0;

            Object timeObj = ((org.json.simple.JSONObject) data.get(0)).get("unsynced_time");
            if (timeObj == null) return 0.0;

            return Double.parseDouble(timeObj.toString());
        } catch(Exception e) {
            return 0.0;
        }
    }

    /**
     * Returns the total time spent on this activity in seconds:
     * the larger of the DB total time and today's time.
     */
    public double getTotalTimeInSeconds() {
        // Start with DB total time
        double dbTotalSecs = parseTimeToSeconds(getTotalTime());

        // Get complete today's time (DB + unwritten)
        double todaySecs = getTodayTimeInSeconds();

        // If todaySecs is larger, use it as total (active session)
        return Math.max(dbTotalSecs, todaySecs);
    }

    /**
     * Convenience method: Get total time formatted as HH:mm:ss
     */
    public String getDisplayTotalTime() {
        // Today's time is compared with the stored total, not added to it. Example: a stored total
        // of "0.25" is 900 seconds, and with 1200 seconds today the method returns 1200.
        long secs = Math.round(getTotalTimeInSeconds());
        return TimeZoneUtils.getInstance().secondsToTime(secs);
    }

    /**
     * Convenience method: Get today's time formatted as HH:mm:ss
     */
    public String getDisplayTodayTime() {
        // Same result as getTimeSpentToday, so each call also queries the database.
        return getTimeSpentToday();
    }

    /**
     * Helper: Parse time string (HH:mm:ss or decimal hours) to seconds
     */
    private double parseTimeToSeconds(String timeStr) {
        // Null, blank and the text "null" in any letter case all count as zero.
        if (timeStr == null || timeStr.trim().isEmpty() || timeStr.equalsIgnoreCase("null")) {
            return 0.0;
        }

        timeStr = timeStr.trim();

        // If contains colon, it's HH:mm:ss format
        if (timeStr.contains(":")) {
            return TimeZoneUtils.getInstance().timeToSeconds(timeStr);
        }

        // Otherwise assume it's decimal hours (e.g., "5" or "5.5")
        try {
            // Example: "5.5" gives 19800 seconds; text such as "abc" gives 0.
            double hours = Double.parseDouble(timeStr);
            return hours * 3600.0; // Convert hours to seconds
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

}
