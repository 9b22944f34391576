/*
 * Hashes strings with MD5 and writes the digest as hex, lower case from md5 and upper case from
 * encrypt.
 */
package qc.utillibrary;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes from sign-extending, so each byte gives
				// exactly two digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// Every Java platform must support MD5 and UTF-8, so this is not expected to be
			// thrown.
			throw new IllegalStateException(e);
		}
	}

	/** Upper-case hex MD5. */
	public static String encrypt(String s) {
		return md5(s).toUpperCase();
	}
}
