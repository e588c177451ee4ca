/*
 * Builds ExoPlayer instances and plays LiveTvChannel streams through a shared OkHttp client. The
 * constructor makes one data source factory with fixed headers and a user agent. buildPlayer
 * creates an auto-playing player. playVideo chooses DASH, HLS or progressive loading for a channel
 * and swaps that source into the given player. Callers build the player first, then pass it with
 * each channel to playVideo.
 */
package com.zalmero.client;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class FtpVideoPlayerHelper {

    private final Context context;
    private final DataSource.Factory dataSourceFactory;

    public FtpVideoPlayerHelper(Context context) {
        // Holding the application context keeps the helper from referencing an activity.
        this.context = context.getApplicationContext();

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "en-US,en;q=0.9,bn;q=0.8");
        headers.put("Connection", "keep-alive");

        // Every media source built below shares this factory, so all requests carry the same
        // headers, user agent and client timeouts.
        dataSourceFactory = new OkHttpDataSource.Factory(buildStreamClient())
                .setUserAgent("Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/148 Mobile Safari/537.36")
                .setDefaultRequestProperties(headers);
    }

    public ExoPlayer buildPlayer() {
        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialize. Extension mode ON uses extension renderers if present while still preferring
        // the built-in ones.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        ExoPlayer player = new ExoPlayer.Builder(context, renderersFactory).build();
        player.setPlayWhenReady(true);
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        return player;
    }

    public void playVideo(ExoPlayer player, LiveTvChannel video) throws Exception {
        MediaSource mediaSource = buildMediaSource(video);
        // Stopping and clearing first drops the previous channel before the new source is set, so
        // switching channels does not queue items.
        player.stop();
        player.clearMediaItems();
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private MediaSource buildMediaSource(LiveTvChannel video) {
        String streamUrl = video.streamUrl == null ? "" : video.streamUrl.trim();
        Uri uri = Uri.parse(streamUrl);

        String urlLower = streamUrl.toLowerCase();
        String type = video.sourceType == null ? "" : video.sourceType.toLowerCase();
        // Detection checks both the URL and the declared type, and DASH is tested first, so it
        // wins if both match. Example: sourceType DRM with a URL ending index.m3u8 goes to HLS.
        // DRM with neither marker loads progressively.
        boolean dash = urlLower.contains(".mpd") || type.contains("dash");
        boolean hls = urlLower.contains(".m3u8") || type.contains("hls");

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(uri)
                .setMediaId(video.channelId == null ? String.valueOf(video.id) : video.channelId)
                .setTag(video);
        if (dash) mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
        else if (hls) mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);

        MediaItem mediaItem = mediaItemBuilder
                .build();

        if (dash) {
            return new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
        }

        if (hls) {
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem);
        }

        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem);
    }

    private OkHttpClient buildStreamClient() {
        // OkHttp's defaults check certificates against the platform's trusted CAs and host names.
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build();
    }
}
