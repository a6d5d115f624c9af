/*
 * Bridges a hybrid web page to native banking features: each method tagged for both JavaScript
 * bridges is called from the page, and most report back through onSuccess or onError with a JSON
 * object. Login is the main path: loginWithUsernamePassword validates input, then LoginTask runs
 * login, loadMobilePage and the post-login tasks off the main thread, and reports on the main
 * thread. Session state moves through the shared AppState fields and the statusCode and
 * setCookieHeader fields, so login must run before loadMobilePage. Other methods format receipts
 * for sharing, open receipt screens, or poll for a barcode scan result.
 */
package ir.talbetix.bam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.backbase.cxpandroid.Cxp;
import com.backbase.cxpandroid.core.security.certificates.CxpCertificateManager;
import com.backbase.cxpandroid.features.Feature;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.internal.XWalkCookieManager;

public class ContactFeature extends Feature {

	/**
	 * Written by login and then overwritten by loadMobilePage, so onPostExecute sees the mobile
	 * page's status; reset to 0 after a successful login or a failed step.
	 */
	int statusCode = 0;
	/**
	 * Kept across calls, so a login response without any Set-Cookie header reuses the previous
	 * login's value.
	 */
	String setCookieHeader = "";
	/**
	 * Set on the first error callback and not cleared anywhere in this class, so only the first
	 * reply asks the page to reload.
	 */
	boolean reloadPending = false;
	Context context;
	/**
	 * Replaced on each scan request after the earlier timer is cancelled.
	 */
	Timer timer;

	public ContactFeature(Context context) {
		this.context = context;
	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void onReciveError(String msg) {

		// A message that is not a plain integer makes valueOf throw, and the catch below replies
		// with an error.
		try {
			JSONObject json = new JSONObject();
			Integer status = Integer.valueOf(msg);
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// On API levels below 19, the session is restored by clearing the cookie manager
				// and setting the stored cookie value; newer levels hand the cookie to the Cxp
				// instance instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					XWalkCookieManager webCookies = new XWalkCookieManager();
					webCookies.removeAllCookie();
					webCookies.setCookie("https://portal.bank.example",
							AppState.sessionCookie.getValue());
				} else {
					Cxp.getInstance().addSessionCookie(AppState.sessionCookie);
				}
			} else if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {

			}

			// The stored XSRF value has the form "XSRF-TOKEN=abc", so the prefix is removed and
			// the page gets "abc".
			json.put("xsrf", AppState.xsrfCookie.replace("XSRF-TOKEN=", "").trim());
			json.put("cookie", AppState.sessionCookie.getValue());

			// The first call returns reload true and later calls return false.
			if (!reloadPending) {
				json.put("reload", true);
				reloadPending = true;
			} else {
				json.put("reload", false);
			}

			onSuccess(context, json);

		} catch (Exception e) {
			onError(context, new JSONObject());
		}

	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void aboutPage() {
		JSONObject json = new JSONObject();

		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup failed, pInfo is still null here, and the call throws.
		String versionName = pInfo.versionName;
		try {
			json.put("version", versionName);
			json.put("publishDate", AppState.publishDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		onSuccess(context, json);
	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void shareNewTransaction(String body) {
		try {
			// Any key missing from the JSON makes getString throw; the catch drops the whole share
			// and passes the failure to the application's error reporter.
			if (!body.isEmpty()) {
				JSONObject jsonObject = new JSONObject(body);
				String comment = jsonObject.getString("comment");
				JSONObject details = jsonObject.getJSONObject("details");
				String transactionName = details.getString("transactionName");
				String jalaliTransactionDate = details.getString("jalaliTransactionDate");
				String id = details.getString("id");
				String transactionTime = details.getString("transactionTime");
				String transactionAmountWithSign = details.getString("transactionAmountWithSign");
				String branchName = details.getString("branchName");
				String branchCode = details.getString("branchCode");
				String transactionTrace = details.getString("transactionTrace");
				String transactionChannel = details.getString("transactionChannel");
				String transactionDest = details.getString("transactionDest");

				StringBuilder shareBody = new StringBuilder();
				shareBody.append("جزئیات تراکنش");
				shareBody.append("\n");
				shareBody.append("\n");
				shareBody.append("نوع تراکنش : ");
				shareBody.append(transactionName);
				shareBody.append("\n");
				// Only the ATM channel adds a card line; other channels skip straight to the
				// amount.
				switch (transactionChannel.toLowerCase()) {
					case "atm": {
						// The card number is whichever of the two parts has at least 16 characters
						String[] segments = transactionDest.split(" ");
						String card = null;
						// The destination must split into exactly two space-separated parts. For
						// "6037991234567890 Branch", the first part has 16 characters and is used;
						// otherwise the second part is taken without checking its length.
						if (segments.length == 2) {
							if (segments[0].length() >= 16) {
								card = segments[0];
							} else {
								card = segments[1];
							}
						}
						if (card != null) {
							shareBody.append("از کارت : ");
							shareBody.append(card);
							shareBody.append("\n");
						}
						break;
					}
				}

				shareBody.append("مبلغ : ");
				// The sign is dropped and the digits are grouped in the default locale, so
				// "-1500000" becomes "1,500,000" before the currency word is added.
				String shareAmount = String.format("%,d", Math.abs(Long.parseLong(transactionAmountWithSign))) + " ریال";
				shareBody.append(shareAmount);
				shareBody.append("\n");

				shareBody.append("تاریخ : ");
				shareBody.append(jalaliTransactionDate + "-" + transactionTime);
				shareBody.append("\n");

				shareBody.append("شعبه : ");
				shareBody.append(branchName + " (" + branchCode + ")");
				shareBody.append("\n");

				shareBody.append("شماره پیگیری : ");
				shareBody.append(transactionTrace);
				shareBody.append("\n");

				if (comment != null && !comment.equals("null")) {
					shareBody.append("توضیحات : ");
					shareBody.append(comment);
					shareBody.append("\n");
				}
				// The app name and portal address close every shared receipt.
				shareBody.append("\n").append("همراه بانک نمونه").append("\n").append("https://portal.bank.example");

				DialogHelper.shareText(context, "انتخاب کنید", "جزئیات تراکنش", shareBody.toString());
			}
		} catch (Exception e) {
			BmiApplication.getInstance().reportError(e, "shareNewTransaction");
		}

	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void billPaymentInfoShare(String body) {
		try {
			// The raw JSON body is passed unchanged as the "data" extra; the receipt screen does
			// the parsing. The page's "undefined" text is treated like an empty body.
			if (!body.isEmpty() && !body.equals("undefined")) {
				Intent intent = new Intent(context, EbillHistoryActivity.class);
				intent.putExtra("data", body);
				context.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void c2CInfoShare(String body) {
		try {
			if (!body.isEmpty() && !body.equals("undefined")) {
				Intent intent = new Intent(context, ReceiptsActivity.class);
				intent.putExtra("data", body);
				context.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void transferShare(String body) {
		try {
			if (!body.isEmpty() && !body.equals("undefined")) {
				Intent intent = new Intent(context, ReceiptsActivity.class);
				intent.putExtra("data", body);
				context.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void barcodeScannerEbill() {
		// The context is cast to Activity, so this fails if the feature was built with a
		// non-activity context.
		IntentIntegrator integrator = new IntentIntegrator((Activity) context);
		integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		integrator.setPrompt("بارکد قبض را در کادر تعیین شده قرار دهید");
		integrator.setOrientationLocked(false);
		integrator.setBeepEnabled(false);
		integrator.initiateScan();
		// The scan screen runs separately, so the result is read back from AppState by polling
		// instead of being returned.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();

		// Polls every second for the scan result and reports bill and payment ids
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					// Any scan state other than '0' means a result is waiting in
					// AppState.scanResult.
					if (AppState.scanState != '0') {
						String barcode = AppState.scanResult;
						// A 26-character code is split into two 13-digit halves. For example,
						// "12345678901230000045600012" gives billId 1234567890123 and paymentId
						// 0000045600012 parsed as 45600012.
						if (barcode.length() == 26) {
							try {
								JSONObject json = new JSONObject();
								String billString = barcode.substring(0, 13);
								String payString = barcode.substring(13, 26);

								json.put("billId", Long.valueOf(billString));
								json.put("paymentId", Long.valueOf(payString));

								onSuccess(context, json);

								timer.cancel();
								AppState.resetScan();
							} catch (Exception e) {
								e.printStackTrace();
								onError(context, new JSONObject());
								timer.cancel();
								AppState.resetScan();
							}
						} else {
							JSONObject json = new JSONObject();
							onError(context, json);
							timer.cancel();
							AppState.resetScan();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, 0, 1000);
	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void shareCardToCards(String body) {
		try {
			if (!body.isEmpty()) {
				JSONObject rootObject = new JSONObject(body);
				String amount = rootObject.getString("amount");
				String transferDate = rootObject.getString("transferDate");
				String transferTime = rootObject.getString("transferTime");

				JSONObject moneyTransfer = rootObject.getJSONObject("destinationMoneyTransfer");
				String cardNumber = moneyTransfer.getString("cardNumber");
				String accountNumber = moneyTransfer.getString("accountNumber");
				String customerName = moneyTransfer.getString("customerName");
				String branchName = moneyTransfer.getString("branchName");

				JSONObject response = rootObject.getJSONObject("response");
				String createDate = response.getString("createDate");
				String paymentRef = response.getString("traceNo");


				JSONObject sourceCardModel = rootObject.getJSONObject("sourceCardModel");
				JSONObject selected = sourceCardModel.getJSONObject("selected");
				String sourceCardNumber = selected.getString("cardNo");


				// The amount must be an integer string; grouping gives "2,500,000" for "2500000",
				// and dashes are removed from the source card number.
				String sAmount = String.format("%,d", Long.parseLong(amount));
				sourceCardNumber = sourceCardNumber.replace("-", "");

				String shareBody = "رسید کارت به کارت\n\nمبلغ : " + sAmount + " ریال" + "\nاز کارت : " + sourceCardNumber + "\nبه کارت : " + cardNumber + "\nمتعلق به : " + customerName + "\nبا شماره پیگیری : " + paymentRef + "\nدر تاریخ : " + transferDate + "\nبا موفقیت واریز گردید.\n\nهمراه بانک نمونه\nhttps://portal.bank.example";

				DialogHelper.shareText(context, "انتخاب کنید", "رسید کارت به کارت", shareBody);


			}
		} catch (Exception e) {
			// As in shareNewTransaction, parse failures are passed to the application's error
			// reporter.
			BmiApplication.getInstance().reportError(e, "shareCardToCards");
		}
	}

	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void loginWithUsernamePassword(String UserName, String password)
			throws JSONException {
		// Checks run in order: network, then user name, then password. Each failure shows a toast
		// and sends an "error" key, and only input that passes all three starts the background
		// task.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			Toast.makeText(context.getApplicationContext(),
					"ارتباط شما با اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
			JSONObject json = new JSONObject();
			json.put("error", "NoNetworkAccess");
			onError(context, json);
		} else if (UserName.length() == 0) {
			Toast.makeText(context.getApplicationContext(),
					"نام کاربری را وارد نمایید", Toast.LENGTH_SHORT).show();
			JSONObject json = new JSONObject();
			json.put("error", "UserName Is Required");
			onError(context, json);
		} else if (password.length() == 0) {
			Toast.makeText(context.getApplicationContext(),
					"رمز عبور را وارد نمایید.", Toast.LENGTH_SHORT).show();
			JSONObject json = new JSONObject();
			json.put("error", "Password Is Required");
			onError(context, json);
		} else {
			new LoginTask().execute(UserName, password);
		}
	}

	void login(String username, String password) throws IOException,
			KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {

		// Both fields are URL-encoded as UTF-8 form parameters for the login check endpoint.
		String urlParameters = "j_username="
				+ URLEncoder.encode(username, "UTF-8") + "&j_password=" + URLEncoder.encode(password, "UTF-8");
		URL url = new URL(AppState.baseUrl + "/j_spring_security_check");
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

		CxpCertificateManager certManager = new CxpCertificateManager(context);
		// The socket factory comes from the certificate manager, so this connection uses the same
		// certificate handling as the Cxp stack.
		urlConnection.setSSLSocketFactory(certManager.getSSLSocketFactory());

		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		// Redirects are not followed, so the Set-Cookie headers of the login response itself are
		// read before any redirect.
		urlConnection.setInstanceFollowRedirects(false);
		urlConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("Req-X-Auth-Token", "JWT_COOKIE");
		urlConnection.setRequestMethod("POST");
		urlConnection.setUseCaches(false);
		OutputStream out = urlConnection.getOutputStream();
		try {
			out.write(urlParameters.getBytes("UTF-8"));
			out.flush();
		} finally {
			out.close();
		}
		urlConnection.connect();

		statusCode = urlConnection.getResponseCode();
		StringBuilder result = new StringBuilder();
		Map<String, List<String>> map = urlConnection.getHeaderFields();
		Set<String> keys = map.keySet();
		// HttpURLConnection throws IOException here for error status codes, which skips the cookie
		// update and propagates to LoginTask.
		BufferedReader in = new BufferedReader(new InputStreamReader(
				urlConnection.getInputStream()));
		String inputLine;
		while ((inputLine = in.readLine()) != null)
			result.append(inputLine);

		// Prefer the X-Auth-Token cookie among the Set-Cookie values
		for (String key : keys) {
			// The header name match ignores case. Without an X-Auth-Token value, the field holds
			// the whole list text, for example "[a=1; Path=/, b=2]".
			if ("Set-Cookie".equalsIgnoreCase(key)) {
				List<String> values = map.get(key);
				setCookieHeader = values.toString();
				for (String s : values) {
					if (s.contains("X-Auth-Token")) {
						// Only the name=value part before the first ';' is kept, so
						// "X-Auth-Token=abc; HttpOnly" becomes "X-Auth-Token=abc".
						setCookieHeader = s.split(";")[0];
						break;
					}
				}

			}
		}

		// Brackets from the list text are replaced by spaces and then trimmed, so the cookie value
		// is the raw header string while its name is just "Set-Cookie".
		HttpCookie cook = new HttpCookie("Set-Cookie", setCookieHeader.replace('[', ' ').replace(']', ' ').trim());
		cook.setDomain("https://portal.bank.example");
		AppState.sessionCookie = cook;

		urlConnection.disconnect();


	}

	void loadMobilePage() throws IOException {
		URL url = new URL(AppState.baseUrl + "/mobile");
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		urlConnection.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
		urlConnection.setRequestProperty("Accept", "text/html");
		// The Cookie header reuses the value built by login, so this must run after login.
		urlConnection.setRequestProperty("Cookie", AppState.sessionCookie.getValue());

		urlConnection.setRequestProperty("x-csrf-token", "fetch");

		urlConnection.setRequestMethod("GET");
		urlConnection.setUseCaches(false);
		urlConnection.connect();

		statusCode = urlConnection.getResponseCode();

		Map<String, List<String>> map = urlConnection.getHeaderFields();
		Set<String> keys = map.keySet();
		for (String key : keys) {
			if ("Set-Cookie".equalsIgnoreCase(key)) {
				final List<String> cookie = map.get(key);
				// Only the first Set-Cookie value is kept as the XSRF cookie. If no Set-Cookie
				// header is present, the earlier value stays.
				AppState.xsrfCookie = cookie.get(0);
			}
		}


		urlConnection.disconnect();
	}

	/**
	 * Runs login, page load and post-login tasks in sequence on a background thread. Checked
	 * exceptions are printed and reset statusCode to 0, and onPostExecute still runs and decides
	 * the outcome from statusCode, so a failed step is reported as an error.
	 */
	public class LoginTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			try {
				// If login throws before setting statusCode, the value stays 0 from the last
				// reset, and the result is reported as an error.
				login(params[0], params[1]);
				loadMobilePage();
				PostLoginTasks postLoginTasks  = new PostLoginTasks();
				postLoginTasks.prepare();
				postLoginTasks.run();

			} catch (IOException e) {
				e.printStackTrace();
				statusCode = 0;
			} catch (JSONException e) {
				e.printStackTrace();
				statusCode = 0;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				statusCode = 0;
			} catch (KeyManagementException e) {
				e.printStackTrace();
				statusCode = 0;
			} catch (CertificateException e) {
				e.printStackTrace();
				statusCode = 0;
			} catch (KeyStoreException e) {
				e.printStackTrace();
				statusCode = 0;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// The cookie is handed to Cxp and the model path is switched even when the login
			// failed.
			Cxp.getInstance().addSessionCookie(AppState.sessionCookie);
			Cxp.getInstance().isSessionValid();

			AppState.modelPath = "backbase/static/conf/modelAfterLogin.json";

			JSONObject json = new JSONObject();
			// Any status other than 200, including server errors, is reported to the page as error
			// "401".
			if (statusCode == HttpURLConnection.HTTP_OK) {

				try {
					json.put("xsrf", AppState.xsrfCookie.replace("XSRF-TOKEN=", "").trim());
					json.put("cookie", AppState.sessionCookie.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onSuccess(context, json);
				// Resetting here keeps a later failed attempt from seeing this success code.
				statusCode = 0;
				Intent intent = new Intent(context, AfterLoginActivity.class);
				context.startActivity(intent);
			} else {
				Toast.makeText(context.getApplicationContext(),
						"رمز عبور و یا نام کاربری شما اشتباه است", Toast.LENGTH_LONG)
						.show();
				try {
					json.put("error", "401");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onError(context, json);

			}

		}
	}
}
