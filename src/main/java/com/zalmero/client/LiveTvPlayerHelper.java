/*
 * Plays live TV channels in ExoPlayer. One OkHttp-backed data source factory carries every
 * manifest, playlist and segment request; the constructor builds it with fixed headers and a user
 * agent. playChannel chooses DASH, HLS or progressive playback from the channel's URL, source type
 * and player fields. For DRM-flagged DASH channels it also adds a ClearKey session manager whose
 * license response is built locally from the channel's hex key ID and key.
 */
package com.zalmero.client;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveTvPlayerHelper {
    private final Context context;
    private final DataSource.Factory dataSourceFactory;

    public LiveTvPlayerHelper(Context context) {
        // Application context, so the helper keeps no Activity alive.
        this.context = context.getApplicationContext();

        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "http://10.99.99.99");
        headers.put("Referer", "http://10.99.99.99/");
        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "en-US,en;q=0.9,bn;q=0.8");
        headers.put("Connection", "keep-alive");

        // Shared by all media sources built here, so the headers, user agent and client timeouts
        // apply to every stream type.
        dataSourceFactory = new OkHttpDataSource.Factory(buildStreamClient())
                .setUserAgent("Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/148 Mobile Safari/537.36")
                .setDefaultRequestProperties(headers);
    }

    public ExoPlayer buildPlayer() {
        ExoPlayer exoPlayer = new ExoPlayer.Builder(context).build();
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        return exoPlayer;
    }

    /**
     * The source is built before playback is stopped. If building throws, for example for a DRM
     * channel without keys, the previous channel keeps playing and the exception reaches the
     * caller.
     */
    public void playChannel(ExoPlayer exoPlayer, LiveTvChannel channel) throws Exception {
        MediaSource mediaSource = buildMediaSource(channel);
        exoPlayer.stop();
        exoPlayer.clearMediaItems();
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    private MediaSource buildMediaSource(LiveTvChannel channel) throws Exception {
        Uri uri = Uri.parse(channel.streamUrl.trim());
        String lowerUrl = channel.streamUrl == null ? "" : channel.streamUrl.toLowerCase();
        String lowerType = channel.sourceType == null ? "" : channel.sourceType.toLowerCase();
        String lowerPlayer = channel.player == null ? "" : channel.player.toLowerCase();

        // DASH wins over HLS in every branch below: a sourceType of "flussonic" with a ".mpd" URL
        // plays as DASH. A channel matching neither gets progressive playback.
        boolean isDash = lowerUrl.contains(".mpd") || lowerType.contains("dash") || lowerPlayer.contains("dash");
        boolean isHls = lowerUrl.contains(".m3u8") || lowerType.contains("hls") || lowerType.contains("flussonic") || lowerPlayer.contains("hls");

        // The media ID falls back to the numeric id when channelId is null, and the channel itself
        // rides along as the item's tag.
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(uri)
                .setMediaId(channel.channelId == null ? String.valueOf(channel.id) : channel.channelId)
                .setTag(channel);

        if (isDash) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
        } else if (isHls) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }

        MediaItem mediaItem = builder.build();

        // Only DASH channels get the DRM manager; a DRM-flagged HLS or progressive channel takes
        // the plain paths below.
        if (channel.isDrm() && isDash) {
            DefaultDrmSessionManager drmSessionManager = buildClearKeyDrmManager(channel);
            return new DashMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManagerProvider(item -> drmSessionManager)
                    .createMediaSource(mediaItem);
        }

        if (isDash) {
            return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }

        if (isHls) {
            // Lets HLS prepare from playlist data without first fetching a segment, when the
            // playlist carries the format details.
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem);
        }

        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }

    /**
     * A null or blank key ID or key throws IllegalArgumentException before any JSON is built.
     */
    private DefaultDrmSessionManager buildClearKeyDrmManager(LiveTvChannel channel) throws Exception {
        String keyId = channel.drmKeyId == null ? "" : channel.drmKeyId.trim();
        String key = channel.drmKey == null ? "" : channel.drmKey.trim();

        if (keyId.isEmpty() || key.isEmpty()) {
            throw new IllegalArgumentException("ClearKey DRM key missing");
        }

        JSONObject response = new JSONObject()
                .put("keys", new JSONArray()
                        .put(new JSONObject()
                                .put("kty", "oct")
                                .put("kid", hexToBase64UrlNoPadding(keyId))
                                .put("k", hexToBase64UrlNoPadding(key))))
                .put("type", "temporary");

        // The ClearKey license response, holding one symmetric key in base64url without padding,
        // is handed back locally for every key request, so no license server is contacted.
        LocalMediaDrmCallback drmCallback = new LocalMediaDrmCallback(response.toString().getBytes("UTF-8"));

        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false)
                .build(drmCallback);
    }

    /**
     * Strips dashes and spaces, then turns each hex pair into a byte: "00-11 22" gives "001122",
     * bytes 0x00 0x11 0x22, encoded "ABEi". A non-hex pair throws NumberFormatException, and an
     * odd final digit is not read.
     */
    private String hexToBase64UrlNoPadding(String hex) {
        String clean = hex.replace("-", "").replace(" ", "");
        int len = clean.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(clean.substring(i * 2, i * 2 + 2), 16);
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Connects time out after 20 s, and reads and writes after 30 s. Redirects are followed,
     * including between HTTP and HTTPS, and failed connections are retried.
     */
    private OkHttpClient buildStreamClient() {
        // OkHttp's defaults check certificates against the platform's trusted CAs and host names.
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build();
    }
}
