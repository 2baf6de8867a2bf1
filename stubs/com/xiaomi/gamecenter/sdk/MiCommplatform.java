// Stand-in: the store's game SDK (sign-in, billing, exit dialog); no store service is contacted.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

/**
 * Sign-in answers 0 with a local guest account, unless a test has set another code with
 * setLoginCodeForTest. Billing answers unpaid (-18004) unless a test
 * has called setPaidForTest(true). The exit dialog answers 10001 for Yes and 10000 for No.
 * Every answer comes on the main thread.
 */
public class MiCommplatform {

	private static final MiCommplatform instance = new MiCommplatform();
	private static volatile boolean paid;
	private static volatile int loginCode;

	public static MiCommplatform getInstance() {
		return instance;
	}

	/** Only tests call this; main code never marks a purchase paid. */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	/** Only tests call this: the code that later sign-ins answer. */
	public static void setLoginCodeForTest(int code) {
		loginCode = code;
	}

	public void onUserAgreed(Activity activity) {
	}

	/** Guest sign-in: the uid is a UUID kept in the app's preferences, the session a new UUID. */
	public void miLogin(Activity activity, final OnLoginProcessListener listener) {
		SharedPreferences prefs = activity.getSharedPreferences("guest_account", Activity.MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString("uid", uid).commit();
		}
		final MiAccountInfo account = new MiAccountInfo(uid, UUID.randomUUID().toString());
		final int code = loginCode;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.finishLoginProcess(code, account);
			}
		});
	}

	public void miUniPay(Activity activity, MiBuyInfo info, final OnPayProcessListener listener) {
		final int code = paid ? 0 : -18004;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.finishPayProcess(code);
			}
		});
	}

	/** A non-cancelable confirm dialog built from app_info_exit, app_info_y and app_info_n. */
	public void miAppExit(final Activity activity, final OnExitListner listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(false);
				builder.setTitle(string(activity, "app_info_exit"));
				builder.setPositiveButton(string(activity, "app_info_y"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onExit(10001);
					}
				});
				builder.setNegativeButton(string(activity, "app_info_n"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onExit(10000);
					}
				});
				builder.create().show();
			}
		});
	}

	private static String string(Activity activity, String name) {
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}
}
