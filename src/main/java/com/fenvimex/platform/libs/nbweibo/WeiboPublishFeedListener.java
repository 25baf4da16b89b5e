/*
 * Receives the outcome of the statuses/update.json POST made by WeiboManager.publishFeed. It
 * reports success without reading the response body, and reports failure for I/O and Weibo errors
 * alike; the manager passes either result to its WeiboEventListener.
 */
package com.fenvimex.platform.libs.nbweibo;

import com.fenvimex.platform.JLogger;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;

public class WeiboPublishFeedListener implements AsyncWeiboRunner.RequestListener {
	
	/**
	 * When this is null, the callbacks only log or do nothing.
	 */
	private WeiboManager m_pManager = null;
	
	public WeiboPublishFeedListener(WeiboManager pManager)
	{
		m_pManager = pManager;
	}

	@Override
	public void onComplete(String response) {
		if (m_pManager != null) {			
			m_pManager.OnPublishFeedSucceed();
 		}
	}

	@Override
	public void onIOException(IOException e) {
		JLogger.e("WeiboPublishFeedListener", "WeiboPublishFeedListener.onIOException:" + e.getMessage());
		if(m_pManager != null)
		{
			m_pManager.OnPublishFeedFailed();
		}
	}

	@Override
	public void onError(WeiboException e) {
		JLogger.e("WeiboPublishFeedListener", "WeiboPublishFeedListener.onError:" + e.getMessage());
		if(m_pManager != null)
		{
			m_pManager.OnPublishFeedFailed();
		}
	}
}
