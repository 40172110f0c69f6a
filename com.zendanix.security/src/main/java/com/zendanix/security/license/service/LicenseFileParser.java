/*
 * Turns a tilde-separated license text into a LicenseInformation and verifies its signature.
 * Tokens are read in a fixed order: description, serial number, optional start and end dates, an
 * empty separator, features up to an empty token, fingerprints written as name:value up to an
 * empty token, and finally the signature. Every failure leaves the method as a LicenseException
 * with either PARSE_ERROR or SIGNATURE_MISMATCH.
 */
package com.zendanix.security.license.service;

import com.zendanix.security.internal.fp.service.impl.FingerPrintImpl;
import com.zendanix.security.internal.license.service.impl.Signing;
import com.zendanix.security.license.service.LicenseException.ELicenseError;
import com.zendanix.security.license.service.LicenseInformation.LicenseInformationBuilder;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * A class parsing DataFlyer license text
 */
public class LicenseFileParser {
	private static final String START_DATE = "VALID-FROM: ";
	private static final String END_DATE = "VALID-TO: ";
	private static final Format DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
	private static final Pattern LINE_SPLIT_PATTERN = Pattern.compile("~");
	private static final Pattern FINGERPRINT_SPLIT_PATTERN = Pattern.compile(":");

	private final Signing signatureVerification;

	public LicenseFileParser(final Signing signatureVerification) {
		this.signatureVerification = signatureVerification;
	}

	/**
	 * Parse license information from license text whose lines are separated
	 * by tildes
	 * 
	 * @param fileName
	 *            the license text
	 * @return the license information parsed from the file information
	 * @throws LicenseException
	 *             in case of error
	 */
	public LicenseInformation parseFromFile(final String fileName) throws LicenseException {
		// Split drops trailing empty strings, so the array ends at the last non-empty token.
		// Reading past that end throws an index exception, which the generic catch maps to
		// PARSE_ERROR.
		final String[] tokens = LINE_SPLIT_PATTERN.split(fileName);
		int position = 0; // current position in the token array
		
		final LicenseInformationBuilder builder = LicenseInformationBuilder.newInstance();
		try {
			// mandatory lines
			builder.setDescription(tokens[position++]);
			builder.setSerialNumber(tokens[position++]);

			// optional lines
			String token = tokens[position++];

			if (token.startsWith(START_DATE)) {
				builder.setStartDate((Date) DATE_FORMAT.parseObject(token.substring(START_DATE.length())));
				token = tokens[position++];
			}

			if (token.startsWith(END_DATE)) {
				builder.setExpirationDate((Date) DATE_FORMAT.parseObject(token.substring(END_DATE.length())));
				token = tokens[position++];
			}

			// After the optional dates the next token must be empty, because it separates the
			// header from the features. For example, "Desc~SN~~F1~~name:value~~SIG" splits into
			// Desc, SN, "", F1, "", name:value, "", SIG, and the empty token at index 2 passes
			// this check.
			if (!token.isEmpty()) {
				throw new LicenseException(ELicenseError.PARSE_ERROR);
			}

			// features
			while (!(token = tokens[position++]).isEmpty()) {
				builder.addFeatures(token);
			}

			// fingerprints, at least one
			int fingerPrints = 0;
			while (!(token = tokens[position++]).isEmpty()) {
				final String[] fp = FINGERPRINT_SPLIT_PATTERN.split(token);
				// A token with no colon, or with a second colon, does not split into exactly two
				// parts and is rejected.
				if (fp.length != 2) {
					throw new LicenseException(ELicenseError.PARSE_ERROR);
				}
				final FingerPrintImpl fingerPrint = new FingerPrintImpl(fp[0], fp[1]);
				builder.addFingerPrints(fingerPrint);
				fingerPrints++;
			}

			// at least one fingerprint is mandatory
			if (fingerPrints <= 0) {
				throw new LicenseException(ELicenseError.PARSE_ERROR);
			}

			// signature
			final String signature = tokens[position++];

			// check signature
			final String textToVerify = fileName.substring(0, fileName.indexOf(signature));
			if (!signatureVerification.verify(textToVerify, signature)) {
				throw new LicenseException(ELicenseError.SIGNATURE_MISMATCH);
			}

			return builder.create();
		} catch (LicenseException e) {
			// Rethrown unchanged so that SIGNATURE_MISMATCH and the explicit PARSE_ERRORs keep
			// their codes.
			throw e;
		} catch (Exception e) {
			// Every other failure becomes PARSE_ERROR. This covers index overruns, unparseable
			// dates and the unchecked errors from create for missing fields or reversed dates.
			throw new LicenseException(ELicenseError.PARSE_ERROR);
		}
	}
}
