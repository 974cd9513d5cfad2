package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.soltevo.moha_lasquale.Device.contextMenu;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.soltevo.moha_lasquale.stubs.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen 565704, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565704Test {
    /**
     * Each test instance gets its own Device. Its constructor clears the broadcast manager and
     * cache-map statics and binds AudioService.
     */
    private final Device device = new Device();
    /**
     * UserJobs gets the same Device as open(), so the shared jobs and the direct steps act on the
     * same started services.
     */
    private final UserJobs<Audio565704> jobs = new UserJobs<>(device, Audio565704.class, R.string.Audio565704_activity_title);

    private Audio565704 open() {
        return device.open(Audio565704.class);
    }

    @Test
    public void launcherListsTheScreensAndOpensThisOne() {
        assertEquals(Audio565704.class.getName(), Device.openFromLauncher(R.string.Audio565704_activity_title));
    }

    @Test
    public void showsItsPlaylistExpandedByTheManager() {
        Audio565704 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The playlist has five rows, positions 0 to 4. Position 4 is the live stream used by the
        // share and track-info tests.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Tone C", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).title);
        assertEquals(PlaylistStatus.SAVED, Audio565704_PlaylistManager.getStatus(screen));

        // Refresh must leave the list as it was: after 500 ms the status is still SAVED and the
        // count is still 5, not 10.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.run(500);
        assertEquals(PlaylistStatus.SAVED, Audio565704_PlaylistManager.getStatus(screen));
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        jobs.playsARowAndTheControlsFollowTheService();
    }

    @Test
    public void leavingLetsGoOfTheServiceAndTheBlink() {
        jobs.letsGoOfTheServiceAndTheBlinkWhenLeft();
    }

    @Test
    public void shuffleAndRepeatPersistAcrossScreens() {
        jobs.keepsShuffleAndRepeatForANewScreen();
    }

    @Test
    public void shareSendsTheTrack() {
        Audio565704 screen = open();
        // The shared text is "Listening to " plus the row title plus the stream URL from
        // resources.
        contextMenu(screen, 4, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Live stream " + screen.getString(R.string.live_stream_url), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        jobs.setsARowAsRingtoneAndAlarm();
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        Audio565704 screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The track info is loaded off the main thread, so 300 ms of Device.run lets the
        // background task and the looper finish before the dialog is read.
        device.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone at 440 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamAsksItsServer() throws Exception {
        Audio565704 screen = open();
        HttpServer server = ShoutcastServer.start(new InetSocketAddress("127.0.0.1", streamPort(screen)), null);
        try {
            // The context menu is picked while the stub server is up. Device.run(1000) waits until
            // the status request has been answered and the dialog shown.
            contextMenu(screen, 4, R.string.audio_context_menu_track_info);
            device.run(1000);
        } finally {
            server.stop(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title field holds the row title, a blank line, and then the text the server
        // reported.
        assertEquals("Live stream\n\nSilence", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String stream = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stream, stream.startsWith(screen.getString(R.string.metadata_status_online)));
        // The bitrate line is formatted from the metadata_bitrate resource with 128 as its
        // argument.
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamThatAnsweredHtmlIsNotAskedAgain() throws Exception {
        Audio565704 screen = open();
        AtomicInteger asked = new AtomicInteger();
        // This server answers every path with an HTML page and counts the requests it gets.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", streamPort(screen)), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The track info is asked for twice. Each time an AlertDialog must show and is then
            // dismissed, but the server may be asked only once, so the second dialog must come
            // without a new request.
            for (int i = 0; i < 2; i++) {
                contextMenu(screen, 4, R.string.audio_context_menu_track_info);
                device.run(1000);
                assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                ShadowDialog.getLatestDialog().dismiss();
            }
        } finally {
            server.stop(0);
        }
        assertEquals(1, asked.get());
    }

    /**
     * The URL must carry an explicit port. Uri.getPort returns -1 otherwise, and InetSocketAddress
     * rejects -1.
     */
    private static int streamPort(Activity screen) {
        return Uri.parse(screen.getString(R.string.live_stream_url)).getPort();
    }
}
