/*
 * Hosts a single WebView that opens the page passed in the "url" extra, keeps every link it
 * follows inside that same view, and walks web history on Back. When history runs out, or either
 * handler is invoked, it returns result code 1 with a boolean "goHome" extra and finishes, so the
 * launching activity decides what to load next.
 */
package com.sydavo.adtech2017;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sydavo.webview.SwipeWebView;

public class BrowserActivity extends AppCompatActivity {
	final private static String TAG = BrowserActivity.class.getSimpleName();
	/**
	 * Static, so it holds the last URL opened by any instance and is overwritten on each onCreate.
	 */
	public static String FIRST_PAGE = null;

	SwipeRefreshLayout mSwipe = null;
	FrameLayout mFrame = null;
	WebView mWebView = null;
	ImageView mMask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		mMask = findViewById(R.id.mask);
		mSwipe = findViewById(R.id.swipe);
		// The mask image and swipe layout are passed to the WebView constructor, so both must be
		// looked up before it is built.
		mWebView = new SwipeWebView(this, mMask, mSwipe);

		mFrame = findViewById(R.id.frame);
		// Index 0 places the WebView beneath the frame's other children.
		mFrame.addView(mWebView, 0);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                return handleUri(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
                return handleUri(view, request.getUrl().toString());
            }
            
            // Both overrides end here; loading the URL into the same view and returning true keeps
            // every navigation inside this activity.
            private boolean handleUri(@NonNull WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

		FIRST_PAGE = getIntent().getExtras().getString("url");
		Log.e(TAG, FIRST_PAGE);
		mWebView.loadUrl(FIRST_PAGE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first unwinds web history; only with none left does it close with goHome false.
			if (mWebView.canGoBack()) mWebView.goBack();
			else onNavClicked(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onHomeClicked(View view) {
		onNavClicked(true);
	}

	public void onBackClicked(View view) {
		onNavClicked(false);
	}

	void onNavClicked(boolean goHome) {
		Intent intent = new Intent();
		intent.putExtra("goHome", goHome);
		// The result code is 1 for both buttons; the caller tells them apart only by the goHome
		// extra.
		setResult(1, intent);
		finish();
	}
}
