/*
 * Runs scripts that fetch files from a loopback HTTP server and checks what reaches the engine's
 * globals and the disk. Each test builds a Main_0 with Scripts, stores it as the start script, and
 * steps frames with GameHarness until a named global appears. The server field is set by each test
 * and stopped after it.
 */
package engine6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import emulator.Emulator;
import engine6.engine.GsConfig;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import testsupport.GameHarness;
import testsupport.Scripts;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private HttpServer server;

	/** Engine state is static: drop the other test's threads, globals and cached scripts. */
	@Before
	public void freshEngine() {
		GameHarness.freshEngine();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadedUpdateIsInstalledAndItsScriptLoads() throws Exception {
		// Other_0 sets Got to 7, so Got equal to 7 at the end shows that the script shipped inside
		// the zip was loaded and called.
		Scripts other = new Scripts();
		other.routine("Other_0").setGlobalInt("Got", 7).raw(10, 0).ret();
		byte[] zip = HttpFiles.zip("other.cs", other.build());
		server = HttpFiles.serve(Map.of("/update.zip", zip));
		// 2^20 free blocks of 4 KB: 4096 MB, whose byte count overflows an int.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, 1 << 20, 1 << 20);

		Scripts s = new Scripts();
		Scripts.Routine main = s.routine("Main_0");
		// The download code leaves the body size in local 0 and in global Size, and Size must
		// equal the zip's length.
		HttpFiles.download(main, HttpFiles.url(server, "/update.zip"));
		main.builtin(1891483885, 0).pop();
		main.setGlobal("Installed", () -> main.op(1, 1).builtin(1466945481, 1));
		main.builtin(765387710, 0).pop();
		main.pushStr("other.cs").builtin(205528677, 1).pop();
		main.call("Other_0").pop();
		// No wait lies between here and the idle loop, so the next builtin runs in the same frame
		// that sets FreeMb.
		main.setGlobal("FreeMb", () -> main.builtin(1539951093, 0));
		main.pushStr("update/other.cs").builtin(-1142564935, 1).pop();
		int loop = main.pc();
		main.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		GameHarness.start(Emulator.class).framesUntil("FreeMb", 300);
		assertEquals(zip.length, GsConfig.getNumber("Size"));
		assertTrue(GsConfig.getBoolean("Installed"));
		assertEquals(7, GsConfig.getNumber("Got"));
		// 2^20 blocks of 4096 bytes are 4096 × 2^20 bytes, which is 4096 MB.
		assertEquals(4096, GsConfig.getNumber("FreeMb"));
		assertFalse(new File(GameHarness.baseDir(), "update.zip").exists());
		assertFalse(new File(GameHarness.baseDir(), "update/other.cs").exists());
	}

	/** Made and asked for its size in the same frame, before its worker waits: five in a row answer. */
	@Test
	public void sizeAskedInTheFrameTheDownloaderIsMadeIsAnswered() throws Exception {
		server = HttpFiles.serve(Map.of("/f", new byte[1000]));
		Scripts s = new Scripts();
		Scripts.Routine main = s.routine("Main_0");
		for (int i = 0; i < 5; i++) {
			// Each of the five times, the downloader is made and its size is asked in the same
			// frame, with no wait between them.
			main.pushStr(HttpFiles.url(server, "/f")).builtin(-1193393981, 1).pop();
			int poll = main.pc();
			// Stores the answer in local 0, waits a frame, and jumps back to poll again until the
			// comparison with -2 lets it through.
			main.builtin(-1454060139, 0).op(22, 0).waitFrame().op(5, 0).pushInt(-2).op(19, 7).raw(15, poll);
		}
		// Local 0 now holds the fifth downloader's answer, which must be the 1000 bytes that were
		// served.
		main.setGlobal("Size", () -> main.op(5, 0));
		int loop = main.pc();
		main.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		GameHarness.start(Emulator.class).framesUntil("Size", 100);
		assertEquals(1000, GsConfig.getNumber("Size"));
	}
}
