/*
 * Acts as the bundle's activator: on start it records itself as the shared instance, reads the
 * bundle version and loads a properties resource, and on stop it clears the instance. A public key
 * is built once at class load from an embedded Base64 string and handed out wrapped in Signing
 * objects. A SHA-1 digest over every bundle entry is computed on demand by walking folders
 * recursively, then cached. Callers should reach the instance through getInstance only between
 * start and stop, since it is null otherwise.
 */
package com.zendanix.security.internal;

import com.zendanix.security.internal.fp.Util;
import com.zendanix.security.internal.license.service.impl.Signing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityActivator extends Plugin {

    private final Logger logger = LoggerFactory.getLogger(SecurityActivator.class);

    private static final String PROPERTIES_FILE_NAME = "/cfg/security-config.cfg";

    /**
     * Base64 text of a Java-serialized key object, read only by the static initializer below.
     */
    private static final String PK =
            "rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAABqTCCAaUwDQYJKoZIhvcNAQEBBQADggGSADCCAY0CggGEAIGWPO3vQwdk8At/UkR1+DHvtaOUTSIk944LrWb7q6M3hi/0Q9uk9zuX9J/3bA1yD0z3bZD2Yo+Muyx4W6ycTFrEIJIA1MTzhYszbcgG/N7CIIt6DepKV+4IvL0VaFBos1b9rUb2wdgBknXyGrN+XsCD9+1yhlFUL4yzZh0Xn5t9PT8K86wOcpyaKvuY0yxiIovRqe5ftJPwUELZ+C78Eu+WE44KKPjD4uWTfJAV/dXvZXl9wLmnC5Vnsb+srz/qoVGVaXn0wivWtuykvVbpjcry5XKQLR6rEHroRmYNmInP6MWLjnVHq7S4jgc8YCsfGEd35J8q20jtp9WibykyvORIwatO/RkJ+QK2QoyvfU+0AVrc4+keoJEKj9e+jBRNjXhBLDCQcMIUXb7wKnyQWhccXG5PvydXOqTnmdzjLX6AHR9bldXf6pXxxSXe5TuKO5F3hsI7WsS0Pb3zlpTGczv2GfwKpIAQPiy80tU/LOtvbjXs9cwLGyg5pDFWACbFVQOMgwIDAQABdAAFWC41MDl+cgAZamF2YS5zZWN1cml0eS5LZXlSZXAkVHlwZQAAAAAAAAAAEgAAeHIADmphdmEubGFuZy5FbnVtAAAAAAAAAAASAAB4cHQABlBVQkxJQw==";

    private static final String serviceBaseUrl = "http://lds.vendor.example/checkout2/license";

    /**
     * Set in start and cleared in stop, so getInstance returns null outside the bundle's active
     * period.
     */
    static private SecurityActivator INSTANCE = null;

    public static final String PROP_STORAGE_FILE = "storage.file";
    public static final String PROP_STORAGE_FOLDER = "storage.folder";
    private Properties securityProperties;
    private String version;
    private String hash;

    private static final PublicKey publicKey;
    static {
        try{
            // Util.decode turns the Base64 text into bytes, which must form a serialized
            // PublicKey; any failure, including a failed cast, becomes an AssertionError, so the
            // class fails to initialize.
            byte[] byteArray = Util.decode(PK);
            ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArray));
            publicKey = (PublicKey) objectInputStream.readObject();
        }catch (Exception ex){
            throw new AssertionError("Cannot parse public key");
        }
    }

    public static SecurityActivator getInstance() {
        return INSTANCE;
    }

    public static String getBaseServiceUrl() {
        return serviceBaseUrl;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        INSTANCE = this;
        securityProperties = new Properties();
        version = this.getBundle().getVersion().toString();
        try{
            // If the resource is missing or unreadable, load throws; the error is logged and
            // rethrown, so the bundle does not start.
            securityProperties.load(SecurityActivator.class.getResourceAsStream(PROPERTIES_FILE_NAME));

        } catch (Exception e){
            logger.error("Failed to load security properties", e);
            throw e;
        }
    }

    public String getVersion() {
        return version;
    }

    public String getSecurityHash(){
        // Computed on the first call and reused afterwards, so later changes to bundle entries are
        // not reflected.
        if (hash == null){
            hash = computeSecurityHash();
        }
        return hash;
    }

    private String computeSecurityHash(){
        // Digest over all entries of the bundle, walked recursively from the root
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Starts at the bundle root; Util.hash then applies SHA-1 again to the 20-byte digest
            // and Base64-encodes it, giving a 28-character string.
            updateDigestWithEntries("/", digest);
            return Util.hash(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError("Unknown hash algorithm SHA-1");
        }
    }

    @SuppressWarnings("unchecked")
    private void updateDigestWithEntries(String folder, MessageDigest digest){
        // getEntryPaths returns null for a folder with no entries, which is treated as nothing to
        // add. Paths ending in '/' are folders and recurse; files are digested in the order the
        // bundle enumerates them, so that order affects the result.
        Enumeration<String> paths = getBundle().getEntryPaths(folder);
        if (paths != null) {
            while (paths.hasMoreElements()) {
                String entry = paths.nextElement();
                if (entry.endsWith("/")) {
                    updateDigestWithEntries(entry, digest);
                } else {
                    updateDigestWithFile(entry, digest);
                }
            }
        }
    }

    private void updateDigestWithFile(String path, MessageDigest digest){
        URL url = getBundle().getEntry(path);

        // The path is digested before the content, so moving or renaming a file changes the hash
        // even when its bytes are unchanged.
        digest.update(path.getBytes());

        // Any read failure becomes an AssertionError, aborting the whole hash rather than skipping
        // the file.
        try {
            InputStream in = url.openStream();
            try {
                updateDigest(in, digest);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new AssertionError("Failed to compute digest");
        }
    }

    private static void updateDigest(InputStream in, MessageDigest digest) throws IOException {
        // Feeds only the len bytes actually read, so a short final read such as 300 bytes adds no
        // leftover buffer content.
        byte[] buffer = new byte[1024];
        for (int len; (len = in.read(buffer)) != -1; ) {
            digest.update(buffer, 0, len);
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        INSTANCE = null;
    }

    /**
     * Return property from cfg/security-config.cfg file
     */
    public String getProperty(String name){
        // Returns null for an unknown name; before start, securityProperties is still null and the
        // call throws NullPointerException.
        return securityProperties.getProperty(name);
    }

    public Signing getVerification(){
        // Each call wraps the same shared key in a new Signing object.
        return new Signing(publicKey);
    }
}
