/*
 * Keeps the on/off switch for spoken notices in a private SharedPreferences file that
 * VoiceNoticeSpeaker reads before speaking.
 */
package com.zalmero.client;

import android.content.Context;
import android.content.SharedPreferences;

public class VoiceSettings {

    private static final String PREF = "client_voice_settings";
    private static final String KEY_NOTICE_VOICE = "notice_voice_enabled";

    public static boolean isNoticeVoiceEnabled(Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);

        // Defaults to true, so voice stays on until it is explicitly disabled.
        return sp.getBoolean(KEY_NOTICE_VOICE, true);
    }

    public static void setNoticeVoiceEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);

        // apply() writes to disk asynchronously, while later reads see the new value at once.
        sp.edit().putBoolean(KEY_NOTICE_VOICE, enabled).apply();
    }
}
