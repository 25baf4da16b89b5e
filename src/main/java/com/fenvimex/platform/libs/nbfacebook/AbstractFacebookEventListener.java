/*
 * Default FacebookEventListener whose four callbacks only write a debug line under the "Platform"
 * tag, so a subclass can override just the events it cares about.
 */
package com.fenvimex.platform.libs.nbfacebook;

import com.fenvimex.platform.JLogger;
import org.scribe.model.Token;

public class AbstractFacebookEventListener implements FacebookEventListener {

	@Override
	public void onFacebookLoginError() {
		JLogger.d("Platform", "AbstractTwitterEventListener.onSocialLoginError!");	
	}

	@Override
	public void onFacebookLoginSuccess(Token pAccessToken) {
		JLogger.d("Platform", "AbstractTwitterEventListener.onSocialLoginSuccess!");
	}

	@Override
	public void onFacebookPublishUpdateError() {
		JLogger.d("Platform", "AbstractTwitterEventListener.onSocialPublishUpdateError!");
	}

	@Override
	public void onFacebookPublishUpdateSuccess() {
		JLogger.d("Platform", "AbstractTwitterEventListener.onSocialPublishUpdateSuccess!");
	}

}
