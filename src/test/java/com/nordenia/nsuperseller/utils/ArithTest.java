/*
 * Checks that Arith's sums, products and quotients come out as exact decimals, and that format
 * rounds half up without an exponent.
 */
package com.nordenia.nsuperseller.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArithTest {

	@Test
	public void moneyFiguresAreExactDecimals() {
		// A delta of 0 demands exact equality, whereas a plain double sum gives
		// 0.30000000000000004.
		assertEquals(0.3, Arith.add(0.1, 0.2), 0);
		assertEquals(3.3, Arith.multiply(1.1, 3), 0);
		assertEquals(0.33, Arith.divide(1, 3, 2), 0);
		assertEquals(0.67, Arith.divide(2, 3, 2), 0);
	}

	@Test
	public void formatRoundsHalfUpToPlainDigits() {
		assertEquals("145", Arith.format(144.5, 0));
		assertEquals("2.50", Arith.format(2.5, 2));
		assertEquals("12000000", Arith.format(1.2E7, 0));
	}
}
