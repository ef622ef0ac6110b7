/*
 * Counts started activities through lifecycle callbacks that onCreate registers on this same
 * object, and treats the app as foreground while the count is above zero; the counter is static,
 * so isForeground works without an Application reference.
 */
package com.sydavo.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so the push service can tell whether the app is in the
 * foreground.
 */
public class ForegroundApplication extends Application implements Application.ActivityLifecycleCallbacks {

  private static int started = 0;

  public static boolean isForeground() {
    return started > 0;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Counting starts from zero before the callbacks are registered, so only starts seen from here
    // on are counted.
    started = 0;
    registerActivityLifecycleCallbacks(this);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    started++;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    started--;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
