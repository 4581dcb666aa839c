// Stand-in for weibo4android's WeiboException: a Sina Weibo request that failed.
package weibo4android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
