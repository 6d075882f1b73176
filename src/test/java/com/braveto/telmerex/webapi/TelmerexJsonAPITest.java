package com.braveto.telmerex.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.braveto.telmerex.util.HttpRequestUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelmerexJsonAPITest {

	private static final String WALLET_SERVER = "https://api.legicidconnect.com/idconnect/WalletServer/";

	private static IdConnectServerStandIn standIn() throws Exception {
		return IdConnectServerStandIn.start()
				.addApiKey("YOUR_API_KEY")
				.addAccount("YOUR_IDCONNECT_USER", "YOUR_IDCONNECT_PASSWORD");
	}

	/** Eligible / prepare / write as the lock button uses them; the registration in between is the SDK's, posted here by hand. */
	@Test
	public void preparedDeviceBecomesEligibleAndTakesKeyData() throws Exception {
		IdConnectServerStandIn standIn = standIn();
		JSONObject eligible = new JSONObject(TelmerexJsonAPI.isMobileDeviceEligible("ann"));
		assertFalse(eligible.getJSONObject("isMobileDeviceEligibleResponse").getBoolean("isEligible"));
		String token = new JSONObject(TelmerexJsonAPI.prepareRegistration("ann"))
				.getJSONObject("prepareDirectWalletRegistrationResponse").getString("token");
		assertNull(TelmerexJsonAPI.writeDataToDevice("ann", 1, "not yet registered"));

		String initiate = "{\"initiateWalletRegistrationRequest\": {\"walletId\": \"w\", \"pushType\": \"GCM\", \"profileId\": [\"BLE\"],"
				+ " \"info\": [], \"publicSEId\": \"ann\", \"confirmationMethod\": \"NONE\"}}";
		String walletInstanceId = new JSONObject(HttpRequestUtils.handleAuthJsonRequest(WALLET_SERVER + "InitiateWalletRegistration", initiate, null, "YOUR_IDCONNECT_USER", "YOUR_IDCONNECT_PASSWORD"))
				.getJSONObject("initiateWalletRegistrationResponse").getString("walletInstanceId");
		String register = "{\"registerWalletRequest\": {\"walletInstanceId\": \"" + walletInstanceId + "\", \"token\": \"" + token + "\"}}";
		assertNotNull(HttpRequestUtils.handleAuthJsonRequest(WALLET_SERVER + "RegisterWallet", register, null, "YOUR_IDCONNECT_USER", "YOUR_IDCONNECT_PASSWORD"));

		eligible = new JSONObject(TelmerexJsonAPI.isMobileDeviceEligible("ann"));
		assertTrue(eligible.getJSONObject("isMobileDeviceEligibleResponse").getBoolean("isEligible"));
		assertNotNull(TelmerexJsonAPI.writeDataToDevice("ann", 1, "123456789-00123456"));
		JSONObject keyFile = standIn.keyFile("custom#ann", "kabaRoomKey", 1);
		assertEquals(18, keyFile.getInt("filesize"));
		assertEquals("123456789-00123456", new String(Base64.decode(keyFile.getString("data"), Base64.DEFAULT), "UTF-8").substring(0, 18));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		IdConnectServerStandIn standIn = standIn();
		String prepare = "{\"prepareDirectWalletRegistrationRequest\": {\"walletId\": \"w\", \"publicSEId\": \"custom#bob\"}}";
		assertNull(HttpRequestUtils.handleAuthJsonRequest(WALLET_SERVER + "PrepareDirectWalletRegistration", prepare, null, "YOUR_IDCONNECT_USER", "wrong"));
		List<String> calls = standIn.calls();
		assertEquals("WalletServer/PrepareDirectWalletRegistration", calls.get(calls.size() - 1));
	}
}
