/*
 * Shows the receipt that the page sent as JSON in the "data" extra, one "key : value" line for
 * each field, nested objects' fields included, and shares that text.
 */
package ir.talbetix.bam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class ReceiptsActivity extends Activity {

	final StringBuilder receipt = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipts);
		try {
			appendFields(new JSONObject(getIntent().getStringExtra("data")));
		} catch (JSONException e) {
			BmiApplication.getInstance().reportError(e, "ReceiptsActivity");
		}
		((TextView) findViewById(R.id.receipt)).setText(receipt);
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogHelper.shareText(ReceiptsActivity.this, getString(R.string.choose),
						getTitle().toString(), receipt.toString());
			}
		});
	}

	void appendFields(JSONObject json) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			if (value instanceof JSONObject) {
				appendFields((JSONObject) value);
			} else {
				receipt.append(key).append(" : ").append(value).append("\n");
			}
		}
	}
}
