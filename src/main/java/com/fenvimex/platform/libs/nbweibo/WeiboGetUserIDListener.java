/*
 * Adapts AsyncWeiboRunner callbacks for the account/get_uid.json request that
 * WeiboManager.GetUserID starts. The raw response text goes to OnGetUserIDSucceed, and both I/O
 * and Weibo errors become the same OnGetUserIDFailed call.
 */
package com.fenvimex.platform.libs.nbweibo;

import com.fenvimex.platform.JLogger;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;

public class WeiboGetUserIDListener implements AsyncWeiboRunner.RequestListener{
	
	/**
	 * When this is null, every callback only logs and nothing reaches the manager.
	 */
	private WeiboManager m_pManager = null;
	
	public WeiboGetUserIDListener(WeiboManager pManager)
	{
		m_pManager = pManager;
	}

	@Override
	public void onComplete(String response) {
		JLogger.i("AndroidWeibo", "Succeed In Getting User Info!");
		if(m_pManager != null)
		{
			m_pManager.OnGetUserIDSucceed(response);
		}
	}

	@Override
	public void onIOException(IOException e) {
		JLogger.i("AndroidWeibo", "[Get User ID - IO Error]Failed In Getting User Info!" + e.getMessage());		
		if(m_pManager != null)
		{
			m_pManager.OnGetUserIDFailed();
		}
	}

	@Override
	public void onError(WeiboException e) {
		JLogger.i("AndroidWeibo", "[Get User ID - Error]Failed In Getting User Info!" + e.getMessage());	
		if(m_pManager != null)
		{
			m_pManager.OnGetUserIDFailed();
		}
	}
}
