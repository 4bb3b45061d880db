/*
 * Returns the server's certificate chain by trying a direct TLS connection through
 * CertificateFetcherSimple, and on a ServiceException by opening a plain LDAP connection and
 * upgrading it with StartTLS. Both paths accept any certificate and any host name, and the
 * StartTLS path always closes its connection.
 */
package com.valdador.pwfl.web.controller.api.certificates.fetchers;

import com.valdador.pwfl.certificates.exceptions.CertificateScanException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSession;

/**
 * Fetches the chain of an LDAP server: LDAPS first, else StartTLS on the plain port.
 */
public class CertificateFetcherLDAP extends CertificateFetcherBase {

	public CertificateFetcherLDAP(String host, int port) {
		super(host, port);
	}

	@Override
	public Certificate[] tryFetch(int timeout) {
		try {
			// Any ServiceException from the direct attempt, including an unreachable port, leads
			// to the StartTLS attempt on the same host and port.
			return new CertificateFetcherSimple(host, port).tryFetch(timeout);
		} catch (ServiceException e) {
			return startTls(timeout);
		}
	}

	private Certificate[] startTls(int timeout) {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
		// The JNDI LDAP provider reads both timeouts as milliseconds, so the same value bounds the
		// connect and each read.
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
		LdapContext context = null;
		StartTlsResponse tls = null;
		try {
			context = new InitialLdapContext(env, null);
			tls = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
			// The host name is not checked, because the chain is only being collected for
			// inspection.
			tls.setHostnameVerifier((hostName, session) -> true);
			SSLSession session = tls.negotiate(getInsecureSocketFactory());
			return session.getPeerCertificates();
		} catch (NamingException e) {
			throw new CertificateScanException("Target host is unreachable", e);
		} catch (GeneralSecurityException e) {
			throw new CertificateScanException("Could not create SSL socket", e);
		} catch (IOException e) {
			throw new CertificateScanException("Error occurred during estabilishing connection", e);
		} finally {
			// Runs on success too, after the peer certificates have already been read from the
			// session.
			close(tls, context);
		}
	}

	/**
	 * The TLS layer is closed before the context under it. Errors are swallowed so that closing
	 * cannot replace the result or the CertificateScanException being thrown.
	 */
	private static void close(StartTlsResponse tls, LdapContext context) {
		try {
			if (tls != null) {
				tls.close();
			}
		} catch (IOException e) {
			// the connection is closed with the context
		}
		try {
			if (context != null) {
				context.close();
			}
		} catch (NamingException e) {
			// nothing left to release
		}
	}
}
