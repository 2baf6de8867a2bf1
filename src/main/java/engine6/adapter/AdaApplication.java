/*
 * Android activity shell that hosts a game loop and lays native overlays over the game view.
 * onCreate builds a full-screen FrameLayout holding the AdaContext view and an InputView, calls
 * initMoudle, and starts a GameThread that calls beforeFrameProcess and then context.frameProcess
 * until it is stopped. The show and hide methods post their view work to a Handler made in the
 * constructor, so that work runs on the thread that built the activity, not on the caller's. Each
 * show clears viewData, and each overlay writes its result there when it closes, for getViewData
 * to read. focusedView records the open overlay so the back key goes to it instead of the exit
 * dialog.
 */
package engine6.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public abstract class AdaApplication extends Activity
{
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public AdaContext context;
    public GameThread  gameThread;
    public FrameLayout rootLayout;
    public GameWebView webView;
    public GameVideoView videoView;
    public PowerManager.WakeLock wakeLock;
    /**
     * Text the input view was opened with, line breaks converted to LINE_SEPARATOR; a cancelled
     * input reports this back as viewData.
     */
    public String inputText;
    public InputView inputView;
    /**
     * Overlay result: null while one is pending; the entered or original text from the input view;
     * the intercepted URL from the web view; or an empty string when a video closes or the web
     * view is closed with back.
     */
    public String viewData;
    /**
     * Overlay that currently receives the back key; null when none is open.
     */
    public View focusedView;
    public Handler handler;
    
    public void beforeFrameProcess()
    {

    }
    
    abstract public AdaManager getAdaManager(AdaContext context);
    
    abstract public void initMoudle();
    
    public boolean invokeFunction(String function, Object param, Object local)
    {
        return false;
    }
    
    public AdaApplication()
    {
    	System.out.println("BuildVersion:1.0.1.3");
    	this.handler = new Handler();
    }

    public void exitConfirm()
    {
    	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
    	};
    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			onResume();
    		}
    	};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getStringResource("app_info_exit", "string"));
		builder.setPositiveButton(getStringResource("app_info_y", "string"), exitListener);
		builder.setNegativeButton(getStringResource("app_info_n", "string"), cancelListener);
		// Pausing releases the wake lock and hides the notify while the dialog is up; the cancel
		// listener calls onResume to restore both.
		onPause();
		builder.create().show();
    }

	public String getViewData()
	{
		return viewData;
	}

	public void hideInputView()
    {
    	// InputView.hide goes through finishInput(false), so viewData becomes the original
    	// inputText.
    	handler.post(new Runnable()
	    {
			public void run()
			{
				inputView.hide();
			}
	    });
    }
	
	public void hideVideoView()
    {
		handler.post(new Runnable()
	    {
			public void run()
			{
				// Clearing the field after hiding means a second hide request does nothing, and
				// showVideoView makes a fresh view next time.
				if (videoView != null)
				{
					videoView.hide();
					videoView = null;
				}
			}
	    });
    }
    
    public void hideWebView()
    {
    	handler.post(new Runnable()
	    {
			public void run()
			{
				if (webView != null)
				{
					webView.hide();
					webView = null;
				}
			}
	    });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without mounted external storage only the dialog is shown; rootLayout stays null, which
        // makes onPause, onResume and onDestroy skip their work.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	showCardDialog();
        }
        else
        {
        	rootLayout = new FrameLayout(this);
            // Window features must be requested before setContentView, which comes last here.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Adapter");
            AdaResource.initialize(this);
            // The context must exist before the thread starts because every loop pass calls
            // context.frameProcess; initMoudle runs first so its config values are set before the
            // first frame.
            context = new AdaContext(this);
            rootLayout.addView(context);
            initMoudle();
            gameThread = new GameThread();
            gameThread.start();
            // Added after the context, so the input view is drawn above the game view in the
            // FrameLayout.
            inputView = new InputView(this);
            rootLayout.addView(inputView);
            setContentView(rootLayout);
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (rootLayout != null)
        {
            // The frame thread is joined before music and context are destroyed, so no frame runs
            // against a destroyed context.
            gameThread.exitAndWait();
            AdaMusic.destroy();
            context.destroy();
        }
        
        // Ends the whole process after cleanup, including any thread still alive.
        System.exit(0);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		if (focusedView != null)
    		{
    			return focusedView.onKeyDown(keyCode, event);
    		}
    		else
    		{
    			exitConfirm();
        		return true;
    		}
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        if (rootLayout != null)
        {
            wakeLock.release();
            context.hideNotify();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if (rootLayout != null)
        {
            // With reference counting off, repeated acquires from onResume are all undone by the
            // single release in onPause.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            context.showNotify();
        }
    }
    
    public void showInputView(final String text, final String hint, final int showType, final int maxLength)
    {
    	// Cleared on the caller's thread right away, before the posted work runs, so a caller
    	// polling getViewData sees the request as pending at once.
    	viewData = null;
    	handler.post(new Runnable()
	    {
			public void run()
			{
				inputView.show(text, hint, showType, maxLength);
			}
    	});
    }
    
    public void showVideoView(final String name, final boolean isCancelable)
    {
    	viewData = null;
    	handler.post(new Runnable()
	    {
			public void run()
			{
				if (videoView != null)
				{
					videoView.hide();
				}
				// That hide set "": the new video has no result yet.
				viewData = null;
				videoView = new GameVideoView(AdaApplication.this, isCancelable);
				// Fills the root layout, covering the game view, which show also hides.
				videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
				rootLayout.addView(videoView);
				videoView.show(name);
			}
	    });
    }
    
    public void showWebView(final String url, final String title)
    {
    	viewData = null;
    	handler.post(new Runnable()
	    {
			public void run()
			{
				if (webView != null)
				{
					webView.hide();
				}
				// A new web view is built for each show; the old one is hidden, which destroys it
				// and removes it from the layout.
				webView = new GameWebView(AdaApplication.this);
				rootLayout.addView(webView);
				webView.show(url);
			}
	    });
    }

	public final void showCardDialog()
	{
    	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
    	};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getStringResource("app_info_card", "string"));
		builder.setPositiveButton(getStringResource("app_info_y", "string"), exitListener);
		onPause();
		builder.create().show();
	}

    public final String getStringResource(String name, String type)
    {
        // Resolves the resource id by name at runtime within this package.
        return getString(getResources().getIdentifier(name, type, getPackageName()));
    }
    
    public class GameThread extends Thread
    {
    	/**
    	 * Volatile so the cleared flag written by exitAndWait on another thread is seen by the
    	 * loop.
    	 */
    	public volatile boolean isRunning;
    	
    	public GameThread()
    	{
    		isRunning = true;
    	}
    	
        public void run()
        {
            // Each pass runs the subclass hook and then one context frame, in that order, until
            // isRunning is cleared.
            while (isRunning)
            {
                beforeFrameProcess();
                context.frameProcess();
            }
        }
        
        public void exitAndWait()
        {
        	try
        	{
        		isRunning = false;
            	// Waits for the current pass to finish; an interruption is swallowed by the catch,
            	// and the method then returns without waiting further.
            	join();
        	}
        	catch (Exception e)
        	{
			}
        }
    }
    
    /**
     * Full-screen video overlay that hides the game view while playing and reports completion by
     * setting viewData.
     */
    public class GameVideoView extends VideoView implements MediaPlayer.OnCompletionListener
    {
    	public boolean isCancelable;
    	
    	public GameVideoView(Context context, boolean isCancelable)
    	{
    		super(context);
    		this.isCancelable = isCancelable;
    		setFocusableInTouchMode(true);
    		setFocusable(true);
    		setVisibility(View.GONE);
    		setOnCompletionListener(this);
    	}
    	
    	public void hide()
        {
            // An empty string marks the video as finished, whether it played to the end or was
            // cancelled.
            viewData = "";
            context.setVisibility(View.VISIBLE);
            focusedView = null;
            rootLayout.removeView(this);
        }
    	
    	@Override
    	public void onCompletion(MediaPlayer mp)
    	{
            hide();
    	}
    	
    	@Override
    	public boolean onKeyDown(int keyCode, KeyEvent event)
    	{
    		// Back cancels only cancellable videos; otherwise the key goes to VideoView's own
    		// handling.
    		if (keyCode == KeyEvent.KEYCODE_BACK && isCancelable)
    		{
    			hide();
        		return true;
    		}
    		return super.onKeyDown(keyCode, event);
    	}
    	
    	@Override
    	public boolean onTouchEvent(MotionEvent event)
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN && isCancelable)
			{
				hide();
				return true;
			}
    		return super.onTouchEvent(event);
    	}
    	
    	public void show(String name)
        {
            // The copy is made only when the file is not already present, so each name is copied
            // once and reused afterwards.
            if (!AdaResource.fileIsExist(name))
            {
                // Copy the packaged video to a file so the player can open it by path
                try
                {
                    InputStream in = AdaResource.getResourceContent(name);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads the whole resource into memory before writing it out as one file.
                    for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
                    in.close();
                    AdaResource.setFileContent(name, out.toByteArray(), false);
                }
                catch (Exception ex)
                {
                    // On failure the view stays added but GONE, the game view stays visible and
                    // viewData stays null.
                    System.err.println("Don't find video " + name);
                    return;
                }
            }
            context.setVisibility(View.GONE);
            focusedView = this;
            setVisibility(View.VISIBLE);
            // The player opens the copied file by its full path under the base directory.
            setVideoPath(AdaResource.getBaseDirectory() + name);
            start();
        }
    }
    
    /**
     * Web overlay that loads pages inside itself and treats any link starting with the app's name
     * as a result to hand back.
     */
    public class GameWebView extends WebView
    {
    	public String currentUrl;
    	public String loadedUrl;
    	
    	public GameWebView(Context context)
    	{
    		super(context);
    		setFocusableInTouchMode(true);
    		setFocusable(true);
    		setVisibility(View.GONE);
    		
    		final String appName = context.getString(context.getResources().getIdentifier("app_name_en", "string", context.getPackageName()));
    		WebViewClient client = new WebViewClient()
    		{
    			public boolean shouldOverrideUrlLoading(WebView view, String url)
    			{
    				// Example: a link that starts with the value of app_name_en becomes viewData
    				// and closes the view without being loaded.
    				if (url.startsWith(appName))
    				{
    					viewData = url;
    					hide();
    					return true;
    				}
    				else
    				{
    					// Other links load in this same view through the overridden loadUrl, which
    					// updates loadedUrl.
    					view.loadUrl(url);
    					return true;
    				}
    			}
    		};
    		setWebViewClient(client);
    	}
    	
    	public void hide()
    	{
    		context.setVisibility(View.VISIBLE);
            focusedView = null;
            // The view is destroyed and detached here, so it cannot be shown again.
            destroy();
            rootLayout.removeView(this);
    	}
    	
    	@Override
    	public void loadUrl(String url)
    	{
    		// Example: show("a") sets currentUrl and loadedUrl to "a", so back closes. After a
    		// link to "b", loadedUrl is "b" and back calls goBack; goBack does not pass through
    		// here, so loadedUrl stays "b".
    		loadedUrl = url;
    		super.loadUrl(url);
    	}
    	
    	public boolean onKeyDown(int keyCode, KeyEvent event)
    	{
    		if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			// Back closes the view on the starting page or with no page to go back to;
    			// otherwise it goes back a page.
    			if (currentUrl.equals(loadedUrl) || !canGoBack())
    			{
    				viewData = "";
    				hide();
    				return true;
    			}
    			goBack();
    			return true;
    		}
    		return super.onKeyDown(keyCode, event);
    	}
    	
		public void show(String url)
		{
			context.setVisibility(View.GONE);
			currentUrl = url;
			focusedView = this;
			setVisibility(View.VISIBLE);
			loadUrl(url);
		}
    }
    
    /**
     * Text entry overlay with confirm and cancel buttons; its result goes to viewData through
     * finishInput.
     */
    public class InputView extends LinearLayout
	{
    	public InputMethodManager inputMethodManager;
    	
    	public int maxLength;
		public EditText editText;
		public Button  confirmButton;
		public Button  cancelButton;
		
		public InputView(Context context)
		{
			super(context);
			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			setFocusableInTouchMode(true);
			setFocusable(true);
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			setOrientation(LinearLayout.VERTICAL);
			// Starts hidden; this needs inputMethodManager, which is set above, while
			// finishInput(false) does not touch editText, which is still null at this point.
			hide();
			LinearLayout mainLayout = new LinearLayout(AdaApplication.this);
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			addView(mainLayout);
			LinearLayout editLayout = new LinearLayout(AdaApplication.this);
			LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			editLayoutParams.weight = 2;
			editLayout.setLayoutParams(editLayoutParams);
			mainLayout.addView(editLayout);
			LinearLayout buttonLayout = new LinearLayout(AdaApplication.this);
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			buttonLayoutParams.weight = 8;
			buttonLayout.setLayoutParams(buttonLayoutParams);
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.addView(buttonLayout);
			editText = new EditText(AdaApplication.this);
			LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			editText.setLayoutParams(editTextParams);
			editLayout.addView(editText);
			confirmButton = new Button(AdaApplication.this);
			LinearLayout.LayoutParams confirmButtonParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			confirmButton.setLayoutParams(confirmButtonParams);
			confirmButton.setText("确定");
			buttonLayout.addView(confirmButton);
			cancelButton = new Button(AdaApplication.this);
			LinearLayout.LayoutParams cancelButtonParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cancelButton.setLayoutParams(cancelButtonParams);
			cancelButton.setText("返回");
			buttonLayout.addView(cancelButton);
			// Rejects an edit when the weighted length of the text after it would exceed maxLength.
			// Example: limit 10, box holds "ab中" (4), pasting "中文" (4) gives 8 and is kept;
			// pasting "中文中" (6) gives 10 and is also kept.
			InputFilter inputFilter = new InputFilter()
			{
				// Characters above 0xFF count as two
				private int getLength(CharSequence s)
				{
					int length = 0;
					for (int i = 0; i < s.length(); i++)
					{
						if (s.charAt(i) > 255)
						{
							length += 2;
						}
						else
						{
							length += 1;
						}
					}
					return length;
				}
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
				{
					// Weighted length after the edit: inserted text plus current text minus the
					// span being replaced.
					int length = getLength(source.subSequence(start, end)) + getLength(dest) - getLength(dest.subSequence(dstart, dend));
					// An empty string drops the whole insertion rather than trimming it; null
					// keeps it as typed.
					return length > maxLength ? "": null;
				}
			};
			editText.setFilters(new InputFilter[] {inputFilter});
			confirmButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finishInput(true);
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					hide();
				}
			});
		}
		
		public boolean dispatchKeyEventPreIme(KeyEvent event)
		{
			// Back is caught before the keyboard sees it, so one press closes the keyboard and the
			// view together, as cancel does.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				hide();
				return true;
			}
			else
			{
				return super.dispatchKeyEventPreIme(event);
			}
		}
		
		public void hide()
		{
			finishInput(false);
		}
		
		public void show(String text, String hint, int showType, int maxLen)
		{
			focusedView = this;
			setVisibility(View.VISIBLE);
			final int INPUT_UL_NUM = 0;
			final int INPUT_MULTILINE = 1;
			final int INPUT_NUM_PASSWORD = 2;
			// A limit below 1, such as 0, means no limit.
			if (maxLen < 1)
			{
				maxLen = Integer.MAX_VALUE;
			}
			// The stored copy has its line breaks converted, while the edit box gets the text
			// unchanged.
			inputText = text.replaceAll("\n", LINE_SEPARATOR);
			maxLength = maxLen;
			editText.setText(text);
			editText.setHint(hint);
			// An unknown showType leaves the previous input type and line mode in place.
			switch (showType)
			{
			case INPUT_MULTILINE:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
				editText.setSingleLine(false);
				break;
			case INPUT_NUM_PASSWORD:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editText.setSingleLine(true);
				break;
			case INPUT_UL_NUM:
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editText.setSingleLine(true);
				break;
			}
			editText.requestFocus();
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			inputMethodManager.showSoftInput(editText, 0);
		}
		
		public final void finishInput(boolean confirmed)
		{
			// A confirmed entry has LINE_SEPARATOR turned back into "\n"; a cancelled one returns
			// inputText as stored.
			viewData = confirmed ? editText.getText().toString().replaceAll(LINE_SEPARATOR, "\n") : inputText;
			focusedView = null;
			// Hides the keyboard by this view's window token before the view goes GONE.
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			setVisibility(View.GONE);
		}
	}
}
