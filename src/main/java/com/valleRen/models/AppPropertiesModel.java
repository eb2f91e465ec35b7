/*
 * Holds the client's service URLs, environment name, ports, local database settings and
 * image-cache path as public fields on a lazily created shared instance. setPropertyFile copies
 * them from a JSON object in a single pass, so every field except APP_VERSION stays unset until it
 * runs. isProductionEnvironment reads the environment value from the shared instance.
 */
package com.valleRen.models;

import java.io.File;

import org.json.simple.JSONObject;

public class AppPropertiesModel {

    private static AppPropertiesModel instance = null;

    public String REFRESH_TOKEN_URL;
    public String CLIENT_APP_VERSION;
    public String BASE_URL;
    public String CLIENT_ENVIRONMENT;
    public String BASE_FILE_URL;
    public String LOGIN_URL;
    public String LOG_TIME_URL;
    public String HEALTH_CHECK;
    public String FORGET_PASSWORD_URL;
    public String TASK_TRACKER_HUB_CLIENT_LINK;
    public String USER_NOTIFICATIONS;
    public String ALL_NOTIFICATION_SITE_URL;
    public String WEBSOCKET_AUTHENTICATE;
    public String WEBSOCKET_BASE_URL;
    public String WEB_BASE_URL;
    /**
     * This is the default until setPropertyFile runs; that method overwrites it with the
     * CLIENT_APP_VERSION value, so both fields then hold the same text.
     */
    public String APP_VERSION = "3.1.1-QA";
    public int PORT;
    public String DATABASE_CACHE_FOLDER_NAME;
    public String DATABASE_USER;
    public String DATABASE_PASS;
    public String DATABASE_AES_PASS;
    public String NOTIFICATION_URL;
    public String NOTIFICATION_PORT;
    public String CACHE_IMAGE_PATH;

    /**
     * Objects built here are separate from the shared instance, yet isProductionEnvironment on
     * them still reads the shared instance's fields.
     */
    public AppPropertiesModel() {
    }

    public static AppPropertiesModel getInstance() {
        if (instance == null) {
            System.out.println("Settings Property new  instance initialized");
            instance = new AppPropertiesModel();
        }
        return instance;
    }

    public boolean isProductionEnvironment() {
        // Throws NullPointerException while CLIENT_ENVIRONMENT is unset, and the match against
        // "LIVE" is case-sensitive.
        return getInstance().CLIENT_ENVIRONMENT.equals("LIVE");
    }

    /**
     * Keys are read in order. The first missing key throws, the stack trace is printed, and that
     * field and every later one, including CACHE_IMAGE_PATH, keep their previous values. The
     * REFRESH_TOKEN key fills REFRESH_TOKEN_URL, and a non-integer PORT also stops the pass at
     * that point.
     */
    public void setPropertyFile(JSONObject jsonObject) {
        try {
            REFRESH_TOKEN_URL = jsonObject.get("REFRESH_TOKEN").toString();
            CLIENT_APP_VERSION = jsonObject.get("CLIENT_APP_VERSION").toString();
            BASE_URL = jsonObject.get("BASE_URL").toString();
            CLIENT_ENVIRONMENT = jsonObject.get("CLIENT_ENVIRONMENT").toString();
            BASE_FILE_URL = jsonObject.get("BASE_FILE_URL").toString();
            LOGIN_URL = jsonObject.get("LOGIN_URL").toString();
            LOG_TIME_URL = jsonObject.get("LOG_TIME_URL").toString();
            HEALTH_CHECK = jsonObject.get("HEALTH_CHECK").toString();
            FORGET_PASSWORD_URL = jsonObject.get("FORGET_PASSWORD_URL").toString();
            TASK_TRACKER_HUB_CLIENT_LINK = jsonObject.get("TASK_TRACKER_HUB_CLIENT_LINK").toString();
            USER_NOTIFICATIONS = jsonObject.get("USER_NOTIFICATIONS").toString();
            ALL_NOTIFICATION_SITE_URL = jsonObject.get("ALL_NOTIFICATION_SITE_URL").toString();
            WEBSOCKET_AUTHENTICATE = jsonObject.get("WEBSOCKET_AUTHENTICATE").toString();
            WEBSOCKET_BASE_URL = jsonObject.get("WEBSOCKET_BASE_URL").toString();
            WEB_BASE_URL = jsonObject.get("WEB_BASE_URL").toString();
            APP_VERSION = jsonObject.get("CLIENT_APP_VERSION").toString();
            PORT = Integer.parseInt(jsonObject.get("PORT").toString());
            DATABASE_CACHE_FOLDER_NAME = jsonObject.get("DATABASE_CACHE_FOLDER_NAME").toString();
            DATABASE_USER = jsonObject.get("DATABASE_USER").toString();
            DATABASE_PASS = jsonObject.get("DATABASE_PASS").toString();
            DATABASE_AES_PASS = jsonObject.get("DATABASE_AES_PASS").toString();
            NOTIFICATION_URL = jsonObject.get("NOTIFICATION_URL").toString();
            NOTIFICATION_PORT = jsonObject.get("NOTIFICATION_PORT").toString();
            String userDir = System.getProperty("user.home");
            // Built as the user's home directory, then the cache folder name, then Images_Cache,
            // joined with the platform's file separator.
            CACHE_IMAGE_PATH = userDir
                    + File.separator
                    + DATABASE_CACHE_FOLDER_NAME
                    + File.separator
                    + "Images_Cache";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
