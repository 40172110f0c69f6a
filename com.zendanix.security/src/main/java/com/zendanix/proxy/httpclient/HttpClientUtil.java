package com.zendanix.proxy.httpclient;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.commons.httpclient.HttpClient;

/**
 * Runs HTTP calls with a client configured for the proxy that the JVM's system proxy settings
 * choose for the target.
 */
public final class HttpClientUtil {

	/**
	 * A call made with the configured client.
	 */
	public static interface HttpClientRunnable<T> {
		T run(HttpClient configuredClient) throws Exception;
	}

	private HttpClientUtil() {
	}

	/**
	 * Whatever the runnable throws comes back wrapped in an InvocationTargetException.
	 */
	public static <T> T runWithSystemProxy(URI uri, HttpClientRunnable<T> runnable) throws InvocationTargetException {
		HttpClient client = new HttpClient();
		for (Proxy proxy : ProxySelector.getDefault().select(uri)) {
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				client.getHostConfiguration().setProxy(address.getHostString(), address.getPort());
				break;
			}
		}
		try {
			return runnable.run(client);
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		}
	}
}
