package com.elnetro.creditcard.util;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * Holds the Sina Weibo OAuth tokens between the screen that starts authorization and
 * WebViewActivity, which finishes it when the callback URL comes back.
 */
public class OAuthConstant {
	private static OAuthConstant instance = null;

	/**
	 * Set before the browser step and read back when the callback arrives; null until then.
	 */
	private RequestToken requestToken;
	private AccessToken accessToken;

	private OAuthConstant() {
	}

	/**
	 * synchronized, so two threads asking at once still share one instance.
	 */
	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
