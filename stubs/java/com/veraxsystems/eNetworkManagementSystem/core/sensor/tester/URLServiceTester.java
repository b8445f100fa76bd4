/* Stand-in for the network management system host's API: only the members that the module and the example host call. */
package com.veraxsystems.eNetworkManagementSystem.core.sensor.tester;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class URLServiceTester {
	protected URLConnection connection;

	protected abstract void scenario() throws IOException;

	/* Opens the connection to the url (trusting a server's self-signed certificate) and runs the scenario. */
	public boolean simpleTest(String url) {
		try {
			connection = new URL(url).openConnection();
			if (connection instanceof HttpsURLConnection) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
			}
			scenario();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
