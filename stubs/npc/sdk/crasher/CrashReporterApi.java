// Stand-in: crash-reporting service; nothing is reported.
package npc.sdk.crasher;

import android.app.Activity;

/** Entry point of the crash reporter; init does nothing. */
public class CrashReporterApi {

	public static void init(Activity activity, String appid, String channel, String host, boolean debug, String[] deviceInfo) {
	}
}
