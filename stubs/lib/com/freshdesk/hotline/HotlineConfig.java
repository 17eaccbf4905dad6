// Stand-in for Freshdesk Hotline's HotlineConfig: the app id and key and the chat features.
package com.freshdesk.hotline;

public class HotlineConfig {

    final String appId;
    final String appKey;
    boolean voiceMessagingEnabled;
    boolean cameraCaptureEnabled;
    boolean pictureMessagingEnabled;
    boolean agentAvatarEnabled;

    public HotlineConfig(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public HotlineConfig setVoiceMessagingEnabled(boolean enabled) {
        voiceMessagingEnabled = enabled;
        return this;
    }

    public HotlineConfig setCameraCaptureEnabled(boolean enabled) {
        cameraCaptureEnabled = enabled;
        return this;
    }

    public HotlineConfig setPictureMessagingEnabled(boolean enabled) {
        pictureMessagingEnabled = enabled;
        return this;
    }

    public HotlineConfig setAgentAvatarEnabled(boolean enabled) {
        agentAvatarEnabled = enabled;
        return this;
    }
}
