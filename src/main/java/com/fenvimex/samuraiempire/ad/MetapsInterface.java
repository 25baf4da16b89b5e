/*
 * Wraps the Metaps SDK factory in a lazily created singleton. initialize stores the activity and
 * debug flag, then tries SDK setup up to three times on a background thread and sets a volatile
 * flag on the first success. Once that flag is set and an end-user id has been given,
 * isOfferEnabled reports true and onUpdate sends an install report at most once every ten seconds.
 * offer opens the offer wall with the stored activity, user id and a debug or live mode.
 */
package com.fenvimex.samuraiempire.ad;

import android.app.Activity;

import com.fenvimex.platform.JLogger;

import net.metaps.sdk.Factory;
import net.metaps.sdk.UninitializedException;

public class MetapsInterface {
	private static String METAPS_USER_ID="YOUR_METAPS_USER_ID";
	private static String METAPS_APP_ID="YOUR_METAPS_APP_ID";
	private static String METAPS_SECRET_KEY="YOUR_METAPS_SECRET_KEY";
	static MetapsInterface	s_instance = null;
	private volatile boolean	mInitialized = false;
	private Activity		mActivity = null;
	private String			mEndUserId = null;
	private long			mUpdateTime = 0;
	boolean					mIsDebug;

	private MetapsInterface()
	{
	}

	public static MetapsInterface getInstance()
	{
		if (s_instance == null) {
			s_instance = new MetapsInterface();
		}
		return s_instance;
	}

	public void initialize(final Activity activity, final boolean isDebug)
	{
		mActivity = activity;
		mIsDebug = isDebug;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i = 0; i < 3; i ++) {		// 最大3回試行
					try {
						// The debug flag is passed to the SDK as 1 or 0; a success breaks the
						// loop, and three failures leave mInitialized false.
						Factory.initialize(activity, null, METAPS_USER_ID, METAPS_APP_ID, METAPS_SECRET_KEY, isDebug ? 1 : 0);
						mInitialized = true;
						break;
					}
					catch (Exception e) {
						JLogger.e("MetapsInterface", "Exception : " + e.getClass().getName() + " " + e.getMessage());
					}
				}
			}
		}).start();
	}
	public boolean isOfferEnabled()
	{
		return mInitialized && mEndUserId != null;
	}
	public void setEndUserId(String enduser_id)
	{
		JLogger.i("MetapsInterface", "setEndUserId(" + enduser_id + ")");
		mEndUserId = enduser_id;
	}
	public void offer()
	{
		JLogger.i("MetapsInterface", "Factory.launchOfferWall(" + mActivity + "," + mEndUserId + ",\"\")");
		try {
			// The mode string follows mIsDebug; calling this before SDK setup has finished only
			// logs the UninitializedException.
			Factory.launchOfferWall(mActivity, mEndUserId, mIsDebug ? "debug" : "live");
		}
		catch (UninitializedException e) {
			JLogger.e("MetapsInterface", "Exception : " + e.getClass().getName() + " " + e.getMessage());
		}
	}
	public void onUpdate()
	{
		long	time = System.currentTimeMillis();
		// mUpdateTime starts at 0, so the first eligible call reports; after a report at time T,
		// calls before T+10000 ms return early, and a failed report leaves mUpdateTime unchanged
		// so the next call retries.
		if (!mInitialized || mEndUserId == null || mUpdateTime + 10000 > time) {
			return;
		}
		try {
			JLogger.i("MetapsInterface", "Factory.runInstallReport()");
			Factory.runInstallReport();
			mUpdateTime = time;
		}
		catch (Exception e) {
			JLogger.e("MetapsInterface", "Exception : " + e.getClass().getName() + " " + e.getMessage());
		}
	}
}
