/*
 * Captures the device log into a file by running logcat as a child process. start wipes and
 * recreates the log directory, then launches logcat to write to logFilePath. stop destroys that
 * process. start and stop are synchronized on the instance.
 */
package com.welvelix.privatespace.service;

import android.util.Log;

import com.welvelix.common.FileDeleter;
import com.welvelix.privatespace.AnalyticsKeys;

import java.io.IOException;

public class LogCollector {

	public static String LOG_FILE_NAME = "ps_debug.log";
	protected static String logDir = AnalyticsKeys.LOG_DIR;
	public static String logFilePath = logDir + "/"	+ LOG_FILE_NAME;

	private Process logcatProcess;

	public synchronized boolean start() {
		boolean isSuccess = false;
		Log.d("LogCollector", "Start collect log");
		// Deleting the directory first means each start begins with an empty file and any earlier
		// capture is lost.
		FileDeleter.deleteDir(logDir);
		new java.io.File(logDir).mkdirs();
		try {
			// Runtime.exec with a single string splits the command on whitespace, so logFilePath
			// must not contain spaces.
			logcatProcess = Runtime.getRuntime().exec(
					"logcat -v time -f " + logFilePath);
			isSuccess = true;
		} catch (IOException e) {
			Log.d("LogCollector", "run logcat with io exception");
		} catch (Exception e) {
			Log.d("LogCollector", "run logcat with exception");
		}
		return isSuccess;
	}

	public boolean isRunning() {
		// Reports true from a successful start until stop. It does not notice if logcat
		// exits on its own.
		return logcatProcess != null;
	}

	public synchronized void stop() {
		Log.d("LogCollector", "Stop collect log");
		if (logcatProcess != null) {
			logcatProcess.destroy();
			// Clearing the field makes isRunning report false and lets a later start launch a new
			// process.
			logcatProcess = null;
		}
	}
}
