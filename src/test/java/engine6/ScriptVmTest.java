package engine6;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import engine6.engine.GsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;
import testsupport.Scripts;

@RunWith(RobolectricTestRunner.class)
public class ScriptVmTest {

	@Test
	public void sceneScriptRunsAcrossFrames() {
		Scripts s = new Scripts();
		Scripts.Routine main = s.routine("Main_0");
		main.setGlobalInt("Count", 5);
		main.waitFrame();
		main.setGlobal("Count", () -> main.pushStr("Count").op(2, 1).op(6, -2).pushInt(2).op(19, 11));
		int loop = main.pc();
		main.waitFrame().raw(16, loop);
		GameHarness.putStart(s);

		GameHarness<Emulator> h = GameHarness.start(Emulator.class).framesUntil("Count", 10).frames(2);
		assertEquals(7, GsConfig.getNumber("Count"));
	}
}
