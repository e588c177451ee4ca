/*
 * Signs a customer in with a six-character CID and a PPPoE password, either typed or restored
 * after a fingerprint prompt. An existing session skips the screen and opens the dashboard, or the
 * notice page when the launching intent asks for it. Both login paths meet in
 * doLoginWithCredentials. It posts to login.php and, on success, saves the session, syncs the push
 * token and opens the next screen.
 */
package com.zalmero.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText etCid, etPassword;
    Button btnLogin, btnFingerprintLogin;
    ProgressBar progress;
    TextView tvMessage;
    SessionManager session;
    /**
     * Read once from the launching intent in onCreate and reused after a successful login to
     * choose between the notice page and the dashboard.
     */
    private boolean openNoticeAfterLogin = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(UiScale.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySafeSystemBars();
        FirebaseBootstrap.ensure(this);
        NotificationHelper.ensureChannel(this);
        setContentView(R.layout.activity_login);

        NotificationHelper.requestPermissionIfNeeded(this);

        openNoticeAfterLogin = AppNavigator.shouldOpenNotice(getIntent());
        session = new SessionManager(this);
        // Returning here skips all view lookups, so the view fields stay null for an activity that
        // is finishing.
        if (session.isLoggedIn()) {
            startActivity(openNoticeAfterLogin ? AppNavigator.noticeIntent(this) : new Intent(this, DashboardActivity.class));
            finish();
            return;
        }

        etCid = findViewById(R.id.etCid);
        etPassword = findViewById(R.id.etPassword);
        tvMessage = findViewById(R.id.tvMessage);
        TextView tvVersion = findViewById(R.id.tvVersion);
        if (tvVersion != null) {
            tvVersion.setText(AppInfo.versionLabel(this));
        }
        progress = findViewById(R.id.progress);
        btnLogin = findViewById(R.id.btnLogin);
        btnFingerprintLogin = findViewById(R.id.btnFingerprintLogin);
        btnLogin.setOnClickListener(v -> doLogin());
        setupFingerprintLogin();
        VersionUpdateChecker.check(this);
    }

    private void setupFingerprintLogin() {
        if (btnFingerprintLogin == null) return;
        // The button is always wired but hidden unless biometric login is enabled. When it is
        // enabled, the prompt also opens by itself 650 ms after setup.
        boolean enabled = BiometricLoginManager.isEnabled(this);
        btnFingerprintLogin.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnFingerprintLogin.setOnClickListener(v -> startFingerprintLogin());
        if (enabled) {
            btnFingerprintLogin.postDelayed(this::startFingerprintLogin, 650L);
        }
    }

    private void startFingerprintLogin() {
        // Checked again here so that both the delayed post and the button tap respect the current
        // setting.
        if (!BiometricLoginManager.isEnabled(this)) return;
        BiometricLoginManager.authenticate(
                this,
                "Fingerprint Login",
                "Chocolate Broadband account unlock করুন",
                new BiometricLoginManager.AuthCallback() {
                    @Override public void onSuccess() {
                        // The stored credentials are shown in the fields and sent with login
                        // method "biometric", which keeps them from being saved again afterwards.
                        String savedCid = BiometricLoginManager.getCid(LoginActivity.this);
                        String savedPass = BiometricLoginManager.getPassword(LoginActivity.this);
                        if (etCid != null) etCid.setText(savedCid);
                        if (etPassword != null) etPassword.setText(savedPass);
                        doLoginWithCredentials(savedCid, savedPass, "biometric");
                    }
                    @Override public void onError(String message) {
                        // Messages containing "cancel" are not shown, so dismissing the prompt
                        // leaves the screen quiet.
                        if (message != null && !message.toLowerCase().contains("cancel")) tvMessage.setText(message);
                    }
                });
    }

    private void applySafeSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.primary));
        window.setNavigationBarColor(getResources().getColor(R.color.primary));
    }

    void doLogin() {
        String cid = etCid.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        doLoginWithCredentials(cid, password, "password");
    }

    void doLoginWithCredentials(String cid, String password, String loginMethod) {
        // The CID must be exactly six characters and the password non-empty; otherwise no request
        // is sent.
        if (cid.length() != 6 || password.isEmpty()) { tvMessage.setText("CID and PPPoE password required."); return; }
        // The button stays disabled until the response arrives, so a second tap cannot send a
        // duplicate request.
        progress.setVisibility(View.VISIBLE); btnLogin.setEnabled(false); tvMessage.setText("");
        try {
            JSONObject body = new JSONObject();
            body.put("cid", cid);
            body.put("password", password);
            body.put("login_method", loginMethod != null ? loginMethod : "password");
            body.put("device_id", BiometricLoginManager.deviceId(this));
            // The callback is moved onto the UI thread because it touches views and starts the
            // next activity.
            ClientApi.post("login.php", body, "", (ok, json, msg) -> runOnUiThread(() -> {
                progress.setVisibility(View.GONE); btnLogin.setEnabled(true);
                if (ok) {
                    JSONObject customer = json.optJSONObject("customer");
                    String username = customer != null ? customer.optString("username", "") : "";
                    // A missing token or username is saved as an empty string.
                    String token = json.optString("token", "");
                    session.save(token, username, cid);
                    // Only password logins refresh the credentials kept for fingerprint login.
                    if (!"biometric".equals(loginMethod)) BiometricLoginManager.rememberLastManualLogin(LoginActivity.this, cid, password);
                    NotificationHelper.requestPermissionIfNeeded(LoginActivity.this);
                    FcmTokenManager.sync(LoginActivity.this);
                    startActivity(openNoticeAfterLogin ? AppNavigator.noticeIntent(LoginActivity.this) : new Intent(LoginActivity.this, DashboardActivity.class));
                    finish();
                }
                else tvMessage.setText(msg);
            }));
        } catch (Exception e) { progress.setVisibility(View.GONE); btnLogin.setEnabled(true); tvMessage.setText(e.getMessage()); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first start like the check made in onCreate.
        VersionUpdateChecker.recheckPermissionAndContinue(this);
    }
}
