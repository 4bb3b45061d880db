/*
 * Manages certificates in the running JRE's trust store file, separating entries owned by this
 * service, stored under aliases that carry a fixed prefix, from every other system entry. Each
 * mutating method loads the whole store from disk through KeyStoreHandler, changes it in memory
 * and writes it back to the same file, and most of them then set a flag reporting that a restart
 * is required. Other methods convert certificates to and from external data: keystore streams,
 * single X.509 input and PEM-style Base64 output. Alias rules come from a pattern of disallowed
 * characters plus the prefix check.
 */
package com.valdador.pwfl.certificates;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.certificates.exceptions.CertificateSourceException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasFormatException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasPresenceException;
import com.valdador.pwfl.certificates.exceptions.alias.NoSuchAliasException;
import com.valdador.pwfl.certificates.exceptions.keystore.KeystoreAccessException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Provides(CertificateService.class)
public class CertificateServiceImpl implements CertificateService {

    /**
     * Callers pass aliases without this prefix and it is prepended before the store is touched, so
     * "rootCA" is stored as "pwfl_rootCA".
     */
    static final String ALIAS_PREFIX = "pwfl_";
    /**
     * Serves both as the MIME encoder's line separator and as the break around the PEM markers, so
     * exported text uses the platform's line ending throughout.
     */
    private static final byte[] LINE_SEPARATOR = System.lineSeparator().getBytes();
    /**
     * Used both to load and to store the system keystore file, so a saved file reopens with the
     * same value.
     */
    private static final char[] SYSTEM_KEYSTORE_PASSWORD = "changeit".toCharArray();
    /**
     * Matches any run of characters other than letters, digits, underscore, hyphen and
     * parentheses; a single find() anywhere in an alias makes it invalid.
     */
    private static final Pattern INVALID_ALIAS_CHARS_REGEX
            = Pattern.compile("[^a-zA-Z_0-9\\-\\(\\)]+");

    /**
     * Set by markChange and never reset here, so once any change succeeds it stays true for the
     * life of this instance.
     */
    private boolean isRestartRequired = false;

    @Override
    public boolean isRestartRequired() {
        return isRestartRequired;
    }

    private void markChange() {
        isRestartRequired = true;
    }

    @Override
    public void importCertificatesFromKeyStore(InputStream in, char[] password, boolean shouldOverride) {
        log.debug("Importing certificates from KeyStore (override = {})", shouldOverride);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        // The input is parsed as the platform default keystore type; a wrong password surfaces as
        // KeystorePasswordException from KeyStoreHandler.
        KeyStoreHandler inputKeyStore = new KeyStoreHandler(in, password);

        // Entries whose alias has invalid characters are silently skipped, unlike the
        // single-certificate imports, which throw; with shouldOverride false an existing alias
        // throws inside the loop, so nothing is saved.
        inputKeyStore.forEachCertificateEntry((alias, cert) -> {
            String prefixedAlias = ALIAS_PREFIX + alias;
            if (isCustomAliasValid(prefixedAlias)) {
                systemKeyStore.addCertificateEntry(prefixedAlias, cert, shouldOverride);
            }
        });

        // The file is written once, after every entry has been added.
        saveSystemKeyStore(systemKeyStore);
        markChange();
    }

    @Override
    public void importCertificateFromStream(String alias, InputStream in, boolean shouldOverride) {
        try {
            log.debug("Importing certificate from stream with alias {} (override = {})", alias, shouldOverride);

            KeyStoreHandler systemKeyStore = loadSystemKeyStore();
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Parsing runs before alias validation, so a malformed stream is reported as
            // CertificateSourceException even when the alias is also bad.
            Certificate cert = certificateFactory.generateCertificate(in);

            String prefixedAlias = ALIAS_PREFIX + alias;
            // An empty alias becomes "pwfl_", whose empty remainder fails isAliasValid and raises
            // AliasFormatException.
            validateCustomAlias(prefixedAlias);
            systemKeyStore.addCertificateEntry(prefixedAlias, cert, shouldOverride);

            saveSystemKeyStore(systemKeyStore);
            markChange();
        } catch (CertificateException e) {
            throw new CertificateSourceException("Could not parse certificate from stream", e);
        }
    }

    @Override
    public void importCertificates(Map<String, Certificate> certs, boolean shouldOverride) {
        log.debug("Importing certificates from a map (override = {})", shouldOverride);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        // As with keystore import, entries with invalid aliases are dropped without error.
        certs.forEach((alias, cert) -> {
            String prefixedAlias = ALIAS_PREFIX + alias;
            if (isCustomAliasValid(prefixedAlias)) {
                systemKeyStore.addCertificateEntry(prefixedAlias, cert, shouldOverride);
            }
        });

        saveSystemKeyStore(systemKeyStore);
        markChange();
    }

    @Override
    public void importCertificate(String alias, Certificate cert, boolean shouldOverride) {
        log.debug("Importing certificate with alias {} (override = {})", alias, shouldOverride);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        String prefixedAlias = ALIAS_PREFIX + alias;
        validateCustomAlias(prefixedAlias);
        systemKeyStore.addCertificateEntry(prefixedAlias, cert, shouldOverride);

        saveSystemKeyStore(systemKeyStore);
        markChange();
    }

    @Override
    public Map<String, Certificate> readCertificatesFromKeyStore(InputStream in, char[] password) {
        log.debug("Reading certificates from KeyStore");
        KeyStoreHandler inputKeyStore = new KeyStoreHandler(in, password);
        // Aliases come back exactly as stored in the input, with no prefix handling.
        return inputKeyStore.getCertificateEntries();
    }

    @Override
    public Certificate readCertificateFromStream(InputStream in) {
        log.debug("Reading certificate from stream");
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificate(in);
        } catch (CertificateException e) {
            throw new CertificateSourceException("Could not parse certificate from stream", e);
        }
    }

    @Override
    public void exportCertificatesToKeyStore(Map<String, Certificate> certs, OutputStream out, char[] password) {
        log.debug("Exporting certificates to KeyStore");
        // A null stream makes KeyStore.load create an empty store, and overwrite true means
        // duplicate checks never apply; aliases are written as given, without the prefix.
        KeyStoreHandler outputKeyStore = new KeyStoreHandler(null, password);
        certs.forEach((alias, cert) -> outputKeyStore.addCertificateEntry(alias, cert, true));
        outputKeyStore.saveToStream(out, password);
    }

    @Override
    public void exportCertificateToStream(Certificate cert, OutputStream out) {
        log.debug("Exporting certificate to stream");
        // Lines of 64 characters give the usual PEM body; the MIME encoder adds no separator after
        // the last line, hence the explicit one before the END marker.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, LINE_SEPARATOR);
        try {
            out.write("-----BEGIN CERTIFICATE-----".getBytes());
            out.write(LINE_SEPARATOR);
            out.write(encoder.encode(cert.getEncoded()));
            out.write(LINE_SEPARATOR);
            out.write("-----END CERTIFICATE-----".getBytes());
            // The stream is flushed but not closed, leaving it with the caller; no line break
            // follows the END marker.
            out.flush();
        } catch (IOException e) {
            throw new ServiceException("Could not write data to stream", e);
        } catch (CertificateEncodingException e) {
            throw new CertificateSourceException("Could not encode certificate", e);
        }
    }

    @Override
    public Map<String, Certificate> getCertificates() {
        log.debug("Loading custom certificates from system KeyStore");
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        Map<String, Certificate> resultMap = new HashMap<>();

        systemKeyStore.forEachCertificateEntry((alias, cert) -> {
            // Only prefixed aliases with a valid remainder are returned, keyed without the prefix:
            // "pwfl_rootCA" yields "rootCA", while "pwfl_my ca" is skipped because of the space.
            if (isCustomAliasValid(alias)) {
                String unprefixedAlias = alias.substring(ALIAS_PREFIX.length());
                resultMap.put(unprefixedAlias, cert);
            }
        });

        return resultMap;
    }

    @Override
    public Map<String, Certificate> getSystemCertificates() {
        log.debug("Loading system certificates from system KeyStore");
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();
        Map<String, Certificate> resultMap = new HashMap<>();

        systemKeyStore.forEachCertificateEntry((alias, cert) -> {
            // Any alias not starting with the prefix counts, with no character check.
            if (isSystemAlias(alias)) {
                resultMap.put(alias, cert);
            }
        });

        return resultMap;
    }

    @Override
    public Certificate getCertificate(String alias) {
        log.debug("Loading custom certificate with alias {} from system KeyStore", alias);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        String prefixedAlias = ALIAS_PREFIX + alias;
        validateCustomAlias(prefixedAlias);
        // Returns null when the alias is absent, because KeyStore.getCertificate does, rather than
        // throwing as rename and remove do.
        return systemKeyStore.getCertificateEntry(prefixedAlias);
    }

    @Override
    public Certificate getSystemCertificate(String alias) {
        log.debug("Loading system certificate with alias {} from system keyStore", alias);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        // Rejects prefixed aliases, so entries owned by this service cannot be read through this
        // method.
        validateSystemAlias(alias);
        return systemKeyStore.getCertificateEntry(alias);
    }

    @Override
    public void renameCertificate(String alias, String newAlias) {
        log.debug("Trying to rename certificate alias from {} to {}", alias, newAlias);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        String prefixedAlias = ALIAS_PREFIX + alias;
        validateCustomAlias(prefixedAlias);

        String prefixedNewAlias = ALIAS_PREFIX + newAlias;
        validateCustomAlias(prefixedNewAlias);

        // Both aliases are validated before any lookup, and existence is checked here so the
        // exceptions name the unprefixed aliases.
        Certificate cert = systemKeyStore.getCertificateEntry(prefixedAlias);
        if (cert == null) {
            throw new NoSuchAliasException("Certificate with alias " + alias + " does not exists");
        }
        if (systemKeyStore.getCertificateEntry(prefixedNewAlias) != null) {
            throw new AliasPresenceException("Certificate with new alias " + newAlias + " already exists");
        }
        systemKeyStore.removeCertificateEntry(prefixedAlias);
        // Overwrite is passed as true because the new alias was just confirmed absent.
        systemKeyStore.addCertificateEntry(prefixedNewAlias, cert, true);

        saveSystemKeyStore(systemKeyStore);
    }

    @Override
    public void removeCertificate(String alias) {
        log.debug("Trying to remove custom certificate with alias {}", alias);
        KeyStoreHandler systemKeyStore = loadSystemKeyStore();

        String prefixedAlias = ALIAS_PREFIX + alias;
        validateCustomAlias(prefixedAlias);
        // Throws NoSuchAliasException for a missing alias, in which case the file is not
        // rewritten.
        systemKeyStore.removeCertificateEntry(prefixedAlias);

        saveSystemKeyStore(systemKeyStore);
        markChange();
    }

    /**
     * Looks in java.home/lib/security and prefers jssecacerts over cacerts, the same order JSSE
     * uses for its default trust store; only existence is checked.
     */
    private File getSystemKeyStoreFile() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null) {
            throw new KeystoreAccessException("Could not locate current JRE path (java.home property)");
        }

        String sep = File.separator;
        File dir = new File(javaHome + sep + "lib" + sep + "security" + sep);
        File certFile = new File(dir, "jssecacerts");

        if (certFile.exists()) {
            return certFile;
        } else {
            certFile = new File(dir, "cacerts");
        }

        if (certFile.exists()) {
            return certFile;
        } else {
            throw new KeystoreAccessException("Could not find system KeyStore");
        }
    }

    /**
     * KeyStoreHandler converts load errors itself, so the IOException branch here sees only a
     * failure to close the file.
     */
    KeyStoreHandler loadSystemKeyStore() {
        try (InputStream in = new FileInputStream(getSystemKeyStoreFile())) {
            return new KeyStoreHandler(in, SYSTEM_KEYSTORE_PASSWORD);
        } catch (FileNotFoundException e) {
            throw new KeystoreAccessException("Could not open system certificates file", e);
        } catch (IOException e) {
            throw new KeystoreAccessException("Could not close system certificates file", e);
        }
    }

    /**
     * The file is resolved again by the same jssecacerts-then-cacerts rule used when loading, so
     * saves go to the file that was read as long as neither file appears or vanishes in between.
     */
    void saveSystemKeyStore(KeyStoreHandler keyStore) {
        log.debug("Saving changes to system KeyStore");
        try (OutputStream out = new FileOutputStream(getSystemKeyStoreFile())) {
            keyStore.saveToStream(out, SYSTEM_KEYSTORE_PASSWORD);
        } catch (FileNotFoundException e) {
            throw new KeystoreAccessException("Could not open system certificates file", e);
        } catch (IOException e) {
            throw new KeystoreAccessException("Could not close system certificates file", e);
        }
    }

    @Override
    public boolean isAliasValid(String alias) {
        // An empty alias is invalid; "my-ca(1)" passes, while "my ca" fails because of the space.
        return !alias.isEmpty() && !INVALID_ALIAS_CHARS_REGEX.matcher(alias).find();
    }

    @Override
    public boolean isCustomAliasValid(String alias) {
        // Requires the prefix and a valid, non-empty remainder, so "pwfl_" alone is false.
        return alias.startsWith(ALIAS_PREFIX) && isAliasValid(alias.substring(ALIAS_PREFIX.length()));
    }

    @Override
    public boolean isSystemAlias(String alias) {
        // The prefix alone decides, so any alias not starting with it, even an empty one, is a
        // system alias.
        return !alias.startsWith(ALIAS_PREFIX);
    }

    @Override
    public void validateAlias(String alias) {
        if (!isAliasValid(alias)) {
            throw new AliasFormatException("Alias \"" + alias + "\" contains invalid characters");
        }
    }

    @Override
    public void validateCustomAlias(String alias) {
        if (!alias.startsWith(ALIAS_PREFIX)) {
            throw new AliasFormatException("Custom alias " + alias
                    + " must start with prefix: " + ALIAS_PREFIX);
        }
        // The remainder after the prefix gets the same character and non-empty check as
        // isAliasValid.
        validateAlias(alias.substring(ALIAS_PREFIX.length()));
    }

    @Override
    public void validateSystemAlias(String alias) {
        // Only the prefix is checked here; characters are not validated for system aliases.
        if (alias.startsWith(ALIAS_PREFIX)) {
            throw new AliasFormatException("System alias " + alias
                    + " must not start with prefix: " + ALIAS_PREFIX);
        }
    }

    @Override
    public String trimInvalidAliasChars(String text) {
        // Removes every disallowed character, so "my ca!" becomes "myca"; an input made only of
        // such characters yields "", which isAliasValid rejects.
        return INVALID_ALIAS_CHARS_REGEX.matcher(text).replaceAll("");
    }


}
