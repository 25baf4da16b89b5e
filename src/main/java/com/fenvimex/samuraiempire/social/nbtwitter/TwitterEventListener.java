/*
 * Success and error callback pairs for the three Twitter operations: logging in, posting a status
 * update and fetching friend ids.
 */
package com.fenvimex.samuraiempire.social.nbtwitter;

import org.scribe.model.Token;

public interface TwitterEventListener {

	void onTwitterLoginSuccess(Token pAccessToken);
	void onTwitterLoginError();
	void onTwitterPublishUpdateSuccess();
	void onTwitterPublishUpdateError(int errorCode);
	void onTwitterRequestFriendSuccess();
	void onTwitterRequestFriendError();
}
