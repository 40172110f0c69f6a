package com.zendanix.security.internal.fp.win;

import static org.junit.Assert.assertEquals;

import com.zendanix.security.internal.fp.Util;
import com.zendanix.security.internal.fp.independent.MacInfo;
import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.provided.FingerPrintServiceImpl;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The fragment's own classes on the stand-ins of their Windows host (stubs/windows), which the
 * build puts first on PATH and point at the table that each test writes. Both paths run in one
 * test, because the wrapper keeps the native library once it has loaded it.
 */
public class WindowsFingerPrintTest {

	private static final String TABLE = "Win32_BIOS:SerialNumber=BIOS-1\n" + "Win32_BaseBoard:SerialNumber=BOARD-1\n"
			+ "Win32_Processor:ProcessorId=CPU-1\n" + "Win32_DiskDrive:SerialNumber=DISK-B\n" + "Win32_DiskDrive:SerialNumber=DISK-A\n"
			+ "Win32_OperatingSystem:SerialNumber=OS-1\n" + "ProductId=PRODUCT-1\n";

	private static void writeTable(String table) throws Exception {
		Files.write(new File(System.getenv("WIN_STANDIN_TABLE")).toPath(), table.getBytes());
	}

	private static Map<String, String> collect() {
		Map<String, String> ret = new TreeMap<>();
		for (FingerPrint fp : new FingerPrintServiceImpl().collectFingerprints()) {
			ret.put(fp.getName(), fp.getFingerPrint());
		}
		return ret;
	}

	private static Map<String, String> expected(String disks) {
		Map<String, String> ret = new TreeMap<>();
		ret.put("W00", Util.hash("OS-1"));
		ret.put("W01", Util.hash("BIOS-1"));
		ret.put("W02", Util.hash("BOARD-1"));
		ret.put("W03", Util.hash("CPU-1"));
		ret.put("W04", Util.hash(disks));
		ret.put("W05", Util.hash(MacInfo.getMacAddresses(), "W05"));
		return ret;
	}

	@Test
	public void readsTableThroughScriptsThenNativeLibrary() throws Exception {
		writeTable(TABLE);
		System.clearProperty("jna.library.path");
		assertEquals(expected("DISK-ADISK-B"), collect());
		assertEquals("PRODUCT-1", RegHWInfo.getProductId());

		// A 64-bit JVM may name its architecture x86_64, and still loads the 64-bit library.
		System.setProperty("jna.library.path", new File("target/native").getAbsolutePath());
		String architecture = System.getProperty("os.arch");
		System.setProperty("os.arch", "x86_64");
		try {
			assertEquals(expected("DISK-B"), collect());
		} finally {
			System.setProperty("os.arch", architecture);
		}
		assertEquals("PRODUCT-1", RegHWInfo.getProductId());

		// A class that the library cannot read falls back to the scripts and releases the context.
		writeTable(TABLE.replace("Win32_BaseBoard:SerialNumber=BOARD-1\n", ""));
		Map<String, String> expected = expected("DISK-ADISK-B");
		expected.remove("W02");
		assertEquals(expected, collect());
		writeTable(TABLE);
		assertEquals(expected("DISK-B"), collect());
	}

	@Test
	public void tableWithoutClassLeavesItsFingerprintOut() throws Exception {
		writeTable(TABLE.replace("Win32_BaseBoard:SerialNumber=BOARD-1\n", ""));
		Map<String, String> expected = expected("DISK-ADISK-B");
		expected.remove("W02");
		assertEquals(expected, collect());
	}

	@Test
	public void failingScriptLeavesNoScriptFile() throws Exception {
		new File(System.getenv("WIN_STANDIN_TABLE")).delete();
		File folder = new File(System.getProperty("java.io.tmpdir"));
		FilenameFilter scripts = (dir, name) -> name.startsWith("wmi") && name.endsWith(".vbs");
		Set<String> before = new HashSet<>(Arrays.asList(folder.list(scripts)));
		assertEquals(Set.of("W05"), collect().keySet());
		assertEquals(before, new HashSet<>(Arrays.asList(folder.list(scripts))));
	}
}
