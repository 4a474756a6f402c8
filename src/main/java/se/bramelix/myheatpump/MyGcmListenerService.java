/*
 * Turns each incoming GCM push message into a system notification that opens StartActivity when
 * tapped, and sets the launcher icon badge. The "message" value of the message is split at its
 * first line break into a title and a text. On Android 8 and later a notification channel is
 * created before posting, because notifications there must name a channel. Creating the channel
 * again with the same ID keeps the existing channel.
 */
package se.bramelix.myheatpump;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    private static final String NOTIFICATION_CHANNEL_ID = "MyHeatpump_Gcm";
    /**
     * Used both as the PendingIntent request code and as the notification ID, so each new message
     * replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        sendNotification(message);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     * A multi-line message uses its first line as title and the rest as text.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_ONE_SHOT the intent can be sent only once, and the notification's tap uses it
        // up.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Sets the badge to 1 rather than counting up, however many messages arrive.
        ShortcutBadger.applyCount(this, 1);


        // A limit of 2 splits only at the first line break of any style. "Alarm\r\nLow
        // pressure\nCheck" gives the title "Alarm" and the text "Low pressure\nCheck". A one-line
        // message keeps the default title and becomes the text as a whole.
        String[] lines = message.split("\r\n|\r|\n", 2);
        String title = "My Heatpump";
        String text = message;
        if (lines.length >= 2) {
            title = lines[0];
            text = lines[1];
        }

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "GCM notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(android.graphics.Color.WHITE);
            mChannel.enableVibration(true);
            // Pattern: wait 0 ms, vibrate 1000 ms, then pause 500 ms.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500});
            notificationManager.createNotificationChannel(mChannel);
        }

        //Prepare and send notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        Log.i(TAG, "Pushing notification: \"" + title + "\": \"" + text + "\"");

        notificationManager.notify(NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
    }

}
