/*
 * Builds a menu screen where rows 1, 2, 3, 4 and 6 open other screens and row 5 manages a Sina
 * Weibo binding, kept as the "accessToken" string in the "kayouParamsSave" preferences. Row 5
 * shows the binding state. When a token is stored, a tap asks to unbind, and confirming clears the
 * token and rewires the row to start binding instead. Binding fetches an OAuth request token on a
 * worker thread, stores it in the OAuthConstant singleton, then opens WebViewActivity on the
 * authorization URL. onResume repeats the bound check so that a token saved while this screen was
 * hidden shows up on return.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetro.creditcard.model.GlobalProperties;
import com.elnetro.creditcard.util.KayouConstants;
import com.elnetro.creditcard.util.OAuthConstant;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.RequestToken;

public class MoreExtraActivity extends Activity {
	/**
	 * Binding label on row 5; it is rewritten by the initial check, by onResume and by a confirmed
	 * unbind.
	 */
	private TextView weiboBindView;
	/**
	 * Shared handle for the stored token: onCreate and onResume read it, and the unbind
	 * confirmation writes it.
	 */
	private SharedPreferences settings;
	private RelativeLayout lineLayout5;
	private Button btnBack;
	private RelativeLayout lineLayout1;
	private RelativeLayout lineLayout2;
	private RelativeLayout lineLayout3;
	private RelativeLayout lineLayout4;
	private RelativeLayout lineLayout6;

	/**
	 * The bound or unbound listener for row 5 is chosen from the token stored when the screen is
	 * created; the other rows get fixed navigation listeners.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_extra);
		settings = getSharedPreferences("kayouParamsSave", MODE_PRIVATE);
		weiboBindView = (TextView) findViewById(R.id.line_5_bind_status);
		lineLayout5 = (RelativeLayout) findViewById(R.id.line_5_layout);
		String accessToken = settings.getString("accessToken", null);
		// A missing token and an empty string both count as unbound, so only a non-empty value
		// shows the bound state.
		if (accessToken != null && !accessToken.equals("")) {
			weiboBindView.setText("已绑定");
			lineLayout5.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Cancelling leaves the token and listener untouched; the empty negative
						// handler relies on the dialog closing itself on any button.
						new AlertDialog.Builder(MoreExtraActivity.this).setTitle(
								"提示").setMessage("您确定取消新浪微博的绑定吗？").setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										SharedPreferences.Editor settingsEditor = settings
												.edit();
										// Putting null removes the key, so later getString calls
										// return the null default and the checks in onCreate and
										// onResume read unbound.
										settingsEditor.putString("accessToken", null);
										// commit writes synchronously, so the token is gone before
										// the label and listener change.
										settingsEditor.commit();
										weiboBindView.setText("未绑定");
										// Without this swap, the row would keep its old listener
										// and reopen the unbind dialog even though the token is
										// gone.
										lineLayout5
												.setOnClickListener(new View.OnClickListener() {
													
													public void onClick(
															View v) {
														// The token request is a network call, so it runs
														// off the UI thread. Only the results cross back via
														// runOnUiThread.
														new Thread(new Runnable() {
															public void run() {
																Weibo weibo = new Weibo();
																try {
																	final RequestToken requestToken = weibo
																			.getOAuthRequestToken(KayouConstants.CALLBACK_URL);
																	// The token reaches later steps only through this
																	// singleton; the intent below carries just the URL
																	// string.
																	OAuthConstant
																			.getInstance()
																			.setRequestToken(
																					requestToken);
																	runOnUiThread(new Runnable() {
																		public void run() {
																			// The suffix is joined with "&", which assumes the
																			// URL already has a query. For example,
																			// "…?oauth_token=x" becomes
																			// "…?oauth_token=x&display=mobile".
																			Uri uri = Uri
																					.parse(requestToken
																							.getAuthenticationURL()
																							+ "&display=mobile");

																			// In this path the flag is set only after a token is
																			// fetched, so a failed request leaves it as it was.
																			GlobalProperties.oauthBackView = 2;
																			Intent myIntent = new Intent(
																					getApplicationContext(),
																					WebViewActivity.class);
																			Bundle bundle = new Bundle();
																			bundle.putString(
																					"webLink",
																					uri.toString());
																			myIntent.putExtras(bundle);
																			startActivity(myIntent);
																		}
																	});
																} catch (WeiboException e) {
																	// On failure no screen opens; the toast is posted to
																	// the UI thread because the worker thread cannot
																	// show it.
																	e.printStackTrace();
																	runOnUiThread(new Runnable() {
																		public void run() {
																			Toast
																					.makeText(
																							getApplicationContext(),
																							"服务器无响应，请稍候再试～",
																							Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
																}
															}
														}).start();

													}
												});
									}
								}).show();
					}
				});
		} else {
			// Unbound path: same token fetch and web view launch as after an unbind, without a
			// confirmation step.
			lineLayout5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 未绑定的情况
					GlobalProperties.oauthBackView = 2;
					// The global flag was set just before this thread starts, so it stays 2 even
					// when the fetch fails, unlike the post-unbind path.
					new Thread(new Runnable() {
						public void run() {
							Weibo weibo = new Weibo();
							try {
								// The request runs on a worker thread. The screen is opened, or on a
								// WeiboException only a toast shown, back on the UI thread.
								final RequestToken requestToken = weibo
										.getOAuthRequestToken(KayouConstants.CALLBACK_URL);
								// Stored in a global
								OAuthConstant.getInstance().setRequestToken(
										requestToken);
								runOnUiThread(new Runnable() {
									public void run() {
										Uri uri = Uri.parse(requestToken
												.getAuthenticationURL()
												+ "&display=mobile");

										Intent myIntent = new Intent(
												getApplicationContext(),
												WebViewActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("webLink", uri.toString());
										myIntent.putExtras(bundle);

										startActivity(myIntent);
									}
								});
							} catch (WeiboException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(),
												"服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}
			});
		}

		// Back closes only this screen and returns to whatever launched it.
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// Rows 1 to 4 each start a screen with an empty intent and pass no data.
		lineLayout1 = (RelativeLayout) findViewById(R.id.line_1_layout);
		lineLayout1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(),
						UserSettingsActivity.class);
				startActivity(myIntent);
			}
		});

		lineLayout2 = (RelativeLayout) findViewById(R.id.line_2_layout);
		lineLayout2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(),
						UserGuideActivity.class);
				startActivity(myIntent);
			}
		});

		lineLayout3 = (RelativeLayout) findViewById(R.id.line_3_layout);
		lineLayout3.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(),
						UserFeedbackActivity.class);
				startActivity(myIntent);
			}
		});

		lineLayout4 = (RelativeLayout) findViewById(R.id.line_4_layout);
		lineLayout4.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(),
						AboutUsActivity.class);
				startActivity(myIntent);
			}
		});
		
		lineLayout6 = (RelativeLayout) findViewById(R.id.line_6_layout);
		lineLayout6.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(),
						BankListActivity.class);
				// The flag is set on every tap of row 6 and is not cleared anywhere in this class.
				GlobalProperties.needSaveBankList = true;
				startActivity(myIntent);
			}
		});

	}

	@Override
	protected void onResume() {
		// onResume also runs right after onCreate, so on first display a bound row gets its
		// listener set twice to equivalent handlers.
		super.onResume();
		String accessToken = settings.getString("accessToken", null);
		// When no token is stored, nothing here changes, and the label and listener keep whatever
		// state they last had.
		if (accessToken != null && !accessToken.equals("")) {
			weiboBindView.setText("已绑定");
			lineLayout5.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							new AlertDialog.Builder(MoreExtraActivity.this).setTitle(
									"提示").setMessage("您确定取消新浪微博的绑定吗？").setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {

										}
									}).setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											SharedPreferences.Editor settingsEditor = settings
													.edit();
											// Same clearing as in onCreate's dialog; the two
											// copies must stay in step or the two entry points
											// would unbind differently.
											settingsEditor.putString("accessToken", null);
											settingsEditor.commit();
											weiboBindView.setText("未绑定");
											lineLayout5
													.setOnClickListener(new View.OnClickListener() {
														
														public void onClick(
																View v) {
															new Thread(new Runnable() {
																public void run() {
																	Weibo weibo = new Weibo();
																	try {
																		final RequestToken requestToken = weibo
																				.getOAuthRequestToken(KayouConstants.CALLBACK_URL);
																		OAuthConstant
																				.getInstance()
																				.setRequestToken(
																						requestToken);
																		runOnUiThread(new Runnable() {
																			public void run() {
																				Uri uri = Uri
																						.parse(requestToken
																								.getAuthenticationURL()
																								+ "&display=mobile");

																				// As in the onCreate copy, the flag is set only once
																				// a request token has arrived.
																				GlobalProperties.oauthBackView = 2;
																				Intent myIntent = new Intent(
																						getApplicationContext(),
																						WebViewActivity.class);
																				Bundle bundle = new Bundle();
																				bundle.putString(
																						"webLink",
																						uri.toString());
																				myIntent.putExtras(bundle);
																				startActivity(myIntent);
																			}
																		});
																	} catch (WeiboException e) {
																		e.printStackTrace();
																		runOnUiThread(new Runnable() {
																			public void run() {
																				Toast
																						.makeText(
																								getApplicationContext(),
																								"服务器无响应，请稍候再试～",
																								Toast.LENGTH_SHORT)
																						.show();
																			}
																		});
																	}
																}
															}).start();

														}
													});
										}
									}).show();
						}
					});
			}

	}

}
