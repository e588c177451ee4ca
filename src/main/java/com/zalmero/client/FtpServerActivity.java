/*
 * Fetches a video list from a JSON API endpoint, keeps the full list in allVideos and a
 * search-filtered copy in videos, and plays the tapped entry through an ExoPlayer built by
 * FtpVideoPlayerHelper. A generation counter lets only the newest list request update the screen,
 * and an empty first load triggers one forced refresh. A separate path can crawl HTML directory
 * listings under FTP_ROOTS on a background executor and feed the same applyVideos step. Playback
 * errors and file names that hint at HEVC or 10-bit video lead to a dialog offering an external
 * app, a retry in the app, or the next video. Fullscreen is a layout mode shared by the button, an
 * upward swipe and rotation; delayed re-layout passes and a repeating immersive-mode task keep it
 * in place and stop once isFullscreen turns false.
 */
package com.zalmero.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields below are read and written on the main thread; the crawl builds its own local lists on
 * the executor and hands them over through runOnUiThread.
 */
public class FtpServerActivity extends BaseDrawerActivity {

    /**
     * Deepest recursion level scanDirectory will fetch. The root is depth 0 and the check is depth
     * > MAX_SCAN_DEPTH, so levels 0 through 8 are read, nine in all.
     */
    private static final int MAX_SCAN_DEPTH = 8;

    /**
     * Listing roots crawled in order by loadVideosByDirectScan. Each one also bounds its own crawl
     * through isInsideRoot, and its last path segment becomes the category label via serverLabel.
     */
    private static final String[] FTP_ROOTS = new String[]{
            "http://172.16.50.7/DHAKA-FLIX-7/",
            "http://172.16.50.14/DHAKA-FLIX-14/"
    };

    private LinearLayout ftpRoot;
    private FrameLayout playerBox;
    private PlayerView playerView;
    private LinearLayout topHeader;
    private LinearLayout ftpInfoPanel;
    private LinearLayout ftpContent;
    private LinearLayout playerControls;
    private TextView tvOsd;
    private TextView tvNowPlaying;
    private TextView tvNowSub;
    private TextView tvFtpEmpty;
    private TextView tvPlayerError;
    private TextView btnFullscreen;
    private TextView btnVideoSettings;

    private EditText etFtpSearch;
    private RecyclerView rvVideos;
    private SwipeRefreshLayout swipe;
    private View bottomNavigation;

    private LiveTvAdapter adapter;
    private ExoPlayer player;

    private FtpVideoPlayerHelper playerHelper;
    /**
     * Main-looper handler for every delayed UI task here: overlay hiding, immersive
     * re-application, layout passes and the auto-refresh retry. onDestroy clears all of them at
     * once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so crawls run one after another rather than in parallel; shutdownNow in
     * onDestroy interrupts a running one.
     */
    private final ExecutorService scannerExecutor = Executors.newSingleThreadExecutor();

    /**
     * Used for the directory crawl requests. Redirects are followed, and requests get up to 8 s to
     * connect and 20 s between reads.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Full list from the latest load; filterVideos derives videos from it.
     */
    private final List<LiveTvChannel> allVideos = new ArrayList<>();
    /**
     * Filtered list handed to the adapter. currentIndex, playAt and the n/total counters all index
     * into this list, not into allVideos.
     */
    private final List<LiveTvChannel> videos = new ArrayList<>();

    /**
     * -1 means nothing is selected; applyVideos and every filterVideos call reset it.
     */
    private int currentIndex = -1;
    private boolean isFullscreen = false;

    private int normalStatusBarColor = Color.BLACK;
    private int normalNavigationBarColor = Color.BLACK;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Resize mode saved on entering fullscreen, which forces FILL, and put back on exit.
     */
    private int beforeFullscreenResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Shown in the subtitle line; set by applyQuality.
     */
    private String qualityLabel = "Auto";

    /**
     * Y of the last ACTION_DOWN on playerBox, used to measure the upward swipe.
     */
    private float downY = 0f;
    /**
     * Incremented by each loadVideos call, and callbacks carrying an older value are dropped.
     * Example: the first load takes value 1 and a pull-to-refresh takes 2 before the first reply
     * arrives, so the reply tagged 1 returns without touching the list.
     */
    private long scanGeneration = 0;
    /**
     * Set once the empty-first-load auto refresh has been scheduled, so it happens at most once
     * until a load returns videos again.
     */
    private boolean autoRefreshAfterEmptyTried = false;
    /**
     * Cleared by playAt and set by the dialog's Try in App button. handlePlayerError reads it to
     * show a plain message instead of reopening the codec dialog for the same video.
     */
    private boolean triedCurrentUnsupportedInApp = false;

    /**
     * Hides only the OSD text; the control buttons are put back in view rather than hidden.
     */
    private final Runnable hideControlsRunnable = () -> {
        if (tvOsd != null) tvOsd.setVisibility(View.GONE);
        keepOverlayButtonsVisible();
    };

    /**
     * Re-posts itself every 900 ms while isFullscreen is true, hiding any system bars that have
     * come back. It ends on its first run after isFullscreen turns false, and exitFullscreenLayout
     * also removes it.
     */
    private final Runnable reapplyImmersiveRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFullscreen) return;
            setImmersiveMode(true);
            keepOverlayButtonsVisible();
            handler.postDelayed(this, 900);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is shown; onDestroy clears the flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ftp_server);

        normalStatusBarColor = getWindow().getStatusBarColor();
        normalNavigationBarColor = getWindow().getNavigationBarColor();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setupDrawer(R.id.nav_ftp_server);

        // bindViews must run first, since the setup methods and loadVideos dereference the bound
        // views.
        bindViews();
        setupPlayer();
        setupList();
        setupActions();

        // When the navigation bar reappears during fullscreen (its HIDE_NAVIGATION bit is clear),
        // immersive mode is reapplied 180 ms later, after isFullscreen is checked again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if (isFullscreen && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                handler.postDelayed(() -> { if (isFullscreen) setImmersiveMode(true); }, 180);
            }
        });

        // Sizes the player box to 16:9 once it has been laid out.
        setNormalPlayerHeight();
        loadVideos();
    }

    /**
     * swipe, bottomNavigation and playerControls are null-checked where they are used. tvFtpEmpty,
     * tvNowPlaying, tvNowSub, btnFullscreen and playerBox are dereferenced directly, so those ids
     * must exist in the layout.
     */
    private void bindViews() {
        ftpRoot = findViewById(R.id.ftpRoot);
        playerBox = findViewById(R.id.playerBox);
        playerView = findViewById(R.id.playerView);
        topHeader = findViewById(R.id.ftpTopHeader);
        ftpInfoPanel = findViewById(R.id.ftpInfoPanel);
        ftpContent = findViewById(R.id.ftpContent);
        playerControls = findViewById(R.id.playerControls);
        tvOsd = findViewById(R.id.tvOsd);
        tvNowPlaying = findViewById(R.id.tvNowPlaying);
        tvNowSub = findViewById(R.id.tvNowSub);
        tvFtpEmpty = findViewById(R.id.tvFtpEmpty);
        tvPlayerError = findViewById(R.id.tvPlayerError);
        btnFullscreen = findViewById(R.id.btnFullscreen);
        btnVideoSettings = findViewById(R.id.btnVideoSettings);
        etFtpSearch = findViewById(R.id.etFtpSearch);
        rvVideos = findViewById(R.id.rvVideos);
        swipe = findViewById(R.id.swipeFtpServer);
        bottomNavigation = findViewById(R.id.bottomNavigation);
    }

    /**
     * Builds the player through the helper and sends its errors to handlePlayerError. The
     * PlayerView controller shows on its own and hides after 5 seconds.
     */
    private void setupPlayer() {
        playerHelper = new FtpVideoPlayerHelper(this);
        player = playerHelper.buildPlayer();

        playerView.setPlayer(player);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerShowTimeoutMs(5000);
        playerView.setResizeMode(resizeMode);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                handlePlayerError(error);
            }
        });
    }

    private void setupList() {
        // The adapter reports a tapped position, which playAt treats as an index into videos.
        adapter = new LiveTvAdapter(this::playAt);
        rvVideos.setLayoutManager(new LinearLayoutManager(this));
        rvVideos.setAdapter(adapter);


        if (swipe != null) {
            // Pull-to-refresh asks the server to rebuild its cache instead of reading it.
            swipe.setOnRefreshListener(() -> loadVideos(true));
        }

        if (etFtpSearch != null) {
            etFtpSearch.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke re-filters the list, which also clears the current
                    // selection.
                    filterVideos(s == null ? "" : s.toString());
                }
                @Override public void afterTextChanged(android.text.Editable s) {}
            });
        }
    }

    private void setupActions() {
        // A tap on the player shows the OSD and buttons and restarts the 3.5 s hide timer.
        playerBox.setOnClickListener(v -> showOverlays());

        playerBox.setOnTouchListener((v, event) -> {
            // ACTION_DOWN is not consumed, so the tap listener still fires for plain taps.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downY = event.getY();
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                float dy = event.getY() - downY;
                // dy is in pixels and is negative for an upward swipe. A finger moving from y=400
                // to y=300 gives -100, which passes the -55 threshold and enters fullscreen; the
                // UP event is then consumed, so no click follows.
                if (dy < -55) {
                    enterFullscreen();
                    return true;
                }
            }
            return false;
        });

        btnFullscreen.setText("FULL");
        keepOverlayButtonsVisible();

        // One button toggles both ways, and its label reads FULL or EXIT to match.
        btnFullscreen.setOnClickListener(v -> {
            if (isFullscreen) exitFullscreen();
            else enterFullscreen();
        });

        btnVideoSettings.setOnClickListener(v -> showSettingsDialog());
    }

    /**
     * Returns a builder with browser-style User-Agent, Accept and Accept-Language headers; callers
     * add the method and build it.
     */
    private okhttp3.Request.Builder browserRequest(String url) {
        return new okhttp3.Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/148 Mobile Safari/537.36")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.9,bn;q=0.8");
    }

    private void loadVideos() {
        loadVideos(false);
    }

    /**
     * Requests the video list from ClientApi. ftp_videos.php reads the server's cache, and
     * refresh_ftp_videos.php?force=1 asks for a rebuild first. The reply is handled on the UI
     * thread with three outcomes: a non-empty list is applied, an empty or failed first plain load
     * schedules one forced reload after 350 ms, and anything else clears the lists and shows the
     * empty message.
     */
    private void loadVideos(boolean forceRefresh) {
        // Loads the cached video list from the API only; no direct scanning here.
        final long generation = ++scanGeneration;
        // Turns the spinner on only when it is not already spinning, as it is after a
        // pull-to-refresh.
        if (swipe != null && !swipe.isRefreshing()) swipe.setRefreshing(true);

        tvFtpEmpty.setVisibility(View.VISIBLE);
        tvFtpEmpty.setText(forceRefresh ? "Refreshing FTP video cache..." : "Loading FTP videos instantly...");
        tvNowPlaying.setText("FTP Server Movies");
        tvNowSub.setText(forceRefresh ? "Updating server cache" : "Loading cached video list from API");

        String endpoint = forceRefresh ? "refresh_ftp_videos.php?force=1" : "ftp_videos.php";
        // A null session sends an empty token.
        ClientApi.get(endpoint, session == null ? "" : session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            // Drops replies from superseded loads; see scanGeneration.
            if (generation != scanGeneration) return;

            // A successful reply with no usable entries falls through to the empty-cache handling
            // below, the same as a failure.
            if (ok) {
                List<LiveTvChannel> fromApi = parseApiVideos(json);
                if (!fromApi.isEmpty()) {
                    // Re-arms the one-time auto refresh for a later empty load.
                    autoRefreshAfterEmptyTried = false;
                    // No crawl errors apply here, so an empty error list is passed.
                    applyVideos(fromApi, new ArrayList<>());
                    String scanMode = json.optString("scan_mode", "cache");
                    String updatedAt = json.optString("updated_at", "");
                    if (forceRefresh) Toast.makeText(this, "FTP video cache refreshed", Toast.LENGTH_SHORT).show();
                    // Example: 42 entries, with updated_at present and scan_mode absent, gives '42
                    // videos loaded instantly • Updated: <value> • cache'.
                    tvNowSub.setText(fromApi.size() + " videos loaded instantly" + (!updatedAt.isEmpty() ? " • Updated: " + updatedAt : "") + " • " + scanMode);
                    return;
                }
            }

            // If the first load finds no cache/data, auto-refresh once.
            if (!forceRefresh && !autoRefreshAfterEmptyTried) {
                // Set before scheduling, so a later empty plain load skips this branch. The forced
                // reload never enters it, because forceRefresh is true.
                autoRefreshAfterEmptyTried = true;
                if (swipe != null) swipe.setRefreshing(true);
                tvFtpEmpty.setVisibility(View.VISIBLE);
                tvFtpEmpty.setText("FTP cache empty. Auto refreshing now...");
                tvNowPlaying.setText("FTP Server Movies");
                tvNowSub.setText("Auto refreshing FTP cache • Please wait");
                // The delayed reload takes a new generation, so any reply still in flight from the
                // earlier request is dropped.
                handler.postDelayed(() -> loadVideos(true), 350);
                return;
            }

            // Final empty state: both lists and the selection are cleared, so the adapter shows
            // nothing.
            if (swipe != null) swipe.setRefreshing(false);
            allVideos.clear();
            videos.clear();
            adapter.setChannels(videos);
            adapter.setSelectedIndex(-1);
            currentIndex = -1;
            tvFtpEmpty.setVisibility(View.VISIBLE);
            tvFtpEmpty.setText("FTP cache is still empty. Cron is building cache; try again after a moment.");
            tvNowPlaying.setText("FTP Server Movies");
            tvNowSub.setText("Cache only mode • No direct app scanning");
            Toast.makeText(this, forceRefresh ? "FTP cache refresh finished but no video found yet." : "FTP cache is empty.", Toast.LENGTH_LONG).show();
        }));
    }

    /**
     * Turns the API JSON into channels. Entries come from 'videos' or, failing that, 'data'. Each
     * needs a url (or stream_url) that passes isVideoUrl, and the first entry for each normalized
     * url wins: '/a/Film.MP4?t=1' and '/a/film.mp4' share one key, so only the first is kept. Null
     * JSON or a missing array gives an empty list.
     */
    private List<LiveTvChannel> parseApiVideos(JSONObject json) {
        List<LiveTvChannel> list = new ArrayList<>();
        if (json == null) return list;
        JSONArray arr = json.optJSONArray("videos");
        if (arr == null) arr = json.optJSONArray("data");
        if (arr == null) return list;

        Set<String> seen = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Array items that are not objects are skipped.
            if (o == null) continue;
            String url = o.optString("url", o.optString("stream_url", "")).trim();
            if (url.isEmpty() || !isVideoUrl(url)) continue;
            String key = normalizeForSet(url);
            if (!seen.add(key)) continue;

            LiveTvChannel video = new LiveTvChannel();
            // Provisional id from insertion order; the loop after sorting overwrites id and
            // channelId.
            video.id = list.size() + 1;
            video.channelId = o.optString("channel_id", "ftp_video_" + video.id);
            // The title falls back to name, then to the decoded file name. A title that is blank
            // after trimming also falls back to the file name.
            video.name = o.optString("title", o.optString("name", displayNameFromUrl(url))).trim();
            if (video.name.isEmpty()) video.name = displayNameFromUrl(url);
            video.categoryName = o.optString("server", o.optString("category_name", "FTP Server"));
            // The format label is upper-cased, so 'mkv' from the API and 'MKV' from extensionLabel
            // look the same.
            video.sourceType = o.optString("format", o.optString("source_type", extensionLabel(url))).toUpperCase(Locale.US);
            video.player = "FTP";
            video.streamUrl = url;
            video.logo = o.optString("logo", "");
            // sort_order from the API is kept as given, or defaults to the position before
            // sorting; it is not renumbered after sorting.
            video.sortOrder = o.optInt("sort_order", list.size() + 1);
            list.add(video);
        }

        // Case-insensitive alphabetical order by name. Null or blank names sort as empty strings,
        // which puts them first.
        Collections.sort(list, (a, b) -> safe(a.name, "").compareToIgnoreCase(safe(b.name, "")));
        // Renumbers 1..n in sorted order, replacing any channel_id sent by the API.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).id = i + 1;
            list.get(i).channelId = "ftp_video_" + (i + 1);
        }
        return list;
    }

    /**
     * Crawls every root in FTP_ROOTS on the scanner thread. The seen-video and visited-directory
     * sets are shared across roots, so a file reachable from both is listed once. A root whose
     * crawl throws adds its label to errors, which applyVideos uses to choose its empty message.
     * The results are then sorted and renumbered like the API list and posted to the UI thread,
     * where a newer generation discards them.
     */
    private void loadVideosByDirectScan(long generation) {
        scannerExecutor.execute(() -> {
            List<LiveTvChannel> found = new ArrayList<>();
            Set<String> seenVideos = new HashSet<>();
            Set<String> visitedDirs = new HashSet<>();
            List<String> errors = new ArrayList<>();

            for (String rootUrl : FTP_ROOTS) {
                String cleanRoot = ensureSlash(rootUrl);
                // Label taken from the root's last path segment and used as the category of every
                // video found under it.
                String serverName = serverLabel(cleanRoot);
                try {
                    scanDirectory(cleanRoot, cleanRoot, serverName, 0, found, seenVideos, visitedDirs);
                } catch (Exception e) {
                    // Only exceptions escaping the root's own fetch land here. Failures in
                    // subfolders are swallowed inside scanDirectory, and a non-2xx response simply
                    // returns.
                    errors.add(serverName);
                }
            }

            Collections.sort(found, (a, b) -> safe(a.name, "").compareToIgnoreCase(safe(b.name, "")));
            for (int i = 0; i < found.size(); i++) {
                found.get(i).id = i + 1;
                found.get(i).channelId = "ftp_video_" + (i + 1);
            }

            runOnUiThread(() -> {
                if (generation != scanGeneration) return;
                applyVideos(found, errors);
                if (!found.isEmpty()) {
                    tvNowSub.setText(found.size() + " videos found by direct scan • Upload PHP API files for instant loading");
                }
            });
        });
    }

    /**
     * Fetches one listing page, pulls every quoted href out of its anchor tags, recurses into
     * links that end in '/', and collects links that pass isVideoUrl. Each directory is fetched
     * once per crawl, keyed by normalizeForSet. Links are followed only when isInsideRoot confirms
     * they stay on the root's host and under its path. Recursion is synchronous, so the call
     * returns after the whole subtree has been read.
     */
    private void scanDirectory(String rootUrl,
                               String directoryUrl,
                               String serverName,
                               int depth,
                               List<LiveTvChannel> found,
                               Set<String> seenVideos,
                               Set<String> visitedDirs) throws IOException {

        if (depth > MAX_SCAN_DEPTH) return;

        String cleanDir = ensureSlash(cleanUrl(directoryUrl));
        String visitKey = normalizeForSet(cleanDir);
        // add returns false for a directory that was already fetched, which stops loops through
        // links that point back up or sideways.
        if (!visitedDirs.add(visitKey)) return;

        okhttp3.Request request = browserRequest(cleanDir)
                .get()
                .build();

        // try-with-resources closes the response and its body, even on an early return.
        try (Response response = http.newCall(request).execute()) {
            // Error statuses and empty bodies end this directory quietly; they are not reported as
            // errors.
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }

            String html = response.body().string();
            if (html == null || html.trim().isEmpty()) return;

            // Group 1 captures the opening quote and \1 requires the same quote to close it, so
            // href="a'b.mkv" yields a'b.mkv. The lazy .*? stops at the first matching quote, and
            // DOTALL lets a tag span lines.
            Pattern hrefPattern = Pattern.compile("<a\\s+[^>]*href\\s*=\\s*([\"'])(.*?)\\1",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = hrefPattern.matcher(html);

            while (matcher.find()) {
                // Entities such as &amp; in the attribute are decoded before the link is judged.
                String href = htmlUnescape(matcher.group(2));
                if (shouldSkipHref(href)) continue;

                // Resolved against the current directory, so a relative 'Sub/' under a directory
                // ending '/r/' becomes '.../r/Sub/'.
                String absolute = makeAbsoluteUrl(cleanDir, href);
                if (absolute.isEmpty()) continue;

                absolute = cleanUrl(absolute);
                // Drops links to other hosts or outside the root's path, which keeps the crawl
                // inside its root.
                if (!isInsideRoot(rootUrl, absolute)) continue;

                // Only a trailing slash marks a directory. A folder link without one is treated as
                // a file and kept only if it ends in a video extension.
                boolean looksDir = href.endsWith("/") || absolute.endsWith("/");
                if (looksDir) {
                    // Parent links are skipped here. visitedDirs would also stop them, but only
                    // after the link had been resolved.
                    if (isParentLink(href)) continue;
                    try {
                        // A subfolder's IOException is ignored so that one unreadable folder does
                        // not end the scan of its siblings.
                        scanDirectory(rootUrl, absolute, serverName, depth + 1, found, seenVideos, visitedDirs);
                    } catch (IOException ignored) {
                    }
                } else if (isVideoUrl(absolute)) {
                    String key = normalizeForSet(absolute);
                    // Uses the same normalized key as parseApiVideos, so case and query variants
                    // of one file count once across the whole crawl.
                    if (!seenVideos.add(key)) continue;

                    LiveTvChannel video = new LiveTvChannel();
                    video.name = displayNameFromUrl(absolute);
                    video.categoryName = serverName;
                    video.sourceType = extensionLabel(absolute);
                    video.player = "FTP";
                    video.streamUrl = absolute;
                    video.logo = "";
                    // Provisional order; loadVideosByDirectScan renumbers after sorting.
                    video.sortOrder = found.size() + 1;
                    found.add(video);
                }
            }
        }
    }

    /**
     * Replaces allVideos with list (null counts as empty) and rebuilds the visible list. With no
     * videos it shows an empty state whose text blames network reachability only when errors is
     * non-empty. Otherwise it reapplies the current search text, so a query typed before the load
     * still filters the new list.
     */
    private void applyVideos(List<LiveTvChannel> list, List<String> errors) {
        if (swipe != null) swipe.setRefreshing(false);

        allVideos.clear();
        if (list != null) allVideos.addAll(list);

        // Old selection indexes mean nothing for the new list.
        currentIndex = -1;
        adapter.setSelectedIndex(-1);

        if (allVideos.isEmpty()) {
            videos.clear();
            adapter.setChannels(videos);
            tvFtpEmpty.setVisibility(View.VISIBLE);
            if (errors != null && !errors.isEmpty()) {
                tvFtpEmpty.setText("No video found. FTP servers may be unavailable from this Wi-Fi network.");
            } else {
                tvFtpEmpty.setText("No video file found on FTP server.");
            }
            tvNowPlaying.setText("FTP Server");
            tvNowSub.setText("No video available");
            Toast.makeText(this, "No FTP video found.", Toast.LENGTH_SHORT).show();
            return;
        }

        filterVideos(etFtpSearch == null ? "" : etFtpSearch.getText().toString());
        tvNowPlaying.setText("FTP Server Movies");
        tvNowSub.setText(allVideos.size() + " videos found • Tap any video to play");
    }

    /**
     * Rebuilds videos from allVideos using a case-insensitive substring match on name, category or
     * source type. Example: the query ' MKV ' trims to 'mkv' and keeps every entry whose
     * sourceType is 'MKV', plus any whose name contains 'mkv'. An empty query keeps everything.
     */
    private void filterVideos(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        videos.clear();

        if (q.isEmpty()) {
            videos.addAll(allVideos);
        } else {
            for (LiveTvChannel c : allVideos) {
                String name = safe(c.name, "").toLowerCase(Locale.US);
                String cat = safe(c.categoryName, "").toLowerCase(Locale.US);
                String type = safe(c.sourceType, "").toLowerCase(Locale.US);
                if (name.contains(q) || cat.contains(q) || type.contains(q)) videos.add(c);
            }
        }

        // ids and channelIds follow positions in the filtered list. These are the same objects
        // held by allVideos, so their ids change with every filter.
        for (int i = 0; i < videos.size(); i++) {
            videos.get(i).id = i + 1;
            videos.get(i).channelId = "ftp_video_" + (i + 1);
        }

        // Selection is cleared on every filter, since positions shift.
        adapter.setChannels(videos);
        adapter.setSelectedIndex(-1);
        currentIndex = -1;

        // Three outcomes: nothing loaded, nothing matched, or some matches. Only the last hides
        // the empty label.
        if (allVideos.isEmpty()) {
            tvFtpEmpty.setVisibility(View.VISIBLE);
            tvFtpEmpty.setText("No video file found on FTP server.");
        } else if (videos.isEmpty()) {
            tvFtpEmpty.setVisibility(View.VISIBLE);
            tvFtpEmpty.setText("No video matched your search.");
            tvNowPlaying.setText("FTP Server Movies");
            tvNowSub.setText("0 of " + allVideos.size() + " videos matched");
        } else {
            tvFtpEmpty.setVisibility(View.GONE);
            tvNowPlaying.setText("FTP Server Movies");
            tvNowSub.setText(q.isEmpty()
                    ? allVideos.size() + " videos found • Tap any video to play"
                    : videos.size() + " of " + allVideos.size() + " videos matched");
        }
    }

    /**
     * Plays the entry at index in videos, wrapping at both ends. With 5 entries, -1 becomes 4 and
     * 5 becomes 0, which is how the dialog's Next button moves on from the last entry. Any index
     * past the end maps to 0. An empty list does nothing.
     */
    private void playAt(int index) {
        if (videos.isEmpty()) return;

        if (index < 0) index = videos.size() - 1;
        currentIndex = index >= videos.size() ? 0 : index;
        // A new selection gets a fresh chance at the codec dialog.
        triedCurrentUnsupportedInApp = false;

        LiveTvChannel c = videos.get(currentIndex);
        // The UI is updated before the codec check, so the title shows even when playback is held
        // back.
        selectVideoInUi(c);

        // Name-based guess; a hit shows the dialog instead of starting playback.
        if (isLikelyUnsupportedCodecVideo(c)) {
            showUnsupportedCodecDialog(c);
            return;
        }

        startPlayback(c);
    }

    /**
     * Relies on currentIndex already pointing at c. It highlights and scrolls to that row, clears
     * any earlier error, and fills the title, subtitle and OSD. Example subtitle for the third of
     * 10 entries: '3/10 • <category> • MKV • Quality: Auto'.
     */
    private void selectVideoInUi(LiveTvChannel c) {
        adapter.setSelectedIndex(currentIndex);
        rvVideos.scrollToPosition(currentIndex);

        tvPlayerError.setVisibility(View.GONE);
        tvNowPlaying.setText(c.name);
        tvNowSub.setText((currentIndex + 1) + "/" + videos.size() + " • " +
                safe(c.categoryName, "FTP") + " • " +
                safe(c.sourceType, "VIDEO") + " • Quality: " + qualityLabel);
        tvOsd.setText("FTP  •  " + (currentIndex + 1) + "/" + videos.size() + "  •  " + c.name);
        showOverlays();
    }

    /**
     * Hands the video to the helper. A synchronous exception shows its message, or 'Video source
     * error' when it has none. Errors raised later during playback arrive through the player
     * listener instead.
     */
    private void startPlayback(LiveTvChannel c) {
        try {
            playerHelper.playVideo(player, c);
        } catch (Exception e) {
            showError(e.getMessage() == null ? "Video source error" : e.getMessage());
        }
    }

    /**
     * Joins name, url and source type, lower-cases them, and looks for HEVC or 10-bit markers;
     * 'Show.S01.x265.mkv' matches 'x265'. This is a plain substring test, so any of these words
     * anywhere in the url also counts.
     */
    private boolean isLikelyUnsupportedCodecVideo(LiveTvChannel c) {
        String text = (safe(c.name, "") + " " + safe(c.streamUrl, "") + " " + safe(c.sourceType, "")).toLowerCase(Locale.US);
        return text.contains("x265") || text.contains("hevc") || text.contains("h.265") ||
                text.contains("h265") || text.contains("hvc1") || text.contains("10bit") ||
                text.contains("10 bit");
    }

    /**
     * Shows the codec message in the error label and offers three choices: open the url in another
     * app, start playback here anyway with triedCurrentUnsupportedInApp set, or move to the next
     * entry through playAt. Any exception while building or showing the dialog is ignored, which
     * leaves the error label as the only notice.
     */
    private void showUnsupportedCodecDialog(LiveTvChannel c) {
        String msg = "এই ভিডিওটি HEVC/H.265/x265 codec. আপনার ফোনে এই codec support না করলে app-এর native player-এ চলবে না।\n\nসমাধান: External player দিয়ে খুলুন, অথবা video server-এ H.264/MP4 copy রাখুন।";
        showError("এই ভিডিও HEVC/H.265/x265 codec. External player দিয়ে চালান বা H.264/MP4 version ব্যবহার করুন।");

        try {
            new AlertDialog.Builder(this)
                    .setTitle("Unsupported video codec")
                    .setMessage(msg)
                    .setPositiveButton("External Player", (dialog, which) -> openExternalPlayer(c))
                    .setNeutralButton("Try in App", (dialog, which) -> {
                        triedCurrentUnsupportedInApp = true;
                        startPlayback(c);
                    })
                    .setNegativeButton("Next", (dialog, which) -> playAt(currentIndex + 1))
                    .show();
        } catch (Exception ignored) {
        }
    }

    private void openExternalPlayer(LiveTvChannel c) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(c.streamUrl), "video/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(Intent.createChooser(intent, "Open video with"));
        } catch (Exception e) {
            Toast.makeText(this, "External video player পাওয়া যায়নি। VLC/MX Player install করে চেষ্টা করুন।", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Trims the value and appends one '/' if missing: 'a/b' becomes 'a/b/', 'a/b/' is unchanged,
     * and null gives ''.
     */
    private String ensureSlash(String url) {
        if (url == null) return "";
        String s = url.trim();
        return s.endsWith("/") ? s : s + "/";
    }

    /**
     * Escapes spaces, undoes an HTML-escaped ampersand and turns an encoded backslash into '/'.
     * Example: 'My Dir%5CA.mkv' becomes 'My%20Dir/A.mkv'. Null gives ''.
     */
    private String cleanUrl(String url) {
        if (url == null) return "";
        return url.trim().replace(" ", "%20").replace("&amp;", "&").replace("%5C", "/");
    }

    /**
     * Resolves href against base with java.net.URI: 'Sub/' under a base ending '/r/' gives
     * '.../r/Sub/', and '../' gives the parent of '/r/'. If base or href is not a valid URI
     * (URI.resolve throws IllegalArgumentException for a bad href), an http or https href is
     * returned unchanged and any other href is appended to the slash-terminated base without
     * resolving dots. A null or blank href gives ''.
     */
    private String makeAbsoluteUrl(String base, String href) {
        if (href == null || href.trim().isEmpty()) return "";
        String value = htmlUnescape(href.trim()).replace(" ", "%20");
        try {
            URI baseUri = new URI(cleanUrl(base));
            return baseUri.resolve(value).toString();
        } catch (Exception e) {
            try {
                if (value.startsWith("http://") || value.startsWith("https://")) return value;
                return ensureSlash(base) + value;
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * True when the target is on the root's host (compared case-insensitively) and its path starts
     * with the root's path plus '/'. Example: root path '/r/' accepts '/r/a/b.mkv' on the same
     * host but rejects '/rx/b.mkv' or any other host. If either url fails to parse, a plain string
     * prefix test is used instead.
     */
    private boolean isInsideRoot(String rootUrl, String targetUrl) {
        try {
            URI root = new URI(cleanUrl(rootUrl));
            URI target = new URI(cleanUrl(targetUrl));
            String rootHost = root.getHost() == null ? "" : root.getHost();
            String targetHost = target.getHost() == null ? "" : target.getHost();
            String rootPath = root.getPath() == null ? "/" : ensureSlash(root.getPath());
            String targetPath = target.getPath() == null ? "/" : target.getPath();
            return rootHost.equalsIgnoreCase(targetHost) && targetPath.startsWith(rootPath);
        } catch (Exception e) {
            return targetUrl != null && rootUrl != null && targetUrl.startsWith(rootUrl);
        }
    }

    /**
     * Filters out links that are neither files nor folders: empty, fragment-only, query-only,
     * mailto and javascript links, column-sort links containing '?c=' or '?sort=', and links to
     * the site root or the current folder. Matching ignores case, so '?C=N;O=D' is skipped.
     */
    private boolean shouldSkipHref(String href) {
        if (href == null) return true;
        String h = href.trim();
        if (h.isEmpty()) return true;
        String lower = h.toLowerCase(Locale.US);

        return lower.startsWith("#")
                || lower.startsWith("?")
                || lower.startsWith("mailto:")
                || lower.startsWith("javascript:")
                || lower.contains("?c=")
                || lower.contains("?sort=")
                || lower.equals("/")
                || lower.equals("./");
    }

    /**
     * Recognizes '../', '..' and any href containing 'parent directory' in any case.
     */
    private boolean isParentLink(String href) {
        if (href == null) return false;
        String h = href.trim();
        return h.equals("../") || h.equals("..") || h.toLowerCase(Locale.US).contains("parent directory");
    }

    /**
     * Extension check on the url with its query and fragment removed, ignoring case: 'a.MKV?x=1'
     * passes and 'a.mkv.txt' does not. The playlist and manifest extensions m3u8 and mpd count as
     * video too.
     */
    private boolean isVideoUrl(String url) {
        String lower = stripQuery(url).toLowerCase(Locale.US);
        return lower.endsWith(".mp4")
                || lower.endsWith(".mkv")
                || lower.endsWith(".avi")
                || lower.endsWith(".mov")
                || lower.endsWith(".webm")
                || lower.endsWith(".m4v")
                || lower.endsWith(".3gp")
                || lower.endsWith(".ts")
                || lower.endsWith(".m3u8")
                || lower.endsWith(".mpd");
    }

    /**
     * Upper-cased text after the last dot of the query-stripped url: 'film.mp4?x=1' gives 'MP4'.
     * No dot, or a trailing dot, gives 'VIDEO'.
     */
    private String extensionLabel(String url) {
        String clean = stripQuery(url);
        int dot = clean.lastIndexOf('.');
        if (dot >= 0 && dot < clean.length() - 1) {
            return clean.substring(dot + 1).toUpperCase(Locale.US);
        }
        return "VIDEO";
    }

    /**
     * Cuts at whichever of '?' or '#' comes first, so 'a.mp4#t?x' becomes 'a.mp4'. Null gives ''.
     */
    private String stripQuery(String url) {
        if (url == null) return "";
        int q = url.indexOf('?');
        int f = url.indexOf('#');
        int end = url.length();
        if (q >= 0) end = Math.min(end, q);
        if (f >= 0) end = Math.min(end, f);
        return url.substring(0, end);
    }

    /**
     * Takes the last path segment of the query-stripped url, percent-decodes it and turns
     * underscores into spaces. Example: '.../Part+2_Final%20Cut.mp4?x=1' becomes 'Part+2 Final
     * Cut.mp4'. An empty result, as for a url ending in '/', becomes 'FTP Video', and a decode
     * failure keeps the raw segment.
     */
    private String displayNameFromUrl(String url) {
        String clean = stripQuery(url);
        int slash = clean.lastIndexOf('/');
        String name = slash >= 0 ? clean.substring(slash + 1) : clean;
        try {
            // '+' is escaped first, since URLDecoder would turn a literal '+' into a space.
            name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }
        name = name.replace('_', ' ').trim();
        return name.isEmpty() ? "FTP Video" : name;
    }

    /**
     * Last path segment of the root without its trailing slash: '.../Movies-A/' gives 'Movies-A'.
     * Null or an empty segment gives 'FTP Server'.
     */
    private String serverLabel(String rootUrl) {
        String clean = rootUrl == null ? "" : rootUrl.trim();
        if (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        int slash = clean.lastIndexOf('/');
        String label = slash >= 0 ? clean.substring(slash + 1) : clean;
        return label.isEmpty() ? "FTP Server" : label;
    }

    /**
     * Dedupe key that is cleaned, query-stripped and lower-cased, so '/Dir/A B.MP4?x=1' and
     * '/dir/a%20b.mp4' share one key.
     */
    private String normalizeForSet(String url) {
        return stripQuery(cleanUrl(url)).toLowerCase(Locale.US);
    }

    /**
     * Decodes only the entities listed below; others, such as &nbsp;, pass through unchanged. Null
     * gives ''.
     */
    private String htmlUnescape(String text) {
        if (text == null) return "";
        // "&amp;" is replaced first. If it came later, "&amp;lt;" would wrongly decode twice into
        // "<".
        return text
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&#x27;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    /**
     * Shows the buttons and OSD, then restarts the hide timer. Removing the pending runnable first
     * means repeated calls keep the OSD up for 3.5 s after the latest call, not the first.
     */
    private void showOverlays() {
        keepOverlayButtonsVisible();
        if (tvOsd != null) tvOsd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 3500);
    }

    /**
     * Forces the control row and both buttons visible and raises the row above the player view. A
     * visible error label is raised too, so it stays on top.
     */
    private void keepOverlayButtonsVisible() {
        if (playerControls != null) {
            playerControls.setVisibility(View.VISIBLE);
            playerControls.bringToFront();
        }
        if (btnVideoSettings != null) btnVideoSettings.setVisibility(View.VISIBLE);
        if (btnFullscreen != null) btnFullscreen.setVisibility(View.VISIBLE);
        if (tvPlayerError != null && tvPlayerError.getVisibility() == View.VISIBLE) tvPlayerError.bringToFront();
    }

    /**
     * Sends codec-looking failures to the codec dialog once per selection. If the user already
     * chose Try in App, or there is no valid current entry, a plain message is shown instead. Any
     * other failure shows a generic playback message.
     */
    private void handlePlayerError(PlaybackException error) {
        // Uses the message, or toString when there is none, as the text to classify.
        String raw = error == null ? "" : (error.getMessage() == null ? error.toString() : error.getMessage());
        if (isUnsupportedCodecError(raw)) {
            if (triedCurrentUnsupportedInApp) {
                showError("এই ভিডিও codec আপনার ফোনে support করে না (HEVC/H.265/x265). External player দিয়ে চালান বা H.264/MP4 version ব্যবহার করুন।");
            } else {
                LiveTvChannel c = currentIndex >= 0 && currentIndex < videos.size() ? videos.get(currentIndex) : null;
                if (c != null) showUnsupportedCodecDialog(c);
                else showError("এই ভিডিও codec আপনার ফোনে support করে না (HEVC/H.265). অন্য MP4/H.264 video চালান।");
            }
            return;
        }

        showError("Video play করা যাচ্ছে না। File/codec/server response check করুন।");
    }

    /**
     * Substring test on the lower-cased message. Besides HEVC names it matches generic
     * decoder-init and MediaCodec renderer text, so those failures also take the codec path.
     */
    private boolean isUnsupportedCodecError(String message) {
        String lower = message == null ? "" : message.toLowerCase(Locale.US);
        return lower.contains("no_exceeds_capabilities")
                || lower.contains("video/hevc")
                || lower.contains("hvc1")
                || lower.contains("hevc")
                || lower.contains("decoder init failed")
                || lower.contains("mediacodecvideorenderer");
    }

    /**
     * Null or blank text becomes 'Video source error'. Overlays are shown so the buttons stay
     * reachable alongside the message.
     */
    private void showError(String message) {
        tvPlayerError.setText(message == null || message.trim().isEmpty() ? "Video source error" : message);
        tvPlayerError.setVisibility(View.VISIBLE);
        showOverlays();
    }

    /**
     * Rows 0 to 4 set a height cap through applyQuality, and rows 5 to 7 set the resize mode; the
     * order of items must match the which checks below.
     */
    private void showSettingsDialog() {
        String[] items = new String[]{
                "Resolution: Auto",
                "Resolution: 1080p",
                "Resolution: 720p",
                "Resolution: 480p",
                "Resolution: 360p",
                "Video Size: Fit",
                "Video Size: Fill",
                "Video Size: Zoom"
        };

        new AlertDialog.Builder(this)
                .setTitle("Video Settings")
                .setItems(items, (dialog, which) -> {
                    if (which == 0) applyQuality("Auto", null);
                    else if (which == 1) applyQuality("1080p", 1080);
                    else if (which == 2) applyQuality("720p", 720);
                    else if (which == 3) applyQuality("480p", 480);
                    else if (which == 4) applyQuality("360p", 360);
                    else if (which == 5) applyResize(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    else if (which == 6) applyResize(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    else if (which == 7) applyResize(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                })
                .show();
    }

    /**
     * Caps the height of the video tracks the player may select while leaving width open. Auto
     * removes the cap by using Integer.MAX_VALUE for both; '720p' sets the max size to (MAX_VALUE,
     * 720). The subtitle is refreshed only when a valid entry is selected.
     */
    private void applyQuality(String label, Integer height) {
        qualityLabel = label;
        TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
        if (height == null) b.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        else b.setMaxVideoSize(Integer.MAX_VALUE, height);
        player.setTrackSelectionParameters(b.build());

        if (currentIndex >= 0 && currentIndex < videos.size()) {
            LiveTvChannel c = videos.get(currentIndex);
            tvNowSub.setText((currentIndex + 1) + "/" + videos.size() + " • " +
                    safe(c.categoryName, "FTP") + " • " +
                    safe(c.sourceType, "VIDEO") + " • Quality: " + qualityLabel);
        }
        showOverlays();
    }

    /**
     * Stores the mode and applies it to the view at once.
     */
    private void applyResize(int mode) {
        resizeMode = mode;
        playerView.setResizeMode(resizeMode);
        showOverlays();
    }

    /**
     * Button and swipe path: requests landscape, then switches the layout.
     */
    private void enterFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        enterFullscreenLayout();
    }

    /**
     * Rotation path: the device is already landscape, so only the layout changes.
     */
    private void enterFullscreenFromSensor() {
        enterFullscreenLayout();
    }

    /**
     * Returns at once if already fullscreen, so the button, swipe and rotation paths can all call
     * it. It saves the resize mode, starts the repeating immersive task, hides the header, info
     * panel, list, bottom navigation and refresh container, locks the drawer closed, paints the
     * window black and stretches the player to fill the screen. Passes at 80, 250 and 900 ms
     * repeat the sizing after the window settles, and each does nothing if fullscreen was left in
     * the meantime.
     */
    private void enterFullscreenLayout() {
        if (isFullscreen) {
            return;
        }

        isFullscreen = true;
        beforeFullscreenResizeMode = resizeMode;

        setImmersiveMode(true);
        // Removing first avoids running two copies of the 900 ms loop.
        handler.removeCallbacks(reapplyImmersiveRunnable);
        handler.post(reapplyImmersiveRunnable);

        topHeader.setVisibility(View.GONE);
        ftpInfoPanel.setVisibility(View.GONE);
        rvVideos.setVisibility(View.GONE);

        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(View.GONE);
        }

        if (swipe != null) {
            swipe.setVisibility(View.GONE);
        }

        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        prepareFullscreenBlackCanvas();

        playerBox.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        playerBox.setPadding(0, 0, 0, 0);

        playerView.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        btnFullscreen.setText("EXIT");
        showOverlays();
        keepOverlayButtonsVisible();
        playerBox.postDelayed(this::forceFullscreenLayoutPass, 80);
        playerBox.postDelayed(this::forceFullscreenLayoutPass, 250);
        playerBox.postDelayed(this::forceFullscreenLayoutPass, 900);
    }

    /**
     * Releases the orientation lock so the sensor decides again, then restores the layout.
     */
    private void exitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        exitFullscreenLayout();
    }

    /**
     * Rotation path: leaves the requested orientation as it is.
     */
    private void exitFullscreenFromSensor() {
        exitFullscreenLayout();
    }

    /**
     * Does nothing unless fullscreen. It clears the flag first, so pending fullscreen passes and
     * the immersive loop stop. It then removes the loop, restores system bars and colors, shows
     * the page views again, unlocks the drawer and restores the saved resize mode. The normal
     * layout is applied now and again after 120, 350 and 900 ms; each delayed call skips itself if
     * fullscreen was re-entered.
     */
    private void exitFullscreenLayout() {
        if (!isFullscreen) return;

        isFullscreen = false;

        handler.removeCallbacks(reapplyImmersiveRunnable);
        setImmersiveMode(false);
        restoreNormalCanvas();

        topHeader.setVisibility(View.VISIBLE);
        ftpInfoPanel.setVisibility(View.VISIBLE);
        rvVideos.setVisibility(View.VISIBLE);

        if (swipe != null) {
            swipe.setVisibility(View.VISIBLE);
        }

        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(View.VISIBLE);
        }

        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        playerView.setResizeMode(beforeFullscreenResizeMode);
        restoreNormalLayoutAfterFullscreen();

        btnFullscreen.setText("FULL");
        keepOverlayButtonsVisible();
        showOverlays();

        if (playerControls != null) playerControls.setVisibility(View.VISIBLE);


        handler.postDelayed(this::restoreNormalLayoutAfterFullscreen, 120);
        handler.postDelayed(this::restoreNormalLayoutAfterFullscreen, 350);
        handler.postDelayed(this::restoreNormalLayoutAfterFullscreen, 900);
    }

    /**
     * Puts the normal page back: shows the hidden views, gives bottom navigation a 70 dp height
     * with 3 dp top and 5 dp bottom padding, clears the root padding and resizes the player to
     * 16:9. Returns at once while fullscreen, so a stale delayed call cannot undo a newer
     * fullscreen entry.
     */
    private void restoreNormalLayoutAfterFullscreen() {
        if (isFullscreen) return;

        if (topHeader != null) {
            topHeader.setVisibility(View.VISIBLE);
        }

        if (ftpInfoPanel != null) {
            ftpInfoPanel.setVisibility(View.VISIBLE);
        }

        if (rvVideos != null) {
            rvVideos.setVisibility(View.VISIBLE);
        }

        if (swipe != null) {
            swipe.setVisibility(View.VISIBLE);
        }

        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(View.VISIBLE);
            bottomNavigation.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(70)));
            bottomNavigation.setPadding(0, dpToPx(3), 0, dpToPx(5));
            bottomNavigation.requestLayout();
        }

        if (ftpRoot != null) {
            ftpRoot.setPadding(0, 0, 0, 0);
            ftpRoot.requestLayout();
        }

        if (ftpContent != null) {
            ftpContent.requestLayout();
        }

        setNormalPlayerHeight();
        playerBox.requestLayout();
        playerView.requestLayout();
    }

    /**
     * Multiplies dp by screen density and rounds: 70 dp at density 2.75 is 192.5, which rounds to
     * 193 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Posted so that playerBox has been measured; before layout its width is 0 and the screen
     * width is used instead. Height is width * 9/16, truncated, so 1080 px wide gives 607. Skipped
     * if fullscreen began before the post ran.
     */
    private void setNormalPlayerHeight() {
        playerBox.post(() -> {
            if (isFullscreen) return;
            int width = playerBox.getWidth();
            if (width <= 0) width = getResources().getDisplayMetrics().widthPixels;
            int height = (int) (width * 9f / 16f);
            playerBox.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, height));
        });
    }

    /**
     * Paints the window, bars and containers black and removes their padding and system-window
     * fitting, so no inset strip shows around the video. On API 28 and up the window may also draw
     * into display cutouts on the short edges.
     */
    private void prepareFullscreenBlackCanvas() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }

        DrawerLayout drawer = findViewById(R.id.drawerLayout);

        clearInsetsAndMakeBlack(drawer);
        clearInsetsAndMakeBlack(ftpRoot);
        clearInsetsAndMakeBlack(ftpContent);
        clearInsetsAndMakeBlack(playerBox);

        if (playerView != null) {
            playerView.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Null-safe; a null view is left alone.
     */
    private void clearInsetsAndMakeBlack(View view) {
        if (view == null) return;
        view.setFitsSystemWindows(false);
        view.setPadding(0, 0, 0, 0);
        view.setBackgroundColor(Color.BLACK);
    }

    /**
     * Repeats the full black, immersive, match-parent setup; it runs after delays and after
     * rotation. playerBox keeps its existing LayoutParams object with width and height changed,
     * while playerView gets new FrameLayout params.
     */
    private void forceFullscreenLayoutPass() {
        if (!isFullscreen) return;

        prepareFullscreenBlackCanvas();
        setImmersiveMode(true);

        if (playerBox != null) {
            ViewGroup.LayoutParams lp = playerBox.getLayoutParams();
            lp.width = MATCH_PARENT;
            lp.height = MATCH_PARENT;
            playerBox.setLayoutParams(lp);
            playerBox.requestLayout();
        }

        if (playerView != null) {
            playerView.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            playerView.requestLayout();
        }

        keepOverlayButtonsVisible();
    }

    /**
     * Undoes the window state set by prepareFullscreenBlackCanvas and setImmersiveMode. It clears
     * the fullscreen window flags, resets the cutout mode on API 28+, shows the bars and lets the
     * decor fit them on API 30+, and recolors bars and containers from the primary_dark and bg
     * color resources. The player area stays black.
     */
    private void restoreNormalCanvas() {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(attrs);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
            android.view.WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.show(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
            }
        }

        int headerColor = ContextCompat.getColor(this, R.color.primary_dark);
        int pageColor = ContextCompat.getColor(this, R.color.bg);

        getWindow().setStatusBarColor(headerColor);
        getWindow().setNavigationBarColor(pageColor);
        getWindow().setBackgroundDrawable(new ColorDrawable(headerColor));

        // Resets all legacy system-UI flags, keeping only a light navigation bar on API 26+.
        int systemUi = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            systemUi |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(systemUi);

        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        if (drawer != null) {
            // Insets go back to the drawer, while ftpRoot and ftpContent are set not to fit them.
            drawer.setFitsSystemWindows(true);
            drawer.setBackgroundColor(headerColor);
            drawer.setPadding(0, 0, 0, 0);
        }

        if (ftpRoot != null) {
            ftpRoot.setFitsSystemWindows(false);
            ftpRoot.setPadding(0, 0, 0, 0);
            ftpRoot.setBackgroundColor(pageColor);
        }

        if (ftpContent != null) {
            ftpContent.setFitsSystemWindows(false);
            ftpContent.setPadding(0, 0, 0, 0);
            ftpContent.setBackgroundColor(pageColor);
        }

        if (topHeader != null) {
            topHeader.setPadding(topHeader.getPaddingLeft(), 0, topHeader.getPaddingRight(), 0);
            topHeader.requestLayout();
        }

        if (playerBox != null) {
            playerBox.setBackgroundColor(Color.BLACK);
        }

        if (playerView != null) {
            playerView.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Hides or shows the system bars by two routes at once: window flags plus legacy system-UI
     * visibility flags, and, on API 30+, the WindowInsetsController. While enabled, the drawer and
     * ftpRoot stop fitting system windows so content can extend into the bar area, and bars swiped
     * back in show only transiently. Disabling mirrors these steps and sets the bar colors from
     * the color resources.
     */
    private void setImmersiveMode(boolean enable) {
        View decor = getWindow().getDecorView();
        DrawerLayout drawer = findViewById(R.id.drawerLayout);

        if (drawer != null) {
            drawer.setFitsSystemWindows(!enable);
        }

        if (ftpRoot != null) {
            ftpRoot.setFitsSystemWindows(!enable);
        }

        if (enable) {
            decor.requestFocus();

            getWindow().setStatusBarColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);

            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
                android.view.WindowInsetsController controller = decor.getWindowInsetsController();
                if (controller != null) {
                    controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }

            // IMMERSIVE_STICKY together with the LAYOUT_* flags keeps the layout stable while bars
            // come and go, on versions that use these flags.
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(true);
                android.view.WindowInsetsController controller = decor.getWindowInsetsController();
                if (controller != null) {
                    controller.show(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                }
            }

            int normalFlags = 0;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                normalFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(normalFlags);

            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bg));
        }
    }

    /**
     * Back first leaves fullscreen; a second press does the normal back action.
     */
    @Override
    public void onBackPressed() {
        if (isFullscreen) {
            exitFullscreen();
            return;
        }
        super.onBackPressed();
    }

    /**
     * When focus returns while fullscreen, for example after the settings or codec dialog closes,
     * immersive mode is reapplied.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isFullscreen) {
            setImmersiveMode(true);
            keepOverlayButtonsVisible();
        }
    }

    /**
     * Rotation drives fullscreen: landscape enters it, with extra layout passes at 120 and 500 ms,
     * and portrait leaves it. Any other orientation value restores the normal layout, and only
     * when not fullscreen. This runs only for configuration changes the activity handles itself.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreenFromSensor();
            handler.postDelayed(this::forceFullscreenLayoutPass, 120);
            handler.postDelayed(this::forceFullscreenLayoutPass, 500);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullscreenFromSensor();
        } else if (!isFullscreen) {
            restoreNormalLayoutAfterFullscreen();
        }
    }

    /**
     * Pauses the player but keeps it; it is released in onDestroy.
     */
    @Override
    protected void onPause() {
        if (player != null) player.pause();
        super.onPause();
    }

    /**
     * Restores window state, clears keep-screen-on, removes every pending handler task (a null
     * token matches all), interrupts any crawl, and releases the player, nulling the field so that
     * later null checks skip it.
     */
    @Override
    protected void onDestroy() {
        setImmersiveMode(false);
        restoreNormalCanvas();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacksAndMessages(null);
        scannerExecutor.shutdownNow();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the trimmed value, or fallback when null or blank: safe("  ", "FTP") gives FTP, and
     * safe(" x ", "FTP") gives x.
     */
    private String safe(String v, String fallback) {
        return v == null || v.trim().isEmpty() ? fallback : v.trim();
    }
}
