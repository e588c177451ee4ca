/*
 * Robolectric tests of NoticeActivity merging a pushed notice with the list fetched from
 * /api/notices.php and marking notices read. The pushed notice from the launch intent goes above
 * the fetched ones unless its id is already in the list. A newer push delivered through a new
 * intent goes on top. A mark_read_all POST is expected only when the fetched list holds an unread
 * notice. rows is also used by the push and splash tests.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A tall screen, so every row of the list is laid out. */
@Config(qualifiers = "h1000dp")
public class NoticeTest extends AppTestSupport {
    /**
     * The %s fills the read flag of notice 11, so one format string yields both an unread list and
     * an all-read list; notice 10 is always read.
     */
    private static final String SERVER_LIST = "{\"ok\":true,\"unread_count\":1,\"notices\":["
            + "{\"id\":\"11\",\"title\":\"Maintenance\",\"message\":\"Sunday 2am\",\"created_at\":\"2024-01-02 10:00:00\",\"read\":%s},"
            + "{\"id\":\"10\",\"title\":\"Bill\",\"message\":\"Due soon\",\"created_at\":\"2024-01-01 10:00:00\",\"read\":true}]}";

    static Intent push(String id, String title, String body) {
        return AppNavigator.noticeIntent(app(), Collections.singletonMap("notice_id", id), title, body);
    }

    /** "title: message" of each laid-out row of the notice list, top first. */
    static List<String> rows(NoticeActivity a, int expected) throws InterruptedException {
        RecyclerView rv = a.findViewById(R.id.recyclerNotices);
        // Waiting for exactly the expected count with no layout pending makes sure the rows are
        // bound before their texts are read.
        waitUntil(() -> rv.getChildCount() == expected && !rv.isLayoutRequested());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.tvNoticeTitle)).getText() + ": " + ((TextView) row.findViewById(R.id.tvNoticeMessage)).getText());
        }
        return out;
    }

    private List<RecordedRequest> markReads() {
        List<RecordedRequest> out = new ArrayList<>();
        // GET fetches of the list share this path, so the method is what separates the mark
        // requests.
        for (RecordedRequest r : requests) if (r.getPath().equals("/api/notices.php") && r.getMethod().equals("POST")) out.add(r);
        return out;
    }

    @Test
    public void showsThePushedNoticeOnTopAndMarksAllRead() throws Exception {
        login();
        reply("/api/notices.php", String.format(SERVER_LIST, false));
        NoticeActivity a = launch(NoticeActivity.class, push("12", "Outage", "Back at 5pm"));
        // Id 12 is not among 11 and 10, so three rows appear with the push first.
        assertEquals(List.of("Outage: Back at 5pm", "Maintenance: Sunday 2am", "Bill: Due soon"), rows(a, 3));
        assertEquals(View.GONE, a.findViewById(R.id.tvEmptyNotice).getVisibility());
        waitUntil(() -> markReads().size() == 1);
        RecordedRequest mark = markReads().get(0);
        assertEquals("Bearer tok-1", mark.getHeader("Authorization"));
        assertEquals("mark_read_all", new JSONObject(mark.getBody().readUtf8()).getString("action"));
    }

    @Test
    public void allReadSendsNoMarkAKnownPushIsNotDoubledAndANewPushGoesOnTop() throws Exception {
        login();
        reply("/api/notices.php", String.format(SERVER_LIST, true));
        ActivityController<NoticeActivity> c = Robolectric.buildActivity(NoticeActivity.class, push("11", "Maintenance", "Sunday 2am")).setup();
        // The push repeats id 11, which is already fetched, so only two rows show.
        assertEquals(List.of("Maintenance: Sunday 2am", "Bill: Due soon"), rows(c.get(), 2));

        c.newIntent(push("13", "Fiber cut", "Repair team on site"));
        assertEquals(List.of("Fiber cut: Repair team on site", "Maintenance: Sunday 2am", "Bill: Due soon"), rows(c.get(), 3));
        settle();
        // settle lets any pending request finish; none of them may be a mark, because every
        // fetched notice is read.
        assertEquals(0, markReads().size());

        replies.put("/api/notices.php", json("{\"ok\":false}").setResponseCode(500));
        // Launched with no push intent, so a failed fetch leaves nothing at all to show.
        NoticeActivity failed = launch(NoticeActivity.class);
        waitUntil(() -> failed.findViewById(R.id.tvEmptyNotice).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) failed.findViewById(R.id.recyclerNotices)).getAdapter().getItemCount());
    }
}
