/*
 * Opens the link passed as the "webLink" intent extra in a JavaScript-enabled WebView with a
 * loading bar, keeping all navigation inside the view. When a page navigates to a URL containing
 * KayouConstants.CALLBACK_URL, the WebViewClient reads the oauth_verifier query parameter. It
 * exchanges the request token held by OAuthConstant for an access token, stores the token and its
 * secret in the "kayouParamsSave" preferences and closes the screen. An options menu either clears
 * the WebView cache or closes the screen.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elnetro.creditcard.util.KayouConstants;
import com.elnetro.creditcard.util.OAuthConstant;

import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class WebViewActivity extends Activity {
	
	private WebView webView;
	private ProgressBar loadingProgress;
	private SharedPreferences settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_webview);
		
		settings = getSharedPreferences("kayouParamsSave", Context.MODE_PRIVATE);
		
		loadingProgress = (ProgressBar) findViewById(R.id.common_webview_pb);
		
		Bundle bundle = getIntent().getExtras();
		
		webView = (WebView) findViewById(R.id.common_webview);
		
		webView.requestFocus();
		//设置支持Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		//设置进度滚动条
		webView.setWebChromeClient(new WebChromeClient() { 
		    public void onProgressChanged(WebView view, int newProgress) { 
		    	// The bar is hidden once loading reaches 90 percent rather than 100. It is shown
		    	// again with the current value whenever a new load reports less.
		    	if(newProgress >= 90) {
		    		if(loadingProgress.getVisibility() == View.VISIBLE) {
		    			loadingProgress.setVisibility(View.GONE);
		    		}
				}else {
					if(loadingProgress.getVisibility() == View.GONE) {
						loadingProgress.setVisibility(View.VISIBLE);
	    		    }
					loadingProgress.setProgress(newProgress);
				}
		    } 
		}); 
		webView.setWebViewClient(new WebViewC());
		
		// The caller must supply "webLink" in the intent extras, since it is read straight from
		// the bundle.
		String loadUrl = bundle.getString("webLink");
		webView.loadUrl(loadUrl);
	}
	
	class WebViewC extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL keeps all navigation inside this WebView; URLs other
			// than the callback are loaded here explicitly.
			if(url.contains(KayouConstants.CALLBACK_URL)) {  
		    	//新浪微博授权成功后的回调地址，携带oauth_verifier参数
		           Uri uri = Uri.parse(url);  
		           String oauth_verifier = uri.getQueryParameter("oauth_verifier");
		           
		           // The verifier is exchanged using the request token currently held by the
		           // OAuthConstant singleton, and the resulting access token is stored back there.
		           RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
		           try {
		        	    //获取accessToken
		        	    AccessToken accessToken = requestToken.getAccessToken(oauth_verifier); 
		        	    OAuthConstant.getInstance().setAccessToken(accessToken);
		        	    
		        	    //存储在本地sharedPreferences中
		        	    settings = getSharedPreferences("kayouParamsSave", Context.MODE_PRIVATE);
		        	    SharedPreferences.Editor editor = settings.edit();
		        	    editor.putString("accessToken", accessToken.getToken());
		        	    editor.putString("tokenSecret", accessToken.getTokenSecret());
		        	    editor.commit();
		        	    
		        	    // On success the screen closes. On a WeiboException it stays open with a
		        	    // message so the user can try again.
		        	    finish();
		           }catch (WeiboException weiboException) {
		        	    Toast.makeText(getApplicationContext(), "网络不稳定,请再试一次", Toast.LENGTH_SHORT).show();
		        	    weiboException.printStackTrace();
		           }
			}else {
				view.loadUrl(url);
			}
			return true;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "清除缓存");
		menu.add(0, 2, 0, "返回上一级");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1) {
			webView.clearCache(true);  	
			Toast.makeText(getApplicationContext(), "缓存清理成功", Toast.LENGTH_SHORT).show();
		}else if(item.getItemId() == 2) {
			finish();
		}
		// Ids 1 and 2 match the items added in onCreateOptionsMenu.
		return super.onOptionsItemSelected(item);
	}
}
