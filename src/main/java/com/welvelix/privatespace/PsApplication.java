/*
 * Process-wide Application that sets up shared services once at startup and holds state that other
 * components reach through the static getInstance. onCreate records the instance and initialises
 * the tracker and an uncaught-exception reporter. It then enables logging and log collection
 * according to preferences, initialises the MMS components, reads the analytics flag and loads a
 * tag manager container. It also keeps session timestamps, foreground and mode flags, and
 * concurrent maps of start times, durations, timings and event tags that callers change in place.
 */
package com.welvelix.privatespace;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import com.android.mms.layout.LayoutManager;
import com.android.mms.util.MmsDownloadManager;
import com.android.mms.util.RateController;
import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.welvelix.common.Logger;
import com.welvelix.common.ThinkApplication;
import com.welvelix.common.Tracker;
import com.welvelix.common.ui.DialogTheme;
import com.welvelix.privatespace.service.LogCollector;
import com.welvelix.privatespacefree.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PsApplication extends ThinkApplication {
	private static final Logger LOG = new Logger(PsApplication.class.getSimpleName());

	/**
	 * Mode values stored through setMode; appMode starts at STATE_NONE.
	 */
	public static int STATE_NONE = 0;
	public static int STATE_UNKNOWN = -1;
	public static int STATE_FAILED = -2;
	
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static PsApplication instance = null;
	private TelephonyManager telephonyManager;

	/**
	 * Concurrent maps, handed out by the getters as live objects rather than copies, so a caller's
	 * put is visible to every other reader.
	 */
	private Map<String, Long> startTimes = new ConcurrentHashMap<String, Long>();
	private Map<String, Long> durations = new ConcurrentHashMap<String, Long>();
	private Map<String, Long> timings = new ConcurrentHashMap<String, Long>();

	private Map<String, List<String>> eventTags = new ConcurrentHashMap<String, List<String>>();
	private long sessionStartTime = 0;
	private long pauseTime = 0;
	private long resumeTime = 0;
	private boolean foreground = true;
	private int appMode = STATE_NONE;

	private LogCollector logCollector = new LogCollector();

	HashMap<Object, com.google.android.gms.analytics.Tracker> trackers = new HashMap<Object, com.google.android.gms.analytics.Tracker>();
	
	public static synchronized
	PsApplication getInstance() {
		return instance;
	}

	/**
	 * Returns the running instance's live map, or else a new empty map that is not kept, so
	 * callers never get null.
	 */
	public static
	Map<String, Long> getStartTimes() {
		Map<String, Long> results = null;
		PsApplication instance = getInstance();
		if(instance != null){
			results = instance.getStartTimesMap();
		}
		if (results == null) {
			results = new ConcurrentHashMap<String, Long>();
		}
		return results;
	}

	public void setMode(int mode) {
		this.appMode = mode;
	}

	public synchronized
	void setSessionStartTime(long sessionStartTime) {
		this.sessionStartTime = sessionStartTime;
	}

	public void setForeground(boolean isForeground) {
		this.foreground = isForeground;
	}

	public synchronized
	void setPauseTime(long pauseTime) {
		this.pauseTime = pauseTime;
	}

	public void setResumeTime(long resumeTime) {
		this.resumeTime = resumeTime;
	}

	/**
	 * Looked up on the first call and cached for later calls.
	 */
	public TelephonyManager getTelephonyManager() {
		if(telephonyManager == null){
			Context context = getApplicationContext();
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}

	/**
	 * Start and stop both check isRunning first, so a second start or stop in a row does nothing.
	 */
	public synchronized
	void startLogCollector() {
		if(logCollector != null && !logCollector.isRunning()){
			logCollector.start();
		}
	}

	public synchronized
	void stopLogCollector() {
		if(logCollector != null && logCollector.isRunning()){
			logCollector.stop();
		}
	}

	public synchronized
	long getSessionStartTime() {
		return sessionStartTime;
	}

	public synchronized
	long getPauseTime() {
		return pauseTime;
	}
	public synchronized
	Map<String, Long> getStartTimesMap() {
		return startTimes;
	}

	public synchronized
	Map<String, Long> getDurations() {
		return durations;
	}

	public
	Map<String, Long> getTimings() {
		return timings;
	}

	public synchronized
	Map<String, List<String>> getEventTags() {
		return eventTags;
	}

	/**
	 * Replaces the map rather than clearing it, so a map obtained earlier from getEventTags keeps
	 * its old tags.
	 */
	public synchronized
	void resetEventTags(){
		eventTags = new ConcurrentHashMap<String, List<String>>();
	}

	// The notification was dismissed: the tags it gathered start over.
	public void resetNotification() {
		resetEventTags();
	}

	public boolean isAnalyticsEnabled() {
		return analyticsEnabled;
	}

	public long getResumeTime() {
		return resumeTime;
	}

	private boolean analyticsEnabled = false;

	/**
	 * Formats uncaught exceptions for the analytics reporter and logs the same text through LOG.
	 */
	public static class ExceptionLogger implements ExceptionParser {

		@Override
		public String getDescription(String threadName, Throwable t) {
			String s = "Thread: " + threadName + ", Exception: " + getStackTrace(t);
			LOG.error(s);
			return s;
		}

		/**
		 * Returns the full printed stack trace, or the fixed text "throwable is null" for a null
		 * argument.
		 */
		public static String getStackTrace(Throwable t) {
			String stackTrace = "";
			if (t == null) {
				stackTrace = "throwable is null";
			} else {
				StringWriter errors = new StringWriter();
				t.printStackTrace(new PrintWriter(errors, true));
				stackTrace = errors.getBuffer().toString();
			}
			return stackTrace;
		}
	}

	/**
	 * Registered after a successful load, so each later container refresh is also passed to
	 * applyContainer.
	 */
	private static class ContainerResultCallback implements
		ContainerHolder.ContainerAvailableListener{
		@Override
		public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
			Container container = containerHolder.getContainer();
			applyContainer(container);
		}

		public static void applyContainer(Container container) {

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutManager.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Stored first so getInstance works for everything onCreate starts. Tracker.init also runs
		// before setupExceptionHandler, which reads Tracker.getAnalyticsTracker().
		instance = this;
		Tracker.init(R.xml.analytics);
		setupExceptionHandler();

		// Turning on log collection also turns on Logger, even when debug mode is off.
		if(AppPrefs.isDebugEnabled(getApplicationContext()) || AppPrefs.isLogCollectEnabled(getApplicationContext())){
			Logger.enable();
		}
		DialogTheme.setDefaultTheme(R.style.AppThDialogMinWidth);

		if(AppPrefs.isLogCollectEnabled(getApplicationContext())){
			logCollector.start();
		}
		com.welvelix.privatespace.message.mms.MmsInitializer.init(this);

		com.welvelix.privatespace.message.mms.config.MmsConfig.init(this);
		MmsDownloadManager.init(this);
		RateController.init(this);
		LayoutManager.init(this);

		// analyticsEnabled keeps its false default when no settings instance is returned.
		AppSettings settings = AppSettings.getInstance(this);
		if (settings != null) {
			analyticsEnabled = settings.isAnalyticsEnabled();
		}

		// A failure while loading the container is reported through the tracker instead of ending
		// onCreate.
		try {
			loadTagContainer();
		} catch (Exception e) {
			Tracker.getInstance().sendException(e, true);
		}
	}

	// Loads the Google Tag Manager container, waiting at most 2 seconds.
	private void loadTagContainer() {
		TagManager tagManager = TagManager.getInstance(this);
		tagManager.setVerboseLoggingEnabled(false);

		ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				// The holder is stored even when loading failed, so the store always has the
				// latest result.
				ContainerHolderStore.setContainerHolder(containerHolder);

				if (!containerHolder.getStatus().isSuccess()) {
					LOG.warn("Failure loading container");
				} else {
					Container container = containerHolder.getContainer();
					ContainerHolderStore.setContainerHolder(containerHolder);

					ContainerResultCallback.applyContainer(container);
					containerHolder.setContainerAvailableListener(new ContainerResultCallback());
				}

			}
		};
		// The bundled default container resource is the fallback, and the callback receives a
		// failed status if the wait runs out.
		tagManager.loadContainerPreferNonDefault("GTM-XXXXXX", R.raw.gtm_default_container)
			.setResultCallback(callback, 2000L, TimeUnit.MILLISECONDS);
	}

	/**
	 * The reporter receives the previous default handler and then replaces it as the default for
	 * every thread.
	 */
	private void setupExceptionHandler() {
		// Enable uncaught exception reporting.
		ExceptionReporter myHandler = new ExceptionReporter(Tracker.getAnalyticsTracker(),
			Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext());
		myHandler.setExceptionParser(new ExceptionLogger());
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
	}

	@Override
	public void onTerminate() {
		// Stops log collection when the application terminates, if a collector exists.
		if (logCollector != null) {
			logCollector.stop();
		}
	}

	public int getMode() {
		return appMode;
	}

	public boolean isForeground() {
		return foreground;
	}
}
