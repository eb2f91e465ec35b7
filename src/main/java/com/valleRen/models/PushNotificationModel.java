/*
 * Keeps notifications in the local USER_NOTIFICATION table and turns its rows into model objects.
 * Static methods read rows, count or mark them read; instance methods insert the object's own row
 * or update it by its ID. Each method opens its own connection from DBCache and closes it in a
 * finally block, so no connection is shared between calls. List, count and read-marking queries
 * are limited to the user and selected company in UserModel, while the two release queries and the
 * bulk status update in versionUpdatedCompletedInDb apply to every row. An object needs a row ID,
 * set by insertNotificationIntoLocalDB or read by resultSetToModel, before its status updates can
 * match anything.
 */
package com.valleRen.models;

import com.valleRen.localDB.DBCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.log4j.Logger;

public class PushNotificationModel {
    /**
     * Used by the read-marking, counting and duplicate-check methods; the other methods print
     * stack traces instead.
     */
    private static final Logger LGR = Logger.getLogger(com.valleRen.models.PushNotificationModel.class);

    private int id;
    private int server_notification_id;
    /**
     * Together with company_id, this is the key isAlreadyExistsInDB uses to detect a notification
     * that was already stored.
     */
    private int pushNotificationIdFromServer;
    private int user_id;
    private int company_id;
    private String title;
    private String description;
    private String event_code;
    /**
     * The release queries treat values below 2 as still pending, and versionUpdatedCompletedInDb
     * moves leftover 0 and 1 values to 3.
     */
    private int Event_PERFORMED_Status;
    /**
     * These Boolean fields stay null after the no-arg constructor, and
     * insertNotificationIntoLocalDB unboxes them, so they must be set before an insert.
     */
    private Boolean is_seen;
    private Boolean is_show;
    private Timestamp read_date;
    private Timestamp notificationDateTime;
    private Boolean is_read;

    /**
     * Picks the single newest pending release notice, major or minor, by NOTIFICATION_DATE_TIME;
     * returns null when there is none or when an SQLException occurs, and wraps any other
     * exception.
     */
    public static PushNotificationModel checkUpdateDownloadedAvailable() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("select * from  USER_NOTIFICATION where EVENT_CODE in ('major_release','minor_release') and  EVENT_PERFORMED_STATUS<2 order by NOTIFICATION_DATE_TIME desc  OFFSET 0 ROWS FETCH FIRST 1 ROW ONLY");
            ResultSet resultSet = ps.executeQuery();
            // The query fetches at most one row, so one next() call is enough.
            if (resultSet.next()) {
                return resultSetToModel(resultSet);
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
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
     * Unlike checkUpdateDownloadedAvailable, a pending major release always wins, even over a
     * newer minor one; the minor query runs only when no major row qualifies.
     */
    public static PushNotificationModel getAppUpdateNotification() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("select * from  USER_NOTIFICATION where EVENT_CODE= 'major_release' and  EVENT_PERFORMED_STATUS<2 order by NOTIFICATION_DATE_TIME desc  OFFSET 0 ROWS\n" +
                    "FETCH FIRST 1 ROW ONLY");
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                return resultSetToModel(resultSet);
            }
            // Runs on the same open connection, so both lookups share one connect and close.
            PreparedStatement ps1 = connection.prepareStatement("select * from  USER_NOTIFICATION where EVENT_CODE= 'minor_release' and  EVENT_PERFORMED_STATUS<2 order by NOTIFICATION_DATE_TIME desc  OFFSET 0 ROWS\n" +
                    "FETCH FIRST 1 ROW ONLY");
            resultSet = ps1.executeQuery();
            if (resultSet.next()) {
                return resultSetToModel(resultSet);
            }
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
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
     * Maps the current row without moving the cursor, so callers must call next() first. SQL NULL
     * reads back as 0 for int columns, false for boolean columns and null for timestamps.
     */
    private static PushNotificationModel resultSetToModel(ResultSet resultSet) {
        try {

            // Stays empty when the DESCRIPTION column is NULL, so the model never holds a null
            // description from this path.
            String description = "";
            Blob blob = resultSet.getBlob("description");
            if (blob != null) {
                try (InputStream inputStream = blob.getBinaryStream()) {
                    // Sizes the buffer from the blob length and decodes it as UTF-8, the same
                    // charset insertNotificationIntoLocalDB writes with.
                    byte[] bytes = new byte[(int) blob.length()];
                    inputStream.read(bytes);
                    description = new String(bytes, StandardCharsets.UTF_8);

                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // The constructor takes user_id before server_notification_id, so the column order
            // here must follow that signature and not the field order.
            PushNotificationModel model = new PushNotificationModel(
                    resultSet.getInt("id"),
                    resultSet.getInt("USER_ID"),
                    resultSet.getInt("server_notification_id"),
                    resultSet.getInt("company_id"),
                    resultSet.getString("title"),
                    description,
                    resultSet.getString("event_code"),
                    resultSet.getInt("EVENT_PERFORMED_STATUS"),
                    resultSet.getBoolean("IS_SEEN"),
                    resultSet.getBoolean("IS_SHOW"),
                    resultSet.getTimestamp("READ_DATE"),
                    resultSet.getTimestamp("notification_date_time"),
                    resultSet.getBoolean("IS_READ")
            );
            // The constructor has no slot for this column, so it is set afterwards;
            // isAlreadyExistsInDB depends on it.
            model.setPushNotificationIdFromServer(resultSet.getInt("PUSH_NOTIFICATION_ID_FROM_SERVER"));
            return model;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages through visible rows, newest ID first, for the current user and company. For example,
     * startingIndex 20 and limit 10 returns the 21st to 30th newest rows. Any exception is printed
     * and the rows read so far are returned, so a failure can look like a short page.
     */
    public static ObservableList<PushNotificationModel> getNotificationsFromLocalDB(int startingIndex, int limit) {
        ObservableList<PushNotificationModel> notificationsList = FXCollections.observableArrayList();
        Connection connection = null;
        try {
            connection = DBCache.getConnection();

            // Rows are ordered by ID, which is insertion order, not by NOTIFICATION_DATE_TIME.
            PreparedStatement ps = connection.prepareStatement("SELECT * FROM USER_NOTIFICATION WHERE USER_ID=? and COMPANY_ID=? and  IS_SHOW=true order by ID desc  OFFSET ? ROWS FETCH NEXT ? ROWS ONLY ");
            ps.setInt(1, UserModel.getInstance().getUserId());
            ps.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            ps.setInt(3, startingIndex);
            ps.setInt(4, limit);
            ResultSet resultSet = ps.executeQuery();

            while (resultSet.next()) {
                PushNotificationModel pushNotificationModel = resultSetToModel(resultSet);
                notificationsList.add(pushNotificationModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Never null; empty when nothing matches or the query fails before the first row.
        return notificationsList;
    }

    public int getPushNotificationIdFromServer() {
        return pushNotificationIdFromServer;
    }

    public void setPushNotificationIdFromServer(int pushNotificationIdFromServer) {
        this.pushNotificationIdFromServer = pushNotificationIdFromServer;
    }

    public PushNotificationModel() {

    }

    /**
     * The parameter order (id, user_id, server_notification_id, ...) differs from the field
     * declarations, and both resultSetToModel and other callers must follow it.
     */
    public PushNotificationModel(int id, int user_id, int server_notification_id, int company_id, String title, String description, String event_code, int event_PERFORMED_Status, boolean is_seen, boolean is_show, Timestamp read_date, Timestamp notificationDateTime, boolean isRead) {
        this.id = id;
        this.user_id = user_id;
        this.server_notification_id = server_notification_id;
        this.event_code = event_code;
        this.is_show = is_show;
        this.company_id = company_id;
        this.title = title;
        this.description = description;
        this.is_seen = is_seen;
        Event_PERFORMED_Status = event_PERFORMED_Status;
        this.read_date = read_date;
        this.notificationDateTime = notificationDateTime;
        this.is_read = isRead;
    }

    public void setRead_date(Timestamp read_date) {
        this.read_date = read_date;
    }

    public Timestamp getNotificationDateTime() {
        return notificationDateTime;
    }

    public void setNotificationDateTime(Timestamp notificationDateTime) {
        this.notificationDateTime = notificationDateTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServer_notification_id() {
        return server_notification_id;
    }

    public void setServer_notification_id(int server_notification_id) {
        this.server_notification_id = server_notification_id;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEvent_code() {
        return event_code;
    }

    public void setEvent_code(String event_code) {
        this.event_code = event_code;
    }

    public int getEvent_PERFORMED_Status() {
        return Event_PERFORMED_Status;
    }

    public void setEvent_PERFORMED_Status(int event_PERFORMED_Status) {
        Event_PERFORMED_Status = event_PERFORMED_Status;
    }

    public Boolean getIs_seen() {
        return is_seen;
    }

    public void setIs_seen(Boolean is_seen) {
        this.is_seen = is_seen;
    }

    public Boolean getIs_show() {
        return is_show;
    }

    public void setIs_show(Boolean is_show) {
        this.is_show = is_show;
    }

    /**
     * Returns text, not the Timestamp, and String.valueOf turns an unset date into the string
     * "null".
     */
    public String getRead_date() {

        return String.valueOf(this.read_date);
    }

    /**
     * A java.sql.Timestamp argument is kept as it is, null stays null, and any other Date is
     * copied into a Timestamp by its milliseconds. A call with a Timestamp-typed argument picks
     * the Timestamp overload instead.
     */
    public void setRead_date(Date read_date) {
        this.read_date = read_date == null || read_date instanceof Timestamp ? (Timestamp) read_date : new Timestamp(read_date.getTime());

    }

    public Boolean getIs_read() {
        return is_read;
    }

    public void setIs_read(Boolean is_read) {
        this.is_read = is_read;
    }

    /**
     * Writes this object as a new row and, when a key comes back, stores the generated ID in this
     * object. READ_DATE and ID are not written. A null description or a null Boolean flag throws a
     * NullPointerException, which is wrapped in a RuntimeException, while an SQLException is only
     * printed and leaves the ID unchanged.
     */
    public void insertNotificationIntoLocalDB() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("INSERT INTO USER_NOTIFICATION ( SERVER_NOTIFICATION_ID, USER_ID, COMPANY_ID,  TITLE, DESCRIPTION, EVENT_CODE, IS_SHOW, Event_PERFORMED_Status, IS_SEEN, notification_date_time, PUSH_NOTIFICATION_ID_FROM_SERVER, is_read) " +
                    " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, getServer_notification_id());
            ps.setInt(2, getUser_id());
            ps.setInt(3, getCompany_id());
            ps.setString(4, getTitle());
            // DESCRIPTION is written as UTF-8 bytes so resultSetToModel can read it back as a
            // blob.
            ps.setBytes(5, getDescription().getBytes(StandardCharsets.UTF_8));
            ps.setString(6, getEvent_code());
            ps.setBoolean(7, getIs_show());
            ps.setInt(8, getEvent_PERFORMED_Status());
            ps.setBoolean(9, getIs_seen());
            ps.setTimestamp(10, getNotificationDateTime());
            ps.setInt(11, getPushNotificationIdFromServer());
            ps.setBoolean(12, getIs_read());

            // The generated key is read only when a row was really inserted.
            if (ps.executeUpdate() > 0) {
                ResultSet resultSet = ps.getGeneratedKeys();
                if (resultSet.next()) {
                    int id = resultSet.getInt(1);
                    this.setId(id);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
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
     * Like the paged version but always starts at the newest visible row; limit is placed into the
     * SQL text, not bound as a parameter. Errors are printed and the partial list is returned.
     */
    public static ObservableList<PushNotificationModel> getNotificationsFromLocalDB(int limit) {
        ObservableList<PushNotificationModel> notificationsList = FXCollections.observableArrayList();
        Connection connection = null;
        try {
            connection = DBCache.getConnection();

            PreparedStatement ps = connection.prepareStatement("SELECT * FROM USER_NOTIFICATION WHERE USER_ID=? and COMPANY_ID=? and  IS_SHOW=true order by ID desc OFFSET 0 ROWS FETCH FIRST  " + limit + " ROWS ONLY ");
            ps.setInt(1, UserModel.getInstance().getUserId());
            ps.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            ResultSet resultSet = ps.executeQuery();

            while (resultSet.next()) {
                PushNotificationModel pushNotificationModel = resultSetToModel(resultSet);
                // Each loaded row is echoed to standard output through toString, description
                // included.
                System.out.println("data base notification " + pushNotificationModel);
                notificationsList.add(pushNotificationModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return notificationsList;
    }

    /**
     * Writes the given status to this row by ID, then sets every row still at 0 or 1 to 3, for all
     * users and companies. Because of that order, passing 0 or 1 here ends with this row at 3 as
     * well; passing 2 leaves it at 2. Both updates run without a shared transaction, and any
     * failure is rethrown as a RuntimeException.
     */
    public void versionUpdatedCompletedInDb(int eventPerformedStatus) {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement stmt = connection.prepareStatement("UPDATE user_notification SET Event_PERFORMED_Status = ? WHERE ID = ?");
            stmt.setInt(1, eventPerformedStatus);
            stmt.setInt(2, this.getId());
            stmt.executeUpdate();
            PreparedStatement statement = connection.prepareStatement("UPDATE user_notification SET Event_PERFORMED_Status = 3 where " +
                    "Event_PERFORMED_Status in (0,1) ");
            statement.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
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
     * Changes only this row, matched by getId(); an ID of 0 from an object that was never inserted
     * or loaded updates nothing, without an error.
     */
    public void updateActionStatus(int event_PERFORMED_Status) {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement stmt = connection.prepareStatement("UPDATE user_notification SET Event_PERFORMED_Status = ? WHERE ID = ?");
            stmt.setInt(1, event_PERFORMED_Status);
            stmt.setInt(2, this.getId());
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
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
     * Sets IS_READ for one row, but only if it belongs to the current user and selected company,
     * so a foreign ID changes nothing and just logs a warning. Failures are logged, not thrown;
     * only an error while closing escapes.
     */
    public static void markNotificationIsRead(boolean is_read, int id) {
        LGR.info("Request to mark notification ID: " + id + " as " + (is_read ? "READ" : "UNREAD"));
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement stmt = connection.prepareStatement("UPDATE USER_NOTIFICATION SET IS_READ = ? WHERE id = ? AND USER_ID = ? AND COMPANY_ID = ?");
            stmt.setBoolean(1, is_read);
            stmt.setInt(2, id);
            stmt.setInt(3, UserModel.getInstance().getUserId());
            stmt.setInt(4, UserModel.getInstance().getSelectedCompanyId());

            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                // Both counts open their own connections while this one is still open, and are
                // used only for the log line.
                int readCount = getReadCount();
                int unreadCount = getUnreadCount();
                LGR.info("Successfully marked notification " + id + " as " + (is_read ? "READ" : "UNREAD") + 
                        ". Summary -> Total Read: " + readCount + ", Total Unread: " + unreadCount);
            } else {
                LGR.warn("Failed to mark notification " + id + " as " + (is_read ? "READ" : "UNREAD") + 
                        ". Notification may not exist or belongs to another user.");
            }
            stmt.close();
        } catch (Exception e) {
            LGR.error("Error updating notification status for ID: " + id, e);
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
     * Marks only visible unread rows of the current user and company, so the logged count is the
     * number of rows that changed, which is zero when everything was already read. Errors are
     * logged and close errors are ignored.
     */
    public static void markAllNotificationsAsRead() {
        LGR.info("Request to mark ALL notifications as READ for user " + UserModel.getInstance().getUserId());
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement stmt = connection.prepareStatement("UPDATE USER_NOTIFICATION SET IS_READ = true WHERE USER_ID = ? AND COMPANY_ID = ? AND IS_READ = false AND IS_SHOW = true");
            stmt.setInt(1, UserModel.getInstance().getUserId());
            stmt.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            int affectedRows = stmt.executeUpdate();
            LGR.info("Successfully marked " + affectedRows + " notifications as READ.");
            stmt.close();
        } catch (Exception e) {
            LGR.error("Error marking all notifications as read", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Counts visible unread rows of the current user and company. It returns 0 both when there are
     * none and when the query fails, so callers cannot tell the two apart.
     */
    public static int getUnreadCount() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT count(*) FROM USER_NOTIFICATION WHERE USER_ID=? and COMPANY_ID=? and IS_READ=false and IS_SHOW=true");
            ps.setInt(1, UserModel.getInstance().getUserId());
            ps.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            java.sql.ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (Exception e) {
            LGR.error("Error counting unread notifications", e);
            return 0;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Mirror of getUnreadCount with IS_READ=true, again returning 0 on failure.
     */
    public static int getReadCount() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT count(*) FROM USER_NOTIFICATION WHERE USER_ID=? and COMPANY_ID=? and IS_READ=true and IS_SHOW=true");
            ps.setInt(1, UserModel.getInstance().getUserId());
            ps.setInt(2, UserModel.getInstance().getSelectedCompanyId());
            java.sql.ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (Exception e) {
            LGR.error("Error counting read notifications", e);
            return 0;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Reports whether a row with the same server push ID and company is already stored, to avoid
     * inserting duplicates. The lock is on this object only, so separate instances can check at
     * the same time. Any query failure is printed and reported as false, meaning "not stored".
     */
    public synchronized boolean isAlreadyExistsInDB() {
        LGR.error("----> isAlreadyExistsInDB()");
        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        boolean isExists = false;
        try {
            connection = DBCache.getConnection();
            // USER_ID is not part of the match, so a row stored for another user of the same
            // company also counts as existing.
            stmt = connection.prepareStatement("select * from USER_NOTIFICATION  WHERE PUSH_NOTIFICATION_ID_FROM_SERVER=? and COMPANY_ID=?");
            stmt.setInt(1, this.getPushNotificationIdFromServer());
            stmt.setInt(2, this.getCompany_id());
            resultSet = stmt.executeQuery();
            LGR.error("----> getPushNotificationIdFromServer():" + getPushNotificationIdFromServer());
            if (resultSet.next()) {
                LGR.error("----> PUSH_NOTIFICATION_ID_FROM_SERVER Already Exists in DB:" + this.getPushNotificationIdFromServer());
                isExists = true;
            } else {
                LGR.error("----> PUSH_NOTIFICATION_ID_FROM_SERVER  Already NOT_Exists in DB:" + this.getPushNotificationIdFromServer());
                isExists = false;
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        } finally {

            // Closes result set, statement and connection in reverse order of opening.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return isExists;
    }

    /**
     * Includes the full description, so the output can be long.
     */
    @Override
    public String toString() {
        return "PushNotificationModel{" +
                "id=" + id +
                ", server_notification_id=" + server_notification_id +
                ", pushNotificationIdFromServer=" + pushNotificationIdFromServer +
                ", user_id=" + user_id +
                ", company_id=" + company_id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", event_code='" + event_code + '\'' +
                ", Event_PERFORMED_Status=" + Event_PERFORMED_Status +
                ", is_seen=" + is_seen +
                ", is_show=" + is_show +
                ", read_date=" + read_date +
                ", notificationDateTime=" + notificationDateTime +
                ", is_read=" + is_read +
                '}';
    }
}
