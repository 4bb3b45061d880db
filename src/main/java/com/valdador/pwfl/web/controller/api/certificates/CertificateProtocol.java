/*
 * Binds each protocol constant to the host-and-port constructor of a matching CertificateFetcher
 * class. createFetcher calls that constructor, so every call returns a new fetcher.
 */
package com.valdador.pwfl.web.controller.api.certificates;

import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcher;
import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcherIMAP4;
import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcherLDAP;
import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcherPOP3;
import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcherSMTP;
import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcherSimple;

public enum CertificateProtocol {
	SIMPLE(CertificateFetcherSimple::new),
	SMTP(CertificateFetcherSMTP::new),
	IMAP4(CertificateFetcherIMAP4::new),
	POP3(CertificateFetcherPOP3::new),
	LDAP(CertificateFetcherLDAP::new);

	private CertificateFetcherFactory factory;

	CertificateProtocol(CertificateFetcherFactory factory) {
		this.factory = factory;
	}

	public CertificateFetcher createFetcher(String host, int port) {
		return factory.getCertificateFetcher(host, port);
	}

	/**
	 * The interface is private, so fetchers can be built only through the constants. Any
	 * constructor taking a String and an int fits it as a method reference.
	 */
	private interface CertificateFetcherFactory {
		CertificateFetcher getCertificateFetcher(String host, int port);
	}
}
