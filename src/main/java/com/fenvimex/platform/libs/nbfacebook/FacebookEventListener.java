/*
 * Callbacks that tell the caller how a login attempt and a feed post turned out.
 */
package com.fenvimex.platform.libs.nbfacebook;

import org.scribe.model.Token;

public interface FacebookEventListener {
	void onFacebookLoginSuccess(Token pAccessToken);
	void onFacebookLoginError();
	void onFacebookPublishUpdateSuccess();
	void onFacebookPublishUpdateError();
}
