package media;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import emulator.Emulator;
import engine6.adapter.AdaMusic;
import engine6.engine.GsConfig;
import engine6.extend.Actor;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.GameHarness;
import testsupport.Scripts;

/** Keys and touches sent to the game view reach the scripts' key, touch and actor builtins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-xhdpi")
public class InputTest {
	GameHarness<Emulator> h;

	/** Main_0 makes an actor (100x60 at 0,0), then each frame stores what the builtins report. */
	@Before
	public void startGame() {
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		m.pushInt(100).pushInt(60).pushInt(0).pushInt(0).builtin(-185436285, 4).op(22, 0);
		int loop = m.pc();
		m.setGlobal("down", () -> m.pushStr("Act_Confirm").builtin(-1819965286, 1));
		m.setGlobal("first", () -> m.builtin(-1819965287, 0));
		m.setGlobal("g", () -> m.builtin(359159638, 0));
		m.setGlobal("x", () -> m.builtin(704152902, 0));
		m.setGlobal("y", () -> m.builtin(704153863, 0));
		m.setGlobal("h", () -> m.builtin(-498610017, 0));
		m.setGlobal("s", () -> m.op(5, 0).builtin(-1934672952, 1));
		m.waitFrame().raw(16, loop);
		GameHarness.putStart(s);
		// An actor made by the 4-argument builtin plays this clip when clicked.
		GameHarness.put("0089.wav", Kit.clip(22050, 0, 0x11, 0x11, 0x11));
		h = GameHarness.start(Emulator.class);
	}

	@After
	public void stopScripts() {
		Kit.stop(h);
		AdaMusic.destroy();
	}

	void key(int action, int code) {
		h.app.context.dispatchKeyEvent(new KeyEvent(action, code));
		h.frames(1);
	}

	/** A touch at screen pixels; the display is 960x640 px for 480x320, so game = px / 2. */
	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		h.app.context.dispatchTouchEvent(e);
		e.recycle();
		h.frames(1);
	}

	static String seen() {
		return GsConfig.getBoolean("down") + " " + GsConfig.getString("first") + " " + GsConfig.getNumber("g") + " "
				+ GsConfig.getNumber("x") + "," + GsConfig.getNumber("y") + " " + GsConfig.getNumber("h") + " "
				+ GsConfig.getNumber("s");
	}

	@Test
	public void keysTouchesAndActorReachScripts() {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("true Key_Center 0 -1,-1 0 0", seen());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("false null 0 -1,-1 0 0", seen());
		touch(MotionEvent.ACTION_DOWN, 100, 60);
		assertEquals("false null 1 50,30 1 1", seen());
		touch(MotionEvent.ACTION_MOVE, 140, 60);
		assertEquals("false null 2 70,30 0 2", seen());
		touch(MotionEvent.ACTION_UP, 140, 60);
		assertEquals("false null 2 70,30 0 2", seen());
		h.frames(1);
		assertEquals("false null 0 70,30 0 3", seen());
	}

	/**
	 * An unmapped key is ignored; a touch that starts outside the actor never presses it, even when
	 * dragged in; a drag that leaves the 32 px margin ends without a click.
	 */
	@Test
	public void unmappedKeysAndMissedTouchesDoNotReachTheActor() {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		assertEquals("false null", GsConfig.getBoolean("down") + " " + GsConfig.getString("first"));
		StringBuilder states = new StringBuilder();
		int[][] steps = {{0, 300, 200}, {2, 100, 60}, {1, 100, 60}, {}, {0, 100, 60}, {2, 400, 60}, {1, 400, 60}, {}};
		for (int[] step : steps) {
			if (step.length == 0) {
				h.frames(1);
			} else {
				touch(step[0], step[1], step[2]);
			}
			states.append(GsConfig.getNumber("s"));
		}
		assertEquals("00001220", states.toString());
	}

	/** Sound id 0 of an actor's frame event names a file, like any other id. */
	@Test
	public void actorSoundZeroIsNamed() throws Exception {
		FutureTask<String> name = new FutureTask<>(() -> new Actor(10, 10, 0, 0).soundFileName(0));
		Thread naming = new Thread(name);
		naming.setDaemon(true);
		naming.start();
		assertEquals("0000.wav", name.get(10, TimeUnit.SECONDS));
	}
}
