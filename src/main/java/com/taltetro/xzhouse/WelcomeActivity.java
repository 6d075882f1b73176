/*
 * Chooses between a first-run guide and a timed splash screen. If the "guide" preferences lack
 * "isFirst", it shows a five-page ViewPager guide and records the key at once. Otherwise it shows
 * the welcome layout and, two seconds later, the handler opens MainActivity and finishes. Clicking
 * guide_image4 also opens MainActivity.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.taltetro.xzhouse.adapter.HelpPagerAdapter;
import com.taltetro.xzhouse.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity
{
	private Context context = null;
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs for the delayed message from onCreate, whose what value is ignored.
			Intent intent = new Intent(context, MainActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		SharedPreferences sharedPreferences = SharedPreferenceUtil.getSharedPreferences("guide", this);
		if (!sharedPreferences.contains("isFirst"))
		{
			setContentView(R.layout.activity_help);
			// The key is saved before the guide is shown, so leaving the guide partway still skips
			// it on the next launch.
			SharedPreferenceUtil.save(sharedPreferences, "isFirst", "false");

			ViewPager mViewPager = (ViewPager)findViewById(R.id.help_viewpager);
			
			List<View> data = new ArrayList<View>();
			data.add(View.inflate(this, R.layout.guide_item, null));
			data.add(View.inflate(this, R.layout.guide_item1, null));
			data.add(View.inflate(this, R.layout.guide_item2, null));
			data.add(View.inflate(this, R.layout.guide_item3, null));
			data.add(View.inflate(this, R.layout.guide_item4, null));
			HelpPagerAdapter mPagerAdapter = new HelpPagerAdapter(data);
			mViewPager.setAdapter(mPagerAdapter);
		}
		else
		{
			setContentView(R.layout.activity_welcome);
			// Sends the delayed message that the handler turns into the switch to MainActivity.
			handler.sendEmptyMessageDelayed(0, 2000);
		}
	}
	
	public void click(View v)
	{
		switch (v.getId())
		{
			case R.id.guide_image4:
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
				finish();
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// leaving during the welcome screen opens no MainActivity afterwards
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
