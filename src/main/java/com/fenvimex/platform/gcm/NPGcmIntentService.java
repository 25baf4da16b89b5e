/*
 * Receives GCM callbacks for registration, unregistration, messages, deleted-message notices and
 * errors, and turns them into log lines, GcmManager status messages, status-bar notifications and
 * toasts. Registration ids go to GcmUtilities.register for the platform server. Unregistration
 * reaches GcmUtilities only when GCMRegistrar says the server accepted the id. Incoming messages
 * and deleted-message counts both go through generateNotification, which reads the icon, title and
 * target activity from NPConfig. The Handler created in onStartCommand lets onMessage show its
 * toast on the main thread.
 */
package com.fenvimex.platform.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NPConfig;

public class NPGcmIntentService extends GCMBaseIntentService {

	/**
	 * Bound to the main thread, because onStartCommand runs there. The GCM callbacks run on the
	 * IntentService worker thread, and a Toast needs a Looper thread, so onMessage posts through
	 * this Handler.
	 */
	private Handler m_pHandler;

    public NPGcmIntentService() {
		// GCMBaseIntentService takes the sender id at construction, so GcmManager must be able to
		// supply it before the service is created.
		super(GcmManager.GetInstance().getGcmSenderId());
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Created before super.onStartCommand queues the intent, so the Handler already exists
		// when onMessage runs for that intent.
		m_pHandler = new Handler();
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onRegistered(Context context, String registrationId) {
        NPLog.i("Platform", "NPGcmIntentService. Device registered: regId = " + registrationId);
        GcmManager.displayGcmMessage(context, getString(R.string.gcm_registered));
        GcmUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        NPLog.i("Platform", "NPGcmIntentService. Device unregistered");
        GcmManager.displayGcmMessage(context, getString(R.string.gcm_unregistered));
        // True only after the platform server accepted the id in GcmUtilities.register.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            GcmUtilities.unregister(context, registrationId);
        } else {
            // This callback results from the call to unregister made on
            // GcmUtilities when the registration to the server failed.
            NPLog.i("Platform", "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
		// Any failure, such as getExtras() returning null for an intent with no extras, is caught
		// and logged instead of ending the callback with an exception.
		try {
			String message = intent.getExtras().getString("message");
			//Show notification
			NPLog.d("Platform", "NPGCMIntentService.onMessage: message=" + message);
			generateNotification(context, message);
			//Show toast message to current activity
			final Context fContext = context;
			final String fMessage = intent.getExtras().getString("message");
			m_pHandler.post(new Runnable() {
				public void run() {
					NPLog.d("Platform", "NPGcmIntentService: show: " + fMessage);
					Toast.makeText(fContext, fMessage, Toast.LENGTH_LONG).show();
				}
			});

		}catch(Exception e) {
			NPLog.e("Platform", "NPGcmIntentService.onMessage EXCEPTION! " + e.toString() + " @ " + e.getMessage());
		}
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        NPLog.i("Platform", "NPGcmIntentService. Received deleted messages notification");
        // gcm_deleted is formatted with the count of messages the server discarded. The same text
        // goes to GcmManager and into a notification.
        String message = getString(R.string.gcm_deleted, total);
        GcmManager.displayGcmMessage(context, message);
        // notifies user
        generateNotification(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        NPLog.i("Platform", "NPGcmIntentService. Received error: " + errorId);
        GcmManager.displayGcmMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        NPLog.i("Platform", "NPGcmIntentService. Received recoverable error: " + errorId);
        GcmManager.displayGcmMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // The superclass result decides whether GCM retries the failed registration.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    protected void generateNotification(Context context, String message) {
        NPLog.d("Platform", "NPGCMIntentService.generateNotification: " + message);

        // The live platform config is preferred. When FenvimexPlatform has none, the config is
        // rebuilt from saved preferences.
        NPConfig config = FenvimexPlatform.getConfig();
        if (config == null) {
        	config = NPConfig.createNPConfigFromPreference(context);
        }

        int icon = config.getGcmIcon();
        // A resource id of zero or less means no icon was configured, so the library logo is used.
        if (icon <= 0)
        	icon = R.drawable.nbpf_logo;

        String title = config.getGcmTitle(context);
        if (title == null) {
            title = "";
        }

        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(icon, message, when);

        // クリック後、GCM送信対象のActivityを起動します。
       	Class cls = null;
		// The activity to open is looked up by class name from config. If the name cannot be
		// loaded, the method logs and returns before notify, so no notification appears.
		try {
			NPLog.d("Platform", "NPGCMIntentService.generateNotification: " + config.getGcmActivityClassName());
			cls = Class.forName(config.getGcmActivityClassName());
		}catch(Exception e) {
			NPLog.e("Platform", "NPGCMIntentService.generateNotification: " + message, e);
			return;
		}
        Intent notificationIntent = new Intent(context, cls);
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the activity forward
        // and hands it the intent, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and flags 0 are the same for every message, so each notification points
        // at an equal PendingIntent for the same activity.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, title, message, intent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Every notification uses id 0, so each new message replaces the previous one instead of
        // adding another entry.
        notificationManager.notify(0, notification);
    }
}
