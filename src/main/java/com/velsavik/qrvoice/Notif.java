package com.velsavik.qrvoice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Notification channels the app posts to. From Android 8 a notification posted to a channel that
 * does not exist is not shown.
 */
public final class Notif {

    private Notif() {}

    /**
     * Creates the status, alert and capture channels. Creating a channel again is harmless, so
     * this may run on every onCreate.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(
                "qris_status_v2", "Status pemantauan", NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel(
                "qris_alert", "Pembayaran masuk", NotificationManager.IMPORTANCE_HIGH));
            nm.createNotificationChannel(new NotificationChannel(
                "qris_capture", "Notifikasi tertangkap", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
