/*
 * Keeps the app running as a foreground service for as long as the service exists. onCreate builds
 * an ongoing notification and promotes the service with it, and onDestroy takes the service out of
 * the foreground and removes that notification. On Android 8.0 and later the notification must
 * name a channel, so channel "1" is registered before the builder refers to it. onBind returns
 * null, so the service can only be started, not bound.
 */
package com.garrenia.nativetoolkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class MyForegroundService extends Service
{
        @Override
        public IBinder onBind(Intent intent)
        {
                return null;
        }
        @Override
        public void onCreate()
        {
                super.onCreate();
                createForegroundNotification();
        }
        private void createForegroundNotification()
        {
                NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from API 26. Older systems skip this block and
                // use the priority set on the builder instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        String notificationChannelId = "1";
                        String notificationChannelName = "music";
                        // The channel id "1" must match the id given to the builder and to
                        // setChannelId below. IMPORTANCE_HIGH lets the system show the
                        // notification as a heads-up alert.
                        NotificationChannel mChannel = new NotificationChannel(notificationChannelId, notificationChannelName, importance);
                        mChannel.enableLights(true);
                        mChannel.setShowBadge(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        mChannel.enableVibration(true);
                        if (notifyManager != null) {
                                notifyManager.createNotificationChannel(mChannel);
                        }
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"1");
                builder.setTicker("Nature");
                // The app's own icon and label become the notification's icon and title, so the
                // service needs no resources of its own.
                builder.setSmallIcon(getApplicationContext().getApplicationInfo().icon);
                builder.setContentTitle(getString(getApplicationContext().getApplicationInfo().labelRes));
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setOngoing(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                        builder.setChannelId("1");
                }

                Notification notification = builder.build();
                // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
                // Together with setOngoing, it stays until stopForeground removes it.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                // From API 30 the foreground service type is passed explicitly. The type must also
                // be declared for the service in the manifest, or startForeground throws. Id 1024
                // identifies the notification while the service is in the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                        startForeground(1024, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } else {
                        startForeground(1024, notification);
                }
        }
        @Override
        public void onDestroy()
        {
                super.onDestroy();
                // true also removes the notification that startForeground posted, not only the
                // foreground state.
                stopForeground(true);
        }
}
