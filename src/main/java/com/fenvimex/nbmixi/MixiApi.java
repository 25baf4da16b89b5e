package com.fenvimex.nbmixi;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.utils.OAuthEncoder;

/**
 * scribe's provider for the mixi Graph API: the authorize page of the OAuth 2 code flow. The code
 * is traded for a token by MixiManager itself.
 */
public class MixiApi extends DefaultApi20 {

	private static final String AUTHORIZE_URL = "https://mixi.jp/connect_authorize.pl?client_id=%s&response_type=code&scope=%s&redirect_uri=%s";

	@Override
	public String getAccessTokenEndpoint() {
		return "https://secure.mixi-platform.com/2/token";
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		return String.format(AUTHORIZE_URL, config.getApiKey(), OAuthEncoder.encode(config.getScope()),
				OAuthEncoder.encode(config.getCallback()));
	}
}
