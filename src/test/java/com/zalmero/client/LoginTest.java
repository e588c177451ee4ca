/*
 * Checks LoginActivity. A valid CID and password are posted as JSON, the reply's token and
 * username are stored with the entered CID, and the dashboard opens. Input that is too short or
 * blank is refused before any request, and a server refusal shows its message, stores no token and
 * opens nothing. typeAndLogin and nextScreen are static so other tests can reuse them.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTestSupport {
    private LoginActivity typeAndLogin(String cid, String password) {
        return typeAndLogin(new Intent(app(), LoginActivity.class), cid, password);
    }

    /**
     * Only clicks the button and does not wait; the login request is sent asynchronously, so
     * callers wait for it themselves.
     */
    static LoginActivity typeAndLogin(Intent intent, String cid, String password) {
        LoginActivity a = launch(LoginActivity.class, intent);
        ((EditText) a.findViewById(R.id.etCid)).setText(cid);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    static Intent nextScreen(LoginActivity a) {
        Intent next;
        // Skips intents without a component; returns null when no activity was started.
        while ((next = shadowOf(a).getNextStartedActivity()) != null && next.getComponent() == null) { }
        return next;
    }

    @Test
    public void loginStoresTheSessionAndOpensTheDashboard() throws Exception {
        reply("/api/login.php", "{\"ok\":true,\"token\":\"abc\",\"customer\":{\"username\":\"rahim\"}}");
        LoginActivity a = typeAndLogin("100201", "alpha123");
        JSONObject body = new JSONObject(awaitRequest("/api/login.php").getBody().readUtf8());
        assertEquals("100201", body.getString("cid"));
        assertEquals("alpha123", body.getString("password"));
        // The method is always sent as "password" along with the typed credentials.
        assertEquals("password", body.getString("login_method"));
        SessionManager session = new SessionManager(app());
        assertEquals("abc", session.token());
        assertEquals("rahim", session.username());
        // The CID comes from the typed value, since the reply carries none.
        assertEquals("100201", session.cid());
        assertEquals(DashboardActivity.class.getName(), nextScreen(a).getComponent().getClassName());
        // A successful manual login is recorded for later biometric sign-in.
        assertTrue(BiometricLoginManager.hasLastManualLogin(app()));
    }

    @Test
    public void badInputIsRefusedBeforeAnyRequestAndServerRefusalIsShown() throws Exception {
        // A five-digit CID is refused with the same message as a blank password, and a password of
        // only spaces counts as blank.
        LoginActivity a = typeAndLogin("10020", "alpha123");
        TextView msg = a.findViewById(R.id.tvMessage);
        assertEquals("CID and PPPoE password required.", msg.getText().toString());
        ((EditText) a.findViewById(R.id.etCid)).setText("100201");
        ((EditText) a.findViewById(R.id.etPassword)).setText("  ");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("CID and PPPoE password required.", msg.getText().toString());
        settle();
        assertTrue(requests.stream().noneMatch(r -> r.getPath().contains("login.php")));

        replies.put("/api/login.php", json("{\"ok\":false,\"message\":\"Invalid CID or password\"}").setResponseCode(401));
        ((EditText) a.findViewById(R.id.etPassword)).setText("wrong");
        a.findViewById(R.id.btnLogin).performClick();
        awaitRequest("/api/login.php");
        assertEquals("Invalid CID or password", msg.getText().toString());
        // After a refusal the stored token is the empty string, not null, and no screen is opened.
        assertEquals("", new SessionManager(app()).token());
        assertNull(nextScreen(a));
    }
}
