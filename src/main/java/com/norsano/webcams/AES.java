package com.norsano.webcams;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The API's replies are AES-GCM encrypted JSON: a 12-byte IV, then the ciphertext with its tag.
 */
public class AES {
	public static final String KEY = "c4mF33d-w3bc4ms!";

	/**
	 * Throws when the reply is not ciphertext made with KEY.
	 */
	public static String decryptString(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), "UTF-8");
	}
}
