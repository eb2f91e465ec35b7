package com.valleRen.stub;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stands in for the ValleRen backend server: its state, held in memory and seeded from data.json.
 * Every answer of the REST calls is computed here from that state.
 */
@SuppressWarnings("unchecked")
public class StubState {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter NOTIFICATION_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
    private static final Set<String> STATUSES = Set.of("pending", "in progress", "completed");

    /** A signed-in session, read back from its token. */
    static final class Session {
        final long userId;
        final String mac;
        final boolean kicked;

        Session(long userId, String mac, boolean kicked) {
            this.userId = userId;
            this.mac = mac;
            this.kicked = kicked;
        }
    }

    private final String secret;
    private final JSONObject release;
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<Long, JSONObject> companies = new LinkedHashMap<>();
    private final Map<Long, String> projectTitles = new HashMap<>();
    private final List<JSONObject> assignments = new ArrayList<>();
    private final Map<String, JSONObject> timeLogs = new LinkedHashMap<>();
    private final Map<String, JSONObject> attendance = new LinkedHashMap<>();
    private final List<JSONObject> jigglerLogs = new ArrayList<>();
    private final List<JSONObject> emails = new ArrayList<>();
    private final Map<Long, JSONObject> liveStatuses = new LinkedHashMap<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final Map<Long, String> macAddresses = new HashMap<>();
    private final Map<Long, String> appVersions = new HashMap<>();
    private final Map<String, Long> kickedAt = new HashMap<>();
    private final Map<String, String> uploadPaths = new HashMap<>();
    private final Map<String, Map<Long, byte[]>> uploadParts = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextLogId = 1;
    // ids go on from the time of start (tenths of a second, an int as the client keeps it): the client drops an id it
    // already holds, so a restarted server must not hand out 1, 2, ... again
    private long nextNotificationId = System.currentTimeMillis() / 100 % 1_000_000_000;

    StubState(String dataFile) throws Exception {
        JSONObject data;
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(reader);
        }
        secret = str(data.get("secret"));
        release = (JSONObject) data.get("release");
        for (Object o : (JSONArray) data.get("users")) {
            users.put(num(((JSONObject) o).get("id")), (JSONObject) o);
        }
        for (Object o : (JSONArray) data.get("companies")) {
            companies.put(num(((JSONObject) o).get("id")), (JSONObject) o);
        }
        for (Object p : (JSONArray) data.get("projects")) {
            JSONObject project = (JSONObject) p;
            projectTitles.put(num(project.get("id")), str(project.get("title")));
            for (Object t : (JSONArray) project.get("tasks")) {
                addAssignments((JSONObject) t, num(project.get("company_id")), num(project.get("id")));
            }
        }
        for (Object c : (JSONArray) data.get("courses")) {
            addAssignments((JSONObject) c, num(((JSONObject) c).get("company_id")), 0);
        }
    }

    /** One entry per user and task (or course): the task's seed plus that user's status and time. */
    private void addAssignments(JSONObject task, long companyId, long projectId) {
        LocalDate today = LocalDate.now(zone(companyId));
        for (Object o : (JSONArray) task.get("assignees")) {
            JSONObject assignee = (JSONObject) o;
            JSONObject a = new JSONObject();
            a.put("user_id", num(assignee.get("user_id")));
            a.put("company_id", companyId);
            a.put("project_id", projectId);
            a.put("activity_id", num(task.get("id")));
            a.put("user_activity_id", num(assignee.get("user_activity_id")));
            a.put("title", task.get("title"));
            a.put("allocated_hours", task.get("allocated_hours"));
            a.put("base_seconds", seconds(str(assignee.get("total_time"))));
            a.put("status", assignee.get("status"));
            a.put("start_date", utc(today.plusDays(num(task.get("start_in_days"))).atTime(9, 0), companyId));
            a.put("due_date", utc(today.plusDays(num(task.get("due_in_days"))).atTime(18, 0), companyId));
            a.put("enforce_hours", num(task.get("enforce_hours")));
            a.put("description", task.get("description"));
            a.put("on_completion", task.get("on_completion"));
            assignments.add(a);
        }
    }

    // ---------------------------------------------------------------- sessions

    synchronized JSONObject login(JSONObject req) {
        String email = str(req.get("email")).trim();
        JSONObject user = users.values().stream().filter(u -> str(u.get("email")).equalsIgnoreCase(email)).findFirst().orElse(null);
        if (user == null || !str(user.get("password")).equals(str(req.get("password")))) {
            return fail("04", "Invalid credentials");
        }
        long userId = num(user.get("id"));
        String token = issueToken(userId, str(req.get("macAddress")));
        JSONObject userJson = new JSONObject();
        userJson.put("token", token);
        userJson.put("userId", userId);
        JSONObject res = ok();
        res.put("AUTH_KEY", token);
        res.put("user", userJson);
        return res;
    }

    private String issueToken(long userId, String mac) {
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((userId + "|" + System.currentTimeMillis() + "|" + mac).getBytes(StandardCharsets.UTF_8));
        return payload + "." + sign(payload);
    }

    /** The session of a token ("Bearer " allowed), or null when the token is not one of ours. */
    synchronized Session session(String token) {
        if (token == null) {
            return null;
        }
        token = token.startsWith("Bearer ") ? token.substring(7).trim() : token.trim();
        int dot = token.lastIndexOf('.');
        if (dot < 1 || !sign(token.substring(0, dot)).equals(token.substring(dot + 1))) {
            return null;
        }
        String[] parts = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8).split("\\|", 3);
        long userId = Long.parseLong(parts[0]);
        if (!users.containsKey(userId)) {
            return null;
        }
        Long kicked = kickedAt.get(userId + "|" + parts[2]);
        return new Session(userId, parts[2], kicked != null && kicked >= Long.parseLong(parts[1]));
    }

    synchronized JSONObject refreshToken(Session s) {
        JSONObject res = ok();
        res.put("token", issueToken(s.userId, s.mac));
        return res;
    }

    synchronized JSONObject updateMacAddress(Session s, JSONObject req) {
        String mac = str(req.get("macAddress"));
        if (mac.isBlank()) {
            return fail("02", "macAddress is required");
        }
        macAddresses.put(s.userId, mac);
        return ok();
    }

    /** Signs out every session of this user opened on that device (except the caller's own device). */
    synchronized JSONObject logoutMacAddress(Session s, JSONObject req) {
        String mac = str(req.get("macAddress"));
        if (!mac.isBlank() && !mac.equals(s.mac)) {
            kickedAt.put(s.userId + "|" + mac, System.currentTimeMillis());
            macAddresses.remove(s.userId, mac);
        }
        return ok();
    }

    // ---------------------------------------------------------------- user and companies

    synchronized JSONObject me(Session s) {
        JSONObject u = users.get(s.userId);
        JSONObject user = new JSONObject();
        user.put("userId", s.userId);
        user.put("email", u.get("email"));
        user.put("first_name", u.get("first_name"));
        user.put("last_name", u.get("last_name"));
        user.put("image", u.get("image"));
        user.put("macAddress", macAddresses.getOrDefault(s.userId, ""));
        user.put("app_version", appVersions.get(s.userId));
        JSONObject res = ok();
        res.put("user", user);
        return res;
    }

    synchronized JSONObject companies(Session s) {
        JSONArray list = new JSONArray();
        for (Object o : (JSONArray) users.get(s.userId).get("companies")) {
            JSONObject member = (JSONObject) o;
            JSONObject company = companies.get(num(member.get("company_id")));
            JSONObject c = new JSONObject();
            c.put("id", company.get("id"));
            c.put("title", company.get("title"));
            c.put("logo", company.get("logo"));
            c.put("company_initial", company.get("company_initial"));
            c.put("user_role", member.get("user_role"));
            c.put("status", member.get("status"));
            c.put("is_terminated", member.get("is_terminated"));
            list.add(c);
        }
        JSONObject res = ok();
        res.put("companies", list);
        return res;
    }

    synchronized JSONObject companyDetails(Session s, JSONObject req) {
        long companyId = num(req.get("company_id"));
        if (membership(s.userId, companyId) == null) {
            return fail("02", "Not a member of company " + companyId);
        }
        JSONObject company = companies.get(companyId);
        JSONObject details = new JSONObject((JSONObject) company.get("settings"));
        details.put("company_id", companyId);
        details.put("userBreaks", company.get("userBreaks"));
        details.put("jiggler_email_templates", company.get("email_templates"));
        JSONObject res = ok();
        res.put("company_details", details);
        return res;
    }

    // ---------------------------------------------------------------- projects and tasks

    synchronized JSONObject projectsAndActivities(Session s, JSONObject req) {
        long companyId = num(req.get("company_id"));
        if (num(req.get("user_id")) != s.userId || membership(s.userId, companyId) == null) {
            return fail("02", "Not a member of company " + companyId);
        }
        Set<Long> projectIds = new LinkedHashSet<>();
        JSONArray activities = new JSONArray();
        for (JSONObject a : assignments) {
            if (num(a.get("user_id")) != s.userId || num(a.get("company_id")) != companyId) {
                continue;
            }
            if (num(a.get("project_id")) != 0) {
                projectIds.add(num(a.get("project_id")));
            }
            JSONObject json = new JSONObject();
            json.put("description", a.get("description"));
            json.put("enforce_hours", a.get("enforce_hours"));
            json.put("on_completion", a.get("on_completion"));
            JSONObject act = new JSONObject();
            for (String key : new String[]{"activity_id", "user_activity_id", "project_id", "title", "allocated_hours",
                    "status", "start_date", "due_date", "enforce_hours", "notes", "attachments"}) {
                act.put(key, a.get(key));
            }
            act.put("total_time", hms(num(a.get("base_seconds")) + trackedSeconds(a)));
            act.put("activity_json", json);
            activities.add(act);
        }
        JSONArray projects = new JSONArray();
        for (Long id : projectIds) {
            JSONObject p = new JSONObject();
            p.put("project_id", id);
            p.put("project_title", projectTitles.get(id));
            projects.add(p);
        }
        JSONObject res = ok();
        res.put("projects", projects);
        res.put("activities", activities);
        return res;
    }

    /** Seconds of active time that the pushed logs add to a task (or course) of its user. */
    private long trackedSeconds(JSONObject a) {
        long total = 0;
        for (JSONObject log : timeLogs.values()) {
            if (log.get("type").equals("A") && num(log.get("user_id")) == num(a.get("user_id"))
                    && num(log.get("company_id")) == num(a.get("company_id"))
                    && num(log.get("project_id")) == num(a.get("project_id")) && taskId(log) == num(a.get("activity_id"))) {
                total += java.time.Duration.between(time(log.get("start_time")), time(log.get("end_time"))).getSeconds();
            }
        }
        return total;
    }

    private JSONObject findAssignment(long userId, long companyId, long userActivityId, long projectId, long activityId) {
        for (JSONObject a : assignments) {
            if (num(a.get("user_id")) == userId && num(a.get("company_id")) == companyId
                    && (userActivityId != 0 ? num(a.get("user_activity_id")) == userActivityId
                    : num(a.get("project_id")) == projectId && num(a.get("activity_id")) == activityId)) {
                return a;
            }
        }
        return null;
    }

    synchronized JSONObject activityStatus(Session s, JSONObject row) {
        if (num(row.get("user_id")) != s.userId) {
            return fail("02", "Status of another user");
        }
        String status = str(row.get("status"));
        if (!STATUSES.contains(status)) {
            return fail("02", "Unknown status: " + status);
        }
        JSONObject a = findAssignment(s.userId, num(row.get("company_id")), num(row.get("user_activity_id")),
                num(row.get("project_id")), num(row.get("activity_id")));
        if (a == null) {
            return fail("02", "Task not assigned to the user");
        }
        a.put("status", status);
        if (status.equals("completed")) {
            a.put("notes", str(row.get("notes")));
            a.put("attachments", row.get("attachments") == null ? new JSONArray() : row.get("attachments"));
        }
        return ok();
    }

    // ---------------------------------------------------------------- time logs

    synchronized JSONObject pushTimeLog(Session s, JSONObject row) {
        String rowId = str(row.get("id"));
        if (rowId.isBlank()) {
            return fail("02", "The time log has no id");
        }
        if (timeLogs.containsKey(rowId)) {
            JSONObject res = ok();
            res.put("log_id", timeLogs.get(rowId).get("log_id"));
            return res;
        }
        long companyId = num(row.get("company_id"));
        if (num(row.get("user_id")) != s.userId || membership(s.userId, companyId) == null) {
            return fail("02", "Time log of another user or company");
        }
        JSONObject form;
        try {
            form = (JSONObject) ((JSONObject) new JSONParser().parse(str(row.get("time_logs")))).get("formData");
        } catch (Exception e) {
            return fail("02", "Unreadable time_logs");
        }
        if (form == null) {
            return fail("02", "time_logs has no formData");
        }
        String type = str(form.get("type"));
        if (!Set.of("A", "I", "B").contains(type)) {
            return fail("02", "Unknown time log type: " + type);
        }
        LocalDateTime start = time(form.get("start_time"));
        LocalDateTime end = time(form.get("end_time"));
        if (start == null || end == null || !end.isAfter(start)) {
            return fail("02", "The end time must come after the start time");
        }
        long projectId = num(form.get("project_id"));
        long courseId = num(form.get("course_id"));
        long activityId = projectId == 0 && courseId != 0 ? courseId : num(form.get("activity_id"));
        if (!type.equals("B") && activityId != 0 && findAssignment(s.userId, companyId, 0, projectId, activityId) == null) {
            return fail("02", "Task not assigned to the user");
        }
        JSONObject log = new JSONObject();
        log.put("log_id", nextLogId++);
        log.put("user_id", s.userId);
        log.put("company_id", companyId);
        log.put("type", type);
        log.put("project_id", projectId);
        log.put("activity_id", projectId == 0 ? 0L : activityId);
        log.put("course_id", projectId == 0 ? activityId : 0L);
        log.put("user_courses_id", num(form.get("user_courses_id")));
        log.put("break_id", num(form.get("break_id")));
        log.put("shift_id", num(form.get("shift_id")));
        log.put("description", str(form.get("description")));
        log.put("start_time", start.format(TS));
        log.put("end_time", end.format(TS));
        log.put("default_idle_approval", form.get("default_idle_approval"));
        log.put("activity_percentage", form.get("activity_percentage"));
        timeLogs.put(rowId, log);
        JSONObject res = ok();
        res.put("log_id", log.get("log_id"));
        return res;
    }

    /** The course id of a course log, the task id otherwise. */
    private static long taskId(JSONObject log) {
        return num(log.get("project_id")) == 0 ? num(log.get("course_id")) : num(log.get("activity_id"));
    }

    private List<JSONObject> logsOfDay(long userId, long companyId, LocalDate day) {
        LocalDateTime from = day.atStartOfDay(zone(companyId)).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
        LocalDateTime to = from.plusDays(1);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject log : timeLogs.values()) {
            LocalDateTime start = time(log.get("start_time"));
            if (num(log.get("user_id")) == userId && num(log.get("company_id")) == companyId
                    && !start.isBefore(from) && start.isBefore(to)) {
                list.add(log);
            }
        }
        list.sort((a, b) -> str(a.get("start_time")).compareTo(str(b.get("start_time"))));
        return list;
    }

    synchronized JSONObject todayLogs(Session s, JSONObject req) {
        long companyId = num(req.get("company_id"));
        if (num(req.get("user_id")) != s.userId || membership(s.userId, companyId) == null) {
            return fail("02", "Not a member of company " + companyId);
        }
        JSONArray list = new JSONArray();
        for (JSONObject log : logsOfDay(s.userId, companyId, LocalDate.now(zone(companyId)))) {
            JSONObject l = new JSONObject();
            l.put("project_id", log.get("project_id"));
            l.put("activity_id", taskId(log));
            l.put("start_time", log.get("start_time"));
            l.put("end_time", log.get("end_time"));
            l.put("type", log.get("type"));
            l.put("activity_percentage", log.get("activity_percentage"));
            l.put("time_spent", hms(java.time.Duration.between(time(log.get("start_time")), time(log.get("end_time"))).getSeconds()));
            list.add(l);
        }
        JSONObject res = ok();
        res.put("time_logs", list);
        return res;
    }

    synchronized JSONObject timesheet(Session s, JSONObject req) {
        long companyId = num(req.get("company_id"));
        if (num(req.get("user_id")) != s.userId || membership(s.userId, companyId) == null) {
            return fail("02", "Not a member of company " + companyId);
        }
        LocalDate day;
        try {
            day = LocalDate.parse(str(req.get("date")));
        } catch (Exception e) {
            return fail("02", "date must be yyyy-MM-dd");
        }
        JSONArray list = new JSONArray();
        for (JSONObject log : logsOfDay(s.userId, companyId, day)) {
            JSONObject l = new JSONObject();
            for (String key : new String[]{"log_id", "type", "project_id", "activity_id", "course_id", "user_courses_id",
                    "break_id", "shift_id", "description", "start_time", "end_time"}) {
                l.put(key, log.get(key));
            }
            if (log.get("default_idle_approval") != null) {
                l.put("default_idle_approval", log.get("default_idle_approval"));
            }
            JSONObject a = findAssignment(s.userId, companyId, 0, num(log.get("project_id")), taskId(log));
            String title = a == null ? "" : str(a.get("title"));
            l.put("project_title", str(projectTitles.get(num(log.get("project_id")))));
            l.put("activity_title", num(log.get("project_id")) != 0 ? title : "");
            l.put("course_title", num(log.get("project_id")) == 0 ? title : "");
            list.add(l);
        }
        JSONObject res = ok();
        res.put("time_logs", list);
        return res;
    }

    // ---------------------------------------------------------------- attendance, jiggler logs, e-mails

    synchronized JSONObject pushAttendance(Session s, JSONObject req) {
        long companyId = num(req.get("company_id"));
        if (num(req.get("user_id")) != s.userId || membership(s.userId, companyId) == null) {
            return fail("02", "Attendance of another user or company");
        }
        if (str(req.get("id")).isBlank() || str(req.get("attendance_date")).isBlank()) {
            return fail("02", "id and attendance_date are required");
        }
        JSONObject row = new JSONObject(req);
        row.put("received_at", LocalDateTime.now(ZoneOffset.UTC).format(TS));
        attendance.put(str(req.get("id")), row);
        return ok();
    }

    synchronized JSONObject pushJigglerLog(Session s, JSONObject req) {
        if (num(req.get("user_id")) != s.userId || str(req.get("id")).isBlank()) {
            return fail("02", "Jiggler log of another user or without id");
        }
        jigglerLogs.removeIf(l -> l.get("id").equals(req.get("id")));
        jigglerLogs.add(req);
        return ok();
    }

    synchronized JSONObject attendances() {
        return listed("attendance", attendance.values());
    }

    synchronized JSONObject jigglerLogs() {
        return listed("jiggler_logs", jigglerLogs);
    }

    synchronized JSONObject liveStatus(JSONObject req) {
        long userId = num(req.get("user_id"));
        if (!userExists(userId) || !companyExists(num(req.get("company_id")))) {
            return fail("02", "Live status of an unknown user or company");
        }
        JSONObject status = new JSONObject(req);
        status.put("received_at", LocalDateTime.now(ZoneOffset.UTC).format(TS));
        liveStatuses.put(userId, status);
        return ok();
    }

    synchronized JSONObject liveStatuses() {
        return listed("live_statuses", liveStatuses.values());
    }

    synchronized JSONObject email(Session s, JSONObject req) {
        if (str(req.get("subject")).isBlank()) {
            return fail("02", "An e-mail needs a subject");
        }
        JSONObject mail = new JSONObject();
        mail.put("id", (long) emails.size() + 1);
        mail.put("user_id", s.userId);
        mail.put("company_id", num(req.get("company_id")));
        JSONObject company = companies.get(num(req.get("company_id")));
        mail.put("to", company != null ? company.get("admin_email") : "");
        for (String key : new String[]{"from", "cc", "bcc", "subject", "body", "attachment_name"}) {
            mail.put(key, str(req.get(key)));
        }
        mail.put("attachment_size", req.get("attachment") == null ? 0L : (long) Base64.getDecoder().decode(str(req.get("attachment"))).length);
        mail.put("received_at", LocalDateTime.now(ZoneOffset.UTC).format(TS));
        emails.add(mail);
        return ok();
    }

    synchronized JSONObject emails() {
        return listed("emails", emails);
    }

    // ---------------------------------------------------------------- notifications

    /** Keeps a notification for the offline fetch and returns it as it goes out over STOMP. */
    synchronized JSONObject addNotification(JSONObject message, long userId, long companyId) {
        JSONObject n = new JSONObject(message);
        long id = nextNotificationId++;
        n.put("id", id);
        n.put("push_notification_id", id);
        n.put("user_id", userId);
        n.put("company_id", companyId);
        if (n.get("notification_date_time") == null) {
            // the company's wall clock, as the client reads it (NotificationCell compares it in the company zone)
            long zoneCompany = companyId == 0 && userId != 0 ? num(((JSONObject) ((JSONArray) users.get(userId).get("companies")).get(0)).get("company_id")) : companyId;
            n.put("notification_date_time", LocalDateTime.now(zone(zoneCompany)).format(NOTIFICATION_TS));
        }
        if (n.get("description") == null) {
            n.put("description", new JSONObject());
        }
        notifications.add(n);
        return n;
    }

    synchronized JSONObject notifications(Session s, JSONObject req) {
        long companyId = num(req.get("company_id"));
        JSONArray list = new JSONArray();
        for (JSONObject n : notifications) {
            long userId = num(n.get("user_id"));
            if (userId == s.userId || (userId == 0 && num(n.get("company_id")) == companyId && membership(s.userId, companyId) != null)) {
                list.add(n);
            }
        }
        JSONObject res = ok();
        res.put("notifications", list);
        return res;
    }

    synchronized boolean userExists(long userId) {
        return users.containsKey(userId);
    }

    synchronized boolean companyExists(long companyId) {
        return companies.containsKey(companyId);
    }

    // ---------------------------------------------------------------- releases and files

    /** Keeps the version the program reports for its user. */
    synchronized JSONObject versionUpdate(Session s, JSONObject req) {
        if (str(req.get("version")).isBlank()) {
            return fail("02", "version is required");
        }
        appVersions.put(s.userId, str(req.get("version")));
        return ok();
    }

    /** The latest release for an OS: version, notes, the setup file URL (under baseUrl) and its SHA-512. */
    synchronized JSONObject latestRelease(String os, String baseUrl) {
        String name = setupName(os);
        JSONObject res = ok();
        res.put("version", release.get("version"));
        res.put("release_notes", release.get("release_notes"));
        res.put("setup_url", baseUrl + "/files/setup/" + name);
        res.put("checksum", sha512(setupFile(name)));
        return res;
    }

    /** Fills a release notification's description with the release's version, notes, setup URLs and checksums. */
    synchronized void fillReleaseDescription(JSONObject description, String baseUrl) {
        description.putIfAbsent("version", release.get("version"));
        description.putIfAbsent("release_notes", release.get("release_notes"));
        for (String os : new String[]{"linux", "windows", "mac"}) {
            description.putIfAbsent(os + "_setup_url", baseUrl + "/files/setup/" + setupName(os));
            description.putIfAbsent(os + "_checksum", sha512(setupFile(setupName(os))));
        }
    }

    private String setupName(String os) {
        String version = str(release.get("version"));
        switch (os.toLowerCase()) {
            case "windows":
                return "ValleRen_Setup_" + version + ".exe";
            case "mac":
                return "ValleRen_" + version + ".dmg";
            default:
                return "ValleRen_" + version + "_amd64.deb";
        }
    }

    /** The stand-in setup file's bytes, or null for an unknown name. */
    synchronized byte[] setupFile(String name) {
        for (String os : new String[]{"linux", "windows", "mac"}) {
            if (setupName(os).equals(name)) {
                return ("ValleRen " + release.get("version") + " setup for " + os + " (stand-in package)\n").getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    synchronized String initUpload(String serverPath) {
        String uploadId = UUID.randomUUID().toString();
        uploadPaths.put(uploadId, serverPath);
        uploadParts.put(uploadId, new HashMap<>());
        return uploadId;
    }

    /** Stores a part and returns its eTag, or null when the upload is unknown. */
    synchronized String uploadPart(String serverPath, String uploadId, long partNumber, byte[] data) {
        if (!serverPath.equals(uploadPaths.get(uploadId))) {
            return null;
        }
        uploadParts.get(uploadId).put(partNumber, data);
        return md5(data);
    }

    synchronized JSONArray uploadedParts(String serverPath, String uploadId) {
        if (!serverPath.equals(uploadPaths.get(uploadId))) {
            return null;
        }
        JSONArray parts = new JSONArray();
        uploadParts.get(uploadId).forEach((n, data) -> {
            JSONObject p = new JSONObject();
            p.put("partNumber", n);
            p.put("eTag", md5(data));
            p.put("size", (long) data.length);
            parts.add(p);
        });
        return parts;
    }

    /** Joins the listed parts into the file at serverPath; false when a part is missing or its eTag differs. */
    synchronized boolean finishUpload(String serverPath, String uploadId, JSONArray parts) {
        Map<Long, byte[]> stored = uploadParts.get(uploadId);
        if (stored == null || !serverPath.equals(uploadPaths.get(uploadId)) || parts == null || parts.isEmpty()) {
            return false;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object o : parts) {
            JSONObject p = (JSONObject) o;
            byte[] data = stored.get(num(p.get("partNumber")));
            if (data == null || !md5(data).equals(str(p.get("eTag")))) {
                return false;
            }
            out.writeBytes(data);
        }
        files.put(serverPath, out.toByteArray());
        uploadParts.remove(uploadId);
        uploadPaths.remove(uploadId);
        return true;
    }

    synchronized byte[] file(String serverPath) {
        return files.get(serverPath);
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject membership(long userId, long companyId) {
        JSONObject user = users.get(userId);
        if (user == null) {
            return null;
        }
        for (Object o : (JSONArray) user.get("companies")) {
            if (num(((JSONObject) o).get("company_id")) == companyId) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private ZoneId zone(long companyId) {
        JSONObject company = companies.get(companyId);
        return company == null ? ZoneOffset.UTC : ZoneId.of(str(((JSONObject) company.get("settings")).get("timezone_id")));
    }

    private String utc(LocalDateTime companyTime, long companyId) {
        return companyTime.atZone(zone(companyId)).withZoneSameInstant(ZoneOffset.UTC).format(TS);
    }

    static JSONObject ok() {
        JSONObject res = new JSONObject();
        res.put("responseCode", "00");
        res.put("responseDescription", "Success");
        return res;
    }

    // what the /stub/* calls list: ok, with the items under the key
    static JSONObject listed(String key, Collection<?> items) {
        JSONObject res = ok();
        JSONArray list = new JSONArray();
        list.addAll(items);
        res.put(key, list);
        return res;
    }

    static JSONObject fail(String code, String description) {
        JSONObject res = new JSONObject();
        res.put("responseCode", code);
        res.put("responseDescription", description);
        return res;
    }

    static String str(Object o) {
        if (o == null) {
            return "";
        }
        return o instanceof JSONAware ? ((JSONAware) o).toJSONString() : o.toString();
    }

    static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? 0 : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" with an optional fraction (a JDBC Timestamp's text) or a 'T'; null when unreadable. */
    static LocalDateTime time(Object o) {
        String s = str(o).replace('T', ' ');
        try {
            return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s, TS);
        } catch (Exception e) {
            return null;
        }
    }

    private static long seconds(String hms) {
        String[] p = hms.split(":");
        return p.length == 3 ? Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]) : 0;
    }

    private static String hms(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    private String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        return digest("MD5", data);
    }

    private static String sha512(byte[] data) {
        return digest("SHA-512", data);
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
