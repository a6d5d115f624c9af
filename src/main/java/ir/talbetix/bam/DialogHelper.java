/*
 * Opens the system chooser for sending plain text, with the subject and body carried as
 * ACTION_SEND extras and the title shown on the chooser.
 */
package ir.talbetix.bam;

import android.content.Context;
import android.content.Intent;

public class DialogHelper {

	public static void shareText(Context context, String chooserTitle, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, chooserTitle));
	}
}
