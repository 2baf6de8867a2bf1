/*
 * Drives the launch flow under Robolectric: accepting the terms dialog on LogoActivity starts
 * GameActivity after exactly one second and finishes the logo, while GameActivity without storage
 * shows only the storage dialog and starts no game thread.
 */
package com.zenravio.sankuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void agreeingOpensTheGameAfterOneSecond() {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Idling 999 ms first proves nothing starts early; the next single millisecond reaches the
		// one-second mark.
		ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(logo).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());
	}

	@Test
	public void withoutStorageOnlyTheStorageDialogShows() {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog is recognised by its title resource, and a null gameThread shows the game
		// never started.
		assertEquals(game.getString(R.string.app_info_card), shadowOf(dialog).getTitle());
		assertNull(game.gameThread);
	}
}
