package com.zendanix.security.internal.fp.linux;

import com.zendanix.security.internal.fp.Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads hardware identifiers of a Linux machine. Each method throws where the machine lacks the
 * source, for example a container without DMI data or a host without lspci.
 */
public class LinuxHWInfo {
    private static final String PRODUCT_UUID = "/sys/class/dmi/id/product_uuid";

    private LinuxHWInfo() {
    }

    /**
     * The DMI system UUID of the machine.
     */
    public static String getHostId() throws IOException {
        return new String(Files.readAllBytes(Paths.get(PRODUCT_UUID))).trim();
    }

    /**
     * The PCI devices as numeric ids, as printed by lspci -n.
     */
    public static String getPciInfo() throws IOException {
        return Util.readFromProcess(new ProcessBuilder("lspci", "-n").start());
    }
}
