/*
 * Robolectric tests of MainActivity's launch: the WebView in the frame, the timed hiding of the
 * startup image, that image's top-left crop scaling, the stored base URL, and finishing when the
 * activity is not the task root.
 */
package com.sydavo.adtech2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.sydavo.application.TopCropImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launch: the startup image over the start page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchShowsStartupImageForThreeSecondsAndLoadsStartPage() throws Exception {
    MainActivity activity = AppHost.launchMain();
    // The WebView must be the frame's first child.
    assertSame(activity.mWebView, ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(0));
    assertEquals(MainActivity.START_PAGE, AppHost.loaded(activity));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertEquals(View.VISIBLE, activity.mStart.getVisibility());
    // Hidden after 3 s on the main looper: still visible at 2900 ms, gone 100 ms later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(View.GONE, activity.mStart.getVisibility());
  }

  @Test
  public void startupImageCoversItsViewFromTheTopLeft() throws Exception {
    MainActivity activity = AppHost.launchMain();
    float[] values = new float[9];
    // The image is 90x160: a tall view matches heights, a wide view matches widths.
    activity.mStart.layout(0, 0, 100, 400);
    activity.mStart.getImageMatrix().getValues(values);
    // For 100x400, heights give 400/160 = 2.5 and widths 100/90 ≈ 1.11; the larger factor wins, so
    // the image covers the view.
    assertEquals(400f / 160, values[Matrix.MSCALE_X], 1e-4);
    activity.mStart.layout(0, 0, 900, 400);
    activity.mStart.getImageMatrix().getValues(values);
    // For 900x400, widths give 10 against 2.5, so the scale is 10.
    assertEquals(900f / 90, values[Matrix.MSCALE_Y], 1e-4);
    // Zero translation keeps the image anchored at the top-left corner, so only the right or
    // bottom is cropped.
    assertEquals(0f, values[Matrix.MTRANS_X] + values[Matrix.MTRANS_Y], 0);
    // An image view is laid out before its image is set.
    new TopCropImageView(activity, null).layout(0, 0, 100, 400);
  }

  @Test
  public void storedBaseUrlIsLoadedFromHost() throws Exception {
    // commit writes synchronously, so the value is in place before the launch reads it.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("BaseURL", "/app/organizer/main/").commit();
    assertEquals(MainActivity.HOST + "/app/organizer/main/", AppHost.loaded(AppHost.launchMain()));
  }

  @Test
  public void instanceThatIsNotTaskRootFinishes() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    shadowOf(controller.get()).setIsTaskRoot(false);
    // Not being task root makes the activity finish during create.
    assertTrue(controller.create().get().isFinishing());
  }
}
