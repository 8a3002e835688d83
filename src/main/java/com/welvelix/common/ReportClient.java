/*
 * Sends form-encoded POSTs and plain GETs to one server, whose base address is read from a system
 * property on every request. A caller fills a Builder, hands it over with setReport, then calls
 * send. The Builder keeps its fields in the order they were first set, which is also their order
 * in the body. Every failure, including a missing report, an I/O error or a status other than 200,
 * comes back as false or null rather than as an exception.
 */
package com.welvelix.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks HTTP to the maker's server: reports and feedback are posted as form fields, the version
 * check is a GET. The server address is the system property "privatespace.server.url", by
 * default this machine.
 */
public class ReportClient {
    public static final String SERVER_URL_PROPERTY = "privatespace.server.url";
    public static final String DEFAULT_SERVER_URL = "http://localhost:8086";
    /**
     * Ten seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Shared by every send call until it is replaced; null until setReport is called.
     */
    private Builder report;

    public static class Builder {
        final Map<String, String> fields = new LinkedHashMap<String, String>();

        private Builder set(String key, String value) {
            // Null becomes the empty string because URLEncoder.encode does not take null; setting
            // a key again replaces its value but keeps its first position in the LinkedHashMap.
            fields.put(key, value == null ? "" : value);
            return this;
        }

        public Builder setProjectName(String projectName) {
            return set("project", projectName);
        }

        public Builder setVersion(String version) {
            return set("version", version);
        }

        public Builder setContent(String content) {
            return set("content", content);
        }

        public Builder setUserId(String userId) {
            return set("user_id", userId);
        }

        public Builder setUserName(String userName) {
            return set("user_name", userName);
        }

        public Builder setEmail(String email) {
            return set("email", email);
        }

        public Builder setCountry(String country) {
            return set("country", country);
        }

        public Builder setDeviceModel(String model) {
            return set("device_model", model);
        }

        public Builder setOsVersion(String osVersion) {
            return set("os_version", osVersion);
        }
    }

    public static String getServerUrl() {
        // Read on every call, so a property changed later applies to the next request; the path is
        // appended as is, so the value should end without a slash.
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    public void setReport(Builder report) {
        this.report = report;
    }

    /** Sends the report as an error report; true when the server took it. */
    public boolean send() {
        return send("/report");
    }

    /** Posts the report's fields to the given path of the server. */
    public boolean send(String path) {
        if (report == null) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : report.fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Example: content "a b&c" is encoded as content=a+b%26c, so spaces and ampersands
                // in values cannot break the field list.
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            conn = open(path);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, even another 2xx, counts as failure.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null) {
                // disconnect runs on every path and releases the connection.
                conn.disconnect();
            }
        }
    }

    /** GETs the path (with its query) and returns the answer's text, or null on any failure. */
    public static String get(String pathAndQuery) {
        HttpURLConnection conn = null;
        try {
            conn = open(pathAndQuery);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at the end of the stream; the whole body is buffered in
            // memory before it is decoded as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }
}
