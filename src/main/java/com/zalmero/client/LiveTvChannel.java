/*
 * Holds one live TV channel as parsed from a server JSON object, plus checks for whether it can
 * play and whether it uses DRM. fromJson gives every field a default when its key is missing, so
 * the stream URL, type and name it sets are never null.
 */
package com.zalmero.client;

import org.json.JSONObject;

public class LiveTvChannel {
    public int id;
    public String channelId;
    public String name;
    public String categoryName;
    public String logo;
    public String sourceType; // HLS / DRM
    public String player;
    public String streamUrl;
    public String drmKeyId;
    public String drmKey;
    public int sortOrder;

    public static LiveTvChannel fromJson(JSONObject o) {
        LiveTvChannel c = new LiveTvChannel();
        c.id = o.optInt("id", 0);
        // Without channel_id, the numeric id is used as text; for example, id 12 gives "12".
        c.channelId = o.optString("channel_id", String.valueOf(c.id));
        c.name = o.optString("name", "Live TV");
        c.categoryName = o.optString("category_name", "Live");
        c.logo = o.optString("logo", "");
        c.sourceType = o.optString("source_type", "HLS");
        c.player = o.optString("player", "");
        c.streamUrl = o.optString("stream_url", "");
        // The stream URL falls back to stream, then to stream_id, each only when the previous one
        // is blank. If all are blank, isPlayable returns false.
        if (c.streamUrl == null || c.streamUrl.trim().isEmpty()) c.streamUrl = o.optString("stream", "");
        if (c.streamUrl == null || c.streamUrl.trim().isEmpty()) c.streamUrl = o.optString("stream_id", "");
        c.drmKeyId = o.optString("drm_key_id", "");
        c.drmKey = o.optString("drm_key", "");
        c.sortOrder = o.optInt("sort_order", 0);
        return c;
    }

    public boolean isPlayable() {
        return streamUrl != null && !streamUrl.trim().isEmpty();
    }

    public boolean isDrm() {
        // The match ignores case, so "drm" and "Drm" also count.
        return sourceType != null && sourceType.equalsIgnoreCase("DRM");
    }
}
