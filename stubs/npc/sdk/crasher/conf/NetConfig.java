// Stand-in: host setting of the crash reporter; nothing is contacted.
package npc.sdk.crasher.conf;

/** Keeps the reporter's host. */
public class NetConfig {

	private static String protocol;

	public static void setProtocol(String host) {
		protocol = host;
	}
}
