/*
 * Makes license notifications visible in the example's output, where ExampleIT looks for them in
 * the text it captures.
 */
package com.zendanix.security.example;

import com.zendanix.security.license.extensions.LicenseListener;
import com.zendanix.security.license.service.LicenseException;
import com.zendanix.security.license.service.LicenseInformation;

/**
 * Prints each notification that the security plug-in sends to its listeners.
 */
public class PrintingLicenseListener implements LicenseListener {

	@Override
	public void onLicenseChanged(LicenseInformation oldValue, LicenseInformation newValue) {
		// A null newValue prints as null instead of throwing.
		System.out.println("Listener: license changed to " + (newValue == null ? null : newValue.getSerialNumber()));
	}

	@Override
	public void onVerificationFailed(LicenseInformation info, LicenseException.ELicenseError error) {
		// ExampleIT expects NO_LICENSE here when an offline check finds no license.
		System.out.println("Listener: verification failed: " + error);
	}
}
