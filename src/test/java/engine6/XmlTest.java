/*
 * Checks that XML read from a resource file and XML downloaded over loopback HTTP both parse into
 * the same nested script array. The second test parses a file whose tags have no whitespace
 * between them.
 */
package engine6;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import emulator.Emulator;
import engine6.engine.GsConfig;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;
import testsupport.Scripts;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {
	private HttpServer server;

	@After
	public void stopServer() {
		// Only the first test starts a server, so the field can still be null here.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void resourceAndDownloadParseIntoNestedArrays() throws Exception {
		// Elements become [name, value]; "|" splits a text into an array; the root's name is dropped.
		byte[] xml = ("<items>\n<a>1|2</a>\n<b>x</b>\n<c>\n  <d>y</d>\n  <e>z</e>\n</c>\n</items>").getBytes();
		GameHarness.put("items.xml", xml);
		server = HttpFiles.serve(Map.of("/items.xml", xml));

		Scripts s = new Scripts();
		Scripts.Routine main = s.routine("Main_0");
		// FromFile is parsed in the first frame, before the download code below starts.
		main.setGlobal("FromFile", () -> main.pushStr("items.xml").builtin(1233583026, 1));
		HttpFiles.download(main, HttpFiles.url(server, "/items.xml"));
		main.setGlobal("FromNet", () -> main.builtin(1085105271, 0));
		int loop = main.pc();
		main.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		// Waits up to 300 frames for FromNet, which is set only after the download has fully
		// arrived.
		GameHarness.start(Emulator.class).framesUntil("FromNet", 300);
		String expected = "[[a,[1,2]],[b,x],[c,[[d,y],[e,z]]]]";
		assertEquals(expected, GsConfig.getScriptObj("FromFile").toString());
		assertEquals(expected, GsConfig.getScriptObj("FromNet").toString());
	}

	/** An element whose only child is an element, with no whitespace between the tags. */
	@Test
	public void elementWithOneElementChild() {
		// This class has no @Before, so only this test resets the static engine state.
		GameHarness.freshEngine();
		GameHarness.put("one.xml", "<items><c><d>y</d></c></items>".getBytes());
		Scripts s = new Scripts();
		Scripts.Routine main = s.routine("Main_0");
		main.setGlobal("Parsed", () -> main.pushStr("one.xml").builtin(1233583026, 1));
		int loop = main.pc();
		main.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		GameHarness.start(Emulator.class).framesUntil("Parsed", 10);
		assertEquals("[[c,[[d,y]]]]", String.valueOf(GsConfig.getScriptObj("Parsed")));
	}
}
