/*
 * Collects a set of Windows hardware fingerprints for this service. One WMI load fetches five
 * properties: OS serial, BIOS serial, board serial, CPU id and disk serial. Each non-empty result
 * is passed to Util.hash and wrapped in a FingerPrintImpl under a fixed code. MAC addresses are
 * then added under their own code. All failures are swallowed, so the returned set may be partial
 * or empty.
 */
package com.zendanix.security.internal.fp.service.provided;

import com.zendanix.security.internal.fp.Util;
import com.zendanix.security.internal.fp.independent.MacInfo;
import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.FingerPrintService;
import com.zendanix.security.internal.fp.service.impl.FingerPrintImpl;
import com.zendanix.security.internal.fp.win.RegHWInfo;
import com.zendanix.security.internal.fp.win.WmiHwInfo;
import com.zendanix.security.internal.fp.win.WmiHwInfo.WmiClass;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FingerPrintServiceImpl implements FingerPrintService {

    /**
     * Each W code is the first FingerPrintImpl argument, marking the fingerprint kind; W01 through
     * W05 are also passed as the second argument to Util.hash.
     */
    private static final String W00 = "W00";
    private static final String W01 = "W01";
    private static final String W02 = "W02";
    private static final String W03 = "W03";
    private static final String W04 = "W04";
    private static final String W05 = "W05";

    /**
     * Returns a new HashSet on every call, never null; it is empty when both the WMI and MAC steps
     * yield nothing.
     */
    public Set<FingerPrint> collectFingerprints() {
        Set<FingerPrint> ret = new HashSet<FingerPrint>();
        String[] data = null;
        
        try {
            
            // loadInfo tries the native library first and falls back to a script. If both fail,
            // the IOException lands in the empty catch below and no WMI fingerprints are added.
            WmiHwInfo wmiInfo = WmiHwInfo.loadInfo(
                    WmiClass.BIOS_SN,
                    WmiClass.BOARD_SN,
                    WmiClass.CPU_ID,
                    WmiClass.DISK_SN,
                    WmiClass.OS_SN
            );

            // getValue returns null for a class absent from the map, and the script path can yield
            // an empty array; either case skips that fingerprint.
            data = wmiInfo.getValue(WmiClass.OS_SN);
            if (data != null && data.length > 0) {
                ret.add(new FingerPrintImpl(W00, Util.hash(data, W01)));
            }
            data = wmiInfo.getValue(WmiClass.BIOS_SN);
            if (data != null && data.length > 0) {
                ret.add(new FingerPrintImpl(W01, Util.hash(data, W01)));
            }
            data = wmiInfo.getValue(WmiClass.BOARD_SN);
            if (data != null && data.length > 0) {
                ret.add(new FingerPrintImpl(W02, Util.hash(data, W02)));
            }
            data = wmiInfo.getValue(WmiClass.CPU_ID);
            if (data != null && data.length > 0) {
                ret.add(new FingerPrintImpl(W03, Util.hash(data, W03)));
            }
            data = wmiInfo.getValue(WmiClass.DISK_SN);
            if (data != null && data.length > 0) {
                ret.add(new FingerPrintImpl(W04, Util.hash(data, W04)));
            }
            
        } catch (Exception e) {
        }

        // Mac addresses are collected independently of the WMI data
        try {
            // This runs in its own try so MAC addresses are still collected after any failure in
            // the WMI block above.
            data = MacInfo.getMacAddresses();
            if (data != null && data.length > 0) {
                ret.add(new FingerPrintImpl(W05, Util.hash(data, W05)));
            }
        } catch (Exception e) {
        }
        
        return ret;
    }

    /**
     * Diagnostic entry point that prints raw WMI values, MAC addresses, the computed fingerprints
     * and the registry product id.
     */
    public static void main(String[] args) throws IOException {
        try {
            WmiHwInfo wmiInfo = WmiHwInfo.loadInfo(
                    WmiClass.BIOS_SN,
                    WmiClass.BOARD_SN,
                    WmiClass.CPU_ID,
                    WmiClass.DISK_SN,
                    WmiClass.OS_SN
            );

            // This loop covers every WmiClass constant, including NETWORK_MAC, which was not
            // requested above, so its value is null.
            for (WmiClass c : WmiClass.values()) {
                System.out.println(c.name() + "=" + wmiInfo.getValue(c));
            }

            // This second pass prints each array element on its own line and skips classes with no
            // entry.
            for (WmiClass c : WmiClass.values()) {
                String[] values = wmiInfo.getValue(c);
                if(values!=null){
                    for(String value: values){
                        System.out.println(c.name() + "=" + value);
                    }
                }
            }
            
        } catch (Exception e) {
            System.err.println("Failed to get wmi info: " + e.getMessage());
        }

        try {
            System.out.println(Arrays.toString(MacInfo.getMacAddresses()));
        } catch (Exception e) {
            System.err.println("Failed to get mac info: " + e.getMessage());
        }

        FingerPrintServiceImpl s = new FingerPrintServiceImpl();
        for(FingerPrint fp : s.collectFingerprints()) {
            System.out.println(fp);
        }

        // getProductId tries the native registry read, then reg.exe, and may return null.
        System.out.println(RegHWInfo.getProductId());
    }
}
