/*
 * Performs a single HTTPS GET. The parameters are appended to the base URL as a query string,
 * headers added through addHeader are set on the connection, and the whole response body is read
 * as UTF-8 text into an HttpResponse together with the status code. The connection is cast to
 * HttpsURLConnection, so the URL must use https. Headers must be added before execute is called.
 */
package net.jalvovia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.AppLogger;

public class HttpGetRequest {

    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;

    public HttpGetRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap<>();
    }

    private String buildQuery(Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String,String>> iterator = params.entrySet().iterator();
        // An empty parameter map yields an empty query, and appendQuery then returns the URL
        // unchanged.
        if (!iterator.hasNext()) {
            return "";
        }
        Map.Entry<String,String> entry = iterator.next();
        String marker = "";
        for (;;) {
            // A null value becomes an empty one: for {a=1, b=null} the loop builds a=1&b=.
            String valueAsString = entry.getValue() != null ? entry.getValue() : "";
            stringBuilder.append(marker).append(entry.getKey()).append("=").append(valueAsString);
            if (iterator.hasNext()) {
                entry = iterator.next();
                marker = "&";
            } else {
                return stringBuilder.toString();
            }
        }
    }

    private String appendQuery(String url, Map<String, String> params) {
        String query = buildQuery(params);
        if (query.isEmpty()) {
            return url;
        }

        // If the URL already has a query, join with & unless it already ends in one; for example,
        // x?a=1 plus b=2 gives x?a=1&b=2.
        if (url.contains("?")) {
            query = (url.endsWith("&") ? "" : "&") + query;
        } else {
            query = "?" + query;
        }
        return url + query;
    }

    private String readStream(InputStream is) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        char[] rawBuffer = new char[8192];
        StringBuilder buffer = new StringBuilder();
        for (;;) {
            int readSize = reader.read(rawBuffer);
            if (readSize == -1) {
                break;
            }
            // Only the chars actually read are appended, since the last read may fill only part of
            // the buffer.
            buffer.append(rawBuffer, 0, readSize);
        }
        return buffer.toString();
    }

    public HttpResponse execute() throws IOException {
        InputStream is = null;
        String payload = null;
        int statusCode = 0;
        HttpsURLConnection connection = null;

        try {
            String fullUrl = appendQuery(url, params);
            AppLogger.getInstance().i("GET Request URL: " + fullUrl);

            URL location = new URL(fullUrl);
            connection = (HttpsURLConnection) location.openConnection();
            connection.setReadTimeout(10 * 1000);
            connection.setConnectTimeout(10 * 1000);  // milliseconds

            connection.setRequestMethod("GET");  // optional default is GET

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            connection.connect();
            // For a status of 400 or above, getInputStream throws an IOException, so execute
            // throws rather than returning an HttpResponse.
            statusCode = connection.getResponseCode();

            is = connection.getInputStream();
            if (is != null) {
                payload = readStream(is);
            }
        } finally {
            // The stream is closed and the connection disconnected even when reading throws, and
            // the exception still propagates after this cleanup.
            if (is != null) {
                is.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return new HttpResponse(statusCode, payload);
    }

    public HttpGetRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }
}
