/*
 * Trades an old bearer token for a new one by POSTing, with no body, to the base URL plus the
 * given path, with the old token in the Authorization header. The token field of the JSON reply is
 * returned. Any failure is logged and yields null, including a non-2xx status that makes
 * getInputStream throw. HttpClient treats a null result as a cue to log in again.
 */
package com.valleRen.apis;

import com.valleRen.models.AppPropertiesModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ApiExpiryTokenService {
    /**
     * Messages from this class go to HttpClient's logger category.
     */
    private static final Logger LGR =  Logger.getLogger(HttpClient.class);

    public static String getRefreshToken(String targetUrl,String oldToken) {
        try {

            URL url = new URL(AppPropertiesModel.getInstance().BASE_URL+targetUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + oldToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String output;
            StringBuffer response = new StringBuffer();
            while ((output = in.readLine()) != null) {
                response.append(output);
            }
            JSONParser parser = new JSONParser();
            JSONObject json = (JSONObject) parser.parse(String.valueOf(response));
            // String.valueOf turns a missing token key into the text "null" rather than a null
            // reference, so callers see a non-null string.
            String token = String.valueOf(json.get("token"));
            in.close();
            LGR.error(" ## Refresh Token Response ##");
            return token;
        } catch (Exception ex) {
            LGR.error("## Exception Message ##", ex);
            return null;
        }
    }
}
