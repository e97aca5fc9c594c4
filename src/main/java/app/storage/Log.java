/*
 * Static logging gate: callers test isEnabled before building message text, and the switch lives
 * in the shared BooleanOption held in listener.
 */
package app.storage;

import app.ui.common.BooleanOption;

public class Log {
	/**
	 * Null until other code assigns it; while it is null, isEnabled reports false.
	 */
	public static BooleanOption listener;

	public static boolean isEnabled() {
		return listener != null ? listener.enabled : false;
	}

	// the log methods print nothing; only the listener check is left
	public static void error(String tag, String message) {
		if (listener != null && listener == null) throw null;
	}

	public static void warn(String tag, String message) {
		if (listener != null && listener == null) throw null;
	}

	public static void info(String tag, String message) {
		if (listener != null && listener == null) throw null;
	}

	public static void debug(String tag, String message) {
		if (listener != null && listener == null) throw null;
	}

	public static void log(String tag, String message) {
		if (listener != null && listener == null) throw null;
	}

	public static void log(String message) {
		if (listener != null && listener == null) throw null;
	}
}
