/*
 * RecyclerView adapter that shows ticket JSON objects as rows: a title made of type and creation
 * time, the message, and the status. Missing fields fall back to "Ticket", empty text or
 * "pending". set replaces every row at once.
 */
package com.zalmero.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.VH> {
    private final List<JSONObject> rows = new ArrayList<>();

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ticket, parent, false));
    }

    @Override public void onBindViewHolder(VH h, int i) {
        JSONObject row = rows.get(i);
        h.titleView.setText(row.optString("type", "Ticket") + " \u2022 " + row.optString("created_at", ""));
        h.bodyView.setText(row.optString("message", ""));
        h.statusView.setText(row.optString("status", "pending"));
    }

    @Override public int getItemCount() { return rows.size(); }

    /**
     * A null array just clears the list.
     */
    public void set(JSONArray arr) {
        rows.clear();
        if (arr != null) for (int i=0;i<arr.length();i++) rows.add(arr.optJSONObject(i));
        // The whole list is replaced, so a full data-set change is reported rather than item-level
        // changes.
        notifyDataSetChanged();
    }

    /**
     * Holds the row's three text views, looked up once when the row is inflated.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView titleView, bodyView, statusView;
        VH(View v) {
            super(v);
            titleView = v.findViewById(R.id.tvTitle);
            bodyView = v.findViewById(R.id.tvBody);
            statusView = v.findViewById(R.id.tvStatus);
        }
    }
}
