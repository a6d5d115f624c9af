/*
 * Stand-in for the Crosswalk web view's cookie manager, which is not served: it hands each call
 * on to the platform's android.webkit.CookieManager.
 */
package org.xwalk.core.internal;

import android.webkit.CookieManager;

public class XWalkCookieManager {

	public void removeAllCookie() {
		CookieManager.getInstance().removeAllCookies(null);
	}

	public void setCookie(String url, String value) {
		CookieManager.getInstance().setCookie(url, value);
	}
}
