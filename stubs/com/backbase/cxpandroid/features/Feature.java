/*
 * Stand-in for the hybrid-app SDK's Feature base class, which is not served: the replies meant
 * for the web page go to the log under the tag "Feature", where runs and tests read them.
 */
package com.backbase.cxpandroid.features;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Feature {

	public void onSuccess(Context context, JSONObject json) {
		Log.i("Feature", "onSuccess " + json);
	}

	public void onError(Context context, JSONObject json) {
		Log.i("Feature", "onError " + json);
	}
}
