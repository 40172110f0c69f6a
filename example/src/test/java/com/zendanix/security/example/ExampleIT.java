/*
 * Runs the example application through example/run.sh, once per command, against a local license
 * server started from the stubs folder, and checks the output of both. Each test gets a free port
 * and a fresh temporary user.home. run passes both as system properties, so HTTP traffic goes to
 * that server as a proxy and nothing the application stores outlives the test.
 */
package com.zendanix.security.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendanix.security.internal.fp.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job through example/run.sh, as a user starts it, with the license server stand-in running
 * and user.home in a temporary folder.
 */
public class ExampleIT {

	/**
	 * The tests run from the example module, so its parent is the folder that holds example and
	 * stubs, which the paths below start from.
	 */
	private static final File ROOT = new File(System.getProperty("user.dir")).getParentFile();

	private Process standIn;
	private File standInOutput;
	private int port;
	private Path home;

	@Before
	public void startStandIn() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		home = Files.createTempDirectory("home");
		standInOutput = home.resolve("stand-in.log").toFile();
		standIn = new ProcessBuilder("java", new File(ROOT, "stubs/LicenseServerStandIn.java").getPath(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(standInOutput).start();
		// Polls the server's log every 100 ms, for up to 60 seconds, until the server reports that
		// it is listening.
		long deadline = System.currentTimeMillis() + 60000;
		while (!standInLog().contains("listening") && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
	}

	@After
	public void stopStandIn() {
		standIn.destroy();
	}

	private String standInLog() throws IOException {
		return new String(Files.readAllBytes(standInOutput.toPath()), StandardCharsets.UTF_8);
	}

	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(new File(ROOT, "example/run.sh").getPath(),
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-Duser.home=" + home));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the merged output until the process closes it, then requires the process to end
		// within 60 seconds.
		p.getInputStream().transferTo(out);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void requestIsSignedAndRefused() throws Exception {
		// With an EMAIL the server answers 404, which the application reports as NO_LICENSE; the
		// server log then shows what the bundle posted.
		assertTrue(run("request", "CODE-1", "me@example.com").contains("Error: NO_LICENSE"));
		String log = standInLog();
		assertTrue(log, log.contains("POST /checkout2/license/request"));
		assertTrue(log.contains("CODE=CODE-1"));
		assertTrue(log.contains("EMAIL=me@example.com"));
		assertTrue(log.matches("(?s).*FINGERPRINT=[^\n]*L00:.*"));
		assertTrue(log.matches("(?s).*\n  SIG=[A-Za-z0-9+/=]+\n.*"));
		try (JarFile bundle = new JarFile(new File(ROOT, "example/target/bundles/com.zendanix.security-1.0.0.jar"))) {
			assertTrue(log.contains("SEC_VERSION=" + bundle.getManifest().getMainAttributes().getValue("Bundle-Version") + "\n"));
			// SEC_VERSION must equal the bundle's manifest version, and SEC_HASH the digest
			// recomputed from the same jar.
			assertTrue(log.contains("SEC_HASH=" + securityHash(bundle) + "\n"));
		}
	}

	/**
	 * The digest that the bundle computes over its own entries, walked folder by folder in the
	 * order that Equinox lists a jar's entries.
	 */
	private static String securityHash(JarFile bundle) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digestFolder(bundle, "", digest);
		return Util.hash(digest.digest());
	}

	private static void digestFolder(JarFile bundle, String folder, MessageDigest digest) throws IOException {
		Set<String> children = new LinkedHashSet<>();
		for (ZipEntry entry : Collections.list(bundle.entries())) {
			String name = entry.getName();
			// Keeps entries below folder, cut at the next slash. With folder "", the entry
			// a/b/C.class gives child a/, which is recursed into later, while plugin.xml is kept
			// whole. The LinkedHashSet keeps first-seen order and drops repeats, which matters
			// because the digest depends on order.
			if (name.startsWith(folder) && name.length() > folder.length()) {
				int slash = name.indexOf('/', folder.length());
				children.add(slash < 0 ? name : name.substring(0, slash + 1));
			}
		}
		for (String child : children) {
			if (child.endsWith("/")) {
				digestFolder(bundle, child, digest);
			} else {
				// Each file adds its full path and then its contents.
				digest.update(child.getBytes());
				digest.update(bundle.getInputStream(bundle.getEntry(child)).readAllBytes());
			}
		}
	}

	@Test
	public void requestWithoutEmailNeedsOne() throws Exception {
		// Without an EMAIL the server answers 401, which the application shows as EMAIL_REQUIRED.
		assertTrue(run("request", "CODE-1").contains("Error: EMAIL_REQUIRED"));
	}

	@Test
	public void installRefusesForeignSignature() throws Exception {
		// A fixed seed gives the same signature on every run. The text is well formed, so the
		// refusal comes from the signature check, and nothing is installed.
		byte[] signature = new byte[387];
		new java.util.Random(1).nextBytes(signature);
		Path license = Files.write(home.resolve("license.txt"), ("Desc~SN-1~VALID-FROM: 01-01-2020~VALID-TO: 01-01-2099~~F1~~L00:abc~~"
				+ Util.encode(signature)).getBytes(StandardCharsets.UTF_8));
		assertTrue(run("install", license.toString()).contains("Error: PARSE_ERROR"));
		assertTrue(run("current").contains("Current: none"));
	}

	@Test
	public void checkOfflineWithoutLicenseNotifiesListener() throws Exception {
		String out = run("check", "offline");
		assertTrue(out.contains("Error: NO_LICENSE"));
		// PrintingLicenseListener writes to the same output, so its notification shows up next to
		// the error.
		assertTrue(out.contains("Listener: verification failed: NO_LICENSE"));
	}

	@Test
	public void checkOnlineWithoutLicense() throws Exception {
		String out = run("check", "online");
		assertTrue(out.contains("Error: NO_LICENSE"));
		assertFalse(out.contains("OK"));
	}
}
