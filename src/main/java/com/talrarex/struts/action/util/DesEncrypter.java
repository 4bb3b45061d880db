package com.talrarex.struts.action.util;

import com.talrarex.security.TextCipher;

/**
 * Encrypts the bind passwords of LDAP domains for storage and decrypts them for use. The key is the
 * one TextCipher keeps in the home directory.
 */
public class DesEncrypter {

	public String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			return TextCipher.encrypt(plainText);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot encrypt the password", e);
		}
	}

	public String decrypt(String encryptedText) {
		if (encryptedText == null) {
			return null;
		}
		try {
			return TextCipher.decrypt(encryptedText);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot decrypt the password", e);
		}
	}
}
