/*
 * Checks ClientApi's callback contract against a mock HTTP server, using replies and recorded
 * requests inherited from AppTestSupport. The call helper turns the asynchronous callback into a
 * blocking Result through a latch, and asserts on every use that the callback ran on another
 * thread and got a non-null JSONObject. The first test walks through each failure kind: refusal in
 * the body, error status with or without JSON, non-JSON body, and no server at all. The second
 * test reads the last recorded request to check path, method, bearer header and JSON body.
 */
package com.zalmero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class ClientApiTest extends AppTestSupport {
    /**
     * Written on the callback thread and read after the latch await; the countDown/await pair
     * makes these plain fields visible to the test thread.
     */
    private static final class Result { boolean ok; JSONObject json; String msg; Thread thread; }

    /**
     * Waits up to 20 seconds for the callback, so a request that never calls back fails here
     * instead of hanging the test.
     */
    private static Result call(Consumer<ClientApi.Callback> request) throws InterruptedException {
        Result r = new Result();
        CountDownLatch done = new CountDownLatch(1);
        request.accept((ok, json, msg) -> {
            r.ok = ok; r.json = json; r.msg = msg; r.thread = Thread.currentThread();
            done.countDown();
        });
        assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
        // A callback invoked synchronously on the caller's thread would fail this check.
        assertNotSame("callback runs off the calling thread", Thread.currentThread(), r.thread);
        assertNotNull(r.json);
        return r;
    }

    private static Result get(String path) throws InterruptedException { return call(cb -> ClientApi.get(path, "tok-1", cb)); }

    /**
     * Assumes at least one request was recorded; with none, the index is -1 and get throws.
     */
    private RecordedRequest last() { return requests.get(requests.size() - 1); }

    @Test
    public void failuresGiveOkFalseWithAReadableMessageAndANonNullJson() throws Exception {
        // A 200 reply with ok false passes the server's message straight through.
        reply("/api/a.php", "{\"ok\":false,\"message\":\"Your account is expired\"}");
        Result r = get("a.php");
        assertFalse(r.ok);
        assertEquals("Your account is expired", r.msg);

        // A 401 with only a message still delivers that message both as msg and inside json.
        replies.put("/api/b.php", json("{\"message\":\"Session expired\"}").setResponseCode(401));
        r = get("b.php");
        assertFalse(r.ok);
        assertEquals("Session expired", r.msg);
        assertEquals("Session expired", r.json.getString("message"));

        // The 500 status wins over ok true in the body, and the message names the status code.
        replies.put("/api/c.php", json("{\"ok\":true}").setResponseCode(500));
        r = get("c.php");
        assertFalse(r.ok);
        assertTrue(r.msg, r.msg.contains("500"));

        // A body that isn't JSON still yields an empty JSONObject, never null, plus a non-empty
        // message.
        replies.put("/api/d.php", json("<html>Bad gateway</html>"));
        r = get("d.php");
        assertFalse(r.ok);
        assertFalse(r.msg.isEmpty());
        assertEquals(0, r.json.length());

        replies.put("/api/e.php", json("<html>Bad gateway</html>").setResponseCode(502));
        r = get("e.php");
        assertFalse(r.ok);
        assertTrue(r.msg, r.msg.contains("502"));

        int closedPort;
        // Port 0 lets the OS pick a free port, and closing the socket at the end of the try block
        // leaves nothing listening there, so the connection itself fails and no HTTP reply
        // arrives.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        System.setProperty(ClientApi.ORIGIN_PROPERTY, "http://127.0.0.1:" + closedPort);
        r = get("f.php");
        assertFalse(r.ok);
        assertFalse(r.msg.isEmpty());
        assertEquals(0, r.json.length());
    }

    @Test
    public void requestsCarryTheTokenTheJsonBodyAndGoToTheConfiguredServer() throws Exception {
        Result r = get("dashboard.php?x=1");
        assertTrue(r.ok);
        // Relative paths get the /api/ prefix and keep their query string.
        assertEquals("/api/dashboard.php?x=1", last().getPath());
        assertEquals("GET", last().getMethod());
        assertEquals("Bearer tok-1", last().getHeader("Authorization"));

        // An empty token and a null token both leave the Authorization header out.
        call(cb -> ClientApi.get("notices.php", "", cb));
        assertNull(last().getHeader("Authorization"));
        call(cb -> ClientApi.get("notices.php", null, cb));
        assertNull(last().getHeader("Authorization"));

        JSONObject body = new JSONObject().put("cid", "100201").put("amount", 500);
        call(cb -> ClientApi.post("support_ticket.php", body, "tok-2", cb));
        assertEquals("POST", last().getMethod());
        assertEquals("/api/support_ticket.php", last().getPath());
        assertTrue(last().getHeader("Content-Type").startsWith("application/json"));
        // The sent body is parsed back, so value types are checked too: amount must still be the
        // number 500.
        JSONObject sent = new JSONObject(last().getBody().readUtf8());
        assertEquals("100201", sent.getString("cid"));
        assertEquals(500, sent.getInt("amount"));
        assertEquals("Bearer tok-2", last().getHeader("Authorization"));

        // For absolute URLs only the path and query are checked, and they must arrive at the
        // recorded server unchanged.
        call(cb -> ClientApi.getAbsolute("https://billing.example/pay/api/bill.php?cid=100201&m=5", "tok-1", cb));
        assertEquals("/pay/api/bill.php?cid=100201&m=5", last().getPath());
        call(cb -> ClientApi.postAbsolute("https://billing.example/pay/api/session.php", body, "tok-1", cb));
        assertEquals("/pay/api/session.php", last().getPath());
        assertEquals("POST", last().getMethod());
    }
}
