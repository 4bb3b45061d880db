/*
 * Decrypts a licence's data into its text lines, but only when the licence carries the issuer key
 * installed under the home directory. readLicenseData reads the trusted key, compares it with the
 * licence key, checks the key type and data length, decrypts block by block with RSA and splits
 * the plaintext into lines. Each failure becomes a LicenseInvalidException.
 */
package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.springframework.stereotype.Service;

/**
 * Reads the parameters out of a licence file. The file's public key must be the issuer key that
 * the installation trusts (config/license-public.key in the home directory, Base64 X.509); the data
 * is decrypted with it, so only licences the issuer encrypted with its private key can be read.
 * Without a trusted key no licence is valid.
 */
@Service("internalLicenseService")
public class InternalLicenseService {

	static final String TRUSTED_KEY_FILE = "config/license-public.key";

	public List<String> readLicenseData(LicenseFile license) throws LicenseInvalidException {
		byte[] trustedKey = readTrustedKey();
		// The comparison is byte for byte against the key's X.509 encoding, so the installed file
		// must hold exactly that encoding.
		if (license.getPublicKey() == null || !Arrays.equals(trustedKey, license.getPublicKey().getEncoded())) {
			throw new LicenseInvalidException("The licence is not signed with the trusted issuer key");
		}
		if (!(license.getPublicKey() instanceof RSAPublicKey) || license.getEncryptedData() == null) {
			throw new LicenseInvalidException("Unsupported licence key or no licence data");
		}
		// One RSA block is the modulus length in whole bytes; a 2048-bit modulus gives (2048 + 7)
		// / 8 = 256 bytes.
		int blockSize = (((RSAPublicKey) license.getPublicKey()).getModulus().bitLength() + 7) / 8;
		byte[] data = license.getEncryptedData();
		// The data must be a whole number of blocks: 512 bytes with 256-byte blocks is two blocks,
		// while 300 bytes is rejected.
		if (data.length == 0 || data.length % blockSize != 0) {
			throw new LicenseInvalidException("Licence data is damaged");
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, license.getPublicKey());
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			for (int offset = 0; offset < data.length; offset += blockSize) {
				// Each block is decrypted on its own and its PKCS#1 padding stripped, and the
				// plain parts are appended in order.
				plain.write(cipher.doFinal(data, offset, blockSize));
			}
			List<String> parameters = new ArrayList<String>();
			// Splitting on "\n" and removing "\r" accepts both LF and CRLF lines; split drops
			// trailing empty strings, so a final newline adds no extra parameter.
			for (String line : new String(plain.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
				parameters.add(line.replace("\r", ""));
			}
			return parameters;
		} catch (GeneralSecurityException | IOException e) {
			throw new LicenseInvalidException("Licence data cannot be decrypted", e);
		}
	}

	private byte[] readTrustedKey() throws LicenseInvalidException {
		String home = System.getProperty("plusworkflow.home");
		File keyFile = home == null ? null : new File(home, TRUSTED_KEY_FILE);
		if (keyFile == null || !keyFile.isFile()) {
			throw new LicenseInvalidException("No trusted licence issuer key is installed");
		}
		try {
			// The MIME decoder skips line breaks, so the key file may be wrapped.
			return Base64.getMimeDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
		} catch (IOException | IllegalArgumentException e) {
			throw new LicenseInvalidException("Trusted licence issuer key cannot be read", e);
		}
	}
}
