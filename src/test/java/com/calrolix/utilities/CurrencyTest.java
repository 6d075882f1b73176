/*
 * Checks one currency's formatting with both display flags set.
 */
package com.calrolix.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CurrencyTest {

	@Test
	public void taiwaneseDollarsShowTheirIsoCode(){
		// 1234 minor units appear as 12.34.
		assertEquals("NT$12.34 TWD", Currency.toCurrency(0x0901).formatAmount(1234, true, true));
	}
}
