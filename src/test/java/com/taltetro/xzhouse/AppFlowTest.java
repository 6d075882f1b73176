package com.taltetro.xzhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltetro.xzhouse.utils.CommonUtil;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.SharedPreferenceUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The web front's sign-in, the update, and the door code, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest extends BackendTest
{
	@Test
	public void mainSignsInFromCookieOrLoadsLogin()
	{
		// BackendTest sets appid; clearing it makes MainActivity load the index page instead of
		// signing in.
		Constants.appid = null;
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		WebView web = a.findViewById(R.id.webview);
		assertEquals(Constants.basepath + "/index.aspx", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Without a cookie, the app link leads to the login page.
		client.shouldOverrideUrlLoading(web, Constants.basepath + "/index.aspx?app=wywy");
		assertEquals(Constants.basepath + "/login.aspx", shadowOf(web).getLastLoadedUrl());

		// The cookie's appid and username fields end up in Constants, and the code screen is
		// started.
		CookieManager.getInstance().setCookie(Constants.basepath, "appid=102&username=13900139000");
		client.shouldOverrideUrlLoading(web, Constants.basepath + "/index.aspx?app=wywy");
		assertEquals("102", Constants.appid);
		assertEquals("13900139000", Constants.username);
		assertEquals(OpendoorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the location goes to the app's own site alone
		boolean[] granted = new boolean[2];
		// Only the app's own base path is granted location; the other origin is refused.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(Constants.basepath + "/", (o, allow, retain) -> granted[0] = allow);
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example/", (o, allow, retain) -> granted[1] = allow);
		assertTrue(granted[0]);
		assertFalse(granted[1]);
	}

	@Test
	public void newerVersionIsDownloadedAndAnUnsignedFileDeleted()
	{
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// The dialog appears only after the backend answers, so the test waits for it.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click, which starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(a).getNextStartedService();
		// Robolectric records started services without running them, so the service is built and
		// started by hand.
		UpdateAPPService service = Robolectric.buildService(UpdateAPPService.class, start).create().startCommand(0, 1).get();

		// The test waits for the toast, then the service must have stopped itself and left no
		// downloaded file behind.
		waitUntil(() -> "下载失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(new File(CommonUtil.getSDBaseDir(), "xzhouse-2.apk").exists());
	}

	@Test
	public void doorCodeIsSetThenChecked()
	{
		// With the stored code cleared, the first complete entry sets the code instead of checking
		// it.
		SharedPreferenceUtil.clear(SharedPreferenceUtil.getSharedPreferences("code", RuntimeEnvironment.getApplication()));
		OpendoorActivity a = Robolectric.setupActivity(OpendoorActivity.class);
		press(a, R.id.button1, R.id.button2, R.id.button3, R.id.button12);
		// A three-key entry is refused with a toast.
		assertEquals("密码至少4位", ShadowToast.getTextOfLatestToast());
		// More digits and the same last button then open LockerActivity and finish this screen.
		press(a, R.id.button4, R.id.button5, R.id.button12);
		assertEquals(LockerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// A new screen reads the stored code, so this entry is checked, and a wrong one shows the
		// error toast.
		a = Robolectric.setupActivity(OpendoorActivity.class);
		press(a, R.id.button1, R.id.button2, R.id.button3, R.id.button11, R.id.button12);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		press(a, R.id.button10);
		// After button10, the field password_four is disabled.
		assertFalse(a.findViewById(R.id.password_four).isEnabled());
		press(a, R.id.button4, R.id.button12);
		assertEquals(LockerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		a = Robolectric.setupActivity(OpendoorActivity.class);
		press(a, R.id.forget_password);
		assertEquals(ForgetActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Clicks the views in the order given.
	 */
	private static void press(Activity a, int... ids)
	{
		for (int id : ids)
		{
			a.findViewById(id).performClick();
		}
	}
}
