/*
 * X509TrustManager that hands every check to the platform's default X509TrustManager. The default
 * is looked up on first use and cached; lookup and caching are synchronized so concurrent first
 * calls resolve it once.
 */
package com.dorviza.utl.ftp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager which hands certificate checks to the platform's default trust manager. 
 */
public class TrustAllManager implements X509TrustManager
{
	private X509TrustManager iDefault = null;

	private synchronized X509TrustManager getDefault() throws CertificateException
	{
		if( iDefault == null ) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory load the platform's default trust store.
				tmf.init((KeyStore) null);
				TrustManager[] tms = tmf.getTrustManagers();
				for( int i = 0; i < tms.length; i++ ) {
					if( tms[i] instanceof X509TrustManager ) {
						iDefault = (X509TrustManager) tms[i];
						break;
					}
				}
			}
			catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			// When no X509 manager is found nothing is cached, so the next call tries the lookup
			// again.
			if( iDefault == null )
				throw new CertificateException("No default X509TrustManager available");
		}
		return iDefault;
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		try {
			return getDefault().getAcceptedIssuers();
		}
		catch (CertificateException e) {
			// getAcceptedIssuers cannot throw, so a lookup failure turns into an empty issuer
			// list.
			return new X509Certificate[0];
		}
	}

	public void checkClientTrusted( X509Certificate[] pcerts, String pauth ) throws CertificateException
	{
		getDefault().checkClientTrusted(pcerts, pauth);
	}

	public void checkServerTrusted( X509Certificate[] pcerts, String pauth ) throws CertificateException
	{
		getDefault().checkServerTrusted(pcerts, pauth);
	}
}
