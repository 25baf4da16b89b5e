package com.fenvimex.platform.libs.nbweibo;

import org.scribe.model.Token;

/**
 * WeiboEventListener is response to call back for user when event happen
 * @className:     WeiboEventListener
 */
public interface WeiboEventListener {
	
	/**
	 * The token passed on success carries the current session's access token and its secret.
	 */
	public void onWeiboLoginSuccess(Token token);
	public void onWeiboLoginError();
	public void onWeiboPublishUpdateSuccess();
	public void onWeiboPublishUpdateError();
	public void onWeiboRequestFriendSuccess();
	public void onWeiboRequestFriendError();

}
