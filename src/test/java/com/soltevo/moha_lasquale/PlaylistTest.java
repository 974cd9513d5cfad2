/*
 * Checks Playlist's navigation rules and AudioItem's parceling on a three-track playlist built
 * through PlaylistExpander. One test walks the current index across both ends under each repeat
 * mode and under shuffle; the last one sends an item through a Parcel.
 */
package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The file names double as titles and descriptions. Tracks 0 and 1 are assets; track 2 is a
     * URL.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        String[] files = {"a.ogg", "b.ogg", "http://localhost/c.ogg"};
        Playlist playlist = new Playlist.PlaylistExpander("Screen/list", "List")
                .addTracks(files, files, files, new String[] {"ASSET", "ASSET", "URL"}).build();
        playlist.repeatMode = repeat;
        return playlist;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With OFF, previous at the first track stays at 0, and advancing past the last track
        // leaves no current track (-1).
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, off.getCurrentIndex());

        // With ALL_TRACKS, the index wraps both ways: 2 advances to 0, and 0 goes back to 2.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        // With ONE_TRACK, a completed track repeats itself, but a manual advance moves on, from 1
        // to 2. Even at the last track, completion keeps index 2.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // The loop starts with an advance, so the first track comes from the shuffled order. It
        // ends at -1, which repeat OFF gives once every track has played.
        for (playlist.advance(Playlist.AdvanceReason.MANUAL); playlist.getCurrentIndex() != -1;
                playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            // add returns false for an index already played, so a repeat fails here.
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // Item 2 is the URL track, so after the round trip it must still count as downloadable.
        AudioItem item = threeTracks(Playlist.RepeatMode.OFF).getItem(2);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read must start where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertTrue(copy.isDownloadable());
    }
}
