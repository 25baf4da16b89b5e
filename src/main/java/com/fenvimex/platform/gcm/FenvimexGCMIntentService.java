/*
 * Handles Google Cloud Messaging callbacks as an intent service. Registration, unregistration,
 * message, deleted-message and error callbacks are each logged and relayed as text through
 * GcmManager.displayGcmMessage, which broadcasts them to registered receivers. Registration ids
 * are passed to ServerUtilities. Unregistration reaches ServerUtilities only while GCMRegistrar
 * still marks the device as registered on the server. Incoming and deleted messages also post a
 * system notification that opens the activity named in NBConfig, and incoming messages also show a
 * long toast on the main thread. The sender id is read from GcmManager when the service is
 * constructed, so GcmManager.Initialize must have run before then.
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
import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBContextManager;

public class FenvimexGCMIntentService extends GCMBaseIntentService {

    /**
     * Bound to the thread that runs onStartCommand, which is the main thread, so onMessage can
     * post its toast there from the worker thread; it stays null until the first onStartCommand.
     */
    private Handler m_pHandler;
	/**
	 * Id for the next notification. Because it is static, it keeps counting across service
	 * instances, so notifications get ids 0, 1, 2 and so on and each one is added beside earlier
	 * ones instead of replacing them.
	 */
	private static int m_iStartId = 0;
    
    public FenvimexGCMIntentService() {
        super(GcmManager.GetInstance().getGcmSenderId());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// create handler for main thread
    	m_pHandler = new Handler();
    	
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        JLogger.i("Platform", "FenvimexGCMIntentService. Device registered: regId = " + registrationId);
        GcmManager.displayGcmMessage(context, getString(R.string.gcm_registered));
        ServerUtilities.register(context, registrationId);
    }

    /**
     * Method called on device un registered
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        JLogger.i("Platform", "FenvimexGCMIntentService. Device unregistered");
        GcmManager.displayGcmMessage(context, getString(R.string.gcm_unregistered));
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            // This callback results from the call to unregister made on
            // GcmManager when the registration to the server failed.
            JLogger.i("GCMBaseIntentService", "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message from GCM server
     */
	@Override
	protected void onMessage(Context context, Intent intent) {

		// The catch below turns any failure here into a log line, for example a
		// NullPointerException when the intent carries no extras bundle. After a failure no
		// notification or toast follows.
		try {
			JLogger.i("Platform", "DemoActivity. Received message");
			JLogger.d("Platform", "FenvimexGCMIntentService.onMessage: " + intent.toString());
			JLogger.d("Platform", "FenvimexGCMIntentService.onMessage: " + intent.getExtras().toString());
			JLogger.d("Platform", "FenvimexGCMIntentService.onMessage: message=" + intent.getExtras().getString("message"));
			String message = intent.getExtras().getString("message");
			GcmManager.displayGcmMessage(context, message);

			// Generates notification
			generateNotification(context, message);

			/*
			 * Shows toast message on the main thread.
			 */
			final Context fContext = context;
			final String fMessage = intent.getExtras().getString("message");

			// A toast needs a thread with a looper, so the handler runs it on the main thread
			// rather than on this worker thread.
			m_pHandler.post(new Runnable() {
				@Override
				public void run() {
					JLogger.d("Platform", "NBGCMIntentService: show: " + fMessage);
					Toast.makeText(fContext, fMessage, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			JLogger.e("GCM", "FenvimexGCMIntentService.onMessage EXCEPTION! " + e.toString() + " @ " + e.getMessage());
		}
	}

	/**
	 * Method called on receiving a deleted message
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
        JLogger.i("Platform", "DemoActivity. Received deleted messages notification");
        // The count of deleted messages is formatted into the gcm_deleted string resource.
        String message = getString(R.string.gcm_deleted, total);
        GcmManager.displayGcmMessage(context, message);
        // notifies user
        generateNotification(context, message);
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        JLogger.i("Platform", "DemoActivity. Received error: " + errorId);
        GcmManager.displayGcmMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        JLogger.i("Platform", "DemoActivity. Received recoverable error: " + errorId);
        GcmManager.displayGcmMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // The base class's return value decides whether the failed operation is retried.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    @SuppressWarnings("deprecation")
	protected void generateNotification(Context context, String message) {
    	JLogger.e("Platform", "FenvimexGCMIntentService.generateNotification: " + message);
    	// The icon and the activity to open both come from the shared NBConfig, so they can change
    	// without changing this service.
    	NBConfig nbConfig = NBContextManager.getInstance().getConfig();
    	final int icon = nbConfig.getGcmIcon();
        long when = System.currentTimeMillis();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);

        // this intent will be called when notification is clicked
        Class activityClass;
		try {
			JLogger.d("Platform", "FenvimexGCMIntentService.generateNotification (" + m_iStartId + ") : " + nbConfig.getGcmActivityClassName());
			// The activity is named by a string; if that class cannot be loaded, the method
			// returns without posting anything.
			activityClass = Class.forName(nbConfig.getGcmActivityClassName());
		} catch (Exception e) {
			JLogger.e("Platform", "FenvimexGCMIntentService.generateNotification: " + message, e);
			return;
		}

        Intent notificationIntent = new Intent(context, activityClass);
        
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, title, message, intent);
        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // The post-increment posts with the current id and then advances it: the first
        // notification gets 0, the next gets 1.
        notificationManager.notify(m_iStartId++, notification);
    }


}
