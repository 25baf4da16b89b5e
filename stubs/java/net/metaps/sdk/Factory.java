/*
 * Stand-in for the Metaps ad SDK (an ad service, not served): the members MetapsInterface calls. It keeps
 * whether it was initialized and logs what the SDK would do; it shows no ads and reports nowhere.
 */
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

public final class Factory {
    private static boolean initialized;

    private Factory() {
    }

    public static void initialize(Activity activity, Object receiver, String userId, String appId, String secretKey,
            int mode) {
        initialized = true;
        Log.i("Metaps", "initialize " + appId + " mode " + mode);
    }

    public static void launchOfferWall(Activity activity, String endUserId, String scenario)
            throws UninitializedException {
        check();
        Log.i("Metaps", "offer wall for " + endUserId + " (" + scenario + ")");
    }

    public static void runInstallReport() throws UninitializedException {
        check();
        Log.i("Metaps", "install report");
    }

    private static void check() throws UninitializedException {
        if (!initialized) throw new UninitializedException("Metaps is not initialized");
    }
}
