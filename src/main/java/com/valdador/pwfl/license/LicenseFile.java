/*
 * Parses a licence file into its encrypted bytes and RSA public key, or wraps a byte array and key
 * already at hand. The stream constructor loads the text as UTF-8 properties, requires both
 * entries, Base64-decodes them and builds the key from its X.509 form. It does not check the key
 * against a trusted one, and it leaves closing the stream to the caller.
 */
package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * A licence file as read: the licence data encrypted with the issuer's private key and the
 * issuer's public key (X.509), both Base64 in a properties text ("data=", "publicKey=").
 */
public class LicenseFile {

	private final byte[] encryptedData;
	private final PublicKey publicKey;

	public LicenseFile(InputStream is) throws LicenseInvalidException {
		if (is == null) {
			throw new LicenseInvalidException("No licence file");
		}
		try {
			Properties properties = new Properties();
			properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			String data = properties.getProperty("data");
			String key = properties.getProperty("publicKey");
			if (data == null || key == null) {
				throw new LicenseInvalidException("Licence file lacks data or public key");
			}
			// The MIME decoder ignores characters outside the Base64 alphabet, so whitespace
			// inside the value is tolerated.
			this.encryptedData = Base64.getMimeDecoder().decode(data);
			this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			throw new LicenseInvalidException("Licence file cannot be read", e);
		}
	}

	/**
	 * No checks here; a null key or null data is only rejected later by readLicenseData.
	 */
	public LicenseFile(byte[] encryptedData, PublicKey publicKey) {
		this.encryptedData = encryptedData;
		this.publicKey = publicKey;
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}
}
