package com.wellevel.mxp.module.comm.http;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The HTTPS socket factory of the HTTP clients, made from an SSL context.
 */
public class SslSocketFactory extends SSLSocketFactory {
	public static final X509HostnameVerifier HOSTNAME_VERIFIER = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

	public SslSocketFactory(SSLContext sslContext) {
		super(sslContext.getSocketFactory());
	}

	/** A factory of the platform's default SSL context. */
	public static SslSocketFactory createDefault() {
		try {
			return new SslSocketFactory(SSLContext.getDefault());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void applyHostnameVerifier(X509HostnameVerifier verifier) {
		setHostnameVerifier(verifier);
	}
}
