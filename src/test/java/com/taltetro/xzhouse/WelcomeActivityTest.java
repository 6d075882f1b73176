/*
 * Launches WelcomeActivity three times with the "guide" preferences shared across launches. The
 * first launch shows the five-page guide and records isFirst. The second shows the welcome screen
 * and starts MainActivity after 2 s of looper time. The third is left with back before the 2 s
 * pass.
 */
package com.taltetro.xzhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.taltetro.xzhouse.utils.SharedPreferenceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest
{
	@Test
	public void guideOnFirstLaunchThenWelcomeAndMainActivity()
	{
		// SharedPreferenceUtil keeps its SharedPreferences in a static field: start from an empty "guide".
		SharedPreferences guide = SharedPreferenceUtil.getSharedPreferences("guide", RuntimeEnvironment.getApplication());
		SharedPreferenceUtil.clear(guide);

		WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) first.findViewById(R.id.help_viewpager);
		// The first launch stores isFirst, which makes the next launch skip the guide.
		assertEquals(5, pager.getAdapter().getCount());
		assertTrue(guide.contains("isFirst"));

		WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNull(later.findViewById(R.id.help_viewpager));
		// Nothing starts until the looper has run 2 s; then MainActivity starts and the welcome
		// screen finishes.
		assertNull(Shadows.shadowOf(later).getNextStartedActivity());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = Shadows.shadowOf(later).getNextStartedActivity();
		assertEquals("com.taltetro.xzhouse.MainActivity", next.getComponent().getClassName());
		assertTrue(later.isFinishing());

		// back during the welcome screen: no MainActivity opens afterwards
		ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
		left.get().onBackPressed();
		// Destroyed before the delay runs out, and no activity starts afterwards.
		left.pause().stop().destroy();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(Shadows.shadowOf(left.get()).getNextStartedActivity());
	}
}
