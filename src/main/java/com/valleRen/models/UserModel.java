/*
 * Holds the one signed-in user for the whole process and moves that user's account data between
 * the remote login API, in-memory JSON objects and two local tables, USERS and
 * USER_COMPANIES_DETAILS. The user can be signed in three ways: by matching a stored hash offline
 * (isUserValidate), by restoring a remembered session (loadKeepMeLoginUserIfExists), or by calling
 * the server (onlineLogin, reLogin). The offline and server paths save the user back through
 * insertOrUpdateUserTable. Setting the selected company's detail object triggers
 * loadCompanySetting, which copies its values into static CompanySettings, PlanAndPackage, AppData
 * and TimeZoneUtils state. Many instance methods read through getInstance() rather than this, so
 * they act on the current shared user whatever object they are called on. The image helpers
 * download profile and logo pictures and record the cached file paths inside the same JSON objects
 * that are later saved.
 */
package com.valleRen.models;

import com.valleRen.apis.DataModel;
import com.valleRen.apis.HttpClient;
import com.valleRen.apis.TTHApi;
import com.valleRen.apis.TimeZoneUtils;
import com.valleRen.controllers.main_controllers.LoginController;
import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.localDB.DBCache;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.PlanAndPackage;
import com.valleRen.notification.socket_connection.StompConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.Charsets;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Lazily created shared user. The private constructor leaves all JSON fields null, so callers rely
 * on a login path having installed a populated instance through setInstance before they read
 * company or detail data.
 */
public class UserModel {
    private static UserModel instance;

    /**
     * The first call creates an empty instance with null JSON fields. Later calls return that
     * instance, or whatever setInstance last stored.
     */
    public static UserModel getInstance() {
        if (instance == null) {
            instance = new UserModel();
        }
        return instance;
    }

    /**
     * Replaces the shared user wholesale. References obtained earlier from getInstance() keep
     * pointing at the old object.
     */
    public static void setInstance(UserModel userModel) {
        instance = userModel;
    }

    private UserModel() {

    }

    private static final Logger LGR = Logger.getLogger(UserModel.class);
    /**
     * Server-side user id. It is bound as user_id in USERS updates and as USER_ID in
     * USER_COMPANIES_DETAILS queries.
     */
    private int userId;
    /**
     * Result of generateUserHash. isUserValidate matches it against USER_HASH for offline login.
     */
    private String userHash;
    private String username;
    /**
     * Kept in memory so reLogin can resend the credentials. insertOrUpdateUserTable writes null
     * for this column.
     */
    private String password;
    /**
     * Account JSON from the server or from USERS.master_user_detail. downloadProfileImage adds
     * cache_profile_path to it, and changeMacAddressIntoLocalDb adds macAddress.
     */
    private JSONObject masterUserDetail;
    /**
     * Per-company detail JSON whose keys loadCompanySetting reads. It is persisted in
     * USER_COMPANIES_DETAILS.COMPANY_USER_DETAIL.
     */
    private JSONObject selectedCompanyUserDetails;
    /**
     * One element of userCompanies. Its id field is the selected company id returned by
     * getSelectedCompanyId.
     */
    private JSONObject selectedUserCompany;
    /**
     * The user's companies. Elements are read as JSONObjects with id, logo and title keys, and the
     * logo helpers add cache_logo_path to each one in place.
     */
    private JSONArray userCompanies;
    /**
     * Remember-login flag and the company to reopen. loadKeepMeLoginUserIfExists restores only
     * rows where the flag is true and the company id is nonzero.
     */
    private boolean isKeepLoginSelected;
    private int isKeepLoginCompanyId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Parses the selected company's id text, e.g. "42" gives 42. A blank id or no selection logs
     * an error and returns 0, which is also the value the auto-login query treats as no company. A
     * missing id key throws NullPointerException at toString before the blank check runs, and
     * non-numeric text throws NumberFormatException.
     */
    public int getSelectedCompanyId() {
        if (selectedUserCompany != null) {
            if (selectedUserCompany.get("id").toString() != null && !selectedUserCompany.get("id").toString().isBlank()) {
                return Integer.parseInt(selectedUserCompany.get("id").toString());
            } else {
                LGR.error("Selected Company is null or empty");
                return 0;
            }
        } else {
            LGR.error("Selected Company Json Object is null");
            return 0;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set only through the full constructor, since there is no setter. It holds the value loaded
     * from USERS, or 0 for a user built by onlineLogin.
     */
    public int getIsKeepLoginCompanyId() {
        return isKeepLoginCompanyId;
    }

    public String getUserHash() {
        return userHash;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMasterUserDetail(JSONObject masterUserDetail) {
        this.masterUserDetail = masterUserDetail;
    }

    public JSONObject getSelectedUserCompany() {
        return selectedUserCompany;
    }

    public void setSelectedUserCompany(JSONObject selectedUserCompany) {
        this.selectedUserCompany = selectedUserCompany;
    }

    public void setUserCompanies(JSONArray userCompanies) {
        this.userCompanies = userCompanies;
    }

    public JSONObject getSelectedCompanyUserDetails() {
        return selectedCompanyUserDetails;
    }

    /**
     * Assigning the details applies them at once through loadCompanySetting. A detail object
     * missing a required key throws here, after the field has already been replaced.
     */
    public void setSelectedCompanyUserDetails(JSONObject selectedCompanyUserDetails) {
        this.selectedCompanyUserDetails = selectedCompanyUserDetails;
        loadCompanySetting();
    }

    public boolean isKeepLoginSelected() {
        return isKeepLoginSelected;
    }

    public void setKeepLoginSelected(boolean keepLoginSelected) {
        isKeepLoginSelected = keepLoginSelected;
    }

    /**
     * Both callers in this class pass null for selectedUserCompany, and selectedCompanyUserDetails
     * stays null, so no company settings are applied until setSelectedCompanyUserDetails runs.
     */
    public UserModel(int userId, String userHash, String username, String password, JSONObject masterUserDetail,
                     JSONObject selectedUserCompany, JSONArray userCompanies, boolean is_keep_login_selected,
                     int isKeepLoginCompanyId) {
        this.userId = userId;
        this.userHash = userHash;
        this.username = username;
        this.password = password;
        this.masterUserDetail = masterUserDetail;
        this.selectedUserCompany = selectedUserCompany;
        this.userCompanies = userCompanies;
        isKeepLoginSelected = is_keep_login_selected;
        this.isKeepLoginCompanyId = isKeepLoginCompanyId;
    }

    /**
     * Produces "username:" followed by DataModel.md5 of the username, two colons and
     * DataModel.md5Base16 of the password. String.valueOf turns a null password into the text
     * "null" instead of failing. Callers lower-case the username first, so "Ann" and "ann" yield
     * the same hash.
     */
    public static String generateUserHash(String username, String password) {
        return (username + ":" + DataModel.md5(username + "::" + DataModel.md5Base16(String.valueOf(password))));
    }

    /**
     * Restores the first USERS row marked for remembered login that has a nonzero company and a
     * non-empty auth key; with several such rows, the database decides which comes first. It
     * returns null when no row matches, or when the company detail is missing, in which case it
     * first deletes that user's local rows. Exceptions are only printed, and whatever userModel
     * holds at that moment is returned.
     */
    public static UserModel loadKeepMeLoginUserIfExists() {
        UserModel userModel = null;
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT * from USERS WHERE IS_KEEP_ME_LOGIN_SELECTED=true and KEEP_ME_LOGIN_COMPANY_ID!=0 and USER_AUTH_KEY!=''  ");
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                userModel = resultSetToToModel(resultSet);
                // Must come before the queries below, which take both ids from getInstance().
                setInstance(userModel);
                ps = connection.prepareStatement("select COMPANY_USER_DETAIL from USER_COMPANIES_DETAILS where USER_ID = ? and  COMPANY_ID = ?");
                ps.setInt(1, getInstance().getUserId());
                ps.setInt(2, getInstance().getIsKeepLoginCompanyId());
                ResultSet resultSet1 = ps.executeQuery();
                if (resultSet1.next()) {
                    String s = convertBlobIntoString(resultSet1.getBlob("COMPANY_USER_DETAIL"));
                    // Parsing and setting the detail runs loadCompanySetting, so the settings are
                    // applied before the matching company object is selected.
                    getInstance().setSelectedCompanyUserDetails((JSONObject) new JSONParser().parse(s));
                    // Compares ids as text, e.g. stored company id 7 against an element whose id
                    // prints as "7". If nothing matches, selectedUserCompany stays null and
                    // getSelectedCompanyId later returns 0.
                    for (Object userCompany : getInstance().getUserCompanies()) {
                        if (((JSONObject) userCompany).get("id").toString().equals(String.valueOf(getInstance().getIsKeepLoginCompanyId()))) {
                            getInstance().setSelectedUserCompany((JSONObject) userCompany);
                            break;
                        }
                    }
                } else {
                    LGR.info("Company User Detail not found in local db -> ( Keep me login not possible)");
                    // Deleting both the USERS row and the company details means the
                    // remembered-login query no longer finds this user on the next start.
                    getInstance().deleteUserDetails();
                    return null;
                }
                resultSet1.close();
            }
            resultSet.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return userModel;
    }

    /**
     * Saves the flag together with the currently selected company id, which is 0 when none is
     * selected, and the auto-login query skips such a row. Any failure, including one while
     * closing the connection, is rethrown as RuntimeException.
     */
    public void updateKeepMeLogin(boolean isKeepMeLoginSelected) {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("update USERS set IS_KEEP_ME_LOGIN_SELECTED=?, KEEP_ME_LOGIN_COMPANY_ID=? where USER_ID=?");
            ps.setBoolean(1, isKeepMeLoginSelected);
            ps.setInt(2, getSelectedCompanyId());
            ps.setInt(3, getUserId());
            ps.execute();
            ps.close();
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
     * Offline check: hashes the lower-cased username with the password and looks for that hash in
     * USERS. A match counts only if the row also has a non-blank auth key, and then the row
     * becomes the shared instance. With no match, AppData.isLogin is left as it was; an exception
     * is printed and the result stays false. A null username throws before the try block and
     * reaches the caller.
     */
    public static boolean isUserValidate(String username, String password) {
        String userHash = UserModel.generateUserHash(username.toLowerCase(), password);
        boolean isAuthenticated = false;
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT * from USERS WHERE USER_HASH=?");
            ps.setString(1, userHash);
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                // Assigned before the blank check, so a matched row with an empty key still
                // overwrites the global key.
                TTHApi.AUTH_KEY = resultSet.getString("user_auth_key");
                if (TTHApi.AUTH_KEY != null && !TTHApi.AUTH_KEY.isBlank()) {
                    isAuthenticated = true;
                    AppData.isLogin = true;
                    // resultSetToToModel reads user_auth_key again and stores the same value in
                    // TTHApi.AUTH_KEY.
                    UserModel.setInstance(resultSetToToModel(resultSet));
                } else {
                    isAuthenticated = false;
                    AppData.isLogin = false;
                }
            }
            resultSet.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return isAuthenticated;
    }

    /**
     * The login flag is cleared first, so an empty key in the response leaves the app signed out.
     * A non-empty AUTH_KEY leads to fetching the master detail and the company list and building a
     * new shared user with no company selected and a keep-login company of 0. Images are then
     * downloaded and USERS is written, and the flag turns true only if that write succeeds.
     * Exceptions from the API calls propagate to the caller.
     */
    public static void onlineLogin(String username, String password, boolean isKeepMeLoginSelected) throws Exception {
        AppData.isLogin = false;
        LGR.error("********** login online");
        JSONObject LoginData = new JSONObject();
        LoginData.put("email", username);
        LoginData.put("password", password);
        // The serial number is kept on HttpClient as well as being sent under the macAddress key.
        HttpClient.serialNumber = AppFunctions.getSerialNumber();
        LoginData.put("macAddress", HttpClient.serialNumber);
        LoginData.put("clientAppVersion", AppPropertiesModel.getInstance().CLIENT_APP_VERSION);
        JSONObject loginResponse = TTHApi.getInstance().login(LoginData);
        String AUTH_KEY = (String) loginResponse.get("AUTH_KEY");
        if (AUTH_KEY != null && !AUTH_KEY.equals("")) {
            JSONObject masterUserDetails = TTHApi.getInstance().getMasterUserDetails();
            JSONArray userCompanies = TTHApi.getInstance().getUserCompanies();
            // The user id comes from the server's userId field; a non-numeric value throws
            // NumberFormatException.
            UserModel.setInstance(new UserModel(Integer.parseInt(masterUserDetails.get("userId").toString()),
                    UserModel.generateUserHash(username.toLowerCase(), password), username, password, masterUserDetails, null, userCompanies, isKeepMeLoginSelected, 0));
            // The images are fetched before the insert because they add cache_profile_path and
            // cache_logo_path to the JSON that insertOrUpdateUserTable serialises.
            downloadProfileImage();
            downloadCompanyImagesLogo(UserModel.getInstance().getUserCompanies());
            if (UserModel.getInstance().insertOrUpdateUserTable()) {
                LGR.info("Successfully login");
                AppData.isLogin = true;
            } else {
                LGR.info("Something went wrong with login insertion ");
                AppData.isLogin = false;
                LoginController.LAST_ERROR = loginResponse.toString();
            }
        }
    }

    /**
     * Resends the credentials held by the shared instance. Success is judged by a non-null
     * response together with a non-blank static TTHApi.AUTH_KEY after the call, not by a key
     * inside the response. On success the USERS row is refreshed and the notification connection
     * reopened. On failure the local user data is deleted, the kick-out flag is set, the sign-out
     * handler runs and the window is brought to the front.
     */
    public void reLogin() throws Exception {
        LGR.info("re login function is called");
        AppData.isLogin = false;
        LGR.error("********** reLogin online");
        JSONObject LoginData = new JSONObject();
        LoginData.put("email", getInstance().username);
        LoginData.put("password", getInstance().password);
        LoginData.put("macAddress", AppFunctions.getSerialNumber());
        LoginData.put("clientAppVersion", AppPropertiesModel.getInstance().CLIENT_APP_VERSION);
        JSONObject loginResponse = TTHApi.getInstance().reLogin(LoginData);
        String AUTH_KEY = TTHApi.AUTH_KEY;
        if (loginResponse != null && AUTH_KEY != null && !AUTH_KEY.isBlank()) {
            if (UserModel.getInstance().insertOrUpdateUserTable()) {
                LGR.info("Successfully re login");
                AppData.isLogin = true;
                StompConnection.reConnectNotificationServer();
            } else {
                LGR.info("Something went wrong with login insertion ");
                AppData.isLogin = false;
                LoginController.LAST_ERROR = loginResponse.toString();
            }
        } else {
            LGR.info("user need to be log out");
            getInstance().deleteUserDetails();
            AppData.isUserKickOut = true;
            MainScreenController.lblSignOutMouseClicked(true);
            AppFunctions.showAppOnFront();
        }
    }


    /**
     * Upsert keyed by user_id, where a select decides between update and insert. The JSON is
     * turned into UTF-8 bytes before the try block, so a null masterUserDetail or userCompanies
     * throws NullPointerException to the caller instead of returning false. Neither path writes
     * keep_me_login_company_id; only updateKeepMeLogin sets that column. Returns true once the
     * statement executes, and false if any exception is caught.
     */
    public boolean insertOrUpdateUserTable() {
        boolean status = false;
        Connection connection = null;
        byte[] masterUserDetailBytesBytes = getInstance().masterUserDetail.toString().getBytes(Charsets.UTF_8);
        byte[] userCompaniesBytes = getInstance().userCompanies.toString().getBytes(Charsets.UTF_8);
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("select user_id as cnt from USERS where user_id = ? ");
            ps.setInt(1, getInstance().getUserId());
            ResultSet resultSet = ps.executeQuery();
            String sql;
            if (resultSet.next()) {
                resultSet.close();
                // The update path also rewrites username, so a name change on the server reaches
                // the row that deleteUserDetails and the JSON getters look up by username.
                sql = "update   USERS  set user_hash=?, password=?,  master_user_detail=?, user_companies=?, is_keep_me_login_selected=? ,user_auth_key=?, username=? where  user_id = ?";
                ps = connection.prepareStatement(sql);
                ps.setString(1, getInstance().userHash);
                ps.setString(2, null); // the password stays in memory; the local database keeps only its hash
                ps.setBytes(3, masterUserDetailBytesBytes);
                ps.setBytes(4, userCompaniesBytes);
                ps.setBoolean(5, getInstance().isKeepLoginSelected());
                ps.setString(6, TTHApi.AUTH_KEY);
                ps.setString(7, getInstance().username);
                ps.setInt(8, getInstance().getUserId());
                ps.execute();
                status = true;
            } else {
                resultSet.close();
                sql = "insert into USERS (user_Id,user_hash, username,password, master_user_detail, user_companies, is_keep_me_login_selected,user_auth_key) values (?,?,?,?,?,?,?,?)";
                ps = connection.prepareStatement(sql);
                ps.setInt(1, getInstance().userId);
                ps.setString(2, getInstance().userHash);
                ps.setString(3, getInstance().username);
                ps.setString(4, null);
                ps.setBytes(5, masterUserDetailBytesBytes);
                ps.setBytes(6, userCompaniesBytes);
                ps.setBoolean(7, getInstance().isKeepLoginSelected());
                ps.setString(8, TTHApi.AUTH_KEY);
                ps.execute();
                status = true;
            }
            ps.close();
        } catch (Exception ex) {
            status = false;
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return status;
        }
    }

    /**
     * Deletes the USERS row by username and the company details by user id, as two separate
     * statements. Any SQL or other failure is wrapped in RuntimeException.
     */
    public void deleteUserDetails() {
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("delete from USERS where USERNAME = ? ");
            ps.setString(1, getInstance().username);
            ps.execute();
            ps.close();

            ps = connection.prepareStatement("delete from USER_COMPANIES_DETAILS where USER_ID = ? ");
            ps.setInt(1, getInstance().getUserId());
            ps.execute();
            ps.close();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns the in-memory object unless it is empty. In that case it reads master_user_detail
     * from USERS by username and returns a freshly parsed object on each call without storing it
     * in the field. It returns null when no row exists or the read fails, and malformed JSON
     * throws RuntimeException. A null field throws NullPointerException at isEmpty.
     */
    public JSONObject getMasterUserDetail() {
        if (masterUserDetail.isEmpty()) {
            String userLog = null;
            Connection connection = null;
            try {

                connection = DBCache.getConnection();
                String sql = "select master_user_detail from USERS where username=?";
                PreparedStatement ps = connection.prepareStatement(sql);
                ps.setString(1, username);

                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // A null column makes new String throw. That exception is caught and printed,
                    // leaving userLog null so the method returns null.
                    userLog = new String(rs.getBytes(1), Charsets.UTF_8);
                }
                rs.close();
                ps.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (userLog == null) {
                return null;
            }
            try {
                return (JSONObject) (new JSONParser().parse(userLog));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        } else {
            return masterUserDetail;
        }
    }

    /**
     * Same database fallback as getMasterUserDetail, but the parsed array replaces the field, so
     * later calls return it directly. Malformed JSON surfaces as the declared ParseException
     * rather than being wrapped.
     */
    public JSONArray getUserCompanies() throws ParseException {
        if (userCompanies.isEmpty()) {
            String userLog = null;
            Connection connection = null;
            try {
                connection = DBCache.getConnection();
                String sql = "select user_companies from USERS where USERNAME=?";
                PreparedStatement ps = connection.prepareStatement(sql);
                ps.setString(1, username);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    userLog = new String(rs.getBytes(1), Charsets.UTF_8);
                }
                rs.close();
                ps.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (userLog == null) {
                return null;
            }
            userCompanies = (JSONArray) new JSONParser().parse(userLog);
        }
        return userCompanies;
    }

    /**
     * Checks whether the pair of user and selected company exists. With no company selected it
     * looks for COMPANY_ID 0.
     */
    public boolean isSelectUserCompanyDetailAvailableInLocalDB() {
        boolean status = false;
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("select USER_ID from USER_COMPANIES_DETAILS where USER_ID = ? and  COMPANY_ID = ?");
            ps.setInt(1, getInstance().getUserId());
            ps.setInt(2, getInstance().getSelectedCompanyId());
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                status = true;
            }

        } catch (Exception ex) {
            status = false;
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Returns the parsed detail JSON for the same pair, or null when it is absent or any error
     * occurs. Unlike setSelectedCompanyUserDetails, it does not apply the settings.
     */
    public JSONObject getSelectUserCompanyDetailAvailableInLocalDB() {
        Connection connection = null;
        JSONObject result = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("select COMPANY_USER_DETAIL from USER_COMPANIES_DETAILS where USER_ID = ? and  COMPANY_ID = ?");
            ps.setInt(1, getInstance().getUserId());
            ps.setInt(2, getInstance().getSelectedCompanyId());
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                String s = convertBlobIntoString(resultSet.getBlob("COMPANY_USER_DETAIL"));
                result = (JSONObject) new JSONParser().parse(s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Same upsert pattern as insertOrUpdateUserTable, keyed by USER_ID and the selected company
     * id. selectedCompanyUserDetails must be non-null, because it is serialised before the try
     * block.
     */
    public boolean insertOrUpdateSelectUserCompanyDetailTable() {
        boolean status = false;
        Connection connection = null;
        byte[] selectedCompanyUserDetails = getInstance().selectedCompanyUserDetails.toString().getBytes(Charsets.UTF_8);
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement("select user_id as cnt from USER_COMPANIES_DETAILS where USER_ID = ? and  COMPANY_ID = ?");
            ps.setInt(1, getInstance().getUserId());
            ps.setInt(2, getInstance().getSelectedCompanyId());
            ResultSet resultSet = ps.executeQuery();
            String sql;
            if (resultSet.next()) {
                resultSet.close();
                sql = "update USER_COMPANIES_DETAILS  set COMPANY_USER_DETAIL = ?  where USER_ID = ? and  COMPANY_ID = ?";
                ps = connection.prepareStatement(sql);
                ps.setBytes(1, selectedCompanyUserDetails);
                ps.setInt(2, getInstance().getUserId());
                ps.setInt(3, getInstance().getSelectedCompanyId());
                ps.execute();
                status = true;
            } else {
                resultSet.close();
                sql = "insert into USER_COMPANIES_DETAILS (USER_ID,COMPANY_ID, COMPANY_USER_DETAIL) values (?,?,?)";
                ps = connection.prepareStatement(sql);
                ps.setInt(1, getInstance().userId);
                ps.setInt(2, getInstance().getSelectedCompanyId());
                ps.setBytes(3, selectedCompanyUserDetails);
                ps.execute();
                status = true;
            }
            ps.close();
        } catch (Exception ex) {
            status = false;
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return status;
        }
    }

    /**
     * Binds every parameter as a string in order; e.g. {key, "15"} fills the first and second
     * placeholders. Returns the affected row count, or 0 if an exception occurs.
     */
    public int executeUpdate(String sql, String[] parms) {
        int result = 0;
        Connection connection = null;
        try {
            connection = DBCache.getConnection();
            PreparedStatement ps = connection.prepareStatement(sql);
            for (int i = 0; i < parms.length; i++) {
                ps.setString(i + 1, parms[i]);
            }
            result = ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Null-tolerant size that reads the field directly, without the database fallback of
     * getUserCompanies.
     */
    public int getUserCompaniesSize() {
        if (userCompanies == null) {
            return 0;
        }
        return userCompanies.size();
    }

    /*
     *
     * Copies the selected company's settings into the static settings holders
     *
     * */
    public void loadCompanySetting() {
        // Keys read through Integer.parseInt or toString without a containsKey check must be
        // present. A missing one throws NullPointerException and a non-numeric one
        // NumberFormatException, after the earlier settings have already been copied. Keys read
        // with String.valueOf become the text "null" when absent.
        if (getInstance().getSelectedCompanyUserDetails() == null) {
            return;
        }

        CompanySettings.timeTracking = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("time_tracking"));
        CompanySettings.captureScreen = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("capture_screen"));
        CompanySettings.captureScreenDuration = Integer.parseInt(getInstance().getSelectedCompanyUserDetails().get("screen_capture_duration").toString());
        System.out.println("screen_capture_duration 123   => " + CompanySettings.captureScreenDuration + "from server " + Integer.parseInt(getInstance().getSelectedCompanyUserDetails().get("screen_capture_duration").toString()));
        CompanySettings.captureScreenLimit = Integer.parseInt(getInstance().getSelectedCompanyUserDetails().get("screen_capture_limit").toString());
        CompanySettings.captureScreenImageQuality = getInstance().getSelectedCompanyUserDetails().get("screen_capture_image_size").toString();
        CompanySettings.idleTimeTracking = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("idle_time"));
        CompanySettings.idleTimeThreshold = Integer.parseInt(getInstance().getSelectedCompanyUserDetails().get("idle_time_threshold").toString());
        CompanySettings.webAppTracking = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("web_app_tracking"));
        CompanySettings.defaultApprovalIdleTime = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("idle_time_approval"));
        CompanySettings.dateFormat = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("date_format"));
        CompanySettings.weekDays = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("weekdays"));
        CompanySettings.timeZoneId = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("timezone_id"));
        CompanySettings.timeFormat = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("time_format"));
        CompanySettings.userTimeSheetLimit = Integer.parseInt(getInstance().getSelectedCompanyUserDetails().get("user_time_sheet_limit").toString());
        // Optional keys leave the previous static value in place when absent, so a company without
        // them keeps the value applied for the previous company.
        if (getInstance().getSelectedCompanyUserDetails().containsKey("video_speed_rate")) {
            CompanySettings.videoRecordingSpeedX = getInstance().getSelectedCompanyUserDetails().get("video_speed_rate").toString();
        }
        if (getInstance().getSelectedCompanyUserDetails().containsKey("is_screen_recoding_enabled")) {
            CompanySettings.isScreenRecordingEnabled = getInstance().getSelectedCompanyUserDetails().get("is_screen_recoding_enabled").toString();
        }
        if (getInstance().getSelectedCompanyUserDetails().containsKey("is_attendance_enabled")) {
            CompanySettings.attendanceAccess = Integer.parseInt(getInstance().getSelectedCompanyUserDetails().get("is_attendance_enabled").toString());
        }
        // Load Mouse Jiggler settings from company details
        if (getInstance().getSelectedCompanyUserDetails().containsKey("is_mouse_jiggler_enabled")) {
            try {
                CompanySettings.isMouseJigglerEnabled = Integer.parseInt(getInstance().getSelectedCompanyUserDetails().get("is_mouse_jiggler_enabled").toString());
            } catch (Exception e) {
                // Non-integer value: fall back to 2
                CompanySettings.isMouseJigglerEnabled = 2;
            }
        }
        // Both helpers accept two spellings of their key and fall back to defaults; see their
        // comments for the values.
        CompanySettings.mouseJigglerAlertInterval = parseMouseJigglerInterval(getInstance().getSelectedCompanyUserDetails());
        CompanySettings.mouseJigglerAlertThreshold = parseMouseJigglerAlertThreshold(getInstance().getSelectedCompanyUserDetails());

        LGR.info("Loaded Mouse Jiggler settings from company details: is_mouse_jiggler_enabled=" + CompanySettings.isMouseJigglerEnabled +
                ", interval=" + CompanySettings.mouseJigglerAlertInterval + " mins, threshold=" + CompanySettings.mouseJigglerAlertThreshold);

        // "None" in any letter case means no limit and maps to 0 hours. Otherwise the value must
        // parse as an integer, e.g. "8" gives 8.
        if (getInstance().getSelectedCompanyUserDetails().get("idle_time_limit").toString().equalsIgnoreCase("None")) {
            CompanySettings.idleTimeLimitHours = 0;
        } else {
            CompanySettings.idleTimeLimitHours = Integer.parseInt(String.valueOf(getInstance().getSelectedCompanyUserDetails().get("idle_time_limit")));
        }
        CompanySettings.localDataStorageLimit = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("local_data_storage_limit"));

        // A missing, empty or "none" value becomes "00:00:00"; anything else is copied as text,
        // e.g. "00:15:00".
        if (getInstance().getSelectedCompanyUserDetails().get("attendance_relaxation_time") != null && !getInstance().getSelectedCompanyUserDetails().get("attendance_relaxation_time").toString().isEmpty() && !getInstance().getSelectedCompanyUserDetails().get("attendance_relaxation_time").toString().toLowerCase().equals("none")) {
            CompanySettings.attendanceRelaxationTime = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("attendance_relaxation_time"));

        } else {
            CompanySettings.attendanceRelaxationTime = "00:00:00";
        }
        if (getInstance().getSelectedCompanyUserDetails().containsKey("platform_access")) {
            CompanySettings.platformAccess = getInstance().getSelectedCompanyUserDetails().get("platform_access").toString();
        }


        // These calls must come after the CompanySettings fields above are set, because they read
        // the zone and formats from those fields.
        TimeZoneUtils.getInstance().setLocalTimeZone(CompanySettings.timeZoneId);
        TimeZoneUtils.getInstance().setServerDateFormat(CompanySettings.dateFormat);
        TimeZoneUtils.getInstance().setServerTimeFormat(CompanySettings.timeFormat);


        PlanAndPackage.projectEnable = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("project_enable"));
        PlanAndPackage.courseEnable = String.valueOf(getInstance().getSelectedCompanyUserDetails().get("course_enable"));
        // The company's idle threshold is also used as the app-wide default idle time.
        AppData.DEFAULT_IDLE_TIME = CompanySettings.idleTimeThreshold;
    }

    // Helper to get and validate interval
    public static int parseMouseJigglerInterval(JSONObject obj) {
        if (obj != null) {
            // Tries the lower-case key first, then the capitalised spelling. For example " 15 "
            // trims to 15, while "0", "-5" or "abc" all give the default 30.
            Object val = obj.get("mouse_jiggler_alert_interval");
            if (val == null) val = obj.get("mouse_jiggler_alert_Interval");
            if (val != null) {
                try {
                    int parsed = Integer.parseInt(val.toString().trim());
                    return (parsed > 0) ? parsed : 30; // keep default if <=0
                } catch (Exception e) {
                    // fallthrough to default
                }
            }
        }
        return 30;
    }

    /**
     * Works like the interval parser but tries the capitalised key first. The default 4 applies
     * for null input, absent keys, non-integers and values of zero or less; e.g. "6" gives 6 and
     * "0" gives 4.
     */
    public static int parseMouseJigglerAlertThreshold(JSONObject obj) {
        if (obj != null) {
            Object val = obj.get("mouse_jiggler_alert_Threshold");
            if (val == null) val = obj.get("mouse_jiggler_alert_threshold");
            if (val != null) {
                try {
                    int parsed = Integer.parseInt(val.toString().trim());
                    return (parsed > 0) ? parsed : 4;
                } catch (Exception e) {
                    // fallthrough to default
                }
            }
        }
        return 4; // default threshold
    }

    /**
     * Throws NullPointerException if no company is selected or the company lacks company_initial.
     */
    public String getCompanyInitil() {
        return getSelectedUserCompany().get("company_initial").toString();
    }

    /**
     * Records the device serial under macAddress in the master detail, then rewrites the whole
     * USERS row.
     */
    public void changeMacAddressIntoLocalDb() {
        getInstance().getMasterUserDetail().put("macAddress", AppFunctions.getSerialNumber());
        insertOrUpdateUserTable();
    }


    /**
     * Downloads one company's logo from BASE_FILE_URL plus its logo path and stores the cached
     * file path under cache_logo_path in that same JSON object. A blank logo or a malformed URL
     * records an empty path, while other I/O errors are only logged and leave cache_logo_path as
     * it was. A missing logo key throws NullPointerException at isBlank. Files are named after the
     * company title, so two companies with the same title write the same file.
     */
    public static void downloadThisCompanyLogoOnly(JSONObject company) {
        String companyLogo = (String) company.get("logo");
        String filePath;
        filePath = AppPropertiesModel.getInstance().BASE_FILE_URL + companyLogo;
        LGR.debug("Logo Downloading Path:" + filePath);
        if (!companyLogo.isBlank()) {
            try {
                URL url = new URL(filePath);
                // The extension is taken from the URL text, e.g. ".../logo.png" gives "png", and
                // it also selects the ImageIO writer used when saving.
                String ext = FilenameUtils.getExtension(url.toExternalForm());
                BufferedImage logoImage = ImageIO.read(url);
                company.put("cache_logo_path", UserModel.saveImageInLocalFolder(logoImage, ext, (String) company.get("title")));
            } catch (MalformedURLException e) {
                company.put("cache_logo_path", "");
                LGR.error("Company Logo image: " + e.getMessage());
            } catch (IOException e) {
                LGR.error("Error in Company Logo image downloading: " + e.getMessage());
            }
        } else {
            company.put("cache_logo_path", "");
        }

    }

    /**
     * Applies the same download steps as downloadThisCompanyLogoOnly to every company in the
     * array, changing the objects in place so the paths are included when the array is serialised
     * into USERS.
     */
    public static void downloadCompanyImagesLogo(JSONArray userCompanies) {
        for (Object userCompany : userCompanies) {
            JSONObject company = (JSONObject) userCompany;
            String companyLogo = (String) company.get("logo");
            String filePath;
            filePath = AppPropertiesModel.getInstance().BASE_FILE_URL + companyLogo;
            LGR.debug("Logo Downloading Path:" + filePath);
            if (!companyLogo.isBlank()) {
                try {
                    URL url = new URL(filePath);
                    String ext = FilenameUtils.getExtension(url.toExternalForm());
                    BufferedImage logoImage = ImageIO.read(url);
                    company.put("cache_logo_path", UserModel.saveImageInLocalFolder(logoImage, ext, (String) company.get("title")));

                } catch (MalformedURLException e) {
                    company.put("cache_logo_path", "");
                    LGR.error("Company Logo image: " + e.getMessage());

                } catch (IOException e) {
                    LGR.error("logo_path_error: " + e.getMessage());
                }
            } else {
                company.put("cache_logo_path", "");
            }
        }
    }

    /**
     * Uses the image field of the master detail. The cached file is named ProfilePic_ followed by
     * the user id, e.g. ProfilePic_15.png.
     */
    public static void downloadProfileImage() {
        JSONObject user_Details = null;
        user_Details = UserModel.getInstance().getMasterUserDetail();
        String cache_profile_path;
        String profileUrl = (String) user_Details.get("image");
        if (!profileUrl.isBlank()) {
            String filePath = AppPropertiesModel.getInstance().BASE_FILE_URL + profileUrl;
            cache_profile_path = null;
            LGR.debug("Profile Image Downloading Path:" + filePath);
            try {
                URL url = new URL(filePath);
                String ext = FilenameUtils.getExtension(url.toExternalForm());
                BufferedImage profilePic = ImageIO.read(url);
                cache_profile_path = UserModel.saveImageInLocalFolder(profilePic, ext, "ProfilePic_" + UserModel.getInstance().getUserId());
                UserModel.getInstance().getMasterUserDetail().put("cache_profile_path", cache_profile_path);
                LGR.info("**** -> " + user_Details.toJSONString());
            } catch (IOException e) {
                LGR.error("Cache_profile_path: " + e.getMessage());
            }
        } else {
            UserModel.getInstance().getMasterUserDetail().put("cache_profile_path", "");
        }

    }

    /**
     * Writes the image under CACHE_IMAGE_PATH as title.ext and returns its absolute path. It
     * returns "" for a null image and null if writing throws, and callers store that result as-is.
     * mkdir creates only the last directory level.
     */
    private static String saveImageInLocalFolder(BufferedImage logoImage, String ext, String title) {
        if (logoImage == null) {
            return "";
        }
        File cacheImagesDir = new File(AppPropertiesModel.getInstance().CACHE_IMAGE_PATH);
        if (!cacheImagesDir.exists()) {
            cacheImagesDir.mkdir();
            System.out.println("## Image cache created");
        } else {
            System.out.println("## Image cache exists");
        }
        BufferedImage bImage = null;
        try {
            File outputfile = new File(AppPropertiesModel.getInstance().CACHE_IMAGE_PATH + File.separator + title + "." + ext);
            bImage = logoImage;
            if (bImage == null) {
                bImage = null;
                System.gc();
                return "";
            }
            try {
                ImageIO.write(bImage, ext, outputfile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return outputfile.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            bImage = null;
            System.gc();

        }
    }


    /**
     * Builds a model from the current USERS row and parses both JSON columns; malformed JSON
     * throws RuntimeException. As a side effect it overwrites the static TTHApi.AUTH_KEY with the
     * row's key. selectedUserCompany starts null, so callers pick a company afterwards.
     */
    private static UserModel resultSetToToModel(ResultSet resultSet) throws SQLException {
        String masterUserDetails = convertBlobIntoString(resultSet.getBlob("master_user_detail"));
        String userCompanies = convertBlobIntoString(resultSet.getBlob("user_companies"));
        JSONParser jsonParser = new JSONParser();
        JSONObject masterUserDetailsJSonObj = null;
        JSONArray userCompaniesJSonObj = null;
        try {
            masterUserDetailsJSonObj = (masterUserDetails == null) ? null : (JSONObject) jsonParser.parse(masterUserDetails);
            userCompaniesJSonObj = (masterUserDetails == null) ? null : (JSONArray) jsonParser.parse(userCompanies);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        UserModel userModel = new UserModel(resultSet.getInt("user_Id"), resultSet.getString("user_hash"), resultSet.getString("username"), resultSet.getString("password"),
                masterUserDetailsJSonObj, null, userCompaniesJSonObj,
                resultSet.getBoolean("is_keep_me_login_selected"), resultSet.getInt("keep_me_login_company_Id")
        );
        TTHApi.AUTH_KEY = resultSet.getString("user_auth_key");
        return userModel;
    }

    /**
     * Reads the blob into one array sized from blob.length() cast to int and decodes it as UTF-8.
     * A null blob yields null, and read errors are wrapped in RuntimeException.
     */
    public static String convertBlobIntoString(Blob blob) {
        String result = null;
        if (blob != null) {
            try (InputStream inputStream = blob.getBinaryStream()) {
                byte[] bytes = new byte[(int) blob.length()];
                inputStream.read(bytes);
                result = new String(bytes, StandardCharsets.UTF_8);
            } catch (IOException | SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Updates only the key column for this object's userId, not the getInstance() user's. The id
     * is passed as text through executeUpdate, and the static TTHApi.AUTH_KEY is not changed here.
     */
    public void updateAuthKeyInLocalDB(String authKey) {
        String[] param = {authKey, String.valueOf(userId)};
        executeUpdate("Update Users set user_auth_key=? where user_id=?", param);
    }
}
