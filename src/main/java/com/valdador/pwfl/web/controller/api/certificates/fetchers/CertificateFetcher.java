/*
 * Contract for reading a server's certificate chain within a timeout.
 */
package com.valdador.pwfl.web.controller.api.certificates.fetchers;

import java.security.cert.Certificate;

public interface CertificateFetcher {

    Certificate[] tryFetch(int timeout);

}
