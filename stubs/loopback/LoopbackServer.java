// Stand-in support: the loopback TCP server that the game server and platform server stand-ins
// are built on (127.0.0.1 only, one thread per connection).
package loopback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts connections on 127.0.0.1 and hands each one's streams to serve until the peer closes
 * or the server stops.
 */
public abstract class LoopbackServer {
    private final int requestedPort;
    private final String name;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();

    /**
     * port 0 takes any free port; see getPort() after start().
     */
    protected LoopbackServer(int port, String name) {
        this.requestedPort = port;
        this.name = name;
    }

    /**
     * Reads requests from in and writes replies to out until the stream ends.
     */
    protected abstract void serve(DataInputStream in, DataOutputStream out) throws Exception;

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
        }, name);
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

    /**
     * Starts the server and keeps it running until the process is killed.
     */
    public void runUntilKilled() throws Exception {
        start();
        System.out.println(name + " on 127.0.0.1:" + getPort());
        Thread.sleep(Long.MAX_VALUE);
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
                        try {
                            serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
                        } catch (Exception e) {
                            // peer closed or server stopped
                        } finally {
                            try {
                                s.close();
                            } catch (IOException e) {
                                // already closed
                            }
                        }
                    }
                }, name + "-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }
}
