package com.sydavo.adtech2017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays the host's part: the launcher, media player, storage and home screen of a device. */
class AppHost {

  private static Application process;
  private static File storage;

  /** Starts the manifest's launcher activity, with the given extras, as the launcher would. */
  static ActivityController<? extends Activity> launch(Intent extras) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    if (process != app) {
      // Each test is a new process: drop the LocalBroadcastManager, and its receivers, that an
      // earlier test left in the shared class.
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
      process = app;
    }
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.pop),
        new ShadowMediaPlayer.MediaInfo(150, 0));
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (extras != null) intent.putExtras(extras);
    Class<?> launcher = Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
  }

  static MainActivity launchMain() throws Exception {
    return (MainActivity) launch(null).get();
  }

  static String loaded(MainActivity activity) {
    return shadowOf(activity.mWebView).getLastLoadedUrl();
  }

  /** Mounts external storage: one fixed root with the public Pictures folder (FileProvider keeps its roots). */
  static void mountStorage() throws Exception {
    if (storage == null) storage = Files.createTempDirectory("sdcard").toFile();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
  }

  /** Installs a home screen whose launcher takes the badge broadcast. */
  static void installLauncher() {
    for (String action : new String[]{Intent.ACTION_MAIN, "android.intent.action.BADGE_COUNT_UPDATE"}) {
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new ActivityInfo();
      info.activityInfo.packageName = "com.example.launcher";
      info.activityInfo.name = "com.example.launcher.Home";
      Intent intent = new Intent(action);
      if (action.equals(Intent.ACTION_MAIN)) intent.addCategory(Intent.CATEGORY_HOME);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
  }

  /** The badge count that the launcher got last. */
  static int badge() {
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
  }
}
