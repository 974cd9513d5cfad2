/*
 * Runs the same user jobs against each of thirteen audio screens, one parameter row per screen,
 * with its class, its title resource and whether it reads track tags. Each test delegates to
 * UserJobs, which is built from the screen class and title on a fresh Device. Only the track-info
 * test branches. Screens that read tags are checked with tags and then with a track the decoder
 * can't read, both keyed by the screen's simple class name. The others get the plain track-info
 * check.
 */
package com.soltevo.moha_lasquale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/**
 * The audio screens whose playlist is the two tones, each driven as a user drives it through
 * its own code. Screens 565692, 565710, 565712 and 565713 read the tracks' tags for the track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * The "{0}" pattern names each run after its screen class, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio565690.class, R.string.Audio565690_activity_title, false},
                {Audio565692.class, R.string.Audio565692_activity_title, true},
                {Audio565694.class, R.string.Audio565694_activity_title, false},
                {Audio565695.class, R.string.Audio565695_activity_title, false},
                {Audio565699.class, R.string.Audio565699_activity_title, false},
                {Audio565703.class, R.string.Audio565703_activity_title, false},
                {Audio565706.class, R.string.Audio565706_activity_title, false},
                {Audio565707.class, R.string.Audio565707_activity_title, false},
                {Audio565708.class, R.string.Audio565708_activity_title, false},
                {Audio565710.class, R.string.Audio565710_activity_title, true},
                {Audio565711.class, R.string.Audio565711_activity_title, false},
                {Audio565712.class, R.string.Audio565712_activity_title, true},
                {Audio565713.class, R.string.Audio565713_activity_title, true},
        });
    }

    /**
     * JUnit builds a new instance for every test, so each test gets its own Device and its own
     * reset statics.
     */
    private final Device device = new Device();
    private final Class<? extends AndromoActivity> screen;
    private final UserJobs<AndromoActivity> jobs;
    private final boolean readsTags;

    public AudioScreensTest(Class<? extends AndromoActivity> screen, int title, boolean readsTags) {
        this.screen = screen;
        this.jobs = new UserJobs<>(device, screen, title);
        this.readsTags = readsTags;
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        jobs.opensFromTheLauncherWithItsTracks();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        jobs.playsARowAndTheControlsFollowTheService();
    }

    @Test
    public void leavingLetsGoOfTheServiceAndTheBlink() {
        jobs.letsGoOfTheServiceAndTheBlinkWhenLeft();
    }

    @Test
    public void shuffleAndRepeatPersistAcrossScreens() {
        jobs.keepsShuffleAndRepeatForANewScreen();
    }

    @Test
    public void trackInfoOfATrack() throws Exception {
        // readsTags is true only for 565692, 565710, 565712 and 565713.
        if (readsTags) {
            jobs.showsTheTagsOfARow(screen.getSimpleName());
            jobs.showsTheTextsOfARowItCantRead(screen.getSimpleName());
        } else {
            jobs.showsTheTrackInfoOfARow();
        }
    }

    @Test
    public void shareSendsARowOrTheTrackPlaying() {
        jobs.sharesARowAndWhatPlays();
    }

    @Test
    public void setAsRingtoneAndAlarmGoThroughThePermissionSteps() {
        jobs.setsARowAsRingtoneAndAlarm();
    }
}
