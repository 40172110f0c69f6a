/*
 * Binds the JNA interface FingerPrintUtils to a native library, picking the 32- or 64-bit build
 * from os.arch. The library is loaded once into a static INSTANCE. Instance methods turn the
 * fixed-size byte buffers into Strings and failed calls into exceptions. Callers must call
 * initContext, then getHardwareValue as often as needed, then releaseContext. Registry reads need
 * no context.
 */
package com.zendanix.security.internal.fp.win;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * This class wraps a native library used to read WMI and registry values.
 *
 */
public class FingerPrintUtilsWrapper {

    /**
     * The flag belongs to this wrapper object, while the library binding in INSTANCE is static and
     * shared by every wrapper.
     */
    private boolean isInitialized;
    private static final String FINGER_PRINT_UTILS_32 = "lib/FingerPrintUtils32";
    private static final String FINGER_PRINT_UTILS_64 = "lib/FingerPrintUtils64";

    private static final String ARCHITECTURE_PROPERTY = "os.arch";
    /**
     * Set by the first successful load. If Native.loadLibrary throws, it stays null, so the next
     * call tries again.
     */
    private static FingerPrintUtils INSTANCE;

    public static FingerPrintUtils getFingerPrintUtilsInstance() {

        if (INSTANCE != null) {
            return INSTANCE;
        }

        String architecture = System.getProperty(ARCHITECTURE_PROPERTY);
        String libraryPath;
        // os.arch values containing "86", such as x86 or i386, choose the 32-bit library; "amd64"
        // and "x86_64" choose the 64-bit one.
        if (architecture.contains("86") && !architecture.contains("64")) {
            libraryPath = FINGER_PRINT_UTILS_32;
        } else {
            libraryPath = FINGER_PRINT_UTILS_64;
        }
        INSTANCE = Native.loadLibrary(libraryPath, FingerPrintUtils.class);
        return INSTANCE;

    }

    /**
     * JNA maps each method to the native function of the same name. Each byte array is an output
     * buffer whose length is passed right after it, and a boolean result reports success.
     */
    public static interface FingerPrintUtils extends Library {

        public boolean initContext(String source, byte[] error, int errorLength);

        public void releaseContext();

        public boolean getHardwareValue(String object, String property, String where, byte[] result, int resultLength, byte[] error, int errorLength);

        public boolean getHKLMRegistryValue(String key, String property, byte[] result, int resultSize);
    }

    /**
     * On failure the native side writes a message into the 512-byte error buffer, which becomes
     * the RuntimeException text, so callers only ever see true returned.
     */
    public boolean initContext(String source) {
        int errorSize = 512;
        byte[] error = new byte[errorSize];
        isInitialized = getFingerPrintUtilsInstance().initContext(source, error, errorSize);
        if (!isInitialized) {
            throw new RuntimeException(Native.toString(error));
        }
        return isInitialized;
    }

    /**
     * Clearing the flag makes later getHardwareValue calls on this wrapper throw
     * IllegalStateException until initContext runs again.
     */
    public void releaseContext() {
        getFingerPrintUtilsInstance().releaseContext();
        isInitialized = false;
    }

    /**
     * The where argument may be null. The result is capped by a 1024-byte buffer and returned as a
     * one-element array.
     */
    public String[] getHardwareValue(String object, String property, String where) {
        if (!isInitialized) {
            throw new IllegalStateException("Not initialized");
        }
        int errorSize = 512;
        byte[] error = new byte[errorSize];
        int resultSize = 1024;
        byte[] result = new byte[resultSize];
        boolean status = getFingerPrintUtilsInstance().getHardwareValue(object, property, where, result, resultSize, error, errorSize);
        if (!status) {
            throw new RuntimeException(Native.toString(error));
        }
        // Native.toString decodes bytes up to the first NUL, so the buffer's unused tail is
        // dropped.
        return new String[] { Native.toString(result) };
    }
    
    public String getHKLMRegistryValue(String subkey, String property) {
         int resultSize = 1024;
        byte[] result = new byte[resultSize];
        // The native return value is not checked, so an unsuccessful read returns whatever the
        // buffer holds, which is an empty string if it stays untouched.
        getFingerPrintUtilsInstance().getHKLMRegistryValue(subkey, property, result,resultSize);
        return Native.toString(result);
    }

    // Simple test...
    public static void main(String[] args) {
        // Smoke test that reads the processor id through the full init, read and release sequence.
        FingerPrintUtilsWrapper utils = new FingerPrintUtilsWrapper();
        String source = "ROOT\\CIMV2";
        utils.initContext(source);
        String[] r = utils.getHardwareValue("Win32_Processor", "ProcessorId", null);
        System.out.println("P: " + r[0]);
        utils.releaseContext();
    }
}
