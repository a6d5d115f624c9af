package ir.talbetix.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactFeatureTest {

	/**
	 * Started only while null, so tests share one server; a test that stops it must set the field
	 * back to null so the next setUp starts a fresh one.
	 */
	static HttpsServer server;
	MainActivity activity;
	ContactFeature feature;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			// The port comes from the portal.url property via AppState.baseUrl; URL.getPort()
			// gives -1 when the URL names no port, which InetSocketAddress rejects, so runs must
			// give portal.url an explicit port.
			server = PortalServer.start(new URL(AppState.baseUrl).getPort());
		}
		activity = Robolectric.setupActivity(MainActivity.class);
		feature = (ContactFeature) shadowOf(activity.webView).getJavascriptInterface("ContactFeature");
	}

	/** Waits for the bridge's next reply, as "onSuccess {...}" or "onError {...}", and takes it. */
	String reply() throws InterruptedException {
		// Up to 100 rounds of 100 ms, about 10 s; idling the main looper lets work posted to it,
		// such as toasts and replies, run. With no reply by then, get(0) throws and the test
		// fails. clear() drops every log, so the next call sees only new replies.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Feature").isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String reply = ShadowLog.getLogsForTag("Feature").get(0).msg;
		ShadowLog.clear();
		return reply;
	}

	JSONObject success() throws Exception {
		String reply = reply();
		assertTrue(reply, reply.startsWith("onSuccess "));
		// "onSuccess " is 10 characters, so the JSON starts at index 10.
		return new JSONObject(reply.substring(10));
	}

	/** The text that the next started activity, a share chooser, sends. */
	String sharedText(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherJoinsBridgeAndLoadsMobilePage() {
		assertTrue(feature != null);
		assertEquals(AppState.baseUrl + "/mobile", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void loginWithRightPasswordRepliesCookiesAndOpensSignedInScreen() throws Exception {
		feature.loginWithUsernamePassword("demo", "demo1234");
		JSONObject json = success();
		assertTrue(json.getString("cookie").matches("X-Auth-Token=\\w+"));
		assertTrue(json.getString("xsrf").matches("\\w+"));
		// The web view's cookie store for the portal must hold both cookies, the session one
		// first, joined by "; ".
		assertEquals(json.getString("cookie") + "; XSRF-TOKEN=" + json.getString("xsrf"),
				CookieManager.getInstance().getCookie(AppState.baseUrl));
		assertEquals(AfterLoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginFailuresShowToastAndReplyError() throws Exception {
		feature.loginWithUsernamePassword("demo", "wrong");
		assertEquals("onError {\"error\":\"401\"}", reply());
		assertEquals("رمز عبور و یا نام کاربری شما اشتباه است", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		feature.loginWithUsernamePassword("", "demo1234");
		assertEquals("onError {\"error\":\"UserName Is Required\"}", reply());
		assertEquals("نام کاربری را وارد نمایید", ShadowToast.getTextOfLatestToast());

		feature.loginWithUsernamePassword("demo", "");
		assertEquals("onError {\"error\":\"Password Is Required\"}", reply());

		// The mobile page drops the connection after a good login; setUp restarts the portal.
		server.removeContext("/portalserver/mobile");
		server.createContext("/portalserver/mobile", exchange -> {
			throw new IOException("dropped");
		});
		feature.loginWithUsernamePassword("demo", "demo1234");
		assertEquals("onError {\"error\":\"401\"}", reply());
		assertNull(shadowOf(activity).getNextStartedActivity());
		server.stop(0);
		server = null;

		// With no active network, NetworkUtils reports false. Because the server is already
		// stopped, the expected NoNetworkAccess reply shows that the network check comes before
		// any request.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		feature.loginWithUsernamePassword("demo", "demo1234");
		assertEquals("onError {\"error\":\"NoNetworkAccess\"}", reply());
	}

	@Test
	public void aboutPageAndSessionRestore() throws Exception {
		feature.aboutPage();
		JSONObject about = success();
		assertEquals("1.0", about.getString("version"));
		assertEquals("2026-12-24", about.getString("publishDate"));

		feature.loginWithUsernamePassword("demo", "demo1234");
		JSONObject login = success();
		// The test expects the first "401" to restore the same cookies with reload true, a second
		// "401" to give reload false, and a non-numeric code to give "onError {}".
		feature.onReciveError("401");
		JSONObject restored = success();
		assertEquals(login.getString("xsrf"), restored.getString("xsrf"));
		assertEquals(login.getString("cookie"), restored.getString("cookie"));
		assertTrue(restored.getBoolean("reload"));
		feature.onReciveError("401");
		assertFalse(success().getBoolean("reload"));
		feature.onReciveError("abc");
		assertEquals("onError {}", reply());
	}

	/**
	 * The first %s is a JSON value for comment, either a quoted string or null; the second is the
	 * transaction channel.
	 */
	static final String TRANSACTION = "{\"comment\":%s,\"details\":{\"transactionName\":\"برداشت\","
			+ "\"jalaliTransactionDate\":\"1405/10/03\",\"id\":\"7\",\"transactionTime\":\"10:20\","
			+ "\"transactionAmountWithSign\":\"-1500000\",\"branchName\":\"مرکزی\",\"branchCode\":\"12\","
			+ "\"transactionTrace\":\"998877\",\"transactionChannel\":\"%s\","
			+ "\"transactionDest\":\"6037991234567890 مرکزی\"}}";

	@Test
	public void shareNewTransactionSharesReceiptText() {
		// With the ATM channel, the expected text includes a from-card line that takes the card
		// number before the space in transactionDest. The amount "-1500000" is shown without its
		// sign and with thousands separators, as 1,500,000.
		feature.shareNewTransaction(String.format(TRANSACTION, "\"خرید\"", "ATM"));
		String text = sharedText(activity);
		assertTrue(text, text.contains("نوع تراکنش : برداشت\nاز کارت : 6037991234567890\nمبلغ : 1,500,000 ریال\n"
				+ "تاریخ : 1405/10/03-10:20\nشعبه : مرکزی (12)\nشماره پیگیری : 998877\nتوضیحات : خرید\n"));

		// With the POS channel, the from-card line is left out, and a null comment leaves out the
		// comment line.
		feature.shareNewTransaction(String.format(TRANSACTION, "null", "POS"));
		text = sharedText(activity);
		assertTrue(text, text.contains("نوع تراکنش : برداشت\nمبلغ : 1,500,000 ریال\n"));
		assertFalse(text, text.contains("توضیحات"));
	}

	@Test
	public void shareCardToCardsSharesReceiptOrReportsError() {
		String body = "{\"amount\":\"2500000\",\"transferDate\":\"1405/10/03\",\"transferTime\":\"11:00\","
				+ "\"destinationMoneyTransfer\":{\"cardNumber\":\"6037990000000001\",\"accountNumber\":\"1\","
				+ "\"customerName\":\"علی\",\"branchName\":\"مرکزی\"},"
				+ "\"response\":{\"createDate\":\"1405/10/03\",\"traceNo\":\"4455\"},"
				+ "\"sourceCardModel\":{\"selected\":{\"cardNo\":\"6037-9911-2233-4455\"}}}";
		feature.shareCardToCards(body);
		// The dashed source card number is expected without its dashes.
		assertTrue(sharedText(activity).contains("مبلغ : 2,500,000 ریال\nاز کارت : 6037991122334455\n"
				+ "به کارت : 6037990000000001\nمتعلق به : علی\nبا شماره پیگیری : 4455\nدر تاریخ : 1405/10/03\n"));

		// Without traceNo, the bridge is expected to share nothing and pass the error to
		// reportError, which logs "Error in shareCardToCards".
		feature.shareCardToCards(body.replace("traceNo", "trace"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Error in shareCardToCards", ShadowLog.getLogsForTag("BmiApplication").get(0).msg);
	}

	/** Opens the screen that the bridge started and checks the receipt that it shows and shares. */
	void assertReceiptScreen(Class<? extends ReceiptsActivity> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity receipt = Robolectric.buildActivity(screen, intent).setup().get();
		// ReceiptsActivity flattens nested objects: the body
		// {"amount":1000,"response":{"traceNo":"42"}} gives "amount : 1000\n", then recurses into
		// response for "traceNo : 42\n".
		assertEquals("amount : 1000\ntraceNo : 42\n",
				((TextView) receipt.findViewById(R.id.receipt)).getText().toString());
		receipt.findViewById(R.id.share).performClick();
		assertEquals("amount : 1000\ntraceNo : 42\n", sharedText(receipt));
	}

	@Test
	public void receiptScreensShowAndShareReceipt() {
		String body = "{\"amount\":1000,\"response\":{\"traceNo\":\"42\"}}";
		feature.billPaymentInfoShare(body);
		// Bill payments open EbillHistoryActivity; transfers and card-to-card receipts open
		// ReceiptsActivity.
		assertReceiptScreen(EbillHistoryActivity.class);
		feature.transferShare(body);
		assertReceiptScreen(ReceiptsActivity.class);
		feature.c2CInfoShare(body);
		assertReceiptScreen(ReceiptsActivity.class);
	}

	@Test
	public void receiptScreensOpenNothingForEmptyOrUndefined() {
		for (String body : new String[] {"", "undefined"}) {
			feature.billPaymentInfoShare(body);
			feature.transferShare(body);
			feature.c2CInfoShare(body);
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	Intent scanResult(String contents) {
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The result goes back through MainActivity.onActivityResult, where IntentIntegrator reads
		// SCAN_RESULT and scanState becomes '1'.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
		return scan;
	}

	@Test
	public void barcodeScannerEbillRepliesBillAndPaymentIds() throws Exception {
		feature.barcodeScannerEbill();
		Intent scan = scanResult("12345678901230000045600012");
		Robolectric.buildActivity(AnyOrientationCaptureActivity.class, scan).setup();
		JSONObject json = success();
		// The 26 digits are expected to split into two halves of 13: "1234567890123" gives billId,
		// and "0000045600012" gives paymentId 45600012 once leading zeros drop. After the reply,
		// scanState is expected back at '0'.
		assertEquals(1234567890123L, json.getLong("billId"));
		assertEquals(45600012L, json.getLong("paymentId"));
		assertEquals('0', AppState.scanState);

		feature.barcodeScannerEbill();
		// A four-digit result is too short to split and is expected to give "onError {}".
		scanResult("1234");
		assertEquals("onError {}", reply());
		assertEquals('0', AppState.scanState);
	}
}
