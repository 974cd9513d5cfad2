package com.soltevo.moha_lasquale;

import static com.soltevo.moha_lasquale.Device.contextMenu;
import static org.junit.Assert.assertNotNull;

import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen 565703, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565703Test {
    private final Device device = new Device();
    private final UserJobs<Audio565703> jobs = new UserJobs<>(device, Audio565703.class, R.string.Audio565703_activity_title);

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
    public void shareSendsTheTrack() {
        jobs.sharesARow();
    }

    @Test
    public void setAsRingtoneThenAlarmThroughThePermissionSteps() {
        Audio565703 screen = jobs.setsARowAsRingtone();
        // menu group 3 is the alarm, which is sound type 4 (TYPE_ALARM)
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        device.run(300);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
