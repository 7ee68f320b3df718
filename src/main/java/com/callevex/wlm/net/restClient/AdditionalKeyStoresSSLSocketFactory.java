package com.callevex.wlm.net.restClient;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.utilities.Logging;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory that trusts the system's certificate authorities plus those of the app's
 * own store (raw/cacerts, BKS, password "changeit"). Host names are verified as HttpClient does
 * by default.
 */
final class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {

	private static final String CACERTS_TYPE = "bks";
	private static final String CACERTS_PASSWORD = "changeit";

	private AdditionalKeyStoresSSLSocketFactory(KeyStore truststore) throws Exception {
		super(truststore);
	}

	/**
	 * Never throws, since HttpConnection calls it while its class loads: if the trust store
	 * cannot be built, the default HTTPS factory is returned. An unreadable app store only leaves
	 * its authorities out.
	 */
	static SSLSocketFactory getAdditionalSocketFactory() {
		try {
			final KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
			truststore.load(null, null);
			int count = 0;

			// The system's default authorities
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
						truststore.setCertificateEntry("system" + count++, ca);
					}
				}
			}

			// The additional authorities of the app's own store
			try {
				final KeyStore cacerts = KeyStore.getInstance(CACERTS_TYPE);
				final InputStream in = WlmApplication.getR().openRawResource(R.raw.cacerts);
				try {
					cacerts.load(in, CACERTS_PASSWORD.toCharArray());
				} finally {
					in.close();
				}
				for (Enumeration<String> aliases = cacerts.aliases(); aliases.hasMoreElements();) {
					final String alias = aliases.nextElement();
					if (cacerts.isCertificateEntry(alias)) {
						truststore.setCertificateEntry("app" + count++, cacerts.getCertificate(alias));
					}
				}
			} catch (Exception e) {
				Logging.e("App trust store not loaded", e);
			}
			return new AdditionalKeyStoresSSLSocketFactory(truststore);
		} catch (Exception e) {
			Logging.printException(e);
			return SSLSocketFactory.getSocketFactory();
		}
	}
}
