package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.soltevo.moha_lasquale.Device.contextMenu;
import static com.soltevo.moha_lasquale.Device.row;
import static com.soltevo.moha_lasquale.Device.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

/** Screen 565710, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565710Test {
    private final Device device = new Device();

    private Audio565710 open() {
        return device.open(Audio565710.class);
    }

    @Test
    public void launcherOpensThisScreenWithItsPlaylist() {
        assertEquals(Audio565710.class.getName(), Device.openFromLauncher(R.string.Audio565710_activity_title));
        Audio565710 screen = open();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        Audio565710 screen = open();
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
        Audio565710 screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService().getRepeatMode());

        Audio565710 again = open();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheTrack() {
        Audio565710 screen = open();
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        Audio565710 screen = open();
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

    @Test
    public void trackInfoShowsTheTagsOfTheFile() throws Exception {
        device.tags("Audio565710/tone_a.ogg", "A440", "Tuning fork", "Tones", "2020");
        device.tags("Audio565710/tone_b.ogg");

        Dialog dialog = trackInfo(open(), 0);
        assertEquals("A440", dialogText(dialog, R.id.title_text));
        assertEquals("Tuning fork", dialogText(dialog, R.id.artist_text));
        assertEquals("Tones", dialogText(dialog, R.id.album_text));
        assertEquals("2020", dialogText(dialog, R.id.year_text));
        assertEquals("A one-second tone at 440 Hz.", dialogText(dialog, R.id.description_text));

        // a track the decoder can't read: its own title, no tags
        dialog = trackInfo(open(), 1);
        assertEquals("Tone B", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A one-second tone at 523 Hz.", dialogText(dialog, R.id.description_text));
    }

    private Dialog trackInfo(Audio565710 screen, int position) {
        contextMenu(screen, position, R.string.audio_context_menu_track_info);
        device.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
