/*
 * Feeds license texts to LicenseFileParser with the activator's verification and checks the error
 * code of each refusal. The refusal helper fails the test if a text is accepted.
 */
package com.zendanix.security.license.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zendanix.security.internal.SecurityActivator;
import com.zendanix.security.internal.fp.Util;
import com.zendanix.security.license.service.LicenseException.ELicenseError;

import org.junit.Test;

public class LicenseFileParserTest {

	private static final String SIGNATURE = Util.encode(new byte[384]);

	private static ELicenseError refusal(String text) {
		try {
			new LicenseFileParser(new SecurityActivator().getVerification()).parseFromFile(text);
			fail("accepted " + text);
			return null;
		} catch (LicenseException e) {
			return e.getError();
		}
	}

	@Test
	public void refusesMalformedTexts() {
		// Sections are split by "~~": header, features, fingerprints, signature. In order, the
		// cases are a text one section short, an empty fingerprint section, a fingerprint without
		// a colon, a fingerprint with two colons, a date that does not parse, and a text with no
		// signature.
		assertEquals(ELicenseError.PARSE_ERROR, refusal("Desc~SN~F1~~L00:abc~~" + SIGNATURE));
		assertEquals(ELicenseError.PARSE_ERROR, refusal("Desc~SN~~F1~~~" + SIGNATURE));
		assertEquals(ELicenseError.PARSE_ERROR, refusal("Desc~SN~~F1~~L00abc~~" + SIGNATURE));
		assertEquals(ELicenseError.PARSE_ERROR, refusal("Desc~SN~~F1~~L00:a:b~~" + SIGNATURE));
		assertEquals(ELicenseError.PARSE_ERROR, refusal("Desc~SN~VALID-FROM: tomorrow~~F1~~L00:abc~~" + SIGNATURE));
		assertEquals(ELicenseError.PARSE_ERROR, refusal("Desc~SN~~F1~~L00:abc"));
	}

	@Test
	public void refusesSignatureNotOfTheEmbeddedKey() {
		// A text in the right form whose signature the embedded key does not accept is also a
		// PARSE_ERROR.
		assertEquals(ELicenseError.PARSE_ERROR,
				refusal("Desc~SN~VALID-FROM: 01-01-2020~VALID-TO: 01-01-2099~~F1~~L00:abc~~" + SIGNATURE));
	}
}
