package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.soltevo.moha_lasquale.Device.contextMenu;
import static com.soltevo.moha_lasquale.Device.row;
import static com.soltevo.moha_lasquale.Device.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Screen 565692 (two asset tones), driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565692Test {
    private final Device device = new Device();

    private Audio565692 open() {
        return device.open(Audio565692.class);
    }

    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void launcherListsTheScreenAndOpensIt() {
        assertEquals(Audio565692.class.getName(), Device.openFromLauncher(R.string.Audio565692_activity_title));
    }

    @Test
    public void showsItsFixedPlaylist() {
        Audio565692 screen = open();
        assertEquals("Tone A", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tone B", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // a list of plain tracks has nothing for a manager to refresh
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        Audio565692 screen = open();
        row(screen, 0).performClick();
        device.run(300);
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        device.run(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(device.audioService().isPaused());

        screen.findViewById(R.id.next).performClick();
        device.run(100);
        assertEquals("Tone B", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        device.run(100);
        assertTrue(device.audioService().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatPersistAcrossScreens() {
        Audio565692 screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService().getRepeatMode());

        Audio565692 again = open();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsTheDecoderReads() throws Exception {
        Audio565692 screen = open();
        device.tags("Audio565692/tone_b.ogg", "Second tone", "Test Tones", "Sine Waves", "2024");
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        device.run(300);
        assertEquals("Second tone", dialogText(R.id.title_text));
        assertEquals("Test Tones", dialogText(R.id.artist_text));
        assertEquals("Sine Waves", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoOfATrackTheDecoderCannotReadShowsTheTracksOwnTexts() throws Exception {
        Audio565692 screen = open();
        device.tags("Audio565692/tone_a.ogg");
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        device.run(300);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 440 Hz.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void shareSendsTheTrack() {
        Audio565692 screen = open();
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        Audio565692 screen = open();
        device.denyWriteSettings();
        contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        device.allowTheSoundPermissions(screen);
        // the system's settings page was opened for this app
        Intent settings = shadowOf(screen).getNextStartedActivity();
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    }
}
