/*
 * Tests four screens that each load from their own endpoint once a session exists: server status,
 * payment history, contacts and support tickets. Each test checks the rendered text for a good
 * reply, then swaps in a failure reply and calls reload, which clears the recorded requests, runs
 * the screen's load method and waits for the new request. Lists are read after laidOut forces a
 * fixed-size layout so every row is bound, and contact cards are searched for a Button child. The
 * ticket test also drives the form: a blank message is refused with a toast, and a valid one is
 * posted and then the list reloads.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InfoScreensTest extends AppTestSupport {
    /**
     * Every screen here needs a logged-in session, so each test starts signed in.
     */
    @Before public void signIn() { login(); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /**
     * The sizes are measured as EXACTLY, so all rows in these tests fit and get created; without
     * layout the RecyclerView would have no children to read.
     */
    private static RecyclerView laidOut(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 8000);
        return rv;
    }

    private void reload(Runnable load, String path) throws Exception {
        // The clear runs before load so that the wait only matches the request from this load, not
        // the one sent at launch.
        requests.clear();
        load.run();
        awaitRequest(path);
    }

    /**
     * Returns the first direct Button child of the card, or null if none; the card must be a
     * ViewGroup, or the cast throws.
     */
    private static Button callButton(View card) {
        ViewGroup g = (ViewGroup) card;
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof Button) return (Button) g.getChildAt(i);
        return null;
    }

    @Test
    public void serverStatusShowsOnlineOfflineAndTheServerError() throws Exception {
        reply("/api/server.php", "{\"ok\":true,\"server\":{\"online\":true,\"router\":\"MK-3\",\"profile\":\"20 Mbps\","
                + "\"address\":\"10.20.0.5\",\"uptime\":\"3h 2m\",\"last_logout\":\"2024-05-01 10:00\"}}");
        ServerActivity a = launch(ServerActivity.class);
        awaitRequest("/api/server.php");
        assertEquals("You are Online", text(a, R.id.tvConnection));
        assertEquals("Router: MK-3\nPackage: 20 Mbps\nIP Address: 10.20.0.5\nUptime: 3h 2m\nLast Logout: 2024-05-01 10:00",
                text(a, R.id.tvServerInfo));

        reply("/api/server.php", "{\"ok\":true,\"server\":{\"online\":false}}");
        reload(a::load, "/api/server.php");
        assertEquals("You are Offline", text(a, R.id.tvConnection));
        // Fields missing from the reply are shown as N/A.
        assertTrue(text(a, R.id.tvServerInfo).startsWith("Router: N/A\n"));

        replies.put("/api/server.php", json("{\"ok\":false,\"message\":\"Router unreachable\"}").setResponseCode(502));
        reload(a::load, "/api/server.php");
        // On failure the status line says Server Error and the info area shows the server's
        // message.
        assertEquals("Server Error", text(a, R.id.tvConnection));
        assertEquals("Router unreachable", text(a, R.id.tvServerInfo));
    }

    @Test
    public void paymentHistoryShowsTheRoundedTotalAndRowsAndResetsOnFailure() throws Exception {
        reply("/api/payment_history.php", "{\"ok\":true,\"summary\":{\"total_amount\":499.6,\"total_count\":2},\"history\":["
                + "{\"amount\":300,\"type\":\"Online\",\"created_at\":\"2024-05-01\",\"bill_month\":\"May\",\"trx_id\":\"TX9\"},"
                + "{\"amount\":199.6,\"method\":\"Cash\",\"bill_month\":\"April\"}]}");
        PaymentHistoryActivity a = launch(PaymentHistoryActivity.class);
        awaitRequest("/api/payment_history.php");
        // The total of 499.6 is shown rounded to a whole number, 500.
        assertEquals("৳ 500", text(a, R.id.tvPaymentSummary));
        assertEquals("2", text(a, R.id.tvPaymentCount));
        RecyclerView rv = laidOut(a, R.id.recyclerPayments);
        assertEquals(2, rv.getChildCount());
        assertEquals("Online Payment", text(rv.getChildAt(0), R.id.tvPaymentTitle));
        assertEquals("৳ 300", text(rv.getChildAt(0), R.id.tvPaymentAmount));
        // A row without a type takes its title from method; "Online" and "Cash" become "Online
        // Payment" and "Cash Recharge".
        assertEquals("Cash Recharge", text(rv.getChildAt(1), R.id.tvPaymentTitle));
        assertEquals(View.GONE, a.findViewById(R.id.tvEmptyPayment).getVisibility());

        replies.put("/api/payment_history.php", json("{\"ok\":false,\"message\":\"History unavailable\"}").setResponseCode(500));
        reload(a::load, "/api/payment_history.php");
        // A failed reload resets the total and count to zero and shows the server's message in the
        // empty view.
        assertEquals("৳ 0", text(a, R.id.tvPaymentSummary));
        assertEquals("0", text(a, R.id.tvPaymentCount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmptyPayment).getVisibility());
        assertEquals("History unavailable", text(a, R.id.tvEmptyPayment));
    }

    @Test
    public void contactsGetACallButtonOnlyWithAPhoneAndItDials() throws Exception {
        reply("/api/contact.php", "{\"ok\":true,\"company\":\"Zal Net\",\"contacts\":["
                + "{\"name\":\"Karim\",\"phone\":\"01711000000\",\"designation\":\"Manager\"},{\"name\":\"Office\",\"phone\":\"\"}]}");
        ContactActivity a = launch(ContactActivity.class);
        awaitRequest("/api/contact.php");
        ViewGroup cards = a.findViewById(R.id.contactsContainer);
        assertEquals(2, cards.getChildCount());
        // A contact with an empty phone string gets no call button.
        assertNull(callButton(cards.getChildAt(1)));
        Button call = callButton(cards.getChildAt(0));
        assertEquals("Call Now", call.getText().toString());
        call.performClick();
        // The button opens the dialer with a tel: URI instead of calling directly.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01711000000", dial.getDataString());
    }

    @Test
    public void supportTicketsListSummaryAndSubmit() throws Exception {
        reply("/api/support_ticket.php", "{\"ok\":true,\"summary\":{\"total\":3,\"pending\":1,\"in_progress\":1,\"completed\":1},\"tickets\":["
                + "{\"type\":\"Line Slow\",\"message\":\"Slow at night\",\"status\":\"pending\",\"created_at\":\"2024-05-01\"},"
                + "{\"type\":\"Bill Problem\",\"message\":\"Paid twice\",\"status\":\"in_progress\"},"
                + "{\"type\":\"Others\",\"message\":\"Thanks\",\"status\":\"completed\"}]}");
        SupportTicketActivity a = launch(SupportTicketActivity.class);
        awaitRequest("/api/support_ticket.php");
        // in_progress is shown as Processing and completed as Done.
        assertEquals("Total 3  •  Pending 1  •  Processing 1  •  Done 1", text(a, R.id.tvTicketSummary));
        RecyclerView rv = laidOut(a, R.id.recycler);
        assertEquals(3, rv.getChildCount());
        assertEquals("Slow at night", text(rv.getChildAt(0), R.id.tvBody));

        EditText message = a.findViewById(R.id.etMessage);
        // A message of only spaces counts as empty and is refused with a toast, so no POST is
        // sent.
        message.setText("   ");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Write your problem details", ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(requests.stream().anyMatch(r -> r.getMethod().equals("POST") && r.getPath().contains("support_ticket")));

        ((Spinner) a.findViewById(R.id.spType)).setSelection(1);
        message.setText("No internet since morning");
        a.findViewById(R.id.btnSubmit).performClick();
        // A one-element array lets the lambda store the request it finds.
        RecordedRequest[] post = new RecordedRequest[1];
        waitUntil(() -> (post[0] = requests.stream().filter(r -> r.getMethod().equals("POST")
                && r.getPath().equals("/api/support_ticket.php")).findFirst().orElse(null)) != null);
        JSONObject body = new JSONObject(post[0].getBody().readUtf8());
        assertEquals("Bill Problem", body.getString("issue_type"));
        assertEquals("Bill Problem", body.getString("type"));
        assertEquals("No internet since morning", body.getString("message"));
        // After a successful post the list is fetched again, making two GETs, and the message box
        // is cleared.
        waitUntil(() -> requests.stream().filter(r -> r.getMethod().equals("GET")
                && r.getPath().equals("/api/support_ticket.php")).count() == 2);
        assertEquals("", message.getText().toString());
    }
}
