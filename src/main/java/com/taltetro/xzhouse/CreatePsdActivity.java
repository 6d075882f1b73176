/*
 * Shows the create-password layout; its only handled click, the back button, closes the screen.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class CreatePsdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_psd);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.createpsd_back:
			finish();
			break;
		}
	}

}
