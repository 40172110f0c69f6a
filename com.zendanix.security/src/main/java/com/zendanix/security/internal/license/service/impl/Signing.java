/*
 * Signs and verifies data with one RSA key by encrypting or decrypting a hash of the data with
 * PKCS#1 padding. sign hashes the bytes through Util.rawHash, encrypts the hash with the key and
 * turns the result into a string through Util.encode. verify decodes such a string, decrypts it
 * and compares the result byte for byte with a fresh hash of the data, so it needs the counterpart
 * of the key used to sign.
 */
package com.zendanix.security.internal.license.service.impl;

import com.zendanix.security.internal.fp.Util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Encapsulates signing and verification process for a specific key
 */
public class Signing {

    private final Key key;

    public final static String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";    //$NON-NLS-1$

    public Signing(Key key) {
        this.key = key;
    }

    /**
     * The String overloads use getBytes with the platform default charset, so the signer and the
     * verifier must share that charset for non-ASCII text.
     */
    public boolean verify(final String data, final String signature) {
        return verify(data.getBytes(), Util.decode(signature));
    }

    /**
     * A signature that fails decryption, for example one made with the wrong key, ends in a
     * RuntimeException rather than a false result.
     */
    public boolean verify(byte[] data, byte[] sig) {
        Cipher c;
        try {
            c = Cipher.getInstance(CIPHER_ALGORITHM);
            c.init(Cipher.DECRYPT_MODE, this.key);
            byte[] decrypted = c.doFinal(sig);
            byte[] dataHash = Util.rawHash(data);
            return Arrays.equals(decrypted, dataHash);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Cipher error");    //$NON-NLS-1$
        }
    }

    public byte[] rawSign(final String data) {
        return rawSign(data.getBytes());
    }

    public byte[] rawSign(final byte[] data) {
        try {
            Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
            c.init(Cipher.ENCRYPT_MODE, this.key);
            byte[] hash = Util.rawHash(data);
            byte[] encoded = c.doFinal(hash);
            return encoded;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Cipher error");    //$NON-NLS-1$
        }
    }

    public String sign(final String data) {
        return sign(data.getBytes());
    }

    public String sign(final byte[] data) {
        return Util.encode(rawSign(data));
    }
}
