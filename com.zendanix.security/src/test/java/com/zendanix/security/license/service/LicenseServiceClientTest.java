/*
 * Drives LicenseServiceClient against a local HttpServer and checks how each status and body maps
 * to a license error, and what the client posts. The handler records the path and form parameters
 * of each request and answers with the status and body fields that a test sets before calling, so
 * assertions on path or params read the last request.
 */
package com.zendanix.security.license.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.zendanix.security.internal.SecurityActivator;
import com.zendanix.security.internal.fp.Util;
import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.impl.FingerPrintImpl;
import com.zendanix.security.license.service.LicenseException.ELicenseError;
import com.zendanix.security.license.service.client.LicenseServiceClient;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client against an HTTP server on 127.0.0.1 that answers each request with the status and
 * body that a test sets.
 */
public class LicenseServiceClientTest {

	private static final Set<FingerPrint> FINGERPRINTS = Collections.<FingerPrint> singleton(new FingerPrintImpl("L00", "abc"));

	private HttpServer server;
	/**
	 * Volatile because the test thread and the server's handler thread share them.
	 */
	private volatile int status;
	private volatile String body = "";
	private volatile String path;
	/**
	 * Each test gets a fresh instance and so an empty map; a later request in the same test
	 * overwrites every name it posts again.
	 */
	private final Map<String, String> params = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			path = exchange.getRequestURI().getPath();
			String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Splits the form body on & and on the first =, and URL-decodes only the values.
			for (String pair : posted.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			byte[] answer = body.getBytes(StandardCharsets.UTF_8);
			// A length of 0 would make HttpServer send a chunked body, so an empty answer is sent
			// with -1, which means no body.
			exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Clears the proxy properties that requestGoesThroughSystemProxySigned sets, so they do
		// not leak into other tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private LicenseServiceClient client(String base) {
		return new LicenseServiceClient(base, "1.2.3", new SecurityActivator().getVerification(), "HASH");
	}

	private LicenseServiceClient client() {
		return client("http://127.0.0.1:" + server.getAddress().getPort() + "/license");
	}

	/**
	 * Returns the error code of the LicenseException that checkLicense throws after the server
	 * answers with the given status and body, and fails the test if the check passes.
	 */
	private ELicenseError verifyError(int answer, String text) throws Exception {
		status = answer;
		body = text;
		try {
			client().checkLicense(LicenseInformationTest.license());
			fail("verified with " + answer);
			return null;
		} catch (LicenseException e) {
			return e.getError();
		}
	}

	private ELicenseError requestError(int answer, String text) throws Exception {
		status = answer;
		body = text;
		try {
			client().requestLicenseFile("CODE", "a@b.c", FINGERPRINTS);
			fail("requested with " + answer);
			return null;
		} catch (LicenseException e) {
			return e.getError();
		}
	}

	@Test
	public void mapsVerifyStatuses() throws Exception {
		// A 200 answer with either of these bodies ends in PARSE_ERROR, as does the unmapped
		// status 418; 403, 404, 500 and 407 each have their own code.
		assertEquals(ELicenseError.PARSE_ERROR, verifyError(200, "OTHER=1"));
		assertEquals(ELicenseError.PARSE_ERROR, verifyError(200, "TIME=1"));
		assertEquals(ELicenseError.DISABLED, verifyError(403, ""));
		assertEquals(ELicenseError.NO_LICENSE, verifyError(404, ""));
		assertEquals(ELicenseError.SERVER_ERROR, verifyError(500, ""));
		assertEquals(ELicenseError.PROXY_AUTH_FAILED, verifyError(407, ""));
		assertEquals(ELicenseError.PARSE_ERROR, verifyError(418, ""));
		assertEquals("/license/verify", path);
		assertEquals("SN-1", params.get("LIC_NUM"));
	}

	@Test
	public void mapsRequestStatuses() throws Exception {
		status = 202;
		body = "LICENSE TEXT";
		assertEquals("LICENSE TEXT", client().requestLicenseFile("CODE", FINGERPRINTS));
		// A 400 gives TOO_FEW_FINGERPRINTS only when the body names it; any other body gives
		// PARSE_ERROR.
		assertEquals(ELicenseError.TOO_FEW_FINGERPRINTS, requestError(400, "TOO_FEW_FINGERPRINTS"));
		assertEquals(ELicenseError.PARSE_ERROR, requestError(400, "OTHER"));
		assertEquals(ELicenseError.EMAIL_REQUIRED, requestError(401, ""));
		assertEquals(ELicenseError.EXPIRED, requestError(403, ""));
		assertEquals(ELicenseError.FINGERPRINT_MISMATCH, requestError(409, ""));
	}

	@Test
	public void requestGoesThroughSystemProxySigned() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		status = 202;
		body = "LICENSE TEXT";
		long before = System.currentTimeMillis();
		// The .invalid domain never resolves, so the call succeeds only if it goes through the
		// proxy named by the system properties, which is the test server itself.
		assertEquals("LICENSE TEXT", client("http://license-host.invalid/license").requestLicenseFile("CODE", "a@b.c", FINGERPRINTS));
		assertEquals("/license/request", path);
		assertEquals("1.2.3", params.get("SEC_VERSION"));
		assertEquals("HASH", params.get("SEC_HASH"));
		// SEC_TIME carries the time in milliseconds, at or after the moment taken before the call.
		assertTrue(Long.parseLong(params.get("SEC_TIME")) >= before);
		assertEquals("CODE", params.get("CODE"));
		assertEquals("L00:abc", params.get("FINGERPRINT"));
		assertEquals("a@b.c", params.get("EMAIL"));
		assertTrue(Util.decode(params.get("SIG")).length > 0);
	}
}
