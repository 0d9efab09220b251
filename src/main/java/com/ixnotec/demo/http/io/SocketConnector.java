/*
 * Opens the client socket to the configured server on its own thread and reports the outcome
 * through a Listener. run calls connect, which picks a TLS socket factory when
 * Configuration.SERVER_PROTOCOL is https and a plain factory otherwise. It then hands the socket
 * to onConnected or the error text to onError. The TLS context uses the trust manager below, which
 * checks validity dates and matches certificate CNs against SERVER_HOST. When
 * requiresTrustedRootCertificate is set, it also checks the chain with the platform's default
 * trust store.
 */
package com.ixnotec.demo.http.io;

import com.ixnotec.demo.http.Configuration;
import com.ixnotec.demo.http.util.Log;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SocketConnector extends Thread {

	private final static String TAG = "TAG-SocketConnector";

	/**
	 * These callbacks run on the connector thread, not on the caller's thread.
	 */
	public interface Listener {
		public void onConnected(Socket socket);
		public void onError(String message);
	}

	private Socket mSocket = null;
	private Listener mListener = null;

	public SocketConnector(Listener listener) {
		mListener = listener;
	}
	
	public void run() {
		Log.d(TAG, "SocketConnector starting");
		connect();
		Log.d(TAG, "SocketConnector finished");
		
	}

	private void connect() {
		try {
			// The context is built even for plain connections, but only the https branch uses it.
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, verifyCert, null);

			SocketFactory factory;
			
			if (Configuration.SERVER_PROTOCOL.equalsIgnoreCase("https")) {
				Log.d(TAG, "Connecting to secure endpoint");
				factory = sslcontext.getSocketFactory();
				// SERVER_PORT is a string, so a non-numeric value throws NumberFormatException,
				// which the catch passes to onError.
				mSocket = factory.createSocket(Configuration.SERVER_HOST, Integer.parseInt(Configuration.SERVER_PORT));
			} else {
				Log.d(TAG, "Connecting to insecure endpoint");
				factory = SocketFactory.getDefault();
				mSocket = factory.createSocket(Configuration.SERVER_HOST, Integer.parseInt(Configuration.SERVER_PORT));
			}
			
			// createSocket with a host and port connects or throws, so most failures reach the
			// catch rather than this else branch.
			if(mSocket.isConnected()) {
				Log.d(TAG, "Successfully connected");
				mSocket.setKeepAlive(true);  // Allow the socket to be kept live for long periods
				
				mListener.onConnected(mSocket);
			} else {
				Log.d(TAG, "Failed to connect");
				mListener.onError("Failed to connect");
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			mListener.onError(e.getMessage());
		}
	}
	
	/**
	 * SSLContext.init receives this single trust manager, and its checkServerTrusted decides
	 * whether the TLS handshake goes on.
	 */
	private final TrustManager[] verifyCert = new TrustManager[] { 
		new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				Log.v(TAG, "Checking accepted issuers...");
				return null;
			}

			// The platform's default trust manager, used to verify the chain against trusted CAs
			private X509TrustManager defaultTrustManager() throws CertificateException {
				try {
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore) null);
					for (TrustManager tm : tmf.getTrustManagers()) {
						if (tm instanceof X509TrustManager)
							return (X509TrustManager) tm;
					}
				} catch (GeneralSecurityException e) {
					throw new CertificateException(e);
				}
				throw new CertificateException("No default trust manager available");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				Log.v(TAG, "Checking if server is trusted...");

				// Verify the chain signatures up to a trusted root CA
				if (Configuration.requiresTrustedRootCertificate)
					defaultTrustManager().checkServerTrusted(chain, authType);

				int len = chain.length;
				boolean trustedRootCA = false;
				boolean validHostname = false;

				// Every certificate in the chain must be within its validity dates. The first
				// expired or not-yet-valid one ends the check with its own exception.
				for (int n = 0; n < len; n++) {
					X509Certificate cert = chain[n];

					try {
						cert.checkValidity();
					}
					catch (CertificateExpiredException e) {
						Log.v(TAG, "Certificate Expiration Error: " + e.getMessage());
						throw e;
					}
					catch (CertificateNotYetValidException e) {
						Log.v(TAG, "Certificate Expiration Error: " + e.getMessage());
						throw e;
					}

					// Check if the certificate is from a trusted Root CA
					if (Configuration.requiresTrustedRootCertificate && cert.getBasicConstraints() != -1)
						trustedRootCA = true;


					// Check if the certificate contains the correct hostname
					String subjectDN = cert.getSubjectDN().getName();
					// The CN is the text after the first CN= up to the next comma or the end. For
					// example, CN=host1,O=Org gives host1.
					int beginIndex = subjectDN.indexOf("CN=") + 3;
					int endIndex = subjectDN.indexOf(',', beginIndex);
					if (endIndex == -1)
						endIndex = subjectDN.length();
					String commonName = subjectDN.substring(beginIndex, endIndex);
					Log.v(TAG, "Verifying hostname against CN: " + commonName);

					// A wildcard CN matches any host ending with the text after the asterisk,
					// ignoring case; for example, *.b.c matches a.b.c and also x.a.b.c. A match in
					// any certificate of the chain sets the flag.
					if (commonName.charAt(0) == '*' && Configuration.SERVER_HOST.toLowerCase().endsWith(commonName.substring(1).toLowerCase()))
						validHostname = true;
					else
					if (commonName.equalsIgnoreCase(Configuration.SERVER_HOST))
						validHostname = true;
				}
				
				// The certificate doesn't contain the correct hostname
				if (!validHostname)
					throw new CertificateException("Invalid Certificate Hostname!");
				
				// The certificate is not from a trusted root CA
				if (Configuration.requiresTrustedRootCertificate && !trustedRootCA)
					throw new CertificateException("Certificate is not from Trusted CA!");
			}
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				Log.v(TAG, "Checking if client is trusted...");
			}
	} };
}
