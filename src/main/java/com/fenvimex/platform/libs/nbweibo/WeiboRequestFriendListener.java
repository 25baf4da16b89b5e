/*
 * Maps the three AsyncWeiboRunner outcomes of a friend request onto
 * WeiboManager.OnRequestFriendSucceed or OnRequestFriendFailed, which forward to the event
 * listener. The response text itself is dropped, so any ids must be collected elsewhere.
 */
package com.fenvimex.platform.libs.nbweibo;

import com.fenvimex.platform.JLogger;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;

public class WeiboRequestFriendListener implements AsyncWeiboRunner.RequestListener {
	
	/**
	 * Checked before each use, so a null manager leaves the callbacks doing nothing beyond
	 * logging.
	 */
	private WeiboManager m_pManager = null;
	
	public WeiboRequestFriendListener(WeiboManager pManager)
	{
		m_pManager = pManager;
	}
	
	@Override
	public void onComplete(String response) {
		if (m_pManager != null) {
			m_pManager.OnRequestFriendSucceed();
		}
	}

	@Override
	public void onIOException(IOException e) {
		JLogger.e("WeiboRequestFriendListener", "WeiboRequestFriendListener.onIOException:" + e.getMessage());
		if (m_pManager != null) {
			m_pManager.OnRequestFriendFailed();
		}
	}

	@Override
	public void onError(WeiboException e) {
		JLogger.e("WeiboRequestFriendListener", "WeiboRequestFriendListener.onError:" + e.getMessage());
		if(m_pManager != null) {
			m_pManager.OnRequestFriendFailed();
		}
	}
}
