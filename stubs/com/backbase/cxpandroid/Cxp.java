/*
 * Stand-in for the hybrid-app SDK's Cxp entry point, which is not served: it keeps the session
 * cookie that the app hands it and answers whether that session is valid.
 */
package com.backbase.cxpandroid;

import java.net.HttpCookie;

public class Cxp {

	private static final Cxp instance = new Cxp();
	private HttpCookie sessionCookie;

	public static Cxp getInstance() {
		return instance;
	}

	public void addSessionCookie(HttpCookie cookie) {
		sessionCookie = cookie;
	}

	public boolean isSessionValid() {
		return sessionCookie != null && !sessionCookie.hasExpired();
	}
}
