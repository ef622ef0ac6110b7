/*
 * Robolectric tests of the WebView shell. MainActivity's WebViewClient and WebChromeClient are
 * driven directly to check error pages, link routing, back-key history, pending visits, and the
 * loading mask and swipe refresh. BrowserActivity is built from the intent MainActivity starts, so
 * that its result can be handed back to MainActivity.
 */
package com.sydavo.adtech2017;

import static com.sydavo.adtech2017.AppHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sydavo.webview.SwipeWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The web shell of MainActivity and BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

  private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
  /**
   * The main page URL, used as the current or failing page in several tests.
   */
  private static final String MAIN = MainActivity.SITE + "main/";

  private static WebViewClient client(MainActivity activity) {
    return shadowOf(activity.mWebView).getWebViewClient();
  }

  /** Pulls to refresh, as the SwipeRefreshLayout does when the user lets go. */
  private static void pull(SwipeRefreshLayout swipe) throws Exception {
    // The listener is private in SwipeRefreshLayout, so reflection reaches it to fire a refresh
    // directly.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // A minimal request in which only the URL and the main-frame flag vary.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  @Test
  public void mainFrameErrorShowsNoInternetAndRefreshRetriesFailingUrlThenReloads() throws Exception {
    MainActivity activity = AppHost.launchMain();
    client(activity).onReceivedError(activity.mWebView, request(MainActivity.SITE + "logo.png", false), null);
    // An error for a subresource such as an image leaves the page alone.
    assertEquals(MainActivity.START_PAGE, loaded(activity));
    client(activity).onReceivedError(activity.mWebView, request(MAIN, true), null);
    // A main-frame error replaces the page with the no-internet page.
    assertEquals(MainActivity.NO_INTERNET, loaded(activity));

    pull(activity.mSwipe);
    // The first pull retries the URL that failed, not the error page.
    assertEquals(MAIN, loaded(activity));
    pull(activity.mSwipe);
    // Once the failing URL has been retried, a further pull is a plain reload.
    assertEquals(1, shadowOf(activity.mWebView).getReloadInvocations());
    // Both pages the shell loads exist as assets.
    activity.getAssets().open("index.html").close();
    activity.getAssets().open("no-internet.html").close();
  }

  @Test
  public void linksRouteBySchemeAndSite() throws Exception {
    MainActivity activity = AppHost.launchMain();
    ShadowActivity shadow = shadowOf(activity);
    for (String inPlace : new String[]{MAIN, MainActivity.BC_SITE + "x", MainActivity.NO_INTERNET}) {
      // Site pages, the other site's pages and the error page load in the WebView, and the call
      // returns true.
      assertTrue(client(activity).shouldOverrideUrlLoading(activity.mWebView, inPlace));
      assertEquals(inPlace, loaded(activity));
    }
    assertNull(shadow.getNextStartedActivity());

    String[][] outside = {
        {"browsers://example.org/a", Intent.ACTION_VIEW, "https://example.org/a"},
        {"unsafe:browser://example.org/b", Intent.ACTION_VIEW, "http://example.org/b"},
        {"tel:+15551234", Intent.ACTION_DIAL, "tel:+15551234"},
        {"mailto:a@example.org", Intent.ACTION_VIEW, "mailto:a@example.org"}};
    for (String[] link : outside) {
      client(activity).shouldOverrideUrlLoading(activity.mWebView, link[0]);
      Intent started = shadow.getNextStartedActivity();
      assertEquals(link[1] + " " + link[2], started.getAction() + " " + started.getDataString());
    }

    // A PDF on the site opens in BrowserActivity through an online document viewer.
    client(activity).shouldOverrideUrlLoading(activity.mWebView, MainActivity.SITE + "guide.pdf");
    assertEquals("https://drive.google.com/viewer?url=" + MainActivity.SITE + "guide.pdf",
        shadow.getNextStartedActivityForResult().intent.getStringExtra("url"));
    client(activity).shouldOverrideUrlLoading(activity.mWebView, "https://other.example/page");
    ShadowActivity.IntentForResult other = shadow.getNextStartedActivityForResult();
    assertEquals(BrowserActivity.class.getName(), other.intent.getComponent().getClassName());
    // Other hosts open in BrowserActivity with request code 1 and the URL in its url extra.
    assertEquals(1, other.requestCode);
    assertEquals("https://other.example/page", other.intent.getStringExtra("url"));
  }

  /** Follows an outside link, ends the BrowserActivity it opens with a button, and hands its result back. */
  private static void browseAndClick(MainActivity main, String button) {
    main.mWebView.loadUrl(MAIN);
    client(main).shouldOverrideUrlLoading(main.mWebView, "https://other.example/page");
    // Peeking leaves the start in the queue; its intent both builds the browser and receives the
    // result.
    Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
    ShadowWebView web = shadowOf(browser.mWebView);
    assertEquals("https://other.example/page", web.getLastLoadedUrl());
    web.getWebViewClient().shouldOverrideUrlLoading(browser.mWebView, "https://other.example/next");
    // Links followed inside BrowserActivity load in its own WebView.
    assertEquals("https://other.example/next", web.getLastLoadedUrl());

    ArrayList<View> found = new ArrayList<>();
    browser.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
    assertTrue(browser.isFinishing());
    // The browser's result code and intent go back to the request MainActivity made.
    shadowOf(main).receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
  }

  @Test
  public void browserKeepsLinksInsideAndHomeReloadsStartPage() throws Exception {
    MainActivity main = AppHost.launchMain();
    browseAndClick(main, "Home");
    // Home makes MainActivity reload the start page.
    assertEquals(MainActivity.START_PAGE, loaded(main));
    browseAndClick(main, "Back");
    // Back keeps the main page that was shown before the browser opened.
    assertEquals(MAIN, loaded(main));
  }

  @Test
  public void browserBackKeyGoesBackThenCloses() {
    Intent intent = new Intent().putExtra("url", "https://other.example/page");
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    shadowOf(browser.mWebView).setCanGoBack(true);
    browser.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
    // With history, back goes back one page and the browser stays open.
    assertEquals(1, shadowOf(browser.mWebView).getGoBackInvocations());
    assertFalse(browser.isFinishing());

    shadowOf(browser.mWebView).setCanGoBack(false);
    browser.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
    assertTrue(browser.isFinishing());
    // Without history, back closes the browser with goHome false.
    assertFalse(shadowOf(browser).getResultIntent().getBooleanExtra("goHome", true));
  }

  @Test
  public void backKeyGoesBackUnlessPreviousPageIsStartPage() throws Exception {
    MainActivity activity = AppHost.launchMain();
    // History is the start page, the main page and contacts, with contacts current.
    for (String page : new String[]{MainActivity.START_PAGE, MAIN, MainActivity.SITE + "contacts"}) {
      shadowOf(activity.mWebView).pushEntryToHistory(page);
    }
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
    assertEquals(MAIN, activity.mWebView.getUrl());
    assertFalse(activity.isFinishing());
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
    assertEquals(MAIN, activity.mWebView.getUrl());
    // From the main page the previous entry is the start page, so back finishes the activity
    // instead of going there.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void mainPageAsksForTokenAndPendingVisitOpensOnce() throws Exception {
    // Launch extras as a notification tap gives them, with a visit target.
    Intent push = new Intent().putExtra("action", "message").putExtra("visit", "messages;conversation=5");
    MainActivity activity = (MainActivity) AppHost.launch(push).get();
    client(activity).onPageFinished(activity.mWebView, MAIN);
    // The first finished page runs the pending visit once the document loads.
    assertEquals("javascript: window.onload = function() { window.location.href = 'messages;conversation=5'; }",
        loaded(activity));
    client(activity).onPageFinished(activity.mWebView, MAIN);
    // The visit is used up, so later main-page loads ask the page for its device token and base
    // URL.
    assertEquals("javascript:try{ AppBridge.setDeviceToken(native.deviceToken); "
        + "AppBridge.setBaseURL(native.getBaseURL()); }catch(e){}", loaded(activity));
    activity.mWebView.loadUrl(MainActivity.SITE + "contacts");
    client(activity).onPageFinished(activity.mWebView, MainActivity.SITE + "contacts");
    // Pages other than the main page get no script: the last load is still the page itself.
    assertEquals(MainActivity.SITE + "contacts", loaded(activity));
  }

  @Test
  public void progressDrivesMaskAndSpinnerAndScrollDrivesSwipe() throws Exception {
    MainActivity activity = AppHost.launchMain();
    shadowOf(activity.mWebView).getWebChromeClient().onProgressChanged(activity.mWebView, 30);
    assertEquals(View.VISIBLE, activity.mMask.getVisibility());
    // Partial progress shows the mask and the refresh spinner, and 100 hides both.
    assertTrue(activity.mSwipe.isRefreshing());
    shadowOf(activity.mWebView).getWebChromeClient().onProgressChanged(activity.mWebView, 100);
    assertEquals(View.GONE, activity.mMask.getVisibility());
    assertFalse(activity.mSwipe.isRefreshing());

    activity.mWebView.scrollTo(0, 200);
    // Swipe refresh works only while the page is scrolled to the top.
    assertFalse(activity.mSwipe.isEnabled());
    activity.mWebView.scrollTo(0, 0);
    assertTrue(activity.mSwipe.isEnabled());
    // A view built without a SwipeRefreshLayout scrolls too.
    new SwipeWebView(activity).scrollTo(0, 200);
    activity.jsBridge.scrollbar("12");
    // The page can report its own scroll offset through the bridge: 12 disables swipe refresh and
    // 0 enables it.
    assertFalse(activity.mSwipe.isEnabled());
    activity.jsBridge.scrollbar("0");
    assertTrue(activity.mSwipe.isEnabled());
  }
}
