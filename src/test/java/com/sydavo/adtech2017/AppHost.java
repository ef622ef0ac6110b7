package com.sydavo.adtech2017;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays the host's part: starts the launcher activity as Android does, with the media a device has. */
class AppHost {

  /** Starts the manifest's launcher activity, with the given extras, as the launcher would. */
  static ActivityController<? extends Activity> launch(Intent extras) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.pop),
        new ShadowMediaPlayer.MediaInfo(150, 0));
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (extras != null) intent.putExtras(extras);
    Class<? extends Activity> launcher =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(launcher, intent).setup();
  }

  private static File storage;

  /**
   * Mounts the external storage as a device has it: one fixed root holding the public Pictures
   * folder (FileProvider keeps the roots it found once).
   */
  static File mountStorage() throws Exception {
    if (storage == null) storage = Files.createTempDirectory("sdcard").toFile();
    File root = storage;
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    pictures.mkdirs();
    return pictures;
  }
}
