/*
 * Reads and writes string settings in the APP_SETTINGS table, one row per key, with the key stored
 * as the enum constant's name. Reads run a parameterized select on a connection from DBCache,
 * while writes go through DBCache's executeUpdate. A missing key is seeded with its default the
 * first time it is requested.
 */
package com.valleRen.localDB.dao;

import com.valleRen.localDB.DBCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class AppSettingsDAO {

    private static final Logger LGR = Logger.getLogger(AppSettingsDAO.class);




    /**
     * Returns the stored value, or inserts a row holding defaultValue and returns that. For
     * example, a first call with LOGS_TYPE and "info" stores and returns "info", and later calls
     * return whatever is stored.
     */
    public static String getAppSettings(AppSettingsKeys key, String defaultValue) {
       String result=getFromLocalDB(key);
       if(result==null){
           String[] params={key.name(),defaultValue};
           DBCache.getInstance().executeUpdate("insert into APP_SETTINGS (keyColumn, valueColumn) VALUES (?,?)",params);
           return defaultValue;
       }else {
           return result;
       }
    }


    /**
     * Yields null both when no row matches and when any exception occurs, so callers cannot tell a
     * missing key from a failed read.
     */
    public static String getFromLocalDB(AppSettingsKeys key){
        String result=null;
        Connection connection = null;
        try {

            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("select valueColumn from APP_SETTINGS where keyColumn=?");
            ps.setString(1,key.name());
            ResultSet resultSet = ps.executeQuery();
            if(resultSet.next()){
                result = resultSet.getString("valueColumn");
            }
            ps.close();
            resultSet.close();
        } catch (Exception ex) {
            result=null;
            LGR.error("Error in getFromLocalDB: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    LGR.error("Error closing connection in getFromLocalDB: " + ex.getMessage(), ex);
                }
            }
        }
        return result;
    }

    public static void update(AppSettingsKeys key,String value) {
        String[] params={value,key.name()};
        DBCache.getInstance().executeUpdate("update APP_SETTINGS set valueColumn=? where keyColumn=?",params);
    }

    /**
     * A missing key goes through getAppSettings, which re-reads the row and inserts value as the
     * default.
     */
    public static void insertOrUpdate(AppSettingsKeys settingsKeys,String value){
        String result=getFromLocalDB(settingsKeys);
        if(result==null){
            LGR.info("New Appsetting inserted: "+settingsKeys.name());
            getAppSettings(settingsKeys,value);
        }else{
            LGR.info("Update App Settings: "+settingsKeys.name());
            update(settingsKeys,value);
        }
    }

    public enum AppSettingsKeys{
        MUTE_Notification,
        AUTO_DOWNLOAD_AND_INSTALL,
        LOGS_TYPE,
        HELPER_DOWNLOAD_URL,
        IS_HELPER_DOWNLOADED,
        IS_HELPER_REPLACED,
        IS_CLICKER_DETECTION_STOPPED
    }

}
