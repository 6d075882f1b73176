/*
 * Checks that Tlv and ConstructedTlv encode values too long for a one-byte length with a long-form
 * length field.
 */
package com.calrolix.lokwallet.tlv;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TlvTest {

	@Test
	public void longValuesEncode() throws Exception{
		byte[] value = new byte[300];
		Arrays.fill(value, (byte) 0x11);
		Tlv tlv = new Tlv(Tlv.TAG_ALTERNATE_IDENTIFIER, value);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// 300 is 0x012C, so after the tag C2 the length takes the 0x82 marker and two bytes.
		expected.write(new byte[]{(byte) 0xC2, (byte) 0x82, 0x01, 0x2C});
		expected.write(value);
		assertArrayEquals(expected.toByteArray(), tlv.toBytes());

		// Four such children take 1216 bytes.
		ConstructedTlv template = new ConstructedTlv(Tlv.TAG_CARD_TEMPLATE,
				Collections.enumeration(Arrays.asList(tlv, tlv, tlv, tlv)));
		byte[] child = expected.toByteArray();
		expected.reset();
		// Each child is 4 header bytes plus 300, so 304 bytes; four make 1216, 0x04C0, again after
		// 0x82, here with tag E0.
		expected.write(new byte[]{(byte) 0xE0, (byte) 0x82, 0x04, (byte) 0xC0});
		for(int i = 0; i < 4; i++)
			expected.write(child);
		assertArrayEquals(expected.toByteArray(), template.toBytes());
	}
}
