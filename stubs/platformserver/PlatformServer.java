// Stand-in: the game's platform server, not rebuilt. A loopback TCP server speaking
// platform.network.MessageManager's framing, answering only from the data it is given.
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loopback.LoopbackServer;

/**
 * Frames are [int32 BE id][int32 BE body length][body] with a UTF-8 JSON body; id 0 with length 0
 * is a heartbeat and is ignored. Hand-shake 1000 gets {"code":200}, or {"code":-21} for the
 * refused appid. 2000/2001 get {"code":200,"value":{key:[strings]}} from the lists given: only
 * the entry named by args[0] when there is one, else all of them. 3000/3001 get
 * {"code":200,"value":"&lt;n&gt;"} with a new order number. Other ids get {"code":400}. The silent
 * type gets no answer.
 */
public class PlatformServer extends LoopbackServer {
    private Map<String, List<String>> serverLists = new HashMap<>();
    private Map<String, List<String>> serverPageLists = new HashMap<>();
    private volatile String refusedAppid;
    private volatile int silentType;
    private volatile JSONObject lastHandshake;
    private long nextOrder = 1;

    /**
     * port 0 takes any free port; see getPort() after start().
     */
    public PlatformServer(int port) {
        super(port, "PlatformServer");
    }

    /**
     * Lists answered to 2000.
     */
    public synchronized void setServerLists(Map<String, List<String>> lists) {
        serverLists = new HashMap<>(lists);
    }

    /**
     * Lists answered to 2001.
     */
    public synchronized void setServerPageLists(Map<String, List<String>> lists) {
        serverPageLists = new HashMap<>(lists);
    }

    /**
     * A hand-shake with this appid is answered -21; null refuses none.
     */
    public void setRefusedAppid(String appid) {
        refusedAppid = appid;
    }

    /**
     * Requests of this type get no answer; 0 answers all.
     */
    public void setSilentType(int type) {
        silentType = type;
    }

    /**
     * The body of the last hand-shake received, or null.
     */
    public JSONObject getLastHandshake() {
        return lastHandshake;
    }

    @Override
    protected void serve(DataInputStream in, DataOutputStream out) throws Exception {
        for (;;) {
            int id = in.readInt();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (id == 0 || id == silentType) {
                continue;
            }
            JSONObject reply = answer(id, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
            out.writeInt(id);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }
    }

    private synchronized JSONObject answer(int id, JSONObject req) throws Exception {
        JSONObject reply = new JSONObject();
        if (id == 1000) {
            lastHandshake = req;
            reply.put("code", req.optString("appid").equals(refusedAppid) ? -21 : 200);
        } else if (id == 2000 || id == 2001) {
            Map<String, List<String>> lists = id == 2000 ? serverLists : serverPageLists;
            JSONArray args = req.optJSONArray("args");
            String key = args != null && args.length() > 0 ? args.optString(0) : null;
            JSONObject value = new JSONObject();
            for (Map.Entry<String, List<String>> e : lists.entrySet()) {
                if (key == null || !lists.containsKey(key) || e.getKey().equals(key)) {
                    value.put(e.getKey(), new JSONArray(e.getValue()));
                }
            }
            reply.put("code", 200);
            reply.put("value", value);
        } else if (id == 3000 || id == 3001) {
            reply.put("code", 200);
            reply.put("value", String.valueOf(nextOrder++));
        } else {
            reply.put("code", 400);
        }
        return reply;
    }

    /**
     * Runs on the port given as args[0] (default 0) until killed. Each later argument is a list:
     * "list:KEY=a,b" is answered to 2000, "page:KEY=a,b" to 2001.
     */
    public static void main(String[] args) throws Exception {
        PlatformServer server = new PlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Map<String, List<String>> lists = new HashMap<>();
        Map<String, List<String>> pageLists = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] list = args[i].substring(5).split("=", 2);
            (args[i].startsWith("page:") ? pageLists : lists).put(list[0], Arrays.asList(list[1].split(",")));
        }
        server.setServerLists(lists);
        server.setServerPageLists(pageLists);
        server.runUntilKilled();
    }
}
