/*
 * Drives the platform bridge as game scripts do: each test sends an action through doAction, runs
 * the posted main-thread work, and then reads getState and getResult. The harness stops the
 * activity's frame thread, so work that reaches the game only shows up after h.frames. Replies
 * made on a worker thread are polled with await. Settings on the sign-in SDK are static, so the
 * tests that change them reset them in finally blocks.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.zenravio.sankuo.GameActivity;

import engine6.engine.GsConfig;

import panda0.natalia.crasher.android.record.KeyValueDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import testsupport.GameHarness;

/** The platform's actions as the scripts call them: doAction, then getState and getResult. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	/**
	 * Holds the started activity; frames run only when a test calls h.frames.
	 */
	private GameHarness<GameActivity> h;
	private Platform platform;

	@Before
	public void start() {
		// Mounts storage, sets the activity up through its lifecycle, and then stops its frame
		// thread.
		h = GameHarness.start(GameActivity.class);
		platform = h.app.platform;
	}

	/** doAction with string args, as Application.invokeFunction passes them; then the main looper. */
	private int act(String action, String... args) {
		// A call with no arguments passes null, not an empty array.
		platform.doAction(action, args.length == 0 ? null : args);
		// Runs the work that the action posted to the main looper, so the state read next is
		// settled.
		GameHarness.idle();
		return platform.getState();
	}

	/** For replies from a worker thread: idles until the state leaves State_Doing, at most 5 s. */
	private int await() throws InterruptedException {
		// The state is checked before each sleep, so a state that has already settled returns at
		// once; after 500 tries the state is returned as it is, so a reply that never comes fails
		// the caller's assertion as State_Doing.
		for (int i = 0; i < 500 && platform.getState() == Platform.State_Doing; i++) {
			Thread.sleep(10);
			GameHarness.idle();
		}
		return platform.getState();
	}

	@Test
	public void storageRoundTrips() throws Exception {
		// "sankuo" keeps saveDB in the file record: every arg, key first, comes back.
		assertEquals(Platform.State_Success, act("saveDB", "k", "1", "a b"));
		// The result holds the key followed by every stored value.
		assertEquals(Platform.State_Success, act("selectDB", "k"));
		assertArrayEquals(new Object[]{"k", "1", "a b"}, platform.getResult());
		assertEquals(Platform.State_Fail, act("selectDB", "missing"));

		act("savePayMessage", "g1", "s1");
		assertEquals(Platform.State_Success, act("readPayMesssage"));
		assertArrayEquals(new Object[]{"g1", "s1"}, platform.getResult());
		act("deletePayMessage");
		assertEquals(Platform.State_Success, act("readPayMesssage"));
		// Reading after a delete still succeeds, but with an empty result.
		assertEquals(0, platform.getResult().length);

		// VerifiedOrder stores "1001,55" as verified ("2") and replies {null, null}; the only row
		// is verified, so no unverified order is found.
		platform.doAction("VerifiedOrder", new Object[]{"1001", "55"});
		// VerifiedOrder replies from a worker thread, so await polls where act would read too
		// early.
		assertEquals(Platform.State_Success, await());
		assertArrayEquals(new Object[]{null, null}, platform.getResult());
		platform.doAction("getUnVerifiedOrder", null);
		assertEquals(Platform.State_Fail, await());

		// An order kept unverified under "<id>,<n>" is found, and VerifiedOrder marks that row.
		KeyValueDB db = KeyValueDB.getInstance(h.app);
		db.useTable("payTable");
		// Writes the row straight into payTable with the unverified marker "1".
		db.store("1002,56", "1");
		platform.doAction("getUnVerifiedOrder", null);
		assertEquals(Platform.State_Success, await());
		// The key "1002,56" comes back split at the comma into two strings.
		assertArrayEquals(new Object[]{"1002", "56"}, platform.getResult());
		platform.doAction("VerifiedOrder", new Object[]{"1002", "56"});
		await();
		platform.doAction("getUnVerifiedOrder", null);
		assertEquals(Platform.State_Fail, await());
	}

	@Test
	public void deviceAnswers() {
		DisplayMetrics dm = h.app.getResources().getDisplayMetrics();
		assertEquals(Platform.State_Success, act("DeviceInfo", "resolution"));
		// Expected as widthxheight of the display metrics, for example "480x800".
		assertArrayEquals(new Object[]{dm.widthPixels + "x" + dm.heightPixels}, platform.getResult());
		assertEquals(Platform.State_Fail, act("DeviceInfo", "nope"));

		// 3 GiB free in 4096-byte blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 786432, 786432);
		assertEquals(Platform.State_Success, act("FreeDisk"));
		assertArrayEquals(new Object[]{"3072"}, platform.getResult());

		// Robolectric's default network is a connected mobile one; the host has no su.
		assertEquals(Platform.State_Success, act("MachineState"));
		assertArrayEquals(new Object[]{"2", "0"}, platform.getResult());

		// The leading spaces and the trailing newline are expected to be trimmed before the text
		// reaches the clipboard.
		act("SetClipboardTxt", "  code 42\n");
		ClipboardManager cm = (ClipboardManager) h.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code 42", cm.getPrimaryClip().getItemAt(0).getText().toString());

		assertEquals(Platform.State_Success, act("EnablePay"));
		// The answer is the string "true", not a Boolean.
		assertArrayEquals(new Object[]{"true"}, platform.getResult());

		act("ShowMiniWeb", "http://127.0.0.1/pay");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Searches the dialog's whole view tree, because the WebView can be nested at any depth.
		WebView web = find(WebView.class, dialog.getWindow().getDecorView());
		assertEquals("http://127.0.0.1/pay", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void initializeLoginLogout() {
		platform.doAction("Initialize", null);
		// Before the main looper runs, the posted initialization has not finished.
		assertEquals(Platform.State_Doing, platform.getState());
		GameHarness.idle();
		assertEquals(Platform.State_Success, platform.getState());
		// A second Initialize is expected to succeed at once, with no idle.
		platform.doAction("Initialize", null);
		assertEquals(Platform.State_Success, platform.getState());

		// The InitializeConfig action reaches the game's globals on the next frame.
		h.frames(1);
		assertEquals(20, GsConfig.getNumber("Agent"));
		assertEquals(2, GsConfig.getNumber("Channel"));
		assertTrue(GsConfig.getBoolean("AppWillCheckExit"));
		assertTrue(GsConfig.getBoolean("AppCustomUI"));
		assertFalse(GsConfig.getBoolean("AppUserCenter"));
		assertTrue(GsConfig.getBoolean("ExtractPlugin"));
		assertEquals("" + Build.TIME, GsConfig.getString("ProductionTime"));

		assertEquals(Platform.State_Success, act("Login"));
		Object[] user = platform.getResult();
		assertEquals(2, user.length);
		assertFalse(((String) user[0]).isEmpty());
		// The second field ends in "||2.0.2", whatever the fields before it hold.
		assertTrue(((String) user[1]).endsWith("||2.0.2"));

		// This channel's logout asks through the exit dialog; No logs out and the game goes on.
		assertEquals(Platform.State_Doing, act("Logout"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		GameHarness.idle();
		assertEquals(Platform.State_Success, platform.getState());
		// Answering No queues no action for the game.
		assertEquals(0, h.app.actionQueue.size());

		// A failed (-102) or cancelled (-12) sign-in ends the login as failed.
		try {
			MiCommplatform.setLoginCodeForTest(-102);
			assertEquals(Platform.State_Fail, act("Login"));
			MiCommplatform.setLoginCodeForTest(-12);
			assertEquals(Platform.State_Fail, act("Login"));
		} finally {
			// The login code is static and outlives the test, so 0 is restored even when an
			// assertion fails.
			MiCommplatform.setLoginCodeForTest(0);
		}
	}

	@Test
	public void payAnswersUnpaidUnlessSetPaid() {
		assertEquals(Platform.State_Fail, act("Pay", "600", "ext"));
		MiCommplatform.setPaidForTest(true);
		try {
			assertEquals(Platform.State_Success, act("Pay", "600", "ext"));
		} finally {
			// The paid flag is static; it is cleared so later tests see a failed Pay again.
			MiCommplatform.setPaidForTest(false);
		}
	}

	@Test
	public void exitAsksAndNoKeepsTheGame() {
		platform.doAction("Exit", null);
		GameHarness.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Exit the game?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		GameHarness.idle();
		assertFalse(dialog.isShowing());
		assertFalse(h.app.isFinishing());
		// Runs a frame after No to show that the game still processes frames.
		h.frames(1);
	}

	@Test
	public void roleEventsContactsAndDestroy() {
		for (String action : new String[]{"CreateRole2", "Register", "Level_up", "submit"}) {
			// The action name is the assertion message, so a failure names the event that failed.
			assertEquals(action, Platform.State_Success, act(action, "1001", "hero", "7"));
		}
		assertEquals(Platform.State_Success, act("Contacts"));
		assertEquals(0, platform.getResult().length);

		// destroy (from onDestroy) unregisters the network receiver and never throws
		int receivers = shadowOf(h.app.getApplication()).getRegisteredReceivers().size();
		platform.destroy();
		assertEquals(receivers - 1, shadowOf(h.app.getApplication()).getRegisteredReceivers().size());
	}

	/**
	 * Depth-first, in pre-order: the view itself is checked before its children, the first match
	 * is returned, and null means that no view of the type exists.
	 */
	private static <V extends View> V find(Class<V> type, View v) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(type, ((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
