/*
 * Runs a mobile-banking bill payment as four on-screen steps inside one activity. It loads the
 * customer's bill and the gateways enabled for it, lets the user pick one, then fetches that
 * gateway's receiver number and instruction. It then posts the sender's number to open a payment
 * session. While the session is open, a countdown to the server's expiry time and a four-second
 * status poll run side by side on the main thread. They stop when the server reports paid or
 * expired, or when the timer runs out. Every network reply is moved onto the UI thread before it
 * touches views or the shared selection and session fields.
 */
package com.zalmero.client;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the inherited session for the customer id, the auth token sent with every request and the
 * fallback username.
 */
public class BillPayActivity extends BaseDrawerActivity {
    /**
     * Each endpoint URL is this prefix plus a script name and a query string.
     */
    private static final String API_BASE = "https://billing.example/pay/api/";

    private SwipeRefreshLayout swipe;
    private LinearLayout pageHome;
    private LinearLayout pageGateway;
    private LinearLayout pageWait;

    private TextView tvBillAmount;
    private TextView tvBillCid;
    private TextView tvBillUsername;
    private TextView tvBillPackage;
    private TextView tvBillRouter;
    private TextView tvBillStatus;

    private TextView tvGatewayTitle;
    private TextView tvPaymentLogic;
    private TextView tvInstruction;
    private EditText etSenderNumber;

    private TextView tvWaitTitle;
    private TextView tvWaitMessage;
    private TextView tvTimer;
    private TextView tvWaitStatus;
    private TextView tvWaitReceiverNumber;
    private ProgressBar waitProgress;

    private Button btnGoSelectMethod;
    private Button btnBkash, btnNagad, btnRocket;
    private Button btnBackToHome, btnConfirmPayment;
    private Button btnBackToMethod, btnCheckStatus;
    private Button btnCopyWaitReceiver;

    /**
     * The selected fields hold the gateway picked on page 1 and the data from selectProvider's
     * reply. They keep their values until the next pick and are read by the gateway page, the wait
     * page and the copy button.
     */
    private String selectedProvider = "";
    private String selectedProviderLabel = "";
    private String selectedReceiver = "";
    private String selectedInstruction = "";
    private String selectedAccountType = "";
    /**
     * An empty currentSid means no session exists, so manual checks and the poll loop do nothing
     * until create_session returns an id.
     */
    private String currentSid = "";
    /**
     * This is epoch milliseconds of the session deadline. startTimer computes the time left from
     * it, so a timer restarted in onResume keeps the same deadline instead of starting a fresh
     * window.
     */
    private long expiresMillis = 0L;
    /**
     * These flags are rebuilt from the gateways array on each bill load and decide which provider
     * buttons page 1 shows.
     */
    private boolean hasBkash, hasNagad, hasRocket;
    private boolean resumeSession = false;
    /**
     * This is set on the first paid status and reset only when a new session is created. Until
     * then it makes later status replies ignored.
     */
    private boolean paid = false;

    private CountDownTimer countDownTimer;
    /**
     * Because the handler is bound to the main looper, poll runs, reply handling and view updates
     * all happen on one thread and never race on these fields.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private Runnable pollRunnable;
    /**
     * The poll runnable checks this flag on every run, so clearing it ends the loop even if a run
     * is already under way.
     */
    private boolean polling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_pay);
        setupDrawer(R.id.nav_bill_pay);

        // Views must be bound before the listeners below, since every listener dereferences these
        // fields.
        bindViews();
        if (etSenderNumber != null) {
            // This caps typed input at 11 characters, the exact length createPaymentSession
            // accepts. Pasted text with separators is cut to 11 characters before digits are
            // extracted.
            etSenderNumber.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(11)
            });
        }

        swipe.setOnRefreshListener(this::loadBillInfo);
        btnGoSelectMethod.setOnClickListener(v -> showHomeWithMethodSelector());
        btnBkash.setOnClickListener(v -> selectProvider("bkash", "bKash"));
        btnNagad.setOnClickListener(v -> selectProvider("nagad", "Nagad"));
        btnRocket.setOnClickListener(v -> selectProvider("rocket", "Rocket"));
        btnBackToHome.setOnClickListener(v -> showPage(1));
        btnBackToMethod.setOnClickListener(v -> showPage(1));
        btnConfirmPayment.setOnClickListener(v -> createPaymentSession());
        // The manual check runs only after a session id exists. It passes silent=false so the busy
        // spinner shows and the buttons lock.
        btnCheckStatus.setOnClickListener(v -> { if (!currentSid.isEmpty()) checkPaymentStatus(false); });
        btnCopyWaitReceiver.setOnClickListener(v -> copyToClipboard(selectedReceiver));

        // Provider buttons start hidden and page 0 is shown before the bill request, so nothing
        // can be picked until a reply lists gateways.
        setProviderButtons(false, false, false);
        showPage(0);
        loadBillInfo();
    }

    private void bindViews() {
        swipe = findViewById(R.id.swipe);
        pageHome = findViewById(R.id.pageHome);
        pageGateway = findViewById(R.id.pageGateway);
        pageWait = findViewById(R.id.pageWait);

        tvBillAmount = findViewById(R.id.tvBillAmount);
        tvBillCid = findViewById(R.id.tvBillCid);
        tvBillUsername = findViewById(R.id.tvBillUsername);
        tvBillPackage = findViewById(R.id.tvBillPackage);
        tvBillRouter = findViewById(R.id.tvBillRouter);
        tvBillStatus = findViewById(R.id.tvBillStatus);

        tvGatewayTitle = findViewById(R.id.tvGatewayTitle);
        tvPaymentLogic = findViewById(R.id.tvPaymentLogic);
        tvInstruction = findViewById(R.id.tvInstruction);
        etSenderNumber = findViewById(R.id.etSenderNumber);

        tvWaitTitle = findViewById(R.id.tvWaitTitle);
        tvWaitMessage = findViewById(R.id.tvWaitMessage);
        tvTimer = findViewById(R.id.tvTimer);
        tvWaitStatus = findViewById(R.id.tvWaitStatus);
        tvWaitReceiverNumber = findViewById(R.id.tvWaitReceiverNumber);
        waitProgress = findViewById(R.id.waitProgress);

        btnGoSelectMethod = findViewById(R.id.btnGoSelectMethod);
        btnBkash = findViewById(R.id.btnBkash);
        btnNagad = findViewById(R.id.btnNagad);
        btnRocket = findViewById(R.id.btnRocket);
        btnBackToHome = findViewById(R.id.btnBackToHome);
        btnConfirmPayment = findViewById(R.id.btnConfirmPayment);
        btnBackToMethod = findViewById(R.id.btnBackToMethod);
        btnCheckStatus = findViewById(R.id.btnCheckStatus);
        btnCopyWaitReceiver = findViewById(R.id.btnCopyWaitReceiver);
    }

    @Override
    protected void onPause() {
        // Polling and the countdown are halted whenever the activity leaves the foreground, so no
        // status requests or timer ticks run in the background. onResume restarts them while the
        // session is still pending.
        resumeSession = polling;
        stopPolling();
        stopTimer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeSession) {
            resumeSession = false;
            startTimer();
            startPolling();
        }
    }

    /**
     * This strips every non-digit from the session's customer id, e.g. "CID-00123" gives "00123".
     * A null session or null id gives "", which loadBillInfo treats as logged out. The result is
     * used unencoded in query strings.
     */
    private String cid() {
        String c = session != null ? session.cid() : "";
        return (c == null ? "" : c).replaceAll("[^0-9]", "");
    }

    // Pages: 0 = bill summary, 1 = method selection, 2 = gateway instructions, 3 = waiting for payment
    private void showPage(int page) {
        pageHome.setVisibility(page == 0 || page == 1 ? View.VISIBLE : View.GONE);
        pageGateway.setVisibility(page == 2 ? View.VISIBLE : View.GONE);
        pageWait.setVisibility(page == 3 ? View.VISIBLE : View.GONE);

        // Page 0 hides the provider buttons. Page 1 shows the gateways the bill reply listed.
        if (page == 0) {
            btnGoSelectMethod.setVisibility(View.VISIBLE);
            btnBkash.setVisibility(View.GONE);
            btnNagad.setVisibility(View.GONE);
            btnRocket.setVisibility(View.GONE);
            btnBackToHome.setVisibility(View.GONE);
        }

        if (page == 1) {
            btnGoSelectMethod.setVisibility(View.GONE);
            setProviderButtons(hasBkash, hasNagad, hasRocket);
            btnBackToHome.setVisibility(View.GONE);
            tvBillStatus.setText("Payment method select করুন।");
        }
    }

    private void showHomeWithMethodSelector() {
        showPage(1);
    }

    /**
     * This is also the swipe-refresh handler. An empty customer id closes the activity instead of
     * sending a request.
     */
    private void loadBillInfo() {
        String cid = cid();
        if (cid.isEmpty()) {
            toast("CID পাওয়া যায়নি। Please login again.");
            finish();
            return;
        }

        swipe.setRefreshing(true);
        tvBillStatus.setText("Bill information loading...");

        ClientApi.getAbsolute(API_BASE + "bill_info.php?cid=" + cid, session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            swipe.setRefreshing(false);
            if (!ok) {
                tvBillStatus.setText(msg != null && !msg.isEmpty() ? msg : "Bill information load failed.");
                return;
            }

            JSONObject customer = json.optJSONObject("customer");
            // A missing customer object becomes an empty one, so each field falls back. The cid
            // falls back to the local id, the username to the session's, and profile and router to
            // N/A.
            if (customer == null) customer = new JSONObject();

            tvBillCid.setText("CID: " + customer.optString("cid", cid));
            tvBillUsername.setText(customer.optString("username", session.username()));
            tvBillPackage.setText(customer.optString("profile", "N/A"));
            tvBillRouter.setText(customer.optString("router", "N/A"));
            // The amount is taken from customer.amount, then the top-level amount, then 0.
            tvBillAmount.setText("৳ " + customer.optInt("amount", json.optInt("amount", 0)));

            // The flags are cleared before scanning, so a gateway the server no longer lists
            // disappears on refresh. Matching ignores case, unknown providers are skipped and
            // duplicate entries just set a flag twice.
            hasBkash = hasNagad = hasRocket = false;
            JSONArray gateways = json.optJSONArray("gateways");
            if (gateways != null) {
                for (int i = 0; i < gateways.length(); i++) {
                    JSONObject gw = gateways.optJSONObject(i);
                    if (gw == null) continue;
                    String p = gw.optString("provider", "").toLowerCase();
                    if ("bkash".equals(p)) hasBkash = true;
                    if ("nagad".equals(p)) hasNagad = true;
                    if ("rocket".equals(p)) hasRocket = true;
                }
            }
            setProviderButtons(hasBkash, hasNagad, hasRocket);

            if (!hasBkash && !hasNagad && !hasRocket) {
                tvBillStatus.setText("Payment Gateway setup করা নেই।");
                btnGoSelectMethod.setEnabled(false);
            } else {
                tvBillStatus.setText("Pay button চাপুন, তারপর payment method select করুন।");
                btnGoSelectMethod.setEnabled(true);
            }
        }));
    }

    private void setProviderButtons(boolean bkash, boolean nagad, boolean rocket) {
        btnBkash.setVisibility(bkash ? View.VISIBLE : View.GONE);
        btnNagad.setVisibility(nagad ? View.VISIBLE : View.GONE);
        btnRocket.setVisibility(rocket ? View.VISIBLE : View.GONE);
    }

    /**
     * The choice is stored before the request, so the label is ready when the reply builds the
     * gateway page. A failed reply leaves the user on page 1 with the message in the bill status
     * line.
     */
    private void selectProvider(String provider, String label) {
        selectedProvider = provider;
        selectedProviderLabel = label;
        String cid = cid();

        swipe.setRefreshing(true);
        ClientApi.getAbsolute(API_BASE + "bill_info.php?cid=" + cid + "&provider=" + provider, session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            swipe.setRefreshing(false);
            if (!ok) {
                tvBillStatus.setText(msg == null ? "Gateway load failed." : msg);
                return;
            }

            JSONObject gw = json.optJSONObject("gateway");
            // A reply without a gateway object clears the receiver, instruction and account type,
            // so nothing from an earlier selection carries over.
            if (gw == null) gw = new JSONObject();
            selectedReceiver = gw.optString("receiver_number", "");
            selectedInstruction = gw.optString("instruction", "");
            selectedAccountType = gw.optString("account_type", "");
            showGatewayInstructionPage();
        }));
    }

    /**
     * This matches substrings of the lowercased account type in order. "Merchant" gives Make
     * Payment, "agent cashout" gives Cash Out, and "personal" or an empty type gives Send Money.
     * "payment" is tested before "cash", so "cash payment" gives Make Payment.
     */
    private String paymentActionLabel() {
        String t = selectedAccountType == null ? "" : selectedAccountType.toLowerCase();
        if (t.contains("make") || t.contains("merchant") || t.contains("payment")) return "Make Payment";
        if (t.contains("cash")) return "Cash Out";
        return "Send Money";
    }

    /**
     * The title joins label and action, e.g. "Nagad Cash Out". The three instruction texts differ
     * only in the action named.
     */
    private void showGatewayInstructionPage() {
        String action = paymentActionLabel();
        tvGatewayTitle.setText(selectedProviderLabel + " " + action);

        String logic;
        if ("Make Payment".equals(action)) {
            logic = "আপনার " + selectedProviderLabel + " app/open করুন → Make Payment option select করুন → সঠিক amount দিয়ে payment complete করুন।";
        } else if ("Cash Out".equals(action)) {
            logic = "আপনার " + selectedProviderLabel + " app/open করুন → Cash Out option select করুন → সঠিক amount দিয়ে payment complete করুন।";
        } else {
            logic = "আপনার " + selectedProviderLabel + " app/open করুন → Send Money option select করুন → সঠিক amount দিয়ে payment complete করুন।";
        }
        tvPaymentLogic.setText(logic);
        String instruction = sanitizeInstruction(selectedInstruction);
        tvInstruction.setText((instruction.isEmpty() ? "" : instruction + "\n") + "নিচের বক্সে আপনার " + selectedProviderLabel + " number লিখে “Confirm Payment” বাটনে ক্লিক করুন।");

        // The sender field is cleared on every gateway page, so a number typed for another gateway
        // is not submitted by mistake.
        etSenderNumber.setText("");
        showPage(2);
    }

    /**
     * This splits on LF or CRLF, trims each line and drops blank lines and any line containing one
     * of the listed English or Bengali keywords. For example, "Line A\r\n\r\nNote: add CID\r\nLine
     * B" becomes "Line A\nLine B". Matching is by substring, so any line containing "note" is
     * dropped. Null input gives "".
     */
    private String sanitizeInstruction(String text) {
        if (text == null) return "";
        String[] lines = text.split("\\r?\\n");
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            String l = line == null ? "" : line.trim();
            String low = l.toLowerCase();
            if (low.contains("reference") || low.contains("refarence") || low.contains("ref.") || low.contains("note") || l.contains("রেফারেন্স") || l.contains("নোট") || l.contains("CID লিখুন")) continue;
            if (l.isEmpty()) continue;
            if (out.length() > 0) out.append("\n");
            out.append(l);
        }
        return out.toString().trim();
    }

    /**
     * This picks one of three texts with the same action label as the title. The ten minutes they
     * mention matches the fallback in parseServerTime, but the countdown itself follows the
     * server's expiry.
     */
    private String waitDialogText() {
        String action = paymentActionLabel();
        if ("Make Payment".equals(action)) {
            return "প্রিয় গ্রাহক, উপরের Merchant/Receiver Number টি Copy করে আপনার Mobile Banking app থেকে Make Payment করুন।\n\n" +
                    "Payment করার সময় আপনি ১০ মিনিট সময় পাবেন। এই সময়ের মধ্যে সঠিক amount Make Payment করুন।\n\n" +
                    "আপনি টাকা পাঠানোর সাথে সাথে system payment verify করবে। Payment successful হলে আপনার internet recharge automatically complete হবে এবং আপনার mobile-এ SMS যাবে।\n\n" +
                    "Payment complete করার পর এই page বন্ধ করবেন না। Success message না আসা পর্যন্ত অপেক্ষা করুন।";
        }
        if ("Cash Out".equals(action)) {
            return "প্রিয় গ্রাহক, উপরের Agent/Receiver Number টি Copy করে আপনার Mobile Banking app থেকে Cash Out করুন।\n\n" +
                    "Payment করার সময় আপনি ১০ মিনিট সময় পাবেন। এই সময়ের মধ্যে সঠিক amount Cash Out করুন।\n\n" +
                    "আপনি টাকা পাঠানোর সাথে সাথে system payment verify করবে। Payment successful হলে আপনার internet recharge automatically complete হবে এবং আপনার mobile-এ SMS যাবে।\n\n" +
                    "Cash Out complete করার পর এই page বন্ধ করবেন না। Success message না আসা পর্যন্ত অপেক্ষা করুন।";
        }
        return "প্রিয় গ্রাহক, উপরের Receiver Number টি Copy করে আপনার Mobile Banking app থেকে Send Money করুন।\n\n" +
                "Payment করার সময় আপনি ১০ মিনিট সময় পাবেন। এই সময়ের মধ্যে সঠিক amount Send Money করুন।\n\n" +
                "আপনি টাকা পাঠানোর সাথে সাথে system payment verify করবে। Payment successful হলে আপনার internet recharge automatically complete হবে এবং আপনার mobile-এ SMS যাবে।\n\n" +
                "টাকা পাঠানোর পর এই page বন্ধ করবেন না। Success message না আসা পর্যন্ত অপেক্ষা করুন।";
    }


    /**
     * The text is trimmed before copying. Null or blank text only shows a toast, and a missing
     * clipboard service copies nothing and shows no toast.
     */
    private void copyToClipboard(String text) {
        if (text == null || text.trim().isEmpty()) {
            toast("Copy করার মতো number পাওয়া যায়নি।");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Receiver Number", text.trim());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            toast("Receiver number copied");
        }
    }

    private void createPaymentSession() {
        String cid = cid();
        // The sender is reduced to digits before validation. A null Editable counts as empty,
        // which then fails the pattern.
        String sender = etSenderNumber.getText() == null ? "" : etSenderNumber.getText().toString().replaceAll("[^0-9]", "");

        if (selectedProvider.isEmpty()) {
            toast("Payment method select করুন।");
            return;
        }
        // This requires 11 digits starting with 01, e.g. 01712345678. The provider is checked
        // first, so without a selection the number is never validated.
        if (!sender.matches("^01\\d{9}$")) {
            etSenderNumber.requestFocus();
            toast("সঠিক ১১ ডিজিট mobile number দিন। Example: 01XXXXXXXXX");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("cid", cid);
            body.put("provider", selectedProvider);
            body.put("sender_number", sender);
        } catch (Exception ignored) {}

        // Disabling confirm and the provider buttons during the request stops a second session
        // from being created by repeated taps.
        setBusy(true);
        ClientApi.postAbsolute(API_BASE + "create_session.php", body, session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            setBusy(false);
            if (!ok) {
                toast(msg != null && !msg.isEmpty() ? msg : "Payment session create failed.");
                return;
            }

            // A new id replaces any earlier session, and paid is reset so this session's replies
            // are not ignored. A reply without session_id leaves the id empty, so the timer runs
            // but no status is ever checked.
            currentSid = json.optString("session_id", "");
            paid = false;
            String expiresAt = json.optString("expires_at", "");
            expiresMillis = parseServerTime(expiresAt);

            tvWaitTitle.setText("Waiting for " + paymentActionLabel());
            tvWaitReceiverNumber.setText(selectedReceiver != null && !selectedReceiver.isEmpty() ? selectedReceiver : "N/A");
            tvWaitMessage.setText(waitDialogText());
            tvWaitStatus.setText("Payment pending... টাকা পাঠানোর পর অপেক্ষা করুন।");
            btnCheckStatus.setVisibility(View.VISIBLE);
            waitProgress.setProgress(0);

            showPage(3);
            startTimer();
            startPolling();
        }));
    }

    /**
     * This expects "yyyy-MM-dd HH:mm:ss" as wall-clock time in Asia/Dhaka (UTC+6), so 14:30:00
     * there is 08:30:00 UTC. An empty, null or malformed value makes parse throw, which gives now
     * plus 600000 ms.
     */
    private long parseServerTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
            Date d = f.parse(s);
            if (d != null) return d.getTime();
        } catch (Exception ignored) {}
        return System.currentTimeMillis() + 10 * 60 * 1000L;
    }

    /**
     * The time left is clamped to at least 1000 ms, so a deadline already past still runs a
     * one-second timer that ends in onFinish. Progress is measured against the time left when the
     * timer starts, so after a resume the bar restarts at 0.
     */
    private void startTimer() {
        stopTimer();
        long remaining = Math.max(1000L, expiresMillis - System.currentTimeMillis());
        final long total = Math.max(remaining, 1000L);

        countDownTimer = new CountDownTimer(remaining, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 600000 ms total and 450000 ms left, the text is 07:30 and progress is
                // 150000*100/600000 = 25.
                long sec = millisUntilFinished / 1000L;
                long m = sec / 60L;
                long s = sec % 60L;
                tvTimer.setText(String.format(Locale.US, "%02d:%02d", m, s));
                int passed = (int) Math.max(0, total - millisUntilFinished);
                int progress = (int) Math.min(100, (passed * 100L) / total);
                waitProgress.setProgress(progress);
            }

            @Override
            public void onFinish() {
                tvTimer.setText("Expired");
                waitProgress.setProgress(100);
                tvWaitStatus.setText("Payment session expired হয়েছে। আবার চেষ্টা করুন।");
                stopPolling();
            }
        };
        countDownTimer.start();
    }

    /**
     * The field is nulled after cancel, so repeated calls are harmless, and startTimer calling
     * this first ensures only one timer ever ticks.
     */
    private void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * The first check is posted at once. Each run requests a status and reschedules itself 4000 ms
     * later without waiting for the reply, so slow replies can arrive out of order. The loop ends
     * when polling is cleared or no session id exists.
     */
    private void startPolling() {
        stopPolling();
        polling = true;
        pollRunnable = new Runnable() {
            @Override public void run() {
                if (!polling || currentSid.isEmpty()) return;
                checkPaymentStatus(true);
                pollHandler.postDelayed(this, 4000L);
            }
        };
        pollHandler.post(pollRunnable);
    }

    /**
     * The flag is cleared before removing the pending runnable, so a run that is already executing
     * does not queue another request.
     */
    private void stopPolling() {
        polling = false;
        if (pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    /**
     * Poll calls pass silent=true and leave the busy state alone, while manual calls lock the
     * buttons until the reply. A reply with no status counts as pending.
     */
    private void checkPaymentStatus(boolean silent) {
        if (currentSid.isEmpty()) return;
        if (!silent) setBusy(true);

        ClientApi.getAbsolute(API_BASE + "check_status.php?sid=" + currentSid, session.token(), (ok, json, msg) -> runOnUiThread(() -> {
            if (!silent) setBusy(false);
            // A reply that lands after the paid one, such as a slower pending poll, leaves the paid result.
            if (paid) return;
            if (!ok) {
                tvWaitStatus.setText(msg != null && !msg.isEmpty() ? msg : "Status check failed.");
                return;
            }

            String status = json.optString("status", "pending");
            // Paid stops both the timer and the poll and shows trxid and new_expiry, with "-" for
            // any missing value. The check button is hidden because the outcome is final.
            if ("paid".equalsIgnoreCase(status)) {
                paid = true;
                stopPolling();
                stopTimer();
                tvTimer.setText("Paid");
                waitProgress.setProgress(100);
                String trx = json.optString("trxid", "-");
                String expiry = json.optString("new_expiry", "-");
                tvWaitTitle.setText("Payment Successful ✅");
                tvWaitMessage.setText("Your payment has been verified successfully and your internet account has been recharged.");
                tvWaitStatus.setText("TrxID: " + trx + "\nNew Expiry: " + expiry);
                btnCheckStatus.setVisibility(View.GONE);
            } else if ("expired".equalsIgnoreCase(status)) {
                stopPolling();
                stopTimer();
                tvTimer.setText("Expired");
                tvWaitTitle.setText("Session Expired");
                tvWaitStatus.setText("Payment session expired হয়েছে। আবার চেষ্টা করুন।");
            } else if ("recharge_failed".equalsIgnoreCase(status)) {
                tvWaitStatus.setText(json.optString("message", "Payment পাওয়া গেছে, কিন্তু recharge failed হয়েছে।"));
            } else {
                tvWaitStatus.setText("Payment pending... verification চলতেছে।");
            }
        }));
    }

    /**
     * The swipe spinner doubles as the busy indicator. The check and copy buttons are never locked
     * by this.
     */
    private void setBusy(boolean busy) {
        swipe.setRefreshing(busy);
        btnConfirmPayment.setEnabled(!busy);
        btnBkash.setEnabled(!busy);
        btnNagad.setEnabled(!busy);
        btnRocket.setEnabled(!busy);
        btnGoSelectMethod.setEnabled(!busy);
    }

    /**
     * Leaving the wait page goes back to the gateway page without stopping the timer or poll,
     * since showPage touches neither. Pages 0 and 1 share pageHome, so back from either falls
     * through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (pageWait.getVisibility() == View.VISIBLE) {
            showPage(2);
        } else if (pageGateway.getVisibility() == View.VISIBLE) {
            showPage(1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every message uses the long toast duration.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
