/*
 * Cancels the notification whose id arrives in the intent's notificationId extra; for the incoming
 * call notification it also logs, declines the call and sends BallyhooService a stop_foreground
 * start command.
 */
package com.renvevex.lime.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra gives 0, so notification 0 is cancelled and no call is declined.
            int notificationId = intent.getIntExtra("notificationId", 0);

            NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationService.cancel(notificationId);

            // 2 is the incoming call notification
            if (notificationId == 2) {
                HLClient.getInstance().sendUserLogEvent(LogLevel.INFO, "user declined incoming call from notification.");//todo: make sure the dismiss comes when the call hasn't been accepted/declined

                // The decline uses the same CALL_DECLINED reason as an explicit decline, and only
                // after the log event is sent.
                HLClient.getInstance().declineCall(NoAnswerReason.CALL_DECLINED);

                Intent stopIntent = new Intent(context, BallyhooService.class);
                stopIntent.putExtra("stop_foreground", true);
                context.startService(stopIntent);
            }
        }
    }
}
