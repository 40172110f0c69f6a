/*
 * Gathers up to four host fingerprints on Linux: the C library host id, a hardware host id, PCI
 * device info and MAC addresses. Each source has its own try block, so a failure is swallowed and
 * drops only that fingerprint. Every value passes through safeAddFingerprint, which skips null and
 * stores its label together with the result of Util.hash on the value and that label.
 */
package com.zendanix.security.internal.fp.service.provided;

import com.zendanix.security.internal.fp.Util;
import com.zendanix.security.internal.fp.independent.MacInfo;
import com.zendanix.security.internal.fp.linux.LinuxHWInfo;
import com.zendanix.security.internal.fp.linux.LinuxHostId;
import com.zendanix.security.internal.fp.linux.LinuxMacStrategy;
import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.FingerPrintService;
import com.zendanix.security.internal.fp.service.impl.FingerPrintImpl;

import java.util.HashSet;
import java.util.Set;

public class FingerPrintServiceImpl implements FingerPrintService {
    private static final String L00 = "L00";
    private static final String L01 = "L01";
    private static final String L02 = "L02";
    private static final String L03 = "L03";
    private static final String L04 = "L04";
    private static final String L05 = "L05";

    public Set<FingerPrint> collectFingerprints() {
        Set<FingerPrint> ret = new HashSet<>();

        // FP00 Host Id do sistema.
        try {
            // gethostid returns a signed int, so a negative id turns into a string such as "-123".
            String hostId = Integer.toString(LinuxHostId.INSTANCE.gethostid());
            safeAddFingerprint(L00, hostId, ret);
        } catch (Exception e) {
        }

        // FP01 Host Id obtido do hardware.
        try {
            String hwHostId = LinuxHWInfo.getHostId();
            safeAddFingerprint(L01, hwHostId, ret);
        } catch (Exception e) {
        }

        // FP02 Informação dos periféricos pci.
        try {
            String pciInfo = LinuxHWInfo.getPciInfo();
            safeAddFingerprint(L02, pciInfo, ret);
        } catch (Exception e) {
        }

        // FP03 MACs na interface cabeada Ethernet
        try {
            // The strategy restricts this lookup to the eth0 interface.
            String[] macAddresses = MacInfo.getMacAddresses(LinuxMacStrategy.getInstance());
            safeAddFingerprint(L03, macAddresses, ret);
        } catch (Exception e) {
        }

        // The set is empty when every source fails or yields null.
        return ret;
    }

    /**
     * A null value is skipped without notice, and the label is passed to Util.hash as well as
     * stored.
     */
    private static void safeAddFingerprint(String name, String value, Set<FingerPrint> ret) {
        if (value != null) {
            ret.add(new FingerPrintImpl(name, Util.hash(value, name)));
        }
    }

    private static void safeAddFingerprint(String name, String[] value, Set<FingerPrint> ret) {
        if (value != null) {
            ret.add(new FingerPrintImpl(name, Util.hash(value, name)));
        }
    }
}
