package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import emulator.Emulator;
import engine6.adapter.AdaContext;
import engine6.engine.GsConfig;
import engine6.engine.SpriteImage;
import engine6.game.ByteBufferInputStream;
import engine6.game.GameScreen;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.GameHarness;
import testsupport.Scripts;

/**
 * A script saves a screenshot, captures one, draws it and clears it. Capture happens in paint. EGL
 * cannot start here (its classes load outside Robolectric and their natives are missing), so the test
 * does what the surface-changed command does (initGL; GLES20 calls do nothing) and paints each frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-xhdpi")
public class ScreenshotTest {

	/** Runs body when the global flag is true, then clears the flag (unless keep). */
	static void when(Scripts.Routine m, String flag, boolean keep, Consumer<Scripts.Routine> body) {
		Scripts.Routine probe = new Scripts().routine("probe");
		body.accept(probe);
		int len = probe.pc() + (keep ? 0 : 4);
		m.pushStr(flag).op(2, 1).op(6, -2).raw(15, m.pc() + 1 + len);
		body.accept(m);
		if (!keep) {
			m.setGlobal(flag, () -> m.op(1, 0));
		}
	}

	@Test
	public void screenshotSavedCapturedDrawnAndCleared() throws Exception {
		GameHarness.put("p.vs", "void main() {}".getBytes());
		GameHarness.put("p.fs", "void main() {}".getBytes());
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		m.pushStr("p").builtin(460214739, 1).pop();
		int loop = m.pc();
		m.waitFrame();
		when(m, "save", false, r -> r.op(1, 1).builtin(1218259636, 1).pop());
		when(m, "capture", false, r -> r.builtin(1218259635, 0).pop());
		when(m, "show", true, r -> r.pushStr(Scripts.alias(-275134006, 0)).builtin(-44017977, 1).pop());
		when(m, "clear", false, r -> r.builtin(1977273988, 0).pop());
		m.raw(16, loop);
		GameHarness.putStart(s);
		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		try {
			AdaContext view = h.app.context;
			GameScreen game = (GameScreen) view.manager;
			h.frames(1);
			view.surfaceWidth = 960;
			view.surfaceHeight = 640;
			view.initGL();
			Runnable frame = () -> {
				h.frames(1);
				game.paintFrame(view.egl);
			};

			GsConfig.setBoolean("save", true);
			frame.run();
			File png = new File(GameHarness.baseDir(), "screenshot.png");
			Bitmap saved = BitmapFactory.decodeFile(png.getPath());
			assertEquals("480x320", saved.getWidth() + "x" + saved.getHeight());

			GsConfig.setBoolean("capture", true);
			frame.run();
			assertNotNull(game.frame);
			GsConfig.setBoolean("show", true);
			frame.run();
			SpriteImage shot = (SpriteImage) SpriteImage.cache.touch("screenshot");
			assertEquals("512x512 [0, 0, 480, 320]", shot.width + "x" + shot.height + " " + Arrays.toString(shot.frames));

			GsConfig.setBoolean("clear", true);
			frame.run();
			assertNull(game.frame);
			assertNull(SpriteImage.cache.touch("screenshot"));
		} finally {
			Kit.stop(h);
		}
	}

	/** A portrait screen: the game is 400x600, the capture view is capped at 400x512, and the save reads that area. */
	@Test
	@Config(qualifiers = "w320dp-h480dp-xhdpi")
	public void savedScreenshotIsTheCaptureView() {
		GameHarness.put("p.vs", "void main() {}".getBytes());
		GameHarness.put("p.fs", "void main() {}".getBytes());
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		m.pushStr("p").builtin(460214739, 1).pop();
		m.op(1, 1).builtin(1218259636, 1).pop();
		int loop = m.pc();
		m.waitFrame().raw(16, loop);
		GameHarness.putStart(s);
		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		try {
			AdaContext view = h.app.context;
			h.frames(1);
			view.surfaceWidth = 640;
			view.surfaceHeight = 960;
			view.initGL();
			((GameScreen) view.manager).paintFrame(view.egl);
			assertEquals("400x600", GsConfig.getNumber("ScreenW") + "x" + GsConfig.getNumber("ScreenH"));
			Bitmap saved = BitmapFactory.decodeFile(new File(GameHarness.baseDir(), "screenshot.png").getPath());
			assertEquals("400x512", saved.getWidth() + "x" + saved.getHeight());
		} finally {
			Kit.stop(h);
		}
	}

	/** The stream a capture is drawn from hands out every byte up to its limit, then -1. */
	@Test
	public void captureStreamReadsToItsLimit() {
		byte[] got = new byte[4];
		ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(new byte[] {1, 2, 3}));
		assertEquals(3, in.read(got, 0, 3));
		assertEquals(0, in.read(got, 0, 0));
		assertEquals(-1, in.read(got, 0, 4));
		in = new ByteBufferInputStream(ByteBuffer.wrap(new byte[] {1, 2, 3}));
		assertEquals(1, in.read());
		assertEquals(2, in.read(got, 0, 4));
		assertEquals("[2, 3, 3, 0]", Arrays.toString(got));
	}
}
