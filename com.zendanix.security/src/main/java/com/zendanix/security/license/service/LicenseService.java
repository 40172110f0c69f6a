package com.zendanix.security.license.service;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Service for license checks.
 */
public interface LicenseService {
	/**
	 * @return the current license information object describing the license
	 *         currently applied or null if the current instance has no
	 *         valid/useable license
	 */
	public LicenseInformation getCurrent();

	/**
	 * @return the serial number of the most recent successful license
	 *         verification
	 */
	public String getLastValidSerialNumber();

	/**
	 * Check the current license offline.
	 * 
	 * @param monitor
	 *            progress monitor
	 * @param force
	 *            true forces the check
	 * @throws LicenseException
	 *             in case of failure (expired, incorrect, no information found)
	 */
	public void checkCurrentLicenseOffline(final IProgressMonitor monitor, final boolean force) throws LicenseException;

	/**
	 * This checks the current license online and throws an exception if it is
	 * not valid or not available.
	 * 
	 * @param monitor
	 *            progress monitor
	 * @param force
	 *            true forces the check
	 * @throws LicenseException
	 *             the current license is not valid
	 * @throws IOException
	 *             in case of low level communication error
	 */
	public void checkCurrentLicenseOnline(final IProgressMonitor monitor, final boolean force)
			throws LicenseException, IOException;

	/**
	 * Request a new server side license information created for this fingerprint
	 * 
	 * @param activationCode activation code to use
	 * @param email email address of the caller
	 * @param force true to collect the fingerprints again instead of using the cached ones
	 * @return the serial number returned by the server
	 * @throws LicenseException
	 *             the creation had errors
	 * @throws IOException in case of low level communication error
	 */
	public String requestLicense(final String activationCode,
										String email, final boolean force) throws LicenseException, IOException;

	/**
	 * Retrieve an existing license from the server
	 * 
	 * @param licenseFileContent content of the license file
	 * @param monitor progress monitor
	 * @return the newly installed license information
	 * @throws LicenseException in case of any error
	 * @throws IOException in case of low level communication error
	 */
	public LicenseInformation createLicense(String licenseFileContent, final IProgressMonitor monitor)
			throws LicenseException, IOException;
}
