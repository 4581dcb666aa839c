// Stand-in for weibo4android's Weibo client (Sina Weibo sign-in and posting). Nothing goes to
// Sina: a request token is made here (random hex), and a status is posted only once a token is
// set, into a list kept in this process that getPostedStatuses() shows.
package weibo4android;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import weibo4android.http.RequestToken;

public class Weibo {
	public static final String CONSUMER_KEY = "creditcard-consumer-key";
	public static final String CONSUMER_SECRET = "creditcard-consumer-secret";

	private static final List<String> postedStatuses = new ArrayList<String>();

	private String token;
	private String tokenSecret;

	/**
	 * A request token for signing in; the sign-in page returns to callbackURL.
	 */
	public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
		if (callbackURL == null || callbackURL.equals("")) {
			throw new WeiboException("no callback URL");
		}
		return new RequestToken(UUID.randomUUID().toString().replace("-", ""));
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public void updateStatus(String status) throws WeiboException {
		if (token == null || token.equals("") || tokenSecret == null || tokenSecret.equals("")) {
			throw new WeiboException("not signed in: no access token");
		}
		if (status == null || status.equals("")) {
			throw new WeiboException("empty status");
		}
		synchronized (postedStatuses) {
			postedStatuses.add(status);
		}
	}

	/**
	 * The statuses posted so far in this process, oldest first.
	 */
	public static List<String> getPostedStatuses() {
		synchronized (postedStatuses) {
			return new ArrayList<String>(postedStatuses);
		}
	}
}
