package com.valdador.pwfl.workflow.cipher;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Encrypts stored files of document classes that ask for it. Each file gets its own key of the
 * class's algorithm and length, kept on the file with the algorithm; the stored bytes are the IV
 * length, the IV and the CBC cipher text.
 */
public class CipherManager {

	private static final String MODE = "/CBC/PKCS5Padding";

	private CipherManager() {
	}

	/** Encrypts when the class asks for it and records that on the file; else returns the stream. */
	public static InputStream encryptFile(InputStream is, DocumentClass dc, WfFile file)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
		if (dc == null || !dc.isEncoding() || dc.getCipherAlgorithm() == null) {
			file.setEncrypted(false);
			return is;
		}
		String algorithm = dc.getCipherAlgorithm();
		KeyGenerator generator = KeyGenerator.getInstance(algorithm);
		if (dc.getKeyLength() != null) {
			generator.init(dc.getKeyLength().intValue());
		}
		SecretKey key = generator.generateKey();
		Cipher cipher = Cipher.getInstance(algorithm + MODE);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] iv = cipher.getIV();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(iv.length);
		out.write(iv);
		try (CipherInputStream cis = new CipherInputStream(is, cipher)) {
			IOUtils.copy(cis, out);
		}
		file.setEncrypted(true);
		file.setCipherAlgorithm(algorithm);
		file.setCipherKey(Base64.getEncoder().encodeToString(key.getEncoded()));
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** The plain content of a file that encryptFile encrypted; other files' streams are returned as they are. */
	public static InputStream decryptFile(InputStream is, WfFile file)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
		if (file == null || !file.isEncrypted() || file.getCipherKey() == null) {
			return is;
		}
		String algorithm = file.getCipherAlgorithm();
		SecretKey key = new SecretKeySpec(Base64.getDecoder().decode(file.getCipherKey()), algorithm);
		DataInputStream data = new DataInputStream(is);
		byte[] iv = new byte[data.readUnsignedByte()];
		data.readFully(iv);
		Cipher cipher = Cipher.getInstance(algorithm + MODE);
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (CipherInputStream cis = new CipherInputStream(data, cipher)) {
			IOUtils.copy(cis, out);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
