/*
 * Checks how Util.hash handles missing values and how MacInfo.macToString formats hardware
 * addresses.
 */
package com.zendanix.security.internal.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zendanix.security.internal.fp.independent.MacInfo;

import org.junit.Test;

public class UtilTest {

	@Test
	public void missingValueHashesNameWithSalt() {
		// A null value, an empty array and a null array all give this one salted result, which
		// differs from hashing the salt alone. A non-empty array hashes its joined elements
		// without the salt, so "a","b" matches "ab".
		String fallback = Util.hash((String) null, "L01");
		assertNotEquals(Util.hash("L01"), fallback);
		assertEquals(fallback, Util.hash(new String[0], "L01"));
		assertEquals(fallback, Util.hash((String[]) null, "L01"));
		assertEquals(Util.hash("ab"), Util.hash(new String[] { "a", "b" }, "L01"));
		assertEquals(28, fallback.length());
	}

	@Test
	public void formatsMacAddresses() {
		// The byte 0xFF, which is -1 in Java, still prints as FF.
		assertEquals("00:1A:FF", MacInfo.macToString(new byte[] { 0x00, 0x1A, (byte) 0xFF }));
		assertEquals("", MacInfo.macToString(new byte[0]));
	}
}
