package com.valleRen;

import com.valleRen.localDB.DBCache;
import com.valleRen.metaData.AppProperties;
import com.valleRen.models.UserModel;

import java.nio.file.Files;

import org.json.simple.JSONObject;

/** Opens the local database once per test run in a temporary home and signs a user of a company in. */
public final class LocalDb {
    public static final int USER = 7;
    public static final int COMPANY = 3;
    private static boolean opened;

    /** Signs in user 7 of company 3. */
    public static void open() throws Exception {
        open(USER, COMPANY);
    }

    public static synchronized void open(int user, int company) throws Exception {
        if (!opened) {
            System.setProperty("user.home", Files.createTempDirectory("valleren-db").toString());
            AppProperties.loadProperties("settings_local.properties");
            DBCache.getInstance();
            opened = true;
        }
        UserModel.setInstance(new UserModel(user, "hash", "user@example.com", "secret", new JSONObject(), null, null, false, 0));
        JSONObject selected = new JSONObject();
        selected.put("id", (long) company);
        UserModel.getInstance().setSelectedUserCompany(selected);
    }

    private LocalDb() {
    }
}
