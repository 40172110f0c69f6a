/*
 * Hands out two lazily built FingerPrintService singletons: a live service created by reflection
 * from a fixed class name, and a cached service that collects fingerprints once from the live one
 * and then returns that same set on every call. Each singleton lives in its own holder class, so
 * the JVM creates it on the first getInstance or getCachedInstance call, and only once even when
 * threads call it at the same time. The first getCachedInstance call also creates the live service
 * if it does not exist yet.
 */
package com.zendanix.security.internal.fp.service.impl;

import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.FingerPrintService;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to get an instance of the provided {@link FingerPrintService}.
 */
public class FingerPrintServiceFactory {

	private static final String			DELEGATE_CLASS	= "com.zendanix.security.internal.fp.service.provided.FingerPrintServiceImpl";

	private static final Logger			logger			= LoggerFactory.getLogger(FingerPrintServiceFactory.class);

	public static FingerPrintService getInstance() {
		return FingerPrintServiceHolder.INSTANCE;
	}

	public static FingerPrintService getCachedInstance() {
		return FingerPrintCachedServiceHolder.INSTANCE;
	}

	private static class FingerPrintServiceHolder {

		public static final FingerPrintService	INSTANCE	= FingerPrintServiceFactory.createInstance();
	}

	private static class FingerPrintCachedServiceHolder {

		public static final FingerPrintService	INSTANCE	= FingerPrintServiceFactory.createCachedInstance();
	}

	/**
	 * Any failure to find, create or cast the class is logged as a warning and yields null, which
	 * the holder then keeps as the live instance for the rest of the run.
	 */
	private static FingerPrintService createInstance() {
		try {
			Class<?> delegateClass = Class.forName(DELEGATE_CLASS);

			return (FingerPrintService)delegateClass.newInstance();
		} catch (ClassNotFoundException cnfe) {
			logger.warn("No fingerprint provider found");
		} catch (InstantiationException ie) {
			logger.warn("Cannot create instance provided delegate: " + ie.getMessage());
		} catch (IllegalAccessException iae) {
			logger.warn("Cannot create instance provided delegate: " + iae.getMessage());
		} catch (ClassCastException cce) {
			logger.warn("Provided delegate is of wrong class");
		}
		return null;
	}

	private static FingerPrintService createCachedInstance() {
		return new CachedFingerPrintService(FingerPrintServiceFactory.getInstance());
	}

	private static class CachedFingerPrintService implements FingerPrintService {

		private final Set<FingerPrint>	cache;

		public CachedFingerPrintService(FingerPrintService service) {
			this.cache = service.collectFingerprints();
		}

		@Override
		public Set<FingerPrint> collectFingerprints() {
			return this.cache;
		}
	}

	public void stop() {
	}
}
