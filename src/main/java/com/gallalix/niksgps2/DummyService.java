/*
 * Keeps the app in the foreground while it runs. On create it sets
 * MainActivity.isFloatingWindowShown and posts an ongoing notification whose tap opens
 * MainActivity. On destroy it clears that flag and removes the notification. From API 26 the
 * notification uses its own channel; below that an empty Notification is enough.
 */
package com.gallalix.niksgps2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class DummyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind, so the service lives only through start and stop calls.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainActivity.isFloatingWindowShown = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            // Before API 26 no channel is needed, so an empty Notification with id 1 is enough to
            // go foreground.
            startForeground(1, new Notification());
        }

    }

    @Override
    public void onDestroy() {
        MainActivity.isFloatingWindowShown = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // STOP_FOREGROUND_REMOVE also takes the notification off the shade, not just the
            // foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        super.onDestroy();
    }

    private void startForegroundNotification() {
        // Channel 10002 and id 101 differ from FloatingService's 10003 and 102, so both services
        // can show notifications at the same time.
        String notificationChannelId = "10002";
        int foreGroundId = 101;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = "Background service";
            String description = "service";
            int importance = NotificationManager.IMPORTANCE_NONE;
            //Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannel);

            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31; tapping the notification
            // brings the user back to MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                    .setOngoing(true)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("Speedometer-2 is running")
                    .setContentText("Use the Power-Off icon (at top right corner) in the app to stop")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Use the Power-Off icon (at top right corner) in the app to stop"))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(description);
            Notification notification = notificationBuilder.build();
            startForeground(foreGroundId, notification);
        }
    }
}
