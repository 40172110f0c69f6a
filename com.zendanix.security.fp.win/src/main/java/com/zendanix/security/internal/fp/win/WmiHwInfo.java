/*
 * Loads WMI property values into a map from WmiClass to String[]. loadInfo first tries the native
 * wrapper, which returns one value per class. On any Exception or link error it generates a
 * VBScript instead, runs it through cscript and parses the echoed text back into the same map. In
 * that text a "$" line names a class and "#" lines carry its values, and parseOutput depends on
 * that pairing. Script results hold every instance, sorted.
 */
package com.zendanix.security.internal.fp.win;

import com.zendanix.security.internal.fp.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class WmiHwInfo {

    // Constants used to re-construct the data
    private static final String PROPERTY_PREFIX = "$";
    /**
     * A "$" line opens a class block in the script output and each following "#" line adds one
     * value to it.
     */
    private static final String VALUE_PREFIX = "#";

    // Map of values for each class
    private HashMap<WmiClass, String[]> values;

    /**
     * Each constant pairs a WMI class with one property. toString returns "Class:Property", which
     * the script echoes as a header and fromString matches when reading it back.
     */
    public enum WmiClass {

        BOARD_SN("Win32_BaseBoard", "SerialNumber"),
        DISK_SN("Win32_DiskDrive", "SerialNumber"),
        /**
         * The where clause is appended directly after the class name in "Select * from ", so it
         * needs the leading space.
         */
        NETWORK_MAC("Win32_NetworkAdapter", "MACAddress", " where PhysicalAdapter = True"),
        CPU_ID("Win32_Processor", "ProcessorId"),
        BIOS_SN("Win32_BIOS", "SerialNumber"),
        OS_SN("Win32_OperatingSystem", "SerialNumber");
        private String className;
        private String propertyName;
        private String whereClause;

        private WmiClass(String className, String propertyName) {
            this(className, propertyName, null);
        }

        private WmiClass(String className, String propertyName, String whereClause) {
            this.className = className;
            this.propertyName = propertyName;
            this.whereClause = whereClause;
        }

        public String toString() {
            return className + ":" + propertyName;
        }

        /**
         * Linear search. An unrecognized header returns null, and parseOutput then discards the
         * values under it.
         */
        public static WmiClass fromString(String str) {
            for (WmiClass clazz : values()) {
                if (clazz.toString().equals(str)) {
                    return clazz;
                }
            }
            return null;
        }
    }

    /**
     * SecurityException, UnsatisfiedLinkError and any other Exception all switch to the script
     * path, so only that path's IOException reaches the caller.
     */
    public static WmiHwInfo loadInfo(WmiClass... classes) throws IOException {
        try {
            return loadInfoByCpp(classes);
        } catch (SecurityException e) {
            return loadInfoByVB(classes);
        } catch (UnsatisfiedLinkError e) {
            return loadInfoByVB(classes);
        } catch (Exception e) {
            return loadInfoByVB(classes);
        }
    }

    private static WmiHwInfo loadInfoByVB(WmiClass... classes) throws IOException {
        String script = getScript(classes);
        String output = execute(script);
        return new WmiHwInfo(output);
    }

    /**
     * Loading CPU_ID and DISK_SN here stores one-element arrays such as {cpuId} and {diskSerial}.
     * A failing class throws, and the fallback then reloads every class.
     */
    private static WmiHwInfo loadInfoByCpp(WmiClass... classes) throws IOException {
        FingerPrintUtilsWrapper utils = new FingerPrintUtilsWrapper();
        HashMap<WmiClass, String[]> values = new HashMap<WmiHwInfo.WmiClass, String[]>();
        String source = "root\\cimv2";
        // initContext throws rather than returning false, so the exception normally triggers the
        // fallback, not the throw at the end of this method.
        if (utils.initContext(source)) {
            try {
                for (WmiClass wmiClass : classes) {
                    // One failing class throws and abandons the whole native result, and the
                    // script path then reloads every class.
                    String[] classValues = utils.getHardwareValue(wmiClass.className, wmiClass.propertyName, wmiClass.whereClause);
                    values.put(wmiClass, classValues);
                }
            } finally {
                // The context is released even when a class fails, before the exception
                // propagates.
                utils.releaseContext();
            }
            return new WmiHwInfo(values);
        }
        throw new RuntimeException("Cannot init context");
    }

    /**
     * Returns null for a class that was not loaded or whose script header was not recognized.
     */
    public String[] getValue(WmiClass clazz) {
        return values.get(clazz);
    }

    /**
     * The keySet is a live view of the internal map, not a copy.
     */
    public Set<WmiClass> getAvailableClasses() {
        return values.keySet();
    }

    private WmiHwInfo(HashMap<WmiClass, String[]> values) {
        this.values = values;
    }

    private static String getScript(WmiClass... classes) {
        StringBuilder sb = new StringBuilder();
        // On Error Resume Next keeps the script running when a query fails, so that class prints
        // only its header and parses to an empty array.
        sb.append("On Error Resume Next");
        sb.append("\r\n");
        sb.append("Dim oWMI : Set oWMI = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")");
        sb.append("\r\n");
        sb.append("Dim obj");
        sb.append("\r\n");
        sb.append("Dim classComponent");
        sb.append("\r\n");
        for (WmiClass clazz : classes) {
            sb.append("wscript.echo \"");
            sb.append(PROPERTY_PREFIX);
            sb.append(clazz.className);
            sb.append(":");
            sb.append(clazz.propertyName);
            // VBCrLf after Echo's own newline leaves a blank line after each echo. parseOutput
            // ignores it because it has no prefix.
            sb.append("\" & VBCrLf");
            sb.append("\r\n");
            sb.append("Set classComponent = oWMI.ExecQuery(\"Select * from ");
            sb.append(clazz.className);
            if (clazz.whereClause != null) {
                sb.append(clazz.whereClause);
            }
            sb.append("\")");
            sb.append("\r\n");
            sb.append("For Each obj in classComponent");
            sb.append("\r\n");
            // One "#" line is echoed per instance; two disks give, for example, "#SN2" and "#SN1".
            sb.append("Wscript.Echo \"");
            sb.append(VALUE_PREFIX);
            sb.append("\" & obj.");
            sb.append(clazz.propertyName);
            sb.append(" & VBCrLf");
            sb.append("\r\n");
            sb.append("Next");
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private static String execute(String script) throws IOException {
        // The temp script is deleted in the finally block, or marked with deleteOnExit if deletion
        // fails.
        File f = File.createTempFile("wmi", ".vbs");
        FileWriter writer = new FileWriter(f);
        try {
            writer.write(script);
            writer.flush();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
            }
        }
        ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/C", "cscript.exe", f.getAbsolutePath());
        String data;
        try {
            Process p = builder.start();
            // Output is fully read before waitFor. A non-zero exit raises IOException, while an
            // interrupt restores the flag and returns the data already read.
            data = Util.readFromProcess(p);

            try {
                int result = p.waitFor();
                if (result != 0) {
                    throw new IOException("Command terminated with error");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } finally {
            if (!f.delete()) {
                f.deleteOnExit();
            }
        }

        return data;
    }

    private WmiHwInfo(String output) {
        values = new HashMap<WmiClass, String[]>();
        parseOutput(output);
    }

    private void parseOutput(String output) {
        // Lines with neither prefix, such as blanks or cscript banners, are skipped.
        String[] lines = output.split("\r\n");
        WmiClass currentClass = null;
        ArrayList<String> currentValues = new ArrayList<String>(3);

        for (String line : lines) {
            if (line.startsWith(PROPERTY_PREFIX)) {
                // The previous block is stored when the next header arrives. For example,
                // "$Win32_BaseBoard:SerialNumber", "#B2", "#A1" gives BOARD_SN = {"A1","B2"}.
                if (currentClass != null) {
                    // Sorting makes the stored array independent of the order in which WMI returns
                    // instances.
                    Collections.sort(currentValues);
                    values.put(currentClass, currentValues.toArray(new String[currentValues.size()]));
                }
                currentClass = WmiClass.fromString(line.substring(1));
                // The list is reused across blocks, which is safe because toArray has already
                // copied its contents.
                currentValues.clear();
            } else if (line.startsWith(VALUE_PREFIX) && currentClass != null) {

                String value = "";
                // A bare "#" line, from an empty or null property, yields an empty string.
                if (line.length() > 1) {
                    value = line.substring(1).trim();
                }

                currentValues.add(value);
            }
        }

        // The last block has no following header, so it is stored here.
        if (currentClass != null) {
            Collections.sort(currentValues);
            values.put(currentClass, currentValues.toArray(new String[currentValues.size()]));
        }
    }
}
