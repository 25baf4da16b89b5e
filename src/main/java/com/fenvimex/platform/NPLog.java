package com.fenvimex.platform;

import android.util.Log;

/**
 * Static logging front end of the NP platform: the same role as JLogger, without its config, so
 * every message goes to android.util.Log under the caller's tag. Any error is swallowed, so a
 * logging call never throws to its caller.
 */
public final class NPLog {
	private NPLog() {
	}

	public static void d(final String szTag, final String szText) {
		try {
			Log.d(szTag, szText);
		} catch (Exception e) {
		}
	}

	public static void i(final String szTag, final String szText) {
		try {
			Log.i(szTag, szText);
		} catch (Exception e) {
		}
	}

	public static void e(final String szTag, final String szText) {
		try {
			Log.e(szTag, szText);
		} catch (Exception e) {
		}
	}

	public static void e(final String szTag, final String szText, final Throwable e) {
		try {
			Log.e(szTag, szText, e);
		} catch (Exception ex) {
		}
	}
}
