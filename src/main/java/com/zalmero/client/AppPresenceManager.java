package com.zalmero.client;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** Tells the API this device is in use, at an interval, while one of the app's screens is in front. */
public final class AppPresenceManager {
    private static final long INTERVAL_MS = 60_000L;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable loop;

    private AppPresenceManager() {}

    public static void start(Activity activity) {
        stop();
        Context app = activity.getApplicationContext();
        loop = new Runnable() {
            @Override public void run() {
                ping(app);
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
        handler.post(loop);
    }

    public static void stop() {
        if (loop != null) handler.removeCallbacks(loop);
        loop = null;
    }

    public static void ping(Context context) {
        SessionManager sm = new SessionManager(context.getApplicationContext());
        if (!sm.isLoggedIn()) return;
        ClientApi.post("app_presence.php", devicePayload(context), sm.token(), (ok, json, msg) -> {});
    }

    public static JSONObject devicePayload(Context context) {
        JSONObject o = new JSONObject();
        try {
            o.put("device_id", BiometricLoginManager.deviceId(context));
            o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            o.put("android_version", Build.VERSION.RELEASE);
            o.put("app_version", AppInfo.versionLabel(context));
        } catch (JSONException ignored) {}
        return o;
    }
}
