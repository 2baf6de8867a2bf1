/*
 * Plays compressed mono clips through Android AudioTrack streams. Each clip is registered in a
 * static map under a rising integer handle. play() puts the clip on a shared blocking queue, from
 * which four worker threads take it and decode it in 2048-byte chunks into a 22050 Hz or 44100 Hz
 * track. Calls from other threads steer a playing clip only through volatile flags (running,
 * pause, reset, volume), which the worker polls between chunks. Instances wrap a handle and
 * forward to the static methods.
 */
package engine6.adapter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdaMusic {

	/**
	 * Entries stay here until remove() drops them, so a handle keeps working after its clip ends.
	 */
	public static HashMap<Integer, Music> musicMap = new HashMap<Integer, Music>();

	/**
	 * Pre-incremented before use, so the first handle is 1 and 0 is never handed out.
	 */
	public static int serial;

	public static int minBufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

	/** IMA ADPCM decoder producing 16-bit little-endian samples. */
	public static class WavDecode {

		/**
		 * The first two bytes hold the little-endian starting sample; each later byte holds two
		 * 4-bit codes.
		 */
		public byte[] data;

		/**
		 * The last decoded sample, clamped to the signed 16-bit range.
		 */
		public int predictor;

		/**
		 * Kept within 0..88 so it always indexes STEP_TABLE.
		 */
		public int stepIndex;

		public int step;

		public int position;

		public static int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
			1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 }; // 89

		/**
		 * Only the low three bits matter, so both halves match: magnitudes 0-3 shrink the index by
		 * 1, and 4-7 grow it by 2, 4, 6 or 8.
		 */
		public static int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

		public WavDecode(byte[] pcm) {
			data = pcm;
			reset();
		}

		/**
		 * Each input byte gives two samples (high nibble first), or 4 output bytes, so a 2048-byte
		 * request uses 512 input bytes; it returns fewer bytes, down to 0, at the end of the data.
		 */
		public int decode(byte[] dst, int pos, int len) {
			if (len % 4 != 0) {
				System.out.println("length % 4 != 0");
				throw new RuntimeException();
			}
			int dstpos = pos;
			while (dstpos < pos + len) {
				if (position >= data.length) break;
				int sample1 = decodeNibble((data[position] & 0xf0) >> 4);
				int sample2 = decodeNibble((data[position] & 0x0f));
				writeShort(dst, dstpos, sample1);
				writeShort(dst, dstpos + 2, sample2);
				position++;
				dstpos += 4;
			}
			return dstpos - pos;
		}

		/**
		 * Counts from the current position, so a 10-byte clip right after reset has (10 - 2) * 4 =
		 * 32 bytes left.
		 */
		public int remain() {
			return (data.length - position) * 4;
		}

		/**
		 * Rewinds to the start: predictor from the header, step 7 matching STEP_TABLE[0], position
		 * 2 past the header.
		 */
		public void reset() {
			predictor = readShort(data, 0);
			stepIndex = 0;
			step = 7;
			position = 2;
		}

		/**
		 * Masking keeps two's complement, so -1 is written as 0xFF, 0xFF.
		 */
		public static void writeShort(byte[] dst, int pos, int value) {
			dst[pos] = (byte) (value & 0x00ff);
			dst[pos + 1] = (byte) ((value & 0xff00) >> 8);
		}

		/**
		 * The cast sign-extends, so bytes 0x00, 0x80 read as -32768.
		 */
		public static short readShort(byte[] data, int pos) {
			int low = (data[pos] & 0x000000FF);
			int high = (data[pos + 1] & 0x000000FF) << 8;
			return (short) (low | high);
		}

		/**
		 * With step 7 and nibble 6, diff = 0 + 3 + 7 = 10, and stepIndex grows by 6, giving step
		 * 13.
		 */
		public final int decodeNibble(int nibble) {
			int diff = step >> 3;
			if ((nibble & 2) > 0) diff += step >> 1;
			if ((nibble & 1) > 0) diff += step >> 2;
			if ((nibble & 4) > 0) diff += step;
			if ((nibble & 8) > 0) diff = -diff;
			predictor += diff;
			if (predictor < -32768) predictor = -32768;
			if (predictor > 32767) predictor = 32767;
			stepIndex += INDEX_TABLE[nibble];
			if (stepIndex > 88) stepIndex = 88;
			if (stepIndex < 0) stepIndex = 0;
			step = STEP_TABLE[stepIndex];
			return predictor;
		}

	}

	/**
	 * Owns its decoder and chunk buffer; the flags are written by the static control methods and
	 * read by the worker inside play().
	 */
	public static class Music {

		public WavDecode decoder;

		/**
		 * Makes the loop exit without rewinding, so the next play resumes where it stopped.
		 */
		public volatile boolean pause;

		public byte[] buffer;

		public volatile boolean running;

		public boolean loop;

		/**
		 * Picks the worker's track: 22050 uses the first and any other value the 44100 one.
		 */
		public int rate;

		public volatile boolean reset;

		public volatile float volume = 1;

		public Music(byte[] pcm, boolean isLoop, int rate) {
			this.decoder = new WavDecode(pcm);
			loop = isLoop;
			this.rate = rate;
			buffer = new byte[2048];
		}

		/**
		 * Blocks the worker until the clip ends, is stopped or is paused; the flags are cleared
		 * first, so requests made before it started are dropped.
		 */
		public void play(AudioTrack player) {
			running = true;
			pause = false;
			reset = false;
			float cur = volume;
			player.setStereoVolume(cur, cur);
			while (running) {
				// For a looping clip, the rewind below keeps this from ever being true.
				if (decoder.remain() <= 0) break;
				int len = decoder.decode(buffer, 0, buffer.length);
				player.write(buffer, 0, len);
				if (decoder.remain() <= 0 && loop) {
					decoder.reset();
				}
				// Volume is checked once per chunk; cur avoids calling setStereoVolume on every
				// chunk.
				if (cur != volume) {
					player.setStereoVolume(volume, volume);
					cur = volume;
				}
				// Pause is checked before reset, so a pause keeps the position.
				if (pause) break;
				if (reset) {
					reset = false;
					decoder.reset();
				}
			}
			// Any exit other than a pause rewinds, so the next play starts from the beginning.
			if (!pause) decoder.reset();
			// Cleared only after the loop, so isPlaying stays true until the worker lets go and
			// play() can queue the clip again.
			running = false;
		}

		public void setVolume(float volume) {
			this.volume = volume;
		}
	}

	/**
	 * Holds one track per rate and plays the clips it takes from the queue one at a time.
	 */
	public static class PlayThread extends Thread {

		public boolean running = true;

		private PlayThread() {
		}

		@Override
		public void run() {
			AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
			AudioTrack player2 = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
			while (running) {
				try {
					// Blocks until a clip is queued; destroy's interrupt makes it throw, and the
					// catch sends the loop back to check running.
					Music music = queue.take();
					AudioTrack t = music.rate == 22050 ? player : player2;
					t.play();
					music.play(t);
					t.stop();
				} catch (Exception ignore) {}
			}
			player.release();
			player2.release();
		}

	}

	public static int addMusic(byte[] pcm, boolean isLoop, int rate) {
		Music music = new Music(pcm, isLoop, rate);
		musicMap.put(++serial, music);
		return serial;
	}

	/**
	 * False for a clip that is still queued and for unknown handles.
	 */
	public static boolean isPlaying(int index) {
		Music music = musicMap.get(index);
		if (music == null) return false;
		return music.running;
	}

	public static void pause(int index) {
		Music music = musicMap.get(index);
		if (music == null) return;
		music.pause = true;
		// A clip still queued leaves the queue, since starting it would clear the flag.
		queue.remove(music);
	}

	/**
	 * A clip that is not running is queued at most once; a running one is asked to restart from
	 * the beginning at its next chunk.
	 */
	public static void play(int index) {
		Music music = musicMap.get(index);
		if (music == null) return;
		try {
			if (!music.running) {
				if (!queue.contains(music)) {
					queue.put(music);
				}
			} else music.reset = true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Stops and dequeues the clip, then forgets the handle, so later calls with it do nothing.
	 */
	public static void remove(int index) {
		Music music = musicMap.get(index);
		if (music == null) return;
		music.running = false;
		queue.remove(music);
		musicMap.remove(index);
	}

	public static void setVolume(int index, float volume) {
		Music music = musicMap.get(index);
		if (music == null) return;
		music.setVolume(volume);
	}

	/**
	 * The worker's exit path rewinds the decoder unless pause was set.
	 */
	public static void stop(int index) {
		Music music = musicMap.get(index);
		if (music == null) return;
		music.running = false;
		queue.remove(music);
	}

	/**
	 * Unbounded, so put() never blocks; each clip put here is taken by one worker.
	 */
	public static BlockingQueue<Music> queue = new LinkedBlockingQueue<Music>();

	public static PlayThread[] pool = new PlayThread[4];

	static {
		// Runs after queue is assigned, since static fields start in text order, so the workers
		// never see a null queue.
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new PlayThread();
			pool[i].start();
		}
	}

	/**
	 * Interrupting wakes the workers blocked in take(); clips stay in musicMap.
	 */
	public static void destroy() {
		for (Music c : musicMap.values()) c.running = false;
		for (int i = 0; i < pool.length; i++) {
			pool[i].running = false;
			pool[i].interrupt();
		}
	}

	public int handle;

	public AdaMusic(int handle) {
		this.handle = handle;
	}

	public boolean isPlaying() {
		return isPlaying(handle);
	}
	
	public void pause() {
		pause(handle);
	}
	
	public void play() {
		play(handle);
	}
	
	/**
	 * 50 percent becomes a gain of 0.5f.
	 */
	public void setVolume(int percent) {
		setVolume(handle, percent / 100f);
	}

	public void stop() {
		stop(handle);
	}
	
	/**
	 * Only the two rates that have worker tracks are accepted.
	 */
	public static AdaMusic createMusicPlayer(byte[] audio, boolean loop, int sampleRate) {
		if (sampleRate == 22050 || sampleRate == 44100) {
			return new AdaMusic(addMusic(audio, loop, sampleRate));
		}
		throw new RuntimeException("Don't support rate " + sampleRate);
	}

	public static void removeMusicPlayer(AdaMusic player) {
		remove(player.handle);
	}

}
