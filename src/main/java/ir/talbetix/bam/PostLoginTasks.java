/*
 * Work done after a successful login: the session and XSRF cookies are handed to the web view's
 * cookie store for the portal, so the signed-in page carries them.
 */
package ir.talbetix.bam;

import android.webkit.CookieManager;

import org.json.JSONException;

public class PostLoginTasks {

	CookieManager cookieManager;

	void prepare() {
		cookieManager = CookieManager.getInstance();
	}

	void run() throws JSONException {
		cookieManager.setCookie(AppState.baseUrl, AppState.sessionCookie.getValue());
		cookieManager.setCookie(AppState.baseUrl, AppState.xsrfCookie);
	}
}
