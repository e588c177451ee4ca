/*
 * Binds a JSON array of payment records into list rows, each showing an amount, a kind, a date, a
 * multi-line details block and a status. set copies the array's object entries into rows and
 * refreshes the whole list. onBindViewHolder reads each record with defaults, so missing keys
 * still produce a row.
 */
package com.zalmero.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.VH>{
    private final List<JSONObject> rows = new ArrayList<>();

    public void set(JSONArray arr){
        rows.clear();
        // A null array just clears the list. Entries that are not JSON objects are skipped, so
        // getItemCount can be smaller than arr.length().
        if(arr != null) for(int i=0;i<arr.length();i++){
            JSONObject row = arr.optJSONObject(i);
            if(row != null) rows.add(row);
        }
        notifyDataSetChanged();
    }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_history, parent,false));
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos){
        JSONObject row = rows.get(pos);

        double amount = row.optDouble("amount", 0.0);
        // Uses "method" when "type" is absent, and "Cash" when both are absent.
        String type = row.optString("type", row.optString("method", "Cash"));
        String date = row.optString("created_at", "");
        String month = row.optString("bill_month", "N/A");
        String days = row.optString("days", "");
        String pack = row.optString("package", "");
        String expiry = row.optString("new_expiry", "");
        String trx = row.optString("trx_id", "");
        String by = row.optString("by", "");
        String status = row.optString("status", "Success");

        h.tvAmount.setText("৳ " + String.format(Locale.US, "%.0f", amount));
        // Only a case-insensitive "Online" gives the online title; every other value, including
        // the "Cash" default, shows as a cash recharge.
        h.tvTitle.setText(type.equalsIgnoreCase("Online") ? "Online Payment" : "Cash Recharge");
        h.tvDate.setText(date.isEmpty() ? "Date not available" : date);

        // Builds up to three lines: Month and Days, then Package and Expiry, then Trx and By,
        // skipping each optional part when it is empty. Each second part attaches to whatever text
        // came before it, so with no package, " • Expiry: …" joins the Month line.
        StringBuilder details = new StringBuilder();
        details.append("Month: ").append(month);

        if(!days.isEmpty()){
            details.append(" • Days: ").append(days);
        }

        if(!pack.isEmpty()){
            details.append("\nPackage: ").append(pack);
        }

        if(!expiry.isEmpty()){
            details.append(" • Expiry: ").append(expiry);
        }

        if(!trx.isEmpty()){
            details.append("\nTrx: ").append(trx);
        }

        if(!by.isEmpty()){
            details.append(" • By: ").append(by);
        }

        h.tvDetails.setText(details.toString());

        if(h.tvStatus != null){
            // A status that is present but empty still displays as "Success".
            h.tvStatus.setText(status.isEmpty() ? "Success" : status);
        }
    }

    @Override public int getItemCount(){
        return rows.size();
    }

    /**
     * tvStatus is null when the row layout lacks that ID, which is why onBindViewHolder checks it.
     */
    static class VH extends RecyclerView.ViewHolder{
        TextView tvTitle, tvDate, tvDetails, tvAmount, tvStatus;

        VH(@NonNull View v){
            super(v);
            tvTitle = v.findViewById(R.id.tvPaymentTitle);
            tvDate = v.findViewById(R.id.tvPaymentDate);
            tvDetails = v.findViewById(R.id.tvPaymentDetails);
            tvAmount = v.findViewById(R.id.tvPaymentAmount);
            tvStatus = v.findViewById(R.id.tvPaymentStatus);
        }
    }
}
