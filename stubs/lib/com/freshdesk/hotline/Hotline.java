// Stand-in for Freshdesk Hotline (support FAQs and chat): it opens no screen and uses no network;
// it counts what was asked of it so that a test can read it.
package com.freshdesk.hotline;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class Hotline {

    private static Hotline instance;
    private static int faqRequests;
    private static int conversationRequests;
    private static int fcmMessages;

    private Hotline() {
    }

    public static synchronized Hotline getInstance(Context context) {
        if (instance == null) {
            instance = new Hotline();
        }
        return instance;
    }

    /**
     * Ignores the config, where Hotline's own init sets the SDK up with it.
     */
    public void init(HotlineConfig config) {
    }

    public static void showFAQs(Context context, FaqOptions options) {
        faqRequests++;
    }

    public static void showConversations(Context context) {
        conversationRequests++;
    }

    /** A push is Hotline's when its data names Hotline as its source. */
    public static boolean isHotlineNotification(RemoteMessage message) {
        return message != null && message.getData() != null && "hotline".equals(message.getData().get("source"));
    }

    public void handleFcmMessage(RemoteMessage message) {
        fcmMessages++;
    }

    public static int getFaqRequests() {
        return faqRequests;
    }

    public static int getConversationRequests() {
        return conversationRequests;
    }

    public static int getFcmMessages() {
        return fcmMessages;
    }
}
