/*
 * Checks the platform singleton that PlatformFactory builds from a licence and an activity. It
 * covers which secure element connections the licence enables, how release tears down the licence
 * and the PAL readers so a new platform can start, how the persistent stores save and fail, and
 * how a wallet reaches the CRS through the UICC connection. Platform.instance and License are
 * shared across calls, so setUp creates a platform for each test and tearDown releases whatever
 * instance is left, keeping one test's state out of the next.
 */
package com.calrolix.lokplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.calrolix.core.reader.CardReader;
import com.calrolix.lokplatform.license.License;
import com.calrolix.lokplatform.license.LicenseException;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.lokplatform.persistence.SecurePersistentStoreImpl;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.seeksecureelement.OpenMobileSeConnection;
import com.calrolix.utilities.ByteArray;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/** The licence TelmerexSdk passes to PlatformFactory.createPlatform. */
	static final String LICENCE = "96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098";

	private Activity activity;
	private Platform platform;

	@Before
	public void setUp(){
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each test gets its own platform; releaseAllowsASecondStart shows that creating one after
		// release yields a new object.
		platform = PlatformFactory.createPlatform(LICENCE, activity);
	}

	@After
	public void tearDown(){
		// The null check covers a test that ends with no live instance.
		if(Platform.instance != null)
			Platform.instance.release();
	}

	@Test
	public void licenceFeaturesDecideTheSeConnections(){
		assertSame(platform, Platform.getInstance());
		// UICC (feature 1) is licensed: an Open Mobile API connection, made once.
		SeConnection uicc = platform.getSeConnection(0);
		// Type 0 is the UICC, and getSeInterface returns the same object, so the connection is
		// created once and then reused.
		assertTrue(uicc instanceof OpenMobileSeConnection);
		assertSame(uicc, platform.getSeInterface(0));
		// The embedded SE (feature 3) is not licensed; the SD card (2) has no driver in the build.
		for(int seType : new int[]{1, 2}){
			// Both unsupported types fail the same way, with a PlatformException carrying one
			// fixed message, rather than returning null.
			try{
				platform.getSeConnection(seType);
				fail("SE type " + seType);
			}catch(PlatformException e){
				assertEquals("Unsupported SE type.", e.getMessage());
			}
		}
	}

	@Test
	public void releaseAllowsASecondStart(){
		platform.release();
		try{
			// After release the licence is gone, so License.getInstance throws until a platform is
			// created again.
			License.getInstance();
			fail();
		}catch(LicenseException e){
		}
		Platform second = PlatformFactory.createPlatform(LICENCE, activity);
		assertTrue(second != platform);
		// The new platform loads the licence again, so the UICC feature is enabled once more.
		assertTrue(License.getInstance().isFeatureEnabled(FeatureList.UICC_SE_SUPPORT));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void releasingPalsClosesThem() throws Exception{
		final List<String> calls = new ArrayList<String>();
		Field field = Platform.class.getDeclaredField("palInstances");
		field.setAccessible(true);
		Hashtable<String, Object> pals = (Hashtable<String, Object>) field.get(platform);
		for(String aid : new String[]{"A0000000041010", "A0000000031010"}){
			// Each dynamic proxy implements CardReader, records every method called on it together
			// with its AID, and returns null.
			pals.put(aid, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{CardReader.class},
					(proxy, method, args) -> {
						calls.add(method.getName() + " " + aid);
						return null;
					}));
		}
		// The AID is given in lower case, yet the upper-case entry is closed. That entry is also
		// removed: release later closes only the other reader, not this one again.
		platform.releasePal("a0000000041010");
		assertEquals("[close A0000000041010]", calls.toString());
		platform.release();
		assertEquals("[close A0000000041010, close A0000000031010]", calls.toString());
		// Release closes each remaining reader once and empties the table.
		assertTrue(pals.isEmpty());
	}

	@Test
	public void persistentStoreSavesLoadsCountsAndDeletes() throws Exception{
		PersistentStore store = platform.getPersistentStore();
		// A second saveRecord under the same id replaces the first value, while addRecord adds a
		// new id. That leaves two records, with "a" holding 2.
		store.saveRecord("records", "a", new byte[]{1});
		store.saveRecord("records", "a", new byte[]{2});
		store.addRecord("records", "b", new byte[]{3});
		assertEquals(2, store.recordCount("records"));
		assertArrayEquals(new byte[]{2}, store.loadRecord("records", "a"));
		store.deleteRecord("records", "a");
		assertNull(store.loadRecord("records", "a"));
		// After "a" is deleted, the enumeration's first element is the remaining record "b".
		assertArrayEquals(new byte[]{3}, (byte[]) store.loadRecords("records").nextElement());
		store.deleteRecords("records");
		assertEquals(0, store.recordCount("records"));
		// Once the table is deleted, loadRecords gives null, not an empty enumeration.
		assertNull(store.loadRecords("records"));
	}

	@Test
	public void storesReportWritesTheyCannotMake() throws Exception{
		// The platform's store and SecurePersistentStoreImpl must both signal failure the same
		// way, with PersistentStoreException.
		for(final PersistentStore store : new PersistentStore[]{platform.getPersistentStore(),
				new SecurePersistentStoreImpl(activity)}){
			// An id with a slash makes no record path the database knows; a table name with a space
			// makes no table.
			assertStoreFails(() -> store.addRecord("records", "cards/1", new byte[]{1}));
			assertStoreFails(() -> store.saveRecord("records", "cards/1", new byte[]{1}));
			assertStoreFails(() -> store.deleteRecord("records", "cards/1"));
			assertStoreFails(() -> store.deleteRecords("card records"));
		}
	}

	private interface StoreCall{
		void run() throws Exception;
	}

	/**
	 * Runs the call and fails the test unless it throws PersistentStoreException; any other
	 * exception propagates and fails the test too.
	 */
	private static void assertStoreFails(StoreCall call) throws Exception{
		try{
			call.run();
			fail();
		}catch(PersistentStoreException e){
		}
	}

	/**
	 * The timeout turns a hang in that early callback into a failed test instead of a stuck run.
	 */
	@Test(timeout = 10000)
	public void openMobileConnectionWithoutSecureElement(){
		// The stand-in service, with no secure element, calls back before its constructor returns.
		try{
			platform.getSeConnection(0).open("A00000015143525300");
			fail();
		}catch(SeConnectionException e){
			assertEquals("Can't detect reader", e.getMessage());
			// With no reader, the failure reason is REASON_SE_NOT_PRESENT, not
			// REASON_APPLET_NOT_PRESENT.
			assertEquals(SeConnectionException.REASON_SE_NOT_PRESENT, e.getReason());
		}
		// The wallet ActivateCardletTask uses then finds no CRS.
		assertFalse(platform.createWallet(0).isCrsPresent());
	}

	@Test
	public void walletActivatesACardletThroughTheCrs(){
		final List<String> sent = new ArrayList<String>();
		// A UICC whose CRS answers SET STATUS with 9000 and GET STATUS with the cardlet activated.
		platform.seConnections[0] = (SeConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{SeConnection.class}, (proxy, method, args) -> {
					// Calls other than exchange do nothing and return null.
					if(!method.getName().equals("exchange"))
						return null;
					byte[] command = (byte[]) args[1];
					sent.add(args[0] + " " + ByteArray.bytesToHexString(command, 0, command.length, "").toUpperCase());
					// The second command byte picks the answer: 0xF2 gets the reply with data,
					// anything else a bare 9000.
					return ByteArray.hexStrToBytes(command[1] == (byte) 0xF2
							? "610E4F07A00000035700FF9F700200079000" : "9000");
				});
		assertTrue(platform.createWallet(0).activateCardlet("A00000035700FF", true, true));
		// The first command goes to the CRS AID and names the cardlet's AID; the second follows it
		// and is answered with the reply that confirms the activation.
		assertEquals("A00000015143525300 80F00101094F07A00000035700FF", sent.get(0));
		assertTrue(sent.get(1).startsWith("A00000015143525300 80F24000"));
	}
}
