/*
 * Receives the result of the Weibo authorization dialog. On success it turns the returned bundle
 * into an AccessToken, installs it on the Weibo instance and persists it through WeiboSession
 * before telling WeiboManager. Cancel, dialog errors and Weibo exceptions all become
 * OnLoginFailed.
 */
package com.fenvimex.platform.libs.nbweibo;

import android.os.Bundle;

import com.fenvimex.platform.JLogger;
import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

public class WeiboLoginListener implements
		WeiboDialogListener {
	
	private Weibo mWeibo = null;
	private WeiboSession mWeiboSession = null;
	private WeiboManager mWeiboManager = null;
	
	public WeiboLoginListener(WeiboManager pManager, Weibo weibo, WeiboSession weiboSession)
	{
		mWeiboManager = pManager;
		mWeibo = weibo;
		mWeiboSession = weiboSession;
	}

	@Override
	public void onComplete(Bundle values) {
		
		JLogger.i("AndroidWeibo", "Auth Succeed!");
		
        String token = values.getString("access_token");
        String expires_in = values.getString("expires_in");
        // The token must be installed and saved before OnLoginSucceed, because that callback reads
        // mWeibo.getAccessToken() to build the listener's Token and to start the user-id request.
        // The token is paired with the app secret, which is the value getSecret() later returns.
        AccessToken accessToken = new AccessToken(token, mWeiboManager.getAppSecret());
        accessToken.setExpiresIn(expires_in);
        mWeibo.setAccessToken(accessToken);
        mWeiboSession.SaveAccessToken(accessToken);

		if(mWeiboManager != null)
		{
			mWeiboManager.OnLoginSucceed();
		}
	}

	@Override
	public void onError(DialogError e) {
		JLogger.i("AndroidWeibo", "WeiboLoginListener.onError:" + e.getMessage());
		if(mWeiboManager != null)
		{
			mWeiboManager.OnLoginFailed();
		}
	}

	@Override
	public void onCancel() {
		JLogger.i("AndroidWeibo", "WeiboLoginListener.onCancel");
		if(mWeiboManager != null)
		{
			mWeiboManager.OnLoginFailed();
		}
	}

	@Override
	public void onWeiboException(WeiboException e) {
		JLogger.i("AndroidWeibo", "WeiboLoginListener.onWeiboException:" + e.getMessage());
		if(mWeiboManager != null)
		{
			mWeiboManager.OnLoginFailed();
		}
	}
}
