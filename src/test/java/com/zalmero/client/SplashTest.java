/*
 * Robolectric test of where SplashActivity routes after its version check: to login when logged
 * out, to the dashboard when logged in, and to the notice screen when opened from a push. A push
 * that arrives while logged out survives the login step, so the notice screen opened after login
 * shows it. This holds both for an intent built by AppNavigator and for one carrying the message
 * fields as plain extras.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SplashTest extends AppTestSupport {
    private Intent routeFrom(Intent splashIntent) throws Exception {
        SplashActivity splash = launch(SplashActivity.class, splashIntent);
        // peek leaves the intent queued, so the wait does not consume the intent returned below.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Logs in on the screen the splash chose and returns the rows of the notice screen it opens. */
    private List<String> noticesAfterLogin(Intent toLogin) throws Exception {
        reply("/api/login.php", "{\"ok\":true,\"token\":\"abc\"}");
        // Cleared so that awaitRequest below sees this login request and not one from earlier.
        requests.clear();
        LoginActivity login = LoginTest.typeAndLogin(toLogin, "100201", "alpha123");
        awaitRequest("/api/login.php");
        Intent next = LoginTest.nextScreen(login);
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
        NoticeActivity notices = launch(NoticeActivity.class, next);
        shadowOf(notices).clearNextStartedActivities(); // its permission request
        return NoticeTest.rows(notices, 1);
    }

    @Test
    public void routesToLoginDashboardOrNoticeAfterTheVersionCheck() throws Exception {
        Intent plain = new Intent(app(), SplashActivity.class);
        // setClass redirects the notice intent to the splash screen while keeping its extras.
        Intent fromPush = AppNavigator.noticeIntent(app(), Collections.singletonMap("notice_id", "7"), "Outage", "Back at 5pm")
                .setClass(app(), SplashActivity.class);

        Intent toLogin = routeFrom(fromPush);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue("login keeps the notice marker", AppNavigator.shouldOpenNotice(toLogin));
        // The version request goes first, with a ts query parameter whose value is not checked.
        assertTrue(requests.get(0).getPath().startsWith("/api/version.json?ts="));
        assertEquals("the push stays on top after login", List.of("Outage: Back at 5pm"), noticesAfterLogin(toLogin));
        // Clearing the session sends the next push through login again.
        new SessionManager(app()).clear();
        Intent fromTray = new Intent(app(), SplashActivity.class).putExtra("google.message_id", "m1")
                .putExtra("title", "Outage tonight").putExtra("body", "Planned outage 1-3 AM");
        assertEquals(List.of("Outage tonight: Planned outage 1-3 AM"), noticesAfterLogin(routeFrom(fromTray)));

        login();
        // login() now leaves a session, so a plain start skips the login screen.
        assertEquals(DashboardActivity.class.getName(), routeFrom(plain).getComponent().getClassName());
        Intent toNotice = routeFrom(fromPush);
        assertEquals(NoticeActivity.class.getName(), toNotice.getComponent().getClassName());
        assertEquals("Back at 5pm", toNotice.getStringExtra("push_body"));
        assertEquals("7", toNotice.getStringExtra("notice_id"));
    }
}
