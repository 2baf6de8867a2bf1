/*
 * Launches GameActivity through GameHarness and checks that its own thread advances frames, that
 * values from edition.cs and the platform config reach GsConfig and KeyState, and that start.cs
 * runs as a live script thread. Pausing must drop the frame rate to one and release the wake lock,
 * and resuming must restore both.
 */
package com.zenravio.sankuo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import engine6.engine.GsConfig;
import engine6.engine.GsManager;
import engine6.engine.KeyState;
import engine6.engine.ScriptThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	@Test
	public void gameRunsItsScriptsAndThePlatformSettings() throws Exception {
		GameHarness<GameActivity> h = GameHarness.launch(GameActivity.class);
		try {
			int frames = GsManager.getFrameCount();
			// Real time passes here because frames come from the running game thread rather than
			// from stepping through the harness.
			Thread.sleep(300);
			assertTrue(GsManager.getFrameCount() > frames);
			assertTrue(h.app.gameThread.isAlive());

			// edition.cs: frame rate and the key map (KeyArray is moved into KeyState)
			assertEquals(30, GsConfig.getNumber("FramesPerSecond"));
			assertArrayEquals(new int[] {19, 20, 21, 22, 23}, KeyState.keyCodes);
			// Platform's InitializeConfig, applied by the frame thread
			assertEquals(20, GsConfig.getNumber("Agent"));
			assertEquals(2, GsConfig.getNumber("Channel"));
			assertNotNull(GsConfig.getString("ProductionTime"));

			ScriptThread start = h.app.gameManager.currentScene.runner;
			assertEquals("start.cs", start.scriptName);
			assertTrue(start.isAlive() && ScriptThread.threads.indexOf(start) >= 0);
		} finally {
			// Stopped even when an assertion fails, so the frame thread does not keep running into
			// later tests.
			h.stopFrameThread();
		}
	}

	@Test
	public void pauseRunsOneFramePerSecondUntilResume() {
		GameHarness<GameActivity> h = GameHarness.start(GameActivity.class);
		// The rate after resume is compared with the 30 that edition.cs sets, as checked in the
		// test above.
		h.controller.pause();
		assertEquals(1, GsConfig.getNumber("FramesPerSecond"));
		assertFalse(h.app.wakeLock.isHeld());
		h.controller.resume();
		assertEquals(30, GsConfig.getNumber("FramesPerSecond"));
		assertTrue(h.app.wakeLock.isHeld());
	}
}
