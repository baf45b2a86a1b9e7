/*
 * Plain JUnit tests of HttpHelper against a JDK HttpServer on a free local port. Every path gets
 * the same 40000 bytes of the value 7, labelled text/html for paths ending in .html and audio/mpeg
 * otherwise, so a test picks the response type by its path. The tests check content-type refusal,
 * and that downloadToFile reports the total and progress, writes the body and removes the file
 * when the listener cancels.
 */
package com.mivorio.dev137436.app252893;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private final byte[] body = new byte[40000];

    @Before
    public void serve() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, read back through getAddress in open.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is sent with the headers, so the response has a known size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private HttpURLConnection open(String path) throws Exception {
        return HttpHelper.openConnection("http://127.0.0.1:" + server.getAddress().getPort() + path, "audio/*", null, 5000, 5000);
    }

    @Test
    public void refusesListedContentTypes() throws Exception {
        assertTrue(HttpHelper.hasUnacceptableContentType(open("/page.html"), Arrays.asList("text/html")));
        assertFalse(HttpHelper.hasUnacceptableContentType(open("/a.mp3"), Arrays.asList("text/html")));
    }

    @Test
    public void downloadReportsProgressAndStopsOnCancel() throws Exception {
        List<Long> progress = new ArrayList<>();
        long[] total = new long[1];
        File file = new File(tmp.getRoot(), "a.mp3");
        assertTrue(HttpHelper.downloadToFile(open("/a.mp3"), file, new HttpHelper.ProgressListener() {
            public boolean onProgress(long bytes) { progress.add(bytes); return false; }
            public void addTotalBytes(long bytes) { total[0] += bytes; }
        }));
        assertEquals(body.length, total[0]);
        // The last progress value equals the whole body, so progress is reported as a running
        // total.
        assertEquals(Long.valueOf(body.length), progress.get(progress.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        File cancelled = new File(tmp.getRoot(), "b.mp3");
        assertFalse(HttpHelper.downloadToFile(open("/b.mp3"), cancelled, new HttpHelper.ProgressListener() {
            // Returning true from onProgress cancels: downloadToFile returns false and b.mp3 is
            // not left behind.
            public boolean onProgress(long bytes) { return true; }
            public void addTotalBytes(long bytes) { }
        }));
        assertFalse(cancelled.exists());
        // Only a.mp3 is left in the folder, so the cancelled download left no file under another
        // name either.
        assertEquals(1, tmp.getRoot().list().length);
    }
}
