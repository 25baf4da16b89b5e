package com.fenvimex.nbmixi;

import org.scribe.model.Token;

/**
 * An abstract interface for listening Mixi events
 */
public interface MixiEventListener {

	/**
	 * Fired when a request action has successfully completed
	 */
	public void onMixiRequestFriendSuccess();

	/**
	 * Fired when a request action fails to complete
	 */
	public void onMixiRequestFriendError();

	/**
	 * Fired when a publish action has successfully completed
	 */
	public void onMixiPublishUpdateSuccess();

	/**
	 * Fired when a publish update action fails to complete
	 */
	public void onMixiPublishUpdateError();

	/**
	 * Fired when the user successfully logins to mixi
	 * 
	 * @param accessToken
	 *            the accessToken in case the request is successful
	 */
	public void onMixiLoginSuccess(Token accessToken);

	/**
	 * Fired when the user fails to login
	 */
	public void onMixiLoginError();
}
