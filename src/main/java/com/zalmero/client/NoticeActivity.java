/*
 * Shows the customer's notices from notices.php and keeps a notice delivered by a push
 * notification visible at the top. Each launch or new intent rebuilds the pushed notice from the
 * intent extras and reloads. load merges the pushed notice into the server list unless a server
 * notice has the same id. When any server notice is unread, all are marked read on the server and
 * the drawer badge is refreshed.
 */
package com.zalmero.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeActivity extends BaseDrawerActivity {
    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    private TextView tvEmpty;
    private NoticeAdapter adapter;
    /**
     * Kept between reloads so a swipe refresh still shows the pushed notice; only the next intent
     * replaces it.
     */
    private JSONObject pushNotice;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_notices); setupDrawer(R.id.nav_notice);
        NotificationHelper.requestPermissionIfNeeded(this);
        FcmTokenManager.sync(this);
        swipe = findViewById(R.id.swipeNotice); recycler = findViewById(R.id.recyclerNotices); tvEmpty = findViewById(R.id.tvEmptyNotice);
        adapter = new NoticeAdapter(); recycler.setLayoutManager(new LinearLayoutManager(this)); recycler.setAdapter(adapter); swipe.setOnRefreshListener(this::load);
        // Opened from a push: the pushed notice is shown on top of the list.
        pushNotice = buildPushNoticeFromIntent(getIntent());
        load();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this newer intent instead of the one that
        // started the activity.
        setIntent(intent);
        // Already running notice page থাকলে notification tap-এও latest pushed notice merge হবে।
        pushNotice = buildPushNoticeFromIntent(intent);
        load();
    }

    /**
     * Returns null unless the intent asks for the notice page and carries a non-blank body. Title,
     * body and id each fall back through several extra names, ending in a generic title and an id
     * of "PUSH-" plus the current milliseconds.
     */
    private JSONObject buildPushNoticeFromIntent(Intent intent) {
        if (intent == null || !AppNavigator.shouldOpenNotice(intent)) return null;
        String title = intent.getStringExtra("push_title");
        if (title == null || title.trim().isEmpty()) title = intent.getStringExtra("title");
        if (title == null || title.trim().isEmpty()) title = "Chocolate Broadband Notice";
        String body = intent.getStringExtra("push_body");
        if (body == null || body.trim().isEmpty()) body = intent.getStringExtra("body");
        if (body == null || body.trim().isEmpty()) body = intent.getStringExtra("message");
        if (body == null || body.trim().isEmpty()) return null;
        String id = intent.getStringExtra("push_notice_id");
        if (id == null || id.trim().isEmpty()) id = intent.getStringExtra("notice_id");
        if (id == null || id.trim().isEmpty()) id = intent.getStringExtra("bill_log_id");
        if (id == null || id.trim().isEmpty()) id = "PUSH-" + System.currentTimeMillis();
        String createdAt = intent.getStringExtra("created_at");
        // A missing time is filled with the current device time in yyyy-MM-dd HH:mm:ss form, so
        // the adapter's today badge shows for it.
        if (createdAt == null || createdAt.trim().isEmpty()) createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JSONObject n = new JSONObject();
        try {
            n.put("id", id); n.put("title", title); n.put("message", body); n.put("created_at", createdAt); n.put("created_by", "Notification"); n.put("read", false); n.put("local_push", true);
        } catch (Exception ignored) {}
        return n;
    }

    private void load() {
        swipe.setRefreshing(true);
        ClientApi.get("notices.php", session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            swipe.setRefreshing(false);
            List<JSONObject> list = new ArrayList<>();
            boolean hasUnread = false;
            // When the request fails, the list holds at most the pushed notice, and the error
            // message becomes the empty text.
            if (ok) {
                JSONArray notices = json.optJSONArray("notices");
                if (notices != null) {
                    for (int i = 0; i < notices.length(); i++) {
                        JSONObject n = notices.optJSONObject(i);
                        if (n == null) continue;
                        // Only server notices decide hasUnread, so the pushed notice never
                        // triggers the mark-read call.
                        if (!n.optBoolean("read", false)) hasUnread = true;
                        list.add(n);
                    }
                }
            }
            // Push থেকে এসে লিস্ট refresh আগেও যেন pushed message মুছে না যায়
            if (pushNotice != null) {
                String pushId = pushNotice.optString("id", "");
                boolean exists = false;
                if (!pushId.isEmpty()) {
                    for (JSONObject n : list) {
                        if (pushId.equals(n.optString("id", ""))) { exists = true; break; }
                    }
                }
                // Inserted at index 0 so the pushed notice sits above the server list.
                if (!exists) list.add(0, pushNotice);
            }
            adapter.setRows(list);
            // The text is always set, but it is shown only when the merged list is empty.
            tvEmpty.setText(ok ? "No notice found." : (msg != null && !msg.isEmpty() ? msg : "Notices load failed."));
            tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            if (hasUnread) markAllRead();
        }));
    }

    private void markAllRead() {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "mark_read_all");
            // The response is not inspected; the badge is refreshed whether marking succeeded or
            // not.
            ClientApi.post("notices.php", body, session.token(), (ok, json, msg) -> runOnUiThread(() -> {
                refreshNoticeBadge();
            }));
        } catch (Exception ignored) {}
    }
}
