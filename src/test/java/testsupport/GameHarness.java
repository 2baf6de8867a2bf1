package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import engine6.adapter.AdaApplication;
import engine6.engine.GsConfig;
import engine6.engine.ScriptThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the device's part for engine tests: mounted storage, files in the app's update/ folder
 * (which override the assets, as a downloaded update does), the activity started through its own
 * lifecycle. The activity's frame thread is then stopped so that a test runs frames itself,
 * through the same beforeFrameProcess and frameProcess calls.
 */
public final class GameHarness<T extends AdaApplication> {
	public final ActivityController<T> controller;
	public final T app;

	private GameHarness(ActivityController<T> controller) {
		this.controller = controller;
		this.app = controller.get();
	}

	public static File baseDir() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir("sankuo");
	}

	/** Puts a file into update/, where the engine looks before the assets. */
	public static void put(String name, byte[] data) {
		try {
			File f = new File(baseDir(), "update/" + name);
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(data);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts a start.cs whose Main_0 is the given routine (the shipped edition and config stay). */
	public static void putStart(Scripts scripts) {
		put("start.cs", scripts.build());
	}

	/** Starts the activity with its frame thread left running. */
	public static <T extends AdaApplication> GameHarness<T> launch(Class<T> type) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new GameHarness<>(Robolectric.buildActivity(type).setup());
	}

	/** Starts the activity, then stops its frame thread so the test runs the frames. */
	public static <T extends AdaApplication> GameHarness<T> start(Class<T> type) {
		GameHarness<T> h = launch(type);
		h.stopFrameThread();
		return h;
	}

	public void stopFrameThread() {
		app.gameThread.exitAndWait();
	}

	/** Runs n frames as the frame thread does, handing posted UI work to the main looper. */
	public GameHarness<T> frames(int n) {
		for (int i = 0; i < n; i++) {
			app.beforeFrameProcess();
			app.context.frameProcess();
			idle();
		}
		return this;
	}

	/** Engine state is static and outlives a test: drop the last test's threads, globals and cached scripts. */
	public static void freshEngine() {
		ScriptThread.threads.clear();
		ScriptThread.globals.clear();
		ScriptThread.clearCache();
	}

	/** A key as a device's view root sends it: first to the views before the keyboard, then the usual way. */
	public static void key(AdaApplication app, KeyEvent event) {
		View decor = app.getWindow().getDecorView();
		if (!decor.dispatchKeyEventPreIme(event)) {
			decor.dispatchKeyEvent(event);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs frames until the global is defined, at most max frames. */
	public GameHarness<T> framesUntil(String global, int max) {
		for (int i = 0; i < max && GsConfig.getScriptObj(global) == null; i++) {
			frames(1);
		}
		return this;
	}
}
