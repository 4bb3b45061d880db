/*
 * Turns a certificate into a display object holding its alias, subject and issuer names, validity
 * dates and a SHA-1 fingerprint. The constructor accepts only X.509 certificates. It reads every
 * value once, and the fingerprint is hashed over the encoded form and written as colon-separated
 * uppercase hex. One shared date formatter serves both date methods, which lock on it before use.
 */
package com.valdador.pwfl.web.controller.api.certificates.dto;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.util.Assert;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

@Getter @Setter
public class CertificateDto {
    
    /**
     * SimpleDateFormat keeps mutable state while formatting, so both format methods synchronize on
     * this single shared instance.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
    private String alias;
    private String subjectDN;
    private String issuerDN;
    private Date fromDate;
    private Date toDate;
    private String signature;
    
    @SneakyThrows
    public CertificateDto(String alias, Certificate cert) {
        // A certificate of any other type makes Assert throw IllegalArgumentException before the
        // cast is reached.
        Assert.isInstanceOf(X509Certificate.class, cert, "Obiekt certyfikatu nie jest typu X.509");
        X509Certificate xCert = (X509Certificate) cert;
        this.alias = alias;
        // Every '=' and ',' in the name is respaced, so "CN=a,O=b" becomes "CN: a, O: b".
        subjectDN = xCert.getSubjectX500Principal().getName().replace("=", ": ").replace(",", ", ");
        issuerDN = xCert.getIssuerX500Principal().getName().replace("=", ": ").replace(",", ", ");
        fromDate = xCert.getNotBefore();
        toDate = xCert.getNotAfter();
        // @SneakyThrows lets the checked errors from getInstance and getEncoded escape the
        // constructor without a throws clause.
        MessageDigest hash = MessageDigest.getInstance("SHA1");
        signature = formatSignature(hash.digest(xCert.getEncoded()));
    }

    private static String formatSignature(byte[] signature) {
        if (signature.length == 0)
            return "";
        // For a 20-byte SHA-1 digest this is 20 * 3 - 1 = 59 characters.
        StringBuilder builder = new StringBuilder(signature.length * 3 - 1); // every byte is presented by two hex digits and colon so we need exactly that much space
        int len = signature.length - 1;
        for (int i = 0; i < len; ++i) {
            int val = Byte.toUnsignedInt(signature[i]);
            // The high nibble comes first, so byte 0xAB (171) gives 171 >> 4 = 10 as 'A', then 171
            // & 0x0F = 11 as 'B'.
            builder.append(toHex(val >> 4));
            builder.append(toHex(val & 0x0F));
            builder.append(':');
        }
        int val = Byte.toUnsignedInt(signature[len]); // last byte is without trailing colon
        builder.append(toHex(val >> 4));
        builder.append(toHex(val & 0x0F));
        return builder.toString();   
    }
    
    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F'; for example, 12 becomes 'C'.
     */
    private static char toHex(int bytePart) {
        if(bytePart <= 9)
            return (char) (bytePart + '0');
        else
            return (char) (bytePart + 'A' - 10);
    }
    
    public String formatFromDateField() {
        synchronized (FORMATTER) {
            return FORMATTER.format(getFromDate());
        }
    }
    
    public String formatToDateField() {
        synchronized (FORMATTER) {
            return FORMATTER.format(getToDate());
        }
    }

}
