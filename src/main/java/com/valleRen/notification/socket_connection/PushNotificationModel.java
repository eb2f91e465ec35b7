/*
 * Holds one user notification and maps it to and from the local USER_NOTIFICATION table, using
 * connections from DBCache. The static queries pick the newest release notification, preferring
 * major_release over minor_release, and build the model through resultSetToModel, which decodes
 * the description BLOB as UTF-8. Instance methods insert the model and write the generated key
 * back into id, check for a row by the server push id, and update Event_PERFORMED_Status by id. A
 * model must therefore be loaded or inserted before its status updates reach the right row. Each
 * method opens its own connection and closes it in finally.
 */
package com.valleRen.notification.socket_connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valleRen.localDB.DBCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * JSON properties that match no field are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushNotificationModel {
    /**
     * Used only by isAlreadyExistsInDB, which logs its whole trace at error level.
     */
    private static final Logger LGR = Logger.getLogger(PushNotificationModel.class);
    /**
     * Local row key: taken from the ID column when loaded, or from the generated key after insert;
     * both status updates match rows on it.
     */
    private int id;
    private int server_notification_id;
    /**
     * Not a constructor argument, so it stays 0 until set; it is stored in
     * PUSH_NOTIFICATION_ID_FROM_SERVER and is the lookup key of isAlreadyExistsInDB.
     */
    private int pushNotificationIdFromServer;
    private int user_id;
    private int company_id;
    private String title;
    private String description;
    private String event_code;
    /**
     * The code tests this against 1 and below 2 when picking release rows, and
     * versionUpdatedCompletedInDb moves rows at 0 or 1 to 3.
     */
    private int Event_PERFORMED_Status;
    /**
     * The constructor takes primitives, so these start non-null, but the setters accept null and
     * insertNotificationIntoLocalDB unboxes them.
     */
    private Boolean is_seen;
    private Boolean is_show;
    private Timestamp read_date;
    private Timestamp notificationDateTime;
    private Boolean is_read;
    /**
     * Returns the newest release row whose status is exactly 1, or null when there is none or when
     * a SQLException occurs.
     */
    public static PushNotificationModel checkUpdateDownloadedAvailable(){
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            // Descending date order with FETCH FIRST 1 ROW ONLY keeps only the newest matching
            // row.
            PreparedStatement ps = connection.prepareStatement("select * from  USER_NOTIFICATION where EVENT_CODE in ('major_release','minor_release') and  EVENT_PERFORMED_STATUS=1 order by NOTIFICATION_DATE_TIME desc  OFFSET 0 ROWS FETCH FIRST 1 ROW ONLY");
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                return resultSetToModel(resultSet);
            }

        } catch (SQLException e) {
            // The error is printed and control falls through to return null, so callers cannot
            // tell a failure from an empty result.
            e.printStackTrace();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The connection is closed on every path; a failure while closing throws
            // RuntimeException, and that replaces any value already being returned.
            if ( connection != null ) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }
    /**
     * Major releases win regardless of date. For example, a major row at status 0 and a newer
     * minor row at status 1 yield the major row, because the minor query runs only when no major
     * row is below 2.
     */
    public static PushNotificationModel getAppUpdateNotification(){
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("select * from  USER_NOTIFICATION where EVENT_CODE= 'major_release' and  EVENT_PERFORMED_STATUS<2 order by NOTIFICATION_DATE_TIME desc  OFFSET 0 ROWS\n" +
                    "FETCH FIRST 1 ROW ONLY");
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                return resultSetToModel(resultSet);
            }else {//if major update not available then go for minor
               // Runs on the same open connection, only after the major query found no row.
               PreparedStatement  ps1 = connection.prepareStatement("select * from  USER_NOTIFICATION where EVENT_CODE= 'minor_release' and  EVENT_PERFORMED_STATUS<2 order by NOTIFICATION_DATE_TIME desc  OFFSET 0 ROWS\n" +
                       "FETCH FIRST 1 ROW ONLY");
               resultSet = ps1.executeQuery();
               if (resultSet.next()) {
                   return resultSetToModel(resultSet);
               }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }
    /**
     * Reads the row the cursor is on, so the caller must already have called next(). A null BLOB
     * leaves the description as an empty string, and SQL or IO errors become RuntimeException.
     */
    private static PushNotificationModel resultSetToModel(ResultSet resultSet) {
        try {
            String description="";
            Blob blob = resultSet.getBlob("description");
            if(blob != null){
                try( InputStream inputStream = blob.getBinaryStream();){
                    // The buffer is sized from the BLOB length, narrowed to int.
                    byte[] bytes = new byte[(int) blob.length()];
                    inputStream.read(bytes);
                     description = new String(bytes, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
           // Arguments follow the constructor order: id, user id, server notification id, company
           // id, and so on. Under JDBC, a SQL NULL arrives here as 0 from getInt and false from
           // getBoolean.
           PushNotificationModel pushNotificationModel = new PushNotificationModel(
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
            // Set after construction because the constructor has no parameter for the push id.
            pushNotificationModel.setPushNotificationIdFromServer(resultSet.getInt("PUSH_NOTIFICATION_ID_FROM_SERVER"));
           return pushNotificationModel;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public int getPushNotificationIdFromServer() {
        return pushNotificationIdFromServer;
    }

    public void setPushNotificationIdFromServer(int pushNotificationIdFromServer) {
        this.pushNotificationIdFromServer = pushNotificationIdFromServer;
    }

    /**
     * Primitive flags are boxed into the Boolean fields. pushNotificationIdFromServer is left at
     * 0.
     */
    public PushNotificationModel(int id, int user_id, int server_notification_id, int company_id, String title, String description, String event_code, int event_PERFORMED_Status, boolean is_seen, boolean is_show,Timestamp read_date,Timestamp notificationDateTime,boolean isRead) {
        this.id = id;
        this.user_id = user_id;
        this.server_notification_id = server_notification_id;
        this.event_code = event_code;
        this.is_show = is_show;
        this.company_id = company_id;
        this.title = title;
        this.description = description;
        this.is_seen = is_seen;
        this.Event_PERFORMED_Status = event_PERFORMED_Status;
        this.read_date   = read_date;
        this.notificationDateTime = notificationDateTime;
        this.is_read = isRead;

    }

    /**
     * With the Date overload further down, an argument declared as Timestamp binds to this
     * overload and is stored as given.
     */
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
     * Returns text rather than the Timestamp: the word "null" when unset, otherwise
     * Timestamp.toString in yyyy-mm-dd hh:mm:ss.fffffffff form.
     */
    public String getRead_date() {
        return String.valueOf(this.read_date);
    }

    public void setRead_date(Date read_date) {
        // null and Timestamp values are stored as they are; any other Date is copied by its
        // millisecond value. For example, a Date whose getTime() is 1500 becomes new
        // Timestamp(1500).
        this.read_date = read_date == null || read_date instanceof Timestamp ? (Timestamp) read_date : new Timestamp(read_date.getTime());
    }

    public Boolean getIs_read() {
        return is_read;
    }

    public void setIs_read(Boolean is_read) {
        this.is_read = is_read;
    }

     /**
      * Writes every column except ID and READ_DATE, so read_date is not persisted here. The
      * description is stored as UTF-8 bytes, the same encoding resultSetToModel decodes. A null
      * description or null Boolean flag throws NullPointerException, which the catch wraps in
      * RuntimeException.
      */
     void insertNotificationIntoLocalDB() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            // RETURN_GENERATED_KEYS asks the driver for the ID the database assigns, so the model
            // can address its row afterwards.
            PreparedStatement stmt = connection.prepareStatement("INSERT INTO USER_NOTIFICATION ( SERVER_NOTIFICATION_ID, USER_ID, COMPANY_ID,  TITLE, DESCRIPTION, EVENT_CODE, IS_SHOW, Event_PERFORMED_Status, IS_SEEN, notification_date_time, PUSH_NOTIFICATION_ID_FROM_SERVER, is_read)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",PreparedStatement.RETURN_GENERATED_KEYS);
            stmt.setInt(1, this.getServer_notification_id());
            stmt.setInt(2, this.getUser_id());
            stmt.setInt(3, this.getCompany_id());
            stmt.setString(4, this.getTitle());
            stmt.setBytes(5,  this.getDescription().getBytes(StandardCharsets.UTF_8));
            stmt.setString(6, this.getEvent_code());
            stmt.setBoolean(7, this.getIs_show());
            stmt.setInt(8, this.getEvent_PERFORMED_Status());
            stmt.setBoolean(9, this.getIs_seen());
            stmt.setTimestamp(10, this.getNotificationDateTime());
            stmt.setInt(11, this.getPushNotificationIdFromServer());
            stmt.setBoolean(12, this.getIs_read());
            // id changes only when a row was inserted and a key came back; otherwise it keeps its
            // earlier value.
            if(stmt.executeUpdate()>0){
                ResultSet resultSet = stmt.getGeneratedKeys();
                if (resultSet.next()) {
                    this.setId(resultSet.getInt(1));
                }
            }



        } catch (SQLException e) {
            // A SQL failure is only printed, so the caller cannot tell it happened and id stays
            // unchanged.
            e.printStackTrace();

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The order of the two updates matters. This row gets the given status first, then every row
     * still at 0 or 1, this one included, moves to 3. Called with 2, this row ends at 2 and other
     * pending rows at 3; called with 1, this row ends at 3.
     */
    public void versionUpdatedCompletedInDb(int eventPerformedStatus) {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement stmt = connection.prepareStatement("UPDATE user_notification SET Event_PERFORMED_Status = ? WHERE ID = ?");
            stmt.setInt(1, eventPerformedStatus);
            stmt.setInt(2, this.getId());
            stmt.executeUpdate();
             // This statement has no ID filter, so it touches every matching row in the table.
             connection.prepareStatement("UPDATE user_notification SET Event_PERFORMED_Status = 3 where Event_PERFORMED_Status in (0,1) ").executeUpdate();
            stmt.close();

        } catch (SQLException e) {
            // Unlike the queries, this method rethrows SQL failures.
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    /**
     * Changes only the row whose ID equals this model's id. If none matches, zero rows update and
     * no error is raised.
     */
    public void updateActionStatus(int event_PERFORMED_Status) {
        Connection connection = null;
        try{
            connection = DBCache.getConnection();
            PreparedStatement stmt = connection.prepareStatement("UPDATE user_notification SET Event_PERFORMED_Status = ? WHERE ID = ?");
            stmt.setInt(1, event_PERFORMED_Status);
            stmt.setInt(2, this.getId());
            stmt.executeUpdate();
            stmt.close();
        }catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    /**
     * The lock is this instance only, so calls on different instances are not serialized. The
     * method returns false both when no row matches and when any exception occurs.
     */
    public synchronized boolean isAlreadyExistsInDB(){
        LGR.error("----> isAlreadyExistsInDB()");
        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        boolean isExists = false;
        try {
            connection = DBCache.getConnection();
            // Any number of matching rows counts as existing; only the first is checked.
            stmt = connection.prepareStatement("select * from USER_NOTIFICATION  WHERE PUSH_NOTIFICATION_ID_FROM_SERVER=?");
            stmt.setInt(1, this.getPushNotificationIdFromServer());
            resultSet = stmt.executeQuery();
            LGR.error("----> getPushNotificationIdFromServer():"+this.getPushNotificationIdFromServer());
            if (resultSet.next()) {
                LGR.error("----> PUSH_NOTIFICATION_ID_FROM_SERVER Already Exists in DB:"+this.getPushNotificationIdFromServer());
                isExists= true;
            }else {
                LGR.error("----> PUSH_NOTIFICATION_ID_FROM_SERVER  Already NOT_Exists in DB:"+this.getPushNotificationIdFromServer());
                isExists= false;
            }

        } catch (Exception e) {
            // Every exception is printed and swallowed, leaving isExists false.
            e.printStackTrace();
        } finally {
            // Resources close in reverse order of opening: result set, then statement, then
            // connection, each only if it was created.
            if ( resultSet != null ) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if ( stmt != null ) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if ( connection != null ) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return isExists;

    }

    @Override
    public String toString() {
        // The output includes the full decoded description text.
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
