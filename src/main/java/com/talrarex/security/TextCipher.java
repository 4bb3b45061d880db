/*
 * Turns text into a Base64 string and back with AES-GCM under a single 256-bit key that is loaded
 * or created lazily on first use and then kept in a static field. encrypt and decrypt share that
 * key through the synchronized getKey, which needs the plusworkflow.home system property to be set
 * before the first call. The key file is created only when it does not exist.
 */
package com.talrarex.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored secrets (password system parameters, the start-up admin password
 * file) with AES-GCM. The key lives in the home directory: config/textcipher.key (Base64), made
 * with a random value the first time it is needed. Text form: Base64 of IV followed by cipher text.
 */
public class TextCipher {

	private static final String KEY_FILE = "config/textcipher.key";
	private static final int IV_LENGTH = 12;
	/**
	 * With a 12-byte IV and a 16-byte tag, "abc" (3 UTF-8 bytes) becomes 12 + 3 + 16 = 31 bytes,
	 * which is 44 Base64 characters.
	 */
	private static final int TAG_BITS = 128;

	/**
	 * Cached for the life of the class; changing the key file afterwards has no effect until
	 * restart.
	 */
	private static SecretKey key;

	private TextCipher() {
	}

	public static String encrypt(String plainText) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on each call, so encrypting the same text twice gives different
		// results, and both decrypt.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return Base64.getEncoder().encodeToString(result);
	}

	public static String decrypt(String encryptedText) throws GeneralSecurityException, IOException {
		// Surrounding whitespace is tolerated; text that is not valid Base64 throws
		// IllegalArgumentException rather than GeneralSecurityException.
		byte[] data = Base64.getDecoder().decode(encryptedText.trim());
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted text is too short");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		// A wrong key or altered text fails the tag check here with AEADBadTagException.
		byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static synchronized SecretKey getKey() throws GeneralSecurityException, IOException {
		if (key == null) {
			String home = System.getProperty("plusworkflow.home");
			if (home == null) {
				throw new IOException("Home directory (plusworkflow.home) is not set");
			}
			File keyFile = new File(home, KEY_FILE);
			if (keyFile.exists()) {
				// Trimmed, so a trailing newline in the file is accepted; the decoded length sets
				// the AES key size.
				byte[] encoded = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
				key = new SecretKeySpec(encoded, "AES");
			} else {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256, new SecureRandom());
				SecretKey newKey = generator.generateKey();
				keyFile.getParentFile().mkdirs();
				// Written without a newline; if this file is lost, a new key is made and earlier
				// texts no longer decrypt.
				Files.write(keyFile.toPath(), Base64.getEncoder().encode(newKey.getEncoded()));
				key = newKey;
			}
		}
		return key;
	}
}
