/*
 * Sends JSON POST requests to the configured server and returns the response body as a string, or
 * a small JSON error string when the server cannot be reached. Three of the four request methods
 * first call pingInternet, a GET to the health-check path, and return responseCode 05 when it
 * reports false and 01 when it throws. The static fields hold the logged-in session, and token is
 * shared by every method. The authenticated variants send it as a Bearer header and, on a 401,
 * refresh it through ApiExpiryTokenService or fall back to relogin, then call themselves again.
 * Bodies are read line by line, with the platform line separator appended after each line.
 */
package com.valleRen.apis;

import com.valleRen.controllers.main_controllers.LoginController;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.UserModel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class HttpClient {

    private static Logger LGR =  Logger.getLogger(HttpClient.class);
    public static String email;
    public static String password;
    public static String userName;
    public static String userStatus;
    public static String serialNumber;
    public static String syncFrequency;
    /**
     * Shared bearer token, read and replaced by the request methods and by relogin; a null or
     * empty value means no Authorization header is sent.
     */
    public static String token;
    public static byte[] userProfilePic = null;
    public static long companyId;
    public static String company_initial;
    /**
     * Connect timeout in milliseconds, set in pingInternet, the two-argument post and the
     * live-dashboard post; no read timeout is set anywhere.
     */
    private static int TIME_OUT = 2000;
    public  static int  count=0;

    /**
     * Appends queryParams to the URL and sends no Authorization header. The status code is not
     * checked: an error status makes getInputStream throw, that is only logged, and the method
     * returns whatever was read, possibly an empty string.
     */
    public static String httpPostClient(String targetURL, String urlParameters, List<NameValuePair> queryParams) throws IOException {
        StringBuilder content = new StringBuilder();
        DataOutputStream wr = null;
        BufferedReader in = null;
        HttpURLConnection con = null;
        try {
            try {
                if (!pingInternet()) {
                    return "{\"responseCode\":\"05\",\"responseDescription\":\"No internet Access\"}";
                }
            } catch (IOException e1) {
            	LGR.warn("Exception Message"+e1.getMessage(),e1);
                return "{\"responseCode\":\"01\",\"responseDescription\":\"No access to server\"}";
            }
            URL url = new URL(AppPropertiesModel.getInstance().BASE_URL + targetURL);
            try {
                URIBuilder uriBuilder = new URIBuilder(url.toURI());
                uriBuilder.addParameters(queryParams);
                url = (uriBuilder.build().toURL());
            } catch (URISyntaxException ex) {
                java.util.logging.Logger.getLogger(HttpClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            LGR.info("URL: " + url.toString());
            LGR.info("Request Body: " + urlParameters);

            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("cache-control", "no-cache");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // A failed write is only logged; the method still goes on to read a response.
            try {
                wr = new DataOutputStream(con.getOutputStream());
                wr.write(postData);
            } catch (Exception ex) {
                LGR.error("# Exception Message #" + ex.getMessage());
                ex.printStackTrace();
            }
            try {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    content.append(line);
                    content.append(System.lineSeparator());
                }
                LGR.info("Response Body: " + content);
            } catch (IOException ex) {
            	LGR.warn("Exception Message"+ex.getMessage(),ex);
                ex.printStackTrace();
            }
        } catch (Exception e) {
        	LGR.error("Exception Message"+e.getMessage(),e);
            e.printStackTrace();
            return "{\"responseCode\":\"01\",\"responseDescription\":\"No access to server\"}";
        } finally {
            // Runs on every path, including the early returns near the top, which is why each
            // resource is checked for null before it is released.
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (wr != null) {
                    wr.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                LGR.error("## EXCEPTION ## " + e.getMessage());
                e.printStackTrace();
            }
        }
        return content.toString();
    }

    /**
     * Authenticated variant: the shared token is sent on every path except LOGIN_URL. That
     * exclusion lets relogin call this method without recursing into relogin again. When no token
     * exists, relogin stores a fresh one before the request is written, but this connection's
     * headers are already set without it.
     */
    public static String httpPostClient(String targetURL, String urlParameters) throws IOException {
        try {
            if (!pingInternet()) {
                return "{\"responseCode\":\"05\",\"responseDescription\":\"No internet Access\"}";
            }
        } catch (Exception e1) {
        	LGR.warn("Exception Message"+e1.getMessage(),e1);
            return "{\"responseCode\":\"01\",\"responseDescription\":\"No access to server\"}";
        }
        StringBuilder content = new StringBuilder();
        BufferedReader in = null;
        DataOutputStream wr = null;
        HttpURLConnection con = null;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        try {
            LGR.info("## START TIME ##" + dtf.format(now));
            URL url = new URL(AppPropertiesModel.getInstance().BASE_URL + targetURL);
            LGR.info("URL: " + url);
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("cache-control", "no-cache");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty() && !AppPropertiesModel.getInstance().LOGIN_URL.equalsIgnoreCase(targetURL)) {
                con.setRequestProperty("Authorization", "Bearer " + token);

            } else if(!AppPropertiesModel.getInstance().LOGIN_URL.equalsIgnoreCase(targetURL)){
                LGR.info("## INVALID TOKEN ##");
                // An exception from relogin reaches the outer catch, so the caller gets the
                // responseCode 01 string.
                relogin();
            }

            LGR.info("## START TIME DATA OUTPUT STREAM  ##" + dtf.format(now));
            con.setConnectTimeout(TIME_OUT);
            wr = new DataOutputStream(con.getOutputStream());
            wr.write(postData);
            // Only a 200 response has its body read; any other status except 401 ends with an
            // empty string.
            if (con.getResponseCode() == 200) {
                try {
                    in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        content.append(line);
                        content.append(System.lineSeparator());
                    }
                    LGR.info("## END TIME DATA OUTPUT STREAM  ##" + dtf.format(now));
                    LGR.info("## END TIME ##" + dtf.format(now));
                } catch (IOException ex) {
                	LGR.warn("Exception Message"+ex.getMessage(),ex);
                }
            } else if (con.getResponseCode() == 401) {
                // Each pass refreshes the token when the server is reachable, and falls back to
                // relogin if the refresh returns null. The loop repeats only while the server is
                // unreachable and the token is the empty string. Afterwards the whole request is
                // retried by a recursive call. Example: reachable server, refresh succeeds, one
                // pass with about 11 seconds of waiting, then the retry.
                do {
                    try {
                        if (pingInternet()) {
                            token = ApiExpiryTokenService.getRefreshToken(AppPropertiesModel.getInstance().REFRESH_TOKEN_URL, token);
                            LGR.info("## AUTHORIZED API TOKEN ##");

                            if (token == null) {
                                new LoginController();
                                relogin();
                            }
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        LGR.error("## EXCEPTION ## " + e.getMessage());
                        e.printStackTrace();
                    }
                    // This 10-second pause runs on every pass, after the 1-second pause when the
                    // ping succeeded.
                    Thread.sleep(10000);

                } while (!pingInternet() && token.equals(""));
                return httpPostClient(targetURL, urlParameters);
            }
        } catch (Exception e) {
        	LGR.error("Exception Message"+e.getMessage(),e);
            e.printStackTrace();
            return "{\"responseCode\":\"01\",\"responseDescription\":\"No access to server\"}";
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (wr != null) {
                    wr.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                LGR.error("## EXCEPTION ## " + e.getMessage());
                e.printStackTrace();
            }
        }
        return content.toString();
    }
    
    /**
     * Takes a full URL without the BASE_URL prefix, skips the ping and sends no Authorization
     * header. The 200 and 401 handling matches the two-argument post, and the retry calls this
     * same method.
     */
    public static String httpPostClientForLiveDashboard(String targetURL, String urlParameters) throws IOException {        
        StringBuilder content = new StringBuilder();
        BufferedReader in = null;
        DataOutputStream wr = null;
        HttpURLConnection con = null;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        try {
            LGR.info("## START TIME ##" + dtf.format(now));
            URL url = new URL(targetURL);
            LGR.info("URL: " + url);
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("cache-control", "no-cache");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");

            LGR.info("## START TIME DATA OUTPUT STREAM  ##" + dtf.format(now));
            con.setConnectTimeout(TIME_OUT);
            wr = new DataOutputStream(con.getOutputStream());
            wr.write(postData);
            if (con.getResponseCode() == 200) {
                try {
                    in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        content.append(line);
                        content.append(System.lineSeparator());
                    }
                    LGR.info("## END TIME DATA OUTPUT STREAM  ##" + dtf.format(now));
                    LGR.info("## END TIME ##" + dtf.format(now));
                } catch (IOException ex) {
                	LGR.warn("Exception Message"+ex.getMessage(),ex);
                }
            } else if (con.getResponseCode() == 401) {
                do {
                    try {
                        if (pingInternet()) {
                            token = ApiExpiryTokenService.getRefreshToken(AppPropertiesModel.getInstance().REFRESH_TOKEN_URL, token);
                            LGR.info("## AUTHORIZED API TOKEN ##");
                            if (token == null) {
                                new LoginController();
                                relogin();
                            }
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        LGR.error("## EXCEPTION ## " + e.getMessage());
                        e.printStackTrace();
                    }
                    
                    Thread.sleep(10000);

                } while (!pingInternet() && token.equals(""));
                return httpPostClientForLiveDashboard(targetURL, urlParameters);
            }
        } catch (Exception e) {
        	LGR.error("Exception Message"+e.getMessage(),e);
            e.printStackTrace();
            return "{\"responseCode\":\"01\",\"responseDescription\":\"No access to server\"}";
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (wr != null) {
                    wr.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                LGR.error("## EXCEPTION ## " + e.getMessage());
                e.printStackTrace();
            }
        }    
        return content.toString();
    }

    /**
     * Builds a login request from serialNumber (sent as macAddress), the user id (sent as email),
     * the stored password and the client version. It posts it through the two-argument post and
     * stores user.token from the reply. An error reply such as the responseCode 05 string has no
     * user object, so reading it throws; every failure is wrapped and rethrown.
     */
    private static void relogin() throws Exception {
        try {
            JSONObject request = new JSONObject();
            request.put("macAddress", HttpClient.serialNumber);
            request.put("email", UserModel.getInstance().getUserId());
            request.put("password", String.valueOf(HttpClient.password));
            request.put("clientAppVersion", AppPropertiesModel.getInstance().CLIENT_APP_VERSION);
            String url = AppPropertiesModel.getInstance().LOGIN_URL;
            LGR.info("## RELOGIN CALLED ##");
            String response = HttpClient.httpPostClient(url, request.toString());
            JSONObject responseObj = (JSONObject) JSONValue.parse(response);
            JSONObject userResponse = (JSONObject) responseObj.get("user");

            token = userResponse.get("token").toString();

        } catch (Exception ex) {
            throw new Exception(ex);
        }

    }

    /**
     * Posts to WEBSOCKET_BASE_URL plus the path and sends the token except to
     * WEBSOCKET_AUTHENTICATE. On a 401 it refreshes once and retries recursively only when the new
     * token is non-null and differs from the current one. A null or unchanged token falls through
     * and tries to read the error response.
     */
    public static String httpPostWebSocketClient(String targetURL, String urlParameters) throws InterruptedException, ParseException, IOException {
        try {
            if (!pingInternet()) {
                return "{\"responseCode\":\"05\",\"responseDescription\":\"No internet Access\"}";
            }
        } catch (IOException e1) {
        	LGR.warn("## Exception Message ##",e1);
            return "{\"responseCode\":\"01\",\"responseDescription\":\"No access to server\"}";
        }
        StringBuilder content = new StringBuilder();
        DataOutputStream wr = null;
        BufferedReader in = null;
        HttpURLConnection con = null;
        try {
            //here call web socket url
            URL url = new URL(AppPropertiesModel.getInstance().WEBSOCKET_BASE_URL + targetURL);
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("cache-control", "no-cache");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");

            if (token != null && !token.isEmpty() && !targetURL.equalsIgnoreCase(AppPropertiesModel.getInstance().WEBSOCKET_AUTHENTICATE)) {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            try {
                wr = new DataOutputStream(con.getOutputStream());
                wr.write(postData);
            } catch (Exception ex) {
            	LGR.error("## Exception Message ##" , ex);
            }
            if (con.getResponseCode() == 401 && !targetURL.equalsIgnoreCase(AppPropertiesModel.getInstance().WEBSOCKET_AUTHENTICATE)) {
                LGR.info("Request Unauthorized");
                String refreshedToken = ApiExpiryTokenService.getRefreshToken(AppPropertiesModel.getInstance().REFRESH_TOKEN_URL, token);
                if (refreshedToken != null && !refreshedToken.equals(token)) {
                    token = refreshedToken;
                    return httpPostWebSocketClient(targetURL, urlParameters);
                }
            }

            // The body is read whatever the status; for an error status getInputStream throws,
            // which is only logged, leaving an empty string.
            try {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    content.append(line);
                    content.append(System.lineSeparator());
                }
            } catch (IOException ex) {
            	LGR.warn("Exception Message" + ex.getMessage());
                ex.printStackTrace();
            }
        } catch (IOException e) {
            LGR.error("Exception Message" + e.getMessage());
            e.printStackTrace();
            return "{\"responseCode\":\"01\",\"responseDescription\":\"No access to server\"}";
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (wr != null) {
                    wr.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                LGR.error("## EXCEPTION ## " + e.getMessage());
                e.printStackTrace();
            }
        }

        return content.toString();
    }

    /**
     * Checks whether the server's health check endpoint is reachable.
     *
     * @return true if the health check response contains "200"
     */
    public static boolean pingInternet() throws IOException, InterruptedException, ParseException {

        // Any exception, including a connect timeout or an error status, returns false from the
        // catch, and the finally block still releases the connection.
        boolean reachable = false;
        BufferedReader in = null;
        HttpURLConnection con = null;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        try {
            LGR.info("## BEFORE API CALL PING INTERNET ##" + dtf.format(now));
            String url = AppPropertiesModel.getInstance().BASE_URL + AppPropertiesModel.getInstance().HEALTH_CHECK;
            URL myurl = new URL(url);
            con = (HttpURLConnection) myurl.openConnection();
            con.setRequestMethod("GET");
            // Only the connect phase is bounded by TIME_OUT; reading the body has no timeout set
            // here.
            con.setConnectTimeout(TIME_OUT);

            StringBuilder content = null;
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));

            content = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line);
                content.append(System.lineSeparator());
            }
            // A plain substring test: any body containing the characters 200 anywhere, such as
            // {"status":200}, counts as reachable.
            if (content.toString().contains("200")) {
                reachable = true;
            }
        } catch (Exception ex) {
            return reachable;
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                LGR.error("## EXCEPTION ## " + e.getMessage());
                e.printStackTrace();
            }
        }
        LGR.info("## END TIME PING INTERNET ##" + dtf.format(now));
        return reachable;
    }

}
