/*
 * Stand-in for Google's com.google.android.gms.analytics.ExceptionReporter (play-services-analytics),
 * which the package registry here does not serve. As an uncaught-exception handler it sends a fatal
 * exception hit, described by its parser, to the tracker and then passes the exception on to the
 * handler it wraps.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
        this.parser = (threadName, t) -> t.getClass().getSimpleName() + " (@" + threadName + ")";
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        try {
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(parser.getDescription(thread == null ? null : thread.getName(), t))
                    .setFatal(true)
                    .build());
        } finally {
            if (previous != null)
                previous.uncaughtException(thread, t);
        }
    }
}
