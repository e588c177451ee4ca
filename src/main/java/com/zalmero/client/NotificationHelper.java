/*
 * Posts high-priority notices on one channel and vibrates the device alongside each one.
 * ensureChannel registers the channel on Android 8 and later, and both requestPermissionIfNeeded
 * and show call it again, so callers need no separate setup step. show builds a tap intent through
 * AppNavigator and posts only when hasPermission allows. It then calls vibrateNow with the same
 * pattern that the channel and the builder use.
 */
package com.zalmero.client;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

public class NotificationHelper {
    public static final String CHANNEL_ID = "client_app_notices";
    private static final int REQ_NOTIFICATION_PERMISSION = 8102;
    /**
     * In Android's waveform format the first entry is an initial delay, followed by alternating
     * vibrate and pause durations in milliseconds; the channel, the builder and vibrateNow all
     * share it.
     */
    private static final long[] VIBRATION_PATTERN = new long[]{0, 300, 120, 220};

    public static void ensureChannel(Context context) {
        // Channels exist only from API 26; on older versions the builder's priority and vibration
        // settings apply instead. Creating an existing channel ID again does not reset its
        // importance or vibration, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Client App Notices",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("Important Maplewood Net notices");
            ch.enableVibration(true);
            ch.setVibrationPattern(VIBRATION_PATTERN);
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    public static boolean hasPermission(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions count
        // as granted without any check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissionIfNeeded(Activity activity) {
        ensureChannel(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(activity)) {
            // The request is asynchronous: the answer arrives in the activity's
            // onRequestPermissionsResult under this request code, and nothing here waits for it.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATION_PERMISSION);
        }
    }

    public static void show(Context context, String title, String message) {
        show(context, title, message, null);
    }

    public static void show(Context context, String title, String message, Map<String, String> data) {
        ensureChannel(context);
        // Without permission nothing is posted and no vibration happens; the call returns
        // silently.
        if (!hasPermission(context)) return;

        Intent i = AppNavigator.noticeIntent(context, data, title, message);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // The request code comes from the clock, e.g. 2147483650 ms % 2147483647 = 3. This keeps
        // each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not overwrite the extras of an
        // earlier notice's intent; two calls in the same millisecond would share one.
        PendingIntent pi = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() % Integer.MAX_VALUE), i, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_cb_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.cb_logo))
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setContentTitle(title != null && !title.trim().isEmpty() ? title : "Maplewood Net Notice")
                .setContentText(message == null ? "" : message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message == null ? "" : message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setVibrate(VIBRATION_PATTERN)
                .setContentIntent(pi)
                .setAutoCancel(true);

        // The same clock-derived ID makes each notice appear separately instead of replacing the
        // last one; a repeat within one millisecond replaces it.
        NotificationManagerCompat.from(context).notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
        // Fires the pattern directly, in addition to the vibration attached to the notification
        // itself.
        vibrateNow(context);
    }

    @SuppressWarnings("deprecation")
    private static void vibrateNow(Context context) {
        // Any exception, such as a SecurityException when the VIBRATE permission is missing, is
        // swallowed, so show still returns normally after posting.
        try {
            Vibrator vibrator = null;
            // API 31 and later reach the vibrator through VibratorManager; older versions use the
            // deprecated service, hence the suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vm == null ? null : vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once.
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1));
            } else {
                vibrator.vibrate(VIBRATION_PATTERN, -1);
            }
        } catch (Exception ignored) {
        }
    }
}
