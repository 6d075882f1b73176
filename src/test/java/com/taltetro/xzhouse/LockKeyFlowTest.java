package com.taltetro.xzhouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.braveto.telmerex.sdk.Ekey;
import com.braveto.telmerex.sdk.TelmerexManager;
import com.braveto.telmerex.sdk.TelmerexManagerFactory;
import com.braveto.telmerex.sdk.internal.TelmerexManagerInternal;
import com.braveto.telmerex.sdk.listener.LockListener;
import com.braveto.telmerex.sdk.listener.RegisterListener;
import com.braveto.telmerex.sdk.listener.SyncListener;
import com.braveto.telmerex.webapi.IdConnectServerStandIn;
import com.braveto.telmerex.webapi.TelmerexJsonAPI;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.telmerex.bleplugin.ActiveFileManager;
import com.telmerex.bleplugin.BleCommunicator;
import com.telmerex.bleplugin.KeyFileStorage;
import com.telmerex.bleplugin.SettingsManager;
import com.telmerex.bleplugin.standin.LockStandIn;
import com.telmerex.core.TelmerexSdk;
import com.taltetro.xzhouse.utils.Constants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The lock button's key flow through the SDK and the BLE plugin, against the ID-connect server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockStandIn.Radio.class)
public class LockKeyFlowTest extends BackendTest
{
	/**
	 * Key contents used by the tests: its length is checked against the stored key file's
	 * filesize, and the lock reads it back from offset 4 of a read answer; a later test writes it
	 * again for qualifier 2.
	 */
	private static final String KEY_DATA = "123456789-00123456-1-1658140000-150720150831-000000235959";
	/**
	 * Static, so it keeps counting across tests in one JVM: the first test uses username
	 * 13700000000, the next 13700000001, and so on.
	 */
	private static int devices = 0;

	/**
	 * SyncListener callbacks in the order they arrive; tests wait for "complete" to appear here.
	 */
	private final List<String> events = new ArrayList<>();
	private IdConnectServerStandIn standIn;
	private LockerActivity activity;
	private TelmerexManager manager;

	@Before
	public void startLocker() throws Exception
	{
		standIn = IdConnectServerStandIn.start()
				.addApiKey("YOUR_API_KEY")
				.addAccount("YOUR_IDCONNECT_USER", "YOUR_IDCONNECT_PASSWORD")
				.addAccount("YOUR_SERVER_USERNAME", "YOUR_SERVER_PASSWORD");
		// the server keeps its devices for the JVM's life: each test is a new user's phone
		Constants.username = "1370000000" + devices++;
		// the SDK's and the plugin's AsyncTasks run on the thread that starts them; their results come on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Bluetooth on and the BLE feature present, so the activity brings the SDK's BLE plugin up
		// during setup.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// singletons other tests in this JVM may have left behind
		ReflectionHelpers.setStaticField(TelmerexManagerFactory.class, "telmerexManager", null);
		// Each of these classes keeps itself in a static instance field, and nulling it makes this
		// test build new ones instead of reusing a previous test's state.
		for (Class<?> single : new Class<?>[] {TelmerexSdk.class, SettingsManager.class, BleCommunicator.class, ActiveFileManager.class})
		{
			ReflectionHelpers.setStaticField(single, "instance", null);
		}
		ActivityController<LockerActivity> controller = Robolectric.buildActivity(LockerActivity.class);
		// Set on the activity that is built but not yet created, so the listener is in place
		// before setup() runs onCreate and the rest of the lifecycle.
		ReflectionHelpers.setField(controller.get(), "syncListener", new SyncListener()
		{
			public void started() { events.add("started"); }
			public void failed() { events.add("failed"); }
			public void complete() { events.add("complete"); }
			public void cardsUpdated() { events.add("cardsUpdated"); }
		});
		activity = controller.setup().get();
		// The manager the activity made for itself, read from its private field so the tests can
		// call it directly.
		manager = ReflectionHelpers.getField(activity, "telmerexManager");
	}

	@After
	public void stopLocker()
	{
		// Finalised before the factory's static is cleared, so the next test's activity gets a new
		// manager instead of this one.
		manager.finalise();
		ReflectionHelpers.setStaticField(TelmerexManagerFactory.class, "telmerexManager", null);
	}

	/** Presses the lock button, runs until done and returns the calls the server got meanwhile. */
	private List<String> pressLockButton(BooleanSupplier done)
	{
		// Counted before the click, so the returned sublist holds only the calls this press
		// caused.
		int before = standIn.calls().size();
		activity.findViewById(R.id.lock_button).performClick();
		await(done);
		return standIn.calls().subList(before, standIn.calls().size());
	}

	/** Runs the main looper in steps of half a second of its clock (the SDK retries NOPs after 1, 2, 4 and 8 s). */
	private static void await(BooleanSupplier done)
	{
		// At most 300 rounds of 500 ms each, which is 150 s of looper time and well past the
		// 1+2+4+8 = 15 s of NOP retries. The 20 ms real sleep in each round gives work on other
		// threads time to land before the condition is checked again.
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			if (i == 300)
			{
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	private JSONObject keyFile() throws Exception
	{
		return standIn.keyFile("custom#" + Constants.username, "kabaRoomKey", 1);
	}

	private static byte[] bytes(JSONObject keyFile, String field) throws Exception
	{
		// The MIME decoder is used so that base64 split over several lines still decodes.
		return Base64.getMimeDecoder().decode(keyFile.getString(field));
	}

	@Test
	public void firstPressRegistersThePhoneAndWritesTheKey() throws Exception
	{
		// Done only once the key is written and the manager reports itself registered; the five
		// calls must come in exactly this order.
		List<String> calls = pressLockButton(() -> standIn.calls().contains("ConnectCore/WriteDataToDevice") && manager.isRegister());
		assertEquals(Arrays.asList("ConnectCore/IsMobileDeviceEligible", "WalletServer/PrepareDirectWalletRegistration",
				"WalletServer/InitiateWalletRegistration", "WalletServer/RegisterWallet", "ConnectCore/WriteDataToDevice"), calls);
		// the server's device id reached the plugin (SET_DEVICE_ID, after AFTER_REGISTRATION)
		assertEquals(16, SettingsManager.getInstance().getUniqueDeviceID().length);
		// The stored key file's size equals the length of the key data.
		assertEquals(KEY_DATA.length(), keyFile().getInt("filesize"));
	}

	@Test
	public void nextPressSynchronisesTheKeyIntoThePlugin() throws Exception
	{
		// The first press registers; the second press, waited on until the sync's complete
		// callback, is the one checked.
		pressLockButton(() -> standIn.calls().contains("ConnectCore/WriteDataToDevice") && manager.isRegister());
		List<String> calls = pressLockButton(() -> events.contains("complete"));
		// Only the first six calls are compared, so anything the sync sends after
		// SynchDeviceFromWallet does not fail the test.
		assertEquals(Arrays.asList("ConnectCore/IsMobileDeviceEligible", "WalletServer/NextOperation", "WalletServer/ExchangeSEData",
				"WalletServer/ExchangeSEDataResult", "WalletServer/NextOperation", "WalletServer/SynchDeviceFromWallet"), calls.subList(0, 6));
		// An exact list, which shows that the first press made no sync callbacks.
		assertEquals(Arrays.asList("started", "cardsUpdated", "complete"), events);
		List<Ekey> ekeys = manager.getEkeyList();
		assertEquals(1, ekeys.size());
		assertEquals(1, ekeys.get(0).getQualifier());
		assertEquals("kabaRoomKey", ekeys.get(0).getMetadata().getName());
		// The plugin stores the file id as hex; parsed back to bytes, it must equal the key file's
		// base64 filename.
		String fileId = new KeyFileStorage().findEntry("kabaRoomKey", 1).getFileId();
		assertArrayEquals(bytes(keyFile(), "filename"), HexFormat.of().parseHex(fileId));
	}

	@Test
	public void removeAppsFromDeviceRemovesTheQualifierItIsGiven() throws Exception
	{
		pressLockButton(() -> standIn.calls().contains("ConnectCore/WriteDataToDevice") && manager.isRegister());
		// A second key under qualifier 2, so the next sync leaves two ekeys.
		TelmerexJsonAPI.writeDataToDevice(Constants.username, 2, KEY_DATA);
		pressLockButton(() -> events.contains("complete"));
		assertEquals(2, manager.getEkeyList().size());
		TelmerexJsonAPI.removeAppsFromDevice(Constants.username, 2);
		// Cleared so that the wait below needs a complete from the new sync, not from the previous
		// one.
		events.clear();
		pressLockButton(() -> events.contains("complete"));
		List<Ekey> ekeys = manager.getEkeyList();
		assertEquals(1, ekeys.size());
		// Qualifier 2 was removed and qualifier 1 stayed.
		assertEquals(1, ekeys.get(0).getQualifier());
	}

	@Test
	public void activatedKeyIsReadByTheLockAndItsMessageReachesLockListener() throws Exception
	{
		pressLockButton(() -> standIn.calls().contains("ConnectCore/WriteDataToDevice") && manager.isRegister());
		pressLockButton(() -> events.contains("complete"));
		((TelmerexManagerInternal) manager).getIDConnectManager().activateCard("kabaRoomKey", 1);
		// Runs whatever activateCard posted to the main looper before the lock connects.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> results = new ArrayList<>();
		// Payload handed to openLock; the lock gets it back as the answer to its second message.
		byte[] open = {0x4F, 0x50};
		manager.getLockManager().openLock(open, new LockListener()
		{
			public void onSuccess(byte[] userInfo) { results.add("success"); }
			public void onFail() { results.add("fail"); }
		});

		LockStandIn lock = new LockStandIn("00:11:22:33:44:55");
		lock.connect();
		lock.infos();
		assertEquals(0, lock.select(bytes(keyFile(), "filename"))[2]);
		assertEquals(0, lock.authenticate(0, bytes(keyFile(), "keyRO")));
		// 64 bytes read with a valid MAC; the key data follows a 4-byte header.
		byte[] read = lock.read(0, 64, true);
		assertEquals(KEY_DATA, new String(read, 4, KEY_DATA.length(), "US-ASCII"));
		// The first message's answer is not checked, and idle() after each message runs what the
		// plugin posted to the main looper.
		lock.message(new byte[] {0x01});
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(open, lock.message(new byte[] {0x00, 0x00, 0x01}));
		shadowOf(Looper.getMainLooper()).idle();
		// openLock's listener reports success exactly once and never reports a failure.
		assertEquals(Arrays.asList("success"), results);
	}

	@Test
	public void wrongPasswordFailsRegisterWith401() throws Exception
	{
		standIn.addAccount("YOUR_SERVER_USERNAME", "the server's other password");
		String token = new JSONObject(TelmerexJsonAPI.prepareRegistration(Constants.username))
				.getJSONObject("prepareDirectWalletRegistrationResponse").getString("token");
		List<String> results = new ArrayList<>();
		manager.register(Constants.username, token, new RegisterListener()
		{
			public void success(Object result) { results.add("success"); }
			public void fail(int code, String description) { results.add("fail " + code); }
		});
		await(() -> !results.isEmpty());
		assertEquals(Arrays.asList("fail 401"), results);
		assertFalse(manager.isRegister());
	}

	@Test
	public void synchroniseUnregisteredSendsNothing()
	{
		// synchronise() with no registration: one second of looper time adds no server call and no
		// sync event, and the SDK logs a UserNotRegisteredException under TELMEREX_LOG.
		int before = standIn.calls().size();
		manager.synchronise();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(before, standIn.calls().size());
		assertTrue(events.isEmpty());
		assertTrue(ShadowLog.getLogsForTag("TELMEREX_LOG").stream().anyMatch(l -> l.throwable instanceof UserNotRegisteredException));
	}
}
