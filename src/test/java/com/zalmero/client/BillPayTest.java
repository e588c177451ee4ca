package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BillPayTest extends AppTestSupport {
    private static final String BILL = "/pay/api/bill_info.php";
    private static final String CREATE = "/pay/api/create_session.php";
    private static final String STATUS = "/pay/api/check_status.php";
    private static final String GATEWAYS = "\"gateways\":[{\"provider\":\"bKash\"},{\"provider\":\"nagad\"}";
    private static final String BKASH = "{\"gateway\":{\"receiver_number\":\"01999888777\",\"account_type\":\"personal\","
            + "\"instruction\":\"Send the bill amount.\\r\\n\\nReference: write your CID\\nThen enter your number.\"}}";
    private static final String FIXED_LINE = "নিচের বক্সে আপনার %s number লিখে “Confirm Payment” বাটনে ক্লিক করুন।";
    private ActivityController<BillPayActivity> controller;
    private BillPayActivity a;

    private RecordedRequest openBill(String bill) throws Exception {
        login();
        reply(BILL, bill);
        controller = Robolectric.buildActivity(BillPayActivity.class).setup();
        a = controller.get();
        RecordedRequest r = awaitRequest(BILL);
        a.findViewById(R.id.btnGoSelectMethod).performClick();
        return r;
    }

    private RecordedRequest choose(int button, String gatewayReply) throws Exception {
        reply(BILL, gatewayReply);
        requests.clear();
        a.findViewById(button).performClick();
        return awaitRequest(BILL);
    }

    /** Types the sender, taps Confirm and waits for create_session; the session expires at the given time. */
    private RecordedRequest confirm(String sender, String sid, long expiresAt) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
        reply(CREATE, "{\"session_id\":\"" + sid + "\",\"expires_at\":\"" + f.format(new Date(expiresAt)) + "\"}");
        ((EditText) a.findViewById(R.id.etSenderNumber)).setText(sender);
        requests.clear();
        a.findViewById(R.id.btnConfirmPayment).performClick();
        return awaitRequest(CREATE);
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private int visibility(int id) { return a.findViewById(id).getVisibility(); }

    private static void tick(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private static long inSeconds(int s) { return System.currentTimeMillis() + s * 1000L; }

    /** Lets the clock run and counts the status checks sent meanwhile. */
    private long statusChecksDuring(int seconds) throws Exception {
        settle();
        requests.clear();
        tick(seconds);
        settle();
        return requests.stream().filter(r -> r.getRequestUrl().encodedPath().equals(STATUS)).count();
    }

    private void replyPaid() throws Exception {
        reply(STATUS, "{\"status\":\"PAID\",\"trxid\":\"TX9\",\"new_expiry\":\"2030-01-31\"}");
        tick(4);
        waitUntil(() -> text(R.id.tvWaitTitle).equals("Payment Successful ✅"));
    }

    @Test
    public void billGatewaySessionAndPollingUntilPaid() throws Exception {
        RecordedRequest bill = openBill("{\"customer\":{\"cid\":\"100201\",\"profile\":\"20 Mbps\",\"router\":\"R-7\",\"amount\":1200}," + GATEWAYS + "]}");
        assertEquals(BILL + "?cid=100201", bill.getPath());
        assertEquals("৳ 1200", text(R.id.tvBillAmount));
        assertEquals("CID: 100201", text(R.id.tvBillCid));
        assertEquals("20 Mbps", text(R.id.tvBillPackage));
        assertEquals("R-7", text(R.id.tvBillRouter));
        assertEquals(View.VISIBLE, visibility(R.id.btnBkash));
        assertEquals(View.VISIBLE, visibility(R.id.btnNagad));
        assertEquals(View.GONE, visibility(R.id.btnRocket));

        assertEquals(BILL + "?cid=100201&provider=bkash", choose(R.id.btnBkash, BKASH).getPath());
        assertEquals(View.VISIBLE, visibility(R.id.pageGateway));
        assertEquals("bKash Send Money", text(R.id.tvGatewayTitle));
        assertEquals("Send the bill amount.\nThen enter your number.\n" + String.format(FIXED_LINE, "bKash"), text(R.id.tvInstruction));

        JSONObject body = new JSONObject(confirm("01712345678", "S1", inSeconds(600)).getBody().readUtf8());
        assertEquals("100201", body.getString("cid"));
        assertEquals("bkash", body.getString("provider"));
        assertEquals("01712345678", body.getString("sender_number"));
        assertEquals(View.VISIBLE, visibility(R.id.pageWait));
        assertEquals("01999888777", text(R.id.tvWaitReceiverNumber));
        assertTrue(text(R.id.tvTimer), text(R.id.tvTimer).matches("09:5\\d|10:00"));
        assertEquals(STATUS + "?sid=S1", awaitRequest(STATUS).getPath());

        a.findViewById(R.id.btnCopyWaitReceiver).performClick();
        ClipboardManager cb = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("01999888777", cb.getPrimaryClip().getItemAt(0).getText().toString());

        replyPaid();
        assertTrue(text(R.id.tvWaitStatus).startsWith("TrxID: TX9"));
        assertEquals("Paid", text(R.id.tvTimer));
        assertEquals("polling stops once paid", 0, statusChecksDuring(12));
    }

    @Test
    public void actionLabelFollowsAccountTypeAndNoReceiverCarriesOver() throws Exception {
        openBill("{\"amount\":500," + GATEWAYS + ",{\"provider\":\"rocket\"}]}");
        assertEquals("৳ 500", text(R.id.tvBillAmount));
        choose(R.id.btnBkash, "{\"gateway\":{\"receiver_number\":\"01999888777\",\"account_type\":\"Merchant\"}}");
        assertEquals("bKash Make Payment", text(R.id.tvGatewayTitle));
        a.findViewById(R.id.btnBackToMethod).performClick();
        choose(R.id.btnRocket, "{\"gateway\":{\"receiver_number\":\"01888777666\",\"account_type\":\"agent cash out\"}}");
        assertEquals("Rocket Cash Out", text(R.id.tvGatewayTitle));
        a.findViewById(R.id.btnBackToMethod).performClick();
        choose(R.id.btnNagad, "{\"ok\":true}");
        assertEquals("Nagad Send Money", text(R.id.tvGatewayTitle));
        assertEquals("no instruction: the fixed line alone", String.format(FIXED_LINE, "Nagad"), text(R.id.tvInstruction));

        confirm("01712345678", "S2", inSeconds(600));
        assertEquals("Waiting for Send Money", text(R.id.tvWaitTitle));
        assertEquals("N/A", text(R.id.tvWaitReceiverNumber));
    }

    @Test
    public void senderNumberMustBeElevenDigitsStartingWith01() throws Exception {
        openBill("{" + GATEWAYS + "]}");
        choose(R.id.btnBkash, BKASH);
        for (String bad : new String[]{"0171234567", "02123456789"}) {
            ShadowToast.reset();
            confirmWithoutReply(bad);
            assertTrue(bad, ShadowToast.getTextOfLatestToast().startsWith("সঠিক ১১ ডিজিট mobile number দিন"));
            assertTrue(bad, requests.stream().noneMatch(r -> r.getPath().startsWith(CREATE)));
            assertEquals(View.VISIBLE, visibility(R.id.pageGateway));
        }
    }

    private void confirmWithoutReply(String sender) throws Exception {
        ((EditText) a.findViewById(R.id.etSenderNumber)).setText(sender);
        requests.clear();
        a.findViewById(R.id.btnConfirmPayment).performClick();
        settle();
    }

    @Test
    public void statusRepliesAndCountdownEndTheSession() throws Exception {
        openBill("{" + GATEWAYS + "]}");
        choose(R.id.btnBkash, BKASH);
        reply(STATUS, "{\"status\":\"recharge_failed\",\"message\":\"Paid, recharge failed: call support\"}");
        confirm("01712345678", "S4", inSeconds(600));
        awaitRequest(STATUS);
        assertEquals("Paid, recharge failed: call support", text(R.id.tvWaitStatus));
        reply(STATUS, "{\"status\":\"expired\"}");
        tick(4);
        waitUntil(() -> text(R.id.tvWaitTitle).equals("Session Expired"));
        assertEquals("Expired", text(R.id.tvTimer));
        assertEquals(0, statusChecksDuring(8));

        // A new session from the gateway page runs out on the clock: expires_at is Dhaka wall time.
        reply(STATUS, "{\"status\":\"pending\"}");
        a.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.pageGateway));
        confirm("01712345678", "S5", inSeconds(90));
        tick(30);
        assertTrue(text(R.id.tvTimer), text(R.id.tvTimer).matches("01:00|00:5\\d"));
        tick(61);
        assertEquals("Expired", text(R.id.tvTimer));
        assertEquals(0, statusChecksDuring(8));
    }

    @Test
    public void pauseAndResumeKeepAPendingSessionGoingButNotAPaidOne() throws Exception {
        openBill("{" + GATEWAYS + "]}");
        choose(R.id.btnBkash, BKASH);
        reply(STATUS, "{\"status\":\"pending\"}");
        confirm("01712345678", "S6", inSeconds(600));
        awaitRequest(STATUS);

        controller.pause();
        assertEquals("no checks while paused", 0, statusChecksDuring(8));
        controller.resume();
        assertTrue("checks go on after resume", statusChecksDuring(8) >= 2);
        String shown = text(R.id.tvTimer);
        tick(3);
        assertNotEquals("the timer counts after resume", shown, text(R.id.tvTimer));
        assertTrue(text(R.id.tvTimer).compareTo(shown) < 0);

        replyPaid();
        controller.pause().resume();
        assertEquals(0, statusChecksDuring(12));
        assertEquals("Paid", text(R.id.tvTimer));
    }
}
