/*
 * First step of a guided flow. Next forwards the "userinfo" parcelable unchanged to
 * InductionActivity1 and finishes this screen, so back does not return here.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

public class InductionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_induction);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.induction_back:
			finish();
			break;
		case R.id.induction_next:
			Intent intent = new Intent(this, InductionActivity1.class);
			// The cast makes putExtra pick its Parcelable overload for the generic
			// getParcelableExtra result.
			intent.putExtra("userinfo", (Parcelable) getIntent().getParcelableExtra("userinfo"));
			startActivity(intent);
			finish();
			break;
		}
	}

}
