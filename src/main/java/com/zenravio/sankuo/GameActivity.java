/*
 * Starts the game with a window that lays out behind the system bars in a stable fullscreen
 * layout, and these flags are set before the inherited creation runs.
 */
package com.zenravio.sankuo;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class GameActivity extends Application {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		super.onCreate(savedInstanceState);
	}
}
