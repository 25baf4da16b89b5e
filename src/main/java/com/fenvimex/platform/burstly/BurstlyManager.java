/*
 * Single shared manager for Burstly ad views and for a cached list of promoted games. setContext
 * stores the one activity used by every other method, starts the SDK and hands the activity to
 * BeePromoReward, so it must be called before any other method. Banners are looked up in the
 * activity layout and interstitials are built in code, each kept in a map keyed by id. The
 * lifecycle methods pass pause, resume and destroy on to every stored view. onCreate starts a
 * background task that downloads or reuses a cached JSON game list, marks which packages are
 * installed and hands the result to the reward delegate.
 */
package com.fenvimex.platform.burstly;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.burstly.lib.BurstlySdk;
import com.burstly.lib.ui.BurstlyView;
import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.burstly.interstitial.BeePromoReward;
import com.fenvimex.platform.burstly.interstitial.BeePromoRewardDelegate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class BurstlyManager {
    /**
     * KEY_PREF_FENVIMEX_GAME_LIST names the preferences file and is also the key under which the
     * downloader stores its computed list.
     */
    private static final String KEY_PREF_FENVIMEX_GAME_LIST = "KEY_PREF_FENVIMEX_GAME_LIST";
    private static final String KEY_PREF_FENVIMEX_GAME_LIST_CACHED_TIME = "KEY_PREF_FENVIMEX_GAME_LIST_CACHED_TIME";
    private static final String KEY_PREF_FENVIMEX_GAME_LIST_CACHED_CONTENT = "KEY_PREF_FENVIMEX_GAME_LIST_CACHED_CONTENT";
    private static BurstlyManager s_cInstance = null;
    /**
     * The activity is static and shared by all methods; onResume uses it without a null check, so
     * setContext must run first.
     */
    private static Activity s_cContext = null;
    /**
     * Views are keyed by id, so adding a second view with the same id replaces the first one.
     */
    private Hashtable<String, BurstlyView> mViewBanner = null;
    private Hashtable<String, BurstlyView> mViewInterstitial = null;

    public static BurstlyManager GetInstance() {
        if (s_cInstance == null) {
            s_cInstance = new BurstlyManager();
        }
        return s_cInstance;
    }

    private BurstlyManager()
    {
        mViewBanner = new Hashtable<String, BurstlyView>();
        mViewInterstitial = new Hashtable<String, BurstlyView>();
    }

    public Context getContext() {
        return s_cContext;
    }

    /**
     * Each call replaces the stored activity and starts the SDK again with it.
     */
    public void setContext(Activity pContext) {
        s_cContext = pContext;
        BurstlySdk.init(s_cContext);
        BeePromoReward.getInstance().setContext(s_cContext);
    }

    public BeePromoRewardDelegate getRewardDelegate()
    {
        return BeePromoReward.getInstance().getDelegate();
    }

    public void setRewardDelegate(BeePromoRewardDelegate delegate)
    {
        BeePromoReward.getInstance().setDelegate(delegate);
    }

    public void addBurstlyBanner(String szBannerId, String szPubId, String szZoneId, int resBurstlyBannerAd) {
        if(s_cContext == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.addBurstlyBanner: context is NULL!");
            return;
        }

        // The banner must already exist in the activity layout under the given resource id; when
        // it is absent, nothing is stored.
        BurstlyView bannerView = (BurstlyView)s_cContext.findViewById(resBurstlyBannerAd);
        if (bannerView == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.addBurstlyBanner: programmatically adding view is not yet supported");
        } else {
            bannerView.setBurstlyViewId(szBannerId);
            bannerView.setPublisherId(szPubId);
            bannerView.setZoneId(szZoneId);
            // Hashtable does not accept null keys, so a null banner id makes this put throw.
            mViewBanner.put(szBannerId, bannerView);
        }
    }

    public void addBurstlyInterstitial(String szInterstitialId, String szPubId, String szZoneId, String szTargetingParam) {
        if(s_cContext == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.addBurstlyInterstitial: context is NULL!");
            return;
        }

        // Unlike banners, the interstitial is created here and is not added to any layout by this
        // method.
        BurstlyView interstitialView = new BurstlyView(s_cContext);
        interstitialView.setBurstlyViewId(szInterstitialId);
        interstitialView.setPublisherId(szPubId);
        interstitialView.setZoneId(szZoneId);
        interstitialView.setPubTargetingParams(szTargetingParam);
        mViewInterstitial.put(szInterstitialId, interstitialView);
    }

    public BurstlyView showBurstlyBanner(String szBannerId, final boolean bShow) {
        BurstlyView bannerView = null;
        if(s_cContext == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.showBurstlyBanner: context is NULL!");
            return bannerView;
        }

        if(szBannerId == null || szBannerId.length() == 0) {
            // A null or empty id picks whichever banner the Hashtable enumerates first, which is
            // not necessarily the first one added; with a single banner, that banner is used.
            bannerView = mViewBanner.isEmpty() ? null : mViewBanner.elements().nextElement();
        } else {
            bannerView = mViewBanner.get(szBannerId);
        }
        if (bannerView == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.showBurstlyBanner: banner is NULL, have you called initBurstlyBanner?");
        } else {
            final BurstlyView view = bannerView;
            // The visibility change is posted to the UI thread because callers may be on another
            // thread. Showing requests a new ad before making the view visible, while hiding only
            // makes it invisible and keeps it stored.
            s_cContext.runOnUiThread(new Runnable() {
                public void run() {
                    if(bShow) {
                        view.sendRequestForAd();
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        // The view is returned before the posted visibility change has run.
        return bannerView;
    }

    public BurstlyView showBurstlyInterstitial(String szInterstitialId) {
        BurstlyView interstitialView = null;
        if(s_cContext == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.showBurstlyInterstitial: context is NULL!");
            return interstitialView;
        }

        if(szInterstitialId == null || szInterstitialId.length() == 0) {
            interstitialView = mViewInterstitial.isEmpty() ? null : mViewInterstitial.elements().nextElement();
        } else {
            interstitialView = mViewInterstitial.get(szInterstitialId);
        }
        if (interstitialView == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.showBurstlyInterstitial: interstitial is NULL, have you called initBurstlyInterstitial?");
        } else {
            // Unlike banners, this only requests an ad, runs on the calling thread and leaves
            // visibility unchanged.
            interstitialView.sendRequestForAd();
        }
        return interstitialView;
    }

    /**
     * Builds the "package=flag" list from the cached JSON content, not from the list stored by the
     * downloader. For example, if the cache holds the keys a.b and c.d and only a.b is installed,
     * the result is "a.b=1,c.d=0", in JSONObject key order. If the cache is empty or cannot be
     * parsed, the JSONObject constructor throws and "" is returned.
     */
    public String getFenvimexPromoGameList() {
    	String szResult = "";
		if(s_cContext == null) {
			JLogger.e("BurstlyManager", "BurstlyManager.getFenvimexPromoGameList: context is NULL, have you called setContext?");
		} else {
			SharedPreferences pref = s_cContext.getSharedPreferences(KEY_PREF_FENVIMEX_GAME_LIST, Context.MODE_PRIVATE);
			String szFileContent = pref.getString(KEY_PREF_FENVIMEX_GAME_LIST_CACHED_CONTENT, "");
			long lFileTime = pref.getLong(KEY_PREF_FENVIMEX_GAME_LIST_CACHED_TIME, 0);
			JLogger.e("GameActivity", "BEE_PROMO_REWARD : cache - " + lFileTime);
			JLogger.e("GameActivity", "BEE_PROMO_REWARD : cache - " + szFileContent);
			try {
				// parsing
				JSONObject json = new JSONObject(szFileContent);
				Iterator<String> szKeys = json.keys();
				StringBuilder sbResult = new StringBuilder();
				while (szKeys.hasNext()) {
					String szPackageName = szKeys.next();
					sbResult.append(szPackageName);
					sbResult.append("=");
					boolean bInstalled = canOpenUrl(s_cContext, szPackageName);
					if (bInstalled) {
						sbResult.append("1");
					} else {
						sbResult.append("0");
					}
					// The comma goes only between entries, so the list never ends with one.
					if (szKeys.hasNext()) {
						sbResult.append(",");
					}
				}
				szResult = sbResult.toString();
			} catch (Exception e) {
			}
		}
		return szResult;
    }

    public void onCreate() {
        if(s_cContext == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.onCreate: context is NULL!");
        } else {
            // AsyncTask.execute must be called on the main thread, so the call is posted there.
            // Because an AsyncTask instance runs only once, each onCreate call creates a new task.
            final BurstlyTargetingParamDownloaderTask downloader = new BurstlyTargetingParamDownloaderTask();
            s_cContext.runOnUiThread(new Runnable() {
                public void run() {
                    downloader.execute(s_cContext);
                }
            });
        }
    }

    public void onStart() {
    }

    public void onResume() {
        if(mViewBanner != null) {
            for(BurstlyView view : mViewBanner.values()) {
                view.onShowActivity();
            }
        }
        if(mViewInterstitial != null) {
            for(BurstlyView view : mViewInterstitial.values()) {
                view.onShowActivity();
            }
        }

        // If the launch intent carries a URI that BeePromoReward records as a pending reward, the
        // activity finishes and System.exit ends the process, so nothing after this runs. Without
        // a URI, any stored pending reward is checked instead.
        Uri data = s_cContext.getIntent().getData();
        if(data != null)
        {
            String szUrl = data.toString();
        	JLogger.d("BurstlyManager", "BurstlyManager.onResume: " + szUrl);
            boolean bRecorded = BeePromoReward.getInstance().recordPendingReward(szUrl, true);
            if(bRecorded) {
                s_cContext.finish();
                System.exit(0);
            }
        } else {
            BeePromoReward.getInstance().checkPendingReward();
        }
    }

    /**
     * Pausing mirrors onResume, calling onHideActivity on every stored view.
     */
    public void onPause() {
        if(mViewBanner != null) {
            for(BurstlyView view : mViewBanner.values()) {
                view.onHideActivity();
            }
        }
        if(mViewInterstitial != null) {
            for(BurstlyView view : mViewInterstitial.values()) {
                view.onHideActivity();
            }
        }
    }

    public void onStop() {

    }

    /**
     * The views are destroyed before the SDK is shut down. The maps keep their entries afterwards.
     */
    public void onDestroy() {
        if(s_cContext == null) {
            JLogger.e("BurstlyManager", "BurstlyManager.onDestroy: context is NULL");
        } else {
            if(mViewBanner != null) {
                for(BurstlyView view : mViewBanner.values()) {
                    view.destroy();
                }
            }
            if(mViewInterstitial != null) {
                for(BurstlyView view : mViewInterstitial.values()) {
                    view.destroy();
                }
            }
            BurstlySdk.shutdown(s_cContext);
        }
    }

    /**
     * Despite its name, this opens no URL: it asks PackageManager for the package's info and
     * treats NameNotFoundException as not installed.
     */
    public static boolean canOpenUrl(Context context, String szPackageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean installed = false;
		try {
			packageManager.getPackageInfo(szPackageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

    /**
     * doInBackground runs on a worker thread, and its string is delivered to onPostExecute on the
     * UI thread.
     */
    private class BurstlyTargetingParamDownloaderTask extends AsyncTask<Activity, Void, String> {
        private Activity context = null;

        @Override
        protected String doInBackground(Activity... params) {
            context = params[0];
            String szResult = "";
            try {
                SharedPreferences pref = params[0].getSharedPreferences(KEY_PREF_FENVIMEX_GAME_LIST, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                String szFileContent = pref.getString(KEY_PREF_FENVIMEX_GAME_LIST_CACHED_CONTENT, "");
                long lFileTime = pref.getLong(KEY_PREF_FENVIMEX_GAME_LIST_CACHED_TIME, 0);
                // The cache time is stored in seconds, and it is 0 when nothing has been cached,
                // so the difference then equals the current epoch seconds and exceeds the timeout.
                long lTimeDiff = (System.currentTimeMillis() / 1000) - lFileTime;
                // 60 * 60 * 24 * 7 = 604800 seconds.
                long lTimeout = 60 * 60 * 24 * 7; //7 days
                JLogger.e("GameActivity", "BEE_PROMO_REWARD : cache - " + lFileTime);
                JLogger.e("GameActivity", "BEE_PROMO_REWARD : cache - " + szFileContent);

                // download
                if (szFileContent.length() == 0 || lTimeDiff > lTimeout) {
                    URL url = new URL("http://cdn.platform.example/games.txt");
                    URLConnection connection = url.openConnection();
                    // The body is read in 4096-byte chunks, and the finally block closes the
                    // stream even when a read fails.
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = inputStream.read(buffer)) != -1) {
                            content.write(buffer, 0, length);
                        }
                    } finally {
                        inputStream.close();
                    }
                    // The bytes are decoded with the platform default charset.
                    szFileContent = new String(content.toByteArray());
                    lFileTime = System.currentTimeMillis() / 1000;
                    // These edits are only staged; if the parsing below throws, the commit is
                    // skipped and the new content and time are not saved.
                    edit.putString(KEY_PREF_FENVIMEX_GAME_LIST_CACHED_CONTENT, szFileContent);
                    edit.putLong(KEY_PREF_FENVIMEX_GAME_LIST_CACHED_TIME, lFileTime);
                }

                // parsing
                JSONObject json = new JSONObject(szFileContent);
                Iterator<String> szKeys = json.keys();
                StringBuilder sbResult = new StringBuilder();
                while(szKeys.hasNext()) {
                    String szPackageName = szKeys.next();
                    sbResult.append(szPackageName);
                    sbResult.append("=");
                    boolean bInstalled = canOpenUrl(params[0], szPackageName);
                    if(bInstalled) {
                        sbResult.append("1");
                    } else {
                        sbResult.append("0");
                    }
                    if(szKeys.hasNext()) {
                        sbResult.append(",");
                    }
                }

                // The computed list is stored under the same name as the preferences file.
                edit.putString(KEY_PREF_FENVIMEX_GAME_LIST, sbResult.toString());
                edit.commit();
                JLogger.d("Burstly", "PromoGames download list: " + sbResult.toString());

                szResult = sbResult.toString();
            } catch (java.lang.Exception e) {
                // Any network, I/O or JSON failure ends up here, and the result stays "".
                JLogger.d("Bustly", "BurstlyTargetingParamDownloaderTask error : " + e.getMessage());
            }
            return szResult;
        }

        @Override
        protected void onPostExecute(String szResult) {
            // The delegate is looked up when the task finishes and may be null; on failure it
            // receives "".
            BeePromoRewardDelegate delegate = GetInstance().getRewardDelegate();
            if(delegate != null) {
                delegate.fenvimexPromoGameList(szResult);
            }
        }
    }
}
