/*
 * Drives AudioService and SetRingtoneService directly, without a screen, and records their local
 * broadcasts: the state name for STATE_CHANGED, or the action without its prefix for the ringtone
 * results. The playlist is built from the Audio565692 resource arrays. Every source decodes as a
 * 1000 ms track, so looper time alone moves playback: idle(300) leaves the position at 300, and
 * idle(1100) runs past the end of a track. states() returns and clears what was recorded, so each
 * assertion sees only the events since the one before it.
 */
package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.soltevo.moha_lasquale.";
    private final List<String> broadcasts = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() {
        // Clears the broadcast-manager singleton so receivers left by an earlier test don't record
        // here.
        Device.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The device's decoder: every source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // Without a state extra, the prefix is cut off, for example leaving
                // "SetRingtoneService.ERROR".
                broadcasts.add(state != null ? state : intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = "Audio565692/playlist_1005944_865048_565692";
        return builder.addTracks(app, R.array.Audio565692_track_files, R.array.Audio565692_track_titles,
                R.array.Audio565692_track_descriptions, R.array.Audio565692_track_types).build();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return states;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playsAScreensTracksAsTheScreenDrivesIt() {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder gives the service itself, so the test can set its playlist and repeat mode as
        // a screen does.
        AudioService service = ((ServiceBinder<AudioService>) controller.get().onBind(start)).service.get();
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);

        // Index 0 with 300 ms of looper time gives Preparing then Playing, at position 300 of a
        // duration of 1000.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)).startCommand(0, 1);
        idle(300);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1000, service.getDuration());
        assertEquals(300, service.getPosition());
        assertEquals("Tone A", service.getNowPlayingText());

        controller.withIntent(new Intent(service.getPauseAction())).startCommand(0, 2);
        // Playing the same index after a pause resumes it: only Paused then Playing, with no new
        // Preparing.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)).startCommand(0, 3);
        idle(0);
        assertEquals(Arrays.asList("Paused", "Playing"), states());

        // Next and Prev move the playlist index from 0 to 1 and back to 0. The states they caused
        // are drained before the repeat checks.
        controller.withIntent(new Intent(service.getNextAction())).startCommand(0, 4);
        assertEquals(1, playlist.getCurrentIndex());
        controller.withIntent(new Intent(service.getPrevAction())).startCommand(0, 5);
        assertEquals(0, playlist.getCurrentIndex());
        idle(0);
        states();

        // With ONE_TRACK, 1100 ms runs past the end of the track, and it restarts at index 0
        // through Preparing and Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, Next moves to the last of the two tones. Its end then wraps playback
        // back to index 0.
        controller.withIntent(new Intent(service.getNextAction())).startCommand(0, 6);
        idle(1100);
        assertEquals(0, playlist.getCurrentIndex());

        states();
        // Stop yields exactly one Stopped broadcast.
        controller.withIntent(new Intent(service.getStopAction())).startCommand(0, 7);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void setsATrackAsRingtone() {
        Playlist playlist = screenPlaylist();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio565692")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called on the test thread. The first call carries an item, folder and
        // type. The second call has no extras and must end in ERROR.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(new Intent(app, SetRingtoneService.class));
        // The idle delivers both result broadcasts in the order they were sent.
        idle(0);
        assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"), states());
        // The first call must have set the system default ringtone.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }
}
