/*
 * Reads the certificate chain of a POP3 server. It tries implicit TLS first and falls back to an
 * explicit upgrade when that throws a ServiceException. The fallback connects in plain text,
 * discards the greeting, sends STLS, discards the reply and then runs the TLS handshake over the
 * same connection. Every failure is rethrown as CertificateScanException with the original cause
 * attached.
 */
package com.valdador.pwfl.web.controller.api.certificates.fetchers;

import com.valdador.pwfl.certificates.exceptions.CertificateScanException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CertificateFetcherPOP3 extends CertificateFetcherBase {

    public CertificateFetcherPOP3(String host, int port) {
        super(host, port);
    }

    @Override
    public Certificate[] tryFetch(int timeout) {
        try {
            CertificateFetcherSimple fetcher = new CertificateFetcherSimple(host, port);
            // This succeeds only when the port negotiates TLS immediately; otherwise control moves
            // to the STLS path.
            return fetcher.tryFetch(timeout);
        } catch (ServiceException e) {
            Socket socket = null; 
            SSLSocket sslSocket = null;
            try {
                SSLSocketFactory ssf = getInsecureSocketFactory();
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), timeout);
                // The same millisecond value bounds both the connect and every later read,
                // including the handshake.
                socket.setSoTimeout(timeout);
                /*
                 * Wyslij komende POP3: STLS
                 * Oczekiwana odpowiedz serwera: +OK
                 */
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())); 
                reader.readLine(); // remove first line (server greeting response)
                // Whether the reply is +OK or an error is not checked; a refusal shows up as a
                // failed handshake.
                writer.write("STLS"); //$NON-NLS-1$
                writer.newLine();
                writer.flush();
                reader.readLine(); // remove server response to STLS
                // Passing host and port sets the peer identity for the session, and autoClose=true
                // means closing sslSocket also closes socket.
                sslSocket = (SSLSocket) ssf.createSocket(socket, host, port, true);
                sslSocket.startHandshake();
                return sslSocket.getSession().getPeerCertificates();
            } catch (KeyManagementException e1) {
                throw new CertificateScanException("Could not create SSL socket", e1);
            } catch (NoSuchAlgorithmException e1) {
                throw new CertificateScanException("Unknown secure algorithm", e1);
            } catch (SocketTimeoutException e1) {
                throw new CertificateScanException("Target host is unreachable", e1);
            } catch (IOException e1) {
                throw new CertificateScanException("Error occurred during estabilishing connection", e1);
            } finally {
                IOUtils.closeQuietly(sslSocket); // will also close underlying socket
                // Covers the case where the plain socket was opened but the TLS wrapper never came
                // into being.
                IOUtils.closeQuietly(socket);
            }
        }
    }

}
