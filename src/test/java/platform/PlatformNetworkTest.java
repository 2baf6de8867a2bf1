/*
 * Drives Platform's socket actions, with the string arguments the scripts pass, against a loopback
 * PlatformServer that offers one server list. setUp starts the server on a free port, launches the
 * game activity and keeps its Platform. Each test calls act, which runs an action and polls the
 * resulting state. tearDown stops the message manager and the server, and restores the static
 * reply timeout. The last test bypasses Platform and feeds a raw frame to TcpSocketClient over a
 * plain ServerSocket.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilaren.client.ConnectConfig;
import com.brilaren.client.TcpSocketClient;
import com.zenravio.sankuo.GameActivity;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.network.GlobalConfig;
import platformserver.PlatformServer;
import testsupport.GameHarness;

/** Platform's socket actions, as the scripts call them, against the loopback platform server. */
@RunWith(RobolectricTestRunner.class)
public class PlatformNetworkTest {
	private PlatformServer server;
	private Platform platform;
	private String port;
	/**
	 * GlobalConfig.replyTimeout is static and refusedVersionAndTimeout lowers it to 300, so the
	 * value saved here is written back in tearDown; otherwise later tests would inherit the short
	 * timeout.
	 */
	private final int replyTimeout = GlobalConfig.replyTimeout;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which getPort reports after start.
		server = new PlatformServer(0);
		// GetServerList later returns exactly these two strings, in this order.
		server.setServerLists(Collections.singletonMap("s1", Arrays.asList("1|East", "2|West")));
		server.start();
		port = String.valueOf(server.getPort());
		GameHarness<GameActivity> h = GameHarness.launch(GameActivity.class);
		h.stopFrameThread();
		platform = h.app.platform;
	}

	@After
	public void tearDown() {
		platform.messageManager.stop();
		server.stop();
		GlobalConfig.replyTimeout = replyTimeout;
	}

	/** Runs the action and waits (bounded) for its state to leave State_Doing. */
	private int act(String action, String... args) throws InterruptedException {
		platform.doAction(action, args);
		for (int i = 0; i < 500 && platform.getState() == Platform.State_Doing; i++) {
			GameHarness.idle();
			Thread.sleep(10);
		}
		return platform.getState();
	}

	@Test
	public void socketListsAndOrders() throws Exception {
		// The arguments are host, port and appid "1"; the handshake the server records must carry
		// agent "20".
		assertEquals(Platform.State_SocketSuccess, act("InitializeSocket", "127.0.0.1", port, "1"));
		assertEquals("20", server.getLastHandshake().getString("agent"));

		assertEquals(Platform.State_Success, act("ServerList", "s1"));
		assertEquals(Platform.State_Success, act("GetServerList", "s1"));
		assertArrayEquals(new Object[]{"1|East", "2|West"}, platform.getResult());

		assertEquals(Platform.State_Success, act("GeneratePreOrder", "10", "gold"));
		String order = (String) platform.getResult()[0];
		assertEquals(Platform.State_Success, act("GenerateThirdOrder", "10", "gold"));
		// Each order action yields a non-empty id, and the two ids differ.
		assertTrue(!order.isEmpty() && !order.equals(platform.getResult()[0]));

		// restartScoket shakes hands again with the new appid.
		platform.doAction("restartScoket", new Object[]{"127.0.0.1", port, "2"});
		// restartScoket's completion is not awaited through the Platform state; the loop instead
		// polls the server's last handshake until it shows appid "2", for at most about five
		// seconds.
		for (int i = 0; i < 500 && !"2".equals(server.getLastHandshake().getString("appid")); i++) {
			Thread.sleep(10);
		}
		assertEquals("2", server.getLastHandshake().getString("appid"));
	}

	@Test
	public void refusedVersionAndTimeout() throws Exception {
		server.setRefusedAppid("9");
		assertEquals(Platform.State_SocketVersionFail, act("InitializeSocket", "127.0.0.1", port, "9"));

		// The server keeps silent for 3000 ms against a 300 ms reply timeout. The handshake still
		// succeeds, but the order request gets no reply in time and ends in State_Timeout.
		GlobalConfig.replyTimeout = 300;
		server.setSilentType(3000);
		assertEquals(Platform.State_SocketSuccess, act("InitializeSocket", "127.0.0.1", port, "1"));
		assertEquals(Platform.State_Timeout, act("GeneratePreOrder", "10", "gold"));
	}

	/** The client queues a frame as it came: id, body length, body. */
	@Test
	public void clientQueuesTheWholeFrame() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			TcpSocketClient c = new TcpSocketClient(new ConnectConfig("127.0.0.1", ss.getLocalPort()), null);
			c.start();
			try (Socket s = ss.accept()) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				// A big-endian int id (5), a big-endian int body length (2), then the two body
				// bytes.
				out.writeInt(5);
				out.writeInt(2);
				out.write(new byte[]{'h', 'i'});
				out.flush();
				byte[] frame = c.receive();
				// receive returns an empty array until a whole frame is queued, so it is polled
				// for up to about five seconds.
				for (int i = 0; i < 500 && frame.length == 0; i++) {
					Thread.sleep(10);
					frame = c.receive();
				}
				// The queued frame keeps its eight header bytes ahead of the body.
				assertArrayEquals(new byte[]{0, 0, 0, 5, 0, 0, 0, 2, 'h', 'i'}, frame);
			} finally {
				// Runs in finally so that the client's thread ends even when the assertion fails.
				c.stop();
			}
		}
	}
}
