/*
 * Binds the C library's gethostid through JNA, loaded once into a shared instance.
 */
package com.zendanix.security.internal.fp.linux;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface LinuxHostId extends Library {
    public LinuxHostId INSTANCE = Native.loadLibrary("c", LinuxHostId.class);

    public int gethostid();
}
