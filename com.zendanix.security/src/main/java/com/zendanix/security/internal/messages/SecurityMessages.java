/*
 * Holds the bundle's translated task labels as static strings, which NLS fills from a properties
 * bundle when the class is loaded.
 */
package com.zendanix.security.internal.messages;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized bundle messages
 */
public class SecurityMessages extends NLS {
	private SecurityMessages() {
		//nop
	}
	
	private static final String BUNDLE_NAME = "com.zendanix.security.internal.messages.messages"; //$NON-NLS-1$

	public static String Task_CheckingLicense;
	public static String Task_CheckingOnline;
	public static String Task_Initializing;
	public static String Task_LoadingFile;
	public static String Task_Persisting;

	static {
		// Runs once at class load and sets each public static field from the bundle entry whose
		// key matches the field name.
		NLS.initializeMessages(BUNDLE_NAME, SecurityMessages.class);
	}
}
