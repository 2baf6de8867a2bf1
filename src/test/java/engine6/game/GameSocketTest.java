package engine6.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import emulator.Emulator;
import engine6.engine.GsConfig;
import engine6.engine.ScriptThread;
import engine6.game.socket.InputBuffer;
import engine6.game.socket.SocketClient;

import gameserver.GameServer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;
import testsupport.Scripts;

/** The socket builtins of GameScriptBase, called by a scene script, against loopback servers. */
@RunWith(RobolectricTestRunner.class)
public class GameSocketTest {
	private static final int OPEN = -933553187, SEND = -1232834733, POLL = 1450650531, CLOSE = 1704062009;
	private static final HexFormat HEX = HexFormat.of();

	private GameServer server;
	private ServerSocket raw;
	private GameScreen screen;

	/** Loaded scripts are cached by name in statics that outlive a test: start.cs must load anew. */
	@Before
	public void setUp() {
		ScriptThread.clearCache();
	}

	@After
	public void tearDown() throws Exception {
		if (screen != null && screen.socket != null) {
			screen.socket.close();
		}
		if (server != null) {
			server.stop();
		}
		if (raw != null) {
			raw.close();
		}
	}

	/** Main_0 opens to the port and sends [5,"hi",[true]] as opcode 42, argument 9, then sets Sent. */
	private static Scripts.Routine openAndSend(Scripts s, int port, int heartbeatMs) {
		Scripts.Routine m = s.routine("Main_0");
		m.pushStr("127.0.0.1").pushInt(port).pushInt(5000).pushInt(heartbeatMs).builtin(OPEN, 4).pop();
		m.raw(10, 0).op(22, 1).op(1, 1).op(23, 1);
		m.raw(10, 0).op(22, 0).pushInt(5).op(23, 0).pushStr("hi").op(23, 0).op(5, 1).op(23, 0);
		m.pushInt(42).pushInt(9).op(5, 0).builtin(SEND, 3).pop();
		m.setGlobalInt("Sent", 1);
		return m;
	}

	/** Polls once a frame until poll gives something other than null, and stores it in the global. */
	private static void pollInto(Scripts.Routine m, String global) {
		int loop = m.pc();
		m.waitFrame().builtin(POLL, 0).raw(10, 0).raw(17, loop).op(22, 2);
		m.setGlobal(global, () -> m.op(5, 2));
	}

	private static void idleForever(Scripts.Routine m) {
		int end = m.pc();
		m.waitFrame().raw(16, end);
	}

	private GameHarness<Emulator> start(Scripts s) {
		GameHarness.putStart(s);
		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		screen = (GameScreen) h.app.context.manager;
		return h;
	}

	private static String global(String name) {
		return String.valueOf(GsConfig.getScriptObj(name));
	}

	@Test
	public void scriptGetsTheServersReplyToItsArray() throws Exception {
		server = new GameServer(0);
		server.start();
		Scripts s = new Scripts();
		Scripts.Routine m = openAndSend(s, server.getPort(), 20);
		pollInto(m, "Reply");
		m.builtin(CLOSE, 0).pop();
		idleForever(m);

		start(s).framesUntil("Reply", 100);
		assertEquals("[9,2,5,hi,[true]]", global("Reply"));
	}

	/**
	 * The wire form of a sent array; a heartbeat and an already-seen sequence number are skipped;
	 * close ends the worker and the connection; send and poll with no socket do nothing.
	 */
	@Test
	public void framingSequenceAndClose() throws Exception {
		raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		raw.setSoTimeout(5000);
		Scripts s = new Scripts();
		Scripts.Routine m = openAndSend(s, raw.getLocalPort(), 60000);
		pollInto(m, "R1");
		pollInto(m, "R2");
		m.builtin(CLOSE, 0).pop();
		m.pushInt(1).pushInt(1).raw(10, 0).builtin(SEND, 3).op(22, 2);
		m.setGlobal("SendAfter", () -> m.op(5, 2));
		m.builtin(POLL, 0).op(22, 2);
		m.setGlobal("PollAfter", () -> m.op(5, 2));
		m.setGlobalInt("Done", 1);
		idleForever(m);

		GameHarness<Emulator> h = start(s).framesUntil("Sent", 50);
		SocketClient client = screen.socket;
		try (Socket peer = raw.accept()) {
			peer.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(peer.getInputStream());
			byte[] got = new byte[30];
			in.readFully(got);
			assertEquals("0000002a" + "00000009" + "00000012" + "050003" + "0200000005" + "0300026869" + "0500010101",
					HEX.formatHex(got));

			String body = "0000000805000102000000";
			peer.getOutputStream().write(HEX.parseHex("000000000000000000000000"
					+ "00000001" + "00000007" + body + "01"
					+ "00000001" + "00000007" + body + "02"
					+ "00000002" + "00000007" + body + "03"));
			h.framesUntil("Done", 100);
			assertEquals("[7,2,1]", global("R1"));
			assertEquals("[7,2,3]", global("R2"));
			assertEquals("true", global("SendAfter"));
			assertEquals("jsnull", global("PollAfter"));

			client.worker.join(2000);
			assertFalse(client.worker.isAlive());
			assertEquals(-1, in.read());
		}
	}

	/** Close with no socket open, and twice, leaves the script running. */
	@Test
	public void closeWithoutSocket() {
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		m.builtin(CLOSE, 0).pop().builtin(CLOSE, 0).pop();
		m.setGlobalInt("Closed", 1);
		idleForever(m);

		start(s).framesUntil("Closed", 10);
		assertEquals("1", global("Closed"));
	}

	/** A polled packet holds the body that its header announced, and no more. */
	@Test
	public void polledPacketHoldsItsBody() throws Exception {
		raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		raw.setSoTimeout(5000);
		SocketClient client = new SocketClient("127.0.0.1", raw.getLocalPort(), 5000, 60000);
		try (Socket peer = raw.accept()) {
			peer.getOutputStream().write(HEX.parseHex("00000001" + "00000007" + "00000002" + "0101"));
			InputBuffer in = new InputBuffer(64);
			for (int i = 0; i < 500 && in.getArgument() == 0; i++) {
				Thread.sleep(10);
				client.pollPacket(in);
			}
			assertEquals(7, in.getArgument());
			assertEquals(2, in.source.available());
		} finally {
			client.close();
		}
	}
}
