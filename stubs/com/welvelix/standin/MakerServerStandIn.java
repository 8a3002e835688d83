// Stands in for the maker's server (feedback, error reports and the new-version check), which
// can't be had. A plain Java HTTP server on this machine: it keeps every feedback and report it
// receives and answers the version check from the version information it is given.
package com.welvelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * POST /feedback and POST /report take form fields and store them; GET /version answers
 * "version_code=N" and "version_name=X" lines from the version set by setVersion or
 * loadVersion, and 404 while none was given. Point the app at it with the system property
 * "privatespace.server.url" = getUrl().
 */
public class MakerServerStandIn {
    private final HttpServer server;
    private final List<Map<String, String>> feedbacks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile String versionCode;
    private volatile String versionName;

    /** A server on this machine's loopback address; port 0 takes any free port. */
    public MakerServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feedback", exchange -> store(exchange, feedbacks));
        server.createContext("/report", exchange -> store(exchange, reports));
        server.createContext("/version", this::answerVersion);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public void setVersion(long code, String name) {
        versionCode = String.valueOf(code);
        versionName = name;
    }

    /** Reads version_code and version_name from a properties file. */
    public void loadVersion(File file) throws IOException {
        Properties props = new Properties();
        try (Reader in = new FileReader(file)) {
            props.load(in);
        }
        setVersion(Long.parseLong(props.getProperty("version_code").trim()), props.getProperty("version_name", "").trim());
    }

    public List<Map<String, String>> getFeedbacks() {
        return new ArrayList<Map<String, String>>(feedbacks);
    }

    public List<Map<String, String>> getReports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    private void store(HttpExchange exchange, List<Map<String, String>> into) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, HttpURLConnection.HTTP_BAD_METHOD, "POST only");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : readBody(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        into.add(fields);
        System.out.println("stand-in received " + exchange.getRequestURI().getPath() + ": " + fields);
        reply(exchange, HttpURLConnection.HTTP_OK, "OK");
    }

    private void answerVersion(HttpExchange exchange) throws IOException {
        if (versionCode == null) {
            reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "no version information");
        } else {
            reply(exchange, HttpURLConnection.HTTP_OK, "version_code=" + versionCode + "\nversion_name=" + versionName + "\n");
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in: args are the port (default 8086) and an optional version properties file. */
    public static void main(String[] args) throws IOException {
        MakerServerStandIn standIn = new MakerServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        if (args.length > 1) {
            standIn.loadVersion(new File(args[1]));
        }
        standIn.start();
        System.out.println("maker server stand-in on " + standIn.getUrl());
    }
}
