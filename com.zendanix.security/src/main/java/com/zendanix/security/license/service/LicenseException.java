/*
 * A checked exception that carries one error code from the license checks. No message is ever set,
 * so callers branch on getError rather than reading text.
 */
package com.zendanix.security.license.service;

/**
 * Exception thrown in case of license errors
 */
public class LicenseException extends Exception {
	/**
	 * an enumeration describing the exact error
	 */
	public enum ELicenseError {
		/** no license */
		NO_LICENSE,
		/** fingerprint mismatch */
		FINGERPRINT_MISMATCH,
		/** license expired */
		EXPIRED,
		/** license not yet valid */
		NOT_STARTED,
		/** given signature does not match string */
		SIGNATURE_MISMATCH,
		/** license disabled */
		DISABLED,
		/** error parsing/checking the information */
		PARSE_ERROR,
		/** operation interrupted */
		INTERRUPTED,
		/** general server error */
		SERVER_ERROR,
		/** email required for license generation */
		EMAIL_REQUIRED,
		/** not enough fingerprints */
		TOO_FEW_FINGERPRINTS,
		/** proxy authentication failed */
		PROXY_AUTH_FAILED
	}

	/** serial id */
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction. It can be null if a caller passes null, because the constructor does
	 * not check its argument.
	 */
	private final ELicenseError error;

	/**
	 * @return the specific error that was encountered
	 */
	public ELicenseError getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error this exception represents
	 */
	public LicenseException(final ELicenseError error) {
		// The superclass gets neither a message nor a cause, so getMessage returns null and
		// toString shows only the class name.
		this.error = error;
	}
}
