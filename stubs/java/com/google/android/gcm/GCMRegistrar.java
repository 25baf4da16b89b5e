/*
 * Stand-in for the old GCM client library (gcm.jar, not served by any registry) and for the push
 * service behind it, which can't be had here. Only the members the project calls. register()
 * hands a registration id made from the sender ids and the app to the app's own GCM receiver as a
 * registration intent, as the push service would; the id and the on-server flag persist per app.
 */
package com.google.android.gcm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class GCMRegistrar {

	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	static final String PERMISSION_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_INVALID_SENDER = "INVALID_SENDER";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** GCM needs Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Checks that the app declares and uses its C2D_MESSAGE permission, uses the receive permission,
	 * has a receiver protected by the send permission for both GCM actions in the app's category,
	 * and declares the service that receiver names.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String pkg = context.getPackageName();
		String permission = pkg + ".permission.C2D_MESSAGE";
		PackageInfo info;
		try {
			pm.getPermissionInfo(permission, 0);
			info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		List<String> requested = new ArrayList<String>();
		if (info.requestedPermissions != null) {
			for (String p : info.requestedPermissions) {
				requested.add(p);
			}
		}
		for (String p : new String[] { permission, PERMISSION_RECEIVE }) {
			if (!requested.contains(p)) {
				throw new IllegalStateException("Application does not use permission " + p);
			}
		}
		GCMBroadcastReceiver receiver = null;
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
			receiver = findReceiver(context, action);
			if (receiver == null) {
				throw new IllegalStateException("No receiver allowed to receive " + action);
			}
		}
		String service = receiver.getGCMIntentServiceClassName(context);
		try {
			pm.getServiceInfo(new ComponentName(pkg, service), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not declare service " + service);
		}
	}

	/** The app's receiver for the action in its category, guarded by the send permission, or null. */
	static GCMBroadcastReceiver findReceiver(Context context, String action) {
		String pkg = context.getPackageName();
		Intent intent = new Intent(action).setPackage(pkg).addCategory(pkg);
		for (ResolveInfo ri : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			ActivityInfo ai = ri.activityInfo;
			if (ai != null && PERMISSION_SEND.equals(ai.permission)) {
				try {
					return (GCMBroadcastReceiver) Class.forName(ai.name, true, context.getClassLoader()).newInstance();
				} catch (Exception e) {
					// not a GCM receiver; look further
				}
			}
		}
		return null;
	}

	/** Delivers an intent from the push service to the app's receiver, on the main thread. */
	static void deliver(Context context, final Intent intent) {
		final Context app = context.getApplicationContext();
		final String pkg = app.getPackageName();
		intent.setPackage(pkg).addCategory(pkg);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GCMBroadcastReceiver receiver = findReceiver(app, intent.getAction());
				if (receiver != null) {
					receiver.onReceive(app, intent);
				}
			}
		});
	}

	public static void register(Context context, String... senderIds) {
		String senders = senderIds == null ? "" : TextUtils.join(",", senderIds);
		Intent intent = new Intent(ACTION_REGISTRATION);
		if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
			intent.putExtra(EXTRA_ERROR, ERROR_INVALID_SENDER);
		} else {
			String seed = context.getPackageName() + ":" + senders;
			intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", ""));
		}
		deliver(context, intent);
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	/** The stand-in holds no receiver or retry of its own, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
