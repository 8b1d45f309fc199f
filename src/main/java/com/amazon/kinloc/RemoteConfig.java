/*
 * Fetches a Java properties file over HTTPS once, in the constructor, and then answers key lookups
 * from that in-memory copy. The constructor first parses the URL, then calls getConfigFromServer,
 * which connects through a TLS socket factory whose DefaultTrustManager hands every certificate
 * check to the platform's default X509 trust manager. Certificate, key-management, key-store and
 * algorithm errors are logged and swallowed, leaving the properties empty. Other exceptions,
 * including I/O errors, reach the caller.
 */
package com.amazon.kinloc;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RemoteConfig {
	/**
	 * Filled only during construction; later calls read it and never change it.
	 */
	private final Properties _properties = new Properties();
	private final URL _configLocation;

	public RemoteConfig(String url) throws Exception {
		try {
			_configLocation = new URL(url);
		} catch (MalformedURLException ex) {
			Logger.getLogger(RemoteConfig.class.getName()).log(Level.SEVERE,
					null, ex);
			// The MalformedURLException is logged but not chained, so callers see only this
			// message.
			throw new RuntimeException("Bad remote configuration url " + url);
		}
		getConfigFromServer();
	}

	public String getValue(String key) {
		// Returns null when the key is absent.
		return _properties.getProperty(key);
	}

	public List<String> getListValue(String key) {
		// For "{a,b,c}" the braces are stripped and the rest is split on commas, giving [a, b, c].
		// Spaces are not trimmed, so "{a, b}" gives "a" and " b", and "{}" gives a single empty
		// string.
		String valueAsString = _properties.getProperty(key);
		if ((valueAsString.charAt(0) != '{') || 
			(valueAsString.charAt(valueAsString.length() - 1) != '}'))
			throw new RuntimeException("Bad Brackets, unable to parse the values from "+ valueAsString);
		
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove elements.
		return Arrays.asList(valueAsString.substring(1,valueAsString.length()-1).split(","));
	}

	private void getConfigFromServer() throws Exception {
		try {
			SSLSocketFactory factory = getSSLFactory();
			// The cast requires an https URL; any other scheme yields a different connection type,
			// and the ClassCastException propagates out of the constructor.
			HttpsURLConnection urlConnection = (HttpsURLConnection) _configLocation.openConnection();
			// With caching off, each RemoteConfig fetches fresh content from the server.
			urlConnection.setUseCaches(false);
			// The factory applies to this connection only, not to HttpsURLConnection globally.
			urlConnection.setSSLSocketFactory(factory);
			_properties.load(urlConnection.getInputStream());
		} catch (CertificateException ex) {
			Logger.getLogger(RemoteConfig.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (KeyManagementException ex) {
			Logger.getLogger(RemoteConfig.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (KeyStoreException ex) {
			Logger.getLogger(RemoteConfig.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(RemoteConfig.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	private static SSLSocketFactory getSSLFactory() throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		TrustManager[] trustManagers = new TrustManager[] { new DefaultTrustManager() };
		// Null key managers mean no client certificate is offered; a null SecureRandom selects the
		// default source.
		sslContext.init(null, trustManagers, null);
		return sslContext.getSocketFactory();
	}

	/**
	 * Trust manager that delegates certificate checks to the platform's
	 * default X509 trust manager.
	 */
	public static class DefaultTrustManager implements X509TrustManager {
		private final X509TrustManager defaultTrustManager;

		public DefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			// The first X509TrustManager the factory returns is used.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
					break;
				}
			}
			if (found == null)
				throw new KeyStoreException("No default X509TrustManager available");
			defaultTrustManager = found;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			defaultTrustManager.checkServerTrusted(chain, authType);
		}
	}
}
