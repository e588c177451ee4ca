/*
 * Checks that the navigation drawer opens LiveTvActivity, which lists the channels it can play and
 * plays the one tapped, and separately tests LiveTvChannel.fromJson. Channels without a usable
 * stream are dropped, the rest are ordered by sort_order and numbered, and a DRM channel without
 * keys shows an error text instead of ending the activity. The row and player helpers are reused
 * from FtpServerTest, and open launches the screen and waits for its live_tv request.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class LiveTvTest extends AppTestSupport {
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private LiveTvActivity open(Intent intent) throws Exception {
        LiveTvActivity a = launch(LiveTvActivity.class, intent);
        awaitRequest("/api/live_tv.php");
        return a;
    }

    @Test
    public void drawerOpensLiveTvWhichListsPlayableChannelsAndPlaysTheTappedOne() throws Exception {
        login();
        reply("/api/live_tv.php", "{\"ok\":true,\"channels\":["
                + "{\"id\":1,\"channel_id\":\"sp\",\"name\":\"Sports HD\",\"category_name\":\"Sports\",\"source_type\":\"HLS\",\"player\":\"hls\","
                + "\"stream_url\":\"http://tv.test/sports/index.m3u8\",\"drm_key_id\":\"\",\"drm_key\":\"\",\"sort_order\":3},"
                + "{\"id\":2,\"name\":\"News 24\",\"stream_url\":\"\",\"stream\":\"http://tv.test/news.m3u8\",\"sort_order\":1},"
                + "{\"id\":3,\"name\":\"Off Air\",\"stream_url\":\" \",\"sort_order\":0},"
                + "{\"id\":4,\"name\":\"Cinema\",\"source_type\":\"DRM\",\"stream_url\":\"http://tv.test/cinema/manifest.mpd\",\"sort_order\":2}]}");
        ServerActivity server = launch(ServerActivity.class);
        ((NavigationView) server.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_live_tv, 0);
        Intent next;
        // Skips started intents that name no component, stopping at the first that names an
        // activity; if none is left, next is null and the assertion after this throws.
        while ((next = shadowOf(server).getNextStartedActivity()) != null && next.getComponent() == null) { }
        assertEquals(LiveTvActivity.class.getName(), next.getComponent().getClassName());

        LiveTvActivity a = open(next);
        RecyclerView rv = a.findViewById(R.id.rvChannels);
        // "Off Air" is dropped for its blank stream, and the rest follow sort_order 1, 2, 3. News
        // 24 is kept through its "stream" fallback.
        assertEquals(Arrays.asList("1. News 24", "2. Cinema", "3. Sports HD"), FtpServerTest.rows(rv));
        assertEquals(View.GONE, a.findViewById(R.id.tvLiveEmpty).getVisibility());

        // Index 2 is Sports HD, whose stream_url is played as is.
        rv.getChildAt(2).performClick();
        assertEquals("http://tv.test/sports/index.m3u8", FtpServerTest.playingUri(a));
        assertEquals("Sports HD", text(a, R.id.tvNowPlaying));

        // A ClearKey channel without keys reports the problem instead of crashing.
        rv.getChildAt(1).performClick();
        assertEquals("Cinema", text(a, R.id.tvNowPlaying));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvPlayerError).getVisibility());
        assertTrue(text(a, R.id.tvPlayerError).contains("key missing"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void noPlayableChannelOrAFailureShowsTheEmptyMessage() throws Exception {
        login();
        reply("/api/live_tv.php", "{\"ok\":true,\"channels\":[{\"name\":\"Off Air\",\"stream_url\":\"\"}]}");
        LiveTvActivity a = open(new Intent(app(), LiveTvActivity.class));
        // The only channel has an empty stream, so no rows are bound and the empty message shows.
        assertEquals(0, FtpServerTest.rows(a.findViewById(R.id.rvChannels)).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvLiveEmpty).getVisibility());
        assertEquals("No live channel available.", text(a, R.id.tvLiveEmpty));

        // The clear lets open's wait match the second activity's request instead of the first
        // one's.
        requests.clear();
        replies.put("/api/live_tv.php", json("{\"ok\":false,\"message\":\"Live TV is under maintenance\"}").setResponseCode(503));
        a = open(new Intent(app(), LiveTvActivity.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvLiveEmpty).getVisibility());
        assertEquals("Live TV is under maintenance", text(a, R.id.tvLiveEmpty));
    }

    @Test
    public void channelParsingFallsBackForTheStreamAndReadsDrmInAnyCase() throws Exception {
        // stream_url wins when set. A blank stream_url falls back to stream, and an empty stream
        // falls back to stream_id.
        LiveTvChannel c = LiveTvChannel.fromJson(new JSONObject("{\"stream_url\":\"http://a/1.m3u8\",\"stream\":\"http://a/2.m3u8\"}"));
        assertEquals("http://a/1.m3u8", c.streamUrl);
        assertTrue(c.isPlayable());
        assertFalse(c.isDrm());
        assertEquals("http://a/2.m3u8", LiveTvChannel.fromJson(new JSONObject("{\"stream_url\":\"  \",\"stream\":\"http://a/2.m3u8\"}")).streamUrl);
        assertEquals("http://a/3.m3u8", LiveTvChannel.fromJson(new JSONObject("{\"stream\":\"\",\"stream_id\":\"http://a/3.m3u8\"}")).streamUrl);
        // A channel with no stream, or only whitespace, is not playable.
        assertFalse(LiveTvChannel.fromJson(new JSONObject("{\"name\":\"x\",\"stream_url\":\"   \"}")).isPlayable());
        assertFalse(LiveTvChannel.fromJson(new JSONObject("{\"name\":\"x\"}")).isPlayable());
        // source_type is compared without regard to letter case.
        assertTrue(LiveTvChannel.fromJson(new JSONObject("{\"source_type\":\"drm\"}")).isDrm());
        assertTrue(LiveTvChannel.fromJson(new JSONObject("{\"source_type\":\"DRM\"}")).isDrm());
    }
}
