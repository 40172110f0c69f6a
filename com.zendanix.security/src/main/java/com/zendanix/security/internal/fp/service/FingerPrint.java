package com.zendanix.security.internal.fp.service;

import java.io.Serializable;

/**
 * A finger print resource
 */
public interface FingerPrint extends Serializable {
    /**
     * Gets the name of the resource for which this finger print was generated
     */
    String getName();

    /**
     * Gets the fingerprint value
     */
    String getFingerPrint();
}
