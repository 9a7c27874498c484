package com.tellalix.mvolveappcore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encoding helpers.
 */
public class MMEncoding {

	//MD5 of the UTF-8 text, as 32 lower case hexadecimal characters
	public static String lowerMD5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) { hex.append(String.format("%02x", b)); }
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
	}

}
