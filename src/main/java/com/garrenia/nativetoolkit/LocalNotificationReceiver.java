/*
 * Reads the id, title, text, badge, sound and clickAction extras from the broadcast, builds a
 * notification on one shared channel and posts it under id. Its tap intent carries clickAction on
 * to MainActivity.
 */
package com.garrenia.nativetoolkit;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

/**
 * Posts a local notification that NativeToolKitCtr.scheduleLocalNotification set an alarm for.
 * Tapping it opens MainActivity with the extra "fromNotification".
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    static final String CHANNEL_ID = "local_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same id serves as both the notification id and the PendingIntent request code. A
        // later broadcast with the same id therefore replaces the shown notification, and through
        // FLAG_UPDATE_CURRENT it also replaces the tap intent's extras.
        int id = intent.getIntExtra("id", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating this channel again on every broadcast is allowed; an existing channel keeps
            // its settings.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // SINGLE_TOP sends the tap to a MainActivity already on top through onNewIntent, which
        // calls setIntent so the new extras are visible.
        Intent open = new Intent(context, MainActivity.class)
                .putExtra("fromNotification", true)
                .putExtra("clickAction", intent.getStringExtra("clickAction"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setNumber(intent.getIntExtra("badge", 0))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Any non-empty sound value selects the default notification sound; the value itself is
        // not used.
        if (!TextUtils.isEmpty(intent.getStringExtra("sound"))) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        manager.notify(id, builder.build());
    }
}
