/*
 * Runs as an Eclipse application that waits for the LicenseService in the OSGi registry, performs
 * the one command its arguments name, and prints the result. start obtains the service through a
 * ServiceTracker and passes it to run, which picks the command. A LicenseException from any
 * command is printed by its error code and turned into EXIT_ERROR, while other exceptions
 * propagate.
 */
package com.zendanix.security.example;

import com.zendanix.security.license.service.DFLicenseUtil;
import com.zendanix.security.license.service.LicenseException;
import com.zendanix.security.license.service.LicenseInformation;
import com.zendanix.security.license.service.LicenseService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * An application that uses the LicenseService as a program of its own would:
 * request CODE [EMAIL], install FILE, check offline|online, current.
 */
public class ExampleApplication implements IApplication {

	private static final Integer EXIT_ERROR = Integer.valueOf(1);

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		ServiceTracker<LicenseService, LicenseService> tracker = new ServiceTracker<>(
				FrameworkUtil.getBundle(getClass()).getBundleContext(), LicenseService.class, null);
		tracker.open();
		try {
			// Waits up to 10 seconds for the service to be registered; null means it did not
			// appear in time.
			LicenseService service = tracker.waitForService(10000);
			if (service == null) {
				System.out.println("No LicenseService");
				return EXIT_ERROR;
			}
			return run(service, args);
		} catch (LicenseException e) {
			System.out.println("Error: " + e.getError());
			return EXIT_ERROR;
		} finally {
			// The finally block closes the tracker on every exit from start, including exceptions.
			tracker.close();
		}
	}

	private Object run(LicenseService service, String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		// Each command needs its extra argument; a command without it, or an unknown one, falls
		// through to the usage message.
		if (command.equals("request") && args.length > 1) {
			System.out.println(service.requestLicense(args[1], args.length > 2 ? args[2] : null, true));
		} else if (command.equals("install") && args.length > 1) {
			String text = new String(Files.readAllBytes(Paths.get(args[1])));
			System.out.println(service.createLicense(text, new NullProgressMonitor()));
		} else if (command.equals("check") && args.length > 1 && args[1].equals("offline")) {
			service.checkCurrentLicenseOffline(new NullProgressMonitor(), true);
			// OK is printed only when the check returns without throwing.
			System.out.println("OK");
		} else if (command.equals("check") && args.length > 1 && args[1].equals("online")) {
			service.checkCurrentLicenseOnline(new NullProgressMonitor(), true);
			System.out.println("OK");
		} else if (command.equals("current")) {
			LicenseInformation license = service.getCurrent();
			System.out.println("Current: " + (license == null ? "none" : license));
			// Printed even when there is no current license.
			System.out.println("Last valid serial number: " + service.getLastValidSerialNumber());
			if (license != null) {
				System.out.println("Trial: " + DFLicenseUtil.isTrial(license) + ", extended trial: " + DFLicenseUtil.isExtendedTrial(license));
			}
		} else {
			System.out.println("Usage: request CODE [EMAIL] | install FILE | check offline | check online | current");
			return EXIT_ERROR;
		}
		return EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
