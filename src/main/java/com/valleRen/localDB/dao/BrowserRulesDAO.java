package com.valleRen.localDB.dao;

import com.valleRen.localDB.DBCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserRulesDAO {
    private static final Logger LGR = Logger.getLogger(BrowserRulesDAO.class);
    private static BrowserRulesDAO instance;

    private static final Set<String> ALLOWED_ENGINES = new HashSet<>(Arrays.asList(
        "chromium", "firefox", "safari", "gecko", "webkit", "mozilla"
    ));

    private BrowserRulesDAO() {}

    public static synchronized BrowserRulesDAO getInstance() {
        if (instance == null) {
            instance = new BrowserRulesDAO();
        }
        return instance;
    }

    public boolean isValidEngine(String engine) {
        if (engine == null) return false;
        return ALLOWED_ENGINES.contains(engine.trim().toLowerCase());
    }

    public boolean saveOrUpdateRule(JSONObject browserRule) {
        if (browserRule == null) return false;

        String name = browserRule.optString("name", "Unknown Browser");
        String browserKey = browserRule.optString("browser_key", "");
        if (browserKey.isEmpty()) {
            browserKey = name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
        }

        String engine = browserRule.optString("engine", "").trim().toLowerCase();
        if (engine.isEmpty()) {
            String keyLower = browserKey.toLowerCase();
            if (keyLower.contains("firefox") || keyLower.contains("tor") || keyLower.contains("gecko")) {
                engine = "firefox";
            } else if (keyLower.contains("safari") || keyLower.contains("webkit")) {
                engine = "safari";
            } else {
                engine = "chromium";
            }
        }

        JSONArray processNames = parseJsonArrayOrString(browserRule.opt("process_names"));
        JSONArray automationIds = parseJsonArrayOrString(browserRule.opt("automation_ids"));
        JSONArray controlTypes = parseJsonArrayOrString(browserRule.opt("control_types"));
        int isActive = browserRule.optInt("is_active", 1);
        int version = browserRule.optInt("version", 1);

        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement checkStmt = connection.prepareStatement("SELECT id FROM browser_tracking_configs WHERE browser_key = ?");
            checkStmt.setString(1, browserKey);
            ResultSet rs = checkStmt.executeQuery();
            boolean exists = rs.next();
            rs.close();
            checkStmt.close();

            if (exists) {
                PreparedStatement updateStmt = connection.prepareStatement(
                    "UPDATE browser_tracking_configs SET engine = ?, process_names = ?, automation_ids = ?, control_types = ?, is_active = ?, version = ?, updated_at = CURRENT_TIMESTAMP WHERE browser_key = ?"
                );
                updateStmt.setString(1, engine);
                updateStmt.setString(2, processNames != null ? processNames.toString() : "[]");
                updateStmt.setString(3, automationIds != null ? automationIds.toString() : "[]");
                updateStmt.setString(4, controlTypes != null ? controlTypes.toString() : "[]");
                updateStmt.setInt(5, isActive);
                updateStmt.setInt(6, version);
                updateStmt.setString(7, browserKey);
                updateStmt.executeUpdate();
                updateStmt.close();
                LGR.info("Updated browser tracking rule in local DB for browser_key: " + browserKey);
            } else {
                PreparedStatement insertStmt = connection.prepareStatement(
                    "INSERT INTO browser_tracking_configs (browser_key, engine, process_names, automation_ids, control_types, is_active, version) VALUES (?, ?, ?, ?, ?, ?, ?)"
                );
                insertStmt.setString(1, browserKey);
                insertStmt.setString(2, engine);
                insertStmt.setString(3, processNames != null ? processNames.toString() : "[]");
                insertStmt.setString(4, automationIds != null ? automationIds.toString() : "[]");
                insertStmt.setString(5, controlTypes != null ? controlTypes.toString() : "[]");
                insertStmt.setInt(6, isActive);
                insertStmt.setInt(7, version);
                insertStmt.executeUpdate();
                insertStmt.close();
                LGR.info("Inserted new browser tracking rule in local DB for browser_key: " + browserKey);
            }
            return true;
        } catch (Exception e) {
            LGR.error("Error saving browser tracking rule for key '" + browserKey + "': " + e.getMessage(), e);
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LGR.error("Error closing DB connection: " + e.getMessage(), e);
                }
            }
        }
    }

    public void saveOrUpdateRules(JSONArray rules) {
        if (rules == null) return;
        int successCount = 0;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule != null) {
                if (saveOrUpdateRule(rule)) {
                    successCount++;
                }
            }
        }
        LGR.info("Processed " + rules.length() + " browser rules from server. Successfully saved/updated: " + successCount);
    }

    public JSONObject exportRulesAsJson() {
        JSONObject exportJson = new JSONObject();
        exportJson.put("version", 2);
        exportJson.put("generated_at", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));

        JSONArray browsersArray = new JSONArray();
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement stmt = connection.prepareStatement("SELECT * FROM browser_tracking_configs WHERE is_active = 1 ORDER BY id ASC");
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                String browserKey = rs.getString("browser_key");
                if (browserKey == null || browserKey.trim().isEmpty()) continue;

                String engine = rs.getString("engine");
                if (engine == null || engine.trim().isEmpty()) {
                    String keyLower = browserKey.toLowerCase();
                    if (keyLower.contains("firefox") || keyLower.contains("tor") || keyLower.contains("gecko")) {
                        engine = "firefox";
                    } else if (keyLower.contains("safari") || keyLower.contains("webkit")) {
                        engine = "safari";
                    } else {
                        engine = "chromium";
                    }
                }

                JSONObject browserObj = new JSONObject();
                browserObj.put("name", formatBrowserName(browserKey));
                browserObj.put("browser_key", browserKey.toLowerCase());
                browserObj.put("engine", engine.toLowerCase());

                String processNamesStr = rs.getString("process_names");
                browserObj.put("process_names", processNamesStr != null ? parseJsonArrayOrString(processNamesStr) : new JSONArray());

                String automationIdsStr = rs.getString("automation_ids");
                browserObj.put("automation_ids", automationIdsStr != null ? parseJsonArrayOrString(automationIdsStr) : new JSONArray());

                String controlTypesStr = rs.getString("control_types");
                browserObj.put("control_types", controlTypesStr != null ? parseJsonArrayOrString(controlTypesStr) : new JSONArray());

                browsersArray.put(browserObj);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            LGR.error("Error reading browser rules from DB for export: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LGR.error("Error closing DB connection: " + e.getMessage(), e);
                }
            }
        }

        if (browsersArray.isEmpty()) {
            // Fall back to default profiles when no active rules could be read
            browsersArray = getDefaultBrowserProfiles();
        }

        exportJson.put("browsers", browsersArray);
        return exportJson;
    }

    private JSONArray getDefaultBrowserProfiles() {
        JSONArray defaults = new JSONArray();
        
        JSONObject chrome = new JSONObject();
        chrome.put("name", "Google Chrome");
        chrome.put("browser_key", "chrome");
        chrome.put("engine", "chromium");
        chrome.put("process_names", new JSONArray("[\"chrome.exe\", \"google chrome\", \"google-chrome\"]"));
        chrome.put("automation_ids", new JSONArray("[\"addressandsearchbar\", \"address\", \"url\", \"omnibox\"]"));
        chrome.put("control_types", new JSONArray("[\"Edit\", \"ComboBox\"]"));
        defaults.put(chrome);

        JSONObject firefox = new JSONObject();
        firefox.put("name", "Mozilla Firefox");
        firefox.put("browser_key", "firefox");
        firefox.put("engine", "firefox");
        firefox.put("process_names", new JSONArray("[\"firefox.exe\", \"firefox\"]"));
        firefox.put("automation_ids", new JSONArray("[\"urlbar-input\", \"urlbar\", \"address-bar\"]"));
        firefox.put("control_types", new JSONArray("[\"Edit\", \"ComboBox\"]"));
        defaults.put(firefox);

        return defaults;
    }

    private String formatBrowserName(String browserKey) {
        if (browserKey == null || browserKey.isEmpty()) return "Browser Profile";
        if (browserKey.equalsIgnoreCase("google_chrome") || browserKey.equalsIgnoreCase("chrome")) return "Google Chrome";
        if (browserKey.equalsIgnoreCase("mozilla_firefox") || browserKey.equalsIgnoreCase("firefox")) return "Mozilla Firefox";
        if (browserKey.equalsIgnoreCase("msedge") || browserKey.equalsIgnoreCase("edge")) return "Microsoft Edge";
        
        String[] words = browserKey.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)))
                  .append(word.substring(1).toLowerCase())
                  .append(" ");
            }
        }
        return sb.toString().trim();
    }

    private JSONArray parseJsonArrayOrString(Object obj) {
        if (obj == null) return null;
        if (obj instanceof JSONArray) return (JSONArray) obj;
        if (obj instanceof org.json.simple.JSONArray) {
            return new JSONArray(((org.json.simple.JSONArray) obj).toJSONString());
        }
        String str = obj.toString().trim();
        if (str.isEmpty()) return null;
        if (str.startsWith("[")) {
            try {
                return new JSONArray(str);
            } catch (Exception e) {
                // Not a valid JSON array; parse as comma-separated list below
            }
        }
        JSONArray arr = new JSONArray();
        for (String part : str.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                arr.put(trimmed);
            }
        }
        return arr;
    }

    private JSONObject parseJsonObjectOrString(Object obj) {
        if (obj == null) return null;
        if (obj instanceof JSONObject) return (JSONObject) obj;
        if (obj instanceof org.json.simple.JSONObject) {
            return new JSONObject(((org.json.simple.JSONObject) obj).toJSONString());
        }
        String str = obj.toString().trim();
        if (str.isEmpty()) return null;
        if (str.startsWith("{")) {
            try {
                return new JSONObject(str);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
