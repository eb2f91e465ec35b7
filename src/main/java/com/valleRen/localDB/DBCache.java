package com.valleRen.localDB;

import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.models.ActivityModel;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.UserModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The local cache: an embedded, encrypted Derby database in ${user.home}/${DATABASE_CACHE_FOLDER_NAME}/tthcache.
 */
public class DBCache {
    private static final Logger LGR = Logger.getLogger(DBCache.class);
    private static DBCache instance;
    public static String pathToDatabase;

    public enum USER_TIME_LOG_TYPE {
        TIME_LOG(1), TIME_SHEET(2);

        private final int value;

        USER_TIME_LOG_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // Every table the program reads or writes: name, then its DDL.
    private static final String[][] TABLES = {
            {"USERS", "CREATE TABLE USERS (USER_ID INT NOT NULL PRIMARY KEY, USER_HASH VARCHAR(1024), USERNAME VARCHAR(255),"
                    + " PASSWORD VARCHAR(1024), MASTER_USER_DETAIL BLOB, USER_COMPANIES BLOB, IS_KEEP_ME_LOGIN_SELECTED BOOLEAN DEFAULT FALSE,"
                    + " KEEP_ME_LOGIN_COMPANY_ID INT DEFAULT 0, USER_AUTH_KEY VARCHAR(8192))"},
            {"USER_COMPANIES_DETAILS", "CREATE TABLE USER_COMPANIES_DETAILS (USER_ID INT NOT NULL, COMPANY_ID INT NOT NULL,"
                    + " COMPANY_USER_DETAIL BLOB, PRIMARY KEY (USER_ID, COMPANY_ID))"},
            {"USER_NOTIFICATION", "CREATE TABLE USER_NOTIFICATION (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,"
                    + " SERVER_NOTIFICATION_ID INT, USER_ID INT, COMPANY_ID INT, TITLE VARCHAR(2000), DESCRIPTION BLOB, EVENT_CODE VARCHAR(100),"
                    + " IS_SHOW BOOLEAN DEFAULT TRUE, EVENT_PERFORMED_STATUS INT DEFAULT 0, IS_SEEN BOOLEAN DEFAULT FALSE,"
                    + " NOTIFICATION_DATE_TIME TIMESTAMP, PUSH_NOTIFICATION_ID_FROM_SERVER INT, IS_READ BOOLEAN DEFAULT FALSE, READ_DATE TIMESTAMP)"},
            {"USED_BREAK", "CREATE TABLE USED_BREAK (ID VARCHAR(64) NOT NULL, USER_ID INT, COMPANY_ID INT, TOTAL_USED_TIME TIME, BREAK_DATE DATE)"},
            {"USER_TIME_LOG", "CREATE TABLE USER_TIME_LOG (ID VARCHAR(36) NOT NULL PRIMARY KEY, USER_ID INT, COMPANY_ID INT, STATUS INT DEFAULT 0,"
                    + " TIME_LOGS BLOB, START_TIME TIMESTAMP, END_TIME TIMESTAMP, TIME_CREATED TIMESTAMP, USER_TIME_LOG_TYPE INT)"},
            {"TODAY_TIME_LOG", "CREATE TABLE TODAY_TIME_LOG (USER_ID INT, COMPANY_ID INT, PROJECT_ID INT, ACTIVITY_ID INT, START_TIME TIMESTAMP,"
                    + " END_TIME TIMESTAMP, TYPE VARCHAR(10), TIME_SPENT VARCHAR(20), IS_PUSHED BOOLEAN DEFAULT FALSE, ACTIVITY_PERCENTAGE DOUBLE)"},
            {"PROJECT_LOG", "CREATE TABLE PROJECT_LOG (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY, PROJECT_ID INT,"
                    + " PROJECT_TITLE VARCHAR(1000), USER_ID INT, COMPANY_ID INT)"},
            {"ACTIVITY_LOG", "CREATE TABLE ACTIVITY_LOG (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY, TITLE VARCHAR(1000),"
                    + " ALLOCATED_HOURS VARCHAR(20), TOTAL_TIME VARCHAR(20), STATUS VARCHAR(50), START_DATE TIMESTAMP, DUE_DATE TIMESTAMP,"
                    + " COMPANY_ID INT, USER_ID INT, PROJECT_ID INT, ACTIVITY_ID INT, USER_ACTIVITY_ID INT, ENFORCE_HOURS INT DEFAULT 0, ACTIVITY_JSON CLOB)"},
            {"TIMESHEET_LOG", "CREATE TABLE TIMESHEET_LOG (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY, USER_ID INT, COMPANY_ID INT,"
                    + " LOGS_DATE DATE, JSON_DATA BLOB, ISUPLOADED BOOLEAN DEFAULT FALSE, USER_TIME_LOG_ID VARCHAR(36))"},
            {"APP_SETTINGS", "CREATE TABLE APP_SETTINGS (KEYCOLUMN VARCHAR(100) NOT NULL PRIMARY KEY, VALUECOLUMN VARCHAR(4000))"},
            {"ATTENDANCE", "CREATE TABLE ATTENDANCE (ID VARCHAR(36) NOT NULL PRIMARY KEY, USER_ID VARCHAR(20), COMPANY_ID VARCHAR(20),"
                    + " ATTENDANCE_DATE DATE, CLOCK_IN TIMESTAMP, CLOCK_OUT TIMESTAMP, USER_ENTERED_AT TIMESTAMP, TYPE CLOB, BREAK_TIME VARCHAR(20),"
                    + " TOTAL_LOGGED_TIME VARCHAR(20), IS_PUSHED BOOLEAN DEFAULT FALSE, IS_UPDATED_FROM_SERVER BOOLEAN DEFAULT FALSE, SERVER_UPDATED_DATA CLOB)"},
            {"JIGGLER_LOG", "CREATE TABLE JIGGLER_LOG (ID VARCHAR(64) NOT NULL PRIMARY KEY, USER_ID INT, COMPANY_ID INT, PROJECT_ID INT,"
                    + " USER_ACTIVITY_ID INT, DETECTION_TYPE VARCHAR(100), PATTERN_NAME VARCHAR(255), RISK_SCORE INT, CONFIDENCE_SCORE INT,"
                    + " CONSECUTIVE_COUNT INT, WINDOW_INTERVAL_MINUTES INT, TOTAL_DURATION_MINUTES INT, DEVICE_NAME VARCHAR(255),"
                    + " IP_ADDRESS VARCHAR(100), MAC_ADDRESS VARCHAR(100), DETAILS CLOB, RECIPIENT_EMAILS VARCHAR(4000), STATUS VARCHAR(50),"
                    + " DETECTED_AT TIMESTAMP, IS_PUSHED BOOLEAN DEFAULT FALSE)"},
            {"JIGGLER_EMAIL_TEMPLATES", "CREATE TABLE JIGGLER_EMAIL_TEMPLATES (ID BIGINT, TEMPLATE_NAME VARCHAR(255) NOT NULL UNIQUE,"
                    + " SUBJECT VARCHAR(2000), BODY CLOB, FROM_EMAIL VARCHAR(255), CC VARCHAR(4000), BCC VARCHAR(4000), UPDATED_AT TIMESTAMP)"},
            {"WEB_APP_EMAIL_TRACKER", "CREATE TABLE WEB_APP_EMAIL_TRACKER (USER_ID INT NOT NULL PRIMARY KEY, USER_EMAIL VARCHAR(255),"
                    + " EMAIL_COUNT INT DEFAULT 0, MAX_LIMIT INT, LAST_SENT_AT TIMESTAMP, CREATED_AT TIMESTAMP, UPDATED_AT TIMESTAMP)"},
            {"BROWSER_TRACKING_CONFIGS", "CREATE TABLE BROWSER_TRACKING_CONFIGS (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,"
                    + " BROWSER_KEY VARCHAR(255) NOT NULL UNIQUE, ENGINE VARCHAR(50), PROCESS_NAMES CLOB, AUTOMATION_IDS CLOB, CONTROL_TYPES CLOB,"
                    + " IS_ACTIVE INT DEFAULT 1, VERSION INT DEFAULT 1, UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"},
            {"UPLOADING_ATTACHMENTS", "CREATE TABLE UPLOADING_ATTACHMENTS (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY, USER_ID INT,"
                    + " COMPANY_ID INT, TASK_ID INT, SERVER_PATH VARCHAR(2048), LOCAL_PATH VARCHAR(4096), FILE_NAME VARCHAR(1000),"
                    + " CHECKSUM VARCHAR(256), UPLOADED_BYTES BIGINT DEFAULT 0, NOTES CLOB, STATUS VARCHAR(50), UPLOAD_ID VARCHAR(1024),"
                    + " STORED_PARTS CLOB, CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"},
            {"ACTIVITY_STATUS_LOG", "CREATE TABLE ACTIVITY_STATUS_LOG (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY, USER_ID INT,"
                    + " COMPANY_ID INT, PROJECT_ID INT, ACTIVITY_ID INT, USER_ACTIVITY_ID INT, STATUS VARCHAR(50), NOTES CLOB,"
                    + " IS_COURSE BOOLEAN DEFAULT FALSE, CREATED_AT TIMESTAMP, PUSH_STATUS INT DEFAULT 0)"},
            {"ACTIVITY_FILE_LOG", "CREATE TABLE ACTIVITY_FILE_LOG (ID INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY, ACTIVITY_ID INT,"
                    + " USER_ID INT, COMPANY_ID INT, NAME VARCHAR(1000), EXTENSION VARCHAR(50), FILE_SIZE VARCHAR(50), PATH VARCHAR(2048),"
                    + " STATUS VARCHAR(50), FILE_TYPE VARCHAR(50), CREATED_AT TIMESTAMP)"}
    };

    private DBCache() {
        String folder = System.getProperty("user.home") + File.separator + AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME;
        pathToDatabase = folder + File.separator + "tthcache";
        if (System.getProperty("derby.stream.error.file") == null) {
            System.setProperty("derby.stream.error.file", folder + File.separator + "derby.log");
        }
        Properties properties = credentials();
        if (!new File(pathToDatabase).exists()) {
            properties.put("create", "true");
            properties.put("dataEncryption", "true");
            properties.put("encryptionAlgorithm", "AES/CBC/NoPadding");
        }
        try (Connection connection = DriverManager.getConnection("jdbc:derby:" + pathToDatabase, properties)) {
            createMissingTables(connection);
        } catch (SQLException e) {
            LGR.error("Could not open the local database " + pathToDatabase + ": " + e.getMessage(), e);
        }
    }

    public static synchronized DBCache getInstance() {
        if (instance == null) {
            instance = new DBCache();
        }
        return instance;
    }

    // After an environment switch: close the database of the old environment and open the one of the settings just loaded.
    public static synchronized void updateInstance() {
        if (instance != null) {
            try {
                DriverManager.getConnection("jdbc:derby:" + pathToDatabase + ";shutdown=true", credentials());
            } catch (SQLException e) {
                LGR.info("Local database " + pathToDatabase + " shut down: " + e.getMessage());
            }
            instance = null;
        }
        getInstance();
    }

    public static Connection getConnection() throws SQLException {
        getInstance();
        return DriverManager.getConnection("jdbc:derby:" + pathToDatabase, credentials());
    }

    private static Properties credentials() {
        Properties properties = new Properties();
        properties.put("user", AppPropertiesModel.getInstance().DATABASE_USER);
        properties.put("password", AppPropertiesModel.getInstance().DATABASE_PASS);
        properties.put("bootPassword", AppPropertiesModel.getInstance().DATABASE_AES_PASS);
        return properties;
    }

    private static void createMissingTables(Connection connection) throws SQLException {
        Set<String> existing = new HashSet<>();
        try (ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                existing.add(rs.getString("TABLE_NAME"));
            }
        }
        try (Statement statement = connection.createStatement()) {
            for (String[] table : TABLES) {
                if (!existing.contains(table[0])) {
                    statement.executeUpdate(table[1]);
                    LGR.info("Created local table " + table[0]);
                }
            }
        }
    }

    public JSONArray executeQuery(String sql, String[] params) {
        JSONArray rows = new JSONArray();
        try (Connection connection = getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData metaData = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        row.put(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT), readValue(rs, i, metaData.getColumnType(i)));
                    }
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            LGR.error("Local query failed: " + sql + " -> " + e.getMessage(), e);
        }
        return rows;
    }

    public int executeUpdate(String sql, String[] params) {
        try (Connection connection = getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (Exception e) {
            LGR.error("Local update failed: " + sql + " -> " + e.getMessage(), e);
            return 0;
        }
    }

    private static void bind(PreparedStatement ps, String[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setString(i + 1, params[i]);
        }
    }

    private static Object readValue(ResultSet rs, int column, int type) throws SQLException {
        switch (type) {
            case Types.BLOB:
                Blob blob = rs.getBlob(column);
                return blob == null ? null : new String(blob.getBytes(1, (int) blob.length()), StandardCharsets.UTF_8);
            case Types.CLOB:
                return rs.getString(column);
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                Object value = rs.getObject(column);
                return value == null ? null : value.toString();
            default:
                return rs.getObject(column);
        }
    }

    private static String[] currentUserAndCompany() {
        return new String[]{String.valueOf(UserModel.getInstance().getUserId()), String.valueOf(UserModel.getInstance().getSelectedCompanyId())};
    }

    private static int count(String sql, String[] params) {
        JSONArray result = getInstance().executeQuery(sql, params);
        return result.isEmpty() ? 0 : ((Number) ((JSONObject) result.get(0)).get("cnt")).intValue();
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static String dateTime(Object value) {
        return value == null || value.toString().isBlank() ? null : value.toString();
    }

    public static String getUTCTime() {
        return TimeZoneUtils.getCurrentTimeUTC();
    }

    // Replaces the TODAY_TIME_LOG rows of the user and company with the logs the server holds; closes the connection.
    public static void synchTodayLog(String userId, String companyId, JSONArray todayLogs, Connection conn) {
        try {
            conn.setAutoCommit(false);
            try (PreparedStatement delete = conn.prepareStatement("DELETE FROM TODAY_TIME_LOG WHERE USER_ID=? AND COMPANY_ID=?");
                 PreparedStatement insert = conn.prepareStatement("INSERT INTO TODAY_TIME_LOG (USER_ID, COMPANY_ID, PROJECT_ID, ACTIVITY_ID,"
                         + " START_TIME, END_TIME, TYPE, TIME_SPENT, IS_PUSHED, ACTIVITY_PERCENTAGE) VALUES (?,?,?,?,?,?,?,?,TRUE,?)")) {
                delete.setString(1, userId);
                delete.setString(2, companyId);
                delete.executeUpdate();
                for (Object item : todayLogs) {
                    JSONObject log = (JSONObject) item;
                    insert.setString(1, userId);
                    insert.setString(2, companyId);
                    insert.setString(3, text(log.get("project_id")));
                    insert.setString(4, text(log.get("activity_id")));
                    insert.setString(5, dateTime(log.get("start_time")));
                    insert.setString(6, dateTime(log.get("end_time")));
                    insert.setString(7, text(log.get("type")));
                    insert.setString(8, text(log.get("time_spent")));
                    insert.setObject(9, log.get("activity_percentage"), Types.DOUBLE);
                    insert.executeUpdate();
                }
                // the time logs still waiting to be sent (see MainScreenController.pushUserTimeLogs) are not on the server yet
                try (PreparedStatement pending = conn.prepareStatement("SELECT TIME_LOGS, START_TIME, END_TIME FROM USER_TIME_LOG"
                        + " WHERE USER_ID=? AND COMPANY_ID=? AND STATUS=0 AND USER_TIME_LOG_TYPE=1");
                     PreparedStatement insertPending = conn.prepareStatement("INSERT INTO TODAY_TIME_LOG (USER_ID, COMPANY_ID, PROJECT_ID,"
                             + " ACTIVITY_ID, START_TIME, END_TIME, TYPE, TIME_SPENT, IS_PUSHED, ACTIVITY_PERCENTAGE) VALUES (?,?,?,?,?,?,?,?,FALSE,?)")) {
                    pending.setString(1, userId);
                    pending.setString(2, companyId);
                    try (ResultSet rs = pending.executeQuery()) {
                        while (rs.next()) {
                            Blob blob = rs.getBlob("TIME_LOGS");
                            JSONObject form = (JSONObject) ((JSONObject) new JSONParser().parse(new String(blob.getBytes(1, (int) blob.length()),
                                    StandardCharsets.UTF_8))).get("formData");
                            insertPending.setString(1, userId);
                            insertPending.setString(2, companyId);
                            insertPending.setString(3, text(form.get("project_id")));
                            insertPending.setString(4, text("0".equals(text(form.get("activity_id"))) && form.get("course_id") != null ? form.get("course_id") : form.get("activity_id")));
                            insertPending.setTimestamp(5, rs.getTimestamp("START_TIME"));
                            insertPending.setTimestamp(6, rs.getTimestamp("END_TIME"));
                            insertPending.setString(7, text(form.get("type")));
                            insertPending.setString(8, TimeZoneUtils.getInstance().secondsToTime(
                                    (rs.getTimestamp("END_TIME").getTime() - rs.getTimestamp("START_TIME").getTime()) / 1000));
                            insertPending.setObject(9, form.get("activity_percentage"), Types.DOUBLE);
                            insertPending.executeUpdate();
                        }
                    }
                }
            }
            conn.commit();
        } catch (Exception e) {
            LGR.error("Could not sync today's time logs: " + e.getMessage(), e);
            try {
                conn.rollback();
            } catch (SQLException ignored) {
            }
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                LGR.error("Error closing connection in synchTodayLog: " + e.getMessage(), e);
            }
        }
    }

    public static boolean isTodayTimeTableHaveAnyData() {
        String start = TimeZoneUtils.getInstance().startOfDayUTC();
        String end = TimeZoneUtils.getInstance().endOfDayUTC();
        String[] ids = currentUserAndCompany();
        return count("SELECT COUNT(*) AS CNT FROM TODAY_TIME_LOG WHERE USER_ID=? AND COMPANY_ID=?"
                + " AND (START_TIME BETWEEN ? AND ? OR END_TIME BETWEEN ? AND ?)", new String[]{ids[0], ids[1], start, end, start, end}) > 0;
    }

    // Time logs the server refused (STATUS 2) go back into the outbox.
    public static void updateTimeLogsStatus() {
        getInstance().executeUpdate("UPDATE USER_TIME_LOG SET STATUS=0 WHERE STATUS=2 AND USER_ID=? AND COMPANY_ID=?", currentUserAndCompany());
    }

    public static int getDataErrorCount() {
        return count("SELECT COUNT(*) AS CNT FROM USER_TIME_LOG WHERE STATUS=2 AND USER_ID=? AND COMPANY_ID=?", currentUserAndCompany());
    }

    public boolean isProjectsExistsInLocalDb() {
        String[] ids = currentUserAndCompany();
        return count("SELECT COUNT(*) AS CNT FROM PROJECT_LOG WHERE USER_ID=? AND COMPANY_ID=?", ids) > 0
                || count("SELECT COUNT(*) AS CNT FROM ACTIVITY_LOG WHERE USER_ID=? AND COMPANY_ID=?", ids) > 0;
    }

    // Replaces the projects and activities of the user and company with the server's; status changes not yet pushed are kept.
    public void syncProjectsAndActivities(String userId, String companyId, JSONObject payload) throws SQLException {
        if (payload == null) {
            return;
        }
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteProjects = connection.prepareStatement("DELETE FROM PROJECT_LOG WHERE USER_ID=? AND COMPANY_ID=?");
                 PreparedStatement deleteActivities = connection.prepareStatement("DELETE FROM ACTIVITY_LOG WHERE USER_ID=? AND COMPANY_ID=?");
                 PreparedStatement insertProject = connection.prepareStatement(
                         "INSERT INTO PROJECT_LOG (PROJECT_ID, PROJECT_TITLE, USER_ID, COMPANY_ID) VALUES (?,?,?,?)");
                 PreparedStatement insertActivity = connection.prepareStatement("INSERT INTO ACTIVITY_LOG (TITLE, ALLOCATED_HOURS, TOTAL_TIME,"
                         + " STATUS, START_DATE, DUE_DATE, COMPANY_ID, USER_ID, PROJECT_ID, ACTIVITY_ID, USER_ACTIVITY_ID, ENFORCE_HOURS, ACTIVITY_JSON)"
                         + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
                 PreparedStatement pending = connection.prepareStatement("SELECT ACTIVITY_ID, USER_ACTIVITY_ID, STATUS FROM ACTIVITY_STATUS_LOG"
                         + " WHERE USER_ID=? AND COMPANY_ID=? AND PUSH_STATUS=0 ORDER BY ID");
                 PreparedStatement keepStatus = connection.prepareStatement("UPDATE ACTIVITY_LOG SET STATUS=?"
                         + " WHERE USER_ID=? AND COMPANY_ID=? AND ACTIVITY_ID=? AND USER_ACTIVITY_ID=?")) {
                for (PreparedStatement delete : new PreparedStatement[]{deleteProjects, deleteActivities}) {
                    delete.setString(1, userId);
                    delete.setString(2, companyId);
                    delete.executeUpdate();
                }
                JSONArray projects = (JSONArray) payload.get("projects");
                for (Object item : projects == null ? new JSONArray() : projects) {
                    JSONObject project = (JSONObject) item;
                    insertProject.setString(1, text(project.get("project_id")));
                    insertProject.setString(2, text(project.get("project_title")));
                    insertProject.setString(3, userId);
                    insertProject.setString(4, companyId);
                    insertProject.executeUpdate();
                }
                JSONArray activities = (JSONArray) payload.get("activities");
                for (Object item : activities == null ? new JSONArray() : activities) {
                    JSONObject activity = (JSONObject) item;
                    Object activityJson = activity.get("activity_json");
                    insertActivity.setString(1, text(activity.get("title")));
                    insertActivity.setString(2, text(activity.get("allocated_hours")));
                    insertActivity.setString(3, text(activity.get("total_time")));
                    insertActivity.setString(4, text(activity.get("status")));
                    insertActivity.setString(5, dateTime(activity.get("start_date")));
                    insertActivity.setString(6, dateTime(activity.get("due_date")));
                    insertActivity.setString(7, companyId);
                    insertActivity.setString(8, userId);
                    insertActivity.setString(9, text(activity.get("project_id")));
                    insertActivity.setString(10, text(activity.get("activity_id")));
                    insertActivity.setString(11, text(activity.get("user_activity_id")));
                    insertActivity.setString(12, activity.get("enforce_hours") == null ? "0" : activity.get("enforce_hours").toString());
                    insertActivity.setString(13, activityJson instanceof JSONObject ? ((JSONObject) activityJson).toJSONString() : text(activityJson));
                    insertActivity.executeUpdate();
                }
                pending.setString(1, userId);
                pending.setString(2, companyId);
                try (ResultSet rs = pending.executeQuery()) {
                    while (rs.next()) {
                        keepStatus.setString(1, rs.getString("STATUS"));
                        keepStatus.setString(2, userId);
                        keepStatus.setString(3, companyId);
                        keepStatus.setInt(4, rs.getInt("ACTIVITY_ID"));
                        keepStatus.setInt(5, rs.getInt("USER_ACTIVITY_ID"));
                        keepStatus.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        }
    }

    public String getCommaSeparatedTaskIds(String userId, String companyId) {
        List<String> ids = new ArrayList<>();
        for (Object row : executeQuery("SELECT ACTIVITY_ID FROM ACTIVITY_LOG WHERE USER_ID=? AND COMPANY_ID=? ORDER BY ACTIVITY_ID",
                new String[]{userId, companyId})) {
            ids.add(String.valueOf(((JSONObject) row).get("activity_id")));
        }
        return String.join(",", ids);
    }

    // Queues a time log for the server (STATUS 0) and returns its id.
    public String addUserTimeLog(int userId, int companyId, String startTime, String endTime, String timeLogs, USER_TIME_LOG_TYPE type) {
        String id = UUID.randomUUID().toString();
        try (Connection connection = getConnection(); PreparedStatement ps = connection.prepareStatement("INSERT INTO USER_TIME_LOG"
                + " (ID, USER_ID, COMPANY_ID, STATUS, TIME_LOGS, START_TIME, END_TIME, TIME_CREATED, USER_TIME_LOG_TYPE) VALUES (?,?,?,0,?,?,?,?,?)")) {
            ps.setString(1, id);
            ps.setInt(2, userId);
            ps.setInt(3, companyId);
            ps.setBytes(4, timeLogs.getBytes(StandardCharsets.UTF_8));
            ps.setString(5, startTime);
            ps.setString(6, endTime);
            ps.setString(7, getUTCTime());
            ps.setInt(8, type.getValue());
            ps.executeUpdate();
            return id;
        } catch (Exception e) {
            LGR.error("Could not store the time log " + startTime + " - " + endTime + ": " + e.getMessage(), e);
            return null;
        }
    }

    // Queues the task's status change (and notes) for the server and keeps the new status in ACTIVITY_LOG.
    public void addActivityStatusLog(ActivityModel activity) {
        String[] ids = currentUserAndCompany();
        executeUpdate("INSERT INTO ACTIVITY_STATUS_LOG (USER_ID, COMPANY_ID, PROJECT_ID, ACTIVITY_ID, USER_ACTIVITY_ID, STATUS, NOTES, IS_COURSE,"
                        + " CREATED_AT, PUSH_STATUS) VALUES (?,?,?,?,?,?,?,?,?,0)",
                new String[]{ids[0], ids[1], String.valueOf(activity.getProjectId()), String.valueOf(activity.getActivityId()),
                        String.valueOf(activity.getUserActivityId()), activity.getStatus(), activity.getNotes(),
                        String.valueOf(activity.isCourse()), getUTCTime()});
        executeUpdate("UPDATE ACTIVITY_LOG SET STATUS=? WHERE USER_ID=? AND COMPANY_ID=? AND ACTIVITY_ID=? AND USER_ACTIVITY_ID=?",
                new String[]{activity.getStatus(), ids[0], ids[1], String.valueOf(activity.getActivityId()), String.valueOf(activity.getUserActivityId())});
    }

    public void insertActivityFileLog(int activityId, String name, String extension, String fileSize, String path, String status, String fileType) {
        String[] ids = currentUserAndCompany();
        executeUpdate("INSERT INTO ACTIVITY_FILE_LOG (ACTIVITY_ID, USER_ID, COMPANY_ID, NAME, EXTENSION, FILE_SIZE, PATH, STATUS, FILE_TYPE, CREATED_AT)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?)",
                new String[]{String.valueOf(activityId), ids[0], ids[1], name, extension, fileSize, path, status, fileType, getUTCTime()});
    }

    public JSONArray getTaskAttachments(int activityId) {
        String[] ids = currentUserAndCompany();
        return executeQuery("SELECT * FROM ACTIVITY_FILE_LOG WHERE ACTIVITY_ID=? AND USER_ID=? AND COMPANY_ID=? ORDER BY ID",
                new String[]{String.valueOf(activityId), ids[0], ids[1]});
    }

    // The activity's JSON text (description, enforce_hours, on_completion) as the server sent it, or null.
    public String getActivityLogJson(int activityId, String title) {
        String[] ids = currentUserAndCompany();
        JSONArray rows = executeQuery("SELECT ACTIVITY_JSON FROM ACTIVITY_LOG WHERE ACTIVITY_ID=? AND TITLE=? AND USER_ID=? AND COMPANY_ID=?",
                new String[]{String.valueOf(activityId), title, ids[0], ids[1]});
        return rows.isEmpty() ? null : (String) ((JSONObject) rows.get(0)).get("activity_json");
    }
}
