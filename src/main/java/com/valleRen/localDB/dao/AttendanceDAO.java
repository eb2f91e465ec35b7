/*
 * Persists attendance records in the local ATTENDANCE table and reads them back as AttendanceModel
 * objects. Each method takes its own connection from DBCache and closes it in finally. Every
 * exception is caught and logged, so callers see false, null or an empty or partial list instead.
 * Queries for the current user are scoped by the user and selected company held in UserModel, and
 * the two per-date readers collapse several rows of one date into one, carrying the earliest
 * clock-in onto the kept row. mapResultSetToAttendance is the row-to-model converter that all
 * readers share.
 */
package com.valleRen.localDB.dao;

import com.valleRen.localDB.DBCache;
import com.valleRen.models.AttendanceModel;
import com.valleRen.models.UserModel;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AttendanceDAO {

    private static final Logger LGR = Logger.getLogger(AttendanceDAO.class);

    /**
     * Writes a new row whose user and company come from the UserModel singleton rather than from
     * the model, so the record is tied to whoever is signed in when it is saved. Null date and
     * time fields are stored as SQL NULL. Returns true only when the insert reports at least one
     * row.
     */
    public static boolean insertAttendance(AttendanceModel attendance) {
        boolean isInserted = false;
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            String query = "INSERT INTO ATTENDANCE (ID, USER_ID, COMPANY_ID, " +
                    "ATTENDANCE_DATE, CLOCK_IN, CLOCK_OUT, USER_ENTERED_AT, TYPE, " +
                    "BREAK_TIME, TOTAL_LOGGED_TIME, IS_PUSHED, IS_UPDATED_FROM_SERVER, " +
                    "SERVER_UPDATED_DATA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // The thirteen placeholders follow the column list order, so a column added to the
            // list needs its own setter at the matching index.
            PreparedStatement 	ps = connection.prepareStatement(query);
            ps.setString(1, attendance.getId().toString());
            ps.setString(2, String.valueOf(UserModel.getInstance().getUserId()));
            ps.setString(3, String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
            ps.setDate(4, attendance.getAttendanceDate() != null ? Date.valueOf(attendance.getAttendanceDate()) : null);
            ps.setTimestamp(5, attendance.getClockIn() != null ? Timestamp.valueOf(attendance.getClockIn()) : null);
            ps.setTimestamp(6, attendance.getClockOut() != null ? Timestamp.valueOf(attendance.getClockOut()) : null);
            ps.setTimestamp(7, attendance.getUserEnteredAt() != null ? Timestamp.valueOf(attendance.getUserEnteredAt()) : null);
            ps.setString(8, attendance.getType());
            ps.setString(9, attendance.getBreakTime());
            ps.setString(10, attendance.getTotalLoggedTime());
            ps.setBoolean(11, attendance.isPushed());
            ps.setBoolean(12, attendance.isUpdatedFromServer());
            ps.setString(13, attendance.getServerUpdatedData());

            int rowsAffected = ps.executeUpdate();

            if (rowsAffected > 0) {
                isInserted=true;
            }

            ps.close();
        } catch (Exception ex) {
            LGR.error("Error in AttendanceDAO: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    LGR.error("Error closing connection in AttendanceDAO: " + ex.getMessage(), ex);
                }
            }
        }
        return isInserted;
    }

    /**
     * Overwrites every column of the row whose ID matches, taking user and company from the model
     * itself. Returns false when no row has that ID, since zero rows are affected.
     */
    public static boolean updateAttendance(AttendanceModel attendance) {
        boolean isUpdated = false;
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            String query = "UPDATE ATTENDANCE SET " +
                    "USER_ID = ?, " +
                    "COMPANY_ID = ?, " +
                    "ATTENDANCE_DATE = ?, " +
                    "CLOCK_IN = ?, " +
                    "CLOCK_OUT = ?, " +
                    "USER_ENTERED_AT = ?, " +
                    "TYPE = ?, " +
                    "BREAK_TIME = ?, " +
                    "TOTAL_LOGGED_TIME = ?, " +
                    "IS_PUSHED = ?, " +
                    "IS_UPDATED_FROM_SERVER = ?, " +
                    "SERVER_UPDATED_DATA = ? " +
                    "WHERE ID = ?";
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, attendance.getUserId());
            ps.setString(2, attendance.getCompanyId());
            ps.setDate(3, attendance.getAttendanceDate() != null ? Date.valueOf(attendance.getAttendanceDate()) : null);
            ps.setTimestamp(4, attendance.getClockIn() != null ? Timestamp.valueOf(attendance.getClockIn()) : null);
            ps.setTimestamp(5, attendance.getClockOut() != null ? Timestamp.valueOf(attendance.getClockOut()) : null);
            ps.setTimestamp(6, attendance.getUserEnteredAt() != null ? Timestamp.valueOf(attendance.getUserEnteredAt()) : null);
            ps.setString(7, attendance.getType());
            ps.setString(8, attendance.getBreakTime());
            ps.setString(9, attendance.getTotalLoggedTime());
            ps.setBoolean(10, attendance.isPushed());
            ps.setBoolean(11, attendance.isUpdatedFromServer());
            ps.setString(12, attendance.getServerUpdatedData());
            // The ID is bound last because it fills the WHERE placeholder after the twelve SET
            // placeholders.
            ps.setString(13, attendance.getId().toString());

            int rowsAffected = ps.executeUpdate();

            if (rowsAffected > 0) {
                isUpdated=true;
            }

            ps.close();
        } catch (Exception ex) {
            LGR.error("Error in AttendanceDAO: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    LGR.error("Error closing connection in AttendanceDAO: " + ex.getMessage(), ex);
                }
            }
        }
        return isUpdated;
    }

    /**
     * Looks up one row by its UUID string. Returns null when none matches or the read fails,
     * including when id is null, since the resulting exception is caught.
     */
    public static AttendanceModel getAttendanceById(UUID id) {
        AttendanceModel attendance = null;
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            String query = "SELECT * FROM ATTENDANCE WHERE ID = ?";
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, id.toString());

            ResultSet resultSet = ps.executeQuery();

            if (resultSet.next()) {
                attendance = mapResultSetToAttendance(resultSet);
            }

            ps.close();
            resultSet.close();
        } catch (Exception ex) {
            LGR.error("Error in AttendanceDAO: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    LGR.error("Error closing connection in AttendanceDAO: " + ex.getMessage(), ex);
                }
            }
        }
        return attendance;
    }

    /**
     * Returns a single record for the date, or null if none. Rows come back newest clock-in first,
     * so the first row kept is the latest one, and each later row of the same date only copies its
     * clock-in onto it. For example, rows clocking in at 14:00, 09:00 and 08:00 yield the 14:00
     * row with its clock-in changed to 08:00, while its other fields, such as clock-out, stay
     * those of the 14:00 row.
     */
    public static AttendanceModel getAttendanceByShiftDate(LocalDate shiftDate) {
        List<AttendanceModel> attendances = new ArrayList<>();
        AttendanceModel attendance = null;
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            String query = "SELECT * FROM ATTENDANCE WHERE ATTENDANCE_DATE = ? and COMPANY_ID = ? and USER_ID = ? ORDER BY clock_in DESC";
            PreparedStatement		ps = connection.prepareStatement(query);
            // shiftDate must be non-null, since Date.valueOf would throw and the catch turns that
            // into a null result.
            ps.setDate(1, Date.valueOf(shiftDate));
            ps.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            ps.setInt(3, UserModel.getInstance().getUserId());

            ResultSet resultSet = ps.executeQuery();


            // Tracks which dates already have a kept record; only the keys matter, and the value
            // is always an empty string.
            HashMap<LocalDate, String> map = new HashMap<>();

            while (resultSet.next()) {
                attendance = mapResultSetToAttendance(resultSet);
                if (map.containsKey(attendance.getAttendanceDate())) {
                    LocalDateTime firstClockIn = attendance.getClockIn();
                    // Rescans the kept list for the matching date; since every row here shares one
                    // date, that list holds at most one entry.
                    for (AttendanceModel attendanceModel : attendances) {
                        if (attendanceModel.getAttendanceDate().isEqual(attendance.getAttendanceDate())) {
                            attendanceModel.setClockIn(firstClockIn);
                        }
                    }

                } else {
                    attendances.add(attendance);
                    map.put(attendance.getAttendanceDate(), "");
                }
            }
            ps.close();
            resultSet.close();
        } catch (Exception ex) {
            LGR.error("Error in AttendanceDAO: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    LGR.error("Error closing connection in AttendanceDAO: " + ex.getMessage(), ex);
                }
            }
        }
        // An empty list covers both no matching rows and a failed query.
        if (attendances.isEmpty()) {
            return null;
        }
        return attendances.get(0);
    }

    /**
     * Returns one record per date for the current user and company, newest clock-in first. Each
     * date's entry is merged as in getAttendanceByShiftDate, so its clock-in is the earliest of
     * that date and its other fields come from the latest row.
     */
    public static List<AttendanceModel> getAllAttendances() {
        List<AttendanceModel> attendances = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            String query = "SELECT * FROM attendance where COMPANY_ID = ? and USER_ID = ? ORDER BY clock_in DESC";
            PreparedStatement ps = connection.prepareStatement(query);

            ps.setInt(1, UserModel.getInstance().getSelectedCompanyId());
            ps.setInt(2, UserModel.getInstance().getUserId());

            ResultSet resultSet = ps.executeQuery();

            HashMap<LocalDate, String> map = new HashMap<>();

            while (resultSet.next()) {
                AttendanceModel attendance = mapResultSetToAttendance(resultSet);
                // Rows are ordered by clock-in, not by date, so a date seen before may sit
                // anywhere in the list, and the whole list is scanned to find it.
                if (map.containsKey(attendance.getAttendanceDate())) {
                    LocalDateTime firstClockIn = attendance.getClockIn();
                    for (AttendanceModel attendanceModel : attendances) {
                        if (attendanceModel.getAttendanceDate().isEqual(attendance.getAttendanceDate())) {
                            attendanceModel.setClockIn(firstClockIn);
                        }
                    }

                } else {

                    attendances.add(attendance);
                    map.put(attendance.getAttendanceDate(), "");
                }
            }

            ps.close();
            resultSet.close();
        } catch (Exception ex) {
            LGR.error("Error in AttendanceDAO: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    LGR.error("Error closing connection in AttendanceDAO: " + ex.getMessage(), ex);
                }
            }
        }
        return attendances;
    }

    /**
     * Deletes rows that have a clock-out and are already pushed, unless their date is among the
     * dates returned by the nested select, which orders distinct dates newest first and takes
     * five. That date window is computed over all rows, not per user or company. A row with no
     * clock-out, or one not yet pushed, is kept whatever its date. For example, with dates from
     * the 1st to the 7th present, clocked-out pushed rows dated the 1st and 2nd are removed.
     */
    public static void deleteOldAttendanceRecords() {
        Connection connection = null;
        PreparedStatement selectPs = null;
        PreparedStatement deletePs = null;
        ResultSet resultSet = null;
        try {
            connection = DBCache.getConnection();

            String deleteQuery = "DELETE FROM ATTENDANCE\n" +
                    "WHERE CLOCK_OUT IS NOT NULL and IS_PUSHED = true AND ATTENDANCE_DATE NOT IN (\n" +
                    "    SELECT ATTENDANCE_DATE FROM (\n" +
                    "        SELECT DISTINCT ATTENDANCE_DATE\n" +
                    "        FROM ATTENDANCE\n" +
                    "         ORDER BY ATTENDANCE_DATE DESC\n" +
                    "        ) AS subquery FETCH FIRST 5 ROWS ONLY\n" +
                    ")";
            deletePs = connection.prepareStatement(deleteQuery);
            // affectedRows is only logged; callers get no result.
            int affectedRows = deletePs.executeUpdate();

            LGR.info("Total records deleted in deleteOldAttendanceRecords: " + affectedRows);

        } catch (Exception ex) {
            LGR.error("Error in deleteOldAttendanceRecords: " + ex.getMessage(), ex);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (selectPs != null) {
                    selectPs.close();
                }
                if (deletePs != null) {
                    deletePs.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                LGR.error("Error closing resources in deleteOldAttendanceRecords: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Converts the current row; a NULL date or timestamp column becomes null. An ID that is not a
     * valid UUID string throws, which the calling method catches and logs. Unlike the insert path,
     * user and company are read from the row itself.
     */
    private static AttendanceModel mapResultSetToAttendance(ResultSet resultSet) throws SQLException {
        AttendanceModel attendance = new AttendanceModel();
        attendance.setId(UUID.fromString(resultSet.getString("ID")));
        attendance.setUserId(resultSet.getString("USER_ID"));
        attendance.setCompanyId(resultSet.getString("COMPANY_ID"));
        attendance.setAttendanceDate(resultSet.getDate("ATTENDANCE_DATE") != null ? resultSet.getDate("ATTENDANCE_DATE").toLocalDate() : null);
        attendance.setClockIn(resultSet.getTimestamp("CLOCK_IN") != null ? resultSet.getTimestamp("CLOCK_IN").toLocalDateTime() : null);
        attendance.setClockOut(resultSet.getTimestamp("CLOCK_OUT") != null ? resultSet.getTimestamp("CLOCK_OUT").toLocalDateTime() : null);
        attendance.setUserEnteredAt(resultSet.getTimestamp("USER_ENTERED_AT") != null ? resultSet.getTimestamp("USER_ENTERED_AT").toLocalDateTime() : null);
        attendance.setType(resultSet.getString("TYPE"));
        attendance.setBreakTime(resultSet.getString("BREAK_TIME"));
        attendance.setTotalLoggedTime(resultSet.getString("TOTAL_LOGGED_TIME"));
        attendance.setPushed(resultSet.getBoolean("IS_PUSHED"));
        attendance.setUpdatedFromServer(resultSet.getBoolean("IS_UPDATED_FROM_SERVER"));
        attendance.setServerUpdatedData(resultSet.getString("SERVER_UPDATED_DATA"));
        return attendance;
    }

    /**
     * Returns every row for the date for the current user and company, newest clock-in first. It
     * skips the per-date merging done by getAttendanceByShiftDate, so each clock-in and clock-out
     * pair stays separate.
     */
    public static List<AttendanceModel> getAttendanceByShiftDateinlist(LocalDate attendanceDate) {
        List<AttendanceModel> attendances = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            String query = "SELECT * FROM ATTENDANCE WHERE ATTENDANCE_DATE = ? and COMPANY_ID = ? and USER_ID = ? ORDER BY clock_in DESC";
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setDate(1, Date.valueOf(attendanceDate));
            ps.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            ps.setInt(3, UserModel.getInstance().getUserId());

            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                AttendanceModel attendance = mapResultSetToAttendance(resultSet);
                attendances.add(attendance);
            }

            ps.close();
            resultSet.close();
        } catch (Exception ex) {
            LGR.error("Error in AttendanceDAO: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    LGR.error("Error closing connection in AttendanceDAO: " + ex.getMessage(), ex);
                }
            }
        }
        return attendances;
    }
}
