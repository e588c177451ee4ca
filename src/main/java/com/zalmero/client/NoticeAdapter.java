/*
 * Draws each notice JSON object as a card with its title, message and creation time, plus a badge
 * for notices created on the current day. setRows replaces the whole list and redraws every row.
 */
package com.zalmero.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.VH> {
    /**
     * The adapter holds its own list of rows, so later changes to the caller's list do not reach
     * it until setRows is called again.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public void setRows(List<JSONObject> data) {
        rows.clear();
        // A null list leaves the adapter empty.
        if (data != null) rows.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        JSONObject n = rows.get(position);
        // A missing title falls back to a generic notice title; a missing message or time shows as
        // empty text.
        String title = n.optString("title", "Chocolate Broadband Notice");
        String message = n.optString("message", "");
        String createdAt = n.optString("created_at", "");
        holder.tvTitle.setText(title);
        holder.tvMessage.setText(message);
        holder.tvTime.setText(createdAt);
        holder.tvTodayBadge.setVisibility(isToday(createdAt) ? View.VISIBLE : View.GONE);
    }

    @Override public int getItemCount() { return rows.size(); }

    /**
     * Compares the first ten characters of createdAt with today's device date in yyyy-MM-dd. A
     * null value, or one shorter than ten characters, never gets the badge.
     */
    private boolean isToday(String createdAt) {
        if (createdAt == null) return false;
        String trimmed = createdAt.trim();
        if (trimmed.length() < 10) return false;
        String day = trimmed.substring(0, 10);
        String today = dayFormat.format(new Date());
        return today.equals(day);
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle, tvMessage, tvTime, tvTodayBadge;
        VH(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvNoticeTitle);
            tvMessage = itemView.findViewById(R.id.tvNoticeMessage);
            tvTime = itemView.findViewById(R.id.tvNoticeTime);
            tvTodayBadge = itemView.findViewById(R.id.tvNoticeTodayBadge);
        }
    }
}
