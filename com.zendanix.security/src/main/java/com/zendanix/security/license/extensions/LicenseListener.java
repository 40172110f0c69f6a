package com.zendanix.security.license.extensions;

import com.zendanix.security.license.service.LicenseException;
import com.zendanix.security.license.service.LicenseInformation;

/**
 * A listener that listens to changes in the license information.
 */
public interface LicenseListener {

	/**
	 * Call when the license information changes.
	 * 
	 * @param oldValue
	 *            old information
	 * @param newValue
	 *            new license information
	 */
	public void onLicenseChanged(final LicenseInformation oldValue, final LicenseInformation newValue);

	/**
	 * Called when an error occurred during verification
	 * 
	 * @param info
	 *            the license information that was verified
	 * @param error
	 *            the error encountered
	 */
	public void onVerificationFailed(final LicenseInformation info, final LicenseException.ELicenseError error);
}
