package platform;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * A dialog showing one web page. Links open inside it; Back or the close button dismisses it.
 * The size comes from the last setDimensions call, about 90% of the screen by default.
 */
public class WebDialog extends Dialog {
    private static volatile int width;
    private static volatile int height;
    private WebView webView;

    /**
     * Called on the game thread with {url, width, height}; the sizes are optional pixels. A
     * missing, unreadable or non-positive size uses the default. Never throws.
     */
    public static void setDimensions(Object[] args) {
        width = 0;
        height = 0;
        try {
            width = Integer.parseInt(String.valueOf(args[1]).trim());
            height = Integer.parseInt(String.valueOf(args[2]).trim());
        } catch (Exception e) {
            // The sizes not given keep the default.
        }
    }

    public WebDialog(Activity activity, String url) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        Button close = new Button(activity);
        close.setText("X");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        getWindow().setLayout(width > 0 ? width : dm.widthPixels * 9 / 10,
                height > 0 ? height : dm.heightPixels * 9 / 10);
        webView.loadUrl(url);
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.destroy();
    }
}
