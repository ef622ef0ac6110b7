/*
 * Bridges a WebView page and native features. Methods marked @JavascriptInterface are callable
 * from the page; the other public methods send results back by loading javascript: URLs that call
 * functions on the page's native object. Flows that leave the app (camera or gallery, crop,
 * barcode scan, contact pick) start activities with request codes 2 to 5, and keep the context
 * they need in static fields that later calls read. When a permission is missing, a method
 * requests it and returns without acting, so the page has to call again once it is granted. Text
 * placed inside the generated JavaScript goes through escapeJs or jsArgument.
 */
package com.sydavo.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sydavo.fcm.FcmReceiverService;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class JsBridge {

  private final static String TAG = JsBridge.class.getSimpleName();
  private Activity mActivity;
  private SwipeWebView mWebView;

  /**
   * Static, so these values outlive any one bridge instance and are replaced by each new request
   * of the same kind.
   */
  public static File mOutputFile;
  /**
   * Set by startCameraActivity and read later by cropImageUri for the aspect ratio and by
   * updatePhoto as the upload type.
   */
  public static String imageType = "";
  /**
   * Saved before the permission check, so the JSON is kept even when the call returns to show a
   * permission prompt.
   */
  public static String contactData = "";
  public static String scanType = "";

  public JsBridge(Activity activity, SwipeWebView swipeWebView) {

    mActivity = activity;
    mWebView = swipeWebView;
  }

  @JavascriptInterface
  public void setDeviceToken(String serverToken) {

    Log.e(TAG, "setDeviceToken");
    final String myToken = FcmReceiverService.getRegistrationId(mActivity);
    Log.e(TAG, " Local Token: " + myToken);
    Log.e(TAG, "Server Token: " + serverToken);

    // The local token is pushed only when one is stored and differs from the server's. With server
    // "abc" and local "xyz" the page gets native.setDeviceToken('xyz'); with local "" nothing is
    // sent.
    if (!serverToken.equals(myToken) && !myToken.equals("")) {

      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          mWebView.loadUrl("javascript: console.log(native.setDeviceToken('" + myToken + "'));");
        }
      });
    }
  }

  @JavascriptInterface
  public void setBaseURL(String baseURL) {

    Log.e(TAG, "setBaseURL");
    Log.e(TAG, "BaseURL: " + baseURL);
    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("BaseURL", baseURL).apply();
  }

  @JavascriptInterface
  public void updateBadge(String badge) {

    // badge must be decimal integer text, since anything else makes parseInt throw.
    ShortcutBadger
        .applyCount(mActivity.getApplicationContext(), Integer.parseInt(badge));
  }

  @JavascriptInterface
  public void addContact(String data) {

    contactData = data;
    // Returns after requesting the permission, so no contact screen opens on this call.
    if (!checkContactPermission()) return;

    try {

      JSONObject theData = new JSONObject(contactData);
      addContactScreen(theData);
    } catch (Exception e) {

      Log.e(TAG, e.getMessage());
    }
  }

  private void addContactScreen(JSONObject theData) {

    try {

      // getString throws if any of the six keys is missing; the catch then logs the error and no
      // contact screen opens.
      String email = theData.getString("uEmail");
      String firstName = theData.getString("firstName");
      String lastName = theData.getString("lastName");
      String company = theData.getString("company");
      String title = theData.getString("title");
      String phone = theData.getString("phone");
      Intent intent = new Intent(Intent.ACTION_INSERT);
      intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
      intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName);
      intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
      intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
      intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company + " ");
      intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title + " ");

      mActivity.startActivity(intent);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private boolean checkContactPermission() {

    if (ContextCompat
        .checkSelfPermission(mActivity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

      // Request code 2 identifies this contact permission request in the activity's permission
      // callback.
      ActivityCompat.requestPermissions(
          mActivity, new String[]{Manifest.permission.WRITE_CONTACTS}, 2);
      return false;
    }
    return true;
  }

  @JavascriptInterface
  public void startCameraActivity(String type) {

    imageType = type;
    Log.e(TAG, "imageType: " + imageType);

    if (!checkStoragePermission()) return;
    // When external storage is not mounted, the method does nothing and shows no message.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
          .getAbsolutePath() + "/Sydavo Apps";
      File pictureDir = new File(folder);
      // The millisecond timestamp gives each capture its own file name.
      String filename = System.currentTimeMillis() + ".jpg";
      // mkdir creates only the last folder, so this works only when the public Pictures directory
      // already exists.
      if (!pictureDir.isDirectory() && !pictureDir.mkdir()) {

        Toast.makeText(mActivity, "Failed to create a photo.", Toast.LENGTH_SHORT).show();
        return;
      }
      mOutputFile = new File(folder, filename);
      if (!mOutputFile.exists()) {

        try {

          // The file is created before any choice is made so that FileProvider can supply a URI
          // for the camera to write into. An exception here is logged and the flow continues.
          if (!mOutputFile.createNewFile()) {

            Toast.makeText(mActivity, "Failed to create a photo.", Toast.LENGTH_SHORT).show();
            return;
          }
        } catch (Exception e) {

          Log.e(TAG, e.getMessage());
        }
      }
      // The authority string must match a FileProvider declared for this app, or getUriForFile
      // throws.
      Uri uri = FileProvider.getUriForFile(mActivity, "com.sydavo.adtech2017", mOutputFile);
      Log.e(TAG, "takePhoto: uri:===" + uri);

      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle("Upload Photo")
          .setMessage("Choose one way to upload your photo.")
          .setCancelable(true);
      // Camera writes the full image to the prepared URI and returns with code 2. Gallery returns
      // the picked content with code 3 and does not use mOutputFile.
      builder.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
          mActivity.startActivityForResult(intent, 2);
        }
      });
      builder.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("image/*");
          mActivity.startActivityForResult(intent, 3);
        }
      });
      // Only cancelling the dialog deletes the placeholder file; choosing either button keeps it.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

          if (mOutputFile.exists()) {

            if (!mOutputFile.delete()) Log.e(TAG, "Empty photo didn't delete correctly");
          }
          Toast.makeText(mActivity, "Canceled", Toast.LENGTH_SHORT).show();
        }
      });
      builder.show();
    }
  }

  public void cropImageUri(Uri uri) {

    mActivity.grantUriPermission("com.android.camera", uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.setDataAndType(uri, "image/*");
    intent.putExtra("crop", "true");
    // "photo" forces a 1:1 crop; "logo" and any other type leave the aspect ratio free.
    switch (imageType) {
      case "photo":
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        break;
      case "logo":
        break;
    }
    intent.putExtra("scale", true);
    // The crop result is written back over the input URI, and return-data false keeps the bitmap
    // out of the result extras.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    intent.putExtra("return-data", false);
    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    intent.putExtra("noFaceDetection", true);
    mActivity.startActivityForResult(intent, 4);
  }

  /**
   * Sends the encoded image and the stored imageType to the page as native.upload(image, type).
   */
  public void updatePhoto(final String encodedImage) {

    String type = escapeJs(imageType);
    Log.e(TAG, "native.upload('encodedImage', '" + type + "');");
    mWebView.loadUrl("javascript: native.upload('" + escapeJs(encodedImage) + "', '" + type + "');");
  }

  private boolean checkStoragePermission() {

    if (ContextCompat.checkSelfPermission(mActivity,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(mActivity,
            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

      ActivityCompat.requestPermissions(
          mActivity,
          new String[]{
              Manifest.permission.CAMERA,
              Manifest.permission.WRITE_EXTERNAL_STORAGE},
          3);
      return false;
    }
    return true;
  }

  @JavascriptInterface
  public void startCameraScan(String type) {

    // Kept so that updateScan can tell the page which scan this result belongs to.
    scanType = type;
    Log.e(TAG, "startCameraScan: " + imageType);

    if (!checkCameraPermission()) return;

    IntentIntegrator integrator = new IntentIntegrator(mActivity);
    integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
    // Camera index 0 selects the first camera the device lists.
    integrator.setCameraId(0);
    // The scan result comes back through the activity's result callback under IntentIntegrator's
    // own request code.
    integrator.initiateScan();
  }

  public void updateScan(final String barCodeValue) {

    // Escape the scanned value so it stays inside the JavaScript string literal
    String safeValue = escapeJs(barCodeValue);
    String type = escapeJs(scanType);
    Log.e(TAG, "javascript: native.scan('" + type + "', '" + safeValue + "');");
    mWebView.loadUrl("javascript: native.scan('" + type + "', '" + safeValue + "');");
  }

  /**
   * Escapes a value for a single-quoted JavaScript string. Backslashes go first so the ones added
   * for quotes and newlines are not doubled again: a'b\c becomes a\'b\\c. A percent sign becomes
   * a JavaScript escape, as the WebView percent-decodes a javascript: URL before it runs it. A null
   * value stays null and is concatenated as the text null.
   */
  private static String escapeJs(String value) {

    if (value == null) return null;
    return value.replace("\\", "\\\\").replace("'", "\\'")
        .replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\u0025");
  }

  /**
   * Used by accept to build the argument for native.accept.
   */
  private static String jsArgument(String value) {

    // Signed integers pass through as number literals and everything else becomes a JSON string
    // literal, so "42" gives 42 and u7 gives "u7". A percent sign becomes a JavaScript escape, as
    // the WebView percent-decodes a javascript: URL before it runs it.
    if (value != null && value.matches("-?\\d+")) return value;
    return JSONObject.quote(value).replace("%", "\\u0025");
  }

  private boolean checkCameraPermission() {

    if (ContextCompat.checkSelfPermission(mActivity,
        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

      ActivityCompat.requestPermissions(
          mActivity,
          new String[]{
              Manifest.permission.CAMERA},
          4);
      return false;
    }
    return true;
  }

  /**
   * Sends native.accept(arg) to the page and logs any exception instead of throwing it.
   */
  public void accept(String userId) {

    try {

      // Pass the accepted user to the page
      String arg = jsArgument(userId);
      Log.e(TAG, "javascript: console.log(native.accept(" + arg + "));");
      mWebView.loadUrl("javascript: console.log(native.accept(" + arg + "));");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  @JavascriptInterface
  public void saveToken(String token) {

    Log.e(TAG, "saveToken");

    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString(
        "PostToken", token).apply();
  }

  @JavascriptInterface
  public void pickContact() {

    if (!checkPickContactPermission()) return;

    // Picking from email entries makes the result a contact email row, returned with request code
    // 5.
    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
    mActivity.startActivityForResult(intent, 5);
  }

  private boolean checkPickContactPermission() {

    if (ContextCompat.checkSelfPermission(mActivity,
        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

      ActivityCompat.requestPermissions(
          mActivity,
          new String[]{
              Manifest.permission.READ_CONTACTS},
          5);
      return false;
    }
    return true;
  }

  /**
   * Passes the chosen email to the page as native.pickContact('email').
   */
  public void pickedContact(String email) {

    String safeEmail = escapeJs(email);
    Log.e(TAG, "native.pickContact('" + safeEmail + "');");
    mWebView.loadUrl("javascript: native.pickContact('" + safeEmail + "');");
  }

  @JavascriptInterface
  public void scrollbar(final String top) {

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        if (top.equals("0")) {
          mWebView.mSwipe.setEnabled(true);
        } else {
          mWebView.mSwipe.setEnabled(false);
        }
      }
    });
  }
}
