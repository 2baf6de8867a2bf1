// Stand-in: the game server, not rebuilt; a loopback TCP server speaking
// engine6.game.socket.SocketClient's framing, each reply computed from the request it answers.
package gameserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import loopback.LoopbackServer;

/**
 * Frames both ways are [int32 BE opcode][int32 BE argument][int32 BE body length][body]. A frame
 * with argument 0 is the client's ping: it gets a heartbeat (12 zero bytes) back. Any other frame
 * gets its own argument and body back under the connection's next sequence number (1, 2, ...) as
 * opcode.
 */
public class GameServer extends LoopbackServer {

    /**
     * port 0 takes any free port; see getPort() after start().
     */
    public GameServer(int port) {
        super(port, "GameServer");
    }

    @Override
    protected void serve(DataInputStream in, DataOutputStream out) throws IOException {
        int seq = 0;
        for (;;) {
            in.readInt();
            int argument = in.readInt();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (argument == 0) {
                out.write(new byte[12]);
            } else {
                out.writeInt(++seq);
                out.writeInt(argument);
                out.writeInt(body.length);
                out.write(body);
            }
            out.flush();
        }
    }

    /**
     * Runs on the port given as args[0] (default 0) until killed.
     */
    public static void main(String[] args) throws Exception {
        new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).runUntilKilled();
    }
}
