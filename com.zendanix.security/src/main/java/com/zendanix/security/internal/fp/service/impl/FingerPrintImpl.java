/*
 * Holds a fixed name and fingerprint value as a serializable FingerPrint.
 */
package com.zendanix.security.internal.fp.service.impl;

import com.zendanix.security.internal.fp.service.FingerPrint;

public class FingerPrintImpl implements FingerPrint {

	private static final long serialVersionUID = 1L;

	private final String	name;
	private final String	fingerPrint;

	public FingerPrintImpl(String name, String fingerPrint) {
		this.name = name;
		this.fingerPrint = fingerPrint;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getFingerPrint() {
		return this.fingerPrint;
	}

	@Override
	public String toString() {
		// Joins the two values with a colon, so name "disk" with value "a1" prints as "disk:a1".
		return this.name.toString() + ":" + this.fingerPrint.toString();
	}
}
