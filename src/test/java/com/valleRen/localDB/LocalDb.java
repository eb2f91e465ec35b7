package com.valleRen.localDB;

import com.valleRen.metaData.AppProperties;
import com.valleRen.models.UserModel;

import java.nio.file.Files;

import org.json.simple.JSONObject;

/** Opens the local database once per test run in a temporary home and signs in user 7 of company 3. */
final class LocalDb {
    static final int USER = 7;
    static final int COMPANY = 3;
    private static boolean opened;

    static synchronized void open() throws Exception {
        if (!opened) {
            System.setProperty("user.home", Files.createTempDirectory("valleren-db").toString());
            AppProperties.loadProperties("settings_local.properties");
            DBCache.getInstance();
            opened = true;
        }
        UserModel.setInstance(new UserModel(USER, "hash", "user@example.com", "secret", new JSONObject(), null, null, false, 0));
        JSONObject company = new JSONObject();
        company.put("id", (long) COMPANY);
        UserModel.getInstance().setSelectedUserCompany(company);
    }

    private LocalDb() {
    }
}
