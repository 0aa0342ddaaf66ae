package com.galvevo.news.vpn.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galvevo.news.vpn.R;

public class NotificationHelper {
    private static final String FORCE_DISCONNECT_CHANNEL_ID = "force_disconnect";
    /**
     * Matches the "top_notification_id" extra VPNActivity puts in the notification's intent.
     */
    private static final int FORCE_DISCONNECT_NOTIFICATION_ID = 2;

    /**
     * Posts the notification that the VPN was disconnected. Tapping it or its one button sends
     * pendingIntent; a later call replaces it, since the id is fixed.
     */
    public static void sendAppForceDisconnectNotification(Context context, String title, String body,
                                                          String buttonTitle, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(FORCE_DISCONNECT_CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FORCE_DISCONNECT_CHANNEL_ID)
                .setSmallIcon(R.drawable.bg_logo)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .addAction(0, buttonTitle, pendingIntent);
        NotificationManagerCompat.from(context).notify(FORCE_DISCONNECT_NOTIFICATION_ID, builder.build());
    }
}
