/*
 * The launcher: a web view showing the portal's mobile page, with ContactFeature joined as its
 * JavaScript interface. It also takes the result of the barcode scan that the bridge starts.
 */
package ir.talbetix.bam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class MainActivity extends Activity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ContactFeature(this), "ContactFeature");
		setContentView(webView);
		webView.loadUrl(AppState.baseUrl + "/mobile");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			// A cancelled scan has no contents and is handed on as an empty result.
			AppState.scanResult = result.getContents() == null ? "" : result.getContents();
			AppState.scanState = '1';
		}
	}
}
