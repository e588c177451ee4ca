/*
 * Base activity for signed-in screens. Subclasses call setupDrawer with their own menu item id
 * after setting their layout. setupDrawer sends the user to login when there is no session;
 * otherwise it wires the side drawer, the bottom navigation and the notice bell to one shared
 * navigation handler. The session field is created there and reused by refreshNoticeBadge and
 * logout, which create it themselves if it is still null. Each resume refreshes the unread badge,
 * runs the update checks and starts presence tracking, which pause stops again.
 */
package com.zalmero.client;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

public class BaseDrawerActivity extends AppCompatActivity {
    /**
     * Set by setupDrawer and null until then, so methods that can run earlier create it
     * themselves.
     */
    protected SessionManager session;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every screen's base context is passed through UiScale.wrap before the activity attaches
        // to it.
        super.attachBaseContext(UiScale.wrap(newBase));
    }

    /**
     * Must run after setContentView, since every view lookup below reads the current layout, and
     * any view missing from it is skipped. activeId is the current screen's menu item: it is
     * marked checked, and taps on it are ignored.
     */
    protected void setupDrawer(int activeId) {
        applySafeSystemBars();
        session = new SessionManager(this);
        // Without a session the screen finishes and opens login, and the early return leaves the
        // drawer, bell and badge unwired.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        bindNoticeBell();

        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        ImageButton btnMenu = findViewById(R.id.btnMenu);
        NavigationView nav = findViewById(R.id.navigationView);

        if (btnMenu != null && drawer != null) {
            btnMenu.setOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
        }

        if (nav != null) {
            nav.setCheckedItem(activeId);
            View header = nav.getHeaderView(0);
            TextView tv = header.findViewById(R.id.tvHeaderUser);
            // An empty username falls back to Client, e.g. an empty username with CID 42 shows
            // "Client • CID 42".
            if (tv != null) tv.setText((session.username().isEmpty() ? "Client" : session.username()) + " • CID " + session.cid());
            TextView version = header.findViewById(R.id.tvHeaderVersion);
            if (version != null) {
                String label = AppInfo.versionLabel(this);
                // An empty version label shows the app name alone.
                version.setText(label.isEmpty() ? "Example Net Client App" : "Example Net Client App • " + label);
            }

            nav.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId(), activeId, drawer);
                // Returning true keeps the tapped item shown as selected.
                return true;
            });
        }

        // Bottom navigation support.
        BottomNavigationView bottomNav = findViewById(R.id.bottomNavigation);
        if (bottomNav != null) {
            bottomNav.setOnItemSelectedListener(item -> {
                handleNavigation(item.getItemId(), activeId, drawer);
                return true;
            });

            // findItem gives null when the active screen has no bottom tab, which picks the
            // unchecking branch below.
            MenuItem activeBottomItem = bottomNav.getMenu().findItem(activeId);
            if (activeBottomItem != null) {
                bottomNav.setSelectedItemId(activeId);
            } else {
                // Active screen is not in the bottom menu. Do not force one bottom tab to look selected.
                bottomNav.getMenu().setGroupCheckable(0, true, false);
                for (int i = 0; i < bottomNav.getMenu().size(); i++) {
                    bottomNav.getMenu().getItem(i).setChecked(false);
                }
                bottomNav.getMenu().setGroupCheckable(0, true, true);
            }
        }

        refreshNoticeBadge();
    }

    protected void bindNoticeBell() {
        ImageButton btnNoticeBell = findViewById(R.id.btnNoticeBell);
        if (btnNoticeBell == null) return;
        btnNoticeBell.setOnClickListener(v -> {
            // On the notice screen itself the bell only reloads the count instead of opening
            // another copy of that screen.
            if (this instanceof NoticeActivity) {
                refreshNoticeBadge();
            } else {
                startActivity(AppNavigator.noticeIntent(this));
            }
        });
    }

    protected void refreshNoticeBadge() {
        // The session may still be null here when setupDrawer has not run yet.
        if (session == null) session = new SessionManager(this);
        if (!session.isLoggedIn()) return;
        TextView badge = findViewById(R.id.tvNoticeBadge);
        if (badge == null) return;

        // Only the unread_count field of the reply is read, so one notice is enough. The result is
        // applied through runOnUiThread so the badge is changed on the main thread.
        ClientApi.get("notices.php?limit=1", session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            // A failed request counts as zero, which hides the badge.
            int count = ok ? json.optInt("unread_count", 0) : 0;
            if (count > 0) {
                // Counts above 99 are capped in the text, e.g. 150 shows 99+.
                badge.setText(count > 99 ? "99+" : String.valueOf(count));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNoticeBadge();
        // Continue a pending update flow once the permission has been granted.
        VersionUpdateChecker.recheckPermissionAndContinue(this);
        VersionUpdateChecker.check(this);
        AppPresenceManager.start(this);
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause, pairing with the start in onResume.
        AppPresenceManager.stop();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this newest intent rather than the one that
        // created the activity.
        setIntent(intent);
        // An intent asking for notices opens the notice screen, unless this already is the notice
        // screen.
        if (AppNavigator.shouldOpenNotice(intent) && !(this instanceof NoticeActivity)) {
            startActivity(AppNavigator.noticeIntent(this));
        }
    }

    private void handleNavigation(int itemId, int activeId, DrawerLayout drawer) {
        // The drawer closes on every tap, even when the tap leads nowhere.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        // Tapping the current screen's own item does nothing beyond closing the drawer.
        if (itemId == activeId) return;

        Intent intent = null;
        if (itemId == R.id.nav_dashboard) intent = new Intent(this, DashboardActivity.class);
        else if (itemId == R.id.nav_bill_pay) intent = new Intent(this, BillPayActivity.class);
        else if (itemId == R.id.nav_server) intent = new Intent(this, ServerActivity.class);
        else if (itemId == R.id.nav_ftp_server) intent = new Intent(this, FtpServerActivity.class);
        else if (itemId == R.id.nav_live_tv) intent = new Intent(this, LiveTvActivity.class);
        else if (itemId == R.id.nav_payment_history) intent = new Intent(this, PaymentHistoryActivity.class);
        else if (itemId == R.id.nav_contact) intent = new Intent(this, ContactActivity.class);
        else if (itemId == R.id.nav_support) intent = new Intent(this, SupportTicketActivity.class);
        else if (itemId == R.id.nav_notice) intent = AppNavigator.noticeIntent(this);
        else if (itemId == R.id.nav_settings) intent = new Intent(this, SettingsActivity.class);
        else if (itemId == R.id.nav_logout) {
            // Logout is handled here and returns early, since it opens login rather than a drawer
            // screen.
            logout();
            return;
        }
        // Unknown item ids leave intent null, so nothing starts.
        if (intent != null) {
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward and
            // finishes the screens above it, rather than stacking a duplicate.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    protected void applySafeSystemBars() {
        // Passing true keeps content out from under the status and navigation bars, which then
        // show the colors set below.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        android.view.Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
        window.setNavigationBarColor(getResources().getColor(R.color.bg));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26 and up this asks for dark navigation bar icons. setSystemUiVisibility
            // replaces the whole flag set with this single flag.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    protected void logout() {
        if (session == null) session = new SessionManager(this);
        // The token is read before clear so the logout request can still send it.
        String token = session.token();
        session.clear();

        // Fire-and-forget: the local session is already cleared, so the user is logged out
        // whatever the server replies.
        ClientApi.post("logout.php", FcmTokenManager.logoutPayload(this), token, (ok, json, msg) -> {
            // Best-effort only; the result is ignored.
        });

        startActivity(new Intent(this, LoginActivity.class));
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return to a signed-in screen.
        finishAffinity();
    }
}
