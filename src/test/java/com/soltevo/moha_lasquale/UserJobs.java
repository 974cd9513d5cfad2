package com.soltevo.moha_lasquale;

import static com.soltevo.moha_lasquale.Device.contextMenu;
import static com.soltevo.moha_lasquale.Device.row;
import static com.soltevo.moha_lasquale.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * What a user does on an audio screen whose playlist is the two tones, and what the screen must
 * show for it. Each screen's test runs these jobs through that screen's own code.
 */
final class UserJobs<T extends AndromoActivity> {
    private final Device device;
    private final Class<? extends T> screen;
    private final int title;

    UserJobs(Device device, Class<? extends T> screen, int title) {
        this.device = device;
        this.screen = screen;
        this.title = title;
    }

    /** The launcher opens the screen, which shows its tracks at once: nothing to refresh. */
    T opensFromTheLauncherWithItsTracks() {
        assertEquals(screen.getName(), Device.openFromLauncher(title));
        T activity = device.open(screen);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(activity, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        return activity;
    }

    /** Tapping a row plays it; the controls follow the service through pause, next, previous and stop. */
    T playsARowAndTheControlsFollowTheService() {
        T activity = device.open(screen);
        row(activity, 0).performClick();
        device.run(300);
        assertEquals("Tone A", text(activity, R.id.track_title));
        assertEquals("0:01", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        device.run(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(device.audioService().isPaused());

        activity.findViewById(R.id.next).performClick();
        device.run(100);
        assertEquals("Tone B", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        device.run(100);
        assertEquals("Tone A", text(activity, R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.stop);
        device.run(100);
        assertTrue(device.audioService().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        return activity;
    }

    /**
     * Leaving the screen while a track is paused, after the service's process ended, lets go of
     * the binding and of the paused time's blink; coming back binds again.
     */
    void letsGoOfTheServiceAndTheBlinkWhenLeft() {
        ActivityController<? extends T> controller = Robolectric.buildActivity(screen).setup();
        device.run(500);
        T activity = controller.get();
        row(activity, 0).performClick();
        device.run(300);
        activity.findViewById(R.id.pause).performClick();
        device.run(100);
        for (ServiceConnection connection : shadowOf(device.app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        controller.pause().stop();
        assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
        View time = activity.findViewById(R.id.time_current);
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.start();
        assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());
    }

    /** The shuffle and repeat buttons set the service's modes, and a new screen still shows them. */
    void keepsShuffleAndRepeatForANewScreen() {
        T activity = device.open(screen);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService().getRepeatMode());

        T again = device.open(screen);
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    /** A row's share sends the track; while a track plays, the toolbar's share sends what plays. */
    void sharesARowAndWhatPlays() {
        T activity = device.open(screen);
        contextMenu(activity, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(activity, 0).performClick();
        device.run(300);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Set as ringtone goes through the permission steps and sets the track; then, with the
     * permissions given, set as alarm sets the alarm sound (menu group 3 is sound type 4).
     */
    void setsARowAsRingtoneAndAlarm() {
        T activity = device.open(screen);
        device.denyWriteSettings();
        contextMenu(activity, 1, R.string.audio_context_menu_ringtone);
        device.allowTheSoundPermissions(activity);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        device.run(300);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    /** The track-info dialog of a row shows its texts; an asset has no stream status. */
    void showsTheTrackInfoOfARow() {
        Dialog dialog = trackInfo(1);
        assertEquals("Tone B", dialogText(dialog, R.id.title_text));
        assertEquals("A one-second tone at 523 Hz.", dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
    }

    /**
     * The track-info dialog shows the tags the decoder reads from the track; a track it can't
     * read shows the track's own texts.
     */
    void showsTheTagsOfARow(String folder) throws Exception {
        device.tags(folder + "/tone_b.ogg", "Second tone", "Sine", "Tones", "2026");
        Dialog dialog = trackInfo(1);
        assertEquals("Second tone", dialogText(dialog, R.id.title_text));
        assertEquals("Sine", dialogText(dialog, R.id.artist_text));
        assertEquals("Tones", dialogText(dialog, R.id.album_text));
        assertEquals("2026", dialogText(dialog, R.id.year_text));
    }

    void showsTheTextsOfARowItCantRead(String folder) throws Exception {
        device.tags(folder + "/tone_a.ogg");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone A", dialogText(dialog, R.id.title_text));
        assertEquals("A one-second tone at 440 Hz.", dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.artist_text));
    }

    private Dialog trackInfo(int position) {
        T activity = device.open(screen);
        contextMenu(activity, position, R.string.audio_context_menu_track_info);
        device.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a shown view of the dialog, or null. */
    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
