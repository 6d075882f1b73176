/*
 * Drives the emulated secure element through exchange and open, where each call names an applet
 * AID and a command, and checks the bytes each applet answers. One EmulatedSeConnection holds
 * every applet, so a single instance serves commands to several AIDs in a test. Directory state
 * written by one exchange is read back by the next.
 */
package com.calrolix.emulatedsecureelement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmulatedSeConnectionTest {

	@Test
	public void routesCommandsByAid(){
		EmulatedSeConnection se = new EmulatedSeConnection();
		// The command sent here is addressed to the same AID it selects, and the answer's last two
		// bytes are 9000.
		byte[] ppse = se.exchange("325041592E5359532E4444463031",
				ByteArray.hexStrToBytes("00A404000E325041592E5359532E444446303100"));
		assertEquals("6F20840E325041592E5359532E4444463031A50EBF0C0B61094F07A00000000310109000",
				ByteArray.bytesToHexString(ppse, 0, ppse.length, "").toUpperCase());
		// GET PROCESSING OPTIONS to the MChip applet.
		assertArrayEquals(new byte[]{(byte) 0x90, 0x00},
				se.exchange("A0000000041010", ByteArray.hexStrToBytes("80A8000002830000")));
		// The same command sent to a second AID gets 6A82 back instead of 9000, so the answer
		// depends on which applet is addressed.
		assertArrayEquals(new byte[]{(byte) 0x6A, (byte) 0x82},
				se.exchange("A0000000031010", ByteArray.hexStrToBytes("80A8000002830000")));
		try{
			// An AID with no emulated applet makes open throw rather than return a status, and the
			// exception's reason tells the caller the applet is missing.
			se.open("A0000000251010");
			fail();
		}catch(SeConnectionException e){
			assertEquals(SeConnectionException.REASON_APPLET_NOT_PRESENT, e.getReason());
		}
	}

	@Test
	public void mchipAnswersEndWith9000(){
		EmulatedSeConnection se = new EmulatedSeConnection();
		// Eight data bytes come before the closing 9000.
		assertEquals("01020304050607089000", hex(se.exchange("A0000000041010", ByteArray.hexStrToBytes("0084000008"))));
		assertEquals("DF49009000", hex(se.exchange("A0000000041010", ByteArray.hexStrToBytes("80CADF4900"))));
	}

	@Test
	public void ppseUpdateReplacesTheDirectory(){
		EmulatedSeConnection se = new EmulatedSeConnection();
		String aid = "325041592E5359532E4444463031";
		String header = "6F2C840E325041592E5359532E4444463031";
		// Each update carries the whole directory, as Ppse.sendCommand sends it.
		String entry = "A50EBF0C0B61094F07A0000000041010";
		StringBuilder big = new StringBuilder("A581F6BF0C81F2");
		for(int i = 0; i < 22; i++)
			big.append("61094F07A0000000041010");
		// Sending the small directory twice, then the big one, then the small one again shows that
		// each update overwrites the whole directory, shrinking as well as growing, rather than
		// appending.
		for(String directory : new String[]{entry, entry, big.toString(), entry}){
			// The length byte is half the hex length: the one-entry directory is 32 hex digits, 16
			// bytes, "10"; the big one is 7 header bytes plus 22 entries of 11, 249 bytes, "F9",
			// which still fits in one byte.
			String length = String.format("%02X", directory.length() / 2);
			assertEquals("9000", hex(se.exchange(aid, ByteArray.hexStrToBytes("80D20100" + length + directory))));
			assertEquals(header + directory + "9000", hex(se.exchange(aid, ByteArray.hexStrToBytes("80D4000000"))));
		}
		// The only thing checked here is that this last command returns without throwing.
		se.exchange(aid, ByteArray.hexStrToBytes("80D2040000"));
	}

	private static String hex(byte[] bytes){
		return ByteArray.bytesToHexString(bytes, 0, bytes.length, "").toUpperCase();
	}
}
