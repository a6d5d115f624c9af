/*
 * Shared state of the app, read and written by the bridge and the screens. The portal address is
 * the system property portal.url, so runs and tests can point it at another server.
 */
package ir.talbetix.bam;

import java.net.HttpCookie;

public class AppState {

	public static String baseUrl = System.getProperty("portal.url",
			"https://portal.bank.example/portalserver");
	public static HttpCookie sessionCookie;
	public static String xsrfCookie;
	public static String modelPath;
	public static String publishDate;
	/**
	 * '0' while no scan result is waiting; set after scanResult when the scan screen returns.
	 */
	public static volatile char scanState = '0';
	public static volatile String scanResult = "";

	public static void resetScan() {
		scanState = '0';
		scanResult = "";
	}
}
