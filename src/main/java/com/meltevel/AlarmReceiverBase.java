/*
 * Posts a notification when an alarm broadcast arrives, taking the channel id, small icon and
 * target activity from the app's manifest meta-data. onReceive derives an id from the clock,
 * builds an intent that carries a "notification" bundle with that id and the broadcast's
 * "eventName", and wraps it in a PendingIntent keyed by the same id. getNotificationChannel
 * returns the configured channel on Android O and later.
 */
package com.meltevel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public abstract class AlarmReceiverBase extends BroadcastReceiver {
    public static NotificationChannel getNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so older systems get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.getNotificationChannel(getMetaData(context).getString("com.obvovel.gcs.notification_channel_id"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle metaData = getMetaData(context);
        // Current milliseconds modulo Integer.MAX_VALUE always fits a non-negative int; two alarms
        // in the same millisecond share an id, and the second notification replaces the first.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

        // Tapping opens the app the way com.obvovel.gcs.Utils.OnNewIntent records a notification.
        Bundle notification = new Bundle();
        notification.putInt("id", id);
        notification.putString("message", intent.getStringExtra("eventName"));
        Intent open = new Intent();
        open.setClassName(context.getPackageName(), metaData.getString("com.obvovel.gcs.notification_activity"));
        open.setAction("default");
        open.putExtra("notification", notification);
        // CLEAR_TOP with SINGLE_TOP hands the intent to a running instance of the activity instead
        // of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using id as the request code keeps each alarm's tap intent separate, and
        // FLAG_UPDATE_CURRENT replaces the extras if a code repeats.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, metaData.getString("com.obvovel.gcs.notification_channel_id"))
                .setSmallIcon(metaData.getInt("com.obvovel.gcs.notification_icon"))
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(intent.getStringExtra("alertBody"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    /**
     * If the app's own package cannot be found, this throws IllegalStateException.
     */
    private static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
