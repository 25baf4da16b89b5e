/*
 * Adapts AsyncWeiboRunner callbacks for the users/show.json request that
 * WeiboManager.GetUserScreenName starts. The response text goes to OnGetUserScreenNameSucceed for
 * parsing, and I/O and Weibo errors alike become OnGetUserScreenNameFailed.
 */
package com.fenvimex.platform.libs.nbweibo;

import com.fenvimex.platform.JLogger;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;

public class WeiboGetUserScreenNameListener implements AsyncWeiboRunner.RequestListener{
	
	/**
	 * When this is null, callbacks only log and no screen name is saved, so
	 * WeiboManager.GetUsername keeps returning its "--" placeholder.
	 */
	private WeiboManager m_pManager = null;
	
	public WeiboGetUserScreenNameListener(WeiboManager pManager)
	{
		m_pManager = pManager;
	}

	@Override
	public void onComplete(String response) {
		JLogger.i("AndroidWeibo", "Succeed In Getting User Info!");
		if(m_pManager != null)
		{
			m_pManager.OnGetUserScreenNameSucceed(response);
		}
	}

	@Override
	public void onIOException(IOException e) {
		JLogger.i("AndroidWeibo", "[Error]Failed In Getting User Info!" + e.getMessage());		
		if(m_pManager != null)
		{
			m_pManager.OnGetUserScreenNameFailed();
		}
	}

	@Override
	public void onError(WeiboException e) {
		JLogger.i("AndroidWeibo", "Failed In Getting User Info!" + e.getMessage());	
		if(m_pManager != null)
		{
			m_pManager.OnGetUserScreenNameFailed();
		}
	}
}
