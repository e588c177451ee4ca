package com.zalmero.client;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Receives FCM pushes: a new token is saved and synced; a notice is shown and spoken. */
public class ClientMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        FcmTokenManager.saveLocal(this, token);
        FcmTokenManager.sync(this);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification n = message.getNotification();
        String title = n != null && n.getTitle() != null ? n.getTitle() : first(data, "title", "push_title");
        String body = n != null && n.getBody() != null ? n.getBody() : first(data, "body", "push_body");
        NotificationHelper.show(this, title, body, data);
        VoiceNoticeSpeaker.speakNotice(this, title, body);
    }

    private static String first(Map<String, String> data, String key, String other) {
        String v = data.get(key);
        return v != null && !v.trim().isEmpty() ? v : data.get(other);
    }
}
