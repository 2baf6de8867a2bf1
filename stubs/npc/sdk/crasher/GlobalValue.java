// Stand-in: settings holder of the crash reporter.
package npc.sdk.crasher;

/** Singleton holding the reporter's app key and channel. */
public class GlobalValue {

	private static final GlobalValue instance = new GlobalValue();

	public String appkey;
	public String channel;

	public static GlobalValue getInstance() {
		return instance;
	}
}
