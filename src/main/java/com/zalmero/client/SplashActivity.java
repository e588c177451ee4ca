/*
 * Launch screen that tints the system bars, starts Firebase and the notification channel, and
 * shows the version label. After a 1200 ms delay it runs the version check. Only when no required
 * update blocks the app does it start the screen AppNavigator picks from the current intent, and
 * then it finishes.
 */
package com.zalmero.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

public class SplashActivity extends AppCompatActivity {
    /**
     * The handler is bound to the main looper, so the delayed step runs on the UI thread and can
     * be cancelled in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before any resources are resolved, so the UI scaling applies
        // to this whole screen.
        super.attachBaseContext(UiScale.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep content inside the system bars and tint both bars with the dark primary color.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
        window.setNavigationBarColor(getResources().getColor(R.color.primary_dark));

        FirebaseBootstrap.ensure(this);
        NotificationHelper.ensureChannel(this);
        setContentView(R.layout.activity_splash);

        TextView tvSplashVersion = findViewById(R.id.tvSplashVersion);
        if (tvSplashVersion != null) tvSplashVersion.setText(AppInfo.versionLabel(this));

        // The callback runs only if no required update stops startup; a required update keeps the
        // user on this screen's dialog.
        handler.postDelayed(() -> VersionUpdateChecker.check(this, () -> {
            Intent next = AppNavigator.nextIntentAfterSplash(this, getIntent());
            startActivity(next);
            finish();
        }), 1200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets the delayed navigation read the latest intent through
        // getIntent.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, so navigation cannot start after the screen
        // is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
