/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the body as text, or null when
 * the status isn't 200 or an IOException occurs. All three public entry points go through request;
 * fzjhRequest first copies the headers and adds the web-time header from the volatile
 * sFzjhLocalWebTime, which the caller sets beforehand. A call can block for the 15 s connect
 * timeout plus the 15 s read timeout, so it belongs off the main thread.
 */
package com.dorrira.app.fzjh.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final int TIMEOUT = 15000;
    /** Header that carries sFzjhLocalWebTime on fzjhRequest. */
    public static final String HEADER_WEB_TIME = "X-Fzjh-Web-Time";

    /** The native web time (JniNative.getWebTime), set by the caller just before fzjhRequest. */
    public static volatile double sFzjhLocalWebTime;

    public static class HttpResult {
        public String content;
    }

    public static HttpResult uuidRequest(String url, String method, Map<String, String> headers, String charset, String body) {
        return request(url, method, headers, charset, body);
    }

    public static HttpResult updateRequest(String url, String method, Map<String, String> headers, String charset, String body) {
        return request(url, method, headers, charset, body);
    }

    /** A request of the game's own, stamped with sFzjhLocalWebTime. */
    public static HttpResult fzjhRequest(String url, String method, Map<String, String> headers, String charset, String body) {
        // The map is copied so the caller's map stays unchanged and a null map still gets the
        // header; a header of the same name already present is overwritten.
        Map<String, String> stamped = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
        // String.valueOf on a double gives forms such as "1234.5", or scientific notation such as
        // "1.7E9" for values of ten million and above.
        stamped.put(HEADER_WEB_TIME, String.valueOf(sFzjhLocalWebTime));
        return request(url, method, stamped, charset, body);
    }

    /** The response body, or null when the server can't be reached or does not answer 200. */
    private static HttpResult request(String url, String method, Map<String, String> headers, String charset, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only POST sends a body; a null body is sent as zero bytes, encoded in the given
            // charset.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write((body == null ? "" : body).getBytes(charset));
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status other than 200, even another 2xx code such as 204, counts as failure and
            // yields null.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, url + " answered " + code);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream; the bytes are decoded only after all are
            // collected, so a multi-byte character split across two buffers is not broken.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            HttpResult result = new HttpResult();
            result.content = bytes.toString(charset);
            return result;
        } catch (IOException e) {
            Log.e(TAG, url + ": " + e.getMessage(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
