package platform.network;

import android.app.Activity;

import com.brilaren.client.ConnectConfig;
import com.brilaren.client.ISocketEventListener;
import com.brilaren.client.TcpSocketClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import platform.Platform;

/**
 * The platform server link over TcpSocketClient. A frame is [int32 BE id][int32 BE body length]
 * [body], and the body is UTF-8 JSON:
 * <ul>
 * <li>hand-shake, id 1000: {"appid","agent","channel","nativeAgent","nativeChannel"}, reply
 * {"code":200} or {"code":-21}; sent again after every reconnect;</li>
 * <li>request, id 2000 (server list), 2001 (server page list), 3000 (pre-order) or 3001 (third
 * order): {"args":[strings]}; reply with the same id {"code":200,"value":...}, where value is the
 * order id string for 3000/3001 and an object {key:[strings]} for 2000/2001.</li>
 * </ul>
 * Callback codes: 200 OK, -20 no reply in time, -21 version refused, FAIL (-1) not connected, link
 * lost, stopped or bad reply; any other code the server sends is passed on. Every callback fires
 * exactly once, on the pump or socket thread.
 */
public class MessageManager implements ISocketEventListener {
    public static final int HANDSHAKE = 1000;
    public static final int OK = 200;
    public static final int TIMEOUT = -20;
    public static final int FAIL = -1;

    private static MessageManager instance;

    private volatile TcpSocketClient client;
    private volatile Thread pump;
    private volatile boolean connected;
    private Object[] config;
    private final List<Pending> pending = new ArrayList<>();
    private final Map<String, Object[]> serverLists = new HashMap<>();
    private final Map<String, Object[]> serverPageLists = new HashMap<>();

    private static class Pending {
        final int type;
        final long deadline;
        final MessageCallback callback;

        Pending(int type, long timeout, MessageCallback callback) {
            this.type = type;
            this.deadline = System.currentTimeMillis() + timeout;
            this.callback = callback;
        }
    }

    private MessageManager() {
    }

    public static synchronized MessageManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * o = {host, port, appid, agent, channel, nativeAgent, nativeChannel}. Replaces any earlier
     * link. The callback gets the hand-shake reply code, or FAIL when the first connect fails or
     * the port is not a number.
     */
    public void initializeSocket(Activity activity, Object[] o, MessageCallback callback) {
        stop();
        ConnectConfig c;
        synchronized (this) {
            try {
                c = new ConnectConfig(String.valueOf(o[0]), Integer.parseInt(String.valueOf(o[1]).trim()));
            } catch (RuntimeException e) {
                callback.operate(HANDSHAKE, FAIL, null);
                return;
            }
            config = o.clone();
        }
        addPending(new Pending(HANDSHAKE, c.getOverTime() + GlobalConfig.replyTimeout, callback));
        start(c);
    }

    /**
     * Stops, then connects again with the stored config and the current Platform Appid. Does
     * nothing before initializeSocket.
     */
    public void restartSocket() {
        ConnectConfig c;
        synchronized (this) {
            if (config == null) {
                return;
            }
            config[2] = Platform._this.Appid;
            c = new ConnectConfig(String.valueOf(config[0]), Integer.parseInt(String.valueOf(config[1]).trim()));
        }
        stop();
        start(c);
    }

    /**
     * Sends a request of the given type with args as strings. Fails at once when not connected.
     */
    public void waitMessage(int type, Object[] args, MessageCallback callback) {
        TcpSocketClient c = client;
        if (c == null || !connected) {
            callback.operate(type, FAIL, null);
            return;
        }
        JSONArray a = new JSONArray();
        if (args != null) {
            for (Object x : args) {
                a.put(String.valueOf(x));
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("args", a);
        } catch (Exception e) {
            // put only throws for a null key.
        }
        addPending(new Pending(type, GlobalConfig.replyTimeout, callback));
        c.send(frame(type, body));
    }

    /**
     * The list stored under key by the last 2000 replies, as String elements; null if none.
     */
    public Object[] getServerList(String key) {
        synchronized (serverLists) {
            return serverLists.get(key);
        }
    }

    /**
     * The list stored under key by the last 2001 replies, as String elements; null if none.
     */
    public Object[] getServerPageList(String key) {
        synchronized (serverPageLists) {
            return serverPageLists.get(key);
        }
    }

    /**
     * Closes the link and fails whatever is still waiting. The config is kept for restartSocket.
     * Blocks until the socket thread ends, at most the connect timeout.
     */
    public void stop() {
        TcpSocketClient c;
        synchronized (this) {
            c = client;
            client = null;
            pump = null;
            connected = false;
        }
        if (c != null) {
            c.stop();
        }
        failAll();
    }

    @Override
    public void onEvents(ConnectState state) {
        if (state == ConnectState.CONNECT_CONNECTED) {
            connected = true;
            sendHandshake();
        } else {
            connected = false;
            failAll();
        }
    }

    private synchronized void start(ConnectConfig c) {
        final TcpSocketClient tc = new TcpSocketClient(c, this);
        client = tc;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                pumpLoop(tc);
            }
        }, "MessagePump");
        t.setDaemon(true);
        pump = t;
        tc.start();
        t.start();
    }

    private void pumpLoop(TcpSocketClient tc) {
        while (pump == Thread.currentThread()) {
            byte[] buf = tc.receive();
            if (buf.length == 0) {
                fireTimeouts();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // The client queues the frame as read: id at [0..3], length at [4..7], then the body.
            int id = ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
            dispatch(id, new String(buf, 8, buf.length - 8, StandardCharsets.UTF_8));
        }
    }

    private void dispatch(int type, String body) {
        int code;
        Object value = null;
        try {
            JSONObject json = new JSONObject(body);
            code = json.getInt("code");
            if (code == OK && (type == 2000 || type == 2001)) {
                JSONObject lists = json.getJSONObject("value");
                Map<String, Object[]> cache = type == 2000 ? serverLists : serverPageLists;
                synchronized (cache) {
                    Iterator<String> keys = lists.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray a = lists.getJSONArray(key);
                        Object[] list = new Object[a.length()];
                        for (int i = 0; i < list.length; i++) {
                            list[i] = a.getString(i);
                        }
                        cache.put(key, list);
                    }
                }
                value = lists;
            } else if (code == OK && (type == 3000 || type == 3001)) {
                value = json.getString("value");
            }
        } catch (Exception e) {
            code = FAIL;
        }
        Pending p = null;
        synchronized (pending) {
            for (Pending x : pending) {
                if (x.type == type) {
                    p = x;
                    break;
                }
            }
            pending.remove(p);
        }
        if (p != null) {
            p.callback.operate(type, code, value);
        }
    }

    private void sendHandshake() {
        JSONObject body = new JSONObject();
        synchronized (this) {
            try {
                body.put("appid", String.valueOf(config[2]));
                body.put("agent", String.valueOf(config[3]));
                body.put("channel", String.valueOf(config[4]));
                body.put("nativeAgent", String.valueOf(config[5]));
                body.put("nativeChannel", String.valueOf(config[6]));
            } catch (Exception e) {
                // put only throws for a null key.
            }
        }
        TcpSocketClient c = client;
        if (c != null) {
            c.send(frame(HANDSHAKE, body));
        }
    }

    private static byte[] frame(int id, JSONObject body) {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[8 + b.length];
        putInt(f, 0, id);
        putInt(f, 4, b.length);
        System.arraycopy(b, 0, f, 8, b.length);
        return f;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private void addPending(Pending p) {
        synchronized (pending) {
            pending.add(p);
        }
    }

    private void fireTimeouts() {
        long now = System.currentTimeMillis();
        List<Pending> due = new ArrayList<>();
        synchronized (pending) {
            for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
                Pending p = it.next();
                if (p.deadline <= now) {
                    due.add(p);
                    it.remove();
                }
            }
        }
        for (Pending p : due) {
            p.callback.operate(p.type, TIMEOUT, null);
        }
    }

    private void failAll() {
        List<Pending> all;
        synchronized (pending) {
            all = new ArrayList<>(pending);
            pending.clear();
        }
        for (Pending p : all) {
            p.callback.operate(p.type, FAIL, null);
        }
    }
}
