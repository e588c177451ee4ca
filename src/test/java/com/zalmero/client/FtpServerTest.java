/*
 * Exercises FtpServerActivity's video list: one canned ftp_videos reply is filtered, deduplicated,
 * titled, sorted and numbered, then searched, tapped to play in a Media3 player, and checked
 * against a codec guess that shows a dialog instead of playing. rows and playingUri are static so
 * LiveTvTest can reuse them: rows lays a RecyclerView out at a fixed large size so every row gets
 * bound, then reads each row's first child, and playingUri reads the player's current media item.
 * The last test wraps the mock server's dispatcher to hold back the first list reply, then checks
 * that an empty cache triggers exactly one forced refresh after a delay.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FtpServerTest extends AppTestSupport {
    /**
     * Nine entries yield the six rows expected below. The entry without a url, the .txt entry and
     * "Alpha again" are not listed; that URL differs from Alpha's only in letter case, query and
     * fragment. Entries without a title are shown by file name, with percent-escapes decoded and
     * underscores turned into spaces. Sorting ignores case, which puts zeta last.
     */
    private static final String VIDEOS = "{\"ok\":true,\"videos\":["
            + "{\"title\":\"zeta\",\"url\":\"http://ftp.test/m/Zeta.mkv\",\"server\":\"FLIX-7\",\"format\":\"mkv\"},"
            + "{\"title\":\"Alpha\",\"url\":\"http://ftp.test/m/alpha.mp4?x=1\",\"server\":\"FLIX-14\",\"format\":\"mp4\"},"
            + "{\"title\":\"Alpha again\",\"url\":\"http://FTP.test/m/ALPHA.mp4#t=5\",\"server\":\"FLIX-7\"},"
            + "{\"title\":\"No url\",\"server\":\"FLIX-7\"},"
            + "{\"title\":\"Notes\",\"url\":\"http://ftp.test/m/notes.txt\"},"
            + "{\"url\":\"http://host/media/C%2B%2B_Basics.mp4\"},"
            + "{\"url\":\"http://host/media/Tour_C++_Basics.mp4\"},"
            + "{\"url\":\"http://host/media/My%20Film_2020.mp4\"},"
            + "{\"title\":\"Movie x265\",\"url\":\"http://ftp.test/m/movie.mkv\"}]}";

    static List<String> rows(RecyclerView rv) {
        // The sizes are measured as EXACTLY so every row fits and is created; any row past 6000 px
        // would be missing from the result. Each row must be a ViewGroup whose first child is a
        // TextView.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 6000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) ((ViewGroup) rv.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return out;
    }

    static String playingUri(android.app.Activity a) {
        Player p = ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
        // Null when the player holds no item yet.
        return p.getCurrentMediaItem() == null ? null : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private FtpServerActivity loaded() throws Exception {
        login();
        reply("/api/ftp_videos.php", VIDEOS);
        FtpServerActivity a = launch(FtpServerActivity.class);
        awaitRequest("/api/ftp_videos.php");
        return a;
    }

    @Test
    public void listsCachedVideosSearchesAndPlaysTheTappedOne() throws Exception {
        FtpServerActivity a = loaded();
        RecyclerView rv = a.findViewById(R.id.rvVideos);
        assertEquals(Arrays.asList("1. Alpha", "2. C++ Basics.mp4", "3. Movie x265", "4. My Film 2020.mp4",
                "5. Tour C++ Basics.mp4", "6. zeta"), rows(rv));

        EditText search = a.findViewById(R.id.etFtpSearch);
        // The search ignores case and matches the server name; numbering restarts at 1 in the
        // filtered list.
        search.setText("flix-14");
        assertEquals(Arrays.asList("1. Alpha"), rows(rv));
        // "MKV" matches zeta through its format field and "Movie x265" through the .mkv URL.
        search.setText("MKV");
        assertEquals(Arrays.asList("1. Movie x265", "2. zeta"), rows(rv));

        // In the filtered list, index 1 is zeta; the player gets the original URL and the label
        // gets the title.
        rv.getChildAt(1).performClick();
        assertEquals("http://ftp.test/m/Zeta.mkv", playingUri(a));
        assertEquals("zeta", ((TextView) a.findViewById(R.id.tvNowPlaying)).getText().toString());

        TextView full = a.findViewById(R.id.btnFullscreen);
        full.performClick();
        assertEquals("EXIT", full.getText().toString());
        full.performClick();
        assertEquals("FULL", full.getText().toString());
        a.findViewById(R.id.btnVideoSettings).performClick();
        assertEquals("Video Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void codecGuessedFromTheNameOpensTheCodecDialogInsteadOfPlaying() throws Exception {
        FtpServerActivity a = loaded();
        RecyclerView rv = a.findViewById(R.id.rvVideos);
        rows(rv);
        // Index 0 is Alpha, an mp4 that plays. Index 2 is "Movie x265", whose name hints at that
        // codec, so it opens the dialog and Alpha keeps playing, although the label already names
        // the tapped video.
        rv.getChildAt(0).performClick();
        assertEquals("http://ftp.test/m/alpha.mp4?x=1", playingUri(a));

        rv.getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Unsupported video codec", shadowOf(dialog).getTitle().toString());
        assertEquals("http://ftp.test/m/alpha.mp4?x=1", playingUri(a));
        assertEquals("Movie x265", ((TextView) a.findViewById(R.id.tvNowPlaying)).getText().toString());
    }

    @Test
    public void anEmptyFirstReplyRefreshesTheCacheOnceAfterADelay() throws Exception {
        login();
        reply("/api/ftp_videos.php", "{\"ok\":true,\"videos\":[]}");
        reply("/api/refresh_ftp_videos.php", "{\"ok\":true,\"videos\":[{\"title\":\"Fresh\",\"url\":\"http://ftp.test/fresh.mp4\"}]}");
        // Held until the screen is up: making it visible moves the looper clock past the 350 ms delay.
        CountDownLatch gate = new CountDownLatch(1);
        // The wrapper holds only ftp_videos requests and for at most 10 seconds; every other
        // request, including the refresh, goes straight to the original dispatcher.
        Dispatcher base = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                if (r.getPath().startsWith("/api/ftp_videos.php")) gate.await(10, TimeUnit.SECONDS);
                return base.dispatch(r);
            }
        });
        FtpServerActivity a = launch(FtpServerActivity.class);
        gate.countDown();
        awaitRequest("/api/ftp_videos.php");
        TextView empty = a.findViewById(R.id.tvFtpEmpty);
        assertEquals("FTP cache empty. Auto refreshing now...", empty.getText().toString());
        // Until the looper clock moves, the delayed refresh has not been sent.
        assertFalse(requests.stream().anyMatch(r -> r.getPath().contains("refresh_ftp_videos")));

        // Moving the clock 400 ms passes the 350 ms delay, and the refresh is sent with force=1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("/api/refresh_ftp_videos.php?force=1", awaitRequest("/api/refresh_ftp_videos.php").getPath());
        assertEquals(Arrays.asList("1. Fresh"), rows(a.findViewById(R.id.rvVideos)));
        assertEquals(View.GONE, empty.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        // The leading slash in "/ftp_videos.php" keeps refresh_ftp_videos.php out of this count,
        // so it checks that the list itself was fetched only once.
        assertEquals(1, requests.stream().filter(r -> r.getPath().contains("refresh_ftp_videos")).count());
        assertEquals(1, requests.stream().filter(r -> r.getPath().contains("/ftp_videos.php")).count());
    }
}
