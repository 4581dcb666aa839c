package com.elnetro.creditcard;

import android.app.Activity;
import android.os.Bundle;

import com.androidquery.AQuery;

/**
 * Base of the screens that load images and texts through AQuery. aq is bound to the activity in
 * onCreate, so a subclass may use it once its own onCreate has called super.onCreate.
 */
public class BaseActivity extends Activity {
	/**
	 * Null until onCreate runs, so field initialisers and code running before super.onCreate
	 * cannot use it.
	 */
	protected AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);
	}
}
