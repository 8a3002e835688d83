// Stand-in for Google Analytics' com.google.android.gms.analytics.ExceptionReporter. Nothing is
// sent: the parser (if any) still describes the crash, and the exception is handed on to the
// handler this one wraps, so a crash still surfaces.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser parser;

    /**
     * The tracker and context are ignored, and the parser's description is computed and then
     * dropped. The library's ExceptionReporter sends that description through the tracker.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        if (parser != null) {
            parser.getDescription(thread.getName(), t);
        }
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, t);
        }
    }
}
