/*
 * Only the SSLSession overload gives a real result, passed through unchanged from the delegate, so
 * the adapter suits callers that verify with a session in hand.
 */
package org.n52.security.support.net.client.apache;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Adapts a {@link HostnameVerifier} to the deprecated Apache
 * {@link X509HostnameVerifier}; only session based verification is delegated,
 * all other verify variants are unsupported.
 */	
@Deprecated
public class X509HostnameVerifierAdapter implements X509HostnameVerifier {

	private HostnameVerifier m_delegate;

	/**
	 * Rejects null up front, so verify never has to handle a missing delegate.
	 */
	public X509HostnameVerifierAdapter(HostnameVerifier sslHostnameVerifier) {
		if(sslHostnameVerifier == null) {
			throw new IllegalArgumentException("<sslHostnameVerifier> must not null!");
		}
		this.m_delegate = sslHostnameVerifier;
	}

	@Override
	public boolean verify(String host, SSLSession sslSession) {
		return m_delegate.verify(host, sslSession);
	}
	
	/**
	 * This overload and the two below throw an unchecked exception instead of the declared
	 * IOException or SSLException, so callers cannot treat the call as a failed check.
	 */
	@Override
	public void verify(String host, SSLSocket ssl) throws IOException {
		throw new UnsupportedOperationException("verify(host,sslSocket)");
	}

	@Override
	public void verify(String host, X509Certificate cert) throws SSLException {
		throw new UnsupportedOperationException("verify(host,X509Certificate)");
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		throw new UnsupportedOperationException("verify(host,cns, subjectAlts)");
	}

}
