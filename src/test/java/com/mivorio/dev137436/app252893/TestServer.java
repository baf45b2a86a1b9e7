package com.mivorio.dev137436.app252893;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** A loopback HTTP server on the port that the app's resources name, and a wait on the main looper. */
final class TestServer {
    private final HttpServer server;
    private final Map<String, String[]> pages = new HashMap<>();
    private final Map<String, byte[]> bodies = new HashMap<>();
    /** Paths whose body is sent slowly, a kilobyte at a time. */
    final java.util.Set<String> slow = new java.util.HashSet<>();

    TestServer() throws IOException {
        // Fixed loopback port 8765, so a second instance fails to bind until the first is stopped.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", pages.get(path)[0]);
                // The full length goes out first, so the client knows the size before a slow body
                // arrives.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Sent in 1024-byte chunks, each flushed. For example, 2500 bytes go as 1024,
                    // 1024 and 452, and a slow path then takes about 90 ms.
                    for (int i = 0; i < body.length; i += 1024) {
                        out.write(body, i, Math.min(1024, body.length - i));
                        out.flush();
                        if (slow.contains(path)) sleep(30);
                    }
                } catch (IOException e) {
                    // the client stopped reading
                }
            }
            exchange.close();
        });
        server.start();
    }

    TestServer serve(String path, String type, byte[] body) {
        pages.put(path, new String[]{type});
        bodies.put(path, body);
        return this;
    }

    TestServer serve(String path, String type, String body) {
        return serve(path, type, body.getBytes());
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the broadcasts with the given actions, in order. */
    static java.util.List<android.content.Intent> record(android.content.Context context, String... actions) {
        java.util.List<android.content.Intent> got = new java.util.ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Broadcasts that carry the default category still match, and so do broadcasts with no
        // category.
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, android.content.Intent i) {
                got.add(i);
            }
        }, filter);
        return got;
    }

    /** The next service intent that the app started, skipping the player's bind intents. */
    static android.content.Intent nextStarted() {
        android.content.Intent started;
        do {
            started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && "com.mivorio.dev137436.app252893.audio.action.START".equals(started.getAction()));
        return started;
    }

    /** Runs the next service that the app started, as the system would, and returns it. */
    static <T extends android.app.Service> T runStarted(Class<T> type) {
        android.content.Intent started = nextStarted();
        if (started == null || !type.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + started);
        }
        T service = org.robolectric.Robolectric.buildService(type, started).create().get();
        try {
            // getDeclaredMethod finds onHandleIntent only if type itself declares it. The call
            // runs on the test thread.
            java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", android.content.Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, started);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs whatever the service posted to the main looper before returning.
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds. The condition is checked about every 20 ms, plus the time
        // spent idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
    }
}
