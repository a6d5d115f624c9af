/*
 * Stand-in for the scan library's intent integrator under its shrunk name: each call is handed
 * on to the served zxing-android-embedded IntentIntegrator.
 */
package com.google.c.e.a;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collection;

public class a {

	public static final Collection<String> b = IntentIntegrator.ONE_D_CODE_TYPES;
	private final IntentIntegrator integrator;

	public a(Activity activity) {
		integrator = new IntentIntegrator(activity);
	}

	public void a(Class<?> captureActivity) {
		integrator.setCaptureActivity(captureActivity);
	}

	public void a(Collection<String> formats) {
		integrator.setDesiredBarcodeFormats(formats);
	}

	public void a(String prompt) {
		integrator.setPrompt(prompt);
	}

	public void a(boolean locked) {
		integrator.setOrientationLocked(locked);
	}

	public void b(boolean enabled) {
		integrator.setBeepEnabled(enabled);
	}

	public void c() {
		integrator.initiateScan();
	}
}
