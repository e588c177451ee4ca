package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import org.junit.Test;

public class SplashTest extends AppTestSupport {
    private Intent routeFrom(Intent splashIntent) throws Exception {
        SplashActivity splash = launch(SplashActivity.class, splashIntent);
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void routesToLoginDashboardOrNoticeAfterTheVersionCheck() throws Exception {
        Intent plain = new Intent(app(), SplashActivity.class);
        Intent fromPush = AppNavigator.noticeIntent(app(), Collections.singletonMap("notice_id", "7"), "Outage", "Back at 5pm")
                .setClass(app(), SplashActivity.class);

        Intent toLogin = routeFrom(fromPush);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue("login keeps the notice marker", AppNavigator.shouldOpenNotice(toLogin));
        assertTrue(requests.get(0).getPath().startsWith("/api/version.json?ts="));

        login();
        assertEquals(DashboardActivity.class.getName(), routeFrom(plain).getComponent().getClassName());
        Intent toNotice = routeFrom(fromPush);
        assertEquals(NoticeActivity.class.getName(), toNotice.getComponent().getClassName());
        assertEquals("Back at 5pm", toNotice.getStringExtra("push_body"));
        assertEquals("7", toNotice.getStringExtra("notice_id"));
    }
}
