/*
 * Stand-in for Google's com.google.android.gms.analytics.ExceptionParser (play-services-analytics),
 * which the package registry here does not serve: turns an uncaught exception into the
 * description that an exception hit carries.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {

    String getDescription(String threadName, Throwable t);
}
