package com.valleRen.metaData;

import com.valleRen.models.AppPropertiesModel;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Reads a settings_*.properties file from the classpath into {@link AppPropertiesModel}.
 */
public class AppProperties {
    private static final Logger LGR = Logger.getLogger(AppProperties.class);
    private static final String DEFAULT_SETTINGS_FILE = "settings_local.properties";

    public static void loadSettingsPropertiesFiles() {
        loadProperties(DEFAULT_SETTINGS_FILE);
    }

    public static void loadProperties(String fileName) {
        Properties properties = new Properties();
        try (InputStream in = AppProperties.class.getResourceAsStream("/" + fileName)) {
            if (in == null) {
                LGR.error("Settings file not found: " + fileName);
                return;
            }
            properties.load(in);
        } catch (Exception e) {
            LGR.error("Failed to read settings file " + fileName, e);
            return;
        }
        JSONObject settings = new JSONObject();
        for (String key : properties.stringPropertyNames()) {
            settings.put(key, properties.getProperty(key).trim());
        }
        AppPropertiesModel.getInstance().setPropertyFile(settings);
        File cacheFolder = new File(System.getProperty("user.home"), AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME);
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        LGR.info("Settings loaded from " + fileName + " (" + AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT + ")");
    }
}
