/*
 * Shared Robolectric setup for tests that start other apps. checkActivities makes startActivity
 * fail for intents that nothing resolves, and install registers a fake receiving activity so that
 * one given intent does resolve; both must run before the click under test.
 */
package web.android.mtpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

/** The host's part: the device refuses intents that no app takes, and has the apps a test names. */
final class Device {
	private Device() {
	}

	static void checkActivities() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	/** Tells the host's package manager of an app that takes the intent. */
	static void install(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.receiver";
		info.activityInfo.name = "Receiver";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
