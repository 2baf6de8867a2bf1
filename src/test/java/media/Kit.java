package media;

import engine6.engine.GsManager;
import engine6.engine.ScriptThread;

import java.io.ByteArrayOutputStream;

import testsupport.GameHarness;

/** Helpers of these tests. */
final class Kit {
	/** A clip in the engine's sound format: i32be rate, i16le predictor, IMA-ADPCM, 2 dropped bytes. */
	static byte[] clip(int rate, int predictor, int... adpcm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b : new int[] {rate >>> 24, rate >> 16, rate >> 8, rate, predictor, predictor >> 8}) {
			out.write(b);
		}
		for (int b : adpcm) {
			out.write(b);
		}
		out.write(0);
		out.write(0);
		return out.toByteArray();
	}

	/**
	 * Ends a started game's scene scripts and drops the cached script files, so the next start in the
	 * same test class runs its own start.cs alone.
	 */
	static void stop(GameHarness<?> h) {
		if (h != null) {
			((GsManager) h.app.context.manager).clearSceneStack(true);
			ScriptThread.clearCache();
		}
	}
}
