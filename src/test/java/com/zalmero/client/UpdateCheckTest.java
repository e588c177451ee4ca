/*
 * Robolectric tests of the update check that the splash and login screens run from
 * /api/version.json. An optional update shows a cancelable dialog. Update Now downloads the APK
 * from the mock server into the cache and starts the package installer through a FileProvider URI,
 * while a failed download only shows a toast. A required update cannot be dismissed and can exit
 * the app. When installs from unknown sources are not allowed, a required update first asks for
 * that permission in system settings, then continues the download once the screen resumes with it
 * granted.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateCheckTest extends AppTestSupport {
    private static final String VERSION = "/api/version.json";

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots in a static, which outlives each test's own cache dir.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * The reply always offers version code 2 named 1.1; extra is pasted inside the object just
     * before the closing brace, so it must begin with a comma.
     */
    private String version(String extra) {
        return "{\"latest_version_code\":2,\"latest_version_name\":\"1.1\",\"update_title\":\"Version 1.1\","
                + "\"apk_url\":\"" + server.url("/app.apk") + "\"" + extra + "}";
    }

    /**
     * The reply is queued before the screen is built so that the check it starts gets it, and the
     * method returns only after that request arrives.
     */
    private ActivityController<LoginActivity> openLogin(String versionReply) throws Exception {
        reply(VERSION, versionReply);
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        awaitRequest(VERSION);
        return c;
    }

    /**
     * Returns the latest dialog shown anywhere, so once a second dialog opens this is that one and
     * no longer the update dialog.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static String button(int which) { return dialog().getButton(which).getText().toString(); }

    private static void click(int which) throws Exception {
        dialog().getButton(which).performClick();
        settle();
    }

    /**
     * Matches the exact path that the version reply points to.
     */
    private boolean apkRequested() { return requests.stream().anyMatch(r -> r.getPath().equals("/app.apk")); }

    private static Intent started(Activity a, String action) {
        // Pops intents until one has the given action; every intent popped before it is dropped,
        // and null means the queue ran out.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void optionalUpdateDownloadsTheApkAndOpensTheInstallerAfterAFailedTry() throws Exception {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        LoginActivity a = openLogin(version("")).get();
        assertEquals("Version 1.1", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).isCancelable());
        assertEquals("Update Now", button(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Later", button(AlertDialog.BUTTON_NEGATIVE));

        // A 404 reply is queued for the APK so that the first download fails.
        replies.put("/app.apk", json("{}").setResponseCode(404));
        click(AlertDialog.BUTTON_POSITIVE);
        awaitRequest("/app.apk");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("download failed"));
        // The toast carries the HTTP status of the failed download.
        assertEquals("Update download failed: HTTP 404. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(started(a, Intent.ACTION_VIEW));

        replies.put("/app.apk", new okhttp3.mockwebserver.MockResponse().setBody("APK-BYTES"));
        // Cleared so that awaitRequest sees the second APK request rather than the first.
        requests.clear();
        click(AlertDialog.BUTTON_POSITIVE);
        awaitRequest("/app.apk");
        // A one-element array lets the lambda store the found intent, since lambdas can only
        // capture effectively final locals.
        Intent[] install = new Intent[1];
        waitUntil(() -> (install[0] = started(a, Intent.ACTION_VIEW)) != null);
        // The download is written to update.apk in the updates folder of the cache dir.
        File apk = new File(new File(app().getCacheDir(), "updates"), "update.apk");
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        assertEquals("com.zalmero.client.fileprovider", install[0].getData().getAuthority());
        // This flag gives the installer read access to the content URI.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backOrLaterGoesOnAndLeavesNoUpdatePending() throws Exception {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        reply(VERSION, version(""));
        SplashActivity splash = launch(SplashActivity.class);
        awaitRequest(VERSION);
        // Back on the dialog counts as dismissing it, and the splash must then carry on to login.
        dialog().onBackPressed();
        settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("Back on the optional dialog goes on from the splash", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // A minimum of 0 is below the offered 2, so this update stays optional.
        ActivityController<LoginActivity> c = openLogin(version(",\"minimum_version_code\":0"));
        replies.put("/app.apk", json("{}").setResponseCode(404));
        click(AlertDialog.BUTTON_POSITIVE);
        awaitRequest("/app.apk");
        // Later is pressed after a failed Update Now; the resume below must not start a new
        // download.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        requests.clear();
        c.pause().resume();
        settle();
        // A short real wait gives any request still in flight time to reach the mock server before
        // the check.
        Thread.sleep(300);
        settle();
        assertFalse("Later after Update Now must not leave the update pending", apkRequested());
    }

    @Test
    public void requiredUpdateCannotBeSkippedAndAsksForInstallPermission() throws Exception {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        LoginActivity forced = openLogin(version(",\"force_update\":true")).get();
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("Allow Permission", button(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Exit", button(AlertDialog.BUTTON_NEGATIVE));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue("Exit closes the app", forced.isFinishing());

        requests.clear();
        // A minimum equal to the offered version code makes the update required, just as
        // force_update does.
        ActivityController<LoginActivity> c = openLogin(version(",\"minimum_version_code\":2"));
        requests.clear();
        // Recreating the activity runs the check again, so the dialog comes back after a new
        // version request.
        c.recreate();
        awaitRequest(VERSION);
        LoginActivity a = c.get();
        AlertDialog update = dialog();
        assertEquals("the rotated screen shows the update again", "Version 1.1", shadowOf(update).getTitle().toString());
        assertFalse(shadowOf(update).isCancelable());
        click(AlertDialog.BUTTON_POSITIVE);
        // The permission prompt is a separate dialog from the update one.
        AlertDialog permission = dialog();
        assertTrue(permission != update);
        assertEquals("Update Permission Required", shadowOf(permission).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = started(a, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertNotNull(settings);
        // The settings intent targets this app's package, and no download may start before the
        // permission is granted.
        assertEquals("package:com.zalmero.client", settings.getDataString());
        assertFalse(apkRequested());

        // Back from the system settings with the permission granted, the update continues.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming after the permission is granted continues the pending update: the APK is
        // fetched and the installer opens.
        c.pause().resume();
        awaitRequest("/app.apk");
        waitUntil(() -> started(a, Intent.ACTION_VIEW) != null);
    }
}
