/*
 * Holds one process-wide pair of byte arrays, the licence data and its public key, in a single
 * eagerly created instance. Every read and write synchronizes on that instance, but the two fields
 * are set by separate calls, and arrays are kept as passed.
 */
package com.valdador.pwfl.license;

/**
 * The licence last previewed (LicensePreview), kept until it is loaded or replaced.
 */
public class TempLicenseFile {

	private static final TempLicenseFile INSTANCE = new TempLicenseFile();

	private byte[] licenseData;
	private byte[] publicKey;

	private TempLicenseFile() {
	}

	public static TempLicenseFile getInstance() {
		return INSTANCE;
	}

	public synchronized void setLicenseData(byte[] licenseData) {
		this.licenseData = licenseData;
	}

	public synchronized void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public synchronized byte[] getLicenseData() {
		return licenseData;
	}

	public synchronized byte[] getPublicKey() {
		return publicKey;
	}
}
