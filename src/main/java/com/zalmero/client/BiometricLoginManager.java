/*
 * Stores the fingerprint-login state in a private SharedPreferences file and shows the system
 * prompt that guards it. Credentials move through two stages. rememberLastManualLogin keeps the
 * latest typed pair under the last_ keys. enable or enableFromLastManualLogin copies a pair into
 * the active cid and password keys, together with the device id and a timestamp. isEnabled is true
 * only when the flag and both active values are present, and disable clears the active pair but
 * keeps the last_ pair.
 */
package com.zalmero.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricLoginManager {
    /**
     * Name of the preferences file; every read and write here goes through prefs.
     */
    private static final String PREF = "client_biometric_login";

    public interface AuthCallback {
        void onSuccess();
        void onError(String message);
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so any Context, activity or not, opens the same file.
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Builds the id from ANDROID_ID with an android- prefix. A null or blank value, or any
     * exception from the lookup, gives android-unknown.
     */
    public static String deviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.trim().isEmpty()) androidId = "unknown";
            return "android-" + androidId.trim();
        } catch (Exception e) {
            return "android-unknown";
        }
    }

    public static boolean isBiometricAvailable(Context context) {
        try {
            // Accepts weak biometrics or the device screen lock, the same set authenticate allows,
            // so a phone with only a PIN still counts as available.
            int result = BiometricManager.from(context).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL
            );
            return result == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) {
            // Any exception is read as not available.
            return false;
        }
    }

    public static boolean isEnabled(Context context) {
        // The flag alone is not enough: an empty stored cid or password, e.g. after enable with a
        // null username, keeps this false.
        return prefs(context).getBoolean("enabled", false)
                && !getCid(context).isEmpty()
                && !getPassword(context).isEmpty();
    }

    public static String getCid(Context context) {
        return prefs(context).getString("cid", "");
    }

    public static String getPassword(Context context) {
        return prefs(context).getString("password", "");
    }

    public static void rememberLastManualLogin(Context context, String username, String password) {
        // Null or blank values are ignored, so an empty form never overwrites the remembered pair.
        // Stored values are trimmed.
        if (username == null || password == null || username.trim().isEmpty() || password.trim().isEmpty()) return;
        prefs(context).edit()
                .putString("last_cid", username.trim())
                .putString("last_password", password.trim())
                .apply();
    }

    public static boolean hasLastManualLogin(Context context) {
        return !prefs(context).getString("last_cid", "").isEmpty()
                && !prefs(context).getString("last_password", "").isEmpty();
    }

    /**
     * If nothing was remembered, both values are empty, and isEnabled stays false even though the
     * flag gets set.
     */
    public static void enableFromLastManualLogin(Context context) {
        String username = prefs(context).getString("last_cid", "");
        String password = prefs(context).getString("last_password", "");
        enable(context, username, password);
    }

    public static void enable(Context context, String username, String password) {
        // Null arguments are stored as empty strings; other values are trimmed.
        prefs(context).edit()
                .putBoolean("enabled", true)
                .putString("cid", username == null ? "" : username.trim())
                .putString("password", password == null ? "" : password.trim())
                .putString("device_id", deviceId(context))
                .putString("enabled_at", String.valueOf(System.currentTimeMillis()))
                .apply();
    }

    public static void disable(Context context) {
        // device_id, enabled_at and the last_ pair are kept, so enableFromLastManualLogin can turn
        // login back on later.
        prefs(context).edit()
                .putBoolean("enabled", false)
                .remove("cid")
                .remove("password")
                .apply();
    }

    public static void authenticate(Activity activity, String title, String subtitle, AuthCallback cb) {
        // BiometricPrompt needs a FragmentActivity host, so any other activity gets an error at
        // once.
        if (!(activity instanceof FragmentActivity)) {
            cb.onError("Fingerprint not supported in this screen.");
            return;
        }
        if (!isBiometricAvailable(activity)) {
            cb.onError("Fingerprint/Screen lock setup নেই। Phone settings থেকে setup করুন।");
            return;
        }

        // The main executor delivers every callback on the UI thread, so cb may touch views
        // directly.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt((FragmentActivity) activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                cb.onSuccess();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors include cancels by the user as well as hardware problems; each reaches
                // cb.onError with the system's message.
                cb.onError(errString.toString());
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Do not call onError here; Android will let user retry.
            }
        });

        // A null or empty title falls back to Fingerprint Login, and a null subtitle to empty
        // text. No negative button is set; allowing DEVICE_CREDENTIAL lets the system offer the
        // screen lock instead.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title == null || title.isEmpty() ? "Fingerprint Login" : title)
                .setSubtitle(subtitle == null ? "" : subtitle)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK |
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        prompt.authenticate(info);
    }
}
