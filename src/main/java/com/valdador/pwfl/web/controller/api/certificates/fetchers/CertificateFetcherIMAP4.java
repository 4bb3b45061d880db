/*
 * Reads the certificate chain of an IMAP server. It first tries a direct TLS handshake through
 * CertificateFetcherSimple. If that attempt throws a ServiceException, it opens a plain
 * connection, sends the IMAP STARTTLS command and upgrades the same socket to TLS. Host, port and
 * the socket factory come from CertificateFetcherBase.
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
public class CertificateFetcherIMAP4 extends CertificateFetcherBase {

    public CertificateFetcherIMAP4(String host, int port) {
        super(host, port);
    }

    @Override
    public Certificate[] tryFetch(int timeout) {
        try {
            CertificateFetcherSimple fetcher = new CertificateFetcherSimple(host, port);
            // A server that speaks TLS from the first byte is handled here, and the plain-text
            // path below is not used.
            return fetcher.tryFetch(timeout);
        } catch (ServiceException e) {
            Socket socket = null; 
            SSLSocket sslSocket = null;
            try {
                SSLSocketFactory ssf = getInsecureSocketFactory();
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), timeout);
                // The read timeout makes each readLine and the handshake fail with
                // SocketTimeoutException instead of blocking forever.
                socket.setSoTimeout(timeout);
                /*
                 * Wyslij komende IMAP4: A0 STARTTLS - A0 to id lancucha (moze byc dowolnym),
                 * STARTTLS Oczekiwana odpowiedz serwera: A0 OK
                 */
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())); 
                reader.readLine(); // remove first line (server greeting response)
                // The tagged reply is not inspected; if the server refuses STARTTLS, the handshake
                // below fails and is reported as an IOException.
                writer.write("A0 STARTTLS"); //$NON-NLS-1$
                writer.newLine();
                writer.flush();
                reader.readLine(); // remove server response to STARTTLS
                // The TLS layer wraps the already connected socket, and autoClose=true ties the
                // plain socket's lifetime to it.
                sslSocket = (SSLSocket) ssf.createSocket(socket, host, port, true);
                sslSocket.startHandshake();
                // The chain starts with the server's own certificate, followed by any issuing
                // authorities it sent.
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
                // closeQuietly ignores null, so this works even when the failure came before
                // sslSocket was created.
                IOUtils.closeQuietly(socket);
            }
        }
    }

}
