/*
 * Settings screen with two stored switches, one for voice reading of notices and one for
 * fingerprint login, each paired with a coloured status label. onCreate sets up the drawer and the
 * notification permission, then bindViews wires the voice controls and hands off to
 * bindFingerprintSettings. Fingerprint login turns on only after three checks pass in order: the
 * device must support biometrics, a manual CID and password login must exist, and a biometric
 * prompt must succeed. Any failed step sets the switch back to off. Every view lookup is
 * null-checked, so a layout without some of these views still works.
 */
package com.zalmero.client;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

public class SettingsActivity extends BaseDrawerActivity {
    private SwitchCompat switchVoiceNotice;
    private TextView tvVoiceStatus;
    private Button btnTestVoice;

    private SwitchCompat switchFingerprintLogin;
    private TextView tvFingerprintStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupDrawer(R.id.nav_settings);

        NotificationHelper.requestPermissionIfNeeded(this);
        bindViews();
    }

    private void bindViews() {
        switchVoiceNotice = findViewById(R.id.switchVoiceNotice);
        tvVoiceStatus = findViewById(R.id.tvVoiceStatus);
        btnTestVoice = findViewById(R.id.btnTestVoice);

        switchFingerprintLogin = findViewById(R.id.switchFingerprintLogin);
        tvFingerprintStatus = findViewById(R.id.tvFingerprintStatus);

        // The stored value is read once, and is used for both the initial switch position and the
        // label.
        boolean enabled = VoiceSettings.isNoticeVoiceEnabled(this);
        if (switchVoiceNotice != null) {
            // The switch is checked before the listener is attached, so setting its initial state
            // does not save the value again or show a toast.
            switchVoiceNotice.setChecked(enabled);
            switchVoiceNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
                VoiceSettings.setNoticeVoiceEnabled(this, isChecked);
                updateStatus(isChecked);
                Toast.makeText(this, isChecked ? "Voice Notification ON" : "Voice Notification OFF", Toast.LENGTH_SHORT).show();
            });
        }
        // The label is updated even when the layout has no switch.
        updateStatus(enabled);

        if (btnTestVoice != null) {
            btnTestVoice.setOnClickListener(v -> {
                // The stored flag is read again at click time, not the switch, so the test follows
                // whatever was saved last.
                if (!VoiceSettings.isNoticeVoiceEnabled(this)) {
                    Toast.makeText(this, "Voice Notification OFF \u0986\u099b\u09c7", Toast.LENGTH_SHORT).show();
                    return;
                }
                VoiceNoticeSpeaker.speakNotice(
                        this,
                        "Test Notice",
                        "Example Net \u09a5\u09c7\u0995\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 \u098f\u0995\u099f\u09bf Notice \u098f\u09b8\u09c7\u099b\u09c7\u0964 \u098f\u099f\u09bf voice notification test."
                );
            });
        }

        bindFingerprintSettings();
    }

    private void bindFingerprintSettings() {
        // This stored state sets both the starting switch position and the label at the end of
        // this method.
        boolean fpEnabled = BiometricLoginManager.isEnabled(this);
        if (switchFingerprintLogin != null) {
            // Same order as the voice switch: set the state first, then attach the listener, so
            // restoring the state does not start the setup flow.
            switchFingerprintLogin.setChecked(fpEnabled);
            switchFingerprintLogin.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Device capability is checked before anything is stored, so a failed check
                    // leaves the saved state unchanged.
                    if (!BiometricLoginManager.isBiometricAvailable(this)) {
                        switchFingerprintLogin.setChecked(false);
                        updateFingerprintStatus(false);
                        Toast.makeText(this, "Phone fingerprint/screen lock setup \u09a8\u09c7\u0987", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Enabling copies the last manual login, so one must exist before the prompt
                    // is shown.
                    if (!BiometricLoginManager.hasLastManualLogin(this)) {
                        switchFingerprintLogin.setChecked(false);
                        updateFingerprintStatus(false);
                        Toast.makeText(this, "\u0986\u0997\u09c7 CID + Password \u09a6\u09bf\u09df\u09c7 \u098f\u0995\u09ac\u09be\u09b0 login \u0995\u09b0\u09c1\u09a8, \u09a4\u09be\u09b0\u09aa\u09b0 Fingerprint setup \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The switch stays checked while the prompt is open; the callbacks below
                    // decide the final state.
                    BiometricLoginManager.authenticate(this,
                            "Setup Fingerprint Login",
                            "Confirm \u0995\u09b0\u09c7 Fingerprint Login \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c1\u09a8",
                            new BiometricLoginManager.AuthCallback() {
                                @Override
                                public void onSuccess() {
                                    BiometricLoginManager.enableFromLastManualLogin(SettingsActivity.this);
                                    updateFingerprintStatus(true);
                                    Toast.makeText(SettingsActivity.this, "Fingerprint Login ON", Toast.LENGTH_SHORT).show();
                                }
                                @Override
                                public void onError(String message) {
                                    // Disabling before the switch is reset means that the
                                    // listener, when re-entered with false, finds fingerprint
                                    // login off and shows no second OFF toast.
                                    BiometricLoginManager.disable(SettingsActivity.this);
                                    switchFingerprintLogin.setChecked(false);
                                    updateFingerprintStatus(false);
                                    // A null error message falls back to a generic failure text.
                                    Toast.makeText(SettingsActivity.this, message == null ? "Fingerprint setup failed" : message, Toast.LENGTH_SHORT).show();
                                }
                            });
                } else if (BiometricLoginManager.isEnabled(this)) {
                    // Only a switch that was on turns fingerprint login off; the resets above land here too.
                    BiometricLoginManager.disable(this);
                    updateFingerprintStatus(false);
                    Toast.makeText(this, "Fingerprint Login OFF", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The label starts from the stored state, not from the switch, so it is right even if the
        // switch view is missing.
        updateFingerprintStatus(fpEnabled);
    }

    /**
     * Green success colour for on, red danger colour for off; it does nothing when the layout
     * lacks the label.
     */
    private void updateStatus(boolean enabled) {
        if (tvVoiceStatus == null) return;
        if (enabled) {
            tvVoiceStatus.setText("ON \u2014 Notice notification \u0986\u09b8\u09b2\u09c7 Bangla voice \u09aa\u09dc\u09ac\u09c7");
            tvVoiceStatus.setTextColor(getResources().getColor(R.color.success));
        } else {
            tvVoiceStatus.setText("OFF \u2014 Notice notification voice \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7");
            tvVoiceStatus.setTextColor(getResources().getColor(R.color.danger));
        }
    }

    /**
     * Same pattern as updateStatus, for the fingerprint label.
     */
    private void updateFingerprintStatus(boolean enabled) {
        if (tvFingerprintStatus == null) return;
        if (enabled) {
            tvFingerprintStatus.setText("ON \u2014 Login page \u098f automatic fingerprint prompt \u0986\u09b8\u09ac\u09c7");
            tvFingerprintStatus.setTextColor(getResources().getColor(R.color.success));
        } else {
            tvFingerprintStatus.setText("OFF \u2014 CID + Password \u09a6\u09bf\u09df\u09c7 login \u09b9\u09ac\u09c7");
            tvFingerprintStatus.setTextColor(getResources().getColor(R.color.danger));
        }
    }
}
