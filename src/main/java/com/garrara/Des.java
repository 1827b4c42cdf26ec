/*
 * Singleton that turns text into Base64 of its DES/ECB/PKCS5Padding encryption under a fixed
 * 8-byte key, and back again. Each call builds its own Cipher, so the shared instance holds only
 * the key.
 */
package com.garrara;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * server.properties 에 저장하는 비밀번호를 DES 로 암호화하여 Base64 문자열로 보관한다.
 */
public class Des {

	private static final byte[] KEY = { 'g', 'a', 'r', 'r', 'a', 'r', 'a', '!' };
	private static Des instance = null;

	private final SecretKeySpec key = new SecretKeySpec(KEY, "DES");

	private Des() {}

	public static synchronized Des getInstance() {
		if (instance == null) instance = new Des();
		return instance;
	}

	public String encode(String str) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(str.getBytes("UTF-8")));
	}

	public String decode(String str) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Input is trimmed before Base64 decoding, so whitespace around a value read from a
		// properties file is accepted. A value that is not valid Base64 or ciphertext raises an
		// exception.
		return new String(cipher.doFinal(Base64.getDecoder().decode(str.trim())), "UTF-8");
	}
}
