package com.zendanix.security.internal.fp.service;

import java.util.Set;

/**
 * A service responsible for collecting system fingerprints.
 */
public interface FingerPrintService {

	/**
	 * Returns a collection of system fingerprints.
	 * 
	 * @return a collection of system fingerprints.
	 */
	Set<FingerPrint> collectFingerprints();

}
