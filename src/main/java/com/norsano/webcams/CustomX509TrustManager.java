/*
 * Wraps the platform's default X509 trust manager and forwards every check to it unchanged, so
 * trust decisions match the system's own.
 */
package com.norsano.webcams;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server's chain against the platform's trusted certificates.
 */
public class CustomX509TrustManager implements X509TrustManager {

	X509TrustManager platform;

	public CustomX509TrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the system's default trusted certificates.
		factory.init((KeyStore) null);
		// If the factory returns more than one X509TrustManager, the last one in the array is
		// kept.
		for (TrustManager manager : factory.getTrustManagers())
			if (manager instanceof X509TrustManager) platform = (X509TrustManager) manager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A chain that does not lead to a trusted root makes the platform throw
		// CertificateException, which passes on to the caller.
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}
}
