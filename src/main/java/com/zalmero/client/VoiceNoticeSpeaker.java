/*
 * Speaks notices aloud through one shared Android TextToSpeech engine, created lazily on the first
 * request. speakNotice checks the stored voice preference and joins a fixed intro with the
 * optional title and message, while speakText speaks raw text without that check. Both clean
 * whitespace and go through speak, which records the latest text so the engine's init callback can
 * voice it, and each utterance flushes whatever is already playing.
 */
package com.zalmero.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class VoiceNoticeSpeaker {

    private static final String INTRO = "Chocolate Broadband থেকে আপনার একটি Notice এসেছে।";
    private static final Locale BANGLA_BD = new Locale("bn", "BD");

    private static TextToSpeech tts;
    /**
     * Set only in the init callback; requests that arrive before it fires just overwrite
     * pendingText, so only the last one is spoken.
     */
    private static boolean ready = false;
    private static String pendingText = "";

    public static void speakNotice(Context context, String title, String message) {
        if (context == null) return;

        Context app = context.getApplicationContext();
        if (!VoiceSettings.isNoticeVoiceEnabled(app)) return;

        String safeTitle = safe(title);
        String safeMessage = safe(message);

        StringBuilder text = new StringBuilder();
        text.append(INTRO);

        if (!safeTitle.isEmpty()) {
            // The title ends with the Bangla full stop so it is read as its own sentence before
            // the message.
            text.append(" ").append(safeTitle).append("।");
        }

        if (!safeMessage.isEmpty()) {
            text.append(" ").append(safeMessage);
        }

        String finalText = text.toString().trim();
        if (finalText.isEmpty()) return;

        speak(app, finalText);
    }

    public static void speakText(Context context, String text) {
        if (context == null) return;
        String finalText = safe(text);
        if (finalText.isEmpty()) return;
        speak(context.getApplicationContext(), finalText);
    }

    private static void speak(Context context, String text) {
        pendingText = text;

        if (tts == null) {
            // The engine initializes asynchronously; the latest pending text is spoken once it is ready.
            tts = new TextToSpeech(context.getApplicationContext(), status -> {
                ready = status == TextToSpeech.SUCCESS;

                if (ready && tts != null) {
                    int langStatus = tts.setLanguage(BANGLA_BD);

                    // If the Bangladesh variant has no data or is unsupported, generic Bangla is
                    // tried; the result of that fallback is not checked.
                    if (langStatus == TextToSpeech.LANG_MISSING_DATA
                            || langStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(new Locale("bn"));
                    }

                    tts.setSpeechRate(0.92f);
                    tts.setPitch(1.0f);
                    speakNow(pendingText);
                }
            });
            return;
        }

        // When init has failed or has not finished yet, the text is only stored in pendingText.
        if (ready) speakNow(text);
    }

    private static void speakNow(String text) {
        if (tts == null || text == null || text.trim().isEmpty()) return;

        try {
            tts.speak(
                    text,
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "cb_notice_voice_" + System.currentTimeMillis()
            );
        } catch (Exception ignored) {
        }
    }

    private static String safe(String value) {
        if (value == null) return "";
        // Collapses runs of spaces, tabs and newlines, so "  Hi\n  there " becomes "Hi there".
        return value.replaceAll("\\s+", " ").trim();
    }
}
