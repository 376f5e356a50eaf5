/*
 * Holds one buffered log message: tag, message, context and details, plus a level stored in one of
 * two fields. Each constructor fills only its own level field and leaves the other null.
 * isInternal tells the two kinds apart by testing the internal level.
 */
package dravaria.android.aMobis.data;

import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevel;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;

/**
 * A log message kept until the application log exists; the level says whether it was an internal
 * or an application message.
 */
public class AppLogEntry {

	private LogLevel logLevel;
	/**
	 * Null for entries built with a LogLevel. isInternal relies on that, so an entry built with a
	 * null internal level counts as non-internal.
	 */
	private LogLevelInternal logLevelInternal;
	private String tag;
	private String message;
	private String context;
	private String details;

	public AppLogEntry(LogLevel logLevel, String tag, String message, String context, String details) {
		this.logLevel = logLevel;
		this.tag = tag;
		this.message = message;
		this.context = context;
		this.details = details;
	}

	public AppLogEntry(LogLevelInternal logLevelInternal, String tag, String message, String context, String details) {
		this.logLevelInternal = logLevelInternal;
		this.tag = tag;
		this.message = message;
		this.context = context;
		this.details = details;
	}

	public boolean isInternal() {
		return logLevelInternal != null;
	}

	/**
	 * Null for internal entries; read getLogLevelInternal when isInternal is true.
	 */
	public LogLevel getLogLevel() {
		return logLevel;
	}

	public LogLevelInternal getLogLevelInternal() {
		return logLevelInternal;
	}

	public String getTag() {
		return tag;
	}

	public String getMessage() {
		return message;
	}

	public String getContext() {
		return context;
	}

	public String getDetails() {
		return details;
	}
}
