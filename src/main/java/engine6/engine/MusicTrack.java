/*
 * Loads audio resources into AdaMusic players and keeps them in two most-recently-used queues, one
 * for music (type 1) and one for effects, while a shared MemoryPool tracks their sizes. playMusic
 * keeps a single current music track and stops the previous one, while effects can play alongside
 * it. Volumes are stored unmuted and applied as 0 while muted, so setMuted and resumeAll can
 * restore them. initCache must run before any play call, because every new track is handed to
 * cache.
 */
package engine6.engine;

import engine6.adapter.AdaMusic;
import engine6.adapter.AdaResource;
import engine6.common.ObjQueue;
import engine6.common.ObjVector;
import engine6.engine.detail.MemItem;
import engine6.engine.detail.MemoryPool;

import java.io.DataInputStream;

/**
 * The last two bytes of the resource are left out of the player content, since the four-byte
 * sample rate has already been read.
 */
public final class MusicTrack implements MemItem {
  public static MemoryPool cache;
  public static MusicTrack current;
  public static ObjVector paused = new ObjVector();
  public static boolean muted;

  public static ObjQueue musicQueue;
  public static ObjQueue effectQueue;

  public static int musicVolume;
  public static int effectVolume;

  public String name;
  public int type;
  public int size;
  public AdaMusic player;

  static {
    musicQueue = new ObjQueue();
    effectQueue = new ObjQueue();
    musicVolume = 100;
    effectVolume = 100;
  }

  /**
   * size is the byte count before any reading and is charged to MemoryManager before the sample
   * rate is read; any failure is reported as EngineException code 1.
   */
  public MusicTrack(String file, boolean loop, int type) {
    try {
      DataInputStream in = new DataInputStream(AdaResource.getResourceContent(file));
      this.name = file;
      this.type = type;

      this.size = in.available();
      MemoryManager.allocate(size);
      int sampleRate = in.readInt();
      byte[] content = new byte[in.available() - 2];
      in.read(content);
      in.close();
      this.player = AdaMusic.createMusicPlayer(content, loop, sampleRate);
    } catch (Exception exc) {
      exc.printStackTrace(System.out);
      throw new EngineException(1, "Don't load music " + file);
    }
  }

  public static void playSlot(int type, String fileName, boolean loop) {
    // Only the music queue is searched, whatever type is asked for; if a track is found with the
    // same type, it is left as it is and nothing is played.
    MusicTrack existing = (MusicTrack) musicQueue.moveToFirst(fileName);
    if (existing != null && existing.type == type) {
      return;
    }
    if (existing != null) {
      // A track of the other type under the same name is dropped from the cache before a fresh one
      // is loaded.
      cache.remove((Object) existing);
    }

    MusicTrack newTrack = new MusicTrack(fileName, loop, type);
    newTrack.player.setVolume(musicVolume);
    cache.track(newTrack);

    if (type == 1) {
      musicQueue.appendFirst(newTrack);
    } else {
      effectQueue.appendFirst(newTrack);
    }
  }

  public static void playEffect(String fileName, boolean loop) {
    // A cached effect is moved to the front of the queue and played again; only a missing one is
    // loaded.
    MusicTrack track = (MusicTrack) effectQueue.moveToFirst(fileName);
    if (track == null) {
      track = new MusicTrack(fileName, loop, 2);
      cache.track(track);
      effectQueue.appendFirst(track);
    }
    track.player.play();
    track.player.setVolume(muted ? 0 : effectVolume);
  }

  public static void clearCache() {
    cache.releaseAll();
  }

  public static String getCurrentMusicName() {
    if (musicQueue.size() > 0) {
      MusicTrack track = (MusicTrack) musicQueue.getFirst();
      return track.name;
    }
    return null;
  }

  public static void initCache() {
    // A MusicMemory setting of 0 falls back to 1024, which is multiplied by 1024 and halved, so
    // the default gives a pool of 524,288 with a second limit of 1,048,576.
    int max = (GsConfig.getNumber("MusicMemory") == 0 ? 1024 : GsConfig.getNumber("MusicMemory")) * 1024;
    max /= 2;
    cache = new MemoryPool(max, max << 1);
    MemoryManager.register(cache);
  }

  public static void pauseAll() {
    // A non-empty list means a pause is already in effect, so a second call does not overwrite
    // what resumeAll will restart.
    if (paused.size() > 0) {
      return;
    }
    paused.clear();
    if (current != null && current.player.isPlaying()) {
      paused.appendLast(current);
      current.player.pause();
    }
    for (int i = 0; i < effectQueue.size(); i++) {
      MusicTrack track = (MusicTrack) effectQueue.get(i);
      if (track.player.isPlaying()) {
        paused.appendLast(track);
        track.player.pause();
      }
    }
  }

  public static void resumeAll() {
    for (int i = 0; i < paused.size(); i++) {
      MusicTrack track = (MusicTrack) paused.get(i);
      track.player.play();
      if (track.type == 1) {
        // Volume is reapplied by type, so a mute change made while paused takes effect on resume.
        track.player.setVolume(muted ? 0 : musicVolume);
      } else {
        track.player.setVolume(muted ? 0 : effectVolume);
      }
    }
    paused.clear();
  }

  public static void stopMusic() {
    if (current != null) {
      current.player.stop();
      current = null;
    }
  }

  public static void stopEffects() {
    for (int i = 0; i < effectQueue.size(); i++) {
      MusicTrack track = (MusicTrack) effectQueue.get(i);
      track.player.stop();
    }
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean equals(Object key) {
    // Compares the name with key, so a String equal to a track's file name matches that track.
    return name.equals(key);
  }

  @Override
  public void dispose() {
    AdaMusic.removeMusicPlayer(player);

    if (type == 1) {
      musicQueue.remove(name);
    } else {
      effectQueue.remove(name);
    }

    MemoryManager.addBudget(size);
    // Zeroing size means a repeated dispose adds nothing more to the budget.
    size = 0;
  }

  public static void setEffectVolume(int volume) {
    effectVolume = volume;
    if (muted) {
      volume = 0;
    }
    for (int i = 0; i < effectQueue.size(); i++) {
      MusicTrack track = (MusicTrack) effectQueue.get(i);
      track.player.setVolume(volume);
    }
  }

  @Override
  public boolean isReleasable() {
    if (type == 1) {
      // The front of a track's queue, its most recently used entry, is not releasable.
      return musicQueue.get(0) != this;
    }
    return effectQueue.get(0) != this;
  }

  public static void playMusic(String name, boolean loop) {
    MusicTrack track = (MusicTrack) musicQueue.moveToFirst(name);
    if (track == null) {
      track = new MusicTrack(name, loop, 1);
      cache.track(track);
      musicQueue.appendFirst(track);
    }

    // Calling again for the track already playing does not restart it, but the volume below is
    // still reapplied.
    if (track != current) {
      if (current != null) {
        current.player.stop();
      }
      current = track;
      current.player.play();
    }
    current.player.setVolume(muted ? 0 : musicVolume);
  }

  public static void setMusicVolume(int volume) {
    musicVolume = volume;
    if (muted) {
      volume = 0;
    }
    for (int i = 0; i < musicQueue.size(); i++) {
      MusicTrack track = (MusicTrack) musicQueue.get(i);
      track.player.setVolume(volume);
    }
  }

  /**
   * Reruns both volume setters with the stored levels, so unmuting restores them.
   */
  public static void setMuted(boolean mute) {
    muted = mute;
    setMusicVolume(musicVolume);
    setEffectVolume(effectVolume);
  }
}
