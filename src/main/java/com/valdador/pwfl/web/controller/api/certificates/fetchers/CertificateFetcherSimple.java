/*
 * Connects to host:port with TLS from the first byte, completes the handshake and returns the
 * peer's certificate chain. Errors are wrapped in CertificateScanException with a message chosen
 * by exception type. The protocol-specific fetchers call this first and fall back to a plain-text
 * upgrade if it fails.
 */
package com.valdador.pwfl.web.controller.api.certificates.fetchers;

import com.valdador.pwfl.certificates.exceptions.CertificateScanException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;

public class CertificateFetcherSimple extends CertificateFetcherBase {
    
    public CertificateFetcherSimple(String host, int port) {
        super(host, port);
    }

    @Override
    public Certificate[] tryFetch(int timeout) {
        SSLSocket sslSocket = null;
        try {
            SSLSocketFactory ssf = getInsecureSocketFactory();
            // The socket is created unconnected so that the connect call below can apply the
            // timeout.
            sslSocket = (SSLSocket) ssf.createSocket();
            sslSocket.connect(new InetSocketAddress(host, port), timeout);
            // Bounds the handshake reads; a server that never answers ends up in the
            // SocketTimeoutException branch.
            sslSocket.setSoTimeout(timeout);
            sslSocket.startHandshake();
            return sslSocket.getSession().getPeerCertificates();
        } catch (KeyManagementException e1) {
            throw new CertificateScanException("Could not create SSL socket", e1);
        } catch (NoSuchAlgorithmException e1) {
            throw new CertificateScanException("Unknown secure algorithm", e1);
        } catch (SocketTimeoutException e1) {
            // Must precede the IOException catch, since SocketTimeoutException extends it.
            throw new CertificateScanException("Target host is unreachable", e1);
        } catch (IOException e1) {
            throw new CertificateScanException("Error occurred during estabilishing connection", e1);
        } finally {
            // Runs on success and failure alike, and does nothing when socket creation itself
            // failed.
            IOUtils.closeQuietly(sslSocket);
        }
    }

}
