/*
 * Robolectric tests that call MainActivity's jsBridge as the web page would, then answer in place
 * of the system and other apps: permission requests, camera, gallery, crop, scan and contact
 * results. They check the intents the activity starts and the javascript URLs it loads.
 * answerPermission must follow each bridge call that still lacks a permission, and cropAndUpload
 * follows each image result and decodes the uploaded JPEG to report its size. A permission granted
 * once stays granted for the rest of a test, so later calls skip the dialog.
 */
package com.sydavo.adtech2017;

import static com.sydavo.adtech2017.AppHost.loaded;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sydavo.fcm.FcmReceiverService;
import com.sydavo.webview.JsBridge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The AppBridge calls: the test plays the page, the permission dialog and the other apps. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Plays the permission dialog: checks what is asked, then answers as the system does. */
  private void answerPermission(MainActivity activity, int requestCode, boolean grant, String... permissions) {
    assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // The permission request appears as an activity started for result; its intent is kept so the
    // answer goes to that same request.
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The same start also sits in the plain started-activity queue; popping it means later
    // getNextStartedActivity checks see only what the app itself starts, such as the null check
    // after a denial.
    shadowOf(activity).getNextStartedActivity();
    // Granting on the application as well makes later permission checks pass, so a second call of
    // the same kind skips the dialog.
    if (grant) shadowOf(app).grantPermissions(permissions);
    int[] results = new int[permissions.length];
    // One result per requested permission, all granted or all denied.
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  @Test
  public void deviceTokenIsSentOnlyWhenStoredAndDifferent() throws Exception {
    MainActivity activity = AppHost.launchMain();
    activity.jsBridge.setDeviceToken("server-token");
    // A new token arrives as the messaging service would receive it; the service is expected to
    // store it where the bridge reads it.
    Robolectric.buildService(FcmReceiverService.class).create().get().onNewToken("token-1");
    activity.jsBridge.setDeviceToken("token-1");
    // Still the start page: neither the call made before any token was stored nor the call
    // matching the stored token loaded anything.
    assertEquals(MainActivity.START_PAGE, loaded(activity));
    activity.jsBridge.setDeviceToken("server-token");
    // Only a stored token that differs from the page's token is pushed to the page.
    assertEquals("javascript: console.log(native.setDeviceToken('token-1'));", loaded(activity));
  }

  @Test
  public void baseUrlAndPostTokenAreStoredAndBaseUrlIsLoadedOnNextLaunch() throws Exception {
    MainActivity activity = AppHost.launchMain();
    activity.jsBridge.setBaseURL("/app/organizer/main/");
    activity.jsBridge.saveToken("post-token");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    assertEquals("post-token", prefs.getString("PostToken", null));
    // A fresh launch reads the stored path back and loads it under HOST.
    assertEquals(MainActivity.HOST + "/app/organizer/main/", loaded(AppHost.launchMain()));
  }

  @Test
  public void badgeCountGoesToTheLauncher() throws Exception {
    AppHost.installLauncher();
    AppHost.launchMain().jsBridge.updateBadge("4");
    // The string "4" from the page arrives as the integer badge_count extra of the last broadcast.
    assertEquals(4, AppHost.badge());
  }

  @Test
  public void addContactAsksPermissionThenFillsInsertScreen() throws Exception {
    MainActivity activity = AppHost.launchMain();
    String json = "{'uEmail':'ann@example.org','firstName':'Ann','lastName':'Lee','company':'Acme','title':'CTO','phone':'+1555'}";
    activity.jsBridge.addContact(json);
    // Request code 2 asks only for WRITE_CONTACTS; a denial must show a toast and start no insert
    // screen.
    answerPermission(activity, 2, false, Manifest.permission.WRITE_CONTACTS);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Access denied"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    activity.jsBridge.addContact(json);
    answerPermission(activity, 2, true, Manifest.permission.WRITE_CONTACTS);
    Intent insert = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT + " " + ContactsContract.Contacts.CONTENT_TYPE, insert.getAction() + " " + insert.getType());
    StringBuilder filled = new StringBuilder();
    // Each extra is trimmed before comparing, and the expected name joins the first and last names
    // with a space.
    for (String key : new String[]{"name", "phone", "email", "company", "job_title"}) {
      filled.append(insert.getStringExtra(key).trim()).append(';');
    }
    assertEquals("Ann Lee;+1555;ann@example.org;Acme;CTO;", filled.toString());

    // With the phone key renamed to fax, no insert screen opens even though the permission is
    // already granted.
    activity.jsBridge.addContact(json.replace("phone", "fax"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /**
   * Builds an all-black RGB JPEG of the given size with ImageIO on the test JVM, standing in for
   * camera or gallery output.
   */
  private static byte[] jpeg(int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }

  /** Answers the crop and returns the size of the image that native.upload hands the page. */
  private static String cropAndUpload(MainActivity activity, String type) throws Exception {
    ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("com.android.camera.action.CROP 4", crop.intent.getAction() + " " + crop.requestCode);
    // A photo is cropped with aspectX 1; other types are expected to give 0 or no value.
    assertEquals(type.equals("photo") ? 1 : 0, crop.intent.getIntExtra("aspectX", 0));
    shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
    // Splitting on single quotes gives the prefix, the Base64 image, the separator and the type at
    // indexes 0 to 3.
    String[] call = loaded(activity).split("'");
    assertEquals("javascript: native.upload(", call[0]);
    assertEquals(type, call[3]);
    // The Base64 text holds the two-character sequence backslash-n where line breaks were escaped
    // for the JavaScript string; removing them lets ImageIO read the JPEG.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.decode(call[1].replace("\\n", ""), 0)));
    return image.getWidth() + "x" + image.getHeight();
  }

  @Test
  public void photoUploadGoesThroughCameraCropAndScaling() throws Exception {
    MainActivity activity = AppHost.launchMain();
    AppHost.mountStorage();
    activity.jsBridge.startCameraActivity("photo");
    answerPermission(activity, 3, true, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File file = JsBridge.mOutputFile;
    // The output file exists but is empty before the camera runs, and its name is digits under a
    // folder in Pictures.
    assertEquals(0, file.length());
    assertTrue(file.getPath(), file.getPath().matches(".*/Pictures/Sydavo Apps/\\d+\\.jpg"));

    // The positive button chooses the camera; idling the main looper runs the click handling.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    // The camera is started with request code 2, and the file is shared through a content URI of
    // the app's authority with the space in the folder name percent-encoded.
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 2", camera.intent.getAction() + " " + camera.requestCode);
    assertEquals("content://com.sydavo.adtech2017/pictures/Sydavo%20Apps/" + file.getName(),
        camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

    java.nio.file.Files.write(file.toPath(), jpeg(1000, 800));
    // A cancelled camera or gallery crops nothing.
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    // A photo comes back square: the 1000x800 capture becomes 250x250.
    assertEquals("250x250", cropAndUpload(activity, "photo"));
  }

  @Test
  public void cancelDeletesTheEmptyPhotoAndGalleryImageIsCopiedAndScaledByType() throws Exception {
    MainActivity activity = AppHost.launchMain();
    AppHost.mountStorage();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.jsBridge.startCameraActivity("photo");
    assertTrue(JsBridge.mOutputFile.exists());
    // Cancelling the chooser deletes the empty output file and starts neither camera nor gallery.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(JsBridge.mOutputFile.exists());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    Uri picked = Uri.parse("content://media/external/images/media/7");
    // Both types keep the 1000x800 proportions: 250 wide gives 200 high, and 540 wide gives 432.
    for (String[] typeAndSize : new String[][]{{"logo", "250x200"}, {"banner", "540x432"}}) {
      activity.jsBridge.startCameraActivity(typeAndSize[0]);
      // The negative button chooses the gallery, which is started with request code 3.
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_GET_CONTENT + " 3", gallery.intent.getAction() + " " + gallery.requestCode);
      // Serves the picked URI with a 1000x800 JPEG, which the app is expected to copy and scale.
      shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(1000, 800)));
      shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
      assertEquals(typeAndSize[1], cropAndUpload(activity, typeAndSize[0]));
    }
    activity.jsBridge.startCameraActivity("logo");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void scanAsksForCameraAndSendsTheResultToThePage() throws Exception {
    MainActivity activity = AppHost.launchMain();
    activity.jsBridge.startCameraScan("badge");
    answerPermission(activity, 4, true, Manifest.permission.CAMERA);
    ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
    // The scanner is started with the request code of the ZXing integration.
    assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A'12"));
    // A single quote in the scan result is escaped as backslash-quote inside the JavaScript
    // string.
    assertEquals("javascript: native.scan('badge', 'A\\'12');", loaded(activity));

    activity.jsBridge.startCameraScan("badge");
    scan = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

    // The WebView percent-decodes a javascript: URL before it runs it.
    activity.jsBridge.startCameraScan("badge");
    scan = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A%2712"));
    // Decoding as the WebView would still leaves a JavaScript escape for the percent sign, so the
    // page gets the literal text and not a decoded quote.
    assertEquals("javascript: native.scan('badge', 'A\\u00252712');", Uri.decode(loaded(activity)));
  }

  /** The contacts app's provider: answers a picked URI with one value. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // One email-address column whose value is built from the URI's last segment, so picking id 9
      // yields a value containing picked-9.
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
    MainActivity activity = AppHost.launchMain();
    // Registers the provider under the contacts authority so the app's query on the picked URI
    // reaches it.
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    activity.jsBridge.pickContact();
    // Picking asks for READ_CONTACTS with request code 5, and the pick itself also uses request
    // code 5.
    answerPermission(activity, 5, true, Manifest.permission.READ_CONTACTS);
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK + " 5", pick.intent.getAction() + " " + pick.requestCode);
    Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "9");
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals("javascript: native.pickContact('picked-9@example.org');", loaded(activity));
  }
}
