// Stand-in for weibo4android's RequestToken: the OAuth request token that the Sina sign-in page
// is opened with and that, with the verifier the page returns, is exchanged for an access token.
package weibo4android.http;

import java.util.UUID;

import weibo4android.WeiboException;

public class RequestToken {
	private final String token;

	public RequestToken(String token) {
		this.token = token;
	}

	public String getAuthenticationURL() {
		return "http://api.t.sina.com.cn/oauth/authenticate?oauth_token=" + token;
	}

	/**
	 * Refuses an empty verifier, as when sign-in was not completed.
	 */
	public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
		if (oauthVerifier == null || oauthVerifier.equals("")) {
			throw new WeiboException("no oauth_verifier");
		}
		return new AccessToken(randomHex(), randomHex());
	}

	private static String randomHex() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
