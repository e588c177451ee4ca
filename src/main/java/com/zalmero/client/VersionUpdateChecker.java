/*
 * Fetches version.json, compares the server's version codes with the installed one, and shows an
 * update dialog. A required update blocks the app until the user installs it or exits. Shared
 * static state links the calls: running stops overlapping checks, showingDialog and dialogActivity
 * stop duplicate dialogs, and lastJson, lastApkUrl and lastRequired keep the pending update so
 * recheckPermissionAndContinue can resume it. The caller's callback runs only when nothing
 * required blocks: when the fetch fails, when the app is up to date, or when an optional dialog is
 * cancelled.
 */
package com.zalmero.client;

import android.app.Activity;
import android.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VersionUpdateChecker {
    /**
     * Set when the dialog is shown and cleared when it is dismissed; it is read together with
     * dialogActivity.
     */
    private static boolean showingDialog = false;
    private static WeakReference<Activity> dialogActivity = new WeakReference<>(null);
    /**
     * Set before the request and cleared in its callback; being static, it covers checks from
     * every activity.
     */
    private static boolean running = false;
    /**
     * Null means no update is pending; cancelling an optional dialog clears it.
     */
    private static JSONObject lastJson = null;
    private static boolean lastRequired = false;
    private static String lastApkUrl = "";

    private VersionUpdateChecker() {}

    public static void check(Activity activity) {
        check(activity, null);
    }

    /**
     * Optional onNoRequiredUpdate callback runs only when no REQUIRED update blocks the app.
     */
    public static void check(Activity activity, Runnable onNoRequiredUpdate) {
        if (activity == null || activity.isFinishing()) return;
        if (running) return;
        running = true;
        // The timestamp makes each request URL unique, so a response cached for an earlier URL
        // cannot be reused.
        String endpoint = "version.json?ts=" + System.currentTimeMillis();

        // The empty token means the version file is requested without a session.
        ClientApi.get(endpoint, "", (ok, json, msg) -> activity.runOnUiThread(() -> {
            running = false;
            // A failed fetch, or an explicit "ok": false, counts as no update so startup goes on;
            // a missing ok field defaults to true.
            if (!ok || json == null || !json.optBoolean("ok", true)) {
                if (onNoRequiredUpdate != null) onNoRequiredUpdate.run();
                return;
            }

            int current = AppInfo.versionCode(activity);
            // A missing latest code defaults to the current code, which makes no update available.
            int latest = json.optInt("latest_version_code", current);
            int minimum = json.optInt("minimum_version_code", 0);
            boolean available = latest > current;
            // Required needs an available update plus either force_update or a minimum above the
            // installed code: current 5, latest 7, minimum 6 is required; current 6, latest 7,
            // minimum 6 is optional; current 7, latest 7, minimum 8 is not shown at all.
            boolean required = available && (json.optBoolean("force_update", false) || (minimum > 0 && current < minimum));

            if (!available) {
                if (onNoRequiredUpdate != null) onNoRequiredUpdate.run();
                return;
            }

            showDialog(activity, json, required, onNoRequiredUpdate);
        }));
    }


    /** Re-checks the install permission (e.g. after returning from settings) and continues the pending update. */
    public static void recheckPermissionAndContinue(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (lastJson == null || lastApkUrl == null || lastApkUrl.trim().isEmpty()) return;
        if (lastRequired && !ApkUpdateInstaller.canInstallApk(activity)) {
            showPermissionDialog(activity);
            return;
        }
        // The permission dialog is handed to the installer as its fallback runnable.
        ApkUpdateInstaller.downloadAndInstall(activity, lastApkUrl, lastRequired, () -> showPermissionDialog(activity));
    }

    private static void showDialog(Activity activity, JSONObject json, boolean required, Runnable onNoRequiredUpdate) {
        if (activity == null || activity.isFinishing()) return;
        // A dialog left by a destroyed activity (e.g. rotation) never dismisses, so it no longer counts.
        Activity shownOn = dialogActivity.get();
        if (showingDialog && shownOn != null && !shownOn.isDestroyed()) return;

        String latestName = json.optString("latest_version_name", "");
        // The default title depends on whether the update is required.
        String title = json.optString("update_title", required ? "Required Update" : "New Update Available");
        String message = json.optString("update_message", "");
        if (message.trim().isEmpty()) {
            // The fallback text includes latestName, which may be an empty string.
            message = "\u09a8\u09a4\u09c1\u09a8 version " + latestName + " available \u0986\u099b\u09c7\u0964 \u09ad\u09be\u09b2\u09cb service \u09aa\u09c7\u09a4\u09c7 app update \u0995\u09b0\u09c1\u09a8\u0964";
        }

        if (required) {
            message += "\n\n\u098f\u0987 update required. Update \u09a8\u09be \u0995\u09b0\u09b2\u09c7 app-\u098f\u09b0 \u0995\u09cb\u09a8\u09cb page access \u0995\u09b0\u09be \u09af\u09be\u09ac\u09c7 \u09a8\u09be\u0964";
        }

        // Release notes are added after the required-update notice.
        String notes = releaseNotesText(json.optJSONArray("release_notes"));
        if (!notes.isEmpty()) message += "\n\n" + notes;

        final String apkUrl = json.optString("apk_url", "");
        // A required update is pending at once; an optional one only once the user chose to update.
        if (required) remember(json, apkUrl, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!required)
                .setPositiveButton(required && !ApkUpdateInstaller.canInstallApk(activity) ? "Allow Permission" : "Update Now", null);

        if (required) {
            // finishAffinity closes this activity along with the activities below it in the task
            // that share its affinity.
            builder.setNegativeButton("Exit", (dialog, which) -> activity.finishAffinity());
        } else {
            builder.setNegativeButton("Later", (dialog, which) -> dialog.cancel());
            // Later and Back alike: the optional update is no longer pending and the app goes on.
            builder.setOnCancelListener(dialog -> {
                lastJson = null;
                if (onNoRequiredUpdate != null) onNoRequiredUpdate.run();
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> showingDialog = false);
        dialog.setOnShowListener(d -> {
            showingDialog = true;
            // The dialog's activity is recorded so a later call can tell whether this dialog is
            // stale.
            dialogActivity = new WeakReference<>(activity);
            try {
                // Turning off all-caps only changes how the buttons look; any failure here is
                // ignored.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            } catch (Exception ignored) {}

            // Custom click handler keeps the dialog open while the update is handled.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The update is saved here with the current required flag, which is how an
                // optional update becomes pending and can be resumed from settings.
                remember(json, apkUrl, required);
                // Permission is checked at click time, so a permission granted while the dialog
                // was open is seen.
                if (required && !ApkUpdateInstaller.canInstallApk(activity)) {
                    showPermissionDialog(activity);
                    return;
                }
                ApkUpdateInstaller.downloadAndInstall(activity, apkUrl, required, () -> showPermissionDialog(activity));
            });
        });

        dialog.show();

    }

    /**
     * Overwrites any earlier pending update.
     */
    private static void remember(JSONObject json, String apkUrl, boolean required) {
        lastJson = json;
        lastApkUrl = apkUrl;
        lastRequired = required;
    }

    private static void showPermissionDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // This dialog cannot be cancelled, so the user can only open the permission settings or
        // exit.
        AlertDialog permissionDialog = new AlertDialog.Builder(activity)
                .setTitle("Update Permission Required")
                .setMessage("\u098f\u0987 app update install \u0995\u09b0\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u201cAllow from this source\u201d permission required. Permission allow \u09a8\u09be \u0995\u09b0\u09b2\u09c7 app use \u0995\u09b0\u09be \u09af\u09be\u09ac\u09c7 \u09a8\u09be\u0964")
                .setCancelable(false)
                .setPositiveButton("Allow Permission", (d, w) -> ApkUpdateInstaller.openInstallPermissionSettings(activity))
                .setNegativeButton("Exit", (d, w) -> activity.finishAffinity())
                .create();
        permissionDialog.setOnShowListener(d -> {
            try {
                permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            } catch (Exception ignored) {}
        });
        permissionDialog.show();
    }

    /**
     * Blank items are skipped: ["Fix", " ", "Speed"] gives "What's new:\n• Fix\n• Speed", while an
     * array of only blank items yields the header alone.
     */
    private static String releaseNotesText(JSONArray arr) {
        if (arr == null || arr.length() == 0) return "";
        StringBuilder sb = new StringBuilder("What's new:");
        for (int i = 0; i < arr.length(); i++) {
            String item = arr.optString(i, "").trim();
            if (!item.isEmpty()) sb.append("\n\u2022 ").append(item);
        }
        return sb.toString();
    }
}
