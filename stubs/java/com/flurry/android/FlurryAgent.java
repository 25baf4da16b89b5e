package com.flurry.android;

// Stand-in for Flurry's analytics SDK (old API, not served): a session opens and closes with the
// activity's visible period; it only logs and counts open sessions, nothing is sent.
import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static int sOpenSessions;

    public static synchronized void onStartSession(Context context, String apiKey) {
        sOpenSessions++;
        Log.i("FlurryAgent", "onStartSession(" + context.getClass().getSimpleName() + ", " + apiKey + "), open=" + sOpenSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) sOpenSessions--;
        Log.i("FlurryAgent", "onEndSession(" + context.getClass().getSimpleName() + "), open=" + sOpenSessions);
    }
}
