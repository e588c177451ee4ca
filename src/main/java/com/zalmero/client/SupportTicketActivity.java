/*
 * Support screen that lists the user's tickets with a status summary and submits new tickets.
 * onCreate sets up a list that never scrolls on its own, an issue-type spinner with explicit
 * styling, the submit button and pull-to-refresh, then calls load. load GETs support_ticket.php
 * with the session token, passes the tickets array to the shared adapter and fills the summary
 * line. submit POSTs the chosen type and message, and on success clears the form and calls load
 * again. Network callbacks switch back to the UI thread before they touch any view.
 */
package com.zalmero.client;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SupportTicketActivity extends BaseDrawerActivity {
    /**
     * Fixed issue types; index 0 is the selection restored after a successful submit.
     */
    private static final List<String> ISSUE_TYPES = Arrays.asList(
            "Line Slow",
            "Bill Problem",
            "House Shift",
            "WiFi Password Change",
            "New Connection",
            "Account Expire",
            "Package Upgrade",
            "Others"
    );

    private Spinner spType;
    private EditText etMessage;
    private Button btnSubmit;
    private TextView tvTicketSummary;
    private SwipeRefreshLayout swipeSupport;
    /**
     * One adapter instance is reused across reloads; load only replaces its rows.
     */
    private final TicketAdapter adapter = new TicketAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_ticket);
        setupDrawer(R.id.nav_support);
        spType = findViewById(R.id.spType);
        etMessage = findViewById(R.id.etMessage);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvTicketSummary = findViewById(R.id.tvTicketSummary);
        swipeSupport = findViewById(R.id.swipeSupport);
        RecyclerView rv = findViewById(R.id.recycler);
        // Nested scrolling is off, focus is off and vertical scrolling is disabled, so the list
        // lays out every row and never scrolls or takes focus by itself.
        rv.setNestedScrollingEnabled(false);
        rv.setFocusable(false);
        rv.setLayoutManager(new LinearLayoutManager(this) {
            @Override public boolean canScrollVertically() { return false; }
        });
        rv.setAdapter(adapter);

        // Spinner text is styled explicitly, with a light background for the dropdown rows.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ISSUE_TYPES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because simple_spinner_item is a plain TextView layout.
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(getResources().getColor(R.color.text_main));
                // setTextSize with one argument uses sp units, while the padding values are raw
                // pixels.
                textView.setTextSize(14);
                textView.setPadding(10, 0, 10, 0);
                textView.setBackgroundColor(Color.TRANSPARENT);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Dropdown rows get a white background and more padding than the collapsed spinner
                // view.
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(getResources().getColor(R.color.text_main));
                textView.setTextSize(14);
                textView.setPadding(18, 14, 18, 14);
                textView.setBackgroundColor(Color.WHITE);
                return view;
            }
        };
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(typeAdapter);

        btnSubmit.setOnClickListener(v -> submit());
        // Pull-to-refresh calls load again, and load clears the spinner on every outcome.
        if (swipeSupport != null) swipeSupport.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        ClientApi.get("support_ticket.php", session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            if (swipeSupport != null) swipeSupport.setRefreshing(false);
            if (ok) {
                // A missing tickets array gives null, which empties the list.
                adapter.set(json.optJSONArray("tickets"));
                JSONObject summary = json.optJSONObject("summary");
                if (summary != null && tvTicketSummary != null) {
                    // The total prefers summary.total, then the top-level count, then 0; summary
                    // {"pending":2} with count 5 shows "Total 5 • Pending 2 • Processing 0 • Done
                    // 0".
                    int total = summary.optInt("total", json.optInt("count", 0));
                    int pending = summary.optInt("pending", 0);
                    int processing = summary.optInt("in_progress", 0);
                    int completed = summary.optInt("completed", 0);
                    tvTicketSummary.setText("Total " + total + "  \u2022  Pending " + pending + "  \u2022  Processing " + processing + "  \u2022  Done " + completed);
                }
            } else if (tvTicketSummary != null) {
                // On failure only the summary text changes; rows from the previous load stay on
                // screen.
                tvTicketSummary.setText(msg != null ? msg : "Tickets could not be loaded");
            }
        }));
    }

    private void submit() {
        String msg = etMessage.getText().toString().trim();
        // With nothing selected, the type falls back to "Others".
        String type = spType.getSelectedItem() != null ? spType.getSelectedItem().toString() : "Others";
        // The message is trimmed first, so whitespace-only input counts as empty.
        if (msg.isEmpty()) { Toast.makeText(this, "Write your problem details", Toast.LENGTH_SHORT).show(); return; }
        try {
            JSONObject body = new JSONObject();
            // The same type is sent under both issue_type and type.
            body.put("issue_type", type);
            body.put("type", type);
            body.put("message", msg);
            // The button stays disabled while the request is in flight, which blocks double
            // submits.
            btnSubmit.setEnabled(false);
            btnSubmit.setText("Submitting...");
            ClientApi.post("support_ticket.php", body, session.token(), (ok, json, message) -> runOnUiThread(() -> {
                btnSubmit.setEnabled(true);
                btnSubmit.setText("+ New Ticket");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                if (ok) {
                    etMessage.setText("");
                    // The form is reset and the list reloaded, so the new ticket appears with
                    // fresh counts.
                    spType.setSelection(0);
                    load();
                }
            }));
        } catch (Exception e) {
            btnSubmit.setEnabled(true);
            btnSubmit.setText("+ New Ticket");
            Toast.makeText(this, "Ticket submit failed", Toast.LENGTH_SHORT).show();
        }
    }
}
