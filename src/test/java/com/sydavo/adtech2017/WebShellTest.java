package com.sydavo.adtech2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sydavo.webview.SwipeWebView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2 to 7: the web shell of MainActivity and BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

  private static MainActivity launch() throws Exception {
    return (MainActivity) AppHost.launch(null).get();
  }

  private static WebViewClient client(SwipeWebView webView) {
    return shadowOf(webView).getWebViewClient();
  }

  private static void refresh(SwipeRefreshLayout swipe) throws Exception {
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test
  public void mainFrameErrorShowsNoInternetAndRefreshRetriesFailingUrlThenReloads() throws Exception {
    MainActivity activity = launch();
    SwipeWebView webView = activity.mWebView;
    String failing = MainActivity.SITE + "main/";

    client(webView).onReceivedError(webView, request(MainActivity.SITE + "logo.png", false), null);
    assertEquals(MainActivity.START_PAGE, shadowOf(webView).getLastLoadedUrl());

    client(webView).onReceivedError(webView, request(failing, true), null);
    assertEquals(MainActivity.NO_INTERNET, shadowOf(webView).getLastLoadedUrl());
    assertEquals(failing, webView.failingUrl);

    refresh(activity.mSwipe);
    assertEquals(failing, shadowOf(webView).getLastLoadedUrl());
    refresh(activity.mSwipe);
    assertEquals(1, shadowOf(webView).getReloadInvocations());

    for (String page : new String[]{"index.html", "no-internet.html"}) {
      activity.getAssets().open(page).close();
    }
  }

  @Test
  public void linksRouteBySchemeAndSite() throws Exception {
    MainActivity activity = launch();
    SwipeWebView webView = activity.mWebView;
    ShadowActivity shadow = shadowOf(activity);

    for (String inPlace : new String[]{MainActivity.SITE + "main/", MainActivity.BC_SITE + "x", "file:///android_asset/no-internet.html"}) {
      assertTrue(client(webView).shouldOverrideUrlLoading(webView, inPlace));
      assertEquals(inPlace, shadowOf(webView).getLastLoadedUrl());
      assertNull(shadow.getNextStartedActivity());
    }

    String[][] outside = {
        {"browsers://example.org/a", Intent.ACTION_VIEW, "https://example.org/a"},
        {"unsafe:browser://example.org/b", Intent.ACTION_VIEW, "http://example.org/b"},
        {"tel:+15551234", Intent.ACTION_DIAL, "tel:+15551234"},
        {"mailto:a@example.org", Intent.ACTION_VIEW, "mailto:a@example.org"}};
    for (String[] link : outside) {
      client(webView).shouldOverrideUrlLoading(webView, link[0]);
      Intent started = shadow.getNextStartedActivity();
      assertEquals(link[1], started.getAction());
      assertEquals(link[2], started.getDataString());
    }

    client(webView).shouldOverrideUrlLoading(webView, MainActivity.SITE + "guide.pdf");
    ShadowActivity.IntentForResult pdf = shadow.getNextStartedActivityForResult();
    assertEquals(BrowserActivity.class.getName(), pdf.intent.getComponent().getClassName());
    assertEquals("https://drive.google.com/viewer?url=" + MainActivity.SITE + "guide.pdf", pdf.intent.getStringExtra("url"));

    client(webView).shouldOverrideUrlLoading(webView, "https://other.example/page");
    ShadowActivity.IntentForResult other = shadow.getNextStartedActivityForResult();
    assertEquals(1, other.requestCode);
    assertEquals("https://other.example/page", other.intent.getStringExtra("url"));
  }

  private static Button button(Activity activity, String text) {
    java.util.ArrayList<View> found = new java.util.ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return (Button) found.get(0);
  }

  /** Follows an outside link in MainActivity, ends the BrowserActivity it starts with the button, returns its result. */
  private static BrowserActivity browseAndClick(MainActivity main, String buttonText) {
    client(main.mWebView).shouldOverrideUrlLoading(main.mWebView, "https://other.example/page");
    Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
    ShadowWebView web = shadowOf(browser.mWebView);
    assertEquals("https://other.example/page", web.getLastLoadedUrl());
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(browser.mWebView, "https://other.example/next"));
    assertEquals("https://other.example/next", web.getLastLoadedUrl());

    button(browser, buttonText).performClick();
    assertTrue(browser.isFinishing());
    shadowOf(main).receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    return browser;
  }

  @Test
  public void browserKeepsLinksInsideAndHomeReloadsStartPage() throws Exception {
    MainActivity main = launch();
    main.mWebView.loadUrl(MainActivity.SITE + "main/");
    BrowserActivity home = browseAndClick(main, "Home");
    assertTrue(shadowOf(home).getResultIntent().getBooleanExtra("goHome", false));
    assertEquals(MainActivity.START_PAGE, shadowOf(main.mWebView).getLastLoadedUrl());

    main.mWebView.loadUrl(MainActivity.SITE + "main/");
    BrowserActivity back = browseAndClick(main, "Back");
    assertFalse(shadowOf(back).getResultIntent().getBooleanExtra("goHome", true));
    assertEquals(MainActivity.SITE + "main/", shadowOf(main.mWebView).getLastLoadedUrl());
  }

  @Test
  public void browserBackKeyGoesBackThenCloses() {
    Intent intent = new Intent().putExtra("url", "https://other.example/page");
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    shadowOf(browser.mWebView).setCanGoBack(true);
    browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(1, shadowOf(browser.mWebView).getGoBackInvocations());
    assertFalse(browser.isFinishing());

    shadowOf(browser.mWebView).setCanGoBack(false);
    browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertTrue(browser.isFinishing());
    assertFalse(shadowOf(browser).getResultIntent().getBooleanExtra("goHome", true));
  }

  @Test
  public void backKeyGoesBackUnlessPreviousPageIsStartPage() throws Exception {
    MainActivity activity = launch();
    ShadowWebView web = shadowOf(activity.mWebView);
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    web.pushEntryToHistory(MainActivity.START_PAGE);
    web.pushEntryToHistory(MainActivity.SITE + "main/");
    web.pushEntryToHistory(MainActivity.SITE + "contacts");

    activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(MainActivity.SITE + "main/", activity.mWebView.getUrl());
    assertFalse(activity.isFinishing());

    activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(MainActivity.SITE + "main/", activity.mWebView.getUrl());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void mainPageAsksForTokenAndPendingVisitOpensOnce() throws Exception {
    Intent push = new Intent().putExtra("action", "message").putExtra("visit", "messages;conversation=5");
    MainActivity activity = (MainActivity) AppHost.launch(push).get();
    SwipeWebView webView = activity.mWebView;

    client(webView).onPageFinished(webView, MainActivity.SITE + "main/");
    assertEquals("javascript: window.onload = function() { window.location.href = 'messages;conversation=5'; }",
        shadowOf(webView).getLastLoadedUrl());

    client(webView).onPageFinished(webView, MainActivity.SITE + "main/");
    assertEquals("javascript:try{ AppBridge.setDeviceToken(native.deviceToken); AppBridge.setBaseURL(native.getBaseURL()); }catch(e){}",
        shadowOf(webView).getLastLoadedUrl());

    webView.loadUrl(MainActivity.SITE + "contacts");
    client(webView).onPageFinished(webView, MainActivity.SITE + "contacts");
    assertEquals(MainActivity.SITE + "contacts", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void progressDrivesMaskAndSpinnerAndScrollDrivesSwipe() throws Exception {
    MainActivity activity = launch();
    SwipeWebView webView = activity.mWebView;

    shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
    assertEquals(View.VISIBLE, activity.mMask.getVisibility());
    assertTrue(activity.mSwipe.isRefreshing());
    shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
    assertEquals(View.GONE, activity.mMask.getVisibility());
    assertFalse(activity.mSwipe.isRefreshing());

    webView.scrollTo(0, 200);
    assertFalse(activity.mSwipe.isEnabled());
    webView.scrollTo(0, 0);
    assertTrue(activity.mSwipe.isEnabled());

    activity.jsBridge.scrollbar("12");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.mSwipe.isEnabled());
    activity.jsBridge.scrollbar("0");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.mSwipe.isEnabled());
  }
}
