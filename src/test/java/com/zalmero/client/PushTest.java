/*
 * Robolectric tests of ClientMessagingService. An incoming message is posted as a notification,
 * spoken aloud when notice voice is on, and tapping it opens NoticeActivity with the pushed notice
 * on top. A new token is stored through FcmTokenManager. Posting needs the POST_NOTIFICATIONS
 * permission, and for messages with a notification payload its title and body win over the data
 * fields.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

public class PushTest extends AppTestSupport {
    /**
     * JUnit builds a new test instance per test method, so each test gets a freshly created
     * service.
     */
    private final ClientMessagingService service = Robolectric.buildService(ClientMessagingService.class).create().get();

    private static List<Notification> posted() {
        ShadowNotificationManager nm = shadowOf(app().getSystemService(NotificationManager.class));
        return nm.getAllNotifications();
    }

    /** What the engine said once its (asynchronous) init reports success. */
    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports init by itself, so the test fires onInit; this throws if
        // no engine was created.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void aPushIsShownSpokenAndItsTapOpensTheNoticeOnTop() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login();
        // Notice 10 is already read, so opening the screen should list it below the pushed one.
        reply("/api/notices.php", "{\"ok\":true,\"notices\":[{\"id\":\"10\",\"title\":\"Bill\",\"message\":\"Due soon\",\"read\":true}]}");
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm")
                .addData("title", "Outage").addData("body", "Back at 5pm").addData("notice_id", "12").build());

        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals(NotificationHelper.CHANNEL_ID, n.getChannelId());
        assertEquals("Outage", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Back at 5pm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The spoken text ends with the title, a separator character and the body; what precedes
        // them is not checked.
        assertTrue(spoken().endsWith(" Outage। Back at 5pm"));

        // The saved intent is the one wrapped in the notification's PendingIntent, so launching it
        // acts like the tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NoticeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("12", tap.getStringExtra("notice_id"));
        NoticeActivity a = launch(NoticeActivity.class, tap);
        assertEquals(List.of("Outage: Back at 5pm", "Bill: Due soon"), NoticeTest.rows(a, 2));
    }

    @Test
    public void newTokenIsSavedAndVoiceOffOrNoPermissionKeepItQuiet() throws Exception {
        service.onNewToken("fcm-new");
        assertEquals("fcm-new", FcmTokenManager.localToken(app()));

        VoiceSettings.setNoticeVoiceEnabled(app(), false);
        // The gcm.n keys carry the notification payload, while title is a plain data field that
        // must lose.
        RemoteMessage withNotification = new RemoteMessage.Builder("x@fcm").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Fiber cut").addData("gcm.n.body", "Repair at 3pm").addData("title", "Data title").build();
        service.onMessageReceived(withNotification);
        assertEquals("no notification without the permission", 0, posted().size());
        // With voice off no speech engine is created at all, which is why the last instance stays
        // null.
        assertNull("voice off: no engine", ShadowTextToSpeech.getLastTextToSpeechInstance());

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(withNotification);
        assertEquals("the notification payload wins over data", "Fiber cut", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Still no engine: the permission controls posting and the voice setting controls speech,
        // each on its own.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        VoiceSettings.setNoticeVoiceEnabled(app(), true);
        service.onMessageReceived(withNotification);
        assertTrue(spoken().endsWith(" Fiber cut। Repair at 3pm"));
    }
}
