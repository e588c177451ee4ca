/*
 * Robolectric tests of two switches on SettingsActivity. Notice voice is saved through
 * VoiceSettings and gates the test-voice button. Fingerprint login stays off until a manual login
 * has happened. open() logs in, launches the screen and lets its startup work settle before any
 * switch is touched.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.speech.tts.TextToSpeech;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestSupport {
    private SettingsActivity open() throws Exception {
        login();
        SettingsActivity a = launch(SettingsActivity.class);
        settle();
        return a;
    }

    @Test
    public void voiceSwitchIsSavedAndTestVoiceSpeaksOnlyWhenOn() throws Exception {
        SettingsActivity a = open();
        CompoundButton voice = a.findViewById(R.id.switchVoiceNotice);
        TextView status = a.findViewById(R.id.tvVoiceStatus);
        assertTrue("voice is on by default", voice.isChecked());

        // Changing the switch is saved at once, with no separate save action.
        voice.setChecked(false);
        assertFalse(VoiceSettings.isNoticeVoiceEnabled(app()));
        assertTrue(status.getText().toString().startsWith("OFF"));
        a.findViewById(R.id.btnTestVoice).performClick();
        // The toast text is compared exactly as shown.
        assertEquals("Voice Notification OFF আছে", ShadowToast.getTextOfLatestToast());
        assertNull("no engine is started while off", ShadowTextToSpeech.getLastTextToSpeechInstance());

        voice.setChecked(true);
        assertTrue(VoiceSettings.isNoticeVoiceEnabled(app()));
        assertTrue(status.getText().toString().startsWith("ON"));
        a.findViewById(R.id.btnTestVoice).performClick();
        // Clicking while voice is on creates an engine, whose init the test must report itself
        // before anything is spoken.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text is the failure message, so a mismatch shows what was actually said.
        assertTrue(engine.getLastSpokenText(), engine.getLastSpokenText().contains("Test Notice"));
    }

    @Test
    public void fingerprintNeedsAManualLoginFirst() throws Exception {
        // With a usable screen lock, the missing manual login is what keeps fingerprint login off.
        ((ShadowBiometricManager) Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertTrue(BiometricLoginManager.isBiometricAvailable(app()));
        SettingsActivity a = open();
        CompoundButton fp = a.findViewById(R.id.switchFingerprintLogin);
        assertFalse(fp.isChecked());

        // Turning it on is refused: the switch flips back, nothing is stored, the status reads OFF
        // and a toast is shown.
        fp.setChecked(true);
        assertFalse(fp.isChecked());
        assertFalse(BiometricLoginManager.isEnabled(app()));
        assertTrue(((TextView) a.findViewById(R.id.tvFingerprintStatus)).getText().toString().startsWith("OFF"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u0986\u0997\u09c7 CID + Password"));
    }
}
