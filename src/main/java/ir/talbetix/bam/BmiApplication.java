/*
 * Application object that keeps itself in a static field for code without a Context, copies the
 * manifest's publishDate meta-data into AppState at start, and logs the errors it is given.
 */
package ir.talbetix.bam;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

public class BmiApplication extends Application {

	private static BmiApplication instance;

	public static BmiApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity is created, so getInstance() is non-null
		// from then on.
		instance = this;
		// The publish date is kept beside the version in the manifest.
		try {
			AppState.publishDate = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("publishDate");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void reportError(Throwable error, String where) {
		Log.e("BmiApplication", "Error in " + where, error);
	}
}
