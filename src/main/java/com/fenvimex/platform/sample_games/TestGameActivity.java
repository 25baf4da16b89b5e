/*
 * Host activity built on a plain Android Activity that implements NBPlatformInterface and NBConfig
 * itself and wires up the platform by hand. onCreate registers the listener, passes this activity
 * to NBContextManager and NBConnect as the main activity, context and config, starts a background
 * login, preloads the platform activity and sets up GcmManager. onResume registers the activity
 * again and marks the context state as main each time the activity returns to the foreground, and
 * onDestroy releases GcmManager and NBContextManager before ending the process. Most NBConfig
 * getters return null, and the push settings name NBPlatformActivity and a drawable icon.
 */
package com.fenvimex.platform.sample_games;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.gcm.GcmManager;
import com.fenvimex.platform.launcher.BrowserBuilder;

import org.json.JSONArray;

public class TestGameActivity
	extends Activity 
	implements NBPlatformInterface, NBConfig {

	// =========================================================================
	// Overriding of Android Activity lifecycle methods
	// =========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NBConnect.getInstance().setEventListener(new NBConnectDelegate());
		super.onCreate(savedInstanceState);

		// The activity is registered as main before NBConnect.onCreate receives it, and setConfig
		// follows so that loginInBackground, started last, runs with this object already set as
		// the config.
		NBContextManager.getInstance().registerMainActivity(this);
		NBConnect.getInstance().onCreate(this, this);
		NBConnect.getInstance().setConfig(this);
    	NBConnect.getInstance().loginInBackground();
    	
		NBContextManager.getInstance().preLoadNBPlatformActivity();

  	    // GCM is set up last here, after login has started, with Initialize before GetInstance as
  	    // in the other activities.
  	    GcmManager.Initialize(this,
                "YOUR_GCM_SENDER_ID");
		GcmManager.GetInstance().onCreate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JLogger.e("Platform", "GameActivity.onPause");
		NBConnect.getInstance().onPause();

		// Dismiss the current platform browser dialog when the app is backgrounded
		BrowserBuilder.getInstance().dismissCurrentBrowserDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JLogger.e("Platform", "GameActivity.onResume");
		NBConnect.getInstance().onResume();
		// The main activity and the ESTATE_MAIN state are set again on every resume, so whatever
		// was set while this activity was in the background points back at it once it returns.
		NBContextManager.getInstance().registerMainActivity(this);
		NBContextManager.getInstance().setCurrentContextState(
			NBContextManager.ESTATE.ESTATE_MAIN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JLogger.e("Platform", "GameActivity.onDestroy");
		GcmManager.GetInstance().onDestroy();
    	NBContextManager.getInstance().release();

    	// System.exit ends the process once cleanup is done.
    	System.exit(0);
	}

	// =========================================================================
	// Event notification from Platform
	// =========================================================================
	@Override
	public void onReceivePlatformNotify(String message) {
	}

	@Override
	public void onReceivePlatformNotify(EMESSAGE type, JSONArray message) {
	}

	// =========================================================================
	// configuration checking from NBPlatformInterface
	// =========================================================================
	@Override
	public int getContentViewResource() {
		return 0;
	}

	@Override
	public ESERVER_TYPE getServerType() {
		return ESERVER_TYPE.ESERVER_DEVELOPMENT;
	}

	/**
	 * This getter and getContext both return the activity itself, so one object serves as the
	 * Activity and the Context the platform asks for.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public String getAppId() {
		return "YOUR_APP_ID";
	}

	@Override
	public String getHashSalt() {
		return "YOUR_HASH_SALT";
	}

	// =========================================================================
	// configuration checking from NBConfig
	// =========================================================================
	@Override
	public ELOGGING_LEVEL getLoggingLevel() {
		// This returns null, as do the three server URL getters below and getGcmServerUrlBase.
		return null;
	}

	@Override
	public String getServerUrlBase() {
		return null;
	}

	@Override
	public String getServerUrlFull() {
		return null;
	}

	@Override
	public String getServerPathTour() {
		return null;
	}

    @Override
    public String getGcmActivityClassName() {
        // Unlike GameActivity, which names itself, this activity sends push messages to the
        // platform's own activity class.
        return "com.fenvimex.platform.activity.NBPlatformActivity";
    }

    @Override
    public int getGcmIcon() {
        return R.drawable.gcm_ic_stat_gcm;
    }

    @Override
    public String getGcmServerUrlBase() {
        return null;
    }
}
