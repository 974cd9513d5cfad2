package com.soltevo.moha_lasquale;

import static com.soltevo.moha_lasquale.Device.contextMenu;
import static com.soltevo.moha_lasquale.Device.row;
import static com.soltevo.moha_lasquale.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Screen 565712, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565712Test {
    private final Device device = new Device();

    @Test
    public void opensFromTheLauncherAndShowsItsPlaylist() {
        assertEquals(Audio565712.class.getName(), Device.openFromLauncher(R.string.Audio565712_activity_title));

        Audio565712 screen = device.open(Audio565712.class);
        RecyclerView tracks = screen.findViewById(R.id.recycler);
        assertEquals(2, tracks.getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        Audio565712 screen = device.open(Audio565712.class);
        row(screen, 0).performClick();
        device.run(300);
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        device.run(100);
        assertTrue(device.audioService().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        device.run(100);
        assertEquals("Tone B", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatPersistAcrossScreens() {
        Audio565712 screen = device.open(Audio565712.class);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService().getRepeatMode());

        Audio565712 again = device.open(Audio565712.class);
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTheTrackTags() throws Exception {
        device.tags("Audio565712/tone_b.ogg", "Second tone", "Sine", "Tones", "2026");
        Audio565712 screen = device.open(Audio565712.class);
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        device.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Second tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sine", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void shareSendsTheTrack() {
        Audio565712 screen = device.open(Audio565712.class);
        contextMenu(screen, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        Audio565712 screen = device.open(Audio565712.class);
        device.denyWriteSettings();
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        device.allowTheSoundPermissions(screen);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }
}
