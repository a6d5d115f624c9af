/*
 * The app's start on this machine, run by the README's start command: the portal stand-in at
 * portal.url and the launcher under Robolectric. It prints the page that the launcher loaded,
 * then makes the page's calls of the bridge, about and login, and prints the replies.
 */
package ir.talbetix.bam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {

	@Test
	public void start() throws Exception {
		PortalServer.start(new URL(AppState.baseUrl).getPort());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		String page = shadowOf(activity.webView).getLastLoadedUrl();
		System.out.println("Loaded " + page + ":\n"
				+ new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8));
		ContactFeature feature = (ContactFeature) shadowOf(activity.webView)
				.getJavascriptInterface("ContactFeature");
		feature.aboutPage();
		feature.loginWithUsernamePassword(System.getProperty("user", "demo"),
				System.getProperty("password", "demo1234"));
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Feature").size() < 2; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (ShadowLog.LogItem reply : ShadowLog.getLogsForTag("Feature")) {
			System.out.println("Bridge reply: " + reply.msg);
		}
		System.out.println("Opened: " + shadowOf(activity).getNextStartedActivity());
	}
}
