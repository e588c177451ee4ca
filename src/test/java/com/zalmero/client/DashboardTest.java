/*
 * Drives DashboardActivity under Robolectric: setup fetches the dashboard once and sends a first
 * live-stats poll, and later polls follow every 3 seconds on the main looper. Replies arrive on
 * network threads and post their results back, so pump idles the looper without moving its clock
 * until a condition holds, and nextPoll moves the clock 3 s and waits for exactly one more poll.
 * Speeds are byte-counter differences between two polls divided by the real time between them, so
 * the speed check derives bounds from System.currentTimeMillis readings taken around both polls.
 * The second test covers resets after offline or failed polls and the end of polling after pause.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DashboardTest extends AppTestSupport {
    /**
     * Set by open and read by text; each test must call open first.
     */
    private DashboardActivity a;

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Counts live-stats requests recorded so far; the waits use it to tell when a new poll has
     * gone out.
     */
    private long polls() { return requests.stream().filter(r -> r.getPath().equals("/api/live_stats.php")).count(); }

    /** Runs posted work without moving the looper clock. */
    private static void pump(BooleanSupplier c) throws InterruptedException {
        // At most 250 rounds of a 20 ms sleep, about 5 seconds; idle runs only the tasks already
        // due, so no scheduled poll fires early.
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue("condition not reached", c.getAsBoolean());
    }

    /** Moves the clock to the next 3 s poll and waits until its reply is shown. */
    private void nextPoll(String liveReply) throws InterruptedException {
        if (liveReply != null) reply("/api/live_stats.php", liveReply);
        long before = polls();
        // Moving the clock exactly 3000 ms makes one poll due; if two polls went out, the count
        // would pass before + 1 and the wait would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        pump(() -> polls() == before + 1);
        settle();
    }

    /**
     * Only the online flag and the two byte counters vary; the display fields are fixed so they
     * can be compared as text.
     */
    private static String live(boolean online, long down, long up) {
        return "{\"ok\":true,\"online\":" + online + ",\"download\":\"1.5 GB\",\"upload\":\"200 MB\",\"online_time\":\"2h 5m\","
                + "\"connected_router\":\"R-7\",\"download_bytes\":" + down + ",\"upload_bytes\":" + up + "}";
    }

    private ActivityController<DashboardActivity> open() throws InterruptedException {
        login();
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class, new Intent(app(), DashboardActivity.class)).setup();
        a = c.get();
        // The first poll goes out without moving the clock, so both requests are expected right
        // after setup.
        pump(() -> polls() == 1 && requests.stream().anyMatch(r -> r.getPath().equals("/api/dashboard.php")));
        settle();
        return c;
    }

    @Test
    public void showsTheAccountAndLiveSpeedFromTwoPolls() throws Exception {
        reply("/api/dashboard.php", "{\"ok\":true,\"updated_at\":\"2024-05-01 10:00\",\"customer\":{\"username\":\"karim\",\"cid\":\"100777\","
                + "\"online\":true,\"disabled\":false,\"expiry\":\"2024-06-01\",\"remaining_days_label\":\"31 days\",\"profile\":\"20 Mbps\","
                + "\"router\":\"R-7\",\"phone\":\"01700000000\"}}");
        reply("/api/live_stats.php", live(true, 1_000_000, 500_000));
        long before1 = System.currentTimeMillis();
        open();
        long after1 = System.currentTimeMillis();
        assertTrue(requests.stream().anyMatch(r -> r.getPath().equals("/api/dashboard.php") && "Bearer tok-1".equals(r.getHeader("Authorization"))));
        assertEquals("Hello, karim", text(R.id.tvWelcome));
        assertEquals("CID: 100777", text(R.id.tvCid));
        assertEquals("Online • Active", text(R.id.tvStatus));
        assertEquals("Your internet is connected now.", text(R.id.tvAccountHealth));
        assertEquals("2024-06-01|31 days|20 Mbps|R-7|01700000000|2024-05-01 10:00", String.join("|", text(R.id.tvExpire),
                text(R.id.tvRemaining), text(R.id.tvPackage), text(R.id.tvRouter), text(R.id.tvPhone), text(R.id.tvLastUpdate)));
        assertEquals("Down: 1.5 GB|Upload: 200 MB|2h 5m|R-7", String.join("|", text(R.id.tvDataDown), text(R.id.tvDataUpload),
                text(R.id.tvOnlineTime), text(R.id.tvConnectedRouterCard)));
        // A first sample has no earlier counters to subtract, so the speed is shown as a dash.
        assertEquals("Down: —", text(R.id.tvSpeedDown));

        // The app times the polls by the wall clock: 3,000,000 bytes (24 Mbit) over the real gap between the replies.
        long before2 = System.currentTimeMillis();
        nextPoll(live(true, 4_000_000, 500_000));
        long after2 = System.currentTimeMillis();
        Matcher m = Pattern.compile("Down: (\\d+\\.\\d\\d) Mbps").matcher(text(R.id.tvSpeedDown));
        assertTrue(text(R.id.tvSpeedDown), m.matches());
        double mbps = Double.parseDouble(m.group(1));
        // The real gap between the two replies lies between before2 − after1 and after2 − before1
        // ms, and 24,000,000 bits over g ms is 24,000 / g Mbps; for a 1,000 ms gap that gives
        // 24.00. The 0.01 margin absorbs the two-decimal rounding.
        assertTrue(mbps + " Mbps", mbps >= 24_000.0 / (after2 - before1) - 0.01 && mbps <= 24_000.0 / (before2 - after1) + 0.01);
        // Unchanged upload counters give 0 bps rather than a dash.
        assertEquals("Upload: 0 bps", text(R.id.tvSpeedUpload));
    }

    @Test
    public void offlineOrFailedPollsResetTheSpeedAndPollingStopsWhenPaused() throws Exception {
        // The 401 reply's message replaces the welcome line, and live polling still runs.
        replies.put("/api/dashboard.php", json("{\"ok\":false,\"message\":\"Session expired\"}").setResponseCode(401));
        reply("/api/live_stats.php", live(true, 1_000_000, 1_000_000));
        ActivityController<DashboardActivity> c = open();
        assertEquals("Session expired", text(R.id.tvWelcome));

        // An offline reply clears both speeds and the data-down text.
        nextPoll("{\"ok\":true,\"online\":false,\"download_bytes\":2000000,\"upload_bytes\":2000000}");
        assertEquals("Down: —|Upload: —|Down: —", text(R.id.tvSpeedDown) + "|" + text(R.id.tvSpeedUpload) + "|" + text(R.id.tvDataDown));
        // After the reset the next online poll is a first sample again, not a difference to the old counters.
        nextPoll(live(true, 3_000_000, 3_000_000));
        assertEquals("Down: —", text(R.id.tvSpeedDown));

        // A failed poll resets every live field, and the router card falls back to N/A.
        replies.put("/api/live_stats.php", json("{\"ok\":false}").setResponseCode(500));
        nextPoll(null);
        assertEquals("Down: —|Upload: —|—|N/A|Down: —", String.join("|", text(R.id.tvDataDown), text(R.id.tvDataUpload),
                text(R.id.tvOnlineTime), text(R.id.tvConnectedRouterCard), text(R.id.tvSpeedDown)));

        // Ten seconds of looper time would cover three polls; after pause the count must not move
        // at all.
        c.pause();
        long before = polls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        assertEquals(before, polls());
    }
}
