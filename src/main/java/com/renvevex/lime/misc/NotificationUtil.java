/*
 * Builds and partly posts the app's notifications: incoming calls, contact requests, missing
 * permissions and invalid-protocol alerts. On first use of the class, the static block registers
 * two channels on API 26 and later. The ringtone channel carries call notifications and the other
 * channel carries the rest. fireIncomingCallNotification is the entry point for calls: it checks
 * camera and microphone access and either posts a permissions notice or builds the call
 * notification. For the call notification, it may also open the incoming-call screen directly.
 * Call notifications wrap their tap targets in PendingIntents, optionally under an AppMainScreen
 * back stack, and block briefly to fetch a large icon.
 */
package com.renvevex.lime.misc;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.controllers.ContactRequestActivity;
import com.renvevex.lime.controllers.GrantPermissionsActivity;
import com.renvevex.lime.controllers.session.IncomingCallActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.device.DeviceType;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.services.NotificationDismissReceiver;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NotificationUtil {
  /**
   * Each PendingIntent below that targets the same component gets its own request code; Android
   * matches PendingIntents without looking at extras, so sharing a code would make the body and
   * accept intents replace each other.
   */
  private static final int INCOMING_CALL_PI_REQUEST_CODE_NOTIFICATION_BODY = 1337;
  private static final int INCOMING_CALL_PI_REQUEST_CODE_ACTION_ACCEPT = 1338;
  private static final int INCOMING_CALL_PI_REQUEST_CODE_ACTION_DECLINE = 1339;
  private static final int CONTACT_REQUEST_CODE_MOVE = 1336;
  private static final int MISSING_PERMS_REQUEST_CODE = 1335;

  static  {
    // Channels exist only from API 26; older versions get sound and priority set on each builder
    // instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Context context = LimeApp.getContext();
      createNotificationChannel(
              context.getString(R.string.notification_channel_name_1),
              context.getString(R.string.notification_channel_1_description),
              context.getString(R.string.notification_channel_1_id),
              NotificationManager.IMPORTANCE_DEFAULT);
      createNotificationChannel(
              context.getString(R.string.notification_channel_name_3),
              context.getString(R.string.notification_channel_3_description),
              context.getString(R.string.notification_channel_3_id),
              NotificationManager.IMPORTANCE_HIGH);
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private static void createNotificationChannel(CharSequence name, String description, String channelId, int importance) {
    NotificationChannel channel = new NotificationChannel(channelId, name, importance);
    channel.setDescription(description);
    // Only the channel whose id matches the call channel gets the bundled incoming_call sound with
    // ringtone usage, so call notifications ring like a phone call.
    if (TextUtils.equals(channel.getId(), LimeApp.getContext().getString(R.string.notification_channel_3_id))) {
      AudioAttributes attributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build();
      Uri uri = Uri.parse("android.resource://" + LimeApp.getContext().getPackageName() + "/raw/incoming_call");
      channel.setSound(uri, attributes);
    }

    NotificationManager notificationManager =
            (NotificationManager) LimeApp.getContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
    // Registering a channel that already exists does not create a second one, so running this on
    // every class load is harmless.
    if(notificationManager != null) notificationManager.createNotificationChannel(channel);
  }

  /**
   * If camera or microphone access is missing, posts a permissions notification with id 3 and
   * returns it instead of a call notification. Otherwise it builds the call notification without
   * posting it, leaving that to the caller. It starts IncomingCallActivity in a new task when the
   * device profile is REALWEAR, the keyguard is locked, or notifications are disabled. Otherwise
   * it relies on the notification alone.
   */
  public static Notification fireIncomingCallNotification(Context notificationContext, Context activityContext,
      NotificationManagerCompat notificationManager, String callerName,
      String roomName, String message, boolean doNotRequireUnlock) {
    Notification notification;
    if (!PermissionsUtil.checkCameraMicrophonePermissions(activityContext)) {
      notification = buildMissingPermissionsNotification(activityContext);
      notificationManager.notify(3, notification);
    } else {
      notification = buildIncomingCallNotification(notificationContext, callerName, roomName, message, doNotRequireUnlock);
      final DeviceType deviceType = DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType();

      Intent activityIntent = null;
      if (deviceType == DeviceType.REALWEAR) {
        activityIntent = new Intent(activityContext, IncomingCallActivity.class);
      } else if (((KeyguardManager) activityContext.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked() ||
          !notificationManager.areNotificationsEnabled()) {
        activityIntent = new Intent(activityContext, IncomingCallActivity.class);
      }
      if (activityIntent != null) {
        // A NEW_TASK flag is needed because activityContext may be a non-activity context.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityContext.startActivity(activityIntent);
      }
    }

    return notification;
  }

  private static Notification buildIncomingCallNotification(Context context, String callerName,
      String roomName, String message, boolean doNotRequireUnlock) {
    HLClient.getInstance().sendUserLogEvent(LogLevel.DEBUG, "buildIncomingCallNotification");

    Intent notificationIntent = new Intent(context, IncomingCallActivity.class);
    PendingIntent pendingIntent;
    // When doNotRequireUnlock is true, the intent is placed above AppMainScreen in a task stack so
    // that leaving the call screen returns to the main screen; otherwise IncomingCallActivity
    // opens on its own.
    if (!doNotRequireUnlock) {
      // FLAG_CANCEL_CURRENT drops any earlier body PendingIntent so a new call never reuses a
      // stale one.
      pendingIntent = PendingIntent.getActivity(
        context, INCOMING_CALL_PI_REQUEST_CODE_NOTIFICATION_BODY, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    } else {
      pendingIntent =
          addAppMainScreenToPendingIntent(context, notificationIntent, INCOMING_CALL_PI_REQUEST_CODE_NOTIFICATION_BODY,
              PendingIntent.FLAG_CANCEL_CURRENT);
    }

    Intent acceptActionIntent = new Intent(context, IncomingCallActivity.class);
    // IncomingCallActivity reads this extra to tell an Answer tap from a tap on the notification
    // body, which otherwise opens the same activity.
    acceptActionIntent.putExtra("acceptedCallFromNotification", true);
    PendingIntent acceptPendingIntent;
    if (!doNotRequireUnlock) {
      // FLAG_ONE_SHOT lets the Answer action fire only once.
      acceptPendingIntent = PendingIntent.getActivity(
        context, INCOMING_CALL_PI_REQUEST_CODE_ACTION_ACCEPT, acceptActionIntent, PendingIntent.FLAG_ONE_SHOT);
    } else {
      acceptPendingIntent =
          addAppMainScreenToPendingIntent(context, acceptActionIntent, INCOMING_CALL_PI_REQUEST_CODE_ACTION_ACCEPT,
              PendingIntent.FLAG_ONE_SHOT);
    }

    Intent declineActionIntent = new Intent(context, NotificationDismissReceiver.class);
    // The receiver gets notification id 2, so the caller is expected to post this notification
    // under id 2 for Decline to dismiss it.
    declineActionIntent.putExtra("notificationId", 2);
    PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context,
        INCOMING_CALL_PI_REQUEST_CODE_ACTION_DECLINE, declineActionIntent, PendingIntent.FLAG_ONE_SHOT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_3_id));
    // Below API 26, the channel settings do not apply, so the ringtone and maximum priority are
    // set on the notification itself.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setSound(Uri.parse("android.resource://" + LimeApp.getContext().getPackageName() + "/raw/incoming_call"));
      builder.setPriority(NotificationCompat.PRIORITY_MAX);
    }
    builder.setContentTitle(callerName);
    builder.setContentText(roomName);
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(roomName));
    builder.setSmallIcon(R.drawable.ic_notification_24px);
    Bitmap largeBitmap = null;
    try {
      // The message argument is used as the large-icon image URL; the call blocks this thread for
      // up to 2000 ms waiting for the download.
      largeBitmap = new GetBitmapFromURL().execute(message).get(2000, TimeUnit.MILLISECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      e.printStackTrace();
    }
    // A failed or timed-out download, or an empty URL, falls back to the app logo.
    if(largeBitmap == null) largeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
    builder.setLargeIcon(largeBitmap);
    builder.setAutoCancel(true);
    builder.setColor(ContextCompat.getColor(context, R.color.primaryColor));
    // This later call is the one that takes effect, so tapping does not cancel the notification;
    // it stays ongoing until dismissed or the timeout expires.
    builder.setAutoCancel(false);
    builder.setOngoing(true);
    // Removes the notification after 60000 ms, that is 60 seconds.
    builder.setTimeoutAfter(60000L);
    builder.setCategory(NotificationCompat.CATEGORY_CALL);
    // The same body PendingIntent serves as both the full-screen intent and the tap target, so
    // either route opens IncomingCallActivity.
    builder.setFullScreenIntent(pendingIntent, true);
    builder.addAction(R.drawable.ic_close_white_24dp, context.getString(R.string.decline), declinePendingIntent);
    builder.addAction(R.drawable.ic_phone, context.getString(R.string.answer), acceptPendingIntent);
    builder.setContentIntent(pendingIntent);
    Notification notification = builder.build();
    notification.defaults |= Notification.DEFAULT_VIBRATE;
    // FLAG_INSISTENT repeats the sound until the notification is cancelled or the user opens the
    // notification shade.
    notification.flags |= Notification.FLAG_INSISTENT;
    return notification;
  }

  /**
   * Tapping opens ContactRequestActivity directly and auto-cancels the notification.
   */
  public static Notification buildContactRequestNotification(Context context, String contactName,
      String message) {
    Intent intent = new Intent(context, ContactRequestActivity.class);
    // Request code 0 and no flags mean a later call reuses an existing matching PendingIntent
    // rather than replacing it.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_1_id));
    builder.setContentTitle(contactName);
    builder.setContentText(message);
    builder.setColor(ContextCompat.getColor(context, R.color.primaryColor));
    builder.setSmallIcon(R.drawable.ic_notification_24px);
    builder.setContentIntent(pendingIntent);
    Notification notification = builder.build();
    notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    return notification;
  }

  /**
   * Opens AppMainScreen with MOVE_TO_ACTIVITY = 1, which goes on to ContactRequestActivity.
   * FLAG_ONE_SHOT lets the tap fire only once.
   */
  public static Notification buildGCMContactRequestNotification(Context context, String contactName,
      String message) {
    Intent intent = new Intent(context, AppMainScreen.class);
    intent.putExtra("MOVE_TO_ACTIVITY", 1);
    PendingIntent pendingIntent = PendingIntent.getActivity(context,
        CONTACT_REQUEST_CODE_MOVE, intent, PendingIntent.FLAG_ONE_SHOT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_1_id));
    builder.setContentTitle(contactName);
    builder.setContentText(message);
    builder.setColor(ContextCompat.getColor(context, R.color.primaryColor));
    builder.setSmallIcon(R.drawable.ic_notification_24px);
    builder.setContentIntent(pendingIntent);
    Notification notification = builder.build();
    notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    return notification;
  }

  /**
   * The app name from ThemeManager is formatted into the title, the short text and the expanded
   * text, so all three name the same app.
   */
  public static Notification buildMissingPermissionsNotification(Context context) {
    Intent intent = new Intent(context, GrantPermissionsActivity.class);
    // CLEAR_TASK with NEW_TASK replaces the app's current task, so GrantPermissionsActivity opens
    // as the only screen in that task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, MISSING_PERMS_REQUEST_CODE, intent, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_1_id));
    builder.setContentTitle(context.getResources().getString(R.string.missed_call_required_perms_title,
        ThemeManager.getInstance().getAppName(context)));
    builder.setContentText(context.getResources().getString(R.string.missed_call_required_perms_message,
        ThemeManager.getInstance().getAppName(context)));
    builder.setStyle(new NotificationCompat.BigTextStyle()
        .bigText(context.getResources().getString(R.string.missed_call_required_perms_message,
            ThemeManager.getInstance().getAppName(context))));
    builder.setColor(ContextCompat.getColor(context, R.color.primaryColor));
    builder.setSmallIcon(R.drawable.ic_notification_24px);
    builder.setContentIntent(pendingIntent);
    Notification notification = builder.build();
    notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    return notification;
  }

  /**
   * Tapping opens the help URL built from the HELP_LIGHTNING_URL string resource in a viewer; the
   * text names both the provider and this app.
   */
  public static Notification buildInvalidProtocolNotification(Context context, String provider) {
    String appName = ThemeManager.getInstance().getAppName(context);
    PendingIntent pendingIntent = PendingIntent.getActivity(context,0,
        new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.HELP_LIGHTNING_URL,
            "com.example.supportapp"))),0);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_1_id));
    builder.setContentTitle(context.getString(R.string.ALERT_INVALID_PROTOCOL_HEADING));
    builder.setContentText(context.getString(R.string.INVALID_PROTOCOL_CALL_MSG, provider, appName));
    builder.setColor(ContextCompat.getColor(context, R.color.primaryColor));
    builder.setStyle(new NotificationCompat.BigTextStyle());
    builder.setSmallIcon(R.drawable.ic_notification_24px);
    builder.setContentIntent(pendingIntent);
    Notification notification = builder.build();
    notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    return notification;
  }

  /**
   * Loads one image on a background thread. The caller in buildIncomingCallNotification waits on
   * the result with a timeout rather than a callback. The result is null on an IOException.
   */
  private static class GetBitmapFromURL extends AsyncTask<String, Void, Bitmap> {
    @Override
    protected Bitmap doInBackground(String... params) {
      Bitmap bmp;
      try {
        String imageUrl = params[0];
        // An empty string is turned into null, so a blank URL is handled the same way as a missing
        // one before reaching Picasso.
        imageUrl = (imageUrl != null && imageUrl.isEmpty()) ? null : imageUrl;
        bmp = Picasso.get().load(imageUrl).get();
      } catch (IOException ignored) {
        return null;
      }
      return bmp;
    }
  }

  /**
   * Builds a two-level back stack, with AppMainScreen at the bottom and the given intent on top,
   * and returns one PendingIntent for it. It uses entryPointId as the request code, so each caller
   * keeps a distinct PendingIntent.
   */
  private static PendingIntent addAppMainScreenToPendingIntent(Context context,
      Intent intent, int entryPointId, int flags) {
    PendingIntent pendingIntent;
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    Intent mainScreenIntent = new Intent(context, AppMainScreen.class);
    stackBuilder.addNextIntent(mainScreenIntent);
    stackBuilder.addNextIntent(intent);
    pendingIntent = stackBuilder.getPendingIntent(entryPointId, flags);
    return pendingIntent;
  }
}
