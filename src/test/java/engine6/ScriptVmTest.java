/*
 * Drives the script VM frame by frame through GameHarness and checks its effects through GsConfig
 * globals and captured stdout. Most scripts start with gate, so Main_0 parks until go() sets Go,
 * and the test's first stepped frame runs the code that follows. The tests cover frame timing,
 * worker threads, scene push, pop and restart, pausing and exit, a call that crosses a wait, and
 * number formatting.
 */
package engine6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import engine6.common.ObjVector;
import engine6.engine.EngineException;
import engine6.engine.GsConfig;
import engine6.engine.GsManager;
import engine6.engine.detail.ScriptObj;
import engine6.extend.Num;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;
import testsupport.Scripts;

@RunWith(RobolectricTestRunner.class)
public class ScriptVmTest {

	/** Engine state is static and outlives a test: drop the last test's threads, globals and cached scripts. */
	@Before
	public void freshEngine() {
		GameHarness.freshEngine();
	}

	/** Waits a frame at a time until the test sets Go, so the test's first frame runs what follows. */
	static Scripts.Routine gate(Scripts.Routine r) {
		int top = r.pc();
		// Reads global Go and jumps back to top while it is unset, so each try costs one frame.
		return r.waitFrame().pushStr("Go").op(2, 1).op(6, -2).raw(15, top);
	}

	static GameHarness<Emulator> go() {
		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		// Go is set only after start, so the script is already waiting in the gate and the body
		// does not run until the test steps a frame.
		GsConfig.setBoolean("Go", true);
		return h;
	}

	@Test
	public void scriptRunsFrameByFrame() {
		Scripts s = new Scripts();
		Scripts.Routine main = gate(s.routine("Main_0"));
		// v0 = [3, 4]; Arr = v0; Sum = Add_2(v0[0], v0[1]) with its bank 4 slots up
		main.op(10, 0).op(22, 0).pushInt(3).op(23, 0).pushInt(4).op(23, 0);
		main.setGlobal("Arr", () -> main.op(5, 0));
		// Add_2(3, 4) gives 3 * 10 + 4 = 34, which is the value asserted for Sum and expected in
		// the log.
		main.setGlobal("Sum", () -> main.pushInt(0).op(2, 1).op(6, 0).pushInt(1).op(2, 1).op(6, 0)
				.pushInt(4).op(13, main.c("Add_2")));
		// Starts Worker_1 with n = 5. Because it waits a frame first, Later (10) and the log of 5
		// appear only on the second frame.
		main.pushStr("Worker").pushInt(5).builtin(-1161610551, 2).pop();
		main.pushStr("Sum").op(2, 1).op(6, -2).builtin(73596374, 1).pop();
		int loop = main.pc();
		main.waitFrame().raw(16, loop);
		// Add_2(a, b) = a * 10 + b
		s.routine("Add_2").op(22, 1).op(22, 0).op(5, 0).pushInt(10).op(19, 13).op(5, 1).op(19, 11).ret();
		// Worker_1(n): waits a frame, then Later = n * 2 and logs it
		Scripts.Routine w = s.routine("Worker_1");
		w.op(22, 0).waitFrame();
		w.setGlobal("Later", () -> w.op(5, 0).pushInt(2).op(19, 13));
		w.op(5, 0).builtin(73596374, 1).pop().ret();
		GameHarness.putStart(s);

		// The log builtin's output is read from System.out. The finally block restores stdout even
		// when an assertion fails.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			GameHarness<Emulator> h = go().frames(1);
			assertEquals(34, GsConfig.getNumber("Sum"));
			ObjVector arr = GsConfig.getScriptObj("Arr").getAry();
			assertEquals(2, arr.size());
			assertEquals(4, ((ScriptObj) arr.get(1)).getNum());
			// After one frame Worker_1 is still in its wait, so Later is unset and 5 is not yet
			// logged.
			assertNull(GsConfig.getScriptObj("Later"));
			assertTrue(log.toString().contains("] 34"));
			assertFalse(log.toString().contains("] 5"));

			h.frames(1);
			assertEquals(10, GsConfig.getNumber("Later"));
			assertTrue(log.toString().contains("] 5"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void threadSpawnedAfterStatsRuns() {
		Scripts s = new Scripts();
		Scripts.Routine main = gate(s.routine("Main_0"));
		// Stats is read before Hello_0 is spawned. The test checks that a thread started after
		// this query still runs, and that the result contains a comma.
		main.setGlobal("Stats", () -> main.builtin(-232486942, 0));
		main.pushStr("Hello").builtin(-1161610551, 1).pop();
		int loop = main.pc();
		main.waitFrame().raw(16, loop);
		s.routine("Hello_0").setGlobalInt("Hello", 1).raw(10, 0).ret();
		GameHarness.putStart(s);

		go().frames(2);
		assertTrue(GsConfig.getString("Stats").contains(","));
		assertEquals(1, GsConfig.getNumber("Hello"));
	}

	@Test
	public void scenesPushPopRestartAndBadFunction() {
		Scripts s = new Scripts();
		Scripts.Routine main = gate(s.routine("Main_0"));
		// after the restart Upper is still true: call an undefined function
		main.pushStr("Upper").op(2, 1).op(6, -2).raw(15, main.pc() + 5);
		main.call("Nope_0").pop().ret();
		// low is set before the scene changes. The second frame expects it gone, while Upper is
		// kept.
		main.setGlobalInt("low", 1);
		main.setGlobal("Upper", () -> main.op(1, 1));
		main.pushStr("b.cs").builtin(849995957, 1).pop();
		// runs only once the pushed scene has popped itself
		main.setGlobal("Back", () -> main.pushStr("InB").op(2, 1).op(6, -2));
		main.builtin(-1163155950, 0).pop();
		GameHarness.putStart(s);
		Scripts b = new Scripts();
		// b's Main_0 sets InB and then pops its own scene, which lets Main_0 go on to set Back.
		b.routine("Main_0").setGlobalInt("InB", 1).builtin(553317626, 0).pop();
		GameHarness.put("b.cs", b.build());

		// First frame: b.cs has run and popped itself, but Back is still unset.
		GameHarness<Emulator> h = go().frames(1);
		assertEquals(1, GsConfig.getNumber("InB"));
		assertEquals(1, GsConfig.getNumber("low"));
		assertNull(GsConfig.getScriptObj("Back"));

		h.frames(1);
		assertEquals(1, GsConfig.getNumber("Back"));
		assertNull(GsConfig.getScriptObj("low"));
		assertTrue(GsConfig.getBoolean("Upper"));

		// The third frame runs Main_0 from the top with Upper true and reaches the undefined
		// Nope_0.
		EngineException e = assertThrows(EngineException.class, () -> h.frames(1));
		assertTrue(e.getMessage().contains("Invalid function :Nope_0"));
	}

	@Test
	public void inactiveGameHaltsWhilePausedAndExitEndsIt() {
		Scripts s = new Scripts();
		Scripts.Routine main = gate(s.routine("Main_0"));
		main.builtin(-1921341406, 0).pop().setGlobalInt("Ticks", 0);
		int loop = main.pc();
		main.setGlobal("Ticks", () -> main.pushStr("Ticks").op(2, 1).op(6, -2).pushInt(1).op(19, 11));
		// if Quit: exit
		main.pushStr("Quit").op(2, 1).op(6, -2).raw(15, main.pc() + 4).builtin(-210896415, 0).pop();
		main.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		GameHarness<Emulator> h = go().frames(2);
		int ticks = GsConfig.getNumber("Ticks");
		assertTrue(ticks > 0);
		// While the controller is paused, stepping frames leaves Ticks unchanged. After resume,
		// one frame is enough for it to grow.
		h.controller.pause();
		h.frames(2);
		assertEquals(ticks, GsConfig.getNumber("Ticks"));
		h.controller.resume();
		h.frames(1);
		assertTrue(GsConfig.getNumber("Ticks") > ticks);

		GsConfig.setBoolean("Quit", true);
		h.frames(1);
		assertTrue(h.app.isFinishing());
		// After exit, Ticks must stay fixed over two more frames.
		ticks = GsConfig.getNumber("Ticks");
		h.frames(2);
		assertEquals(ticks, GsConfig.getNumber("Ticks"));
	}

	/** A pop with no pushed scene leaves the current scene running. */
	@Test
	public void popWithNoPushedSceneKeepsTheScene() {
		Scripts s = new Scripts();
		Scripts.Routine main = gate(s.routine("Main_0"));
		main.builtin(553317626, 0).pop().setGlobalInt("After", 1);
		int loop = main.pc();
		main.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		go().frames(1);
		assertEquals(1, GsConfig.getNumber("After"));
	}

	/** A function run to its end through call() goes on past a wait. */
	@Test
	public void calledFunctionGoesOnPastAWait() throws InterruptedException {
		Scripts s = new Scripts();
		gate(s.routine("Main_0"));
		s.routine("Later_0").waitFrame().setGlobalInt("After", 1).ret();
		GameHarness.putStart(s);

		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		// Later_0 waits a frame, yet the test never steps frames here. Finishing within the
		// 10-second join therefore shows that callScript goes on past the wait. The thread is a
		// daemon so that a hang cannot keep the JVM alive.
		Thread t = new Thread(() -> ((GsManager) h.app.context.manager).currentScene.callScript("Later_0", null));
		t.setDaemon(true);
		t.start();
		t.join(10000);
		assertFalse(t.isAlive());
		assertEquals(1, GsConfig.getNumber("After"));
	}

	/** A number formatted with a digit count: ten million and up, and small fractions, are written out. */
	@Test
	public void numberFormatWritesLargeAndSmallValuesOut() {
		// 12345678 with 2 digits comes out written in full as 12345678.00. 0.000123 with 5 digits
		// gives 0.00012.
		assertEquals("12345678.00", Num.format(new Num("12345678"), 2));
		assertEquals("0.00012", Num.format(new Num("0.000123"), 5));
	}
}
