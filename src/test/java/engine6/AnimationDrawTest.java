package engine6;

import static engine6.DrawTest.fn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import emulator.Emulator;
import engine6.adapter.AdaEGL11;
import engine6.adapter.AdaFont;
import engine6.engine.MemoryManager;
import engine6.engine.ScriptThread;
import engine6.engine.SpriteImage;
import engine6.engine.TextRenderer;
import engine6.game.GameScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;
import testsupport.Scripts;

/** Animations with bindings, nine-patch and scaled sprites and the debug overlay, from the script to the quads drawn. */
@RunWith(RobolectricTestRunner.class)
public class AnimationDrawTest {

	/** An AdaEGL11 that keeps each quad drawn: its world matrix, then texture and quad index. */
	static final class Gl extends AdaEGL11 {
		final List<float[]> quads = new ArrayList<>();

		Gl(int[] size) {
			super(size[0], size[1]);
		}

		@Override
		public void drawQuadrangle(int texture, int vertexBuffer, int texCoordBuffer, int indexBuffer, int indexOffset) {
			float[] q = Arrays.copyOf(getWorldMatrix(), 18);
			q[16] = texture;
			q[17] = indexOffset / 8;
			quads.add(q);
			super.drawQuadrangle(texture, vertexBuffer, texCoordBuffer, indexBuffer, indexOffset);
		}

		/** {texture, quad, x, y, scale x, scale y} of quad i, relative to the current (base) matrix. */
		float[] placed(int i) {
			float[] inv = new float[16];
			float[] m = new float[16];
			Matrix.invertM(inv, 0, getWorldMatrix(), 0);
			Matrix.multiplyMM(m, 0, inv, 0, quads.get(i), 0);
			return new float[] {quads.get(i)[16], quads.get(i)[17], m[12], m[13], m[0], m[5]};
		}
	}

	/** Engine state is static: drop the other test's threads, globals and cached scripts. */
	@Before
	public void freshEngine() {
		GameHarness.freshEngine();
	}

	static DataOutputStream shorts(DataOutputStream out, int... values) throws IOException {
		for (int v : values) {
			out.writeShort(v);
		}
		return out;
	}

	static void floats(DataOutputStream out, float... values) throws IOException {
		for (float f : values) {
			out.writeFloat(f);
		}
	}

	/** A sprite of nine 10x10 frames; frame i is one piece that draws quad i. Pixels: one gzipped texel. */
	static byte[] sprite() throws IOException {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
			z.write(new byte[4]);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = shorts(new DataOutputStream(bo), 0, 110, 9, 9, 9); // header; frame, entry, piece counts
		for (int i = 0; i < 9; i++) {
			shorts(out, 0, 0, 10, 10); // frame rect
		}
		for (int i = 0; i < 9; i++) {
			shorts(out, i * 7, 0, 0, 10, 10, 1); // entry: first piece, -, -, w, h, piece count
		}
		for (int i = 0; i < 9; i++) {
			floats(out, i, 0, 0, 1, 1, 0, 1); // piece: quad, x, y, sx, sy, angle, alpha
		}
		out.writeInt(1);
		out.writeInt(1);
		out.writeInt(gz.size());
		gz.writeTo(out);
		return bo.toByteArray();
	}

	/** One sequence, one track of one layer; its key at frame 0 draws frame 0 of the part a.img at (7, 9). */
	static byte[] anim() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = shorts(new DataOutputStream(bo), 0, 0x8c, 0, 1); // header; no animations, one part
		out.writeUTF("a.img");
		shorts(out, 1, 1, 1, 1, 1); // sequences, tracks, layers; layer frames, keys
		floats(out, 0, 1, 0, 7, 9, 1, 1, 0, 1, 0, -1); // frame, part 1, its frame, x, y, sx, sy, angle, alpha, offset, no motion
		shorts(out, 0, 0, 0, 0, 0); // motion values; four offsets
		out.writeBoolean(false); // not looping
		shorts(out, 1, 0, 0); // duration; no events, no effects
		out.writeBoolean(false); // normal blend
		return bo.toByteArray();
	}

	@Test
	public void animationBindingsNinePatchAndScaledSprite() throws IOException {
		GameHarness.put("a.anim", anim());
		for (String name : new String[] {"a.img", "b.img", "n.img"}) {
			GameHarness.put(name, sprite());
		}
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		fn(m, 460214739, "shape");
		m.pushStr("a.anim").pushInt(0).pushInt(0).builtin(-2055969699, 3).op(22, 0);
		m.pushStr("a.anim").pushInt(0).pushInt(4).builtin(-2055969699, 3).op(22, 1); // layer 4: mirrored
		m.pushStr("n.img").pushInt(0).pushInt(0).builtin(-136516173, 3).op(22, 2);
		fn(m, -1700757817, new int[] {0}, "a.img", 0, "b.img", 3); // same index: part and index replaced
		fn(m, -1700757819, new int[] {1}, "a.img", "b.img"); // any index: only the part replaced
		int loop = m.pc();
		fn(m, 1231986260, new int[] {0}, 100, 50);
		fn(m, 1231986258, new int[] {1});
		fn(m, -44017972, Scripts.alias(-987316338, 0), new int[] {2}, 10, 20, 60, 40);
		fn(m, -44017971, Scripts.alias(-1128444550, 0), new int[] {2}, 4, 200, 100, 30, 20);
		m.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		GameHarness<Emulator> h = GameHarness.start(Emulator.class).frames(1);
		Gl gl = new Gl(h.app.context.getScreenSize());
		((GameScreen) h.app.context.manager).paintFrame(gl);

		int b = SpriteImage.getImage("b.img").textureId;
		int n = SpriteImage.getImage("n.img").textureId;
		float[][] expected = {
			{b, 3, 107, 59, 1, 1}, {b, 0, -7, 9, -1, 1}, // the two animations, through their bindings
			{n, 0, 10, 20, 1, 1}, {n, 2, 60, 20, 1, 1}, {n, 6, 10, 50, 1, 1}, {n, 8, 60, 50, 1, 1}, // corners
			{n, 1, 20, 20, 4, 1}, {n, 7, 20, 50, 4, 1}, {n, 3, 10, 30, 1, 2}, {n, 5, 60, 30, 1, 2}, // edges
			{n, 4, 20, 30, 4, 2}, {n, 4, 200, 100, 3, 2}}; // centre; frame 4 scaled to 30x20
		assertEquals(expected.length, gl.quads.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals("quad " + i, expected[i], gl.placed(i), 1e-4f);
		}
	}

	@Test
	public void debugOverlayShowsCountersInTheTextFont() {
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		fn(m, 460214739, "shape");
		fn(m, 1158881376, 16, 256, 256, 1);
		m.setGlobal("Debug", () -> m.op(1, 1));
		int loop = m.pc();
		m.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		GameHarness<Emulator> h = GameHarness.start(Emulator.class).frames(1);
		int[] info = h.app.context.getRunInfo();
		List<String> expected = Arrays.asList("108:" + ScriptThread.getExecCount(), "126:" + info[0], "144:" + info[1],
				"162:" + info[2], "198:" + SpriteImage.getCacheMemory(), "216:" + MemoryManager.getBudget());
		Gl gl = new Gl(h.app.context.getScreenSize());
		((GameScreen) h.app.context.manager).paintFrame(gl);

		// each line: size 18 on a 16 font, at x 2, glyphs 3 units lower; read back the glyph of each quad
		AdaFont font = TextRenderer.getInstance().font;
		List<String> shown = new ArrayList<>();
		float lastY = -1;
		for (int i = 0; i < gl.quads.size(); i++) {
			float[] q = gl.placed(i);
			if (q[3] != lastY) {
				assertArrayEquals(new float[] {font.textures[0], 2, 18 / 16f, 18 / 16f}, new float[] {q[0], q[2], q[4], q[5]}, 1e-4f);
				shown.add(Math.round(q[3] - 3 * 18 / 16f) + ":");
				lastY = q[3];
			}
			shown.set(shown.size() - 1, shown.get(shown.size() - 1) + glyph(font, (int) q[1]));
		}
		assertEquals(expected, shown);
	}

	/** The character held in the font slot that a quad index draws (codes below 128 use the narrow quads after the page cells). */
	static char glyph(AdaFont font, int quad) {
		int slot = quad >= font.cellsPerPage ? quad - font.cellsPerPage : quad;
		for (AdaFont.Node node : font.nodeMap.values()) {
			if (node.id == slot) {
				return (char) node.ch;
			}
		}
		return '?';
	}

	@Test
	public void firstGlyphBelow128KeepsTheSlotOfItsCode() {
		AdaFont font = new AdaFont(16, 256, 256, 1);
		Gl gl = new Gl(new int[] {480, 320});
		font.drawText(gl, "A".toCharArray(), 0, 1, 0, 0, 1);
		// Building the pages loaded codes 0..127 into their own slots: "A" is slot 65, drawn from its narrow quad.
		assertEquals(font.cellsPerPage + 'A', (int) gl.quads.get(0)[17]);
		assertEquals('A', font.loadGlyph(gl, 'A'));
	}
}
