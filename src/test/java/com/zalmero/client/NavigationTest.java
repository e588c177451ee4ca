/*
 * Robolectric tests of the navigation around SettingsActivity: the drawer header and its
 * unread-notice badge, which screen each drawer and bottom-bar item starts, what logout does, and
 * the presence pings sent while a screen is in front. Each test calls login() first. Started
 * activities are checked through the shadow activity queue, which the helpers drain and filter,
 * and server calls are checked through the recorded requests. Replies are queued per path before
 * the screen is launched or resumed, because the screen fetches on those lifecycle steps.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NavigationTest extends AppTestSupport {
    /**
     * Pops started intents until one has an explicit component, discarding those without one, such
     * as system permission requests. Returns null once the queue is empty, and every intent it
     * pops is gone from the queue.
     */
    private static Intent nextScreen(Activity a) {
        Intent next;
        while ((next = shadowOf(a).getNextStartedActivity()) != null && next.getComponent() == null) { }
        return next;
    }

    /**
     * Empties the started-activity queue so that the next check sees only what the following
     * action starts.
     */
    private static void drain(Activity a) { while (shadowOf(a).getNextStartedActivity() != null) { } }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Compares only the encoded path, so a query string does not stop a request from counting,
     * whereas getPath would include it.
     */
    private long count(String path) { return requests.stream().filter(r -> r.getRequestUrl().encodedPath().equals(path)).count(); }

    @Test
    public void headerBadgeAndEveryMenuItemOpenTheirScreen() throws Exception {
        login();
        reply("/api/notices.php", "{\"ok\":true,\"unread_count\":3}");
        SettingsActivity a = launch(SettingsActivity.class);
        RecordedRequest badge = awaitRequest("/api/notices.php");
        // The badge request asks for a single notice, as the query shows; the number shown comes
        // from the reply's unread_count field.
        assertEquals("/api/notices.php?limit=1", badge.getPath());
        TextView tvBadge = a.findViewById(R.id.tvNoticeBadge);
        assertEquals(View.VISIBLE, tvBadge.getVisibility());
        assertEquals("3", tvBadge.getText().toString());

        NavigationView nav = a.findViewById(R.id.navigationView);
        View header = nav.getHeaderView(0);
        assertEquals("rahim • CID 100201", text(header, R.id.tvHeaderUser));
        assertEquals("Example Net Client App • v1.0 (1)", text(header, R.id.tvHeaderVersion));

        // Pairs of drawer item id and the activity that item must start; the casts in the loop
        // rely on this order.
        Object[][] targets = {
            {R.id.nav_dashboard, DashboardActivity.class}, {R.id.nav_bill_pay, BillPayActivity.class},
            {R.id.nav_server, ServerActivity.class}, {R.id.nav_ftp_server, FtpServerActivity.class},
            {R.id.nav_live_tv, LiveTvActivity.class}, {R.id.nav_payment_history, PaymentHistoryActivity.class},
            {R.id.nav_contact, ContactActivity.class}, {R.id.nav_support, SupportTicketActivity.class},
            {R.id.nav_notice, NoticeActivity.class}};
        for (Object[] t : targets) {
            // Draining before each item keeps an earlier item's intent from being read as this
            // one's.
            drain(a);
            nav.getMenu().performIdentifierAction((Integer) t[0], 0);
            assertEquals(((Class<?>) t[1]).getName(), nextScreen(a).getComponent().getClassName());
        }
        drain(a);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Selecting the screen already shown starts nothing, so nextScreen finds an empty queue
        // and returns null.
        assertNull("the current screen is not started again", nextScreen(a));

        BottomNavigationView bottom = a.findViewById(R.id.bottomNavigation);
        // setSelectedItemId fires the item listener like a tap; no drain is needed because the
        // previous check left the queue empty.
        bottom.setSelectedItemId(R.id.nav_bill_pay);
        assertEquals(BillPayActivity.class.getName(), nextScreen(a).getComponent().getClassName());
        bottom.setSelectedItemId(R.id.nav_notice);
        Intent notice = nextScreen(a);
        assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
        // The intent from the bottom bar carries the marker that AppNavigator.shouldOpenNotice
        // recognises.
        assertTrue(AppNavigator.shouldOpenNotice(notice));
    }

    /**
     * Each pause and resume cycle is expected to fetch the count again, so the reply set just
     * before it drives the next state. A count of 100 shows 99+, 0 hides the badge, 99 shows the
     * exact number as the largest uncapped value, and an HTTP 500 hides it.
     */
    @Test
    public void badgeIsCappedAt99AndHiddenWithoutUnreadOrOnError() throws Exception {
        login();
        reply("/api/notices.php", "{\"ok\":true,\"unread_count\":100}");
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView tvBadge = c.get().findViewById(R.id.tvNoticeBadge);
        waitUntil(() -> "99+".equals(tvBadge.getText().toString()));
        assertEquals(View.VISIBLE, tvBadge.getVisibility());

        reply("/api/notices.php", "{\"ok\":true,\"unread_count\":0}");
        c.pause().resume();
        waitUntil(() -> tvBadge.getVisibility() == View.GONE);

        reply("/api/notices.php", "{\"ok\":true,\"unread_count\":99}");
        c.pause().resume();
        waitUntil(() -> tvBadge.getVisibility() == View.VISIBLE);
        assertEquals("99", tvBadge.getText().toString());

        // Set through replies directly so the response can carry status 500; the body's count of 5
        // must not show.
        replies.put("/api/notices.php", json("{\"ok\":false,\"unread_count\":5}").setResponseCode(500));
        c.pause().resume();
        waitUntil(() -> tvBadge.getVisibility() == View.GONE);
    }

    @Test
    public void logoutClearsTheSessionTellsTheServerAndOpensLogin() throws Exception {
        login();
        FcmTokenManager.saveLocal(app(), "fcm-9");
        SettingsActivity a = launch(SettingsActivity.class);
        drain(a);
        NavigationView nav = a.findViewById(R.id.navigationView);
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);

        SessionManager s = new SessionManager(app());
        assertFalse(s.isLoggedIn());
        // The concatenation is empty only if both parts are empty strings, since a null would add
        // the text "null".
        assertEquals("", s.username() + s.cid());
        assertEquals(LoginActivity.class.getName(), nextScreen(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The logout call is awaited after the local checks, so the session is already cleared and
        // login already opened by the time the request is seen.
        RecordedRequest out = awaitRequest("/api/logout.php");
        assertEquals("POST", out.getMethod());
        assertEquals("Bearer tok-1", out.getHeader("Authorization"));
        JSONObject body = new JSONObject(out.getBody().readUtf8());
        assertEquals("fcm-9", body.getString("fcm_token"));
        // The device id sent must match the one BiometricLoginManager derives for this app.
        assertEquals(BiometricLoginManager.deviceId(app()), body.getString("device_id"));
    }

    @Test
    public void presenceIsPingedEveryMinuteOnlyWhileAScreenIsInFrontAndLoggedIn() throws Exception {
        login();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        RecordedRequest ping = awaitRequest("/api/app_presence.php");
        assertEquals("POST", ping.getMethod());
        assertEquals("Bearer tok-1", ping.getHeader("Authorization"));
        JSONObject body = new JSONObject(ping.getBody().readUtf8());
        // Only the prefix of the device id is fixed; the rest is not checked.
        assertTrue(body.getString("device_id").startsWith("android-"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, body.getString("model"));
        assertEquals(Build.VERSION.RELEASE, body.getString("android_version"));
        assertEquals("v1.0 (1)", body.getString("app_version"));

        // Advances the main looper clock by one minute, which must cause exactly one more ping,
        // two in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil(() -> count("/api/app_presence.php") == 2);

        c.pause();
        // While paused, 125 seconds would cover two more one-minute ticks, yet the count must stay
        // at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        settle();
        assertEquals(2, count("/api/app_presence.php"));

        // With the session cleared, neither the resume nor a 61-second wait past the one-minute
        // interval may send a ping.
        new SessionManager(app()).clear();
        c.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        assertEquals("nothing is sent when logged out", 2, count("/api/app_presence.php"));
    }
}
