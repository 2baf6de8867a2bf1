/*
 * Starts the Emulator through GameHarness under Robolectric and checks the engine advances frames
 * and holds the emulator flag with agent 500 and channel 1.
 */
package com.zenravio.sankuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import engine6.engine.GsConfig;
import engine6.engine.GsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class EmulatorStartTest {

	@Test
	public void emulatorRunsTheEngineWithItsFixedAnswers() {
		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		// The counter is read after start, so only the two frames stepped below count toward the
		// expected total.
		int frames = GsManager.getFrameCount();
		h.frames(2);
		assertEquals(frames + 2, GsManager.getFrameCount());
		assertTrue(GsConfig.getBoolean("Emulator"));
		assertEquals(500, GsConfig.getNumber("Agent"));
		assertEquals(1, GsConfig.getNumber("Channel"));
	}
}
