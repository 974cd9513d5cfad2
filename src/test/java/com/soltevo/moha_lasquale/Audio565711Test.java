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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Screen 565711, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565711Test {
    private final Device device = new Device();

    private Audio565711 open() {
        return device.open(Audio565711.class);
    }

    @Test
    public void launcherOpensThisScreenWithItsPlaylist() {
        assertEquals(Audio565711.class.getName(), Device.openFromLauncher(R.string.Audio565711_activity_title));

        Audio565711 screen = open();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Tone B", ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(1)).title);
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        Audio565711 screen = open();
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
        Audio565711 screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService().getRepeatMode());

        Audio565711 again = open();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        Audio565711 screen = open();
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        device.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone at 523 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // an asset has no stream status, and this screen shows no tags
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shareSendsTheRowOrTheTrackPlaying() {
        Audio565711 screen = open();
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));

        // the toolbar's share tells what the service plays
        row(screen, 0).performClick();
        device.run(300);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        Audio565711 screen = open();
        device.denyWriteSettings();
        contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        device.allowTheSoundPermissions(screen);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    }
}
