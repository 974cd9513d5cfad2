package com.soltevo.moha_lasquale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen 565711, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565711Test {
    private final Device device = new Device();
    private final UserJobs<Audio565711> jobs = new UserJobs<>(device, Audio565711.class, R.string.Audio565711_activity_title);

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
    public void trackInfoOfATrack() {
        jobs.showsTheTrackInfoOfARow();
    }

    @Test
    public void shareSendsARowOrTheTrackPlaying() {
        jobs.sharesWhatPlays(jobs.sharesARow());
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        jobs.setsARowAsRingtone();
    }
}
