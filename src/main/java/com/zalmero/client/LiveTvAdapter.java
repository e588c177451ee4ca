/*
 * Shows LiveTvChannel rows built entirely in code and highlights one selected row. The adapter
 * owns a copy of the list given to setChannels. selectedIndex decides each row's background and
 * title colour at bind time. Clicks report the row position to the Listener, and the caller
 * chooses the selection through setSelectedIndex.
 */
package com.zalmero.client;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LiveTvAdapter extends RecyclerView.Adapter<LiveTvAdapter.VH> {
    public interface Listener { void onChannelClick(int position); }
    private final Listener listener;
    private final List<LiveTvChannel> channels = new ArrayList<>();
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    public LiveTvAdapter(Listener listener) { this.listener = listener; }

    /**
     * Copies into the adapter's own list, so later changes to items do not show until setChannels
     * is called again; null gives an empty list.
     */
    public void setChannels(List<LiveTvChannel> items) {
        channels.clear();
        if (items != null) channels.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Refreshes only the previously and newly selected rows; passing -1 clears the highlight.
     */
    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        if (old >= 0) notifyItemChanged(old);
        if (index >= 0) notifyItemChanged(index);
    }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        int p = dp(parent, 14);
        card.setPadding(p, dp(parent,12), p, dp(parent,12));
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0,0,0,dp(parent,10));
        card.setLayoutParams(lp);

        TextView title = new TextView(parent.getContext());
        title.setId(View.generateViewId());
        title.setTextSize(16);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView sub = new TextView(parent.getContext());
        sub.setTextSize(12);
        sub.setSingleLine(true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMargins(0,dp(parent,4),0,0);
        card.addView(sub, sp);
        return new VH(card, title, sub);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int position) {
        LiveTvChannel c = channels.get(position);
        boolean active = position == selectedIndex;
        h.itemView.setBackgroundResource(active ? R.drawable.bg_live_selected : R.drawable.bg_live_unselected);
        // Numbering is 1-based, so position 0 shows as "1. name".
        h.title.setText((position + 1) + ". " + c.name);
        h.title.setTextColor(active ? 0xFF0E6FD8 : 0xFF10233F);
        // An empty or null category shows Live, and a null source type shows HLS.
        h.sub.setText((c.categoryName == null || c.categoryName.isEmpty() ? "Live" : c.categoryName) + " • " + (c.sourceType == null ? "HLS" : c.sourceType));
        h.sub.setTextColor(0xFF718096);
        // The listener gets the position captured at bind time. The null check allows building the
        // adapter without a listener.
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onChannelClick(position); });
    }

    @Override public int getItemCount() { return channels.size(); }

    private static int dp(ViewGroup parent, int v) {
        // Converts dp to pixels, rounding to the nearest whole pixel; for example, 14 dp at
        // density 2.75 is 38.5 + 0.5, which gives 39 px.
        return (int) (v * parent.getResources().getDisplayMetrics().density + 0.5f);
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView title, sub;
        VH(@NonNull View itemView, TextView title, TextView sub) { super(itemView); this.title=title; this.sub=sub; }
    }
}
