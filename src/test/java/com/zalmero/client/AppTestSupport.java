package com.zalmero.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app against a MockWebServer through the API setting; replies are set per path. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected MockWebServer server;
    protected final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The app keeps these in statics across screens; each test starts from a fresh process.
        setStatic(VersionUpdateChecker.class, "running", false);
        setStatic(VersionUpdateChecker.class, "showingDialog", false);
        setStatic(VersionUpdateChecker.class, "lastJson", null);
        setStatic(VoiceNoticeSpeaker.class, "tts", null);
        setStatic(VoiceNoticeSpeaker.class, "ready", false);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                MockResponse r = replies.get(request.getRequestUrl().encodedPath());
                return r != null ? r : json("{\"ok\":true}");
            }
        });
        server.start();
        System.setProperty(ClientApi.ORIGIN_PROPERTY, server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        AppPresenceManager.stop();
        server.shutdown();
        System.clearProperty(ClientApi.ORIGIN_PROPERTY);
    }

    protected static Application app() { return RuntimeEnvironment.getApplication(); }

    protected static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    protected void reply(String path, String body) { replies.put(path, json(body)); }

    protected void login() { new SessionManager(app()).save("tok-1", "rahim", "100201"); }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp threads). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Waits for a request to the path (without query) and for its reply to be handled. */
    protected RecordedRequest awaitRequest(String path) throws InterruptedException {
        RecordedRequest[] found = new RecordedRequest[1];
        waitUntil(() -> {
            for (RecordedRequest r : requests) if (r.getRequestUrl().encodedPath().equals(path)) { found[0] = r; return true; }
            return false;
        });
        settle();
        return found[0];
    }

    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app(), cls));
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
