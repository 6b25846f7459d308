/*
 * Handles the close broadcast that NotificationService attaches as the notification's delete
 * intent and to buttons that have no id. It appends the bundle's message value to a
 * comma-separated history in shared preferences, then cancels the notification using the id from
 * the same bundle. Without the bundle extra, nothing happens.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NotificationCloseReceiver extends BroadcastReceiver
{

    public static final String PREFERENCES_NAME = "GCS::SHARED";
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getBundleExtra( NotificationService.INTENT_NOTIFICATION );

        if( bundle != null )
        {
            String action = intent.getAction();
            String uid = bundle.getString(NotificationService.INTENT_NOTIFICATION_MESSAGE);

            // The action's value is never compared, so any non-null action records the entry.
            if (action != null && uid != null)
            {
                SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                String history = preferences.getString(PREFERENCES_NOTIFICATION_KEY, "");
                // Example: with history "a:close" and uid "b", closed becomes "a:close,b" and then
                // "a:close,b:close". With an empty history it is just "b:close". Entries keep
                // accumulating with no limit.
                String closed = history.length() > 0 ? history + "," + uid : uid;

                closed += ":close";

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(PREFERENCES_NOTIFICATION_KEY, closed);
                // apply writes in the background, so onReceive does not wait for the disk.
                editor.apply();
            }

            // -1 is the default for a missing id, and the check below skips the cancel in that
            // case.
            int id = bundle.getInt( NotificationService.INTENT_NOTIFICATION_ID, -1 );

            if( id >= 0 )
            {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null)
                {
                    notificationManager.cancel( id );
                }
            }
        }
    }

}
