/*
 * Decides whether a parsed license is a trial or an extended trial by looking for fixed feature
 * codes in its feature set.
 */
package com.zendanix.security.license.service;

/**
 * Utility class for getting information out of license information.
 */
public class DFLicenseUtil {
	/** the feature code marking a trial license */
	private static final String TRIAL = "DATAFLYER2-TRIAL";
	/** the feature code marking an extended trial license */
	private static final String EXTENDED_TRIAL = "DATAFLYER2-EXTENDED";

	/**
	 * Check if given license is a trial license
	 * 
	 * @param info
	 *            license information
	 * @return true if info contains the trial or the extended trial feature
	 */
	public static boolean isTrial(final LicenseInformation info) {
		// An extended trial also counts as a trial, so a license that carries only the extended
		// code still yields true here.
		return info.getFeatures().contains(TRIAL) || isExtendedTrial(info);
	}

	/**
	 * Check if given license is an extended trial
	 * 
	 * @param info
	 *            license to check
	 * @return true if it is an extended trial license
	 */
	public static boolean isExtendedTrial(final LicenseInformation info) {
		// The match is exact and case-sensitive, because it relies on String equality inside the
		// feature set.
		return info.getFeatures().contains(EXTENDED_TRIAL);
	}
}
