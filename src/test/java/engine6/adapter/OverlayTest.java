/*
 * Checks the Android overlays of GameActivity under Robolectric: the input view, the video view,
 * the web view, and where Back goes with and without an exit check. Results reach getViewData,
 * which stays null while an overlay is open, gives "" on cancel or Back, and gives the typed text
 * or the caught link otherwise. After each UI call, GameHarness.idle runs the work that was posted
 * to the main looper.
 */
package engine6.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Process;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.zenravio.sankuo.GameActivity;

import engine6.engine.GsConfig;
import engine6.engine.ScriptThread;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;

import testsupport.GameHarness;
import testsupport.Scripts;

/** Input, video and web overlays above the game, and where Back goes. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	/** Back as the device sends it: first to the views before the keyboard, then the usual way. */
	private static void back(AdaApplication app) {
		GameHarness.key(app, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Runs the posted work so that the effects of Back are visible to the assertions that
		// follow.
		GameHarness.idle();
	}

	/** Scripts and files stay across the tests of this JVM: each test starts from the shipped start.cs. */
	@Before
	public void shippedStart() {
		ScriptThread.clearCache();
		// Deletes the start script that another test may have stored, so each test starts from the
		// shipped one.
		new File(GameHarness.baseDir(), "update/start.cs").delete();
	}

	@Test
	public void inputViewGivesTypedTextOrOriginal() {
		Scripts s = new Scripts();
		Scripts.Routine main = s.routine("Main_0");
		// Opens the input view with text "ab", hint "Your name", type 2 and limit 6. The
		// assertions below expect a password field.
		main.pushStr("ab").pushStr("Your name").pushInt(2).pushInt(6).builtin(1941500487, 4).pop();
		int loop = main.pc();
		main.setGlobal("Typed", () -> main.builtin(-1393179633, 0));
		main.waitFrame().raw(16, loop);
		GameHarness.putStart(s);
		// One more frame after Typed first appears lets the view finish showing. Typed stays null
		// while the view is open.
		GameHarness<GameActivity> h = GameHarness.start(GameActivity.class).framesUntil("Typed", 20).frames(1);
		AdaApplication.InputView input = h.app.inputView;

		assertEquals(View.VISIBLE, input.getVisibility());
		assertEquals("ab", input.editText.getText().toString());
		assertEquals("Your name", input.editText.getHint().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.editText.getInputType());
		assertNull(GsConfig.getString("Typed"));
		// Characters above 0xFF weigh two: "ab中文" reaches the limit 6, one more letter is refused.
		input.editText.getText().append("中文");
		input.editText.getText().append("x");
		assertEquals("ab中文", input.editText.getText().toString());
		input.confirmButton.performClick();
		// The script reads the confirmed text in the next frame.
		h.frames(1);
		assertEquals("ab中文", GsConfig.getString("Typed"));
		assertEquals(View.GONE, input.getVisibility());

		h.app.showInputView("ab", "", 0, 0);
		GameHarness.idle();
		input.editText.setText("changed");
		// Cancel returns the original "ab", not the edited text.
		input.cancelButton.performClick();
		assertEquals("ab", h.app.getViewData());

		h.app.showInputView("ab", "", 0, 0);
		GameHarness.idle();
		input.editText.setText("changed");
		// Back acts like cancel: the original text is returned, the view is hidden and focus is
		// cleared.
		back(h.app);
		assertEquals("ab", h.app.getViewData());
		assertEquals(View.GONE, input.getVisibility());
		assertNull(h.app.focusedView);
	}

	@Test
	public void videoViewClosesOnBackOrTapWhenCancelable() {
		GameHarness<GameActivity> h = GameHarness.start(GameActivity.class);
		GameHarness.put("intro.mp4", new byte[] {1, 2, 3});
		h.app.showVideoView("intro.mp4", true);
		GameHarness.idle();
		AdaApplication.GameVideoView video = h.app.videoView;
		ShadowVideoView shadow = shadowOf(video);

		String path = AdaResource.getBaseDirectory() + "intro.mp4";
		assertTrue(new File(path).exists());
		assertEquals(path, shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// The game view is hidden while the video plays and shown again when the video closes.
		assertEquals(View.GONE, h.app.context.getVisibility());
		assertNull(h.app.getViewData());
		back(h.app);
		assertEquals("", h.app.getViewData());
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, h.app.context.getVisibility());

		h.app.showVideoView("intro.mp4", true);
		GameHarness.idle();
		video = h.app.videoView;
		// A tap closes a cancelable video in the same way Back does.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("", h.app.getViewData());
		assertNull(video.getParent());

		// Not cancelable: Back and taps leave it playing until it completes.
		h.app.showVideoView("intro.mp4", false);
		GameHarness.idle();
		video = h.app.videoView;
		back(h.app);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNull(h.app.getViewData());
		// The video stays attached to rootLayout after both Back and the tap.
		assertSame(h.app.rootLayout, video.getParent());
		// The shadow does not play media, so completion is triggered by hand. That ends the video
		// with "".
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals("", h.app.getViewData());
		assertNull(video.getParent());
	}

	@Test
	public void webViewGivesResultLinkOrEmptyOnBack() {
		GameHarness<GameActivity> h = GameHarness.start(GameActivity.class);
		// The shadow WebView records loaded URLs without fetching them.
		String url = "http://127.0.0.1:1/notice.html";
		h.app.showWebView(url, "Notice");
		GameHarness.idle();
		AdaApplication.GameWebView web = h.app.webView;
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, h.app.context.getVisibility());
		back(h.app);
		assertEquals("", h.app.getViewData());
		assertNull(web.getParent());
		assertEquals(View.VISIBLE, h.app.context.getVisibility());

		h.app.showWebView(url, "Notice");
		GameHarness.idle();
		web = h.app.webView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// An http link is taken over and loaded in the same view, and no result is given.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:1/more.html"));
		assertEquals("http://127.0.0.1:1/more.html", shadowOf(web).getLastLoadedUrl());
		assertNull(h.app.getViewData());
		client.shouldOverrideUrlLoading(web, "sankuo://result?id=7");
		assertEquals("sankuo://result?id=7", h.app.getViewData());
		assertNull(web.getParent());
		assertNull(h.app.focusedView);
	}

	@Test
	public void backWithoutOverlayAsksBeforeExit() {
		GameHarness<GameActivity> h = GameHarness.start(GameActivity.class).frames(1);
		// Saved so that the test can check that cancelling the game's own dialog leaves
		// FramesPerSecond unchanged.
		int fps = GsConfig.getNumber("FramesPerSecond");
		// The channel's InitializeConfig sends Back to the SDK's exit dialog.
		assertTrue(GsConfig.getBoolean("AppWillCheckExit"));
		back(h.app);
		AlertDialog sdkDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel closes the dialog; the activity keeps running and the process is not killed.
		sdkDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		GameHarness.idle();
		assertFalse(sdkDialog.isShowing());
		assertFalse(h.app.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		back(h.app);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHarness.idle();
		// The channel ends the process itself; Robolectric only records the kill.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// With the exit check turned off, Back opens the game's own dialog instead.
		GsConfig.setBoolean("AppWillCheckExit", false);
		back(h.app);
		AlertDialog own = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit the game?", shadowOf(own).getTitle().toString());
		own.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		GameHarness.idle();
		assertFalse(h.app.isFinishing());
		assertEquals(fps, GsConfig.getNumber("FramesPerSecond"));
		back(h.app);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHarness.idle();
		// Confirming the game's own dialog finishes the activity.
		assertTrue(h.app.isFinishing());
	}

	@Test
	public void inputViewWeighsTheEditedTextAndTypesMultilineAsText() {
		GameHarness<GameActivity> h = GameHarness.start(GameActivity.class);
		h.app.showInputView("ab中文", "", 0, 6);
		GameHarness.idle();
		AdaApplication.InputView input = h.app.inputView;
		// At the limit 6, "中文" selected and replaced by "cd" gives 4 and is kept.
		input.editText.getText().replace(2, 4, "cd");
		assertEquals("abcd", input.editText.getText().toString());
		// The same InputView is reused; type 1 gives a multi-line text field.
		h.app.showInputView("", "", 1, 0);
		GameHarness.idle();
		int type = input.editText.getInputType();
		assertEquals(InputType.TYPE_CLASS_TEXT, type & InputType.TYPE_MASK_CLASS);
		assertTrue((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
	}

	@Test
	public void webViewBackGoesBackAPageThenCloses() {
		GameHarness<GameActivity> h = GameHarness.start(GameActivity.class);
		String url = "http://127.0.0.1:1/notice.html", more = "http://127.0.0.1:1/more.html";
		h.app.showWebView(url, "Notice");
		GameHarness.idle();
		AdaApplication.GameWebView web = h.app.webView;
		// The user follows a link: the WebView's history holds both pages.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, more);
		shadowOf(web).pushEntryToHistory(more);
		back(h.app);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertSame(h.app.rootLayout, web.getParent());
		assertNull(h.app.getViewData());
		back(h.app);
		assertEquals("", h.app.getViewData());
		assertNull(web.getParent());
	}
}
