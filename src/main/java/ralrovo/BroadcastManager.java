/*
 * Turns SDK events and push notifications into Intents and posts them through
 * LocalBroadcastManager, so they reach only receivers registered in this app. Each overload copies
 * just the non-null arguments into extras, so receivers must treat every extra as optional. All
 * paths end in the private sendBroadcast, which reads the Android context from the shared
 * SystemManager config, so that config must hold a context before any broadcast.
 */
package ralrovo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

public class BroadcastManager {

    public static void sendBroadcast(String action, Throwable throwable) {
        Intent intent = new Intent(action);
        // The Throwable goes in as a Serializable extra; with a null error the Intent carries only
        // the action.
        if (throwable != null)
            intent.putExtra("com.ralrovo.throwable", throwable);

        sendBroadcast(intent);
    }

    public static void sendBroadcast(String action, Device device, Throwable throwable) {
        Intent intent = new Intent(action);
        // Only the serial number string is attached, not the Device itself.
        if (device != null)
            intent.putExtra("com.ralrovo.device", device.getSerialNumber());
        if (throwable != null)
            intent.putExtra("com.ralrovo.throwable", throwable);

        sendBroadcast(intent);
    }

    public static void sendBroadcast(String action, Container container, Throwable throwable) {
        Intent intent = new Intent(action);
        if (container != null)
            intent.putExtra("com.ralrovo.container", container.getIdentifier());
        if (throwable != null)
            intent.putExtra("com.ralrovo.throwable", throwable);

        sendBroadcast(intent);
    }

    public static void sendBroadcast(String action, Container container, String characteristic, Throwable throwable) {
        Intent intent = new Intent(action);
        if (container != null)
            intent.putExtra("com.ralrovo.container", container.getIdentifier());
        if (characteristic != null)
            intent.putExtra("com.ralrovo.characteristic", characteristic);
        if (throwable != null)
            intent.putExtra("com.ralrovo.throwable", throwable);

        sendBroadcast(intent);
    }

    public static void sendBroadcast(RemoteMessage message) {
        Intent intent = new Intent(BroadcastActions.HUB_NOTIFICATION_DETECTED);
        // A message with no notification part, such as a data-only push, is dropped and nothing is
        // broadcast.
        if ( message != null &&  message.getNotification() != null) {
            String title = message.getNotification().getTitle();
            String messageBody = message.getNotification().getBody();
            intent.putExtra("notification-title", title);
            intent.putExtra("notification-message", messageBody);
            sendBroadcast(intent);
        }
    }

    private static void sendBroadcast(Intent intent) {

        LocalBroadcastManager.getInstance(SystemManager.shared().getConfig().getContext()).sendBroadcast(intent);
    }
}
