/*
 * Checks push handling by starting PushMessagingService with hand-built intents whose extras stand
 * for the message data, then reading what the notification manager shadow recorded and which
 * activity the notification's content intent starts. A message with no "notification." entries
 * posts nothing, one with a title and body posts notification 999 that opens the splash screen,
 * and a "url" entry makes the notification open that address instead. Token refresh is checked
 * through the log of the instance-ID service.
 */
package cz.dorlevik.fastshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import cz.dorlevik.fastshare.services.push.MyFirebaseInstanceIDService;
import cz.dorlevik.fastshare.services.push.PushMessagingService;
import cz.dorlevik.fastshare.ui.SplashScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Read after each receive call: getAllNotifications and getNotification(id) see what the
     * service posted through the system NotificationManager.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void messageWithNotificationPartPostsIt() throws Exception {
        // A message with only an "offer" entry must post nothing; checking this first means the
        // later lookup of 999 can only find the second message's notification.
        receive(new Intent().putExtra("from", "fastshare").putExtra("offer", "1"));
        assertTrue(notifications.getAllNotifications().isEmpty());

        receive(new Intent().putExtra("from", "fastshare")
                .putExtra("notification.title", "New files").putExtra("notification.body", "Have a look"));
        Notification n = notifications.getNotification(999);
        assertEquals("New files", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Have a look", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the pending intent records the started activity on the application's shadow,
        // which is why the next started activity is read from App and not from an activity.
        n.contentIntent.send();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(App.getInstance()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void urlEntryMakesTheNotificationOpenIt() throws Exception {
        receive(new Intent().putExtra("notification.body", "Sale").putExtra("url", "https://example.com/sale"));
        Notification n = notifications.getNotification(999);
        // The message has no title entry, so the title falls back to the app_name string.
        assertEquals(App.getInstance().getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        n.contentIntent.send();
        Intent opened = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/sale"), opened.getData());
    }

    @Test
    public void tokenRefreshIsLogged() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent()).create().startCommand(0, 1);
        // The expected text is built with the same token getter, so the test holds whatever token
        // the instance returns.
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag("FBInstanceIDService").get(0).msg);
    }

    /**
     * create then startCommand(0, 1) runs the service's start path with the intent, so its extras
     * reach the service as one incoming message.
     */
    private static void receive(Intent message) {
        Robolectric.buildService(PushMessagingService.class, message).create().startCommand(0, 1);
    }
}
