package com.sydavo.adtech2017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app under Robolectric as Android does, runs its main looper
 * for 3 s and prints what it shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Activity activity = AppHost.launch(null).get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.frame)).getChildAt(0);
    System.out.println("Started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
    System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("Startup image hidden: " + (activity.findViewById(R.id.startup).getVisibility() == View.GONE));
  }
}
