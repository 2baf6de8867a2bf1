package platform.network;

/**
 * Process-wide channel settings and platform socket timeouts. Platform fills the channel fields
 * before the channel SDK and MessageManager start.
 */
public class GlobalConfig {
    public static String nativeAgent;
    public static String nativeChannel;
    public static String agent;
    public static String channel;
    /**
     * True routes Pay to DoOffcialPay, which has no body, so it stays false.
     */
    public static boolean enableNpcPay = false;
    /**
     * Milliseconds MessageManager waits for a reply before answering -20.
     */
    public static int replyTimeout = 10000;

    /**
     * Resets the channel settings for a new Platform; the timeouts are kept.
     */
    public static void init() {
        nativeAgent = null;
        nativeChannel = null;
        agent = null;
        channel = null;
        enableNpcPay = false;
    }
}
