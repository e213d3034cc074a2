/*
 * Decodes a Base64 DES-CBC text through Des under the right key and IV, and expects an exception
 * under a key that differs in its last character.
 */
package com.nordenia.nsuperseller.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesTest {

	/** The text was made by openssl enc -des-cbc with the key "abcdefgh" and the IV "12345678". */
	@Test
	public void decodesDesCbcBase64Text() throws Exception {
		assertEquals("demo账号", new Des("abcdefgh", "12345678").decode("p1sgsO/g8wR9HT8exRux6Q=="));
	}

	@Test(expected = Exception.class)
	public void aWrongKeyDoesNotGiveTheText() throws Exception {
		// A wrong text in place of an exception fails the test, because the AssertionError below
		// is not an Exception.
		String text = new Des("abcdefgX", "12345678").decode("p1sgsO/g8wR9HT8exRux6Q==");
		assertEquals("demo账号", text);
	}
}
