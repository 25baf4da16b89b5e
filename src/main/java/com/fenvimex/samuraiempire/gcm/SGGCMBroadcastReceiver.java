/*
 * Routes GCM broadcasts to the app's own intent service by returning that class's fully qualified
 * name, logging each lookup.
 */
package com.fenvimex.samuraiempire.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.fenvimex.platform.JLogger;

public class SGGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        JLogger.d("gcm", "getGCMIntentServiceClassName");
        return "com.fenvimex.samuraiempire.gcm.SGGCMIntentService";
    }
}
