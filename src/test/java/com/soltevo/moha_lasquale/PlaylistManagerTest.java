/*
 * Drives the Audio565704_PlaylistManager service under Robolectric: each test starts it with one
 * action intent and checks the single local broadcast it answers with. Before each test, a
 * receiver collects every broadcast of the five result actions into a list. The run method clears
 * that list, starts the service, then alternates short sleeps with idling the main looper until
 * something arrives. The tests cover loading a missing file, loading a file that is not a
 * playlist, expanding a one-entry playlist into its tracks, and saving then loading back with a
 * generous and a tiny maximum age. The current playlist is set and read between calls through the
 * manager's static accessors.
 */
package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Runs Audio565704's playlist manager as the screen starts it, and reads its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names: actions append "action." and broadcasts
     * append "broadcast." before their name.
     */
    private static final String P = "com.soltevo.moha_lasquale.Audio565704.PlaylistManager.";
    /**
     * Prefix of every extra key, both on requests and on result broadcasts; it is not built from
     * P.
     */
    private static final String E = "com.soltevo.moha_lasquale.PlaylistManager.extra.";
    /**
     * Broadcasts received since the last run. LocalBroadcastManager delivers them through the main
     * looper, so run must idle that looper before this list fills.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One action per result the manager can send, so any answer, failure included, ends the
        // wait in run.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // An intent that carries categories matches a filter only if the filter has each of them,
        // so broadcasts sent with the default category would otherwise never reach the list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application, so the receiver lasts for the whole test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds an explicit intent for the action and adds string extras given as name/value pairs.
     * For example, run("LOAD", "FILENAME", "missing.json") puts E + "FILENAME" = "missing.json".
     * An odd count of extras throws on the last name.
     */
    private Intent run(String action, String... extras) throws InterruptedException {
        Intent intent = new Intent(P + "action." + action, null, app, Audio565704_PlaylistManager.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(E + extras[i], extras[i + 1]);
        }
        return run(intent);
    }

    /**
     * Any earlier broadcast is cleared first, so the result belongs to this intent alone.
     */
    private Intent run(Intent intent) throws InterruptedException {
        broadcasts.clear();
        // The service is created, then onStartCommand is called with flags 0 and start id 1.
        Robolectric.buildService(Audio565704_PlaylistManager.class, intent).create().startCommand(0, 1);
        // Waits at most 500 rounds of 10 ms, about five seconds, in case the answer comes after
        // startCommand returns. Each idle delivers whatever was posted to the main looper.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer is required. A second broadcast delivered in the same idle fails the
        // test.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /**
     * Sets a playlist holding only the entry with the Audio565704 id, expands it with the four
     * track resource arrays, and returns the manager's playlist afterwards.
     */
    private Playlist expanded() throws InterruptedException {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.playlistId = "Audio565704/playlist_1005944_865048_565704";
        // The EXPAND request names no playlist, so the entry to expand must already be the
        // manager's current playlist.
        Audio565704_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent expand = new Intent(P + "action.EXPAND", null, app, Audio565704_PlaylistManager.class)
                .putExtra(E + "FILES_RES_ID", R.array.Audio565704_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio565704_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio565704_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio565704_track_types);
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", run(expand).getAction());
        return Audio565704_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void loadingAMissingFileIsNotFound() throws Exception {
        // No file of that name was written, so the status must be NOT_FOUND rather than a load
        // error.
        Intent result = run("LOAD", "FILENAME", "missing.json");
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(E + "STATUS"));
    }

    @Test
    public void loadingAFileThatIsNoPlaylistEndsInError() throws Exception {
        // Written to the application's private files directory, which is the one LOAD reads by
        // name.
        try (OutputStream out = app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent result = run("LOAD", "FILENAME", "list.json");
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(E + "STATUS"));
        // A failed load must also clear the manager's loading flag.
        assertFalse(Audio565704_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandingReplacesThePlaylistEntryByItsTracks() throws Exception {
        Playlist playlist = expanded();
        // The single entry expands into four tones and a live stream, in this order.
        String[] titles = {"Tone A", "Tone B", "Tone C", "Tone D", "Live stream"};
        assertEquals(titles.length, playlist.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.getItem(i).title);
        }
        assertTrue(playlist.getItem(3).isAsset());
        assertTrue(playlist.getItem(4).source.isLiveStream());
        // The expanded playlist's folder must equal the first segment of the entry's id.
        assertEquals("Audio565704", playlist.folder);
    }

    @Test
    public void savedPlaylistLoadsBackUntilItIsTooOld() throws Exception {
        Playlist saved = expanded();
        assertEquals(P + "broadcast.PLAYLIST_SAVED", run("SAVE", "FILENAME", "list.json").getAction());
        // Clearing the current playlist makes the LOADED result depend on what the file holds.
        Audio565704_PlaylistManager.setCurrentPlaylist(null);

        // The maximum age is a long; 60 seconds is ample for a file saved moments earlier.
        Intent load = new Intent(P + "action.LOAD", null, app, Audio565704_PlaylistManager.class)
                .putExtra(E + "FILENAME", "list.json").putExtra(E + "MAX_AGE_MILLISECS", 60000L);
        assertEquals(P + "broadcast.PLAYLIST_LOADED", run(load).getAction());
        Playlist loaded = Audio565704_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
        }

        // After 20 ms the saved file is older than the 10 ms limit set next, so the same load must
        // now be refused as STALE.
        Thread.sleep(20);
        // putExtra replaces the earlier 60000 on the same intent; the file name stays.
        Intent result = run(load.putExtra(E + "MAX_AGE_MILLISECS", 10L));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(E + "STATUS"));
    }
}
