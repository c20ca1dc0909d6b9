/*
 * Receives Firebase Cloud Messaging messages, logs their sender and payloads, and turns any
 * message that has a notification payload into a local system notification. Tapping the
 * notification opens the data payload's "url" entry through an ACTION_VIEW intent when that key is
 * present. Otherwise it launches SplashScreenActivity with its parent stack. Messages with only a
 * data payload are logged and produce no notification.
 */
package cz.dorlevik.fastshare.services.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.ui.SplashScreenActivity;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("PushMessagingService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("PushMessagingService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("PushMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d("PushMessagingService", "Notification sound: " + remoteMessage.getNotification().getSound());
        }
        // Called for every message; showNotification itself does nothing when the notification
        // payload is null.
        showNotification(remoteMessage);
    }

    private void showNotification(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (notification != null) {
            // A missing title falls back to the app name and a missing body to an empty string, so
            // the notification never shows null text.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(notification.getTitle() != null ? notification.getTitle() : getString(R.string.app_name))
                    .setContentText(notification.getBody() != null ? notification.getBody() : "")
                    .setColor(getResources().getColor(R.color.colorAccent))
                    .setAutoCancel(true);
            // The device's default notification sound is used whenever notification.getSound() is
            // non-null; that value itself is never read.
            if (notification.getSound() != null) {
                notificationBuilder.setSound(defaultSoundUri);
            }
            // A "url" entry makes the tap an ACTION_VIEW of that URI, so the system chooses the
            // app that handles it, for example a browser for an http link.
            if (!remoteMessage.getData().isEmpty() && remoteMessage.getData().containsKey("url")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(remoteMessage.getData().get("url")));
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                notificationBuilder.setContentIntent(contentIntent);
            } else {
                Intent resultIntent = new Intent(this, SplashScreenActivity.class);
                // addParentStack adds the parent activities declared for SplashScreenActivity, so
                // Back from it moves up through them instead of leaving straight away.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(SplashScreenActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 and
                // replaces its extras with those of resultIntent.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(resultPendingIntent);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 999 makes each new push replace the notification already shown instead
            // of adding another one.
            notificationManager.notify(999, notificationBuilder.build());
        }
    }
}
