/*
 * Each Logger carries one tag and funnels every level into log(). log() drops verbose and debug
 * lines unless enable() or file logging is on, prints to logcat, and appends to a log file while
 * file logging is on. The switches are static, so enable() and enableLogToFile() change every
 * Logger at once. File writes are synchronized and need ThinkApplication's context to be set.
 */
package com.welvelix.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A tagged wrapper around android.util.Log. Verbose and debug lines are written only after
 * {@link #enable()}; every line can also be copied to a log file.
 */
public class Logger {

    public static final String LOG_FILE_NAME = "think_log.txt";

    /** Set by {@link #enable()}: debug output is on. */
    public static boolean DEBUG = false;
    /** Set by {@link #enable()}: verbose and debug lines are written. */
    public static boolean LOG_ENABLED = false;

    private static boolean logToFile = false;

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void enable() {
        DEBUG = true;
        LOG_ENABLED = true;
    }

    public static void enableLogToFile() {
        logToFile = true;
    }

    public static void disableLogToFile() {
        logToFile = false;
    }

    /** Marks in the log that a screen went to the background. */
    public static void onPause(String name) {
        new Logger(name).debug("onPause");
    }

    public void verbose(String msg) {
        log(Log.VERBOSE, msg, null);
    }

    public void debug(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public void info(String msg) {
        log(Log.INFO, msg, null);
    }

    public void i(String msg) {
        info(msg);
    }

    public void notice(String msg) {
        info(msg);
    }

    public void warn(String msg) {
        log(Log.WARN, msg, null);
    }

    public void warning(String msg) {
        warn(msg);
    }

    public void error(String msg) {
        log(Log.ERROR, msg, null);
    }

    public void severe(String msg) {
        error(msg);
    }

    public void e(String msg) {
        error(msg);
    }

    public void logException(Exception e) {
        // An exception without a message logs the text "null", followed by the stack trace.
        log(Log.ERROR, String.valueOf(e.getMessage()), e);
    }

    private void log(int level, String msg, Throwable t) {
        // Log levels rise from VERBOSE (2) to ERROR (6), so a level below INFO means verbose or
        // debug; info, warn and error lines always pass.
        if (level < Log.INFO && !LOG_ENABLED && !logToFile) {
            return;
        }
        // The stack trace goes after the message, on its own line.
        String line = t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t);
        Log.println(level, tag, line);
        if (logToFile) {
            writeToFile(tag, level, line);
        }
    }

    private static synchronized void writeToFile(String tag, int level, String line) {
        Context context = ThinkApplication.getAppContext();
        // Falls back to internal storage when external storage is not available.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The writer opens in append mode, so lines accumulate across calls and across runs.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, LOG_FILE_NAME), true))) {
            // The level picks its letter from VDIWEA by its offset from VERBOSE: ERROR (6) minus
            // VERBOSE (2) is 4, which gives E.
            out.println(time + " " + "VDIWEA".charAt(level - Log.VERBOSE) + "/" + tag + ": " + line);
        } catch (IOException ex) {
            Log.e(tag, "Cannot write the log file", ex);
        }
    }
}
