package com.braveto.telmerex.webapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TelmerexJsonAPI against the ID-connect server stand-in, before the phone has registered (the rest: LockKeyFlowTest). */
@RunWith(RobolectricTestRunner.class)
public class TelmerexJsonAPITest {

	@Test
	public void unregisteredDeviceIsNotEligibleAndGetsNoData() throws Exception {
		IdConnectServerStandIn.start()
				.addApiKey("YOUR_API_KEY")
				.addAccount("YOUR_IDCONNECT_USER", "YOUR_IDCONNECT_PASSWORD");
		JSONObject eligible = new JSONObject(TelmerexJsonAPI.isMobileDeviceEligible("ann"));
		assertFalse(eligible.getJSONObject("isMobileDeviceEligibleResponse").getBoolean("isEligible"));
		JSONObject prepared = new JSONObject(TelmerexJsonAPI.prepareRegistration("ann"));
		assertTrue(prepared.getJSONObject("prepareDirectWalletRegistrationResponse").has("token"));
		// the server refuses data for a device no wallet has registered: the API gives null
		assertNull(TelmerexJsonAPI.writeDataToDevice("ann", 1, "123456789-00123456"));
	}
}
