package com.taltetro.xzhouse;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.taltetro.xzhouse.backend.LockBackend;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The program's start (not a test): runs the launcher activity, WelcomeActivity, under Robolectric and
 * follows its own flow. A first launch shows the guide; the next launch shows the welcome screen and,
 * 2 s later, MainActivity. Prints which activity is showing and the texts on its screen.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	/**
	 * Starts the backend stand-in on this machine and points the app's server addresses (Constants.basepath,
	 * apipath) at it, so nothing calls the fixed addresses.
	 */
	static void useLocalBackend()
	{
		LockBackend.startForApp();
	}

	/** The phone's Bluetooth: the adapter on and the BLE feature, so LockerActivity's init() brings the SDK's BLE plugin up. */
	static void useBluetooth()
	{
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	@Test
	public void start()
	{
		useLocalBackend();
		useBluetooth();
		System.out.println("--- first launch");
		run(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
		System.out.println("--- next launch");
		run(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
	}

	/** Shows the activity, lets its own flow run for 2 s and follows the activity it starts. */
	private static void run(Activity activity)
	{
		while (activity != null)
		{
			show(activity);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			activity = next == null ? null : launch(next);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent)
	{
		try
		{
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			System.out.println("not in the build: " + e.getMessage());
			return null;
		}
	}

	private static void show(Activity activity)
	{
		System.out.println("showing: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view)
	{
		if (view instanceof WebView)
		{
			System.out.println("  WebView: " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
		}
		else if (!view.getGlobalVisibleRect(new Rect()))
		{
			return; // hidden, or off the screen (the ViewPager's next page)
		}
		else if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
		}
		else if (view.getContentDescription() != null)
		{
			System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
