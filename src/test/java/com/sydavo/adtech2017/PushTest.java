/*
 * Robolectric tests of push handling. push hands a data message to the messaging service. With a
 * launched MainActivity the result is an alert with sound and vibration; with no activity launched
 * it is a notification whose intent later starts MainActivity. alert checks and clicks the latest
 * dialog, notified diffs the posted notifications to find the new one, and tap launches from that
 * intent and then tears the activity down again.
 */
package com.sydavo.adtech2017;

import static com.sydavo.adtech2017.AppHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.sydavo.fcm.FcmReceiverService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** Push messages in the foreground and in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

  /** Plays the push service: hands the app's service a data message with this "aps" JSON. */
  private static void push(String aps) {
    // A fresh service is built and created for each message.
    FcmReceiverService service = Robolectric.buildService(FcmReceiverService.class).create().get();
    service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").addData("aps", aps).build());
    // Idling the main looper runs the work the service posts there, so alerts and loads exist
    // before the checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String aps(String action, String title, String uID) {
    // Every test payload carries badge 3 and mID 7; only action, title and uID vary.
    return "{'badge':3,'action':'" + action + "','title':'" + title + "','alert':'A','uID':'" + uID + "','mID':'7'}";
  }

  /** Checks the alert shown last, with its sound and vibration, and clicks the given button. */
  private static void alert(MainActivity activity, String title, int button, String text) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(title + ": A", shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    State played = shadowOf(activity.mPlayer).getState();
    // The short sound may already have finished, so both states count as played.
    assertTrue(played.toString(), played == State.STARTED || played == State.PLAYBACK_COMPLETED);
    assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    assertEquals(text, dialog.getButton(button).getText().toString());
    if (button == AlertDialog.BUTTON_NEUTRAL) {
      // A neutral-button alert offers a single choice, with its negative button hidden.
      assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void foregroundPushSetsBadgeAndShowsAlertByAction() throws Exception {
    AppHost.installLauncher();
    MainActivity activity = AppHost.launchMain();
    // Makes the main page the current history entry for the alerts that follow.
    shadowOf(activity.mWebView).pushEntryToHistory(MainActivity.SITE + "main/");

    push(aps("request", "Request", "5"));
    assertEquals(3, AppHost.badge());
    alert(activity, "Request", AlertDialog.BUTTON_POSITIVE, "Dismiss");
    push(aps("request", "Request", "u7"));
    alert(activity, "Request", AlertDialog.BUTTON_NEGATIVE, "Accept");
    // A non-numeric uID is passed as a quoted string, and a numeric one as a bare number.
    assertEquals("javascript: console.log(native.accept(\"u7\"));", loaded(activity));
    push(aps("request", "Request", "5"));
    alert(activity, "Request", AlertDialog.BUTTON_NEGATIVE, "Accept");
    assertEquals("javascript: console.log(native.accept(5));", loaded(activity));

    push(aps("visit", "Visit", "booth;id=4"));
    alert(activity, "Visit", AlertDialog.BUTTON_NEGATIVE, "Visit");
    // Visit sends the page to the uID, with its semicolon kept.
    assertEquals("javascript: window.location.href = 'booth;id=4'", loaded(activity));
    // The WebView percent-decodes a javascript: URL before it runs it.
    push(aps("visit", "Visit", "speaker/O%27Brien"));
    alert(activity, "Visit", AlertDialog.BUTTON_NEGATIVE, "Visit");
    assertEquals("javascript: window.location.href = 'speaker/O\\u002527Brien'", Uri.decode(loaded(activity)));
    push(aps("request", "Request", "u%227"));
    alert(activity, "Request", AlertDialog.BUTTON_NEGATIVE, "Accept");
    // The same escape keeps a percent sign literal inside a quoted uID.
    assertEquals("javascript: console.log(native.accept(\"u\\u0025227\"));", Uri.decode(loaded(activity)));

    shadowOf(activity.mWebView).pushEntryToHistory(MainActivity.SITE + "main/");
    for (String action : new String[]{"message", "beacon", "accept"}) {
      push(aps(action, action, "5"));
      // Message, beacon and accept alerts offer only OK.
      alert(activity, action, AlertDialog.BUTTON_NEUTRAL, "OK");
    }

    shadowOf(activity.mWebView).pushEntryToHistory(MainActivity.SITE + "messages;conversation=5");
    AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
    // With the conversation for uID 5 open, the message goes to the open page.
    push(aps("message", "Message", "5"));
    assertEquals("javascript: native.coming_message(Number('5'), Number('7'));", loaded(activity));
    push("{'badge':'many','action':'beacon','title':'B','alert':'A'}");
    // No new dialog appeared, either for that message or for a beacon whose badge is not a number
    // and which has no uID or mID.
    assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
  }

  private static NotificationManager notifications() {
    return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** Pushes in the background and returns the intent that the notification posted starts. */
  private static Intent notified(String aps) throws InterruptedException {
    // The notification's ID and request code come from the millisecond clock.
    Thread.sleep(1);
    // Notifications present before the push are removed from the list, so only the new one remains
    // at index 0.
    List<Notification> before = shadowOf(notifications()).getAllNotifications();
    push(aps);
    List<Notification> posted = new ArrayList<>(shadowOf(notifications()).getAllNotifications());
    posted.removeAll(before);
    Notification notification = posted.get(0);
    assertEquals(R.mipmap.notification, notification.getSmallIcon().getResId());
    assertEquals("A", notification.extras.getString(Notification.EXTRA_TEXT));
    // The notification's channel carries its name and the app's raw sound resource.
    NotificationChannel channel = notifications().getNotificationChannel(notification.getChannelId());
    assertEquals("ad:tech", channel.getName());
    assertEquals("android.resource://com.sydavo.adtech2017/" + R.raw.juntos, channel.getSound().toString());
    // The intent saved in the content PendingIntent is what a tap would start.
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  @Test
  public void backgroundPushPostsNotificationThatOpensMainActivityWithVisit() throws Exception {
    AppHost.installLauncher();
    // No activity has been launched, so the push becomes a notification; it also updates the
    // launcher badge.
    Intent first = notified(aps("message", "Message", "0"));
    assertEquals(3, AppHost.badge());
    Intent message = notified(aps("message", "Message", "5"));
    assertEquals(MainActivity.class.getName(), message.getComponent().getClassName());
    assertEquals("message Message A 5 7", message.getStringExtra("action") + " " + message.getStringExtra("title") + " "
        + message.getStringExtra("alert") + " " + message.getStringExtra("uID") + " " + message.getStringExtra("mID"));
    // The visit target is chosen from action, title and uID: a message goes to its conversation,
    // request and accept go to contacts, the title Meeting Accepted goes to meetings, and visit
    // goes to the uID itself.
    assertEquals("messages;conversation=5", message.getStringExtra("visit"));
    assertEquals("contacts", notified(aps("request", "Request", "5")).getStringExtra("visit"));
    assertEquals("contacts", notified(aps("accept", "Accepted", "5")).getStringExtra("visit"));
    assertEquals("meetings", notified(aps("message", "Meeting Accepted", "5")).getStringExtra("visit"));
    assertEquals("booth;id=4", notified(aps("visit", "Visit", "booth;id=4")).getStringExtra("visit"));

    // Each notification opens its own message.
    assertEquals("Message", first.getStringExtra("title"));
    // A message from uID 0 gets no visit target.
    assertNull(first.getStringExtra("visit"));

    int posted = shadowOf(notifications()).getAllNotifications().size();
    push("{'action':'beacon','title':'B','alert':'A'}");
    // A beacon without badge, uID or mID posts no notification.
    assertEquals(posted, shadowOf(notifications()).getAllNotifications().size());
  }

  /** Taps the notification of a background push, checks MainActivity, and leaves the app again. */
  private static void tap(String aps, Consumer<MainActivity> check) throws Exception {
    // Launches the launcher activity with the notification's extras copied in.
    ActivityController<?> controller = AppHost.launch(new Intent(notified(aps)));
    shadowOf(Looper.getMainLooper()).idle();
    check.accept((MainActivity) controller.get());
    // Stopping and destroying it leaves no started activity, so the next notified call again finds
    // a posted notification.
    controller.pause().stop().destroy();
  }

  @Test
  public void notificationStartShowsAlertOrOpensConversationAfterPageLoads() throws Exception {
    tap(aps("request", "Request", "5"), activity -> {
      alert(activity, "Request", AlertDialog.BUTTON_NEGATIVE, "Accept");
      assertEquals("javascript: console.log(native.accept(5));", loaded(activity));
    });
    tap(aps("visit", "Visit", "booth;id=4"), activity -> {
      alert(activity, "Visit", AlertDialog.BUTTON_NEGATIVE, "Visit");
      assertEquals("javascript: window.location.href = 'booth;id=4'", loaded(activity));
    });
    AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
    tap(aps("message", "Message", "5"), activity -> {
      // A message shows no alert on launch.
      assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
      // Finishing the start-page load brings the pending conversation visit, deferred to
      // window.onload.
      shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, MainActivity.START_PAGE);
      assertEquals("javascript: window.onload = function() { window.location.href = 'messages;conversation=5'; }",
          loaded(activity));
    });
  }
}
