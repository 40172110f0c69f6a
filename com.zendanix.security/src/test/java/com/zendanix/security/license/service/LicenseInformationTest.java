/*
 * Builds a LicenseInformation through its builder and round-trips it through Java serialization.
 * It also checks that a stream whose start date lies after its end date is refused, and how
 * DFLicenseUtil classes trials by their features.
 */
package com.zendanix.security.license.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.impl.FingerPrintImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LicenseInformationTest {

	private static final long START = 1_600_000_000_000L;
	private static final long END = 1_900_000_000_000L;

	/**
	 * Every license here has serial SN-1, the fixed START and END dates, and fingerprints L00:a
	 * and L01:b; only the features vary.
	 */
	static LicenseInformation license(String... features) {
		return LicenseInformation.LicenseInformationBuilder.newInstance().setSerialNumber("SN-1").setDescription("Desc")
				.setStartDate(new Date(START)).setExpirationDate(new Date(END)).addFeatures(features)
				.addFingerPrints(new FingerPrintImpl("L00", "a"), new FingerPrintImpl("L01", "b")).create();
	}

	private static byte[] write(LicenseInformation info) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(info);
		return bytes.toByteArray();
	}

	private static LicenseInformation read(byte[] data) throws Exception {
		return (LicenseInformation) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
	}

	@Test
	public void serializationKeepsEveryField() throws Exception {
		LicenseInformation loaded = read(write(license("F1", "F2")));
		assertEquals("SN-1", loaded.getSerialNumber());
		assertEquals("Desc", loaded.getDescription());
		assertEquals(START, loaded.getStartDate().getTime());
		assertEquals(END, loaded.getExpirationDate().getTime());
		assertEquals(new HashSet<>(Arrays.asList("F1", "F2")), loaded.getFeatures());
		Set<String> fingerPrints = new HashSet<>();
		for (FingerPrint fp : loaded.getFingerPrints()) {
			fingerPrints.add(fp.toString());
		}
		// FingerPrint.toString renders the name and value joined by a colon.
		assertEquals(new HashSet<>(Arrays.asList("L00:a", "L01:b")), fingerPrints);
	}

	@Test(expected = InvalidObjectException.class)
	public void refusesStreamWithStartAfterEnd() throws Exception {
		// Each Date goes into the stream as its millisecond time, a big-endian long, the same byte
		// order ByteBuffer uses by default. Swapping the first occurrence of each 8-byte pattern
		// therefore makes the stream claim a start after its end, and reading it must throw
		// InvalidObjectException.
		byte[] data = write(license());
		byte[] start = ByteBuffer.allocate(8).putLong(START).array();
		byte[] end = ByteBuffer.allocate(8).putLong(END).array();
		int s = indexOf(data, start);
		int e = indexOf(data, end);
		System.arraycopy(end, 0, data, s, 8);
		System.arraycopy(start, 0, data, e, 8);
		read(data);
	}

	private static int indexOf(byte[] data, byte[] part) {
		// Tries every offset, returns the first one where part matches, and fails the test if
		// there is none.
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return i;
			}
		}
		throw new AssertionError("not found");
	}

	@Test
	public void tellsTrialsApart() {
		// A TRIAL feature marks a trial only. An EXTENDED feature marks both a trial and an
		// extended trial, and any other feature marks neither.
		assertTrue(DFLicenseUtil.isTrial(license("DATAFLYER2-TRIAL")));
		assertFalse(DFLicenseUtil.isExtendedTrial(license("DATAFLYER2-TRIAL")));
		assertTrue(DFLicenseUtil.isTrial(license("DATAFLYER2-EXTENDED")));
		assertTrue(DFLicenseUtil.isExtendedTrial(license("DATAFLYER2-EXTENDED")));
		assertFalse(DFLicenseUtil.isTrial(license("F1")));
	}
}
