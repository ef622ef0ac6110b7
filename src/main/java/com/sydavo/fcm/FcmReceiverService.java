/*
 * Handles push messages by parsing the JSON text under the data key "aps" into a Bundle and
 * setting the launcher badge from its count. If the app is in the foreground, the Bundle goes to
 * the running UI as a local broadcast; otherwise a system notification is posted that opens
 * MainActivity with routing extras. The aps and apsBundle fields carry the payload from
 * onMessageReceived to sendNotification, so sendNotification works only after they are filled. New
 * tokens are stored in default shared preferences under registration_id, and getRegistrationId
 * reads them back, returning an empty string when none is stored.
 */
package com.sydavo.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydavo.adtech2017.MainActivity;
import com.sydavo.adtech2017.R;
import com.sydavo.application.ForegroundApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FcmReceiverService extends FirebaseMessagingService {

  private final static String TAG = FcmReceiverService.class.getSimpleName();
  /**
   * The same key is written by onNewToken and read by getRegistrationId.
   */
  private static final String PROPERTY_REG_ID = "registration_id";

  /**
   * Used both to create the channel on API 26+ and in the builder on every version;
   * NotificationCompat ignores the channel ID on older versions.
   */
  private static final String CHANNEL_ID = "com.sydavo.adtech2017";
  private static final String CHANNEL_NAME = "ad:tech";

  /**
   * Overwritten by each incoming message, so they always hold the most recent payload.
   */
  JSONObject aps = null;
  Bundle apsBundle = null;

  @Override
  public void onNewToken(String token) {

    Log.e(TAG, "Refreshed token: " + token);

    PreferenceManager
        .getDefaultSharedPreferences(this)
        .edit()
        .putString(PROPERTY_REG_ID, token)
        .apply();
  }

  public static String getRegistrationId(Context context) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    String registrationId = sharedPreferences.getString(PROPERTY_REG_ID, "");
    // The empty default makes a missing key and an empty stored token look the same to callers,
    // which compare against "".
    if (registrationId.isEmpty()) {

      Log.e(TAG, "Registration not found.");
      return "";
    }
    return registrationId;
  }

  public FcmReceiverService() {
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.e(TAG, "onMessageReceived");
    Map<String, String> data = remoteMessage.getData();

    try {
      // If "aps" is missing or is not valid JSON, or "badge" is missing or not numeric, the catch
      // below logs the error and the message produces no badge, broadcast or notification.
      aps = new JSONObject(data.get("aps"));
      apsBundle = new Bundle();
      Iterator<String> iter = aps.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        // Android's JSONObject.getString converts non-string values to text, so a badge of 3 is
        // stored as "3" and nested objects are stored as their JSON text.
        String value = aps.getString(key);
        apsBundle.putString(key, value);
      }

      // Update the launcher badge with the count from the payload
      int count = aps.getInt("badge");
      ShortcutBadger.applyCount(getApplicationContext(), count);

      if (ForegroundApplication.isForeground()) {

        final Intent intent = new Intent();
        // Receivers must register for this exact action string; the extras carry every key from
        // aps.
        intent.setAction("Sydavo:Alert Dialog");
        intent.putExtras(apsBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
      } else {

        sendNotification();
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private void sendNotification() {

    Log.e(TAG, "sendNotification");
    Intent intent = new Intent(this, MainActivity.class);
    // These flags start MainActivity in a fresh task and clear any activities already in it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    // Absent keys give null, so the matching extras are null rather than missing.
    intent.putExtra("action", apsBundle.getString("action"));
    intent.putExtra("title", apsBundle.getString("title"));
    intent.putExtra("alert", apsBundle.getString("alert"));
    intent.putExtra("uID", apsBundle.getString("uID"));
    intent.putExtra("mID", apsBundle.getString("mID"));

    // A missing action defaults to "", which matches no case, so no "visit" extra is added.
    switch (apsBundle.getString("action", "")) {
      case "request":
      case "accept":
        intent.putExtra("visit", "contacts");
        break;
      case "message":
        if (apsBundle.getString("title", "")
            .equals("Meeting Requested") || apsBundle.getString("title", "")
            .equals("Meeting Accepted") || apsBundle.getString("title", "")
            .equals("Meeting Declined")) {

          // For example, "message" with the title "Meeting Declined" routes to "meetings". Any
          // other title with uID "42" gives "messages;conversation=42", and a uID that is missing
          // or "0" adds no visit extra.
          intent.putExtra("visit", "meetings");
        } else if (!apsBundle.getString("uID", "0").equals("0")) {

          intent.putExtra("visit",
              "messages;conversation=" + apsBundle.getString("uID", "0"));
        }
        break;
      case "visit":
        // The uID value itself becomes the visit target.
        intent.putExtra("visit", apsBundle.getString("uID"));
        break;
    }

    // The millisecond clock truncated to int gives each notification its own ID, and its own
    // PendingIntent as the request code, so they stack instead of replacing one another and each
    // keeps its own extras.
    int id = (int) System.currentTimeMillis();
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        id,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT
    );

    NotificationManager notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);

    // With no notification service, nothing is posted and the badge set earlier is the only
    // visible effect.
    if (notificationManager != null) {

      NotificationCompat.Builder builder = null;

      // On API 26+ the lights, vibration and sound belong to the channel; below that, they are set
      // on the builder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        // Create the channel object
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT);

        // Creating a channel whose ID already exists does not change its lights, vibration or
        // sound, so edits to these settings reach only installs that do not have the channel yet.
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        // The pattern alternates wait and vibrate times in milliseconds: no delay, 100 on, 200
        // off, 300 on.
        channel.setVibrationPattern(new long[]{0, 100, 200, 300});
        channel.setSound(
            Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + getApplicationContext().getPackageName() + "/" + R.raw.juntos),
            null);

        // Submit the channel object to the notification manager
        notificationManager.createNotificationChannel(channel);

        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setStyle(
                new NotificationCompat.BigTextStyle().bigText(apsBundle.getString("alert")))
            .setContentTitle(apsBundle.getString("title"))
            .setContentText(apsBundle.getString("alert"))
            .setSmallIcon(R.mipmap.notification)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);
      } else {

        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setStyle(
                new NotificationCompat.BigTextStyle().bigText(apsBundle.getString("alert")))
            .setContentTitle(apsBundle.getString("title"))
            .setContentText(apsBundle.getString("alert"))
            .setSmallIcon(R.mipmap.notification)
            .setAutoCancel(true)
            .setLights(Color.BLUE, 3000, 3000)
            .setVibrate(new long[]{0, 100, 200, 300})
            .setSound(
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + getApplicationContext().getPackageName() + "/" + R.raw.juntos))
            .setContentIntent(pendingIntent);
      }

      // Uses the same ID as the PendingIntent request code.
      notificationManager.notify(id, builder.build());
    }
  }
}
