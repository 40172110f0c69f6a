/*
 * Static helpers for fingerprinting: SHA-1 hashing rendered as Base64 text, Base64 decoding,
 * reading a process's standard output into a string, and fallbacks that hash a name plus a fixed
 * salt when a value is missing.
 */
package com.zendanix.security.internal.fp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public final class Util {

	private static final String HASH_ALGORITHM = "SHA-1";
	private static final String EMPTY_SALT = "gg5d8rj58dv41xfg";
	public static final String NL = "\r\n";
	
	private Util() {
        throw new AssertionError("Not intended for instantiation");
    }

	static public String readFromProcess(Process p, boolean splitLines) throws IOException {
		// Reads standard output with the platform charset; with splitLines true every line ends in
		// CRLF, so output a\nb becomes "a\r\nb\r\n", while false gives "ab". Errors on close are
		// ignored.
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		try {
			String line = null;
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				if (splitLines) {
					sb.append(NL);
				}
			}
			return sb.toString();
		} finally {
			try { reader.close(); } catch (IOException e) { }
		}
	}

	static public String hash(String data) {
		return hash(data.getBytes());
	}
	
	/**
	 * Joins with no separator, so {"ab","c"} and {"a","bc"} give the same hash.
	 */
	static public String hash(String[] data) {
		StringBuilder sb = new StringBuilder();
		for (String s : data) {
			sb.append(s);
		}
		return hash(sb.toString());
	}

	/**
	 * SHA-1 yields 20 bytes, which Base64 turns into 28 characters ending in one '='.
	 */
	static public String hash(byte[] data) {
		return encode(rawHash(data));
	}

	static public byte[] rawHash(String data) {
		return rawHash(data.getBytes());
	}

	static public byte[] rawHash(byte[] data) {
		try {
			MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
			return digest.digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("Using non-existetnt hash algorithm " + HASH_ALGORITHM);
		}
	}

	static public String readFromProcess(Process p) throws IOException {
		return readFromProcess(p, true);
	}

	/**
	 * A null value falls back to hashing name plus EMPTY_SALT, so each name gets a fixed
	 * placeholder hash that differs from hashing the name alone.
	 */
	static public String hash(String str, String name){
		if (str == null){
			return hash(name+EMPTY_SALT);
		}else{
			return hash(str);
		} 
	}

	static public String hash(String[] str, String name){
		// Null and empty arrays both take the fallback.
		if (str == null || str.length == 0){
			return hash(name+EMPTY_SALT);
		}else{
			return hash(str);
		}
	}

	static public String encode(byte[] data) {
		return new String(Base64.encodeBase64(data));
	}

	static public byte[] decode(String encoded){
		return Base64.decodeBase64(encoded.getBytes());
	}
}
