// Stand-in for Firebase's RemoteMessage: a push's data payload and its notification part.
// The SDK calls b() for the notification part, whose a() is the title and b() the body.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data;
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification b() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String a() {
            return title;
        }

        public String b() {
            return body;
        }
    }
}
