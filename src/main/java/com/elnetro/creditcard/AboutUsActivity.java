/*
 * Shows an about screen with the installed version name and four buttons, all wired once in
 * onCreate. The feedback button opens a mail-app chooser only when an account lookup returns
 * non-null; otherwise it shows a toast. The phone button shows a confirm dialog and places the
 * call only if isSimCardExist does not report a missing SIM. The website button confirms, then
 * opens a browser on the site address. Back simply finishes the activity. Apart from the view
 * fields set in onCreate, the handlers share no state.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetro.creditcard.util.KayouUtil;

/**
 * 关于我们
 */
public class AboutUsActivity extends Activity {

	// 返回按钮
	private Button btnBack;
	// 官方网站
	private Button btnWebSite;
	// 客户热线
	private Button btnTel;
	// 建议反馈
	private Button btnEmail;

	private TextView verioncodeText; // 显示版本号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_us);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnWebSite = (Button) findViewById(R.id.btn_website);
		btnTel = (Button) findViewById(R.id.btn_tel);
		btnEmail = (Button) findViewById(R.id.btn_email);

		verioncodeText = (TextView) findViewById(R.id.about_us_tips_2);
		// getVersionName falls back to an empty string when the package lookup fails, so the label
		// then shows only its prefix.
		verioncodeText.setText("软件版本：" + getVersionName());

		btnEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String gAccount = KayouUtil.getGmail(AboutUsActivity.this
						.getApplicationContext());
				// A null result from the account lookup is treated as no configured mail account;
				// only a toast is shown and no intent is started.
				if (gAccount == null) {
					Toast.makeText(AboutUsActivity.this
							.getApplicationContext(), "请先设置邮箱账户并开启邮箱功能",
							Toast.LENGTH_SHORT).show();
				} else {
					// 启动发送邮件
					Intent email = new Intent(Intent.ACTION_SEND);
					// The chooser lists the apps that accept ACTION_SEND for this generic type;
					// the recipient and subject are passed as extras and the body is empty.
					email.setType("application/octet-stream");
					String[] emailReciver = new String[] { "feedback@mail.example" };
					String emailSubject = "意见反馈";

					email.putExtra(Intent.EXTRA_EMAIL, emailReciver);
					email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
					email.putExtra(Intent.EXTRA_TEXT, "");

					// 调用系统的邮件系统
					startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
				}

			}
		});

		btnTel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any SIM state other than absent passes this check, so the dialog is also offered
				// for locked or not-ready cards.
				if (isSimCardExist()) {
					new AlertDialog.Builder(AboutUsActivity.this)
							.setTitle("提示")
							.setMessage("电话：021-55500000")
							.setPositiveButton(
									"拨打电话",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// ACTION_CALL dials at once, with no dialer
											// confirmation, which is why the dialog comes first;
											// on Android it also needs the CALL_PHONE permission.
											Intent intent = new Intent(
													Intent.ACTION_CALL, Uri
															.parse("tel:021-55500000"));
											startActivity(intent);

										}
									}).setNegativeButton("取消", null).show();
				} else {
					Toast.makeText(AboutUsActivity.this.getApplicationContext(), "您的设备不支持拨打电话服务", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnWebSite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(AboutUsActivity.this)
						.setTitle("提示")
						.setMessage("网址：http://www.site.example")
						.setPositiveButton("访问网站",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri
														.parse("http://www.site.example"));
										// This pins the stock browser component; a device that has
										// no com.android.browser package opens any browser instead.
										intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
										if (getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
										startActivity(intent);

									}
								}).setNegativeButton("取消", null).show();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutUsActivity.this.finish();
			}
		});

	}

	/**
	 * Returns false only for SIM_STATE_ABSENT; every other value, including unknown, PIN-locked or
	 * not ready, leaves the default true.
	 */
	private boolean isSimCardExist() {
		TelephonyManager mTelephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = mTelephonyManager.getSimState();
		boolean result = true;
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			result = false; // 没有SIM卡
			break;
		}
		return result;
	}

	/**
	 * Looks up a fixed package id rather than getPackageName(); if that id is not installed, the
	 * exception is printed and "" is returned.
	 */
	private String getVersionName() {
		String versionname = "";
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo("com.elnetro.creditcard", 0);
			versionname = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionname;
	}
}
