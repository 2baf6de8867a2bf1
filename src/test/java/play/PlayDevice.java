package play;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenravio.sankuo.GameActivity;
import com.zenravio.sankuo.LogoActivity;

import emulator.Emulator;
import engine6.adapter.AdaApplication;
import engine6.engine.GsManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testsupport.GameHarness;

/**
 * The start command (mvn -B -q test -Pplay): plays the device's and the user's part only. Mounted
 * storage, an optional downloaded update (-Dplay.update=DIR copied into update/), the launcher's
 * terms dialog agreed to, time passing, then the game's frame thread left running for
 * -Dplay.seconds (default 10) while the keys and taps of -Dplay.input ("key:19,tap:100:200", one
 * a second) are sent. -Dplay.activity=emulator starts emulator.Emulator instead.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayDevice {

	@Test
	public void play() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String update = System.getProperty("play.update");
		if (update != null) {
			copyUpdate(Paths.get(update));
		}

		AdaApplication app;
		if ("emulator".equals(System.getProperty("play.activity"))) {
			app = Robolectric.buildActivity(Emulator.class).setup().get();
		} else {
			LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Intent intent = shadowOf(logo).getNextStartedActivity();
			app = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		}

		String input = System.getProperty("play.input", "");
		String[] inputs = input.isEmpty() ? new String[0] : input.split(",");
		long start = System.currentTimeMillis();
		long end = start + 1000L * Integer.parseInt(System.getProperty("play.seconds", "10"));
		int sent = 0;
		while (System.currentTimeMillis() < end) {
			if (sent < inputs.length && System.currentTimeMillis() >= start + 1000L * (sent + 1)) {
				send(app, inputs[sent++].split(":"));
			}
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		app.gameThread.exitAndWait();
		System.out.println("play: " + GsManager.getFrameCount() + " frames");
	}

	private static void copyUpdate(Path from) throws IOException {
		Path to = GameHarness.baseDir().toPath().resolve("update");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				Files.createDirectories(target.getParent());
				Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// A device that downloaded an update has run the game before: its save holds the current
		// version (3), so the start keeps update/ instead of clearing the cache.
		Files.write(to.getParent().resolve("clearversion"),
				new byte[] {0, 0, 0, 1, 0, 7, 'v', 'e', 'r', 's', 'i', 'o', 'n', 2, 0, 0, 0, 3});
	}

	/** key:CODE presses and releases a key; tap:X:Y touches the screen there. */
	private static void send(AdaApplication app, String[] in) {
		long t = SystemClock.uptimeMillis();
		if (in[0].equals("key")) {
			int code = Integer.parseInt(in[1]);
			GameHarness.key(app, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
			GameHarness.key(app, new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
		} else {
			float x = Float.parseFloat(in[1]);
			float y = Float.parseFloat(in[2]);
			app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
		System.out.println("play: sent " + String.join(":", in));
	}
}
