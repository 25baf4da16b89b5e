package com.fenvimex.platform.data;

import android.content.Context;
import android.webkit.CookieManager;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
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

	private static String hash(String szText) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return new BigInteger(1, md.digest(szText.getBytes("UTF-8"))).toString(16);
	}
}
