package engine6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.opengl.Matrix;

import emulator.Emulator;
import engine6.adapter.AdaEGL11;
import engine6.engine.DrawCommands;
import engine6.engine.GsConfig;
import engine6.engine.SpriteImage;
import engine6.engine.TextRenderer;
import engine6.engine.detail.ScriptObj;
import engine6.extend.StyledText;
import engine6.game.GameScreen;
import engine6.game.GameScriptBase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.GameHarness;
import testsupport.Scripts;

/** Draw builtins record commands in a frame; paintFrame replays them through AdaEGL11. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {

	/** Pushes the arguments (Integer, String, or int[]{slot} for a local), calls the builtin, drops its result. */
	static Scripts.Routine fn(Scripts.Routine r, int hash, Object... args) {
		for (Object a : args) {
			if (a instanceof String) {
				r.pushStr((String) a);
			} else if (a instanceof int[]) {
				r.op(5, ((int[]) a)[0]);
			} else {
				r.pushInt((Integer) a);
			}
		}
		return r.builtin(hash, args.length).pop();
	}

	/** A sprite file: one 2x2 frame of one piece, pixels a gzipped solid RGBA colour. */
	static byte[] sprite(byte[] rgba) throws IOException {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
			for (int i = 0; i < 4; i++) {
				z.write(rgba);
			}
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		out.writeInt(110);
		for (int v : new int[] {1, 1, 1, 0, 0, 2, 2, 0, 0, 0, 2, 2, 1}) {
			out.writeShort(v); // counts; frame rect; entry: first piece, -, -, w, h, piece count
		}
		for (float f : new float[] {0, 0, 0, 1, 1, 0, 1}) {
			out.writeFloat(f); // piece: quad, x, y, sx, sy, angle, alpha
		}
		out.writeInt(2);
		out.writeInt(2);
		out.writeInt(gz.size());
		gz.writeTo(out);
		return bo.toByteArray();
	}

	@Test
	public void recordedFrameRendersThroughAdaEgl() throws IOException {
		byte[] rgba = {0x11, 0x22, 0x33, (byte) 0xFF};
		GameHarness.put("box.img", sprite(rgba));
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		fn(m, 460214739, "shape");
		fn(m, 1158881376, 16, 256, 256, 1);
		m.pushStr("box.img").pushInt(0).pushInt(0).builtin(-136516173, 3).op(22, 0);
		int loop = m.pc();
		fn(m, 2065786574, 50);
		fn(m, -371755115, 200, 100, 50);
		fn(m, -381918848, 0, 0, 40, 30);
		fn(m, 123695623, 5, 5, 100, 80);
		fn(m, 451705918, 10, 20);
		fn(m, 1910893181, 200, 200);
		fn(m, 1053982826, new int[] {0}, 0);
		fn(m, 1581860386, 42, 0, 0, 0);
		fn(m, -44017977, Scripts.alias(614775479, 0));
		fn(m, 2036994156);
		fn(m, -1042738811);
		m.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		GameHarness<Emulator> h = GameHarness.start(Emulator.class).frames(1);
		int[] size = h.app.context.getScreenSize();
		AdaEGL11 gl = new AdaEGL11(size[0], size[1]);
		GameScreen screen = (GameScreen) h.app.context.manager;
		screen.paintFrame(gl);

		// 50 % opacity stays in the colour; text restores the tint after its shadow colour
		assertArrayEquals(new float[] {200 / 255f, 100 / 255f, 50 / 255f, 0.5f}, gl.getColor(), 1e-6f);
		// the pop restored the base matrix: logical (0,0) is the top-left corner
		assertArrayEquals(new float[] {-1, 1}, map(gl.getWorldMatrix(), 0, 0), 1e-5f);
		assertEquals(0, AdaEGL11.matrixStackDepth);
		// matrix kept by the custom draw: translate (10,20) then scale 200 %
		float[] kept = ((GameScriptBase) screen.getCurrentScene()).worldMatrix;
		assertArrayEquals(map(gl.getWorldMatrix(), 20, 30), map(kept, 5, 5), 1e-5f);
		assertEquals(2, gl.maskLevel);
		assertNotNull(TextRenderer.getInstance().font.textures);
		for (int i = 0; i < 4; i++) {
			assertEquals(rgba[i], SpriteImage.pixelBuffer.get(i));
		}
	}

	static float[] map(float[] m, float x, float y) {
		float[] v = new float[4];
		Matrix.multiplyMV(v, 0, m, 0, new float[] {x, y, 0, 1}, 0);
		return new float[] {v[0], v[1]};
	}

	@Test
	public void hiddenLayersAndMatrixStackLimits() {
		AdaEGL11 gl = new AdaEGL11(100, 100);
		gl.setPerspectiveAngle(0);
		gl.loadIdentity();
		float[] base = gl.getWorldMatrix().clone();
		DrawCommands.reset();
		DrawCommands.setLayer(2);
		DrawCommands.addColorRgb(255, 0, 0);
		DrawCommands.setLayer(1);
		// 17 pushes and 18 pops: at most 15 are saved, the rest and pops on empty are ignored, on both stacks
		for (int i = 0; i < 17; i++) {
			DrawCommands.pushMatrix();
			DrawCommands.addTranslate(1, 0, 0);
		}
		for (int i = 0; i < 18; i++) {
			DrawCommands.popMatrix();
		}
		DrawCommands.setLayerVisible(2, false);
		DrawCommands.render(gl);
		assertArrayEquals(base, gl.getWorldMatrix(), 0);
		assertEquals(0, AdaEGL11.matrixStackDepth);
		assertArrayEquals(new float[4], gl.getColor(), 0);

		DrawCommands.setLayerVisible(2, true);
		DrawCommands.render(gl);
		assertArrayEquals(new float[] {1, 0, 0, 1}, gl.getColor(), 0);
	}

	/** On a tall or a wide screen the capped logical size, scaled, still covers the screen. */
	@Test
	public void cappedLogicalSizeCoversTheScreen() {
		for (String q : new String[] {"w400dp-h1000dp-mdpi", "w2000dp-h400dp-mdpi"}) {
			GameHarness.freshEngine();
			RuntimeEnvironment.setQualifiers(q);
			GameScreen screen = (GameScreen) GameHarness.start(Emulator.class).app.context.manager;
			int[] size = screen.context.getScreenSize();
			assertEquals(size[0], GsConfig.getNumber("ScreenW") * screen.getScaleX(), 2);
			assertEquals(size[1], GsConfig.getNumber("ScreenH") * screen.getScaleY(), 2);
		}
	}

	/**
	 * Styled text, 100 wide with lines 20 high: a column line after a centred line starts at its
	 * column; an empty line draws nothing; a right-aligned column that ends the text is placed by
	 * its width; a lone '$' at the end is dropped. (Under Robolectric only a space is a unit or wider.)
	 */
	@Test
	public void styledTextColumnsEmptyLineAndTextEnd() {
		TextRenderer.create(16, 256, 256, 1);
		TextRenderer t = TextRenderer.getInstance();
		AnimationDrawTest.Gl gl = new AnimationDrawTest.Gl(new int[] {480, 320});
		gl.setPerspectiveAngle(0);
		gl.loadIdentity();
		new StyledText("$a01a b$n$t00c d$n$n$t00$a02e f$", 16, new ScriptObj(100), 20, 0, 0).draw(gl, 0, -1, 0, 0);
		assertEquals(9, gl.quads.size());
		int ab = t.measureChar('a') + t.measureChar(' ') + t.measureChar('b');
		int ef = t.measureChar('e') + t.measureChar(' ') + t.measureChar('f');
		float[][] expected = {{(100 - ab) / 2, 0}, {0, 20}, {100 - ef, 60}};
		for (int i = 0; i < 3; i++) {
			float[] q = gl.placed(i * 3); // glyphs are drawn 3 units lower
			assertArrayEquals("line start " + i, expected[i], new float[] {q[2], q[3] - 3 * t.scale}, 1e-4f);
		}
	}
}
