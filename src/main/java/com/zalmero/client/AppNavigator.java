package com.zalmero.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/** Where the app goes: the notice screen for a push, and the first screen after the splash. */
public final class AppNavigator {
    private static final String EXTRA_OPEN_NOTICE = "open_notice";

    private AppNavigator() {}

    /** From a screen that was itself opened for a notice, the push's extras go on with it. */
    public static Intent noticeIntent(Context context) {
        Intent own = context instanceof Activity ? ((Activity) context).getIntent() : null;
        Intent i = noticeIntent(context, null, null, null);
        return shouldOpenNotice(own) && own.getExtras() != null ? i.putExtras(own.getExtras()) : i;
    }

    public static Intent noticeIntent(Context context, Map<String, String> data, String title, String message) {
        Intent i = new Intent(context, NoticeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data != null) for (Map.Entry<String, String> e : data.entrySet()) i.putExtra(e.getKey(), e.getValue());
        if (title != null) i.putExtra("push_title", title);
        if (message != null) i.putExtra("push_body", message);
        return i.putExtra(EXTRA_OPEN_NOTICE, true);
    }

    /** True for our notice intents, and for the launcher intent FCM builds when its notification is tapped. */
    public static boolean shouldOpenNotice(Intent intent) {
        return intent != null && (intent.getBooleanExtra(EXTRA_OPEN_NOTICE, false) || intent.hasExtra("google.message_id"));
    }

    public static Intent nextIntentAfterSplash(Context context, Intent splashIntent) {
        boolean forNotice = shouldOpenNotice(splashIntent);
        Intent next;
        if (new SessionManager(context).isLoggedIn()) {
            next = forNotice ? noticeIntent(context) : new Intent(context, DashboardActivity.class);
        } else {
            // The login screen keeps the marker and opens the notices after login.
            next = new Intent(context, LoginActivity.class);
        }
        if (forNotice && splashIntent.getExtras() != null) next.putExtras(splashIntent.getExtras()).putExtra(EXTRA_OPEN_NOTICE, true);
        return next;
    }
}
