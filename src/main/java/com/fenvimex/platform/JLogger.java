/*
 * Wraps android.util.Log behind a configurable level and tag, and adds string helpers for
 * debugging. Each level method reads the logging level from the config held by NBContextManager
 * and the tag from NBSettings on every call, so both can change at runtime without touching
 * callers. The level methods catch any Exception, so logging never throws into the caller, while
 * fe skips both lookups. The remaining helpers build printable strings from stack traces, bundles
 * and arrays, or dump cookies from the WebView cookie manager and from HTTPManager's cookie store.
 */
package com.fenvimex.platform;

import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.HTTPManager;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.data.NBSettings;

import java.util.List;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class JLogger {
	public static void v(final String szTag, final String szText) {
		try {
			// A message passes when the configured level's ordinal is at most ELOGGING_VERBOSE's
			// ordinal, so the declaration order of ELOGGING_LEVEL decides severity; a null context
			// manager, config or level throws here and the catch drops the message.
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_VERBOSE
					.ordinal()) {
				// A non-null tag from NBSettings replaces the caller's szTag, so a caller's own
				// tag only shows when no global tag is set.
				Log.v(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText);
			}
		} catch (Exception e) {
		}
	}

	public static void v(final String szTag, final String szText, final Throwable e) {
		try {
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_VERBOSE
					.ordinal()) {
				// If e is null, e.toString() throws and the catch below discards the message
				// instead of logging it.
				Log.v(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText + ", Exception: " + e.toString(), e);
			}
		} catch (Exception ex) {
		}
	}

	public static void d(final String szTag, final String szText) {
		try {
			// Same ordinal test as v, against ELOGGING_DEBUG, so any configured level declared at
			// or before ELOGGING_DEBUG lets debug messages through.
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_DEBUG
					.ordinal()) {
				Log.d(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText);
			}
		} catch (Exception e) {
		}
	}

	public static void d(final String szTag, final String szText, final Throwable e) {
		try {
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_DEBUG
					.ordinal()) {
				Log.d(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText + ", Exception: " + e.toString(), e);
			}
		} catch (Exception ex) {
		}
	}

	public static void i(final String szTag, final String szText) {
		try {
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_INFO
					.ordinal()) {
				Log.i(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText);
			}
		} catch (Exception e) {
		}
	}

	public static void i(final String szTag, final String szText, final Throwable e) {
		try {
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_INFO
					.ordinal()) {
				Log.i(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText + ", Exception: " + e.toString(), e);
			}
		} catch (Exception ex) {
		}
	}

	public static void w(final String szTag, final String szText) {
		try {
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_WARN
					.ordinal()) {
				Log.w(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText);
			}
		} catch (Exception e) {
		}
	}

	public static void w(final String szTag, final String szText, final Throwable e) {
		try {
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_WARN
					.ordinal()) {
				Log.w(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText + ", Exception e:" + e.toString(), e);
			}
		} catch (Exception ex) {
		}

	}

	public static void e(final String szTag, final String szText) {
		try {
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_ERROR
					.ordinal()) {
				Log.e(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText);
			}
		} catch (Exception e) {
		}
	}

	public static void e(final String szTag, final String szText, final Throwable e) {
		try {
			if (NBContextManager.getInstance().getConfig().getLoggingLevel().ordinal() <= NBConfig.ELOGGING_LEVEL.ELOGGING_ERROR
					.ordinal()) {
				Log.e(NBSettings.GetInstance().getLogTag() == null ? szTag : NBSettings.GetInstance()
						.getLogTag(), szText + ", Exception: " + e.toString(), e);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Forced error logging that ignores the configured logging level and log
	 * tag.
	 */
	public static void fe(final String szTag, final String szText, final Throwable e) {
		// There is no try/catch here, so a null e throws out to the caller.
		Log.e(szTag, szText + ", Exception: " + e.toString(), e);
	}

	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}

	public static String getStackTrace() {
		StringBuilder sb = new StringBuilder();

		// The array comes from the current thread and includes the frames that capture it and this
		// method's own frame ahead of the caller's.
		final StackTraceElement[] pStacks = Thread.currentThread().getStackTrace();

		for (final StackTraceElement pStack : pStacks) {
			// Each frame becomes one line such as "java.lang.Thread.run()", with no file names or
			// line numbers.
			sb.append(pStack.getClassName() + ".");
			sb.append(pStack.getMethodName() + "()\n");
		}

		return sb.toString();
	}

	/**
	 * Remove a potentially problematic character from a string.
	 */
	public static String removeCharFromString(String szString, char chProblem) {
		// Only do this if there is at least one problematic character
		if (szString != null) {
			// A string without chProblem is returned as the same instance; otherwise every
			// occurrence is dropped, e.g. "a;b;" with ';' gives "ab", and a null input comes back
			// as null.
			if (szString.indexOf(chProblem) != -1) {
				StringBuilder sb = new StringBuilder();

				for (int iIndex = 0; iIndex < szString.length(); iIndex++) {
					char ch = szString.charAt(iIndex);

					if (ch != chProblem) {
						sb.append(ch);
					}
				}

				szString = sb.toString();
			}
		}

		return szString;
	}

	public static String debugBundle(Bundle pBundle) {
		if (pBundle == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();

			try {
				// Lines follow the keySet iteration order, one "key=>value" per line, with a null
				// value written as "null".
				Set<String> keys = pBundle.keySet();
				for (String key : keys) {
					sb.append(key);
					sb.append("=>");
					sb.append(pBundle.get(key));
					sb.append("\n");
				}
			} catch (Exception e) {
				// On failure the error is logged and the lines built so far are still returned.
				JLogger.e(NBSettings.GetInstance().getLogTag(), "JLogger.debugBundle EXCEPTION!", e);
			}

			return sb.toString();
		}
	}

	public static String debugStringArray(String[] strings) {
		if (strings == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();

			int iIndex = 0;
			for (String s : strings) {
				iIndex++;
				sb.append(s);

				// iIndex counts elements appended so far, so a comma follows every element but the
				// last: {"a","b","c"} gives "a,b,c", and an empty array gives "".
				if (iIndex < strings.length) {
					sb.append(",");
				}
			}

			return sb.toString();
		}
	}

	public static void debugCookie(final int iNum, final int iSleep) {
		// Runs on its own thread so the pauses do not block the caller; iNum is the number of
		// reads and iSleep the pause in milliseconds after each, and a non-positive iNum ends at
		// once.
		Thread cookieDebugger = new Thread(new Runnable() {

			@Override
			public void run() {
				for (int iRepeat = iNum; iRepeat > 0; iRepeat--) {
					// Each read holds the monitor of the NBConnect instance, so it waits for any
					// other block synchronized on that same object.
					synchronized (NBConnect.getInstance()) {
						CookieManager cm = CookieManager.getInstance();
						String szCookie = cm.getCookie(NBContextManager.getInstance().getConfig().getServerUrlBase());

						JLogger.i(NBSettings.GetInstance().getLogTag(), "CordovaWebViewClient cookies: " + szCookie);
					}

					try {
						// An interrupt only cuts the current pause short; the loop keeps going
						// until iNum reads are done.
						Thread.sleep(iSleep);
					} catch (InterruptedException e) {
					}
				}
			}
		});

		cookieDebugger.start();
	}

	public static void printCookies() {
		CookieManager cookieManager = CookieManager.getInstance();

		// Logs the cookie count from HTTPManager's store first, then each cookie's domain and
		// value at debug level.
		CookieStore cookieStore = HTTPManager.GetCookieStore();
		JLogger.i(NBSettings.GetInstance().getLogTag(), "NBSocialPlugin.execute HTTPManager cookies number:"
				+ cookieStore.getCookies().size());

		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			JLogger.d(NBSettings.GetInstance().getLogTag(),
					"NBSocialPlugin.execute cookie: " + cookie.getDomain() + " => " + cookie.getValue());
		}

		// Get cookies from domains
		String cookie_string = cookieManager.getCookie("http://st-mb.platform.example/");
		// Also dumps what the WebView cookie manager holds for two fixed hosts, which may differ
		// from HTTPManager's store.
		JLogger.d(NBSettings.GetInstance().getLogTag(), "NBSocialPlugin mb cookie: " + cookie_string);

		cookie_string = cookieManager.getCookie("https://st-api.platform.example/");
		JLogger.d(NBSettings.GetInstance().getLogTag(), "NBSocialPlugin nbpf cookie: " + cookie_string);

	}
}
