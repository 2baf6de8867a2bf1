// Stand-in: the game server, not rebuilt; a loopback TCP server speaking
// engine6.game.socket.SocketClient's framing, each reply computed from the request it answers.
package gameserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Frames both ways are [int32 BE opcode][int32 BE argument][int32 BE body length][body]. A frame
 * with argument 0 is the client's ping: it gets a heartbeat (12 zero bytes) back. Any other frame
 * gets its own argument and body back under the connection's next sequence number (1, 2, ...) as
 * opcode.
 */
public class GameServer {
    private final int requestedPort;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();

    /**
     * port 0 takes any free port; see getPort() after start().
     */
    public GameServer(int port) {
        this.requestedPort = port;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "GameServer");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Closes the listening socket and every connection.
     */
    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            clients.clear();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                }, "GameServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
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
        } catch (IOException e) {
            // peer closed or server stopped
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Runs on the port given as args[0] (default 0) until killed.
     */
    public static void main(String[] args) throws Exception {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println("game server on 127.0.0.1:" + s.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
