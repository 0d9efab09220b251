/*
 * Builds Apache HttpClient synchronous and asynchronous clients whose TLS contexts use a custom
 * trust manager. The trust manager checks each certificate's validity period and matches
 * certificate common names against a given host name, allowing a leading-asterisk wildcard. When
 * asked to, it also requires a CA certificate in the chain and acceptance by the platform's
 * default trust managers. Each factory method stores its arguments in the static fields, but
 * builds the trust manager from its own parameters, so those fields only reflect the most recent
 * call.
 */
package com.ixnotec.samples.util;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.ssl.SSLContexts;

public class HttpClientFactory {
	
	/**
	 * Host name from the last factory call; the trust manager reads its own captured parameter,
	 * not this field.
	 */
	public static String _hostname = "";
	
	/**
	 * Trusted-root flag from the last factory call.
	 */
	public static boolean _requiresTrustedRoot = true;
	
	// Each client gets its own trust manager, bound to its own host name and trusted-root flag.
	static TrustManager[] verifyCert(final String _hostname, final boolean _requiresTrustedRoot) {
		return new TrustManager[] { new X509TrustManager() {
		
		public void checkClientTrusted(X509Certificate[] chain,String authType) {}
		
		// Validity is checked on every certificate before any host check, so an expired
		// intermediate aborts the handshake even if the leaf would match; afterwards at least one
		// certificate must match the host name.
		public void checkServerTrusted(X509Certificate[] chain,String authType) throws CertificateException {
				
				String subjectCN = null;
				boolean containsValidCN = false;
				boolean containsValidCA = false;
				
				for(int i = 0 ; i < chain.length ; i++) {
						X509Certificate cert = chain[i];
						
						try {
							// valid certificate period
							cert.checkValidity();
						}
						catch(CertificateExpiredException e)
						{
							System.out.println("Certificate Expiration Error: "+e.getMessage());
							throw e;
						}
						catch(CertificateNotYetValidException e)
						{
							System.out.println("Certificate Expiration Error: "+e.getMessage());
							throw e;
						}
						
						
						// getBasicConstraints returns -1 for non-CA certificates, so any other
						// value marks a CA somewhere in the chain.
						if (_requiresTrustedRoot && cert.getBasicConstraints() != -1) {
							containsValidCA = true;
						}
						
						
						String subjectDN = cert.getSubjectDN().getName();
						// verify Hostname
						int indexCN = subjectDN.indexOf("CN=");
						// The search for the comma starts at the CN position, so a comma earlier
						// in the DN is not taken as the end of the CN.
						int endCN = subjectDN.indexOf(',', indexCN);
						// CN may be the last entry of the DN
						if (endCN == -1) {
							endCN = subjectDN.length();
						}
						// Skips the three characters of "CN="; for "CN=api.host, O=Org" this
						// yields "api.host".
						subjectCN = subjectDN.substring(indexCN + 3, endCN);
						
						System.out.println("Verifying hostname ["+_hostname+"] against CN: "+subjectCN);
						if (subjectCN.startsWith("*"))
						{
							// For "*.host" the kept suffix is ".host", so any host name ending in
							// it matches, including ones with several extra labels such as
							// "a.b.host".
							String compare = subjectCN.substring(1);
							if (_hostname.toLowerCase().endsWith(compare.toLowerCase()))
							{
								// valid match
								containsValidCN = true;
							}
						}
						else if (subjectCN.equalsIgnoreCase(_hostname)) {
							// valid match
							containsValidCN = true;
						}
				}

				// validate hostname 
				if (!containsValidCN) {
					throw new CertificateException("Invalid Certificate Hostname!");
				}

				// validate CA trusted roots
				if (_requiresTrustedRoot && !containsValidCA) {
					throw new CertificateException("Certificate is not from Trusted CA!");
				}

				// check the chain against the platform's trusted roots
				if (_requiresTrustedRoot) {
					try {
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						// A null KeyStore makes the factory load the platform's default trust
						// store.
						tmf.init((KeyStore) null);
						for (TrustManager tm : tmf.getTrustManagers()) {
							if (tm instanceof X509TrustManager) {
								((X509TrustManager) tm).checkServerTrusted(chain, authType);
							}
						}
					}
					catch (NoSuchAlgorithmException | KeyStoreException e) {
						throw new CertificateException(e);
					}
				}
			}
				
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}};
	}
	
	
	public static CloseableHttpClient createHttpClient(String hostname, boolean requiresTrustedRoot) throws KeyManagementException
	{	
		HttpClientFactory._hostname = hostname;
		HttpClientFactory._requiresTrustedRoot = requiresTrustedRoot;
	
		SSLContext sslContext = SSLContexts.createDefault();
		
		// Null key managers mean no client certificate is offered; null SecureRandom lets the
		// provider choose its default.
		sslContext.init(null, verifyCert(hostname, requiresTrustedRoot), null);
		
		
		final RequestConfig.Builder rcb = RequestConfig.custom();
		// Three-second socket timeout for the synchronous client, against thirty seconds for the
		// async one.
		rcb.setSocketTimeout(3000);
		
		
		final HttpClientBuilder hcb = HttpClientBuilder.create();
	
		hcb.setDefaultRequestConfig(rcb.build());
		hcb.setSSLContext(sslContext);
		
		hcb.setUserAgent("Nuance Java Sample App 1.0");
		
		return hcb.build();
	}
	
	
	public static CloseableHttpAsyncClient createHttpAsyncClient(String hostname, boolean requiresTrustedRoot) throws KeyManagementException
	{	
		HttpClientFactory._hostname = hostname;
		HttpClientFactory._requiresTrustedRoot = requiresTrustedRoot;
		
		SSLContext sslContext = SSLContexts.createDefault();
		
		sslContext.init(null, verifyCert(hostname, requiresTrustedRoot), null);
		
		// Async connections are limited to TLSv1.1 and TLSv1.2, keep the provider's default cipher
		// suites, and pass the library's default host name verifier as well as the CN check in the
		// trust manager.
		SSLIOSessionStrategy sslSessionStrategy =  new SSLIOSessionStrategy(sslContext,  new String[] { "TLSv1.1", "TLSv1.2" }, null, SSLIOSessionStrategy.getDefaultHostnameVerifier());

		final RequestConfig.Builder rcb = RequestConfig.custom();
		rcb.setSocketTimeout(30000);
		
		
		final IOReactorConfig.Builder iob = IOReactorConfig.custom();
		// Queues interest-op changes on the I/O reactor and turns on TCP keep-alive for its
		// sockets.
		iob.setInterestOpQueued(true);
		iob.setSoKeepAlive(true);
		
		final HttpAsyncClientBuilder hcb = HttpAsyncClientBuilder.create();
		
		hcb.setDefaultRequestConfig(rcb.build());
		hcb.setSSLStrategy(sslSessionStrategy);
		
		hcb.setDefaultIOReactorConfig(iob.build());
		
		hcb.setUserAgent("Nuance Java Sample App 1.0");
		
		return hcb.build();
	}

}
