/*
 * Shows the signed-in user's payment total, payment count and per-payment list, fetched from the
 * server on open and on pull-to-refresh. load requests payment_history.php with the session token.
 * On the UI thread it then fills the summary views and hands the history array to
 * PaymentHistoryAdapter.
 */
package com.zalmero.client;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

import org.json.JSONObject;

public class PaymentHistoryActivity extends BaseDrawerActivity {
    PaymentHistoryAdapter adapter = new PaymentHistoryAdapter();
    TextView tvSummary, tvPaymentCount, tvEmpty;
    SwipeRefreshLayout swipe;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);
        setupDrawer(R.id.nav_payment_history);

        tvSummary = findViewById(R.id.tvPaymentSummary);
        tvPaymentCount = findViewById(R.id.tvPaymentCount);
        tvEmpty = findViewById(R.id.tvEmptyPayment);
        swipe = findViewById(R.id.swipe);

        RecyclerView rv = findViewById(R.id.recyclerPayments);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        swipe.setOnRefreshListener(this::load);
        load();
    }

    void load(){
        // The spinner is cleared inside the callback, for both success and failure.
        swipe.setRefreshing(true);

        ClientApi.get("payment_history.php", session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            swipe.setRefreshing(false);

            // On failure the totals reset to zero, but the adapter keeps whatever rows it last
            // held. The server message, or a fallback when that is null or empty, fills the empty
            // view.
            if(!ok){
                tvSummary.setText("৳ 0");
                // tvPaymentCount is null-checked here and below, so a layout without that view
                // still loads.
                if(tvPaymentCount != null) tvPaymentCount.setText("0");
                tvEmpty.setText(msg != null && !msg.isEmpty()
                        ? msg
                        : "No payment history loaded.");
                tvEmpty.setVisibility(View.VISIBLE);
                return;
            }

            JSONObject summary = json.optJSONObject("summary");

            double total = 0.0;
            int count = 0;

            // A missing summary object leaves the total and count at zero.
            if(summary != null){
                total = summary.optDouble("total_amount", 0.0);
                count = summary.optInt("total_count", 0);
            }

            // Shows a whole number with US digits; 1499.6 becomes "1500".
            tvSummary.setText("৳ " + String.format(Locale.US, "%.0f", total));

            if(tvPaymentCount != null){
                tvPaymentCount.setText(String.valueOf(count));
            }

            adapter.set(json.optJSONArray("history"));
            tvEmpty.setText("No payment history found.");
            // The empty view appears only when no valid row survived the adapter's filtering.
            tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }));
    }
}
