/*
 * Reads the certificate chain of an SMTP server. It tries a direct TLS handshake first and uses
 * the STARTTLS upgrade only if that throws a ServiceException. The fallback reads the greeting,
 * sends EHLO with the second word of the greeting, skips the multi-line EHLO reply, sends STARTTLS
 * and then starts TLS on the same socket. A closed connection or a greeting with fewer than two
 * words ends the scan with "Unknown server response".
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
public class CertificateFetcherSMTP extends CertificateFetcherBase {

    public CertificateFetcherSMTP(String host, int port) {
        super(host, port);
    }

    @Override
    public Certificate[] tryFetch(int timeout) {
        try {
            CertificateFetcherSimple fetcher = new CertificateFetcherSimple(host, port);
            return fetcher.tryFetch(timeout);
        } catch (ServiceException e) {
            Socket socket = null; 
            SSLSocket sslSocket = null;
            try {
                SSLSocketFactory ssf = getInsecureSocketFactory();
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), timeout);
                // Without this, a silent server would block the readLine calls below indefinitely.
                socket.setSoTimeout(timeout);
                /*
                 * Wyslij komende SMTP: EHLO example.com a nastepnie STARTTLS
                 * Oczekiwana odpowiedz serwera: 220(enable)|2xx(disable) programName
                 */
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                String greetResponse = reader.readLine(); 
                // readLine returns null when the server closes the connection before sending any
                // greeting.
                if (greetResponse == null) {
                    throw new CertificateScanException("Unknown server response");
                }
                // A greeting such as "220 mail.example.org ESMTP" splits into three tokens, and
                // the second, "mail.example.org", becomes the EHLO argument.
                String[] greetResponseTokens = greetResponse.split(" "); //$NON-NLS-1$
                if (greetResponseTokens.length >= 2) {
                    String mailHostName = greetResponseTokens[1];
                    writer.write("EHLO " + mailHostName); //$NON-NLS-1$
                    writer.newLine();
                    writer.flush();
                    String ehloLine;
                    // Each continuation line starts with "250-", and the loop stops at the first
                    // line without that prefix, normally the final "250 " line.
                    while ((ehloLine = reader.readLine()) != null && ehloLine.startsWith("250-")) {
                        // skip 250- lines until the final 250 line of the response.
                        // ignore unused responses
                    }
                    // A null here means the connection closed in the middle of the EHLO reply, so
                    // STARTTLS is never sent.
                    if (ehloLine == null) {
                        throw new CertificateScanException("Unknown server response");
                    }
                    writer.write("STARTTLS"); //$NON-NLS-1$
                    writer.newLine();
                    writer.flush();
                    // The reply code is discarded; if STARTTLS was not accepted, the handshake
                    // below fails with an IOException.
                    reader.readLine(); // remove server response to STARTTLS
                    // Wraps the connected socket after the plain-text exchange; autoClose=true
                    // makes the wrapper own the plain socket.
                    sslSocket = (SSLSocket) ssf.createSocket(socket, host, port, true);
                    sslSocket.startHandshake();
                    return sslSocket.getSession().getPeerCertificates();
                } else {
                    // Reached when the greeting has no space-separated second token, for example a
                    // bare "220".
                    throw new CertificateScanException("Unknown server response"); 
                }
            } catch (KeyManagementException e1) {
                throw new CertificateScanException("Could not create SSL socket", e1);
            } catch (NoSuchAlgorithmException e1) {
                throw new CertificateScanException("Unknown secure algorithm", e1);
            } catch (SocketTimeoutException e1) {
                // Ordered before IOException because SocketTimeoutException is its subclass.
                throw new CertificateScanException("Target host is unreachable", e1);
            } catch (IOException e1) {
                throw new CertificateScanException("Error occurred during estabilishing connection", e1);
            } finally {
                IOUtils.closeQuietly(sslSocket); // will also close underlying socket
                // Null-safe, so it is harmless when socket is already closed by the wrapper or was
                // never connected.
                IOUtils.closeQuietly(socket);
            }
        }
    }

}
