package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevo.moha_lasquale.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track cache, driven by its intents against an HTTP server of its own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * This prefix builds every action and extra name, for example P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.soltevo.moha_lasquale.";
    /**
     * The array is static and refilled with 7s in setUp. The same object is compared byte for byte
     * with the downloaded file.
     */
    private static final byte[] BODY = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;
    private String base;
    /**
     * The field is written on the server's handler thread and read on the test thread, hence
     * volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 picks any free port. base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", x -> {
            accept = x.getRequestHeaders().getFirst("Accept");
            reply(x, "audio/mpeg", BODY);
        });
        server.createContext("/page", x -> reply(x, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The filter listens for five broadcast kinds. Adding CATEGORY_DEFAULT lets broadcasts
        // that carry that category match, because a filter rejects any intent with a category the
        // filter lacks.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are kept in arrival order. last() relies on that order to find the
                // latest one.
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Nulling mInstance drops the receiver registered in setUp along with every other
        // registration.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cache2", null);
    }

    /**
     * The full length is sent before the body. Closing the response stream ends the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static Intent cacheIntent(String action, String url) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Reaches the service through the binder its onBind returns, so tests can call its methods
     * directly.
     */
    private static AudioCacheService bound(ServiceController<AudioCacheService> c) {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) c.get().onBind(new Intent());
        return binder.service.get();
    }

    /** Runs the services the cache started, one after another, and delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    private void pump() throws ClassNotFoundException {
        // The first idle delivers whatever startCommand posted. The loop then keeps taking started
        // services until none is left, so a service started by another one also runs.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(next.getComponent().getClassName());
            // handleIntent runs onHandleIntent on the test thread, so the download is done before
            // the next idle delivers its broadcast.
            Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the latest broadcast of that kind, or null if there was none. Callers dereference
     * the result, so a missing broadcast fails the test with a NullPointerException.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) found = intent;
        }
        return found;
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndASecondOneFindsItThere() throws Exception {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", url)).create().startCommand(0, 1);
        pump();
        AudioCacheService service = c.get();
        // The TO_PATH file must sit directly in the cache's directory and hold exactly BODY.
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(service.cache.getDirectory(), new File(path).getParent());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        CacheItem item = service.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.fileName);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URL again must not download anything. It answers ALREADY_IN_CACHE with the path
        // of the first download.
        c.withIntent(cacheIntent("DOWNLOAD", url)).startCommand(0, 2);
        pump();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorAndOfflineDownloadStartsNothing() throws Exception {
        String url = base + "/page";
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", url)).create().startCommand(0, 1);
        pump();
        Intent error = last("ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        // The error names the URL in extra.FILE. Its message must mention the text/html content
        // type, the item must be in ERROR state, and no file may be left at its path.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, c.get().getItem(url).state);
        assertFalse(new File(c.get().getPath(url)).exists());
        assertTrue(shadowOf(c.get()).isForegroundStopped());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline. A download then starts no service and
        // adds no entry, yet the service still leaves the foreground.
        shadowOf(cm).setActiveNetworkInfo(null);
        c.withIntent(cacheIntent("DOWNLOAD", base + "/track.mp3")).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(c.get().hasEntry(base + "/track.mp3"));
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        // AsyncTasks run inline, so the file is gone before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", url)).create().startCommand(0, 1);
        pump();
        String path = c.get().getPath(url);
        c.withIntent(cacheIntent("DELETE", url)).startCommand(0, 2);
        pump();
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(c.get().isCached(url));
    }

    @Test
    public void saveCacheThenLoadCacheRestoresTheEntries() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bound(first);
        // Entries are written to the file named by setCurrentFile when SAVE_CACHE is handled.
        service.setCurrentFile("audio_cache.dat");
        service.setStatus("http://a/1.mp3", CacheState.QUEUED);
        service.markDownloaded("http://a/2.mp3", true);
        first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        pump();
        first.destroy();
        // Dropping the in-memory map for that name makes the second service read the entries from
        // disk. The hasEntry check below confirms that they start out missing.
        AudioCacheService.putCache("audio_cache.dat", null);

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        service = bound(second);
        service.setCurrentFile("audio_cache.dat");
        assertFalse(service.hasEntry("http://a/1.mp3"));
        second.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "audio_cache.dat")).startCommand(0, 1);
        pump();
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheState.QUEUED, service.getItem("http://a/1.mp3").state);
        assertTrue(service.isCached("http://a/2.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedThereAndStillAutoplays() throws Exception {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bound(c);
        // The download is asked for while Audio565699_cache.dat is current, and the current file
        // is switched before it runs. The entry and the file must still land in the Audio565699
        // map, and the PendingIntent must still be sent.
        service.setCurrentFile("Audio565699_cache.dat");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.download(url, false, true, play);
        service.setCurrentFile("audio_cache.dat");
        pump();
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheMap other = AudioCacheMap.load(app, "Audio565699_cache.dat");
        assertTrue(other.isCached(url));
        assertTrue(new File(other.getPath(url)).exists());
        // Sending the PendingIntent shows up among the application's recorded broadcasts.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeKeepsDownloadedEntriesAndCopiesTheRest() {
        // Case by case: "a" is downloaded in stored and keeps its path despite QUEUED in current.
        // "b" is downloaded only in current and is copied over READY. "c" exists only in current
        // and keeps PLAYING after current changes to STOPPED.
        AudioCacheMap stored = new AudioCacheMap(null);
        AudioCacheMap current = new AudioCacheMap(null);
        stored.markDownloaded("a", true);
        stored.setPath("a", "/x/a.mp3");
        current.setStatus("a", CacheState.QUEUED);
        stored.setStatus("b", CacheState.READY);
        current.markDownloaded("b", true);
        current.setStatus("c", CacheState.PLAYING);
        stored.mergeFrom(current);
        assertTrue(stored.isCached("a"));
        assertEquals("/x/a.mp3", stored.getPath("a"));
        assertTrue(stored.isCached("b"));
        current.setStatus("c", CacheState.STOPPED);
        assertEquals(CacheState.PLAYING, stored.getStatus("c"));
    }

    @Test
    public void downloaderStopsWhenToldAndFailsOnABadReplyLeavingNoFile() throws Exception {
        File file = new File(app.getFilesDir(), "t.mp3");
        long[] seen = new long[2];
        // Returning true from onProgress must stop the download. The last reported count has to be
        // at least one 100-byte interval and below 20000, and no partial file may remain.
        Downloader.download(base + "/track.mp3", file, null, null, new Downloader.ProgressCallback() {
            public int getProgressIntervalBytes() { return 100; }
            public boolean onProgress(long bytes) { seen[1] = bytes; return true; }
            public void setTotalBytes(long total) { seen[0] = total; }
        });
        assertEquals(BODY.length, seen[0]);
        assertTrue(seen[1] >= 100 && seen[1] < BODY.length);
        assertFalse(file.exists());
        try {
            // No context serves "/missing", so the server answers 404. That must raise an
            // IOException and leave no file.
            Downloader.download(base + "/missing", file, null, null, null);
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            assertFalse(file.exists());
        }
    }
}
