package com.valdador.pwfl.web.controller.api.certificates.fetchers;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A fetcher of the certificate chain of one server.
 */
public abstract class CertificateFetcherBase implements CertificateFetcher {

	protected final String host;
	protected final int port;

	protected CertificateFetcherBase(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Sockets that accept any certificate: the chain is fetched to be looked at and possibly trusted,
	 * so it cannot be required to be trusted already. Nothing else is sent over these sockets.
	 */
	protected SSLSocketFactory getInsecureSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		TrustManager acceptAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { acceptAll }, new SecureRandom());
		return context.getSocketFactory();
	}
}
