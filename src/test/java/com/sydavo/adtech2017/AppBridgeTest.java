package com.sydavo.adtech2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.content.SharedPreferences;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sydavo.fcm.FcmReceiverService;
import com.sydavo.webview.JsBridge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 14: the page calls AppBridge; the test plays the page, the permission dialog and the other apps. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private static MainActivity launch() throws Exception {
    return (MainActivity) AppHost.launch(null).get();
  }

  private static String loaded(MainActivity activity) {
    return shadowOf(activity.mWebView).getLastLoadedUrl();
  }

  /** Plays the permission dialog: checks the request, then grants or denies it as the system does. */
  private void answerPermission(MainActivity activity, int requestCode, boolean grant, String... permissions) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(requestCode, request.requestCode);
    assertArrayEquals(permissions, request.requestedPermissions);
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).getNextStartedActivity();
    if (grant) shadowOf(app).grantPermissions(permissions);
    int[] results = new int[permissions.length];
    java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  @Test
  public void deviceTokenIsSentOnlyWhenStoredAndDifferent() throws Exception {
    MainActivity activity = launch();
    activity.jsBridge.setDeviceToken("server-token");
    assertEquals(MainActivity.START_PAGE, loaded(activity));

    Robolectric.buildService(FcmReceiverService.class).create().get().onNewToken("token-1");
    activity.jsBridge.setDeviceToken("token-1");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(MainActivity.START_PAGE, loaded(activity));

    activity.jsBridge.setDeviceToken("server-token");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("javascript: console.log(native.setDeviceToken('token-1'));", loaded(activity));
  }

  @Test
  public void baseUrlAndPostTokenAreStoredAndBaseUrlIsLoadedOnNextLaunch() throws Exception {
    MainActivity activity = launch();
    activity.jsBridge.setBaseURL("/app/organizer/main/");
    activity.jsBridge.saveToken("post-token");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    assertEquals("/app/organizer/main/", prefs.getString("BaseURL", null));
    assertEquals("post-token", prefs.getString("PostToken", null));
    assertEquals(MainActivity.HOST + "/app/organizer/main/", loaded(launch()));
  }

  @Test
  public void badgeCountGoesToTheLauncher() throws Exception {
    MainActivity activity = launch();
    // A launcher that takes the badge broadcast
    ResolveInfo home = new ResolveInfo();
    home.activityInfo = new ActivityInfo();
    home.activityInfo.packageName = "com.example.launcher";
    home.activityInfo.name = "com.example.launcher.Home";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    ResolveInfo receiver = new ResolveInfo();
    receiver.activityInfo = new ActivityInfo();
    receiver.activityInfo.packageName = "com.example.launcher";
    receiver.activityInfo.name = "com.example.launcher.BadgeReceiver";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent("android.intent.action.BADGE_COUNT_UPDATE"), receiver);

    activity.jsBridge.updateBadge("4");
    Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
    assertEquals(4, badge.getIntExtra("badge_count", -1));
    assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
  }

  @Test
  public void addContactAsksPermissionThenFillsInsertScreen() throws Exception {
    MainActivity activity = launch();
    String json = "{\"uEmail\":\"ann@example.org\",\"firstName\":\"Ann\",\"lastName\":\"Lee\","
        + "\"company\":\"Acme\",\"title\":\"CTO\",\"phone\":\"+15551234\"}";

    activity.jsBridge.addContact(json);
    answerPermission(activity, 2, false, Manifest.permission.WRITE_CONTACTS);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Access denied"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    activity.jsBridge.addContact(json);
    answerPermission(activity, 2, true, Manifest.permission.WRITE_CONTACTS);
    Intent insert = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, insert.getAction());
    assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
    assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
    assertEquals("+15551234", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    assertEquals("ann@example.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    assertEquals("Acme", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY).trim());
    assertEquals("CTO", insert.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE).trim());

    activity.jsBridge.addContact(json.replace("\"phone\"", "\"fax\""));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /** Writes a JPEG of the given size into the file that the camera would fill. */
  private static void photo(File file, int width, int height) throws Exception {
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
  }

  /** Decodes the image of the native.upload call last loaded and returns its width and height. */
  private static int[] uploaded(MainActivity activity, String type) throws Exception {
    String url = loaded(activity);
    String prefix = "javascript: native.upload('";
    String suffix = "', '" + type + "');";
    assertTrue(url, url.startsWith(prefix) && url.endsWith(suffix));
    String data = url.substring(prefix.length(), url.length() - suffix.length()).replace("\\n", "");
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
    return new int[]{image.getWidth(), image.getHeight()};
  }

  @Test
  public void photoUploadGoesThroughCameraCropAndScaling() throws Exception {
    MainActivity activity = launch();
    AppHost.mountStorage();

    activity.jsBridge.startCameraActivity("photo");
    answerPermission(activity, 3, true, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File file = JsBridge.mOutputFile;
    assertTrue(file.exists());
    assertEquals(0, file.length());
    assertEquals("Sydavo Apps", file.getParentFile().getName());
    assertTrue(file.getName().endsWith(".jpg"));

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    assertEquals(2, camera.requestCode);
    Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("content://com.sydavo.adtech2017/pictures/Sydavo%20Apps/" + file.getName(), uri.toString());

    photo(file, 1000, 800);
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
    assertEquals(4, crop.requestCode);
    assertEquals(uri, crop.intent.getData());
    assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
    assertEquals(1, crop.intent.getIntExtra("aspectY", 0));

    shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new int[]{250, 250}, uploaded(activity, "photo"));
  }

  @Test
  public void galleryImageIsCopiedAndScaledByType() throws Exception {
    MainActivity activity = launch();
    AppHost.mountStorage();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Uri picked = Uri.parse("content://media/external/images/media/7");

    for (String[] typeAndSize : new String[][]{{"logo", "250", "200"}, {"banner", "540", "432"}}) {
      activity.jsBridge.startCameraActivity(typeAndSize[0]);
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
      assertEquals(3, gallery.requestCode);

      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
      shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
      shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
      assertTrue(JsBridge.mOutputFile.length() > 0);
      ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
      assertFalse(crop.intent.hasExtra("aspectX"));

      shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
      assertArrayEquals(new int[]{Integer.parseInt(typeAndSize[1]), Integer.parseInt(typeAndSize[2])},
          uploaded(activity, typeAndSize[0]));
    }
  }

  @Test
  public void cancellingTheUploadDialogDeletesTheEmptyPhoto() throws Exception {
    MainActivity activity = launch();
    AppHost.mountStorage();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.jsBridge.startCameraActivity("photo");
    assertTrue(JsBridge.mOutputFile.exists());
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(JsBridge.mOutputFile.exists());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void scanAsksForCameraAndSendsTheResultToThePage() throws Exception {
    MainActivity activity = launch();
    activity.jsBridge.startCameraScan("badge");
    answerPermission(activity, 4, true, Manifest.permission.CAMERA);
    ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", "A'12").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    assertEquals("javascript: native.scan('badge', 'A\\'12');", loaded(activity));

    activity.jsBridge.startCameraScan("badge");
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
  }

  /** The contacts app's provider, answering the picked URI with one value. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS});
      cursor.addRow(new Object[]{"picked-" + uri.getLastPathSegment() + "@example.org"});
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void pickContactAsksPermissionAndSendsThePickedValue() throws Exception {
    MainActivity activity = launch();
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    activity.jsBridge.pickContact();
    answerPermission(activity, 5, true, Manifest.permission.READ_CONTACTS);
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    assertEquals(5, pick.requestCode);

    Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "9");
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals("javascript: native.pickContact('picked-9@example.org');", loaded(activity));
  }
}
