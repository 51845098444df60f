package com.renvevex.lime.hlsdk.misc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvevex.lime.hlsdk.Constants;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

/**
 * The SDK's own notifications. The app's notifications are built by
 * com.renvevex.lime.misc.NotificationUtil.
 */
public final class NotificationUtil {
    private static final int IN_CALL_PI_REQUEST_CODE_BODY = 1340;
    private static final int IN_CALL_PI_REQUEST_CODE_HANGUP = 1341;

    private NotificationUtil() {
    }

    /**
     * The ongoing notification of the in-call service (posted by it with id
     * Constants.IN_CALL_NOTIFICATION_ID). Tapping it returns to the call screen; its hang-up action
     * sends Constants.HANGUP_NOTIFICATION_ID to the service given as context, which ends the call.
     */
    public static Notification buildInCallNotification(Context context) {
        String channelId = context.getString(R.string.notification_channel_2_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: the notification stays silent for the whole call.
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.notification_channel_name_2),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.notification_channel_2_description));
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }

        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

        Intent callIntent = new Intent(context, InCallActivity.class);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent callPendingIntent = PendingIntent.getActivity(context, IN_CALL_PI_REQUEST_CODE_BODY,
                callIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);

        // Aimed at the concrete service class the notification was built for.
        Intent hangupIntent = new Intent(context, context.getClass());
        hangupIntent.setAction(Constants.HANGUP_NOTIFICATION_ID);
        PendingIntent hangupPendingIntent = PendingIntent.getService(context, IN_CALL_PI_REQUEST_CODE_HANGUP,
                hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(ThemeManager.getInstance().getAppName(context));
        builder.setContentText(context.getString(R.string.in_call_notification_text));
        builder.setSmallIcon(R.drawable.ic_notification_24px);
        builder.setOngoing(true);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(callPendingIntent);
        builder.addAction(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_phone_end),
                context.getString(R.string.hang_up), hangupPendingIntent);
        return builder.build();
    }
}
