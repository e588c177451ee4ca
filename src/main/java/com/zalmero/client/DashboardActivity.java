/*
 * Shows the signed-in customer's account summary and a live usage panel. onCreate binds the views,
 * asks for notification permission, syncs the push token and loads the account once.
 * Swipe-to-refresh reloads both panels. While the screen is resumed, a main-thread Handler polls
 * live stats every three seconds. Each successful poll passes its byte counters to
 * updateLiveSpeed, which keeps the previous sample in fields and turns the difference between
 * counters into bit rates.
 */
package com.zalmero.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

import org.json.JSONObject;

public class DashboardActivity extends BaseDrawerActivity {
    TextView tvWelcome, tvCid, tvExpire, tvRemaining, tvPackage, tvStatus, tvUsername, tvPhone, tvLastUpdate, tvRouter, tvAccountHealth;
    TextView tvDataDown, tvDataUpload, tvOnlineTime, tvConnectedRouterCard, tvSpeedDown, tvSpeedUpload;
    SwipeRefreshLayout swipe;
    private final Handler liveHandler = new Handler(Looper.getMainLooper());
    private Runnable liveRunnable;
    /**
     * True while a live_stats request is in flight. loadLiveStats drops new calls until the
     * callback clears it, so the timer and swipe refresh cannot overlap requests. Only the
     * callback clears it; stopping the timer does not.
     */
    private boolean liveBusy = false;
    /**
     * Counters and wall-clock time from the previous poll. The values -1 and 0 mean there is no
     * sample yet, so the next poll shows a dash instead of a speed.
     */
    private long lastDownloadBytes = -1;
    private long lastUploadBytes = -1;
    private long lastStatsTime = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        setupDrawer(R.id.nav_dashboard);
        NotificationHelper.requestPermissionIfNeeded(this);
        FcmTokenManager.sync(this);
        tvWelcome=findViewById(R.id.tvWelcome); tvCid=findViewById(R.id.tvCid); tvExpire=findViewById(R.id.tvExpire); tvRemaining=findViewById(R.id.tvRemaining); tvPackage=findViewById(R.id.tvPackage); tvStatus=findViewById(R.id.tvStatus); tvUsername=findViewById(R.id.tvUsername); tvPhone=findViewById(R.id.tvPhone); tvLastUpdate=findViewById(R.id.tvLastUpdate); tvRouter=findViewById(R.id.tvRouter); tvAccountHealth=findViewById(R.id.tvAccountHealth);
        tvDataDown=findViewById(R.id.tvDataDown); tvDataUpload=findViewById(R.id.tvDataUpload); tvOnlineTime=findViewById(R.id.tvOnlineTime); tvConnectedRouterCard=findViewById(R.id.tvConnectedRouterCard);
        tvSpeedDown=findViewById(R.id.tvSpeedDown); tvSpeedUpload=findViewById(R.id.tvSpeedUpload);
        // Clears the speed baseline first so the refreshed sample is not compared with one taken
        // before the refresh. If a live request is still running, loadLiveStats returns without
        // sending another.
        swipe=findViewById(R.id.swipe); swipe.setOnRefreshListener(() -> { resetLiveSpeedState(); load(); loadLiveStats(); });
        // Only the account summary loads here; live polling starts from onResume, which follows
        // onCreate.
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        startLiveStats();
    }

    @Override protected void onPause() {
        // Removing the callbacks stops further polls, but a request already sent still delivers
        // its result to the views.
        stopLiveStats();
        super.onPause();
    }

    /**
     * Fetches the summary with the session token. On failure only the welcome line shows the
     * message and the other fields keep their old values. A missing customer object becomes an
     * empty one, so each field falls back to session values or N/A. The health text checks
     * disabled before online, so a disabled account reads as disabled even when it is online.
     */
    void load() { swipe.setRefreshing(true); ClientApi.get("dashboard.php", session.token(), (ok,json,msg)->runOnUiThread(()->{ swipe.setRefreshing(false); if(!ok){tvWelcome.setText(msg);return;} JSONObject customer=json.optJSONObject("customer"); if(customer==null)customer=new JSONObject(); String username=customer.optString("username", session.username()); boolean online=customer.optBoolean("online"); boolean disabled=customer.optBoolean("disabled"); tvWelcome.setText("Hello, "+username); tvCid.setText("CID: "+customer.optString("cid", session.cid())); tvExpire.setText(customer.optString("expiry", "N/A")); tvRemaining.setText(customer.optString("remaining_days_label", "N/A")); tvPackage.setText(customer.optString("profile", "N/A")); tvStatus.setText((online?"Online":"Offline")+" • "+(disabled?"Disabled":"Active")); tvUsername.setText(username); tvRouter.setText(customer.optString("router","N/A")); tvPhone.setText(customer.optString("phone","N/A")); tvAccountHealth.setText(disabled?"Connection disabled. Contact support.": online?"Your internet is connected now.":"You are offline right now."); tvLastUpdate.setText(json.optString("updated_at","N/A")); })); }

    private void startLiveStats(){
        // Clearing any earlier runnable first keeps a repeated onResume from starting two polling
        // chains.
        stopLiveStats();
        liveRunnable = new Runnable(){
            // Reschedules itself after every call whatever the result, so polling continues until
            // stopLiveStats removes it; the first run is posted immediately.
            @Override public void run(){ loadLiveStats(); liveHandler.postDelayed(this, 3000); }
        };
        liveHandler.post(liveRunnable);
    }

    private void stopLiveStats(){
        if(liveRunnable != null){ liveHandler.removeCallbacks(liveRunnable); liveRunnable = null; }
    }

    private void resetLiveSpeedState(){
        lastDownloadBytes = -1;
        lastUploadBytes = -1;
        lastStatsTime = 0;
        setTextSafe(tvSpeedDown, "Down: —");
        setTextSafe(tvSpeedUpload, "Upload: —");
    }

    private void loadLiveStats(){
        if(liveBusy) return;
        liveBusy = true;
        ClientApi.get("live_stats.php", session.token(), (ok,json,msg)->runOnUiThread(()->{
            liveBusy = false;
            // On failure every live field goes to a placeholder and the speed baseline is dropped,
            // so the next success starts fresh.
            if(!ok){
                setTextSafe(tvDataDown, "Down: —");
                setTextSafe(tvDataUpload, "Upload: —");
                setTextSafe(tvOnlineTime, "—");
                setTextSafe(tvConnectedRouterCard, "N/A");
                resetLiveSpeedState();
                return;
            }
            boolean online = json.optBoolean("online", false);
            String down = json.optString("download", "—");
            String up = json.optString("upload", "—");
            String onlineTime = json.optString("online_time", "—");
            // connected_router wins; router is used only when connected_router is absent.
            String connectedRouter = json.optString("connected_router", json.optString("router", "N/A"));
            setTextSafe(tvDataDown, "Down: " + safeValue(down));
            setTextSafe(tvDataUpload, "Upload: " + safeValue(up));
            setTextSafe(tvOnlineTime, safeValue(onlineTime));
            setTextSafe(tvConnectedRouterCard, safeValue(connectedRouter));

            // Missing counters arrive as -1, which updateLiveSpeed treats the same as offline.
            long downBytes = json.optLong("download_bytes", -1);
            long upBytes = json.optLong("upload_bytes", -1);
            updateLiveSpeed(online, downBytes, upBytes);
        }));
    }

    // Speed is derived from the byte counter difference between two polls
    private void updateLiveSpeed(boolean online, long downloadBytes, long uploadBytes){
        long now = System.currentTimeMillis();
        // Offline or missing counters clear the baseline, so a speed needs two fresh samples
        // again.
        if(!online || downloadBytes < 0 || uploadBytes < 0){
            resetLiveSpeedState();
            return;
        }
        // The check now > lastStatsTime keeps the divisor positive if the clock did not advance or
        // went backwards.
        if(lastDownloadBytes >= 0 && lastUploadBytes >= 0 && lastStatsTime > 0 && now > lastStatsTime){
            double seconds = (now - lastStatsTime) / 1000.0;
            // Example: 1,000,000 then 1,375,000 bytes taken 3000 ms apart gives 375,000 × 8 / 3 =
            // 1,000,000 bps, shown as 1.00 Mbps. A counter that went down is clamped to 0.
            double downBps = Math.max(0, (downloadBytes - lastDownloadBytes) * 8.0 / seconds);
            double upBps = Math.max(0, (uploadBytes - lastUploadBytes) * 8.0 / seconds);
            setTextSafe(tvSpeedDown, "Down: " + formatBits(downBps));
            setTextSafe(tvSpeedUpload, "Upload: " + formatBits(upBps));
        } else {
            setTextSafe(tvSpeedDown, "Down: —");
            setTextSafe(tvSpeedUpload, "Upload: —");
        }
        // The current sample becomes the baseline even when no speed was shown, so the second poll
        // after a reset gives the first rate.
        lastDownloadBytes = downloadBytes;
        lastUploadBytes = uploadBytes;
        lastStatsTime = now;
    }

    private String formatBits(double bitsPerSecond){
        if(Double.isNaN(bitsPerSecond) || Double.isInfinite(bitsPerSecond) || bitsPerSecond < 0) return "—";
        String[] units = new String[]{"bps","Kbps","Mbps","Gbps","Tbps"};
        int idx = 0;
        double value = bitsPerSecond;
        // Divides by 1000 (decimal units) until the value is below 1000 or the unit reaches Tbps.
        // For example, 2,500,000 becomes 2.5 Mbps and prints as 2.50 Mbps, while 850 stays 850
        // bps.
        while(value >= 1000d && idx < units.length - 1){
            value /= 1000d;
            idx++;
        }
        if(idx == 0) return String.format(Locale.US, "%.0f %s", value, units[idx]);
        return String.format(Locale.US, "%.2f %s", value, units[idx]);
    }

    /**
     * Maps null, empty or whitespace-only server text to a dash.
     */
    private String safeValue(String value){
        if(value == null) return "—";
        String v = value.trim();
        return v.isEmpty() ? "—" : v;
    }

    private void setTextSafe(TextView tv, String text){
        if(tv != null) tv.setText(text);
    }
}
