/*
 * Contract of the trust-store operations: reading, importing and exporting certificates through
 * streams and password-protected key stores, listing, renaming and removing entries, and checking
 * aliases. Each import method takes shouldOverride for an alias that is already used. The read
 * methods return the Map<String, Certificate> or single Certificate that importCertificates and
 * importCertificate take.
 */
package com.valdador.pwfl.certificates;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * The trusted certificates of the JRE trust store. Custom entries carry an alias prefix that the methods hide;
 * the others are the system certificates. Failures are CertificateBaseException subclasses.
 */
public interface CertificateService {

	boolean isRestartRequired();

	void importCertificatesFromKeyStore(InputStream in, char[] password, boolean shouldOverride);

	void importCertificateFromStream(String alias, InputStream in, boolean shouldOverride);

	void importCertificates(Map<String, Certificate> certs, boolean shouldOverride);

	void importCertificate(String alias, Certificate cert, boolean shouldOverride);

	Map<String, Certificate> readCertificatesFromKeyStore(InputStream in, char[] password);

	Certificate readCertificateFromStream(InputStream in);

	void exportCertificatesToKeyStore(Map<String, Certificate> certs, OutputStream out, char[] password);

	void exportCertificateToStream(Certificate cert, OutputStream out);

	Map<String, Certificate> getCertificates();

	Map<String, Certificate> getSystemCertificates();

	Certificate getCertificate(String alias);

	Certificate getSystemCertificate(String alias);

	void renameCertificate(String alias, String newAlias);

	void removeCertificate(String alias);

	boolean isAliasValid(String alias);

	boolean isCustomAliasValid(String alias);

	boolean isSystemAlias(String alias);

	void validateAlias(String alias);

	void validateCustomAlias(String alias);

	void validateSystemAlias(String alias);

	String trimInvalidAliasChars(String text);
}
