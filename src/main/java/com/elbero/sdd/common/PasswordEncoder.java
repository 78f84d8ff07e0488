/*
 * Hashes the UTF-8 bytes of the text with MD5 and returns the 16-byte digest as 32 uppercase hex
 * characters; a missing MD5 provider becomes an IllegalStateException.
 */
package com.elbero.sdd.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码加密（MD5，大写十六进制）
 */
public class PasswordEncoder {

	public static String encode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02X formats each byte as unsigned with two digits, so -1 becomes "FF" and 10
				// becomes "0A".
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
