/*
 * Keeps the device's push token in app-private preferences and reports it to the server. sync sets
 * up Firebase and returns early when no session exists. Otherwise it requests the token
 * asynchronously; a non-blank token is saved locally and posted with the device payload, and a
 * presence ping follows whatever the post returned. logoutPayload builds a body from the saved
 * token and the device id.
 */
package com.zalmero.client;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class FcmTokenManager {
    private static final String PREF = "client_fcm";

    /**
     * Null is stored as an empty string, matching the empty default that localToken returns when
     * nothing was saved.
     */
    public static void saveLocal(Context c, String token) {
        c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString("fcm_token", token == null ? "" : token).apply();
    }

    public static String localToken(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("fcm_token", "");
    }

    public static void sync(Context c) {
        if (c == null) return;
        Context app = c.getApplicationContext();
        // Firebase must be set up before FirebaseMessaging.getInstance is called below.
        FirebaseBootstrap.ensure(app);
        SessionManager sm = new SessionManager(app);
        if (!sm.isLoggedIn()) return;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // Failed, null or blank results end here and leave any previously saved token in
            // place.
            if (!task.isSuccessful() || task.getResult() == null || task.getResult().trim().isEmpty()) return;
            String token = task.getResult().trim();
            saveLocal(app, token);
            try {
                JSONObject device = AppPresenceManager.devicePayload(app);
                device.put("fcm_token", token);
                // The callback ignores ok and msg, so the ping runs once the post completes either
                // way. An exception while building the payload is swallowed, and nothing is sent.
                ClientApi.post("save_fcm_token.php", device, sm.token(), (ok, json, msg) -> AppPresenceManager.ping(app));
            } catch (Exception ignored) {}
        });
    }

    public static JSONObject logoutPayload(Context c) {
        JSONObject payload = new JSONObject();
        try {
            String token = localToken(c);
            // fcm_token is added only when a token was saved. An exception keeps whatever was
            // already added.
            if (token != null && !token.isEmpty()) payload.put("fcm_token", token);
            payload.put("device_id", BiometricLoginManager.deviceId(c));
        } catch (Exception ignored) {}
        return payload;
    }
}
