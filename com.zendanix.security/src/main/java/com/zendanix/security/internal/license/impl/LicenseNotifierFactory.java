/*
 * Builds ILicenseNotifier objects that pass license events on to LicenseListener implementations
 * contributed through the Eclipse extension registry under one extension point id. A single
 * factory instance, created lazily through a holder class, loads the contributions already present
 * in its constructor and then registers a registry listener that adds or removes listeners as
 * extensions come and go. Listeners are grouped by the namespace of the contributing extension.
 * The registry callbacks and createNotifier all synchronize on REFRESH_LOCK, and each
 * createNotifier call copies the current listeners, so a notifier it returns does not see later
 * registry changes.
 */
package com.zendanix.security.internal.license.impl;

import com.zendanix.security.license.extensions.LicenseListener;
import com.zendanix.security.license.service.LicenseException;
import com.zendanix.security.license.service.LicenseInformation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseNotifierFactory {

	private static final Logger		logger					= LoggerFactory.getLogger(LicenseNotifierFactory.class);
	private static final String		EXTENSION_ID			= "com.zendanix.security.listeners";	//$NON-NLS-1$
	private static final String		LISTENER_NAME			= "licenseListener";					//$NON-NLS-1$
	private static final String		LISTENER_CLASS			= "class";							//$NON-NLS-1$

	/**
	 * Shared notifier returned when no listener is registered, so createNotifier never returns
	 * null and callers need no null check.
	 */
	private static final ILicenseNotifier	EMPTY_NOTIFIER	= new ILicenseNotifier() {

																@Override
																public void notifyLicenseChanged(LicenseInformation oldLicense, LicenseInformation newLicense) {
																	// do nothing
																}

																@Override
																public void notifyVerificationFailed(LicenseInformation info, LicenseException.ELicenseError e) {
																	// do nothing
																}

															};

	public static ILicenseNotifier createNotifier() {
		return InstanceHolder.INSTANCE.createNotifierInternal();
	}

	/**
	 * Defers building the factory, and so the registry lookups, until the first createNotifier
	 * call; JVM class initialization makes that happen once.
	 */
	private static class InstanceHolder {

		public static final LicenseNotifierFactory	INSTANCE	= LicenseNotifierFactory.createInstance();
	}

	private static LicenseNotifierFactory createInstance() {
		LicenseNotifierFactory f = new LicenseNotifierFactory();
		logger.info("Created LMX notifier factory");
		return f;
	}

	/**
	 * Maps an extension namespace id to that extension's listeners. Each value is a set, so the
	 * same listener added twice (by equals) is kept once, and removing a key drops every listener
	 * of that extension at once.
	 */
	private Map<String, Collection<LicenseListener>>	listeners	= new HashMap<String, Collection<LicenseListener>>();
	private final Object								REFRESH_LOCK	= new Object();

	/**
	 * Holding REFRESH_LOCK keeps the registry callbacks from changing the map while it is being
	 * copied.
	 */
	private ILicenseNotifier createNotifierInternal() {
		synchronized (REFRESH_LOCK) {
			Collection<LicenseListener> listeners = this.collectListeners();
			if (listeners.isEmpty())
				return EMPTY_NOTIFIER;
			return new LicenseNotifierImpl(listeners);
		}
	}

	/**
	 * Flattens all per-extension sets into one new list. Its order follows the HashMap's key order
	 * and each set's order, so the order of notification is unspecified.
	 */
	private Collection<LicenseListener> collectListeners() {
		if (this.listeners == null || this.listeners.isEmpty())
			return Collections.emptyList();
		Collection<LicenseListener> ret = new LinkedList<LicenseListener>();
		for (String key : this.listeners.keySet()) {
			Collection<LicenseListener> values = this.listeners.get(key);
			if (values != null)
				ret.addAll(values);
		}
		return ret;
	}

	/**
	 * Loads existing contributions before subscribing to changes. With no registry both steps
	 * return early, the map stays empty, and every notifier is the no-op one.
	 */
	private LicenseNotifierFactory() {
		this.loadExtensions();
		this.addRegistryListener();
	}

	private void loadExtensions() {
		logger.info("Loading extensions for id " + EXTENSION_ID);
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null)
			return;
		IConfigurationElement[] elements = registry.getConfigurationElementsFor(EXTENSION_ID);
		for (IConfigurationElement element : elements) {
			loadListenerFromConfigurationElement(element);
		}
	}

	/**
	 * Elements with any other name are ignored. A failure to create the class, or to cast it to
	 * LicenseListener, is caught, logged and skipped, so one faulty contribution does not stop the
	 * rest from loading.
	 */
	private void loadListenerFromConfigurationElement(IConfigurationElement element) {
		if (element.getName().equals(LISTENER_NAME)) {
			String className = element.getAttribute(LISTENER_CLASS);
			try {
				// This namespace is the key that removed(IExtension[]) later uses to drop this
				// extension's listeners.
				String extensionId = element.getDeclaringExtension().getNamespaceIdentifier();
				this.addLmxListener((LicenseListener) element.createExecutableExtension(LISTENER_CLASS), extensionId);
				logger.info("Added LMXListener " + className + " from extension " + extensionId);
			} catch (Exception e) {
				logger.warn("Failed to create LMXListener '" + className + "', reason: " + e.getClass().getName() + " - " + e.getMessage());
			}
		}
	}

	private void addLmxListener(LicenseListener l, String extensionId) {
		if (!this.listeners.containsKey(extensionId)) {
			this.listeners.put(extensionId, new HashSet<LicenseListener>());
		}
		this.listeners.get(extensionId).add(l);
	}

	protected void addRegistryListener() {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null)
			return;
		// Passing EXTENSION_ID limits callbacks to extensions of this extension point; the
		// extension-point callbacks do nothing.
		registry.addListener(new IRegistryEventListener() {

			@Override
			public void removed(IExtensionPoint[] extensionPoints) {
			}

			// Drops all listeners keyed by each removed extension's namespace; a namespace that
			// never contributed a listener is simply absent, and removing it changes nothing.
			@Override
			public void removed(IExtension[] extensions) {
				synchronized (REFRESH_LOCK) {
					for (IExtension extension : extensions) {
						listeners.remove(extension.getNamespaceIdentifier());
						logger.info("Removed contributions from extension " + extension.getNamespaceIdentifier());
					}
				}
			}

			@Override
			public void added(IExtensionPoint[] extensionPoints) {
			}

			// Elements of an added extension go through the same name filter as the initial load,
			// under the lock, so createNotifier never copies a half-updated map.
			@Override
			public void added(IExtension[] extensions) {
				synchronized (REFRESH_LOCK) {
					for (IExtension extension : extensions) {
						for (IConfigurationElement element : extension.getConfigurationElements()) {
							loadListenerFromConfigurationElement(element);
						}
					}
				}
			}

		}, EXTENSION_ID);

	}

	/**
	 * Delivers each event to every listener in the copied list in turn. An exception from one
	 * listener is logged and the loop continues, so later listeners are still notified.
	 */
	private static class LicenseNotifierImpl implements ILicenseNotifier {

		private final Collection<LicenseListener>	listeners;

		private LicenseNotifierImpl(Collection<LicenseListener> listeners) {
			this.listeners = listeners;
		}

		@Override
		public void notifyLicenseChanged(LicenseInformation oldLicense, LicenseInformation newLicense) {
			for (LicenseListener l : this.listeners) {
				try {
					l.onLicenseChanged(oldLicense, newLicense);
				} catch (Exception e) {
					logger.warn("Failed to notify client, onLicenseChanged() threw " + e.getClass().getName() + " - " + e.getMessage());
				}
			}
		}

		@Override
		public void notifyVerificationFailed(LicenseInformation currentLicense, LicenseException.ELicenseError e) {
			for (LicenseListener l : this.listeners) {
				try {
					l.onVerificationFailed(currentLicense, e);
				} catch (Exception ex) {
					logger.warn("Failed to notify client, onVerificationFailed() threw " + ex.getClass().getName() + " - " + ex.getMessage());
				}
			}

		}
	}
}
