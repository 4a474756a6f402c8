/*
 * Delivers push messages to MyGcmListenerService through the c2dm receive intent and checks the
 * notification that it posts. A message with a line break splits at the first one: the part before
 * it becomes the title and the rest becomes the text. A message without a line break gets the app
 * name as its title. Every notification goes to the MyHeatpump_Gcm channel and opens StartActivity
 * when tapped.
 */
package se.bramelix.myheatpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    /** The push service delivers a message, as it would through the c2dm intent. */
    private Notification deliver(String message) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890")
                .putExtra("message", message);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist, since Android 8 and later do not show a notification posted to a
        // channel that was never created.
        assertNotNull(manager.getNotificationChannel("MyHeatpump_Gcm"));
        // The service posts under notification id 1, so only the latest message is read here.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void twoLineMessageIsTitleAndTextAndOpensLogin() {
        // Only the first line break splits: "Larm" becomes the title and both remaining lines stay
        // together as the text.
        Notification notification = deliver("Larm\nVärmepumpen har stannat.\nRing installatören.");
        assertEquals("MyHeatpump_Gcm", notification.getChannelId());
        assertEquals("Larm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Värmepumpen har stannat.\nRing installatören.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void oneLineMessageGetsTheAppTitle() {
        Notification notification = deliver("Filterbyte snart");
        assertEquals("My Heatpump", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Filterbyte snart", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
