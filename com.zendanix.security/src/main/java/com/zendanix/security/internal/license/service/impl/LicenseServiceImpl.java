/*
 * Implements LicenseService by keeping the current license in memory and in Equinox secure
 * storage, checking it against dates, machine fingerprints and a remote service, and telling
 * registered listeners about changes and failed checks. The license is stored as a Java-serialized
 * LicenseInformation under one key in a secure-preferences file below the user's home directory.
 * getCurrent loads it lazily, createLicense parses it, checks it online and replaces the current
 * one, and both check methods wipe it when they fail. start must run before any online check or
 * license request, because it creates the client those calls use.
 */
package com.zendanix.security.internal.license.service.impl;

import com.zendanix.security.internal.SecurityActivator;
import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.FingerPrintService;
import com.zendanix.security.internal.fp.service.impl.FingerPrintServiceFactory;
import com.zendanix.security.internal.license.impl.LicenseNotifierFactory;
import com.zendanix.security.internal.messages.SecurityMessages;
import com.zendanix.security.license.service.LicenseException;
import com.zendanix.security.license.service.LicenseFileParser;
import com.zendanix.security.license.service.LicenseInformation;
import com.zendanix.security.license.service.LicenseService;
import com.zendanix.security.license.service.client.LicenseServiceClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceImpl implements LicenseService {

	private static final Logger	logger								= LoggerFactory.getLogger("Security");

	private static final String	PATH_SEPARATOR						= System.getProperty("file.separator");		//$NON-NLS-1$

	private static final String	LICENSE_PROPERTY_NAME				= "license";									//$NON-NLS-1$
	private static final String	SECURED_STORAGE_ROOT_PATH			= System.getProperty("user.home") + PATH_SEPARATOR + ".zendanix" + PATH_SEPARATOR;	//$NON-NLS-1$

	/**
	 * Builds <home>/.zendanix/<storage folder>/<storage file> from two activator properties,
	 * computed again on every storage access.
	 */
	private static final String getStoragePath() {
		return SECURED_STORAGE_ROOT_PATH + SecurityActivator.getInstance().getProperty(SecurityActivator.PROP_STORAGE_FOLDER) + PATH_SEPARATOR + SecurityActivator.getInstance().getProperty(SecurityActivator.PROP_STORAGE_FILE);
	}

	private Object						persistenceLock = new Object();

	/**
	 * Volatile, so a thread that sees a non-null INSTANCE outside the lock in getCurrent also sees
	 * the fully built object.
	 */
	private volatile LicenseInformation	INSTANCE;
	/**
	 * Set only from a license that was loaded or accepted. clearLicense does not reset it, so it
	 * still reports the last good serial after a failed check.
	 */
	private volatile String				LAST_VALID_SERIAL_NUMBER;

	private LicenseServiceClient		serviceClient;

	/**
	 * Double-checked loading: the lock is taken only while nothing is held in memory. A missing or
	 * unreadable stored license leaves INSTANCE null, so the next call reads storage again.
	 */
	@Override
	public LicenseInformation getCurrent() {
		if (INSTANCE == null) {
			synchronized (persistenceLock) {
				if (INSTANCE == null) {
					INSTANCE = loadLicense();
					if (INSTANCE != null) {
						LAST_VALID_SERIAL_NUMBER = INSTANCE.getSerialNumber();
					}
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Deletes license from memory & persistent storage
	 */
	private void clearLicense() {
		// Drops the in-memory copy first, then overwrites the stored value with null and flushes.
		// A storage error is only logged, so the file may still hold the old license while memory
		// is already empty.
		try {
			synchronized (persistenceLock) {
				INSTANCE = null;
				ISecurePreferences preferences = SecurePreferencesFactory.open(getUrlToFile(new File(getStoragePath())), null);
				preferences.putByteArray(LICENSE_PROPERTY_NAME, null, true);
				preferences.flush();
			}
		} catch (Exception e) {
			logger.warn("Failed to clear license info - " + e.getClass().getName() + ": " + e.getMessage());
		}
	}

	@Override
	public void checkCurrentLicenseOffline(IProgressMonitor monitor, boolean force) throws LicenseException {
		// On a license failure the license is wiped before listeners are told. The license they
		// receive is whatever getCurrent reloads from the cleared storage, not the one that
		// failed.
		try {
			checkLicenseOffline(getCurrent(), monitor, force);
		} catch (LicenseException e) {
			clearLicense();
			LicenseNotifierFactory.createNotifier().notifyVerificationFailed(getCurrent(), e.getError());
			throw e;
		}
	}

	/**
	 * Checks run in order: presence, start date, expiry, then fingerprints, and the first failure
	 * throws its error code. A null start or expiration date skips that bound. Every fingerprint
	 * in the license needs a system fingerprint with the same name and an equal value; system
	 * fingerprints the license does not list are ignored. For example, license {disk:a1} passes
	 * against system {disk:a1, cpu:b2} but fails with FINGERPRINT_MISMATCH against {disk:a2}.
	 */
	private void checkLicenseOffline(LicenseInformation license, IProgressMonitor monitor, boolean force) throws LicenseException {
		if (license == null) {
			throw new LicenseException(LicenseException.ELicenseError.NO_LICENSE);
		}
		Date current = new Date();
		// Throw if not yet started
		if (license.getStartDate() != null && license.getStartDate().after(current)) {
			throw new LicenseException(LicenseException.ELicenseError.NOT_STARTED);
		}
		// Throw if already expired
		if (license.getExpirationDate() != null && license.getExpirationDate().before(current)) {
			throw new LicenseException(LicenseException.ELicenseError.EXPIRED);
		}

		// Checking fingerprints
		FingerPrintService fpService = force ? FingerPrintServiceFactory.getInstance() : FingerPrintServiceFactory.getCachedInstance();
		Set<FingerPrint> systemFingerprints = fpService.collectFingerprints();
		for (FingerPrint fp : license.getFingerPrints()) {
			FingerPrint system = getFingerPrintByName(fp.getName(), systemFingerprints);
			if (system == null)
				throw new LicenseException(LicenseException.ELicenseError.FINGERPRINT_MISMATCH);
			if (!system.getFingerPrint().equals(fp.getFingerPrint()))
				throw new LicenseException(LicenseException.ELicenseError.FINGERPRINT_MISMATCH);
		}
	}

	/**
	 * Linear search that returns the first exact, case-sensitive name match, or null.
	 */
	private static FingerPrint getFingerPrintByName(String name, Iterable<FingerPrint> fingerprints) {
		for (FingerPrint fp : fingerprints)
			if (fp.getName().equals(name))
				return fp;
		return null;
	}

	/**
	 * Returns null when nothing is stored, or when opening, reading or deserializing fails for any
	 * other reason; only a malformed storage URL turns into an AssertionError.
	 */
	private static LicenseInformation loadLicense() {
		logger.info("Reading license from secured storage"); //$NON-NLS-1$
		try {
			ISecurePreferences preferences = SecurePreferencesFactory.open(getUrlToFile(new File(getStoragePath())), null);
			byte[] data = preferences.getByteArray(LICENSE_PROPERTY_NAME, null);
			if (data == null)
				return null;
			@SuppressWarnings("resource")
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			LicenseInformation license = (LicenseInformation) in.readObject();
			return license;
		} catch (MalformedURLException e) {
			throw new AssertionError("Malformed url");
		} catch (Exception e) {
			logger.warn("Failed to load License from storage - " + e.getClass().getName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Serializes the whole license into a byte array and stores it with encryption requested,
	 * which is the third argument. A failure is logged and reported as false; createLicense does
	 * not look at this result, so the license still becomes current in memory.
	 */
	private static boolean persistLicenseInfo(LicenseInformation license) {
		logger.info("Writing license to secured storage"); //$NON-NLS-1$
		try {
			ISecurePreferences preferences = SecurePreferencesFactory.open(getUrlToFile(new File(getStoragePath())), null);
			@SuppressWarnings("resource")
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new ObjectOutputStream(out).writeObject(license);
			preferences.putByteArray(LICENSE_PROPERTY_NAME, out.toByteArray(), true);
			preferences.flush();
		} catch (MalformedURLException e) {
			throw new AssertionError("Malformed url");
		} catch (Exception e) {
			logger.warn("Failed to persist license information - " + e.getClass().getName() + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Turns a cancel request into an INTERRUPTED license error between steps.
	 */
	private static void checkMonitor(IProgressMonitor monitor) throws LicenseException {
		if (monitor.isCanceled())
			throw new LicenseException(LicenseException.ELicenseError.INTERRUPTED);
	}

	/**
	 * Progress counts 10 units: 1 for setup, 3 for parsing, 4 for the online check and 2 for
	 * storing. Cancel is checked after each of the first three steps, so a cancel after the online
	 * check still lets the license be stored. The old license is read first so listeners receive
	 * both versions, and a failed check here throws without touching the stored license.
	 */
	@Override
	public LicenseInformation createLicense(String licenseFileContent, IProgressMonitor monitor) throws LicenseException, IOException {
		try {
			LicenseInformation oldLicense = getCurrent();

			monitor.beginTask(SecurityMessages.Task_CheckingLicense, 10);
			monitor.setTaskName(SecurityMessages.Task_Initializing);
			LicenseFileParser parser = new LicenseFileParser(SecurityActivator.getInstance().getVerification());
			monitor.worked(1);
			checkMonitor(monitor);

			monitor.setTaskName(SecurityMessages.Task_LoadingFile);
			LicenseInformation info = parser.parseFromFile(licenseFileContent);
			monitor.worked(3);
			checkMonitor(monitor);

			monitor.setTaskName(SecurityMessages.Task_CheckingOnline);
			checkLicenseOnline(info, monitor, true);
			monitor.worked(4);
			checkMonitor(monitor);

			monitor.setTaskName(SecurityMessages.Task_Persisting);
			// Memory and storage are updated under the lock, so getCurrent and clearLicense cannot
			// interleave with the swap.
			synchronized (persistenceLock) {
				this.INSTANCE = info;
				LAST_VALID_SERIAL_NUMBER = INSTANCE.getSerialNumber();
				persistLicenseInfo(info);
				monitor.worked(2);
			}

			// notify
			LicenseNotifierFactory.createNotifier().notifyLicenseChanged(oldLicense, getCurrent());
			return info;
		} finally {
			monitor.done();
		}
	}

	@Override
	public void checkCurrentLicenseOnline(IProgressMonitor monitor, boolean force) throws LicenseException, IOException {
		// Same wipe-and-notify handling as the offline check. An IOException from the remote call
		// passes through without wiping the license.
		try {
			checkLicenseOnline(getCurrent(), monitor, force);
		} catch (LicenseException e) {
			// If error, wipe license
			clearLicense();
			LicenseNotifierFactory.createNotifier().notifyVerificationFailed(getCurrent(), e.getError());
			throw e;
		}
	}

	/**
	 * Runs all offline checks first, so the remote service is asked only about a license that
	 * passes locally.
	 */
	private void checkLicenseOnline(LicenseInformation license, IProgressMonitor monitor, boolean force) throws LicenseException, IOException {
		checkLicenseOffline(license, monitor, force);
		serviceClient.checkLicense(license);
	}

	/**
	 * Prints the storage root computed from the user.home property.
	 */
	public static void main(String[] args) {
		System.out.println(SECURED_STORAGE_ROOT_PATH);
	}

	public void start() {
		this.serviceClient = new LicenseServiceClient(SecurityActivator.getBaseServiceUrl());
	}

	/**
	 * Sends the activation code and email along with this machine's fingerprints, freshly
	 * collected when force is set and cached otherwise.
	 */
	@Override
	public String requestLicense(String activationCode, String email, boolean force) throws LicenseException, IOException {
		FingerPrintService service = force ? FingerPrintServiceFactory.getInstance() : FingerPrintServiceFactory.getCachedInstance();
		return this.serviceClient.requestLicenseFile(activationCode, email, service.collectFingerprints());
	}

	/**
	 * Converts the storage file path into the URL form that SecurePreferencesFactory.open takes; a
	 * conversion failure is raised as an AssertionError.
	 */
	private static URL getUrlToFile(File f) {
		try {
			return f.toURL();
		} catch (MalformedURLException e) {
			throw new AssertionError("Cannot convert file path to url");
		}
	}

	@Override
	public String getLastValidSerialNumber() {
		return LAST_VALID_SERIAL_NUMBER;
	}
}
