/*
 * Stand-in for the hybrid-app SDK's certificate manager, which is not served: it gives the
 * platform's default socket factory, so the javax.net.ssl trust store setting applies.
 */
package com.backbase.cxpandroid.core.security.certificates;

import android.content.Context;

import javax.net.ssl.SSLSocketFactory;

public class CxpCertificateManager {

	public CxpCertificateManager(Context context) {
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}
}
