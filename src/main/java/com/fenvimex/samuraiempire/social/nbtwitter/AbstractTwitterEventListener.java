/*
 * Default TwitterEventListener in which every callback only writes a debug line under the
 * "Platform" tag. A subclass can override just the events it needs and leave the rest as logging
 * no-ops.
 */
package com.fenvimex.samuraiempire.social.nbtwitter;

import com.fenvimex.platform.JLogger;
import org.scribe.model.Token;

public class AbstractTwitterEventListener implements TwitterEventListener {

	@Override
	public void onTwitterLoginError() {
		JLogger.d("Platform", "AbstractTwitterEventListener.onSocialLoginError!");
	}

	@Override
	public void onTwitterLoginSuccess(Token pAccessToken) {
		JLogger.d("Platform", "AbstractTwitterEventListener.onSocialLoginSuccess!");
	}

	@Override
	public void onTwitterPublishUpdateError(int errorCode) {
		JLogger.d("Platform", "AbstractTwitterEventListener.onSocialPublishUpdateError!");
	}

	@Override
	public void onTwitterPublishUpdateSuccess() {
		JLogger.d("Platform", "AbstractTwitterEventListener.onSocialPublishUpdateSuccess!");
	}

	@Override
	public void onTwitterRequestFriendError() {
		JLogger.d("Platform", "AbstractTwitterEventListener.onTwitterGetFriendError");
	}

	@Override
	public void onTwitterRequestFriendSuccess() {
		JLogger.d("Platform", "AbstractTwitterEventListener.onTwitterGetFriendErrorSuccess");
	}
	
}
