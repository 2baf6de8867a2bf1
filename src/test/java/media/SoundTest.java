package media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import emulator.Emulator;
import engine6.adapter.AdaMusic;
import engine6.engine.EngineException;
import engine6.engine.GsConfig;
import engine6.engine.MusicTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import testsupport.GameHarness;
import testsupport.Scripts;

/** Music and effects decode and reach AudioTrack, stop, and are muted while the activity is paused. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	/** PCM written at 22050 Hz (the music) and 44100 Hz (the effect). */
	final ByteArrayOutputStream music = new ByteArrayOutputStream(), effect = new ByteArrayOutputStream();
	AudioTrack musicTrack;

	@Test
	public void musicAndEffectPlayStopAndMuteOnPause() throws Exception {
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (this) {
				boolean m = format.getSampleRate() == 22050;
				musicTrack = m ? track : musicTrack;
				if ((m ? music : effect).size() < 4096) {
					(m ? music : effect).write(data, 0, data.length);
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		GameHarness.put("m1.snd", Kit.clip(22050, 1000, 0x70, 0x08, 0x00));
		GameHarness.put("e1.snd", Kit.clip(44100, 0, 0x99, 0x99, 0x99));
		Scripts s = new Scripts();
		Scripts.Routine m = s.routine("Main_0");
		m.setGlobal("stop", () -> m.op(1, 0));
		m.pushStr("m1.snd").builtin(-1905666138, 1).pop();
		m.pushStr("e1.snd").builtin(1878694584, 1).pop();
		int loop = m.pc();
		m.waitFrame().pushStr("stop").op(2, 1).op(6, -2).raw(15, loop);
		m.builtin(1601973143, 0).pop().raw(16, loop);
		GameHarness.putStart(s);
		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		try {
			h.frames(1);
			waitFor(() -> size(music) >= 24 && size(effect) >= 12);
			// The music loops over its six samples; the effect plays once.
			assertArrayEquals(new short[] {1011, 1013, 1014, 1013, 1014, 1015, 1011, 1013}, samples(music, 8));
			assertArrayEquals(new short[] {-1, -2, -3, -4, -5, -6}, samples(effect, 6));
			h.controller.pause();
			waitFor(() -> volume() == 0f);
			h.controller.resume();
			waitFor(() -> volume() == 1f);

			GsConfig.setBoolean("stop", true);
			h.frames(1);
			waitFor(() -> musicTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
			assertEquals(12, size(effect));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
			Kit.stop(h);
			AdaMusic.destroy();
		}
	}

	/** A clip at a rate other than 22050/44100 Hz, or a missing one, is a load error. */
	@Test
	public void unsupportedRateOrMissingClipIsALoadError() {
		GameHarness.put("bad.snd", Kit.clip(8000, 0, 0x11, 0x11, 0x11));
		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		try {
			EngineException e = assertThrows(EngineException.class, () -> MusicTrack.playEffect("bad.snd", false));
			assertEquals("1 Don't load music bad.snd", e.code + " " + e.getMessage());
			assertEquals(1, assertThrows(EngineException.class, () -> MusicTrack.playMusic("none.snd", true)).code);
		} finally {
			Kit.stop(h);
		}
	}

	synchronized float volume() {
		return ReflectionHelpers.<Float>getField(musicTrack, "mLeftVolume");
	}

	synchronized int size(ByteArrayOutputStream out) {
		return out.size();
	}

	/** The first n 16-bit little-endian samples. */
	synchronized short[] samples(ByteArrayOutputStream out, int n) {
		short[] s = new short[n];
		ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	/** The clips play on the engine's own audio threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Clips waiting for a free audio thread leave the queue when stopped, paused or removed, so they do not start later. */
	@Test
	public void clipsStoppedWhileQueuedLeaveTheQueue() {
		AdaMusic[] clips = new AdaMusic[7];
		for (int i = 0; i < clips.length; i++) {
			clips[i] = AdaMusic.createMusicPlayer(new byte[] {0, 0, 0x11, 0x11}, true, 22050);
			clips[i].play();
		}
		// The first four loop on the four audio threads; the other three wait.
		List<AdaMusic.Music> waiting = new ArrayList<>();
		for (int i = 4; i < 7; i++) {
			waiting.add(AdaMusic.musicMap.get(clips[i].handle));
		}
		try {
			clips[4].stop();
			clips[5].pause();
			AdaMusic.removeMusicPlayer(clips[6]);
			assertTrue(Collections.disjoint(AdaMusic.queue, waiting));
		} finally {
			for (AdaMusic clip : clips) {
				clip.stop();
			}
		}
	}

	/** While muted, music and effects that start, and a paused track that resumes, play at volume 0. */
	@Test
	public void mutedTracksStartAndResumeSilent() throws Exception {
		GameHarness.put("m1.snd", Kit.clip(22050, 0, 0x11, 0x11, 0x11));
		GameHarness.put("e1.snd", Kit.clip(44100, 0, 0x11, 0x11, 0x11));
		GameHarness<Emulator> h = GameHarness.start(Emulator.class);
		try {
			MusicTrack.setMuted(true);
			MusicTrack.playMusic("m1.snd", true);
			MusicTrack.playEffect("e1.snd", false);
			MusicTrack music = MusicTrack.current, effect = (MusicTrack) MusicTrack.effectQueue.getFirst();
			assertEquals("0.0 0.0", level(music) + " " + level(effect));
			MusicTrack.paused.appendLast(music);
			MusicTrack.resumeAll();
			assertEquals(0f, level(music), 0);
		} finally {
			MusicTrack.setMuted(false);
			Kit.stop(h);
			AdaMusic.destroy();
		}
	}

	static float level(MusicTrack track) {
		return AdaMusic.musicMap.get(track.player.handle).volume;
	}
}
