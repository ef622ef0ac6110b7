package com.sydavo.adtech2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: Launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchShowsStartupImageForThreeSecondsAndLoadsStartPage() throws Exception {
    MainActivity activity = (MainActivity) AppHost.launch(null).get();
    assertSame(activity.mWebView, ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(0));
    assertEquals(MainActivity.START_PAGE, shadowOf(activity.mWebView).getLastLoadedUrl());

    View startup = activity.findViewById(R.id.startup);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertEquals(View.VISIBLE, startup.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(View.GONE, startup.getVisibility());
  }

  @Test
  public void storedBaseUrlIsLoadedFromHost() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("BaseURL", "/app/organizer/main/").commit();
    MainActivity activity = (MainActivity) AppHost.launch(null).get();
    assertEquals(MainActivity.HOST + "/app/organizer/main/", shadowOf(activity.mWebView).getLastLoadedUrl());
  }

  @Test
  public void instanceThatIsNotTaskRootFinishes() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    shadowOf(controller.get()).setIsTaskRoot(false);
    controller.create();
    assertTrue(controller.get().isFinishing());
  }
}
