/*
 * Blocking HTTP calls whose answer is a JSON object. A request that fails, or whose body is not a
 * JSON object, gives null; a JSON error body is returned like any other.
 */
package com.soldevel.passport.xdsdk;

import com.soldevel.passport.xdsdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHelper {
    /**
     * The limit applies separately to connecting and to each read, so one request can run longer
     * than 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A null body makes request skip the POST setup, and HttpURLConnection then sends a GET.
     */
    public static JSONObject get(String url) {
        return request(url, null, null);
    }

    /** Posts a form body, such as "a=1&b=2". */
    public static JSONObject post(String url, String params) {
        // The params must already be URL-encoded and must not be null, since getBytes on null
        // throws before any request is made.
        return request(url, "application/x-www-form-urlencoded", params.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null array sends a GET, because request treats a null body as no body; an empty array
     * sends a POST with an empty body.
     */
    public static JSONObject postByte(String url, byte[] bytes) {
        return request(url, "application/octet-stream", bytes);
    }

    /**
     * The contentType is used only when body is non-null.
     */
    private static JSONObject request(String url, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // Status codes from 400 up are read from the error stream, so a JSON error body such
            // as {"ret":404} still parses; getErrorStream may give null when there is no body, and
            // the method then returns null.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream is = in) {
                // The whole body is read into memory with no size limit.
                is.transferTo(buf);
            }
            // The body is always decoded as UTF-8; a JSON array or plain text throws JSONException
            // and gives null.
            return new JSONObject(buf.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            LogUtil.e("HttpHelper", url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                // This runs on every path, including the early null return.
                conn.disconnect();
            }
        }
    }
}
