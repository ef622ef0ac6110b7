/*
 * A WebView wired to a SwipeRefreshLayout and a mask image. Pulling down reloads the page, or
 * retries the URL in failingUrl if one is set. Progress callbacks show the mask and spinner while
 * a page loads and hide both at 100. Pull-to-refresh is allowed only while the page is scrolled to
 * the top.
 */
package com.sydavo.webview;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeWebView extends WebView {

  private final static String TAG = SwipeWebView.class.getSimpleName();

  private SwipeWebView mWebView;
  private ImageView mMask;
  protected SwipeRefreshLayout mSwipe;

  public String failingUrl = "";

  /**
   * Leaves mSwipe and mMask null and installs no refresh or progress handling, which is why
   * onScrollChanged checks mSwipe for null.
   */
  public SwipeWebView(Context context) {

    super(context);
  }

  public SwipeWebView(Context context, ImageView mask, SwipeRefreshLayout swipe) {

    super(context);
    mWebView = SwipeWebView.this;

    mMask = mask;
    // An empty listener makes the mask clickable, so touches that land on it are consumed.
    mMask.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    });

    mSwipe = swipe;
    mSwipe.setColorSchemeColors(Color.parseColor("#d1242a"), Color.parseColor("#000000"));
    mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {

        mMask.setVisibility(VISIBLE);

        if (mWebView != null) {

          // failingUrl is cleared before it is loaded, so the next pull does a plain reload unless
          // failingUrl is set again.
          if (failingUrl.isEmpty()) {

            mWebView.reload();
          } else {

            String url = failingUrl;
            failingUrl = "";
            mWebView.loadUrl(url);
          }
        }
      }
    });

    getSettings().setJavaScriptEnabled(true);
    getSettings().setDomStorageEnabled(true);

    setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {

        Log.e(TAG, "onProgressChanged: " + newProgress);

        if (newProgress == 100) {
          mSwipe.setRefreshing(false);
          mMask.setVisibility(GONE);
        } else {
          // The check stops each intermediate progress step from restarting the spinner; a pull
          // that has already started refreshing keeps its spinner.
          if (!mSwipe.isRefreshing()) {
            mMask.setVisibility(VISIBLE);
            mSwipe.setRefreshing(true);
          }
        }
        super.onProgressChanged(view, newProgress);
      }

      @Override
      public void onRequestFocus (WebView view) {
        super.onRequestFocus(view);
      }
    });
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    // Pull to refresh is allowed only at the top, so downward drags elsewhere scroll the page
    // instead. A view built without a SwipeRefreshLayout has none to drive.
    if (mSwipe == null) return;
    if (getScrollY() == 0)
      mSwipe.setEnabled(true);
    else
      mSwipe.setEnabled(false);
  }
}
