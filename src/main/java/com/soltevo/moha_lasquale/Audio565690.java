/*
 * Runs the audio screen: a playlist in a RecyclerView, music controls (play, pause, previous,
 * next, shuffle, repeat, seekbar) and a per-track context menu. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by the
 * Audio565690_PlaylistManager service, which answers through local broadcasts. Playback is done by
 * AudioService: onStart binds to it and registers the broadcast receivers, onServiceConnected
 * shares or hands over the playlist and may start a track, and onStop undoes all of it. Shuffle
 * and repeat modes are stored in shared preferences and pushed to both the activity's playlist and
 * the service's playlist. The context menu can set a track as ringtone, notification or alarm
 * sound after a write-settings and storage permission chain, share it, or show a track info dialog
 * filled by a background metadata task.
 */
package com.soltevo.moha_lasquale;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as row-click and context-menu listener for
 * PlaylistAdapter; updatePlaylistView passes this activity to the adapter for both roles.
 */
public class Audio565690 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView playlistView;              // list of items in the playlist.
    protected LinearLayoutManager layoutManager;      // used to lay out the list.

    /**
     * Replaced by the service's own Playlist object in onServiceConnected when both are the same
     * playlist, and by the manager's playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;                        // the playlist shown in this activity.
    private static boolean enabled = true;
    /**
     * Holds the context-menu sound code while permissions are asked: 1 ringtone, 2 notification, 3
     * alarm, -1 none. Every permission path resets it to -1 when it ends, and the code doubles as
     * the permission request code.
     */
    private int pendingSoundType = -1;                // the type of sound that is waiting for a permission to be granted.
    /**
     * Playlist position that goes with pendingSoundType; -1 when no request is pending.
     */
    private int pendingTrackIndex = -1;               // the index of the track that is waiting for a permission to be granted.
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;// the type of audio player to use.
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queuing
     * another toast.
     */
    private Toast toast = null;                       // a toast notification for showing short and unobtrusive messages.
    /**
     * Overwritten by applyThemeColor at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int tintColor = -536870913;
    private int inactiveTintColor = -536870913;
    /**
     * Used as an index into the app titles: onCreate sets it to AppTitles.getDefaultTitleIndex
     * when it is still -1, and the share actions pass it to AppTitles.getTitle when no track text
     * is available.
     */
    int themeColor = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the Up button can be shown.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * serviceBound turns true only in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so one bind call is matched by one unbind.
     */
    private boolean serviceBound = false;                   // true if bound to audio service.
    private boolean bindRequested = false;                  // true if service bind requested.
    private ImageButton playButton;                         // the play button.
    private ImageButton pauseButton;                        // the pause button.
    private SeekBar progressBar;                            // seekbar containing the playback progress.
    private TextView trackTitleView;                        // current song title (or podcast title).
    private TextView currentTimeView;                       // current time of currently playing song.
    private TextView totalTimeView;                         // total time of currently playing song.
    private AudioService audioService;                      // player service
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private boolean needRefreshAction;                      // true if a refresh button must be shown in the options menu.
    /**
     * Set by startRefreshSpinner when the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is there. Saved across recreation.
     */
    private boolean startProgressPending;                   // true if progress indicator must be shown when it becomes available.
    private MenuItem refreshItem;                           // if needRefreshAction is true, this item should show progress when it is running.
    private boolean playlistExpandable;                     // true if the playlist may be expanded.
    /**
     * Cleared in onCreate and never set to true in this class; when true, onServiceConnected or
     * updatePlaylistView plays track 0.
     */
    private boolean resumePending;                          // true if the first track should start playing when connected to audio service.
    private boolean retainingInstance;                      // true while a non-configuration instance is being retained.
    /**
     * Read from the launching intent's "AutoPlayTrack" extra; consumed (set back to -1) the first
     * time onServiceConnected or updatePlaylistView uses it.
     */
    private int autoPlayTrack = -1;                         // index of the track to play automatically, or -1.
    private int displayRotation = -1;                       // rotation of the default display.

    private boolean cacheBound;                             // true if bound to audio cache service.
    /**
     * Stays null until cacheConnection connects; every use checks for null, and the download,
     * delete and cancel actions fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;                 // audio cache service.
    private CacheBinding cacheSession;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;                        // task that synchronizes cache states with the playlist.

    /**
     * At most one metadata task runs at a time; it is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by applyTrackMetadata.
     */
    MetadataTask infoTask;                                  // a task that gets track info.
    /**
     * Set by the "track info" context action before dialog 3 is shown; onPrepareDialog for dialog
     * 3 reads it to start the fetch. Saved as a Parcelable so a pending request survives
     * recreation.
     */
    AudioItem pendingItem;                                  // an AudioItem waiting for infoTask to be done.
    /**
     * Holds the URI of the last live stream whose metadata request failed (set in
     * onMetadataError). A stream with this URI is not fetched again; the info dialog opens with
     * empty metadata instead. Saved under the key "LastBad7Html".
     */
    volatile String dialogText;

    /**
     * Cleared by the info dialog's OK button and by cancelling it; onPrepareDialog fills dialog 2
     * only while this is true.
     */
    boolean infoReady;                                      // true if track info dialog is (or should be) showing.
    int trackInfoScrollY;                                   // TrackInfo scroll position.
    String infoTitle;                                       // saved title of item that user wants track information on.
    String infoAlbum;                                       // saved album text.
    String infoArtist;                                      // saved artist text.
    String infoYear;                                        // saved year of copyright text.
    String infoComment;                                     // saved ShoutCast text.
    String infoDescription;                                 // saved description text.
    private View trackInfoView;                             // contains views that have track information on the dialog.

    private boolean showRingtoneOption = true;              // true if "set ringtone" context menu option is shown.
    private boolean showNotificationOption = true;          // true if "set notification" context menu option is shown.
    private boolean showAlarmOption = true;                 // true if "set alarm" context menu option is shown.
    private boolean showShareOption = true;                 // true if "share" track context menu option is shown.

    private boolean showShareAction = true;                 // true if Share action is enabled.

    private int toolbarColor;                               // color of the toolbar, used for the background of the music controls.

    /**
     * Flipped on every blinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private String statusText;                              // text shown as the track title.
    /**
     * The runnable makes the current-time label flash while playback is paused: the blinker is
     * started on the Paused state and stopped by stopBlink, which leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily by setCurrentTime, so it can still be null when the
            // first tick arrives.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created during activity construction, so it posts to the main thread; applyTrackMetadata and
     * onPrepareDialog use it to change dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seekbar and the current-time label once a second while the service plays. It
     * reposts itself only while isPlaying() is true, so pausing or stopping ends the loop, and
     * refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // onDestroy sets audioService to null, so a tick still queued after that does nothing.
            if (audioService == null)
                return;

            // onStop sets progressBar to null, which also ends the update loop while the screen is
            // stopped.
            if (progressBar != null)
            {
                int currentPosition = audioService.getPosition();
                // -1 is the service's value for "no position".
                if (currentPosition != -1)
                {
                    progressBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    // Passes -1 on; a ProgressBar clamps progress into its range, so the bar shows
                    // the start.
                    progressBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // Repost only while playing; the loop is restarted from refreshPlaybackUi when
                // playback resumes.
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, the non-empty album, artist and year are
     * added in that order inside parentheses, separated by ", ": title "Intro", album "Live",
     * artist "Band", no year gives "Intro (Live, Band)". A remote item gets its URI appended after
     * a space. Without a title the URI alone is used. The result always goes through
     * R.string.listening_to, even when the description is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0)
            {
                // A part counts as present only when it is non-null and non-empty.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        // No album: artist and year follow the same comma rule, and a lone year
                        // stands alone inside the parentheses.
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                                title += ", " + year;
                        }
                        else
                        if (hasYear)
                            title += year;
                    }

                    title += ")";
                }

                // Remote items carry their URI so the shared text points to the stream or file.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                description = title;
            }
            else
            {
                // No title: fall back to the URI; when that is empty too the description stays "".
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of the set-sound chain (after write-settings): checks WRITE_EXTERNAL_STORAGE.
     * When it is missing, it either explains with a confirm dialog and then asks, or asks
     * directly; the answer arrives in onRequestPermissionsResult with the sound code as request
     * code. When it is granted, the track is set at once.
     */
    private void requestStorageAndSet(int soundType, int trackIndex)
    {
        // Stored first, because the dialog and permission callbacks arrive later and read these
        // fields.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has refused before, so an explanation is shown before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // showConfirmDialog gives OK and Cancel the same listener, so the
                                // button id tells them apart.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType still holds the 1, 2 or 3 code here and
                                        // becomes the request code that onRequestPermissionsResult
                                        // switches on.
                                        ActivityCompat.
                                                requestPermissions(

                                                        Audio565690.this,

                                                        new String[]
                                                    {
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    },

                                                        pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                // The dialog answers later, so this call ends here and the pending fields carry
                // the request.
                return;
            }

            // No explanation needed: ask right away with the sound code as request code.
            ActivityCompat.requestPermissions(
                    this,

                    new String[]
                            {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },

                    soundType);
            return;
        }

        // Permission already granted. The menu code 3 (alarm) becomes sound type 4, the codes that
        // setTrackAsSound and getSoundTypeName accept are 1, 2 and 4; onRequestPermissionsResult
        // uses the same mapping.
        switch (soundType)
        {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
        }
        // The request is finished, so nothing stays pending.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The threshold is passed
     * as the maximum age in milliseconds; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or
     * 0. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter starts expandPlaylist.
     */
    private void loadPlaylist(long threshold)
    {
        Intent intent = new Intent(
                "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.action.LOAD",
                null,
                this,
                Audio565690_PlaylistManager.class);

        intent.putExtra(
                "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME",
                "Audio565690_playlist.json");

        intent.putExtra(
                "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                threshold);

        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. Artist, album and year are always
     * set to "", so their rows stay hidden. With usable metadata the title gets the metadata
     * description after a blank line, and the comment holds five lines: online status, current and
     * unique listeners, peak, maximum and bitrate. The description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;

        // A reference comparison: metadata that is the object returned by TrackMetadata.empty() is
        // handled like null, giving only the item's title and an empty comment.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            // The platform line separator keeps the dialog text in one TextView with real line
            // breaks.
            String newline = System.getProperty("line.separator");

            if (metadata.getDescription().length() > 0)
                infoTitle = item.title + newline + newline + metadata.getDescription();
            else
                infoTitle = item.title;

            shoutcast = "";
            shoutcast += getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            infoTitle = item.title;
            shoutcast = "";
        }

        infoComment = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Ends a metadata request and shows the result. The task fields are cleared at once; the
     * dialog work is posted to the main thread, which removes the progress dialog 3, stores the
     * fields, scrolls to the top and shows dialog 2, whose onPrepareDialog reads the fields
     * because infoReady is set.
     */
    void applyTrackMetadata(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog must go before the info dialog is shown, or both would
                    // be on screen.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // A new result always starts at the top; only a restored dialog keeps its
                    // saved scroll position.
                    trackInfoScrollY = 0;
                    infoReady = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
    }

    /**
     * Ends the pending track info request: the task and its item are dropped.
     */
    void stopInfoRequest()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Shows the track info dialog from its top.
     */
    void updateTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the "getting track info" dialog (id 3).
     */
    void prepareInfoDialog()
    {
        removeDialog(3);
    }

    /**
     * Only the tint shows the state: SHUFFLE gets the active tint and keeps whatever icon is set;
     * every other mode resets the shuffle icon and uses the dimmed tint. Does nothing when the
     * button is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton toggle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (toggle != null)
            switch (mode)
            {
                case SEQUENTIAL:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    toggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the indicator and the shared preferences under "PLAYLIST_MODE". A non-empty message is shown
     * as a toast; menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles at once; turning it off only changes the mode field
            // here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null)
        {
            list.shuffleMode = mode;
            // The service's list is reshuffled only when it is not already in the same order as
            // the activity's freshly shuffled list, or when there is no activity playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !list.hasSameOrder(playlist)))
                list.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null)
            {
                // Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
                // ShuffleMode constant makes stored values unreadable.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the repeat mode on its button: OFF uses the plain repeat icon with the dimmed tint,
     * ONE_TRACK the repeat-one icon with the active tint, ALL_TRACKS the plain icon with the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView toggle = (ImageView) findViewById(R.id.indicator_repeat);
        if (toggle != null)
        {
            switch (mode)
            {
                case OFF:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    toggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line before, so the active
                    // tint is what shows.
                    toggle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the indicator, then stores
     * it under "REPEAT_MODE" in the same preferences as the shuffle mode, read back by
     * getRepeatMode. A non-empty message becomes a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows an OK/Cancel confirmation whose two buttons share one click listener; dismissing it
     * with Back or a touch outside calls the cancel listener instead. The dialog is not created
     * through showDialog, so the activity does not recreate it after a configuration change.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {

        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * From Android 6.0 (M) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions have no such runtime grant, so the answer is
     * true.
     */
    private boolean hasWriteSettings()
    {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);
        else
            hasPermission = true;

        return hasPermission;
    }

    /**
     * First step of the set-sound chain when system settings may not be written: records the
     * request and asks the user to open the system screen that grants this package the right.
     * onActivityResult, with request code 50, checks again and continues with
     * requestStorageAndSet.
     */
    private void requestWriteSettingsAndSet(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:" + "com.soltevo.moha_lasquale"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write settings screen
        if (requestCode == 50)
        {
            if (hasWriteSettings())
            {
                // Both values must still be set; a cancelled or finished request leaves them at -1
                // and nothing is done.
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    requestStorageAndSet(pendingSoundType, pendingTrackIndex);
            }
            else
            {
                // The user came back without granting the right, so the request is dropped.
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the cache service for the local path of a key and reports whether that file exists.
     * Returns false when no cache service is bound or the key is null or empty. CacheSyncTask
     * passes a cache item's file name as the key.
     */
    private boolean isCachedFile(String uri)
    {
        if (cacheService != null && uri != null && uri.length() > 0)
        {
            String path = cacheService.getPath(uri);
            File file = new File(path);
            return file.exists();
        }

        return false;
    }

    /**
     * True for any non-null value other than the last one recorded in dialogText.
     */
    private boolean differsFromLastBadHtml(String html)
    {
        // With dialogText null, as on a first request, any non-null URI counts as different and is
        // fetched.
        return (html != null && !html.equals(dialogText));
    }

    /*
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected when the service plays an equal playlist.
     */
    private void mergePlaylist(Playlist srcPlaylist)
    {
        // Without a bound service there is nothing to merge into; the playlist is handed over
        // later in onServiceConnected.
        if (audioService == null)
            return;

        if (srcPlaylist == null)
            return;

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            Playlist.checkState();

            // When the service's list is not equal to the activity's, the new list is taken only
            // if it is the same playlist; the service's current track is then looked up in the new
            // list so playback keeps its place. A different playlist leaves the service untouched.
            if (!serviceList.isEqualTo(playlist))
            {
                if (serviceList.isSamePlaylist(srcPlaylist))
                {
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // item the service is playing; otherwise the service's current item is
                    // searched in the new list, first as an object and then by URI.
                    if (trackIndex == -1 || !AudioItem.isSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem srcTrack = audioService.getCurrentItem();
                        if (srcTrack != null)
                        {
                            // find the item itself, or by its URI
                            trackIndex = srcPlaylist.indexOf(srcTrack);
                            if (trackIndex == -1)
                                trackIndex = srcPlaylist.indexOfUri(srcTrack.uri);
                        } else
                            trackIndex = -1;
                    }

                    // A search that found nothing leaves -1, which is not a valid index, so the
                    // new list keeps its own current index.
                    if (srcPlaylist.isValidIndex(trackIndex))
                        srcPlaylist.setCurrentIndex(trackIndex);
                }
                else
                    return;
            }

            // synchronize the state
            srcPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(srcPlaylist);
        // A freshly handed playlist starts with a start index of 0.
        audioService.startIndex = 0;
    }

    /**
     * Shows a short toast; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. type uses the codes 1 ringtone, 2
     * notification, 4 alarm; any other code makes getSoundTypeName throw. Each failed check (no
     * mounted external storage, no playlist, no item at the position, a live stream, a ringtone on
     * a device without telephony) shows a long toast instead. The service's outcome returns as
     * RINGTONE_SET or ERROR broadcasts handled by SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int type)
    {
        Intent intent;

        // The track is copied to external storage, so it must be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            Toast.makeText(
                    this,

                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)
                    ),

                    Toast.LENGTH_LONG)
                    .show();
        else
        if (playlist != null)
        {
            // An out-of-range position gives no item and the "could not get selected item" toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null)
            {
                if (item.source.isLiveStream())
                    Toast.makeText(
                            this,

                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)
                            ),

                            Toast.LENGTH_LONG)
                            .show();
                else
                if (!isPhoneDevice() && type == 1)
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                else
                {
                    // The item, the playlist's folder and the sound type go to the service as
                    // extras; the folder lets it find asset tracks stored under it.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
        }
        else
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Shows pause while playing and play otherwise; the two buttons are never visible together.
     * The request to show "playing" counts only when the service plays this screen's playlist. The
     * buttons are looked up lazily because the controls come from an inflated stub.
     */
    private void updatePlayControls(boolean startPlaying)
    {
        startPlaying = startPlaying && isPlayingCurrent();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (startPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (startPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title)
    {
        // Stored even when the view is missing, so onSaveInstanceState keeps the text and
        // refreshPlaybackUi can compare it with the no-track placeholder.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to save this screen's playlist to "Audio565690_playlist.json". The
     * intent carries only the file name; the playlist itself is put in the manager's static holder
     * just before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.action.SAVE",
                null,
                this,
                Audio565690_PlaylistManager.class);

        intent.putExtra(
                "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME",
                "Audio565690_playlist.json");

        Audio565690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Plays a track of this screen's playlist. The index is always stored in the playlist; the
     * item is read from the adapter and, when it exists and the service is bound, the playlist is
     * handed to the service and the service's play action is started with the track index.
     * playlistView must already be set up (onCreate does that).
     */
    private void playTrack(int trackIndex)
    {
        AudioItem item = null;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The adapter is read without a null check on playlistView, which onCreate always assigns.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is off because this intent names the track to play.
            audioService.setAutoPlay(false);

            Intent intent;

            // The service supplies its own play action name and class, so the intent reaches the
            // running service.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look the title view up again, so the new track's title is
            // written to the current view.
            trackTitleView = null;
            // A bind already started in onStart counts only after onServiceConnected; until then a
            // second bind is requested here, otherwise the controls are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio565690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The toolbar is kept, so the base onCreate shows the Up button when isParentReachable is
     * true.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Writes the current-time label, looking it up on first use; does nothing when the layout has
     * no such view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem contentItem)
    {
        // The item id carries the playlist position set in onCreateContextMenu. An id of -1 has no
        // track, so it goes to the default handling.
        int position = contentItem.getItemId();

        if (position == -1)
            return super.onContextItemSelected(contentItem);

        Intent intent = null;
        AudioItem item;

        // Group ids come from onCreateContextMenu (1 to 4 and 6). Groups 11 to 19 are handled here
        // too, for items that carry a track position as their id.
        switch (contentItem.getGroupId())
        {
            // Group 1 (ringtone). Without the write-settings right the chain starts with the
            // settings screen; with it, it goes straight to the storage permission. The same
            // pattern follows for notification (2) and alarm (3).
            case 1:
                if (showRingtoneOption)
                {
                    if (hasWriteSettings())
                        requestStorageAndSet(1, position);
                    else
                        requestWriteSettingsAndSet(1, position);
                }
                // The selection is consumed even when the option is turned off, so nothing else
                // handles it.
                return true;

            case 2:
                if (showNotificationOption)
                {
                    if (hasWriteSettings())
                        requestStorageAndSet(2, position);
                    else
                        requestWriteSettingsAndSet(2, position);
                }
                return true;

            case 3:
                if (showAlarmOption)
                {
                    if (hasWriteSettings())
                        requestStorageAndSet(3, position);
                    else
                        requestWriteSettingsAndSet(3, position);
                }
                return true;

            // Group 4 (share): the track text from describeTrack is sent with ACTION_SEND as plain
            // text; an empty text falls back to the app title at index themeColor.
            case 4:
                if (showShareOption)
                {
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null)
                        {
                            String title = describeTrack(item);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                    }
                    else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();

                    // The share intent exists only when a track was found; errors have already
                    // shown a toast.
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;

            // Group 6 (track info, Menu.FIRST + 5 in onCreateContextMenu): the item is stored as
            // pendingItem and the progress dialog 3 is shown; onPrepareDialog for dialog 3 starts
            // the metadata fetch.
            case 6:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;

            // Group 11: download the track, then play it. A PLAY intent for AudioService with the
            // track index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist is wrapped in a PendingIntent and given to the cache service, which runs it
            // once the download is done. Live streams and items that are not downloadable are
            // skipped.
            case 11:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate;
                        // with the same request code and an equal intent, getService with flags 0
                        // would give back an existing PendingIntent.
                        int nextId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;

                        intent = new Intent("com.soltevo.moha_lasquale.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", position);
                        intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", currentPlaylist.id);

                        intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX", Audio565690_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            intent.putExtra("com.soltevo.moha_lasquale.extra.TITLE", itemTitle);

                        Intent loadIntent = Audio565690_PlaylistManager.createLoadIntent(
                                this,
                                "Audio565690_playlist.json");

                        intent.putExtra(
                                "com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,

                                        IdGenerator.next(),

                                        loadIntent,

                                        0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, nextId, intent, 0);
                        if (autoplayIntent != null)
                        {
                            // With a bound cache service the download is asked directly; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent with
                            // the autoplay PendingIntent as an extra.
                            if (cacheService != null)
                            {
                                String itemUri = item.uri;
                                cacheService.download(itemUri, false, true, autoplayIntent);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
                                intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
                                intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();

                    }
                }
                return true;

            // Group 12: download only, without autoplay, for downloadable tracks that are not live
            // streams.
            case 12:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.cacheMap(item.uri);
                            return true;
                        }
                        else
                        {
                            intent = new Intent(
                                    "com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
                            intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;

            // Group 13: cancel a download; needs a bound cache service because no intent fallback
            // exists for it.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;

            // Groups 14 and 15 play the track and leave the switch through the trailing lines
            // below.
            case 14:
            case 15:
                playTrack(position);
                break;

            // Group 16: pause, only when the service plays this playlist and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingThis)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Group 17: stop, under the same condition as pause.
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingThis)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Group 18: start over. The current track is seeked to 0 in the service; for any track
            // the cache service's stored progress is reset to 0, and the rows are redrawn when
            // anything changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingThis;

                    boolean needUpdate = false;

                    isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingThis)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);

                        needUpdate = true;
                    }
                    else
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }

                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Group 19: delete the downloaded file, directly through the cache service or with a
            // DELETE intent to AudioCacheService.
            case 19:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteDownload(item.uri);
                            return true;
                        }
                        else
                        {
                            intent = new Intent(
                                    "com.soltevo.moha_lasquale.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;

            // Other groups are not track actions of this screen.
            default:
                return super.onContextItemSelected(contentItem);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds the long-press menu for a playlist row. Every item's id is the row position, which
     * onContextItemSelected reads back; the group id selects the action: Menu.FIRST (1) ringtone,
     * 2 notification, 3 alarm, 4 share, 6 track info. An invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Menu.FIRST + 5 is group 6, the track info case of onContextItemSelected; it is
                // added only when the row has an item.
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setTrackAsSound.
            if (showRingtoneOption && isPhoneDevice())
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationOption)
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmOption)
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareOption)
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps the sound type codes 1, 2 and 4 to their display names for the error toasts; any other
     * code throws IllegalArgumentException, so callers must map the menu code 3 to 4 first.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        switch (type)
        {
            case 1:
                nameId = R.string.ringtone;
                break;

            case 2:
                nameId = R.string.notification_sound;
                break;

            case 4:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * A negative position means no row, so the click is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        Intent intent;

        switch (view.getId())
        {
            // Plays from the playlist's current index, or 0 without a playlist, after handing the
            // playlist to the service.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local index moves and the rows are redrawn, without starting
            // playback. Next below works the same way.
            case R.id.prev:
                if (isPlayingCurrent())
                {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);

                    return;
                }

                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                break;

            case R.id.next:
                if (isPlayingCurrent())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                    return;
                }

                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                break;

            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;

            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The base onCreate has already set the layout and toolbar. This one inflates the music
     * controls, wires the buttons and list, restores the track info and menu state, and gets the
     * playlist: through the playlist manager when the playlist is expandable, or built at once
     * from the resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565690_activity_title);

        // The stub is replaced by the music_controls layout; an inflated id of -1 (View.NO_ID)
        // leaves the inflated view with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the RecyclerView; later code uses playlistView without null
        // checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only a first creation picks the default title index; a non -1 value is kept.
        if (themeColor == -1)
            themeColor = AppTitles.getDefaultTitleIndex(this);

        boolean restoringInfo;
        if (savedInstanceState != null)
        {
            // A saved pendingItem means a metadata request was running, so it counts as restoring
            // info even when the dialog was not yet showing.
            restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoReady = restoringInfo;
            dialogText = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringInfo = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // When the manager is idle, this screen decides how to get its playlist; when it is
        // already loading or expanding, its broadcast will deliver the playlist later.
        if (!Audio565690_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565690_track_types, R.array.Audio565690_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist gets the refresh item in the options menu.
                needRefreshAction = true;
                // a restored activity reloads at once, otherwise a day old playlist is still fine
                loadPlaylist(!infoReady && !restoringInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that cannot expand is built here from the track resource arrays, with
                // the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio565690/playlist_1005944_865048_565690";
                Playlist.PlaylistExpander loaded = expander.addTracks(
                        this,
                        R.array.Audio565690_track_files,
                        R.array.Audio565690_track_titles,
                        R.array.Audio565690_track_descriptions,
                        R.array.Audio565690_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        }
        else
        {
            // A fresh start works out expandability; a restored one keeps the saved flags.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio565690_track_types, R.array.Audio565690_track_files);

            // Shows the spinner while an expansion from an earlier screen is still running.
            if (Audio565690_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks applyThemeColor to take the tint from the toolbar theme; onToolbarSwatchReady
        // applies colours again after onPostCreate.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows the track info, 3 is the "getting track info" progress
     * dialog. Their content is filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // InfoHtml
                android.support.v7.app.AlertDialog.Builder builder;

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Closing the info dialog clears infoReady, so it is neither
                            // filled again nor saved as showing.
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                infoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                infoReady = false;
                            }
                        });

                dialog = builder.create();
                return dialog;

            // Cancelling the progress dialog cancels the running metadata task and drops the
            // request, so no info dialog follows.
            case 3: // GettingInfo
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the info fields: each of the artist, album, year, comment and
     * description sections is shown only when its text is non-empty, with its heading and divider.
     * Dialog 3 starts the metadata task for pendingItem, or removes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView field;
        AudioItem item;

        switch (id)
        {
            case 2:
                // When infoReady is false the dialog keeps whatever it showed before.
                if (infoReady && trackInfoView != null)
                {
                    field = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (field != null)
                        field.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));

                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    if (infoComment != null && infoComment.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(infoComment);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height; trackInfoScrollY is 0 for a new result and
                            // the saved value after recreation.
                            final View finalTrackInfoView = trackInfoView;
                            final ScrollView scrollView = (ScrollView) finalTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Picks the metadata source: a live stream is fetched with HtmlInfoTask from its
                // URI, an asset track with AssetMetadataTask from an asset file descriptor, and
                // any other track with FileMetadataTask from its URI. Each listener ends in
                // applyTrackMetadata.
                item = pendingItem;

                if (item != null)
                {
                    final AudioItem requestedItem = item;

                    if (item.source.isLiveStream())
                    {
                        // A live stream is fetched only when its URI differs from dialogText.
                        // Otherwise the info dialog opens at once with empty metadata.
                        if (differsFromLastBadHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask.Listener listener = new MetadataTask.Listener()
                            {
                                @Override
                                public final void onMetadataReady(TrackMetadata metadata)
                                {
                                    applyTrackMetadata(requestedItem, metadata);
                                }

                                // the stream's server gave no status page: it is not asked again
                                @Override
                                public final void onMetadataError(Exception e)
                                {
                                    dialogText = requestedItem.uri;
                                    applyTrackMetadata(requestedItem, null);
                                }
                            };

                            // The task is kept in infoTask so cancelling the progress dialog or
                            // onDestroy can cancel it.
                            HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                            infoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        }
                        else
                        {
                            // This stream failed before, so the dialog opens at once with only the
                            // item's title and description.
                            TrackMetadata metadata = TrackMetadata.empty();
                            applyTrackMetadata(item, metadata);
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener()
                        {
                            @Override
                            public final void onMetadataReady(TrackMetadata metadata)
                            {
                                applyTrackMetadata(requestedItem, metadata);
                            }
                        };

                        // Non-stream tracks have no error callback here; their listener only
                        // handles a result.
                        boolean isAsset = item.isAsset();

                        if (isAsset)
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;

                            try
                            {
                                String folderName = playlist != null ? playlist.folder : null;

                                // Asset paths sit under the playlist's folder: folder "audio" and
                                // URI "intro.mp3" give "audio/intro.mp3"; a null or empty folder
                                // leaves the URI as is.
                                String uri = item.uri;
                                if (folderName != null && !"".equals(folderName))
                                    uri = folderName + "/" + uri;

                                assetTask.execute(getAssets().openFd(uri));
                            } catch (IOException e)
                            {
                                // An unreadable asset still opens the info dialog, showing the
                                // item's title and description with empty metadata; the call is
                                // posted like the other results.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            applyTrackMetadata(requestedItem, TrackMetadata.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }

                }
                else
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                break;
        }
    }

    /**
     * Inflates the list menu. Share is always shown as an action when enabled and removed
     * otherwise; refresh is kept only when the playlist is expandable, and its item is kept in
     * refreshItem so the spinner can expand it. A spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshSpinner();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument version, which returns the platform result for
        // this menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs after the content is shown (posted from the base onPostCreate) and loads the content ad
     * again.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the service reference; progressUpdater and the
     * receivers check audioService for null, so late callbacks do nothing.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle items change the mode but leave done false, so they also
     * reach the base handling; repeat items act only with a playlist. Unhandled items go to the
     * base class, which handles Up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done = false;

        int selectedId = item.getItemId();
        switch (selectedId)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            // The scroll position is saved before the playlist is rebuilt so updatePlaylistView
            // can scroll back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent;

                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;

            // The shared text comes from the service when it has a track: its now-playing text
            // (unless it is the no-track placeholder) followed by the URI of a remote item.
            // Without a track it comes from describeTrack of the playlist's current item, and when
            // still empty from the app title.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += item2.uri;
                    }
                }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        shareText = describeTrack(playlist.getCurrentItem());

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                done = true;
                break;

            // Only a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                done = true;
                break;
        }

        // The base class's answer is returned unchanged.
        if (!done)
        {
            done = super.onOptionsItemSelected(item);
            if (done)
                return true;
            else
                return false;
        }

        return done;
    }

    /**
     * Saves the list scroll and playlist state each time the screen is left.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu sound code from requestStorageAndSet. A grant sets the pending
     * track: code 1 as ringtone, 2 as notification, 3 as alarm (type 4). A refusal or empty result
     * sets nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // request codes are the pending sound types
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on restart: an EXPANDED status expands again, a
     * SAVED status reloads the file if it is at most one day old (1000 × 60 × 60 × 24 = 86400000
     * ms, the same limit as in onCreate).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio565690_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist((long)1000 * 60 * 60 * 24);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state (pending request, failed stream URI, whether the dialog shows,
     * its scroll position and texts), the menu flags and the status text; onCreate reads the same
     * keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);

        if (pendingItem != null)
            b.putParcelable("GettingTrackInfo", pendingItem);

        b.putString("LastBad7Html", dialogText);

        b.putBoolean("ShowingTrackInfo", infoReady);

        // The scroll is read from the dialog only while it shows; otherwise the last stored value
        // is not written.
        if (infoReady && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        b.putString("TrackInfoTitle", infoTitle);
        b.putString("TrackInfoAlbum", infoAlbum);
        b.putString("TrackInfoArtist", infoArtist);
        b.putString("TrackInfoYear", infoYear);
        b.putString("TrackInfoShoutcast", infoComment);
        b.putString("TrackInfoDescription", infoDescription);

        b.putBoolean("StartProgressWhenActionReady", startProgressPending);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a bind is already bound or requested, registers the three
     * broadcast receivers that are not yet registered, and refreshes the controls. onStop undoes
     * each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to media player service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent;
            intent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection receives
            // it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        }

        // setup service event handlers
        if (audioServiceReceiver == null)
        {
            IntentFilter serviceActions = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
            serviceActions.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceActions.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
            serviceActions.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
            serviceActions.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
            serviceActions.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, serviceActions);
        }

        // setup ringtone service event handlers
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneActions = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
            ringtoneActions.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
            ringtoneActions.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneActions);
        }

        // setup playlist manager service event handlers
        if (playlistReceiver == null)
        {
            IntentFilter playlistActions = new IntentFilter("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistActions.addAction("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistActions.addAction("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistActions.addAction("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistActions.addAction("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.ERROR");
            playlistActions.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistActions);
        }

        // Before the connection arrives audioService may still be null, and the controls show the
        // stopped state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds, stops blinking, unregisters the receivers and drops the cached views;
     * onStart sets everything up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio565690_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but not yet connected is unbound as well, since bindService
        // was called for it.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        stopBlink();

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes them be looked up again after restart; a null
        // progressBar also ends the progressUpdater loop.
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    /**
     * The base onPostCreate passes the theme's primary colour and Color.WHITE, which equals -1.
     * The background colour is applied to the controls unless it is -1, and a -1 accent lets
     * applyThemeColor take the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColorFromSwatch)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(themeColorFromSwatch);
    }

    /**
     * Tints the music controls. The active tint is the given colour, or for -1 the primary colour
     * of the toolbar theme; when no toolbar theme is set, the previous tint stays. The inactive
     * tint is a dimmed version of it from the toolbar theme. Shuffle and repeat start dimmed here;
     * updateShuffleIndicator and updateRepeatIndicator give them the active tint when the mode is
     * on.
     */
    private void applyThemeColor(int appThemeColor)
    {
        ImageView imageView;

        if (appThemeColor == -1)
        {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                appThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, resId));
                tintColor = appThemeColor;
            }
        } else
        {
            tintColor = appThemeColor;
        }

        inactiveTintColor = tintColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveTintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, resId), tintColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * True only when the service is bound and plays this screen's playlist; the controls, seekbar
     * and service broadcasts act only in that case.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise startProgressPending
     * is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner()
    {
        boolean mightStart = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            mightStart = false;
        }

        startProgressPending = mightStart;
    }

    /**
     * Collapses the spinner if shown and drops a pending start.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressPending = false;
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Enables the seekbar only while the service plays this playlist. Its maximum is the service's
     * duration, so progress and seek values share the position units of getPosition.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on each call because onStop clears the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                progressBar.setEnabled(true);

                // The service plays this playlist but has no track, so only the bar is reset.
                if (!audioService.hasTrack())
                    progressBar.setProgress(0);
                else
                {
                    // Max is set from the service's duration so positions map straight onto the
                    // bar.
                    progressBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is none yet, no view was found, or the
                    // no-track placeholder shows, so an error message or blank title set by a
                    // broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();
                    String currentPositionText;
                    if (currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        currentPositionText = TimeFormatter.format(currentPosition);
                    } else
                    {
                        progressBar.setProgress(0);
                        currentPositionText = "0:00";
                    }

                    setCurrentTime(currentPositionText);

                    int totalDuration = audioService.getDuration();
                    String totalDurationText;

                    if (totalDuration != -1)
                        totalDurationText = TimeFormatter.format(totalDuration);
                    else

                        totalDurationText = "0:00";

                    setTotalTime(totalDurationText);

                    // Restarts the one-second update loop, which had ended when playback paused or
                    // stopped.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }

                // Only changes made by the user seek, and only while this playlist plays; the time
                // label follows the thumb in both cases.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // audioService is non-null in this branch, so the play and pause buttons follow
                // its state.
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                // Not this playlist, or no service: the controls show the stopped state with the
                // no-track title, and the rows are redrawn.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blinker and leaves the time label visible; does nothing before the label has been
     * looked up.
     */
    void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the bound AudioService. It refreshes the controls, starts blinking when playback of
     * this playlist is paused, and reconciles playlists: an empty service gets this playlist, the
     * same playlist makes this screen adopt the service's object, and a different playlist is left
     * alone. Then a pending autoplay or resume plays a track.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrent())
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    if (blinker != null)
                        blinker.start();

            if (playlist != null && audioService != null)
            {
                Playlist list = audioService.getPlaylist();
                // An empty or missing service list means nothing plays, so this screen's playlist
                // is handed over without starting playback.
                if (list == null || list.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                if (playlist.isSamePlaylist(list))
                {
                    // Both sides then share one Playlist object, so index changes made by the
                    // service show in the rows.
                    playlist = list;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(list);
                }

                // The launch intent's track wins over a resume, and both are consumed once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else
                if (resumePending)
                {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // The indicators are drawn from the stored modes after the playlists are settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, sets its current cache file and preloads this screen's cache
     * file. A disconnect clears the bound flag and cacheSession, while cacheService keeps its last
     * reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio565690_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * True when the device reports a phone type; a missing TelephonyManager also counts as a
     * phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return
                telephony == null ||
                        telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reads the shuffle mode from the shared preferences, with SEQUENTIAL as default; valueOf
     * throws for a stored name that is not a ShuffleMode constant. The playlist, the service and
     * SEQUENTIAL are asked only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null)
        {
            String modeName = audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup for the repeat mode under "REPEAT_MODE", with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null)
        {
            String modeName = audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, the activity's own file used for the list scroll state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row (or 0 when none is fully visible), the playback state name
     * and the current track index to the activity's preferences; updatePlaylistView reads
     * listIndex back to scroll.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A new playlist with this screen's id, modes and owner class is put in the
     * manager's static holder first; the intent carries the resource ids and file name. The result
     * arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565690_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio565690/playlist_1005944_865048_565690";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio565690_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565690_track_files);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565690_track_titles);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565690_track_descriptions);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565690_track_types);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565690_playlist.json");
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Shows the current playlist: creates the adapter on the first call, with this activity as its
     * listeners, or swaps the playlist into the existing one, then scrolls to the saved row. With
     * a bound service it also starts a pending autoplay or resume track: a stopped service plays
     * it, a paused service plays it only when it holds another playlist, and a playing service is
     * left alone.
     */
    private void updatePlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565690));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }

        // Without both a playlist and a service the pending autoplay stays set for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(autoPlayTrack);
                else
                    if (audioService.isPaused())
                        if (!isCurrent)
                            playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
                if (!resumePending)
                    return;
                else
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped())
                        playTrack(0);
                    else
                        if (audioService.isPaused())
                        if (!isCurrent)
                            playTrack(0);
                }

            // Any pending resume is spent once the choice has been made.
            resumePending = false;
        }
    }

    /**
     * Parent screen classes come from a resource array; the base class sends Up to the last entry
     * and shows Up only when the array is not empty.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Follows AudioService broadcasts while this playlist plays: state changes drive the
     * play/pause buttons, seekbar, blinking and title; position changes move the bar; now-playing
     * text and error messages go to the title. Every broadcast is ignored when the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrent())
                return;

            // choose action to take based on the broadcast
            if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
                intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
                // The broadcast must carry a valid PlaybackState name; valueOf throws for null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayControls(false);
                        stopBlink();

                        // On stop the title is blanked unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayControls(true);
                        stopBlink();

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // refreshPlaybackUi sets the bar's maximum and restarts the one-second
                        // updates for the playing track.
                        refreshPlaybackUi();

                        updatePlayControls(true);
                        stopBlink();

                        break;

                    // The paused state blinks the time label until another state or stopBlink ends
                    // it.
                    case Paused:
                        updatePlayControls(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                }

                // Rows are redrawn so they show the new state of their track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action))
            {
                // The bar exists only after refreshPlaybackUi has found it; before that the
                // position is dropped.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);

                    String seekPositionString = TimeFormatter.format(seekPosition);
                    setCurrentTime(seekPositionString);
                }
            }
            else if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder; a real text arriving while stopped is
                // blanked once the title already shows a track text.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                title = "";
                    }

                setTrackTitle(title);
            }
            else
                if ("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action))
                {
                    // a track change needs no handling here
                }
                else
                    if ("com.soltevo.moha_lasquale.broadcast.ERROR".equals(action))
                    {
                        String message = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
                        if (message != null)
                            setTrackTitle(message);
                    }
        }
    }

    /**
     * Follows the playlist manager: a loaded or expanded playlist replaces this screen's playlist,
     * a missing saved file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // hand the new playlist to the service only if it plays this playlist or none
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's static holder delivers the playlist. Its modes are overwritten
                // with the stored ones, it is merged into the service, shown, and saved back; the
                // service gets it only when it held this playlist or none.
                Playlist loaded = Audio565690_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed for the new list, and blinking resumes when
                    // playback of it is paused.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrent()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }

            // No usable saved file, so the playlist is rebuilt from the resources.
            if ("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Handled like a load, except that nothing is saved here (the expand intent asked the
            // manager to save) and the spinner stops.
            if ("com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio565690_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts are read; the status extra names the failed step, and only an
            // expansion error stops the spinner.
            if (!"com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do here
            }
            else
                if ("com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action))
                {
                    // nothing to do here
                }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread, then
     * redraws the rows when anything changed. The activity field must be set before execute.
     * Downloaded entries stay marked only on Wi-Fi when their file exists; entries in the
     * DOWNLOADED state are promoted or reset by the same test; queued entries are queued again
     * when a network is connected; playing or streaming entries that are not the current track
     * become STOPPED; the current track gets the service's state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio565690 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Wi-Fi decides whether downloaded files count as kept; any connection allows
                // queued downloads to go on.
                boolean keepAllCached = NetworkChecker.isWifi();
                boolean canQueue = NetworkChecker.isConnected();

                if (activity.audioService != null)
                {
                    boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), and isCurrent is always used together with isPlayingThis.
                    AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int ndx = 0; ndx < count && !isCancelled(); ++ndx)
                    {
                        AudioItem item = activity.playlist.getItem(ndx);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.hasEntry(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);

                            if (cacheItem.downloaded)
                            {
                                // A downloaded entry stays marked only on Wi-Fi with its file
                                // present; otherwise the mark is cleared.
                                boolean conditionMet = (keepAllCached && activity.isCachedFile(cacheItem.fileName));
                                if (!conditionMet)
                                {
                                    activity.cacheService.markDownloaded(key, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An entry in the DOWNLOADED state becomes marked as downloaded
                                // when its file is kept, and falls back to NONE otherwise; both
                                // count as a change.
                                boolean conditionMet = (keepAllCached && activity.isCachedFile(cacheItem.fileName));
                                if (conditionMet)
                                    activity.cacheService.markDownloaded(key, true);
                                else
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);

                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (canQueue && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLiveStream())
                                    activity.cacheService.cacheMap(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Only the service's current track of this playlist may stay
                                // playing or streaming; other entries are stopped.
                                boolean play = isPlayingThis && isCurrent;
                                if (!play)
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; any other state leaves it unchanged
                        // and is not counted as a change.
                        if (isPlayingThis && isCurrent)
                        {
                            AudioCacheService service = activity.cacheService;
                            if (activity.audioService.isPlaying())
                                service.setStatus(
                                        key,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (activity.audioService.isPaused())
                                service.setStatus(key, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            result = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded marks and states are checked; entries
                    // in other states are skipped without counting a change.
                    int count = activity.playlist.size();
                    for (int ndx = 0; ndx < count && !isCancelled(); ++ndx)
                    {
                        AudioItem item = activity.playlist.getItem(ndx);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        if (activity.cacheService.hasEntry(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);

                            if (cacheItem.downloaded)
                            {
                                boolean conditionMet = (keepAllCached && activity.isCachedFile(cacheItem.fileName));
                                if (conditionMet)
                                    continue;

                                activity.cacheService.markDownloaded(key, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean conditionMet = (keepAllCached && activity.isCachedFile(cacheItem.fileName));
                                if (conditionMet)
                                    activity.cacheService.markDownloaded(key, true);
                                else
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;

                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is returned boxed because the task's result type is Object; onPostExecute
            // unboxes it.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean needUpdate = (Boolean) result;

            // A cancelled task redraws nothing, even if it had already changed entries.
            if (!isCancelled() && needUpdate)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
