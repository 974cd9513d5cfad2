package com.soltevo.moha_lasquale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen 565710, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565710Test {
    private final Device device = new Device();
    private final UserJobs<Audio565710> jobs = new UserJobs<>(device, Audio565710.class, R.string.Audio565710_activity_title);

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        jobs.opensFromTheLauncherWithItsTracks();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        jobs.playsARowAndTheControlsFollowTheService();
    }

    @Test
    public void shuffleAndRepeatPersistAcrossScreens() {
        jobs.keepsShuffleAndRepeatForANewScreen();
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        jobs.showsTheTagsOfARow("Audio565710");
    }

    @Test
    public void trackInfoOfATrackTheDecoderCannotReadShowsItsOwnTexts() throws Exception {
        jobs.showsTheTextsOfARowItCantRead("Audio565710");
    }

    @Test
    public void shareSendsTheTrack() {
        jobs.sharesARow();
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        jobs.setsARowAsRingtone();
    }
}
