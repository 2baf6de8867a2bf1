/*
 * Checks Platform's patch actions against a local HTTP server that serves one zip holding
 * update/patch.txt and one single-byte file: downloading into the patch folder, unzipping only
 * when the given MD5 matches, downloading several files at once, and extracting plugins. Each test
 * creates the server field, and stopServer shuts it after the test. Every action goes through act,
 * which starts it and then polls the Platform state.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.net.retrofit.FileManager;
import com.sun.net.httpserver.HttpServer;
import com.zenravio.sankuo.GameActivity;

import engine6.HttpFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class PatchTest {
	/**
	 * Created inside the test rather than in a setup method, because the served files differ per
	 * test.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the action and waits, a bounded time, for its state to leave State_Doing. */
	private static int act(Platform p, String action, Object... args) throws InterruptedException {
		p.doAction(action, args);
		// At most 500 polls of 20 ms, about ten seconds; whatever state remains is returned, so a
		// stuck action fails the assertion instead of hanging the run.
		for (int i = 0; i < 500 && p.getState() == Platform.State_Doing; i++) {
			GameHarness.idle();
			Thread.sleep(20);
		}
		return p.getState();
	}

	@Test
	public void patchDownloadsThenUnzipsOnlyWithItsMd5() throws Exception {
		server = HttpFiles.serve(Map.of("/p1.zip", HttpFiles.zip("update/patch.txt", "new text"), "/q2.zip", new byte[] {2}));
		GameHarness<GameActivity> h = GameHarness.launch(GameActivity.class);
		h.stopFrameThread();
		Platform p = h.app.platform;
		File zip = new File(GameHarness.baseDir(), "patch/p1.zip");
		String host = HttpFiles.url(server, "");

		// none.zip is not served, so the download ends in State_Fail.
		assertEquals(Platform.State_Fail, act(p, "MicroFileUpdate", host, "none.zip", "patch"));
		assertEquals(Platform.State_Success, act(p, "MicroFileUpdate", host, "p1.zip", "patch"));
		assertArrayEquals(new Object[] {"true"}, p.getResult());

		// The expected digest is the MD5 of the zip just downloaded, passed in upper case, so the
		// unzip goes ahead and writes update/patch.txt.
		assertEquals(Platform.State_Success, act(p, "upzipPatch", "patch/p1.zip", FileManager.getFileMD5(zip.getPath()).toUpperCase()));
		assertArrayEquals(new Object[] {"true"}, p.getResult());
		assertEquals("new text", new String(Files.readAllBytes(new File(GameHarness.baseDir(), "update/patch.txt").toPath())));

		// A digest that does not match fails with result "false", and the zip is deleted, as the
		// next assertion checks.
		assertEquals(Platform.State_Fail, act(p, "upzipPatch", "patch/p1.zip", "0123456789abcdef0123456789abcdef"));
		assertArrayEquals(new Object[] {"false"}, p.getResult());
		assertFalse(zip.exists());

		// Two files: both land in the folder named last.
		assertEquals(Platform.State_Success, act(p, "MicroFileUpdate", host, "p1.zip", "q2.zip", "patch"));
		// The zip exists again only because this second download fetched it after the failed unzip
		// deleted it.
		assertTrue(zip.exists());
		assertTrue(new File(GameHarness.baseDir(), "patch/q2.zip").exists());

		// No plugin.txt ships: nothing is copied, and the job still ends in success.
		assertEquals(Platform.State_Success, act(p, "ExtractPlugin", "1"));
	}
}
