/*
 * Supplies the network interfaces that MacInfo reads MAC addresses from, limited to a single named
 * interface. A single shared instance is handed out by getInstance, and the private constructor
 * prevents any other instances.
 */
package com.zendanix.security.internal.fp.linux;

import com.zendanix.security.internal.fp.independent.MacInfo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

public class LinuxMacStrategy implements MacInfo.IMacStrategy {
    private static final String PREFERRED_INTERFACE = "eth0";

    private LinuxMacStrategy() {
    }

    private static LinuxMacStrategy INSTANCE = new LinuxMacStrategy();

    public static LinuxMacStrategy getInstance() {
        return INSTANCE;
    }

    public Collection<NetworkInterface> getInterfaces() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

        while (interfaces.hasMoreElements()) {
            NetworkInterface i = interfaces.nextElement();
            // The name is trimmed and lower-cased before comparing, so " ETH0 " also matches, and
            // the first match ends the search.
            if (i.getName().trim().toLowerCase().equals(PREFERRED_INTERFACE)) {
                return new HashSet<NetworkInterface>(Arrays.asList(i));
            }
        }

        // Returns an empty set, not null, when no interface has the preferred name.
        return Collections.emptySet();
    }
}
