// Replacement: the terms dialog shown on the launch screen.
package com.zenravio.sdk.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * A non-cancelable terms dialog. Agree stores the choice and calls onAgreed; Decline finishes the
 * activity. Once agreed, later calls answer at once unless forceShow is true.
 */
public class ProtocolDialog {

	private static final String PREFS = "protocol";
	private static final String KEY_AGREED = "agreed";

	public static void showDialog(final Activity activity, boolean forceShow, final IProtocolListener listener) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		if (!forceShow && prefs.getBoolean(KEY_AGREED, false)) {
			listener.onAgreed();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle("Terms of Service and Privacy Policy");
		builder.setMessage("Please read and agree to the Terms of Service and the Privacy Policy to play.");
		builder.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(KEY_AGREED, true).commit();
				listener.onAgreed();
			}
		});
		builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.create().show();
	}
}
