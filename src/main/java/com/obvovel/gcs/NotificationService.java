/*
 * Builds and shows a system notification for each incoming Firebase data message. The target
 * activity, channel id and icons come from the app's manifest meta-data. The text and optional
 * image URL come from the message data, and the buttons come from a JSON array in that data. The
 * content intent and buttons that have an id open the configured activity. Buttons without an id,
 * and dismissing the notification, broadcast to NotificationCloseReceiver. Any exception during
 * the build is printed, and no notification is shown.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends FirebaseMessagingService {

    /**
     * These extra keys are also read by NotificationCloseReceiver, so both classes must agree on
     * them.
     */
    public static final String INTENT_NOTIFICATION = "notification";
    public static final String INTENT_NOTIFICATION_ID = "id";
    public static final String INTENT_NOTIFICATION_MESSAGE = "message";
    public static final String CLOSE_ACTION = "com.obvovel.gcs.close";

    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_BODY = "body";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_MESSAGE = "message";

    /**
     * Holds a JSON array string of objects. Each object needs a title and may have an id.
     */
    private static final String JSON_KEY_BUTTONS = "btns";
    private static final String JSON_KEY_BUTTON_TITLE = "title";
    private static final String JSON_KEY_BUTTON_ID = "id";

    private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
    private static final int DEFAULT_INTENT_RESPONSE_CODE = 1;

    /**
     * Matched case-insensitively against the end of the whole URL.
     */
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS =
            {
                    "jpg",
                    "png",
                    "gif",
                    "jpeg"
            };

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        try
        {
            // If the manifest has no meta-data, metaData is null and the first getString throws.
            // Control then goes to the catch below and no notification is posted.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = app.metaData;
            Map<String, String> data = message.getData();

            // One id is shared by the content, button and delete intents so that
            // NotificationCloseReceiver can cancel this exact notification. As their data it
            // also keeps their pending intents apart from those of other notifications.
            int notificationId = createIdentifier();
            // Giving each intent this data URI makes intents from different notifications compare
            // as different, so their PendingIntents are not merged.
            Uri notificationUri = Uri.parse("notification:" + notificationId);

            Intent intent = new Intent();
            intent.setData( notificationUri );
            Bundle bundle = new Bundle();
            bundle.putInt( INTENT_NOTIFICATION_ID, notificationId );
            bundle.putString( INTENT_NOTIFICATION_MESSAGE, data.get(JSON_KEY_MESSAGE) );
            String activity = meta.getString("com.obvovel.gcs.notification_activity", "");
            intent.setClassName( getApplicationContext().getPackageName(), activity );
            intent.setAction( DEFAULT_INTENT_OPEN_ACTION_NAME );
            intent.putExtra( INTENT_NOTIFICATION, bundle );
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity at the top of
            // the stack instead of starting a new one.
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

            String channelId = meta.getString("com.obvovel.gcs.notification_channel_id", "");
            NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext(), channelId );

            // The image is downloaded on this thread before the notification is built, so a slow
            // server delays the notification. A download that fails only leaves out the picture.
            if( data.containsKey( JSON_KEY_URL ) && checkAttachmentExtension( data.get( JSON_KEY_URL ) ) )
            {
                Bitmap image = getBitmapFromUrl( data.get( JSON_KEY_URL ) );

                if( image != null )
                {
                    builder.setLargeIcon( image );
                    builder.setStyle( new NotificationCompat.BigPictureStyle().bigPicture( image ));
                }
            }

            if( data.containsKey( JSON_KEY_BUTTONS ) )
            {
                // Malformed JSON, or a button without a title, throws here. That drops the whole
                // notification, not just the one button.
                JSONArray btns = new JSONArray( data.get( JSON_KEY_BUTTONS ) );

                for( int i = 0; i < btns.length(); i ++ )
                {
                    JSONObject btn = btns.getJSONObject( i );
                    String btnTitle = btn.getString( JSON_KEY_BUTTON_TITLE );

                    Bundle bundleBtn = new Bundle();
                    bundleBtn.putInt(INTENT_NOTIFICATION_ID, notificationId);
                    bundleBtn.putString(INTENT_NOTIFICATION_MESSAGE, data.get(JSON_KEY_MESSAGE));

                    // Bundle.getInt returns 0 if this key is missing from the meta-data.
                    int iconId = meta.getInt("com.obvovel.gcs.notification_action_icon");

                    // A button with an id opens the activity with that id as its action. A button
                    // without one acts as a close button through the broadcast branch.
                    if( btn.has( JSON_KEY_BUTTON_ID ))
                    {
                        Intent intentBtn = new Intent();
                        intentBtn.setClassName( getApplicationContext().getPackageName(), activity );
                        intentBtn.setAction( btn.getString(JSON_KEY_BUTTON_ID) );
                        intentBtn.setData( notificationUri );
                        intentBtn.putExtra(INTENT_NOTIFICATION, bundleBtn);
                        intentBtn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // The request code is 3 for the first button, 4 for the next, and so on.
                        // This keeps button PendingIntents apart from the content intent (1) and
                        // the delete intent (2).
                        builder.addAction( iconId, btnTitle, PendingIntent.getActivity( getApplicationContext(), DEFAULT_INTENT_RESPONSE_CODE + i + 2, intentBtn, PendingIntent.FLAG_UPDATE_CURRENT ));
                    } else
                    {
                        Intent intentBtn = new Intent(getApplicationContext(), NotificationCloseReceiver.class);
                        intentBtn.setAction(CLOSE_ACTION);
                        intentBtn.setData(notificationUri);
                        intentBtn.putExtra(INTENT_NOTIFICATION, bundleBtn);
                        intentBtn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // FLAG_CANCEL_CURRENT replaces any earlier broadcast PendingIntent with
                        // the same request code, so its extras belong to this notification.
                        builder.addAction( iconId, btnTitle, PendingIntent.getBroadcast( getApplicationContext(), DEFAULT_INTENT_RESPONSE_CODE + i + 2, intentBtn, PendingIntent.FLAG_CANCEL_CURRENT ));
                    }
                }
            }

            if( data.containsKey( JSON_KEY_TITLE ) ) builder.setContentTitle( data.get(JSON_KEY_TITLE) );
            if( data.containsKey( JSON_KEY_BODY ) ) builder.setContentText( data.get(JSON_KEY_BODY) );

            builder.setSmallIcon( meta.getInt("com.obvovel.gcs.notification_icon") );
            builder.setPriority( NotificationCompat.PRIORITY_MAX );
            builder.setDefaults( NotificationCompat.DEFAULT_ALL );
            builder.setSound( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ));
            // The content intent uses request code 1. Tapping the notification body opens the
            // activity with the "default" action.
            builder.setContentIntent( PendingIntent.getActivity( getApplicationContext(), DEFAULT_INTENT_RESPONSE_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT ));
            builder.setOngoing(false);

            Intent intentCancel = new Intent(getApplicationContext(), NotificationCloseReceiver.class);

            Bundle bundleCancel = new Bundle();
            bundleCancel.putInt(INTENT_NOTIFICATION_ID, notificationId);
            bundleCancel.putString(INTENT_NOTIFICATION_MESSAGE, data.get(JSON_KEY_MESSAGE));

            intentCancel.setAction(CLOSE_ACTION);
            intentCancel.setData(notificationUri);
            intentCancel.putExtra(INTENT_NOTIFICATION, bundleCancel);
            intentCancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 2. This fires when the user dismisses the notification, so dismissing
            // records a ":close" entry just as a close button does.
            builder.setDeleteIntent(PendingIntent.getBroadcast( getApplicationContext(), DEFAULT_INTENT_RESPONSE_CODE + 1, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT));

            NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
            // notify with an id already in use replaces that notification instead of adding a new
            // one.
            notificationManager.notify( notificationId, builder.build() );

        } catch (Exception e)
        {
            // Every failure, whether from meta-data, JSON or building, ends here with only a
            // printed stack trace.
            e.printStackTrace();
        }
    }

    /**
     * Example: ".../a.JPEG" matches because "jpeg" is checked after lowercasing, but
     * ".../a.png?x=1" does not, because the query string comes last.
     */
    private boolean checkAttachmentExtension(@NonNull String url)
    {
        for( String ext : AVAILABLE_ATTACHMENT_EXTENSIONS )
        {
            if( url.toLowerCase().endsWith( ext ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats the current day of month and time as digits. For example, day 07 at 14:05:09 gives
     * "07140509", which parses to 7140509. The largest possible value, 31235959, fits in an int.
     * Two calls in the same second return the same value.
     */
    private int createIdentifier()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss", Locale.US);
        return Integer.parseInt( sdf.format( new Date() ));
    }

    /**
     * Returns null if opening, reading or decoding fails. BitmapFactory.decodeStream also returns
     * null for data it cannot decode.
     */
    @Nullable
    private Bitmap getBitmapFromUrl(@NonNull String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput( true );
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap image = BitmapFactory.decodeStream( input );
            input.close();
            connection.disconnect();
            return image;

        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
