/*
 * Wraps a KeyStore of the platform default type and turns its checked exceptions into the module's
 * unchecked keystore, certificate-source and alias exceptions. The store is loaded once in the
 * constructor from a stream, or created empty when the stream is null, then read or changed in
 * memory, and written out only by saveToStream. CertificateServiceImpl uses it both for the JRE
 * trust store file and for caller-supplied keystore streams.
 */
package com.valdador.pwfl.certificates;

import com.valdador.pwfl.certificates.exceptions.CertificateSourceException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasPresenceException;
import com.valdador.pwfl.certificates.exceptions.alias.NoSuchAliasException;
import com.valdador.pwfl.certificates.exceptions.keystore.KeystoreAccessException;
import com.valdador.pwfl.certificates.exceptions.keystore.KeystorePasswordException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class KeyStoreHandler {

    /**
     * Assigned only in the constructor; every other method relies on it being loaded.
     */
    private KeyStore keyStore;

    KeyStoreHandler(InputStream in, char[] password) {
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, password);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        } catch (NoSuchAlgorithmException e) {
            throw new KeystoreAccessException("Unknown integrity algorithm for KeyStore", e);
        } catch (CertificateException e) {
            throw new CertificateSourceException("Error while reading certificates from KeyStore", e);
        } catch (IOException e) {
            // A wrong password shows up as the root cause of the IOException
            Throwable nextThrowable = e;
            // Follows getCause to the innermost throwable; any IOException whose root is not
            // UnrecoverableKeyException, such as truncated data, becomes KeystoreAccessException.
            while (nextThrowable.getCause() != null) {
                nextThrowable = nextThrowable.getCause();
            }
            if (nextThrowable instanceof UnrecoverableKeyException) {
                throw new KeystorePasswordException("Invalid KeyStore password", e);
            }
            throw new KeystoreAccessException("Could not open keystore file", e);
        }
    }

    void saveToStream(OutputStream out, char[] password) {
        try {
            keyStore.store(out, password);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        } catch (NoSuchAlgorithmException e) {
            throw new KeystoreAccessException("Unknown integrity algorithm for KeyStore", e);
        } catch (CertificateException e) {
            throw new CertificateSourceException("Error while saving certificates to KeyStore", e);
        } catch (IOException e) {
            throw new KeystoreAccessException("Could not save certificates file", e);
        }
    }

    /**
     * With overwrite false an existing alias raises AliasPresenceException; with true, KeyStore
     * replaces a trusted-certificate entry but rejects an alias naming a key entry with
     * KeyStoreException, mapped here to KeystoreAccessException.
     */
    void addCertificateEntry(String alias, Certificate cert, boolean overwrite) {
        try {
            if (!overwrite && keyStore.containsAlias(alias)) {
                throw new AliasPresenceException("Alias " + alias + " already exists in a KeyStore");
            }
            keyStore.setCertificateEntry(alias, cert);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    Map<String, Certificate> getCertificateEntries() {
        try {
            // The size is only a capacity hint; aliases without a certificate are skipped, so the
            // map may hold fewer entries.
            Map<String, Certificate> result = new HashMap<>(keyStore.size());
            forEachCertificateEntry(result::put);
            return result;
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    boolean contains(String alias) {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    boolean exists(Certificate cert) {
        try {
            return keyStore.getCertificateAlias(cert) != null;
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    Certificate getCertificateEntry(String alias) {
        try {
            return keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    /**
     * Visits aliases in the KeyStore's enumeration order and skips those without a certificate; an
     * exception from the action propagates and stops the iteration part way.
     */
    void forEachCertificateEntry(BiConsumer<? super String, ? super Certificate> action) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                if (cert == null) {
                    continue;
                }
                action.accept(alias, cert);
            }
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    void removeCertificateEntry(String alias) {
        try {
            // The presence check makes a missing alias raise NoSuchAliasException instead of
            // passing it to deleteEntry.
            if (!keyStore.containsAlias(alias)) {
                throw new NoSuchAliasException("Alias " + alias + " does not exists in a KeyStore");
            }
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new KeystoreAccessException("KeyStore error", e);
        }
    }

    /**
     * Returns the live KeyStore, so changes made through it are written by the next saveToStream.
     */
    KeyStore getKeyStore() {
        return keyStore;
    }

}
