package local.codex.carassist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import local.codex.carassist.stub.AssistServer;
import local.codex.carassist.stub.Host;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app for the tests as Android and the host would: MainActivity, the service it starts,
 * the main looper, and the assist-server stand-in on loopback at BuildConfig.SERVER.
 */
abstract class Harness {
    static final MockWebServer server;

    static {
        try {
            server = Host.loopback();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    AssistServer assist;
    File downloads;
    MainActivity activity;
    SharedPreferences prefs;
    ServiceController<AssistService> service;
    /** The app's socket on the server side, for raw messages. */
    volatile WebSocket socket;

    @Before
    public void open() throws Exception {
        drain();
        // FileProvider caches its roots per authority, and each test has a new files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        downloads = Files.createTempDirectory("downloads").toFile();
        assist = new AssistServer(downloads);
        serve(assist);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    @After
    public void close() {
        if (service != null) service.destroy();
    }

    /** Serves through the dispatcher, keeping hold of the app's socket. */
    void serve(Dispatcher dispatcher) {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                MockResponse response = dispatcher.dispatch(request);
                WebSocketListener listener = response.getWebSocketListener();
                return listener == null ? response : response.withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response opened) {
                        socket = ws;
                        listener.onOpen(ws, opened);
                    }
                });
            }
        });
    }

    /** Starts a session and waits until the socket is open. */
    void begin() throws Exception {
        tap("同意并开始协助");
        await(() -> prefs.getString("status", "").equals("已连接，请将协助码发给维护人员"));
    }

    void claim() throws Exception {
        assist.claim();
        await(() -> prefs.getBoolean("claimed", false));
    }

    void tap(String label) {
        button(label).performClick();
        run();
    }

    /** The button with that label, shown or not; null when there is none. */
    Button button(String label) {
        return button(activity.getWindow().getDecorView(), label);
    }

    private static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    boolean shows(String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    /** One second of the main looper, then the services started meanwhile. */
    void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service = Host.services(service);
    }

    void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            run();
        }
    }

    static void drain() throws Exception {
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) { }
    }

    /** The next request to the path, skipping others; null when none comes. */
    static RecordedRequest next(String path) throws Exception {
        for (RecordedRequest request; (request = server.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().equals(path)) return request;
        }
        return null;
    }

    static JSONObject posted(String path) throws Exception {
        return new JSONObject(next(path).getBody().clone().readUtf8());
    }

    /** Whether the stand-in lists the task in that state. */
    boolean listed(String id, String state) {
        try {
            return assist.list().contains(id + " " + state);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
