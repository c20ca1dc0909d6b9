// Stand-in for a Firebase push message, read from the intent that starts the messaging service:
// String extra "from" is the sender; "notification.title", "notification.body" and
// "notification.sound" make up the Notification (present when any "notification." key is
// present); every other String extra is a data entry.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String N = "notification.";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        boolean hasNotification = false;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (key.startsWith(N)) {
                hasNotification = true;
            } else if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        from = extras.getString("from");
        notification = hasNotification ? new Notification(extras.getString(N + "title"),
                extras.getString(N + "body"), extras.getString(N + "sound")) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null without a notification part. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String sound;

        Notification(String title, String body, String sound) {
            this.title = title;
            this.body = body;
            this.sound = sound;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getSound() {
            return sound;
        }
    }
}
