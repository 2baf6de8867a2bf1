// Stand-in: log switch of the crash reporter.
package npc.sdk.crasher;

/** Keeps the debug flag; nothing reads it. */
public class LogUtil {

	private static boolean debug;

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}
}
