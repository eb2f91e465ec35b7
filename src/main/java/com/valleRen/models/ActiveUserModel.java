/*
 * Holds the id, company id, a JSON log object and a keep-logged-in flag for one user on a lazily
 * created shared instance, whose fields callers fill and read through the setters and getters.
 */
package com.valleRen.models;

import org.json.simple.JSONObject;

/**
 * Singleton model for caching the currently logged in user.
 */
public class ActiveUserModel {

    private static ActiveUserModel instance;

    private String id;
    private String companyId;
    private JSONObject userLog;
    private boolean isKeepMeLogin;

      private ActiveUserModel() {
    }

    /**
     * The first call creates the shared instance with null strings, a null JSON log and a false
     * flag; every later call returns that same object.
     */
    public static ActiveUserModel getInstance() {
        if (instance == null) {
            instance = new ActiveUserModel();
        }
        return instance;
    }

    /**
     * Objects built with this public constructor are separate from the shared instance, so values
     * passed here are not seen by callers of getInstance.
     */
    public ActiveUserModel(String id, String companyId, JSONObject userLog,boolean isKeepMeLogin) {
        this.id = id;
        this.companyId = companyId;
        this.userLog = userLog;
        this.isKeepMeLogin = isKeepMeLogin;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public JSONObject getUserLog() {
        return userLog;
    }

    public void setUserLog(JSONObject userLog) {
        this.userLog = userLog;
    }

    public boolean isKeepMeLogin() {
        return isKeepMeLogin;
    }

    public void setKeepMeLogin(boolean keepMeLogin) {
        isKeepMeLogin = keepMeLogin;
    }
}
