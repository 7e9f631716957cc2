/*
 * These Robolectric tests drive AudioCacheService through onStartCommand and check its DOWNLOAD
 * and DELETE handling against a real loopback HTTP server. The server returns the AUDIO bytes as
 * audio/mpeg, an HTML page for any .html path, and 404 for paths starting with /missing, and it
 * counts every request. Started services are run with inherited helpers, and broadcasts captured
 * by listen are read back with last.
 */
package com.calsavo.mohdevesp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calsavo.mohdevesp.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The DOWNLOAD and DELETE jobs of AudioCacheService, served by a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest extends ServiceTestSupport {
    static final String BROADCAST = "com.calsavo.mohdevesp.AudioCache.broadcast.";
    static final String EXTRA = "com.calsavo.mohdevesp.extra.";
    /**
     * The 20000 bytes are filled in setUp with the low byte of each index, so a truncated or
     * shifted copy fails the byte comparison.
     */
    static final byte[] AUDIO = new byte[20000];

    HttpServer server;
    String base;
    /**
     * This is an AtomicInteger because the server handles requests on its own threads.
     */
    final AtomicInteger requests = new AtomicInteger();
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually
        // chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A response length of -1 means no body, matching the 404 case where nothing is
            // written.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.startsWith("/missing")) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Only the cache-level broadcasts are captured, not FileDownloader's own.
        listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED");
        service = createCacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Intent download(String uri) {
        return new Intent("com.calsavo.mohdevesp.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    void start(Intent intent) {
        // onStartCommand is called directly with start id 1 instead of starting the service
        // through the system.
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void downloadsLandInTheCacheDirectory() throws Exception {
        // An immutable broadcast PendingIntent; the test later expects its "play" action to be the
        // first broadcast the app sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(download(base + "one.mp3"));
        start(download(base + "two.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Runs one started service, so the progress notification can be checked before the rest
        // run; it is expected to show all 20000 bytes.
        runNextService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        runStartedServices();

        for (String name : new String[]{"one.mp3", "two.mp3"}) {
            String uri = base + name;
            String path = service.getCachedFilePath(uri);
            // Each file is expected in the cache directory under the uri's last path segment.
            assertEquals(new File(service.getCacheDirectory(), name).getAbsolutePath(), path);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
            assertTrue(service.isItemCached(uri));
        }
        Intent downloaded = last(BROADCAST + "DOWNLOADED");
        assertEquals(base + "two.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getCachedFilePath(base + "two.mp3"), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(base + "two.mp3", last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfACachedFileIsNotRepeated() throws Exception {
        start(download(base + "one.mp3"));
        runStartedServices();
        start(download(base + "one.mp3"));
        // A second request for a cached uri must start no service; the answer comes by broadcast
        // once the looper is idled.
        assertNull(shadowOf(app).getNextStartedService());
        idle();
        assertEquals(base + "one.mp3", last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // The item is expected to read READY, with only one HTTP request made and no foreground
        // notification shown.
        assertEquals(CacheState.READY, service.getItem(base + "one.mp3").state);
        assertEquals(1, requests.get());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Both a 404 and an unacceptable HTML type must end in ERROR with a non-empty FILE extra
        // and no file left at the cached path.
        for (String name : new String[]{"missing.mp3", "page.html"}) {
            received.clear();
            start(download(base + name));
            runStartedServices();
            assertEquals(CacheState.ERROR, service.getItem(base + name).state);
            assertTrue(last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
            assertFalse(new File(service.getCachedFilePath(base + name)).exists());
        }
        // An empty uri must be rejected before any service or foreground notification starts.
        start(download(""));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "one.mp3";
        start(download(uri));
        runStartedServices();
        String path = service.getCachedFilePath(uri);
        start(new Intent("com.calsavo.mohdevesp.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // Deletion finishes asynchronously, so the test waits for the DELETED broadcast before
        // checking anything.
        await(() -> last(BROADCAST + "DELETED") != null);
        assertEquals(uri, last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // After deletion the item is expected back in READY and no longer cached.
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertFalse(service.isItemCached(uri));
    }
}
