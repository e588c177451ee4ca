/*
 * Creates the default Firebase app once per process from options built in code, reusing an
 * existing app if one is present.
 */
package com.zalmero.client;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class FirebaseBootstrap {
    private static boolean initialized = false;

    public static synchronized void ensure(Context ctx) {
        // initialized is set only when no exception occurred, so a failed attempt is retried on
        // the next call; synchronized keeps two threads from initializing at once.
        if (initialized) return;
        try {
            if (FirebaseApp.getApps(ctx).isEmpty()) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                        .setApiKey("YOUR_FIREBASE_API_KEY")
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setGcmSenderId("YOUR_GCM_SENDER_ID")
                        .setStorageBucket("YOUR_FIREBASE_STORAGE_BUCKET")
                        .build();
                FirebaseApp.initializeApp(ctx.getApplicationContext(), options);
            }
            initialized = true;
        } catch (Exception ignored) {
        }
    }
}
