package smile.ringotel.it;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Describes an uncaught exception for the analytics crash report: the thread, then each exception
 * of the cause chain with its message and the frame where it was thrown.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

	public AnalyticsExceptionParser() {
	}

	@Override
	public String getDescription(String threadName, Throwable t) {
		StringBuilder sb = new StringBuilder("Thread: ").append(threadName);
		for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
			sb.append("\n").append(cause.getClass().getName());
			if (cause.getMessage() != null)
				sb.append(": ").append(cause.getMessage());
			StackTraceElement[] trace = cause.getStackTrace();
			if (trace.length > 0)
				sb.append("\n\tat ").append(trace[0]);
		}
		return sb.toString();
	}
}
