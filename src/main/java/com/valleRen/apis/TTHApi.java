package com.valleRen.apis;

import com.valleRen.localDB.dao.JigglerEmailTemplateDAO;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.AttendanceModel;
import com.valleRen.models.JigglerLogModel;
import com.valleRen.models.UserModel;
import com.valleRen.notification.NotificationHandlers;
import com.valleRen.os_level_utils.OS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The calls to the ValleRen backend. Every answer carries "responseCode" ("00" taken, "02" refused,
 * "03" this device was signed out by a sign-in on another one, "04" invalid credentials) and "responseDescription";
 * HttpClient answers "01"/"05" itself when the server can't be reached.
 */
public class TTHApi {
    private static final Logger LGR = Logger.getLogger(TTHApi.class);
    private static final DateTimeFormatter SERVER_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String OK = "00";
    private static final String REFUSED = "02";
    private static final String DEVICE_CHANGED = "03";
    private static final int TIME_OUT = 5000;

    private static final String USER_DETAILS_URL = "/api/users/me";
    private static final String USER_COMPANIES_URL = "/api/users/companies";
    private static final String COMPANY_DETAILS_URL = "/api/users/company-details";
    private static final String MAC_ADDRESS_URL = "/api/users/mac-address";
    private static final String MAC_ADDRESS_LOGOUT_URL = "/api/users/mac-address/logout";
    private static final String PROJECTS_ACTIVITIES_URL = "/api/users/projects-activities";
    private static final String ACTIVITY_STATUS_URL = "/api/activities/status";
    private static final String TODAY_TIME_LOGS_URL = "/api/time-logs/today";
    private static final String TIME_LOGS_BY_DATE_URL = "/api/time-logs/by-date";
    private static final String ATTENDANCE_URL = "/api/attendance";
    private static final String JIGGLER_LOGS_URL = "/api/jiggler-logs";
    private static final String EMAILS_URL = "/api/emails";
    private static final String SEND_NOTIFICATION_URL = "/api/notifications/send";
    private static final String LATEST_RELEASE_URL = "/api/app/latest-release";
    private static final String VERSION_UPDATE_URL = "/api/app/version-update";
    private static final String SERVER_TIME_URL = "/api/server-time";

    public static String AUTH_KEY;
    private static TTHApi instance;

    public static TTHApi getInstance() {
        if (instance == null) {
            instance = new TTHApi();
        }
        return instance;
    }

    private TTHApi() {
    }

    public static boolean pingInternet() throws IOException, InterruptedException, ParseException {
        return HttpClient.pingInternet();
    }

    // ---------------------------------------------------------------- sign-in

    public JSONObject login(JSONObject loginData) throws Exception {
        JSONObject response = post(AppPropertiesModel.getInstance().LOGIN_URL, loginData);
        requireOk(response);
        AUTH_KEY = (String) response.get("AUTH_KEY");
        HttpClient.token = AUTH_KEY;
        HttpClient.email = (String) loginData.get("email");
        HttpClient.password = (String) loginData.get("password");
        return response;
    }

    /** Signs in again with the stored credentials; null (and no AUTH_KEY) when the server refuses them. */
    public JSONObject reLogin(JSONObject loginData) throws Exception {
        JSONObject response = post(AppPropertiesModel.getInstance().LOGIN_URL, loginData);
        if (!OK.equals(response.get("responseCode"))) {
            LGR.info("Re-login refused: " + response.get("responseDescription"));
            AUTH_KEY = null;
            return null;
        }
        AUTH_KEY = (String) response.get("AUTH_KEY");
        HttpClient.token = AUTH_KEY;
        HttpClient.password = (String) loginData.get("password");
        return response;
    }

    public JSONObject getMasterUserDetails() throws Exception {
        return (JSONObject) requireOk(post(USER_DETAILS_URL, new JSONObject())).get("user");
    }

    public JSONArray getUserCompanies() throws Exception {
        return (JSONArray) requireOk(post(USER_COMPANIES_URL, new JSONObject())).get("companies");
    }

    /** The selected company's settings for this user; null when this device was signed out from another one. */
    public JSONObject getSelectedCompanyUserDetails(String companyId) throws Exception {
        JSONObject request = new JSONObject();
        request.put("company_id", companyId);
        JSONObject response = post(COMPANY_DETAILS_URL, request);
        if (DEVICE_CHANGED.equals(response.get("responseCode"))) {
            LGR.info("Company details refused: " + response.get("responseDescription"));
            return null;
        }
        JSONObject details = (JSONObject) requireOk(response).get("company_details");
        JSONArray templates = (JSONArray) details.get("jiggler_email_templates");
        if (templates != null) {
            for (Object template : templates) {
                JigglerEmailTemplateDAO.insertOrUpdate((JSONObject) template);
            }
        }
        return details;
    }

    public void updateMacAddress(String macAddress) throws Exception {
        JSONObject request = new JSONObject();
        request.put("macAddress", macAddress);
        requireOk(post(MAC_ADDRESS_URL, request));
    }

    public void logoutMacAddress(String macAddress) throws Exception {
        JSONObject request = new JSONObject();
        request.put("macAddress", macAddress);
        requireOk(post(MAC_ADDRESS_LOGOUT_URL, request));
    }

    /** The server's clock, "yyyy-MM-dd HH:mm:ss" in UTC (no sign-in needed). */
    public String getServerTime() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(AppPropertiesModel.getInstance().BASE_URL + SERVER_TIME_URL).openConnection();
        con.setRequestMethod("GET");
        con.setConnectTimeout(TIME_OUT);
        con.setReadTimeout(TIME_OUT);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
            JSONObject response = (JSONObject) new JSONParser().parse(in);
            return (String) requireOk(response).get("server_time");
        } finally {
            con.disconnect();
        }
    }

    // ---------------------------------------------------------------- tasks and time

    public JSONObject getUserProjectsAndActivities(String userId, String companyId) throws Exception {
        return requireOk(post(PROJECTS_ACTIVITIES_URL, userAndCompany(userId, companyId)));
    }

    public JSONArray getTodayUserTimeLogs(String userId, String companyId) throws Exception {
        return (JSONArray) requireOk(post(TODAY_TIME_LOGS_URL, userAndCompany(userId, companyId))).get("time_logs");
    }

    /** The user's time logs of one company day, as the timesheet stores them. */
    public JSONArray getTimeSheetLogs(String userId, String companyId, LocalDate date) throws Exception {
        JSONObject request = userAndCompany(userId, companyId);
        request.put("date", date.toString());
        return (JSONArray) requireOk(post(TIME_LOGS_BY_DATE_URL, request)).get("time_logs");
    }

    public boolean pushUserTimeLog(JSONObject row) throws Exception {
        return isTaken(post(AppPropertiesModel.getInstance().LOG_TIME_URL, row));
    }

    public boolean pushActivityStatusLog(JSONObject row) throws Exception {
        return isTaken(post(ACTIVITY_STATUS_URL, row));
    }

    public boolean pushAttendance(AttendanceModel attendance) throws Exception {
        JSONObject request = new JSONObject();
        request.put("id", String.valueOf(attendance.getId()));
        request.put("user_id", attendance.getUserId());
        request.put("company_id", attendance.getCompanyId());
        request.put("attendance_date", attendance.getAttendanceDate() == null ? null : attendance.getAttendanceDate().toString());
        request.put("clock_in", format(attendance.getClockIn()));
        request.put("clock_out", format(attendance.getClockOut()));
        request.put("user_entered_at", format(attendance.getUserEnteredAt()));
        request.put("type", attendance.getType());
        request.put("break_time", attendance.getBreakTime());
        request.put("total_logged_time", attendance.getTotalLoggedTime());
        return isTaken(post(ATTENDANCE_URL, request));
    }

    public boolean pushJigglerLog(JigglerLogModel log) throws Exception {
        JSONObject request = new JSONObject();
        request.put("id", log.getId());
        request.put("user_id", log.getUserId());
        request.put("company_id", log.getCompanyId());
        request.put("project_id", log.getProjectId());
        request.put("user_activity_id", log.getUserActivityId());
        request.put("detection_type", log.getDetectionType());
        request.put("pattern_name", log.getPatternName());
        request.put("risk_score", log.getRiskScore());
        request.put("confidence_score", log.getConfidenceScore());
        request.put("consecutive_count", log.getConsecutiveCount());
        request.put("window_interval_minutes", log.getWindowIntervalMinutes());
        request.put("total_duration_minutes", log.getTotalDurationMinutes());
        request.put("device_name", log.getDeviceName());
        request.put("ip_address", log.getIpAddress());
        request.put("mac_address", log.getMacAddress());
        request.put("details", log.getDetails());
        request.put("recipient_emails", log.getRecipientEmails());
        request.put("status", log.getStatus());
        request.put("detected_at", log.getDetectedAt() == null ? null : format(log.getDetectedAt().toLocalDateTime()));
        return isTaken(post(JIGGLER_LOGS_URL, request));
    }

    // ---------------------------------------------------------------- notifications and e-mail

    public JSONArray getUserNotifications(String userId, String companyId) throws Exception {
        return (JSONArray) requireOk(post(AppPropertiesModel.getInstance().USER_NOTIFICATIONS, userAndCompany(userId, companyId))).get("notifications");
    }

    public boolean sendNotification(JSONObject message, JSONArray userIds) throws Exception {
        JSONObject request = new JSONObject();
        request.put("message", message);
        request.put("user_ids", userIds);
        return isTaken(post(SEND_NOTIFICATION_URL, request));
    }

    public boolean sendEmail(JSONObject mail) throws Exception {
        return isTaken(post(EMAILS_URL, mail));
    }

    // ---------------------------------------------------------------- updates

    /** The setup file of the latest release for this OS. */
    public String getNewVersionSetupURLAccordingToOS() throws Exception {
        return (String) latestRelease().get("setup_url");
    }

    /** SHA-512 (hex) of the latest release's setup file for this OS. */
    public String getUserSetupCheckSumAccordingToOS() throws Exception {
        return (String) latestRelease().get("checksum");
    }

    public void addClientVersionUpdate(String version) throws Exception {
        JSONObject request = new JSONObject();
        request.put("version", version);
        request.put("os", osName());
        requireOk(post(VERSION_UPDATE_URL, request));
    }

    private JSONObject latestRelease() throws Exception {
        JSONObject request = new JSONObject();
        request.put("os", osName());
        request.put("arch", System.getProperty("os.arch"));
        return requireOk(post(LATEST_RELEASE_URL, request));
    }

    private static String osName() {
        return OS.isWindows() ? "windows" : OS.isMac() ? "mac" : "linux";
    }

    // ---------------------------------------------------------------- helpers

    /**
     * POSTs through HttpClient with this session's token; keeps the token HttpClient refreshed on a 401.
     * Throws IOException when the server can't be reached.
     */
    private JSONObject post(String path, JSONObject body) throws IOException, ParseException {
        if (AUTH_KEY != null && !AUTH_KEY.isBlank()) {
            HttpClient.token = AUTH_KEY;
        }
        String response = HttpClient.httpPostClient(path, body.toJSONString());
        if (AUTH_KEY != null && HttpClient.token != null && !HttpClient.token.isBlank() && !HttpClient.token.equals(AUTH_KEY)) {
            AUTH_KEY = HttpClient.token;
            UserModel.getInstance().updateAuthKeyInLocalDB(AUTH_KEY);
        }
        if (response == null || response.isBlank()) {
            throw new IOException("No answer from the server for " + path);
        }
        JSONObject json = (JSONObject) new JSONParser().parse(response);
        if ("01".equals(json.get("responseCode")) || "05".equals(json.get("responseCode"))) {
            throw new IOException((String) json.get("responseDescription"));
        }
        return json;
    }

    private static JSONObject requireOk(JSONObject response) throws Exception {
        if (DEVICE_CHANGED.equals(response.get("responseCode"))) {
            NotificationHandlers.signOutForNewDevice();
        }
        if (!OK.equals(response.get("responseCode"))) {
            throw new Exception(String.valueOf(response.get("responseDescription")));
        }
        return response;
    }

    /** true: the server took the item; false: it refused it; an Exception for any other answer. */
    private static boolean isTaken(JSONObject response) throws Exception {
        if (REFUSED.equals(response.get("responseCode"))) {
            LGR.warn("Server refused: " + response.get("responseDescription"));
            return false;
        }
        requireOk(response);
        return true;
    }

    private static JSONObject userAndCompany(String userId, String companyId) {
        JSONObject request = new JSONObject();
        request.put("user_id", userId);
        request.put("company_id", companyId);
        return request;
    }

    private static String format(LocalDateTime dateTime) {
        return dateTime == null ? null : dateTime.format(SERVER_FORMAT);
    }
}
