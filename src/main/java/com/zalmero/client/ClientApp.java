/*
 * Sets up Firebase and the notification channel once at process start, before any activity runs.
 */
package com.zalmero.client;

import android.app.Application;

public class ClientApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseBootstrap.ensure(this);
        NotificationHelper.ensureChannel(this);
    }
}
