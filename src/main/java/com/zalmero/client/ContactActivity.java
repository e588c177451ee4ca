/*
 * Loads contact.php with the session token and rebuilds the support contact list as cards built in
 * code. This happens when the screen opens and on each pull to refresh. load clears the container
 * and shows a loading text. The reply then either replaces that text with an error or empty
 * message, or hides it and adds one card per contact object. Each card shows name, designation,
 * phone and, when present, age, plus a dial button when there is a phone number.
 */
package com.zalmero.client;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contact page showing the support contacts loaded from contact.php.
 */
public class ContactActivity extends BaseDrawerActivity {

    /**
     * Each view may be null if the layout lacks it, so every use below is guarded.
     */
    private SwipeRefreshLayout swipe;
    private TextView tvCompany;
    private TextView tvEmptyContacts;
    private LinearLayout contactsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        // Must follow setContentView and come before load, which uses the session that setupDrawer
        // creates.
        setupDrawer(R.id.nav_contact);

        swipe = findViewById(R.id.swipeContact);
        tvCompany = findViewById(R.id.tvCompany);
        tvEmptyContacts = findViewById(R.id.tvEmptyContacts);
        contactsContainer = findViewById(R.id.contactsContainer);

        // A pull runs the same load as the first open.
        if (swipe != null) swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        // Starts the spinner only when it is not already showing, as during a pull gesture.
        if (swipe != null && !swipe.isRefreshing()) swipe.setRefreshing(true);

        if (tvEmptyContacts != null) {
            tvEmptyContacts.setText("Loading support contacts...");
            tvEmptyContacts.setVisibility(View.VISIBLE);
        }
        // Old cards are removed up front, so a failed reload leaves an empty list rather than
        // stale cards.
        if (contactsContainer != null) contactsContainer.removeAllViews();

        ClientApi.get("contact.php", session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            // The spinner stops on both success and failure.
            if (swipe != null) swipe.setRefreshing(false);

            if (!ok) {
                if (tvEmptyContacts != null) {
                    // A null or blank server message gets a fixed fallback.
                    String message = msg == null || msg.trim().isEmpty() ? "Failed to load contact list." : msg;
                    tvEmptyContacts.setText(message);
                    tvEmptyContacts.setVisibility(View.VISIBLE);
                }
                return;
            }

            // Falls back to Example Net when the key is absent.
            String company = json.optString("company", "Example Net");
            if (tvCompany != null) tvCompany.setText(company);

            JSONArray contacts = json.optJSONArray("contacts");

            if (contacts == null || contacts.length() == 0) {
                if (tvEmptyContacts != null) {
                    tvEmptyContacts.setText("No support contact found.");
                    tvEmptyContacts.setVisibility(View.VISIBLE);
                }
                return;
            }

            if (tvEmptyContacts != null) tvEmptyContacts.setVisibility(View.GONE);

            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (contact != null) addContactCard(contact);
            }
        }));
    }

    private void addContactCard(JSONObject contact) {
        if (contactsContainer == null) return;

        // These defaults apply only when a key is missing. A name or designation that is present
        // but blank is caught by the isEmpty checks below.
        String name = contact.optString("name", "Support").trim();
        String phone = contact.optString("phone", "").trim();
        String age = contact.optString("age", "").trim();
        String designation = contact.optString("designation", "Support Officer").trim();

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_white_card_final);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        // setElevation takes pixels, so the value goes through dp first.
        card.setElevation(dp(2));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, 0, 0, dp(12));
        // The card is attached before its children are added; the bottom margin spaces one card
        // from the next.
        contactsContainer.addView(card, cardParams);

        TextView tvName = new TextView(this);
        tvName.setText(name.isEmpty() ? "Support" : name);
        tvName.setTextColor(getResources().getColor(R.color.text_main));
        tvName.setTextSize(17);
        tvName.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(tvName, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView tvDesignation = new TextView(this);
        tvDesignation.setText(designation.isEmpty() ? "Designation: Support Officer" : "Designation: " + designation);
        tvDesignation.setTextColor(getResources().getColor(R.color.primary_dark));
        tvDesignation.setTextSize(13);
        tvDesignation.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams desParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        desParams.setMargins(0, dp(4), 0, 0);
        card.addView(tvDesignation, desParams);

        TextView tvPhone = contactLine("Phone: " + (phone.isEmpty() ? "N/A" : phone));
        card.addView(tvPhone);

        // Age shows only when it is non-empty and not the text 0, so an age of 0 is hidden.
        if (!age.isEmpty() && !"0".equals(age)) {
            TextView tvAge = contactLine("Age: " + age);
            card.addView(tvAge);
        }

        // The call button appears only when a phone number exists.
        if (!phone.isEmpty()) {
            Button btnCall = new Button(this);
            btnCall.setText("Call Now");
            btnCall.setAllCaps(false);
            btnCall.setTextColor(Color.WHITE);
            btnCall.setTextSize(14);
            btnCall.setTypeface(null, android.graphics.Typeface.BOLD);
            btnCall.setBackgroundResource(R.drawable.bg_button);
            btnCall.setOnClickListener(v -> {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                startActivity(intent);
            });

            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(48)
            );
            btnParams.setMargins(0, dp(12), 0, 0);
            card.addView(btnCall, btnParams);
        }
    }

    private TextView contactLine(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getResources().getColor(R.color.text_muted));
        tv.setTextSize(14);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(8), 0, 0);
        // The params are set on the view here because the caller adds it with plain addView.
        tv.setLayoutParams(params);
        return tv;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 14 at density 2.75 gives 38.5 + 0.5 = 39.0, cast to
        // 39.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
