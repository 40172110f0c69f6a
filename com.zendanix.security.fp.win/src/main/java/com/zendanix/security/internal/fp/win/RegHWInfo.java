package com.zendanix.security.internal.fp.win;

import com.zendanix.security.internal.fp.Util;

import java.io.IOException;

/**
 * Get software information from the registry
 * 
 *
 */
public class RegHWInfo {

	/**
	 * This key is relative to HKEY_LOCAL_MACHINE; the native call supplies the hive.
	 */
	private static final String PRODUCT_KEY_CPP = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\";
        private static final String PRODUCT_VALUE_CPP = "ProductId";
        
        /**
         * reg.exe needs the full hive name in the path.
         */
        private static final String PRODUCT_KEY_VB = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\";
	private static final String PRODUCT_VALUE_VB = "ProductId";
        
	/**
	 * Tries to read for "ProductId"
	 *
	 * HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows NT\CurrentVersion\
	 * 
         * First tries to read using wrapped CPP code
     * Then, tries to read using reg.exe
	 */
	public static String getProductId() {
            // Any failure of the native path falls back to reg.exe. An empty result from the
            // native path does not trigger the fallback.
            try{
                return getProductIdByCpp();
            } catch (SecurityException e){
                return getProductIdByVB();
            } catch (UnsatisfiedLinkError e){
                // Native library could not be loaded. Fallback to reg.exe
                return getProductIdByVB();            
            } catch (Exception e){
                return getProductIdByVB();            
            }		
	}
        
        private static String getProductIdByCpp(){
            FingerPrintUtilsWrapper utils = new FingerPrintUtilsWrapper();
            return utils.getHKLMRegistryValue(PRODUCT_KEY_CPP, PRODUCT_VALUE_CPP);
        }
        
        private static String getProductIdByVB(){
            try {
			return readKey(PRODUCT_KEY_VB, PRODUCT_VALUE_VB);
		} catch (IOException e) {
			return null;
		}
        }


	/*
	 * Read a key from the registry using Reg.exe
	 */
	private static String readKey(String key, String property)
			throws IOException {
		ProcessBuilder pb = new ProcessBuilder("reg", "query", key, "/v",
				property);
		// This call only reads the setting; it does not enable merging stderr.
		pb.redirectErrorStream();
		Process p = pb.start();
		String data = Util.readFromProcess(p, false);
		// This takes the last whitespace-separated token of the reg output, assuming the value
		// itself has no spaces.
		String[] parsed = data.split("\\s");
		// If the query fails, the output does not hold the value, so the last token is returned as
		// it is.
		return parsed[parsed.length - 1].trim();
	}

}
