package com.solsarel.util.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>MD5 hashes of passwords, as 32 lower case hex digits.</p>
 * <p>A value that already is a hash comes back unchanged: stored hashes are passed where a password is
 * expected (timer and context logins, LoomLoginModule.getUsersPassword).</p>
 */
public class MD5Helper {

	/**
	 * Thirty-two hex digits, in either case, is the length of a 128-bit MD5 digest written in hex,
	 * so such values are taken to be hashes already.
	 */
	private static final String strHASH_PATTERN = "[0-9a-fA-F]{32}";

	/**
	 * @param strValueGot
	 * @return true if the value has the form of an MD5 hash
	 */
	public static boolean isHash(String strValueGot) {
		return strValueGot != null && strValueGot.matches(strHASH_PATTERN);
	}

	/**
	 * @param strValueGot
	 * @return the MD5 hash of the value, the value itself if it is a hash already, null for null
	 */
	public static String getHash(String strValueGot) {
		// Any 32-digit hex string is returned as it is and never digested again, so a plain
		// password of that form is stored unchanged.
		if (strValueGot == null || isHash(strValueGot)) {
			return strValueGot;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(strValueGot.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "%02x" keeps a leading zero for each byte and formats negative bytes as two
				// unsigned digits. A byte of 10 gives "0a" and a byte of -1 gives "ff", so the
				// result is always 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
