/*
 * Runs AssetMetadataTask and HtmlInfoTask to completion, as a screen does, and checks what reaches
 * their listeners. The first test feeds tags to Robolectric's metadata retriever for a file
 * descriptor. The second counts two connections to a local ShoutcastServer and reads back its
 * status. The third serves a page without a status line, which yields null for a lambda listener
 * and an error naming the URL for a listener that handles errors.
 */
package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.soltevo.moha_lasquale.stubs.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** As a screen runs a task, after its execute: the main looper delivers the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 20 seconds for the background work. Idling the main looper then runs the
        // result step, which calls the listener.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TrackMetadata fetchStatus(String streamUrl) throws Exception {
        // Holds a marker string until the listener runs. If it never runs, the cast below throws;
        // null means the listener was called with null.
        final Object[] got = {"no callback"};
        // The lambda handles only onMetadataReady.
        finish(new HtmlInfoTask(m -> got[0] = m).execute(new String[] {streamUrl}));
        return (TrackMetadata) got[0];
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        // The file stays empty; the tags come from the shadow retriever and are keyed by data
        // source, not read from the file.
        File file = folder.newFile("track.mp3");
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // The descriptor, offset 0 and length 100 must match what the task hands to the retriever,
        // or no tag is found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final TrackInfo[] got = new TrackInfo[1];
        // The cast gives the lambda its target type.
        AssetMetadataTask task = new AssetMetadataTask((TrackInfoListener) info -> got[0] = info);
        finish(task.execute(new AssetFileDescriptor[] {fd}));
        assertEquals("Song", got[0].title);
        assertEquals("Artist", got[0].artist);
        assertEquals("Album", got[0].album);
        assertEquals("1999", got[0].year);
    }

    @Test
    public void statusPageOfTheStreamServerReachesTheListener() throws Exception {
        // Port 0 takes any free port; a null file makes the server stream silence.
        HttpServer server = ShoutcastServer.start(new InetSocketAddress("127.0.0.1", 0), null);
        String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // two listeners tuned in, from one address
        InputStream first = new URL(streamUrl).openStream();
        InputStream second = new URL(streamUrl).openStream();
        try {
            // Each read returns only after the server has answered that connection, and the server
            // counts a client before answering, so both connections are counted when the status is
            // fetched.
            first.read(new byte[64]);
            second.read(new byte[64]);
            TrackMetadata metadata = fetchStatus(streamUrl);
            // The two connections come from one address: 2 current, 1 unique and a peak of 2. The
            // silent stream's bitrate is 128, and its title is "Silence".
            assertEquals(1, metadata.onlineStatus);
            assertEquals(2, metadata.currentListeners);
            assertEquals(1, metadata.uniqueListeners);
            assertEquals(2, metadata.peakListeners);
            assertEquals(128, metadata.bitrate);
            assertEquals("Silence", metadata.getDescription());
        } finally {
            first.close();
            second.close();
            server.stop(0);
        }
    }

    @Test
    public void anHtmlPageGivesTheEmptyResult() throws Exception {
        // A plain web server whose page has no status line.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>It works!</h1></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // With a listener that has only the ready method, the unreadable page gives a null
            // result.
            assertNull(fetchStatus(streamUrl));
            // a screen that takes the error (08, 12) hears of it, with the URL to stop asking
            final Exception[] error = new Exception[1];
            // A listener that handles errors must get the exception instead, and never a result.
            finish(new HtmlInfoTask(new MetadataTask.Listener() {
                @Override
                public void onMetadataReady(TrackMetadata metadata) {
                    throw new AssertionError("no metadata expected");
                }

                @Override
                public void onMetadataError(Exception e) {
                    error[0] = e;
                }
            }).execute(new String[] {streamUrl}));
            // The message must carry the stream URL, so the listener can tell which stream to stop
            // asking.
            assertTrue(error[0].getMessage().contains(streamUrl));
        } finally {
            server.stop(0);
        }
    }
}
