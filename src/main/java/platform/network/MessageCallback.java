package platform.network;

/**
 * Answer to a MessageManager request, called exactly once on any thread. code is 200 for OK,
 * -20 for a timeout, -21 for a refused version (hand-shake only); anything else is a failure.
 */
public interface MessageCallback {
    void operate(int type, int code, Object value);
}
