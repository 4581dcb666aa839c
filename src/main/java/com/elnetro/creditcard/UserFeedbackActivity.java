/*
 * Collects a feedback text and a contact from two fields and, after a confirmation dialog, posts
 * them to the "user/comment" API. The dialog's confirm button checks that both fields are filled,
 * shows the progress bar and submits on a worker thread. doSubmitComment reports back through the
 * handler, which hides the progress bar and shows the outcome or a field error.
 */
package com.elnetro.creditcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elnetro.creditcard.util.KayouUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

public class UserFeedbackActivity extends Activity {

	private Button btnBack,btnSend;
	private EditText contentEdit,contactEdit;
	private String content, contact;
    // 更新进度条
    private ProgressBar progressBar;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_feed_back);

		btnBack = (Button)this.findViewById(R.id.btn_back);
		btnSend = (Button)this.findViewById(R.id.btn_send);
		contentEdit = (EditText)this.findViewById(R.id.feed_back_body_input);
		contactEdit = (EditText)this.findViewById(R.id.feed_back_footer_input);
		
		progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
		
		btnSend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				new AlertDialog.Builder(UserFeedbackActivity.this)
				.setTitle("提示")
				.setMessage("确定提交了哦~")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								content = contentEdit.getText().toString();
								
								// The content is checked before the contact, so an empty content
								// reports only its own error and no request is sent.
								if(content == null || content.equals("")){
									handler.sendEmptyMessage(-2);
									return;
								}
								
								contact = contactEdit.getText().toString();
								
								if(contact == null || contact.equals("")){
									handler.sendEmptyMessage(-3);
									return;
								} 
								
								// The submission does network I/O, so it runs on its own thread
								// and reports back through the handler.
								progressBar.setVisibility(View.VISIBLE);
								new Thread(new Runnable(){
									public void run() {
										doSubmitComment();
									}
								}).start();
								
							}
						}).show();
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	/**
	 * Code 1 clears both fields after success, -1 reports a failed request, and -2 or -3 marks the
	 * empty field. The progress bar is hidden for every code, including the field errors, which
	 * never showed it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			if(msg.what == -1){
				Toast.makeText(getApplicationContext(), "服务器无响应，请稍候再试～", Toast.LENGTH_SHORT).show();
			} else if(msg.what == 1){
				contentEdit.setText("");
				contactEdit.setText("");
				Toast.makeText(getApplicationContext(), "用户反馈添加成功～", Toast.LENGTH_SHORT).show();
			} else if(msg.what == -2){
				contentEdit.requestFocus();
				contentEdit.setError("反馈意见必须填写");
			} else if(msg.what == -3){
				contactEdit.requestFocus();
				contactEdit.setError("联系方式必须填写");
			}	
		};
	};
	
	private void doSubmitComment(){
		try{
			HashMap<String, String> params = new HashMap<String, String>();
			// Both values are URL-encoded as UTF-8 before they go into the parameter map.
			params.put("contact", URLEncoder.encode(contact, "utf-8"));
			params.put("content", URLEncoder.encode(content, "utf-8"));

			// The return value is not read, so any call that returns without an IOException counts
			// as success.
			KayouUtil.getApiItemsResponse(params, "user/comment");
			
			handler.sendEmptyMessage(1);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}

	}
	
}
