/*
 * Collects hardware addresses of the machine's physical network interfaces as a sorted array of
 * colon-separated uppercase hex strings. An IMacStrategy supplies the interfaces; the default
 * strategy lists all of the system's. Each interface is filtered by use, its address is formatted
 * by macToString, and the results are sorted so the output does not depend on enumeration order.
 * Any SocketException makes the result null.
 */
package com.zendanix.security.internal.fp.independent;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

public class MacInfo {

    /**
     * Compared against the whole lowercased display name, not as substrings.
     */
    private static final String[] EXCLUDED_NAMES = new String[] { "virtual", "tap", "hamachi", "bluetooth" };

    /**
     * Lets callers replace interface discovery, for example with a fixed set of interfaces.
     */
    public static interface IMacStrategy {
        Collection<NetworkInterface> getInterfaces() throws SocketException;
    }
    
    private static IMacStrategy DEFAULT_STRATEGY = new IMacStrategy() {
        @SuppressWarnings("unchecked")
        public Collection<NetworkInterface> getInterfaces() throws SocketException {
            // A HashSet has no stable order; getMacAddresses sorts the results afterwards.
            HashSet<NetworkInterface> ret = new HashSet<NetworkInterface>();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                ret.add(interfaces.nextElement());
            }

            return ret;
        }
    };
    
	private final static char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',};

	private static String byteToHex(byte b) {
		// Masking after the shift keeps negative bytes in range: (byte)0xAF >> 4 is -6, and & 0x0F
		// gives 10, 'A', so the byte prints as "AF".
		return new String(new char[] { HEX[(b >> 4) & 0x0F],
				HEX[b & 0x0F] });
	}

	/**
	 * Skips virtual, loopback and point-to-point interfaces and those without a display name;
	 * these checks can throw SocketException, which propagates to getMacAddresses.
	 */
	static private boolean use(NetworkInterface i) throws SocketException {
		return !i.isVirtual() && !i.isLoopback() && !i.isPointToPoint() && i.getDisplayName() != null &&
				!isExcluded(i.getDisplayName());
	}

	static private boolean isExcluded(String name) {
		name = name.toLowerCase();
		for (String s : EXCLUDED_NAMES) {
			if (s.equals(name)) {
				return true;
			}
		}
		
		return false;
	}

	static public String[] getMacAddresses(IMacStrategy strategy) {
		try {
		    Collection<NetworkInterface> interfaces = strategy.getInterfaces();
	        ArrayList<String> ret = new ArrayList<String>();
	        
	        for (NetworkInterface i : interfaces) {
	            if (use(i)) {
                    byte[] address = i.getHardwareAddress();
                    // Interfaces without a hardware address are left out.
                    if (address != null) {
                        ret.add(macToString(address));
                    }
	            }
	        }
	        
	        Collections.sort(ret);
	        return ret.toArray(new String[ret.size()]);
		} catch (SocketException e) {
			// A socket error yields null rather than a partial list, so callers must handle null
			// as well as an empty array.
			return null;
		}
	}

	static public String[] getMacAddresses() {
	    return getMacAddresses(DEFAULT_STRATEGY);
	}

	/**
	 * Example: {0x00, 0x1A, (byte)0xFF} gives "00:1A:FF"; an empty array gives "".
	 */
	static public String macToString(byte[] raw) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < raw.length; i++) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			sb.append(byteToHex(raw[i]));
		}

		return sb.toString();
	}

	static public void main(String[] args) {
		// Prints the addresses found on this machine, for manual checking.
		System.out.println(Arrays.toString(getMacAddresses()));
	}
}
