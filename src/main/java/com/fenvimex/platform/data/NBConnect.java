package com.fenvimex.platform.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.activity.NBPlatformActivity;
import com.fenvimex.platform.config.NBConfig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The game's connection to the platform: the device login, and the events for the game's listener.
 */
public class NBConnect {
	public static final String INTENT_EXTRA_KEY_JAVASCRIPT = "com.fenvimex.platform.data.NBConnect.INTENT_EXTRA_KEY_JAVASCRIPT";

	private static final String TAG = "NBConnect";
	private static NBConnect s_instance = null;

	private NBConnectEventListener m_listener = null;
	private NBPlatformInterface m_platformInterface = null;
	private NBConfig m_config = null;
	private String m_szFenvimexId = null;
	private String m_szStashedCookie = null;

	public static synchronized NBConnect getInstance() {
		if (s_instance == null) {
			s_instance = new NBConnect();
		}
		return s_instance;
	}

	public void setEventListener(NBConnectEventListener listener) {
		m_listener = listener;
	}

	public NBConnectEventListener getEventListener() {
		return m_listener;
	}

	public void onCreate(NBPlatformInterface platformInterface, NBConfig config) {
		m_platformInterface = platformInterface;
		m_config = config;
	}

	public void setConfig(NBConfig config) {
		m_config = config;
	}

	public NBConfig getConfig() {
		return m_config;
	}

	public NBPlatformInterface getPlatformInterface() {
		return m_platformInterface;
	}

	public String getFenvimexId() {
		return m_szFenvimexId;
	}

	/**
	 * Logs the device in at the platform server on a worker thread. The session cookie is copied to the
	 * WebView cookies, so the dashboard is logged in too; the listener then gets the device info and the id.
	 */
	public void loginInBackground() {
		final NBConfig config = m_config;
		final Context context = config.getContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				login(config, context);
			}
		}, "NBConnect.login").start();
	}

	private void login(NBConfig config, Context context) {
		String szBase = config.getServerUrlBase();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("app_id", config.getAppId()));
			params.add(new BasicNameValuePair("device_id", hash(NBDeviceAuth.GenerateUniqueID(context) + config.getHashSalt())));
			HttpPost post = new HttpPost(szBase + "api/device/login");
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = HTTPManager.GetHttpClient().execute(post);
			String szBody = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				JLogger.e(TAG, "login failed: " + response.getStatusLine() + " " + szBody);
				return;
			}
			JSONObject json = NBJSONUtil.convertToJson(szBody);
			String szDeviceInfo = json.getString("device_info");
			m_szFenvimexId = json.getString("fenvimex_id");

			CookieManager cookieManager = CookieManager.getInstance();
			for (Cookie cookie : HTTPManager.GetCookieStore().getCookies()) {
				cookieManager.setCookie(szBase, cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath());
			}
			JLogger.i(TAG, "logged in as " + m_szFenvimexId);

			if (m_listener != null) {
				m_listener.onReceiveDeviceInfo(szDeviceInfo);
				m_listener.onReceiveFenvimexId(m_szFenvimexId);
			}
		} catch (Exception e) {
			JLogger.e(TAG, "login failed at " + szBase, e);
		}
	}

	/** Asks the platform server for the registration reward of the logged-in player. */
	public void giveRegistrationReward() {
		final String szBase = m_config.getServerUrlBase();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = HTTPManager.GetHttpClient().execute(new HttpPost(szBase + "api/registration/reward"));
					JLogger.i(TAG, "giveRegistrationReward: " + response.getStatusLine() + " "
							+ EntityUtils.toString(response.getEntity(), "UTF-8"));
				} catch (Exception e) {
					JLogger.e(TAG, "giveRegistrationReward failed", e);
				}
			}
		}, "NBConnect.reward").start();
	}

	public void giveRegistrationRewardSuccess() {
		giveRegistrationReward();
	}

	/**
	 * Brings the dashboard to the front at the tour page. One that is not loaded yet gets the page as a queued
	 * line, run once it has loaded.
	 */
	public void openDashboardScreenTourPage() {
		String szJavascript = "window.location.href = '" + m_config.getServerUrlFull() + m_config.getServerPathTour() + "';";
		NBPlatformActivity platform = (NBPlatformActivity) NBContextManager.getInstance().getPlatformActivity();
		Intent intent = new Intent(m_config.getContext(), NBPlatformActivity.class);
		if (platform == null) {
			Bundle pJavascript = new Bundle();
			pJavascript.putString("0", szJavascript);
			intent.putExtra(INTENT_EXTRA_KEY_JAVASCRIPT, pJavascript);
		}
		m_config.getContext().startActivity(intent);
		if (platform != null) {
			platform.executeJavascript(szJavascript);
			platform.executeJavascript("$('body').trigger('dashboardIsOpening');");
			onDashboardOpened(platform.getRootLayout());
		}
	}

	public void closeDashboardScreen() {
		NBPlatformActivity platform = (NBPlatformActivity) NBContextManager.getInstance().getPlatformActivity();
		if (platform != null) {
			platform.dismissFenvimexPlatform();
		}
	}

	public void onDashboardOpened(View root) {
		if (m_listener != null) {
			m_listener.onDashboardOpened(root);
		}
	}

	public void onDashboardClosed(View root) {
		if (m_listener != null) {
			m_listener.onDashboardClosed(root);
		}
	}

	/** The game's pause and resume: the WebView cookies (the platform session) are synced while it runs and saved when it pauses. */
	public void onPause() {
		CookieManager.getInstance().flush();
	}

	public void onResume() {
		CookieSyncManager.createInstance(m_config.getContext()).startSync();
	}

	/** Puts the WebView cookies of szUrl aside (the Facebook logout clears the WebView cookies); unstashCookie sets them back. */
	public synchronized void stashCookie(String szUrl) {
		m_szStashedCookie = CookieManager.getInstance().getCookie(szUrl);
	}

	public synchronized void unstashCookie(String szUrl) {
		if (m_szStashedCookie != null) {
			for (String szCookie : m_szStashedCookie.split(";")) {
				CookieManager.getInstance().setCookie(szUrl, szCookie.trim());
			}
		}
	}

	private static String hash(String szText) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return new BigInteger(1, md.digest(szText.getBytes("UTF-8"))).toString(16);
	}
}
