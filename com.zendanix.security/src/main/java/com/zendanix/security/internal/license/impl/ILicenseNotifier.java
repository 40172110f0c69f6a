package com.zendanix.security.internal.license.impl;

import com.zendanix.security.license.service.LicenseException;
import com.zendanix.security.license.service.LicenseInformation;

public interface ILicenseNotifier
{
	/**
	 * Notifies a license change
	 */
	void notifyLicenseChanged(LicenseInformation oldLicense, LicenseInformation newLicense);
	
	/**
	 * Notifies failed verification
	 * 
	 * @param info
	 * @param e
	 */
	void notifyVerificationFailed(LicenseInformation info, LicenseException.ELicenseError e);
}
