/*
 * Stores and reads timesheet log rows in the local table timesheet_log, one row per user, company
 * and day, with a JSON array payload saved as UTF-8 bytes and an upload flag. Each static method
 * takes a connection from DBCache, runs one statement and closes the connection in a finally
 * block. Errors are printed and swallowed, so callers get no failure signal. An instance serves as
 * a row holder: the reader fills it, and insertTimeSheetModel writes it from its fields. The
 * static writers and the delete read the user and company from the UserModel singleton, which must
 * be set up first.
 */
package com.valleRen.models;

import com.valleRen.localDB.DBCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.codec.Charsets;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TimeSheetModel {

    private int id;
    private int user_id;
    private int company_id;
    private Date LOGS_DATE;
    private boolean is_Uploaded;
    /**
     * Always a JSON array when filled by the reader, since the parsed payload is cast to
     * JSONArray.
     */
    private JSONArray UserTimeSheetLogs;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public Date getLOGS_DATE() {
        return LOGS_DATE;
    }

    public void setLOGS_DATE(Date LOGS_DATE) {
        this.LOGS_DATE = LOGS_DATE;
    }

    public boolean isIs_Uploaded() {
        return is_Uploaded;
    }

    public void setIs_Uploaded(boolean is_Uploaded) {
        this.is_Uploaded = is_Uploaded;
    }

    public JSONArray getUserTimeSheetLogs() {
        return UserTimeSheetLogs;
    }

    public void setUserTimeSheetLogs(JSONArray userTimeSheetLogs) {
        UserTimeSheetLogs = userTimeSheetLogs;
    }

    /**
     * Writes this object's fields as a new row without a user_time_log_id value; the id field is
     * not written.
     */
    public void insertTimeSheetModel() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("insert into timesheet_log (USER_ID, COMPANY_ID, LOGS_DATE, JSON_DATA, ISUPLOADED) values (?,?,?,?,?)");
            ps.setInt(1, user_id);
            ps.setInt(2, company_id);
            // A null LOGS_DATE or UserTimeSheetLogs throws here or on the next line, and the
            // exception is caught below, so no row is inserted.
            ps.setDate(3, new java.sql.Date(LOGS_DATE.getTime()));
            ps.setBytes(4, UserTimeSheetLogs.toJSONString().getBytes(Charsets.UTF_8));
            ps.setBoolean(5, is_Uploaded);
            ps.execute();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike insertTimeSheetModel, this takes user and company from the current session instead of
     * the caller and also stores the time log id string.
     */
    public static void insertNewTimeSheetEntry(LocalDate logsDate, String insertedUserTimeLogId, JSONArray userTimeSheetLogs, boolean is_Uploaded) {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("insert into timesheet_log (USER_ID, COMPANY_ID, LOGS_DATE, JSON_DATA, ISUPLOADED,user_time_log_id) values (?,?,?,?,?,?)");
            ps.setInt(1, UserModel.getInstance().getUserId());
            ps.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            ps.setDate(3, java.sql.Date.valueOf(logsDate));
            ps.setBytes(4, userTimeSheetLogs.toJSONString().getBytes(Charsets.UTF_8));
            ps.setBoolean(5, is_Uploaded);
            ps.setString(6, insertedUserTimeLogId);
            ps.execute();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Inserts one row per JSON object for a single day, inside one transaction.
     */
    public static void insertBatchTimeSheetEntries(LocalDate logsDate, List<JSONObject> entries) {
        // A null or empty list returns before any connection is opened.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            // Auto-commit is turned off so the batch commits as a unit; the finally block restores
            // it before closing, so the connection is not handed on in manual mode.
            connection.setAutoCommit(false);
            PreparedStatement ps = connection.prepareStatement(
                "insert into timesheet_log (USER_ID, COMPANY_ID, LOGS_DATE, JSON_DATA, ISUPLOADED, user_time_log_id) values (?,?,?,?,?,?)");
            // Read once before the loop, so every row in the batch gets the same user and company.
            int userId = UserModel.getInstance().getUserId();
            int companyId = UserModel.getInstance().getSelectedCompanyId();
            java.sql.Date sqlDate = java.sql.Date.valueOf(logsDate);
            for (JSONObject obj : entries) {
                // Each object is wrapped in its own one-element array, so JSON_DATA keeps the
                // array shape the reader expects. For example, three entries give three rows, each
                // holding [obj].
                JSONArray array = new JSONArray();
                array.add(obj);
                ps.setInt(1, userId);
                ps.setInt(2, companyId);
                ps.setDate(3, sqlDate);
                ps.setBytes(4, array.toJSONString().getBytes(Charsets.UTF_8));
                // Every batched row is marked uploaded and gets an empty user_time_log_id.
                ps.setBoolean(5, true);
                ps.setString(6, "");
                ps.addBatch();
            }
            ps.executeBatch();
            connection.commit();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.rollback(); // undoes the rows of a batch that failed part way; nothing after a commit
                    connection.setAutoCommit(true);
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the rows for one user, company and day in id order. On any error it returns the rows
     * read so far, possibly an empty list.
     */
    public static ObservableList<TimeSheetModel> getTimeSheetModel(int user_id, int company_id, LocalDate logs_date, boolean is_UploadedShow) {
        Connection connection = null;
        ObservableList<TimeSheetModel> timeSheetModelObservableList = FXCollections.observableArrayList();
        try {
            connection = DBCache.getConnection();
            // The upload filter is added only when the flag is true; false returns uploaded and
            // not-uploaded rows alike.
            PreparedStatement ps = connection.prepareStatement("select * from timesheet_log where USER_ID=? and COMPANY_ID=? and LOGS_DATE=? " + (is_UploadedShow ? " and ISUPLOADED=true" : "") + " order by id asc");
            ps.setInt(1, user_id);
            ps.setInt(2, company_id);
            ps.setDate(3, java.sql.Date.valueOf(logs_date));
            ResultSet resultSet = ps.executeQuery();
            // Fallback counter used only when reading the id column fails. It starts at 1 and
            // counts only the failing rows.
            int i = 1;
            while (resultSet.next()) {
                TimeSheetModel timeSheetModel = new TimeSheetModel();
                try {
                    timeSheetModel.setId(resultSet.getInt("id"));
                } catch (Exception e) {
                    timeSheetModel.setId(i++);
                }
                timeSheetModel.setUser_id(resultSet.getInt("user_id"));
                timeSheetModel.setCompany_id(resultSet.getInt("company_id"));
                timeSheetModel.setLOGS_DATE(resultSet.getDate("logs_date"));
                String s = UserModel.convertBlobIntoString(resultSet.getBlob("JSON_DATA"));
                // A payload that is not a JSON array, or that cannot be parsed, throws. The catch
                // below then ends the loop, leaving only the earlier rows in the list.
                timeSheetModel.setUserTimeSheetLogs((JSONArray) new JSONParser().parse(s));
                timeSheetModel.setIs_Uploaded(resultSet.getBoolean("ISUPLOADED"));
                timeSheetModelObservableList.add(timeSheetModel);
            }
            resultSet.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return timeSheetModelObservableList;
    }

    /**
     * Deletes the current session's rows for the given day whose upload flag equals the argument.
     * Unlike the reader, the flag is always part of the filter.
     */
    public static void deleteTimeSheetModel(LocalDate logs_date, boolean is_Uploaded) {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("DELETE from timesheet_log where USER_ID=? AND COMPANY_ID=? AND LOGS_DATE=? AND ISUPLOADED=?");
            ps.setInt(1, UserModel.getInstance().getUserId());
            ps.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            ps.setDate(3, java.sql.Date.valueOf(logs_date));
            ps.setBoolean(4, is_Uploaded);
            ps.execute();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
