/*
 * Shows a fixed layout whose only handled click, the back control, closes the screen.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class TempPassowordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temp_passoword);
	
	}
	public void click(View view){
		switch (view.getId()) {
		case R.id.temp_psd_back:
			finish();
			break;

		}
	}
}
