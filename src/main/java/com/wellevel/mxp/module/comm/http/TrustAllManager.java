/*
 * Decides whether a certificate chain is accepted during a TLS handshake. Each check either
 * returns at once, which accepts the chain, or defers to the delegate, and it throws
 * CertificateException when there is no delegate. The client and server flags are independent, so
 * one side can pass unchecked while the other is still checked.
 */
package com.wellevel.mxp.module.comm.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts the client or server certificates it is told to trust all of, and
 * hands the others to a delegate (none: refused).
 */
public class TrustAllManager implements X509TrustManager {
	private final X509TrustManager delegate;
	private final boolean trustAllClients;
	private final boolean trustAllServers;

	public TrustAllManager(X509TrustManager delegate, boolean trustAllClients, boolean trustAllServers) {
		this.delegate = delegate;
		this.trustAllClients = trustAllClients;
		this.trustAllServers = trustAllServers;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!trustAllClients) {
			if (delegate == null) throw new CertificateException("client not trusted");
			delegate.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!trustAllServers) {
			if (delegate == null) throw new CertificateException("server not trusted");
			delegate.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// With no delegate, no issuers are offered, as an empty array rather than null.
		return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
	}
}
