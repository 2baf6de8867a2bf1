/*
 * Splash activity. It records the real screen size, shows a protocol dialog, and once the user
 * agrees, waits one second before opening GameActivity and finishing itself. Permission helpers
 * request storage and phone-state permissions under PERMISSION_CODE. The result handler moves on
 * to the game whether or not they were granted. Separate helpers set immersive fullscreen flags
 * and cutout layout.
 */
package com.zenravio.sankuo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.zenravio.sdk.protocol.IProtocolListener;
import com.zenravio.sdk.protocol.ProtocolDialog;

import java.util.ArrayList;

public class LogoActivity extends Activity {			

	/**
	 * Matched in onRequestPermissionsResult to recognise this activity's own request.
	 */
	private static final int PERMISSION_CODE = 220190430;

    /**
     * Holds {width, height} in pixels. It is set in onCreate and is null before that.
     */
    public static int[] ScreenRealSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenRealSize = getScreenRealSize(LogoActivity.this);

        // The game is reached only through onAgreed in the listener below.
        ProtocolDialog.showDialog(LogoActivity.this, false, iProtocolListener);
	}

    private IProtocolListener iProtocolListener = new IProtocolListener() {
        @Override
        public void onAgreed() {
            skipToGame();
        }
    };

    public static int[] getScreenRealSize(Activity activity){
        int[] size = new int[2];
        Point outPoint = new Point();
        // getRealSize includes the areas under the system bars.
        activity.getWindowManager().getDefaultDisplay().getRealSize(outPoint);
        size[0] = outPoint.x;
        size[1] = outPoint.y;
        return size;
    }
	
	public void skipToGame(){
		// The handler posts to the creating thread after 1000 ms. finish() keeps Back from
		// returning to this screen.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LogoActivity.this, com.zenravio.sankuo.GameActivity.class);
				startActivity(intent);
				finish();
			}
		}, 1000);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_CODE) {
			// Only the first result is checked, and only for logging, since both branches continue
			// to the game.
			if (grantResults.length > 0 && grantResults[0] == 0) {
				Log.d("sdki", "onRequestPermissionsResult: suc");
				//means ok.further operation 
				skipToGame();
			} else {
				//means no
				skipToGame();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	private boolean checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> list = new ArrayList<>();
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			list.add(Manifest.permission.READ_PHONE_STATE);
			return checkAndRequestPermissions(list);
		} else {
			return true;
		}
	}
	/**
	 * Returns true when every permission is already granted. Otherwise it requests the missing
	 * ones and returns false, and the outcome arrives later in onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermissions(ArrayList<String> permissions_list) {
		ArrayList<String> permList = new ArrayList<>(permissions_list);
		ArrayList<String> permsNeeded = new ArrayList<>();
		for (String p : permList) {
			int result = ContextCompat.checkSelfPermission(this, p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				permsNeeded.add(p);
			}
		}
		if (permsNeeded.size() == 0) {
			return true;
		} else {
			String[] permArray = permsNeeded.toArray(new String[0]);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(permArray, PERMISSION_CODE);
			}
		}
		return false;
	}

	public static int getFullScreenState() {		
	    // Hides both bars, and the sticky immersive flag lets a swipe show them briefly before
	    // they hide again.
	    return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  |
	    		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN       |
	    		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION         |
	    		View.SYSTEM_UI_FLAG_FULLSCREEN              |
	    		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	}

	public void hideNavigationBar() {				
		if (android.os.Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // On API 28 and later, content may extend into a display cutout along the short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
		int decorFlags = getWindow().getDecorView().getSystemUiVisibility();
		int fullFlags = getFullScreenState();	
		// The flags are rewritten only when they differ from the full set.
		if (decorFlags != fullFlags) {
			getWindow().getDecorView().setSystemUiVisibility(fullFlags);  		
		}		
	}
}
