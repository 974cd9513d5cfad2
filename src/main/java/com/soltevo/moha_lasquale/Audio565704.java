/*
 * Runs a playlist screen for audio tracks: a RecyclerView of tracks plus a play, pause, previous
 * and next control bar. Playback is done by a bound AudioService, and a separate playlist manager
 * service loads, expands and saves the playlist, reporting back through local broadcasts. onCreate
 * either asks the manager to load the playlist (when the track resources are expandable) or builds
 * it directly from resource arrays. onStart binds to the audio service and registers three local
 * receivers, and onStop unbinds and unregisters them. The shared `playlist` field is merged with
 * the service's copy on connect and replaced when the manager broadcasts a load or expansion.
 * Context menu actions route to ringtone setting through a permission chain, sharing, cache
 * downloads and a track info dialog filled by async metadata tasks.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is the single listener for the control buttons and for PlaylistAdapter item clicks
 * and context menu requests; refreshList passes `this` for all three listener roles when it
 * creates the adapter.
 */
public class Audio565704 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * -1 has two jobs here: a menu item id meaning "no item", which onContextItemSelected hands
     * straight to the superclass, and the "no auto-play" value of autoPlayTrack, where any value
     * of zero or more is a track index.
     */
    private static final int CMENU_ITEM_NONE = -1;
    /**
     * Context menu group ids. onCreateContextMenu adds each entry with the playlist position as
     * its item id, and onContextItemSelected switches on the group id and reads the position back
     * from the item id.
     */
    private static final int CMENU_GROUP_RINGTONE = 1;
    private static final int CMENU_GROUP_NOTIFICATION = 2;
    private static final int CMENU_GROUP_ALARM = 3;
    private static final int CMENU_GROUP_SHARE = 4;
    private static final int CMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CMENU_GROUP_DOWNLOAD = 12;
    private static final int CMENU_GROUP_CANCEL = 13;
    private static final int CMENU_GROUP_PLAY = 14;
    private static final int CMENU_GROUP_PLAY2 = 15;
    private static final int CMENU_GROUP_PAUSE = 16;
    private static final int CMENU_GROUP_STOP = 17;
    private static final int CMENU_GROUP_REWIND = 18;
    private static final int CMENU_GROUP_DELETE = 19;
    /**
     * The track info group is 6, between the share group (4) and the download groups (11 and up);
     * a new group needs a value unlike all of these, since the handler's switch matches on it.
     */
    private static final int CMENU_GROUP_TRACK_INFO = 6;

    /**
     * These request codes are stored in pendingType and returned as requestCode to
     * onRequestPermissionsResult, which maps 1, 2 and 3 to the ringtone, notification and alarm
     * RINGTONE_TYPE_ constants.
     */
    private static final int REQUEST_PERM_SET_RINGTONE = 1;
    private static final int REQUEST_PERM_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERM_SET_ALARM_SOUND = 3;

    // ringtone types passed to the ringtone service
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * The three ringtone types are 1, 2 and 4. setAsSound sends the value to SetRingtoneService,
     * and ringtoneTypeName throws for any other value.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; 50 keeps it
     * apart from the permission codes 1 to 3, which travel through a different callback.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids, used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // maximum age of a saved playlist before it is reloaded from the resources
    private static final long SUGGEST_REFRESH_MILLISECONDS = 86400000L;

    private static boolean trackingEnabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // get the analytics event category we should use
    private static String analyticsEventName() {
        // "Audio" lowercased is "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Audio service - the actual playback implementation
    private AudioService audioService;

    // Broadcast receiver to receive status updates from the audio service
    private AudioServiceReceiver audioReceiver;

    // Broadcast receiver to receive status updates from the ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Like the other two receivers, this is created and registered in onStart only when null, and
     * unregistered and nulled in onStop, so a start/stop cycle registers it exactly once.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Local Broadcast manager used to listen for status updates from internal services
    private LocalBroadcastManager broadcastManager;

    // the main toolbar color
    private int toolbarColor;

    // the main toolbar accent color
    int accentColor = Color.WHITE;

    // the message to be displayed in the title area
    private String statusText;

    // get a string describing the item, suitable for sharing with others
    private String describeItem(AudioItem item) {
        // Builds the text in pieces: the title, then a parenthesised list of the non-empty album,
        // artist and year joined by ", ", then the uri for remote items. Without a title, the uri
        // alone is used.
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                info = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: title "Song", no album, artist "Bob", year "1999" gives "Song
                // (Bob, 1999)"; with only a year it gives "Song (1999)", and with none of the
                // three the parentheses are left out entirely.
                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                // Remote items also carry their uri after a space, so a shared message includes
                // the link.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else {
                // With no usable title the uri stands alone, and the remote-uri suffix above is
                // not added, so the uri does not appear twice.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        // The assembled info is passed as the argument of the listening_to format string, so the
        // caller receives the formatted sentence rather than the raw description.
        return getString(R.string.listening_to, info);
    }

    // request the WRITE_EXTERNAL_STORAGE permission, as part of a permission set
    private void requestStoragePermission(int type, int index) {
        // The request is remembered before any asynchronous step, because both the rationale
        // dialog's OK handler and onRequestPermissionsResult read pendingType and pendingIndex
        // after this method has returned.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog is shown first. OK re-issues the
            // request with pendingType as the request code; Cancel or dismissing the dialog clears
            // the pending pair so nothing runs later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button shares this listener (see showConfirmDialog), so every
                        // button other than BUTTON_POSITIVE lands in the default branch and drops
                        // the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio565704.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale is needed, so the request goes out at once; the answer arrives in
                // onRequestPermissionsResult with `type` as its request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Have permission, do the thing
            switch (type) {
                // The permission is already held, so the action runs now. Each request code maps
                // to one sound type; for example REQUEST_PERM_SET_ALARM_SOUND (3) becomes
                // RINGTONE_TYPE_ALARM (4).
                case REQUEST_PERM_SET_RINGTONE:
                    setAsSound(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_PERM_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERM_SET_ALARM_SOUND:
                    setAsSound(index, RINGTONE_TYPE_ALARM);
                    break;
            }
            // The pair is cleared after a direct run, so a later onActivityResult for the
            // write-settings screen cannot replay the same request.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    // load the playlist from the playlist file - the playlist manager reloads it from the resources if it is older than the given age
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Sends a LOAD action to the playlist manager service with the file name and maximum age.
        // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.action.LOAD", null, this, Audio565704_PlaylistManager.class);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565704_playlist.json");
        // Callers pass SUGGEST_REFRESH_MILLISECONDS, 86,400,000 ms (24 × 60 × 60 × 1000, one day).
        // onCreate passes 0 instead while the track info dialog is shown or being fetched.
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // the View used to show track info
    private View trackInfoView;

    // vertical scrollbar position for the track info dialog
    int trackInfoScrollY;

    // cached track info to allow restoration of the dialog after an orientation change
    String trackInfoTitle;
    /**
     * The cached strings are written to the saved state and read back in onCreate. onPrepareDialog
     * hides every section whose string is null or empty; fillTrackInfo sets album, artist and year
     * to "", so those three sections stay hidden after a fetch.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // pending audio item and pending async task to fetch the item info
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared by showTrackInfo. pendingItem is saved as a
     * parcelable, so a fetch in progress restarts after recreation.
     */
    MetadataTask pendingTask;

    /**
     * Turns an item and its fetched metadata into the cached dialog strings. The title gains the
     * metadata description after two line separators when there is one. The shoutcast text holds
     * five lines: online status, current and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String title;
        String shoutcast;
        // Null metadata, or the TrackMetadata.empty() instance itself, leaves the plain title and
        // an empty shoutcast string, which hides the shoutcast section of the dialog.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0) {
                title = item.title + lineSeparator + lineSeparator + metadata.getDescription();
            } else {
                title = item.title;
            }
            // A non-zero onlineStatus selects the "online" string; zero selects "offline".
            shoutcast = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            title = item.title;
            shoutcast = "";
        }
        // store the track info so we can handle orientation changes
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked here, so values left from an earlier track do not
        // show in this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description section comes from the playlist item, not from the fetched metadata.
        trackInfoDescription = item.description;
    }

    /**
     * The uri of the last live stream whose metadata fetch failed. It is written from the fetch
     * listener and read by isNewHtml, which stops the same stream from being queried again; it is
     * also kept in the saved state.
     */
    volatile String lastBadHtml;

    // end the pending track info fetch
    void resetTrackInfo() {
        // Forgets the pending fetch without cancelling it; a task still running later reaches
        // showTrackInfo, which clears these fields again.
        pendingTask = null;
        pendingItem = null;
    }

    // show the track info dialog from its top
    void updateTrackInfoViews() {
        // Resetting the stored offset makes the next onPrepareDialog scroll the description back
        // to the top.
        trackInfoScrollY = 0;
    }

    // remove the "getting track info" dialog
    void hideTrackInfoLoading() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    // show the track info for the specified audio item
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The pending fields are cleared at once, so onSaveInstanceState stops saving the item as
        // "in progress". The dialog work is then posted to the main-thread handler, so it runs on
        // the UI thread whatever thread the metadata listener called from.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The progress dialog is removed rather than dismissed, so the next showDialog builds
            // a fresh one. The info is filled and the scroll reset before showing, because
            // onPrepareDialog reads those fields.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when this flag is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // the request type remembered while a permission is being requested
    private int pendingType = -1;

    // the item index remembered while a permission is being requested
    private int pendingIndex = -1;

    // helper routine for showing the refresh progress
    private void showRefreshButton() {
        // If the refresh menu item exists, its action view is expanded now. Otherwise
        // refreshSpinning records the request, and onCreateOptionsMenu starts the indicator once
        // the menu has been built.
        boolean spinning;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else {
            // the menu item is not ready yet, so start the progress once it is
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    // helper routine for hiding the refresh progress
    private void hideRefreshButton() {
        // Collapsing needs the menu item, but the flag is cleared in any case, so a menu built
        // later does not start spinning.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // List view that will display the tracks
    protected RecyclerView recyclerView;

    // the layout manager used to help create the RecyclerView
    protected LinearLayoutManager layoutManager;

    // true if we need to do stuff after the service connects
    private boolean playlistExpandable;
    /**
     * Set false in onCreate and read by refreshList and onServiceConnected, which play track 0
     * when it is true and then clear it.
     */
    private boolean autoPlayPending;

    // true if the configuration is changing
    private boolean configChanging;

    // the menu item shown on the ActionBar to indicate refresh in progress
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning is saved as "StartProgressWhenActionReady". needRefreshAction decides
     * whether onCreateOptionsMenu keeps the refresh item, and it is set only when the playlist
     * comes from expandable resources.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled. It is saved
     * across recreation, and it also makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    // routine to start playing an item
    private void playTrack(int position) {
        // The local playlist's current index is moved first, so the highlight follows the tap even
        // when no service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is looked up through the adapter. With no item, or with no bound service,
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // The service is handed this playlist object and a play intent carrying the position.
        // startService keeps the service running beyond the binding's lifetime.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // get a play intent
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", position);

            // make sure the service is running
            startService(intent);

            // force the title to be updated
            titleView = null;

            // add visual indication of now playing
            if (!serviceBound) {
                // When not yet bound, it binds with the same intent. bindRequestedFlag stops
                // onStart from issuing a second bind, and onServiceConnected refreshes the UI once
                // the connection arrives.
                bindRequestedFlag = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }

        }
    }

    private CacheBinding cacheHolder;

    // connection to the audio cache service, if we are currently bound to it, otherwise null
    private AudioCacheService audioCacheService;

    // true if we are currently bound to the audio cache service
    private boolean cacheBound;

    // our connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service object, which is
            // cast to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // The current cache file is set before the playlist-specific cache file is preloaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio565704_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and holder are reset on disconnect; audioCacheService keeps its
            // last reference.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // an async task to synchronize the audio cache with the individual audio service status
    private CacheSyncTask cacheTask;

    // toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label and toggles blinkOn, so ticks alternate
            // between visible and hidden. stopBlinking forces the label visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // the view used to display the current time
    private TextView currentTimeView;

    // the view used to display the total time
    private TextView totalTimeView;

    // the view used to display the track title
    private TextView titleView;

    // top row play/pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // seek bar  and progress updater
    private SeekBar seekBar;
    /**
     * Reads the service position and moves the seek bar and time label, then reschedules itself
     * one second later while the service reports playing. Once playback stops, the loop ends until
     * refreshPlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has no position; the label then shows "0:00"
                // instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Rescheduling through the seek bar ties the loop to that view; onStop nulls
                    // the seekBar field, which ends the loop at its next tick.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // the current player type we want to use
    private PlayerType playerType = PlayerType.STREAM;

    // the local playlist we use to populate the listview
    private Playlist playlist;

    // toast used to display quick status - this prevents them from piling up when responding to a user request
    private Toast toast = null;

    // the main color of the player controls
    private int defaultColor = 0xDFFFFFFF;

    // the secondary color of the player controls, used for inactive indicators
    private int activeColor = 0xDFFFFFFF;

    // true if the audio service is bound to the activity
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. Together with serviceBound, it
     * prevents double binding and decides whether onStop must call unbindService.
     */
    private boolean bindRequestedFlag = false;

    // true if the activity allows setting as ringtone, etc
    private boolean ringtoneAllowed = true;
    /**
     * All four features are enabled here. onCreateContextMenu uses them to decide which entries to
     * add, and onContextItemSelected checks them again before acting.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    // true if the share item is shown as an action
    private boolean showShareAction = true;

    // true if the time is 'on' when blinking
    private boolean blinkOn = false;

    // handler to execute operations on the main thread
    private final Handler handler = new Handler();

    // auto-play and orientation change flags
    private int autoPlayTrack = CMENU_ITEM_NONE;
    /**
     * Records the display rotation in onCreate.
     */
    private int lastRotation = -1;

    // update UI to reflect current track position
    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call, because onStop nulls the field. With the
        // service playing this playlist, the controls are synced to it; otherwise everything
        // resets to the "no track" state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlayingPlaylist is false when the service is unbound or holds a different
            // playlist, so another screen's playback never drives these controls.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is set,
                    // or the status is the no_track placeholder, so a message set by a broadcast
                    // survives a refresh. playTrack nulls titleView to force the update.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Starts the one-second progressUpdater loop; it is started only while the
                    // service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Only user drags seek, and only while
                // the service plays this playlist; the time label still follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress changes made in code (fromUser false) are ignored, so
                        // setProgress calls from the updater do not cause a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The seek bar is disabled rather than hidden, so the layout keeps its size while
                // nothing from this playlist is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // refresh the list - this will un-highlight any previously playing item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // async task to synchronize the audio cache status with the playlist
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, cache service and audio service are read from the
         * background thread.
         */
        Audio565704 activity;

        // called on the background thread to do the actual work
        @Override
        protected Object doInBackground(Object[] items) {
            // Walks every playlist item, reconciling each cache entry with the file on disk and
            // with what the audio service is playing. It returns whether any status changed. The
            // loop checks isCancelled before each item, so onStop's cancel(true) ends it early.
            boolean isDirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cellularAllowed = NetworkChecker.isWifi();
                boolean autoDownload = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    // If the service is playing a different playlist, a placeholder item stands in
                    // as the current item, so no item of this playlist is matched as current.
                    boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Stage one, for items with a cache entry, reconciles the downloaded flag with
                    // the file on disk and the Wi-Fi result. Stage two clears stale playing marks
                    // or starts queued downloads. Stage three stamps the live playback state onto
                    // the current item.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // The flag says the item is downloaded, but the Wi-Fi check failed
                                // or the file is missing, so the entry is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!cellularAllowed || !activity.fileExists(cacheItem.fileName)) {
                                        // mark the corresponding item as not cached
                                        activity.audioCacheService.markDownloaded(filename, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cellularAllowed && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Without auto-download, or for any state other than QUEUED, a
                                // PLAYING or STREAMING mark left on an item that is not the
                                // current one of this playlist becomes STOPPED. A queued,
                                // downloadable, non-live item is passed to cacheMap instead.
                                if (!autoDownload || state != CacheItem.CacheState.QUEUED) {
                                    // a track that is no longer playing should not be marked as playing
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !isCurrentItem)) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                } else if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    // the file is queued, so start the download
                                    activity.audioCacheService.cacheMap(item.uri);
                                }
                            }
                            // This runs after the stale-mark cleanup, even for items without a
                            // cache entry, so the current item ends with STREAMING, PLAYING or
                            // PAUSED taken from the service; a stopped service sets nothing here.
                            if (isPlayingCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    isDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // the service is not available, so just check the cached status
                    int trackCount = activity.playlist.size();
                    // Without a bound audio service only the disk reconciliation runs; play-state
                    // marks are left as they are.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            // see if we have this entry in the cache
                            if (activity.audioCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    // we shouldn't have this item cached - check it
                                    if (!cellularAllowed || !activity.fileExists(cacheItem.fileName)) {
                                        // mark the corresponding item as not cached
                                        activity.audioCacheService.markDownloaded(filename, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // we should have this item cached - check it
                                    if (cellularAllowed && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed, and onPostExecute casts the Object back to Boolean.
            return new Boolean(isDirty);
        }

        @Override
        protected void onCancelled() {
        }

        // standard async task UI routine called when the task is complete - update the visible view
        @Override
        protected void onPostExecute(Object value) {
            Boolean isDirty = (Boolean) value;
            // The list is redrawn only when the task was not cancelled and at least one status
            // changed.
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                // refresh the list - this will highlight any cached status changes
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // check to see if the cached file for the specified entry exists
    private boolean fileExists(String filename) {
        // Resolves the stored name to a full path through the cache service. It returns false when
        // that service is unbound or the name is null or empty.
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            File file = new File(audioCacheService.getPath(filename));
            return file.exists();
        }
        return false;
    }

    // check to see if the specified html is new
    private boolean isNewHtml(String html) {
        // True for any non-null uri other than the last one that failed. For example, after a
        // fetch for stream X fails, isNewHtml(X) is false and the dialog shows empty metadata
        // instead of querying X again.
        return html != null && !html.equals(lastBadHtml);
    }

    // our broadcast receiver for messages from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // called when we receive a message from the audio cache service
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // our broadcast receiver for messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        // called when we receive a message from the audio service
        @Override
        public void onReceive(Context context, Intent intent) {

            // get the command for this intent
            String action = intent.getAction();

            // if the current service is not playing the current playlist, ignore the intent
            if (!isPlayingPlaylist()) {
                // This check also fails when the service is unbound, so every broadcast is dropped
                // until a connection exists and the service is playing this playlist.
                return;
            }

            // STATE_CHANGED carries the state name as a string; the other actions are handled in
            // the branches below.
            if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action)) {
                // update the playback state
                String stateName = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
                intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no PlaybackState constant,
                // so the service must send one of the constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button is already shown and the position reset,
                    // so the controls respond before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // After onStop the seekBar field is null, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A real title is cleared on stop, but the no_track placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi resyncs duration, title and position and restarts the
                    // progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the current time blink until the next
                    // state change calls stopBlinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // refresh the list - this will highlight any previously playing item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and label jump to the position given in milliseconds-or-whatever unit
                // the service sends in SEEK_POSITION, with 0 when the extra is absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other text is replaced by "" unless the placeholder is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            } else if ("com.soltevo.moha_lasquale.broadcast.ERROR".equals(action)) {
                // Errors go into the title area; a missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // our broadcast receiver for messages from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // called when we receive a message from the ringtone service
        @Override
        public void onReceive(Context context, Intent intent) {

            // get the command for this intent
            String action = intent.getAction();

            if ("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // our broadcast receiver for messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // called when we receive a message from the playlist manager
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // attachToService is computed before `playlist` is replaced, so it compares against
            // the previous local playlist. By precedence the test is `a || (b && c)`: it is false
            // when there is no service, or when the service holds a playlist that is not this one.
            // A service with no playlist still receives the new one.
            if ("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only hand the new playlist to the service if it is not playing another playlist
                boolean attachToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                // The saved shuffle and repeat modes from preferences overwrite whatever modes the
                // loaded file carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio565704_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // attachPlaylist copies the service's current track and playback state into
                    // the new list before the list is shown.
                    attachPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // The freshly loaded playlist, now carrying the current modes, is written back
                    // to the file at once.
                    savePlaylist();
                    // attachToService can only be true when audioService is non-null, so this
                    // dereference holds.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When no saved playlist could be loaded, the playlist is rebuilt from the resource
            // arrays instead.
            if ("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, but with no save call here, because the expand request asked
            // the manager to save after expanding. The refresh indicator started by expandPlaylist
            // is stopped here.
            if ("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio565704_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    attachPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshButton();
                return;
            }
            // Only the ERROR action enters this branch; PLAYLIST_SAVED and any other action end
            // with no effect.
            if (!"com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // An expansion error stops the refresh indicator; save and load errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // handle a context menu open request from the list
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, and each carries the position as its item
        // id. Track info needs a non-null item, and the ringtone entry also needs telephony
        // support.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // set the context menu properties
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CMENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CMENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CMENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CMENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CMENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // handle a click on an individual item
    @Override
    public void onItemClick(int position) {
        // Negative positions, which a RecyclerView reports for a removed holder, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // retrieve the activity title for the activity - used for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565704_activity_title);
    }

    // retrieve the analytics category for the activity
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // this activity does not use custom window color
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // get the resource array for the class names of the entries that go in the activity stack when this activity is created
    @Override
    public String[] getParentClassNamesArray() {
        // The stack-building class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // indicate if the activity is a details activity that can be dismissed, or a main-level item
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // indicate if the activity is reachable from a parent activity - this will show/hide the 'up' button in the action bar
    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    // we use the standard Material toolbar
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // handle a result from an activity called via startActivityForResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. If writing is now allowed and a request
        // is pending, the chain continues to the storage-permission step; otherwise the pending
        // request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // handle a back button press
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // handle a click on any clickable control
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist. Play, pause and stop do nothing while the
            // service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // get a play intent
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
                    // make sure the service is running
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the command goes to the service.
                // Otherwise only the local current index moves and the highlight is redrawn, so
                // the next play starts from the new track.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // force the View to refresh so the highlights get updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // force the View to refresh so the highlights get updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffle, text);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffle, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, text);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, text);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, text);
                        break;
                }
            }

        }
    }

    // handle a context menu selection - call the super version to process any groups we don't care about
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean trackEvent = false;
        Intent intent = null;
        int itemId = item.getItemId();
        // Item id -1 marks an entry that does not carry a playlist position, so the superclass
        // handles it.
        if (itemId == CMENU_ITEM_NONE) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only the item is recorded here; onPrepareDialog for the progress dialog reads
            // pendingItem and starts the matching metadata task.
            case CMENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        playlistItem.source.isLiveStream();
                        pendingItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound is a chain: the system write-settings permission first, when it is
            // missing, then storage permission. Both steps store pendingType and pendingIndex so
            // the later callbacks can finish the action.
            case CMENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERM_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERM_SET_RINGTONE, itemId);
                    }
                }
                break;
            case CMENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERM_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERM_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CMENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERM_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERM_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            // Share builds a plain-text ACTION_SEND intent from describeItem, falling back to the
            // app title when the description is empty.
            case CMENU_GROUP_SHARE:
                if (shareAllowed) {
                    // get the currently selected item
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            String shareMessage = describeItem(playlistItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a PendingIntent that sends PLAY for this index, with the playlist id, manager
            // prefix and title, to AudioService, plus a nested PendingIntent that reloads the
            // playlist file. The cache service receives both and can start playback once the
            // download completes.
            case CMENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    // get the currently selected item
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // Android reuses an existing PendingIntent when the request code and
                        // intent match.
                        int requestCode = IdGenerator.next();

                        // get a play intent that attaches the current playlist, so the download can start playback when it completes
                        Playlist playlist2 = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("com.soltevo.moha_lasquale.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", playlist2.id);
                        }
                        // The manager's action prefix travels with the play intent.
                        playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX", Audio565704_PlaylistManager.getActionPrefix());

                        // if the item has a title, pass it along so it can be used while downloading
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.soltevo.moha_lasquale.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio565704_PlaylistManager.createLoadIntent(this, "Audio565704_playlist.json");
                        // The playlist reload is wrapped as a service PendingIntent and nested
                        // inside the play intent as an extra.
                        playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // we have the intent, start the download
                            if (audioCacheService != null) {
                                // When the cache service is bound, it is called directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY true and the PendingIntent attached.
                                audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CMENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    // get the currently selected item
                    AudioItem playlistItem = playlist.getItem(itemId);
                    // A plain download uses the same downloadable, non-live test, but sends no
                    // play intent; the unbound path sets AUTOPLAY false.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.cacheMap(playlistItem.uri);
                        } else {
                            intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CMENU_GROUP_CANCEL:
                // Cancelling a download needs the bound cache service; with it unbound, nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    // get the currently selected item
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case CMENU_GROUP_PLAY:
            case CMENU_GROUP_PLAY2:
                playTrack(itemId);
                trackEvent = true;
                break;
            case CMENU_GROUP_PAUSE:
                // Pause and stop act only when the service is playing this playlist and this row
                // is its current track, so a stale menu on another row sends nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CMENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case CMENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean requestUpdate = false;
                    // Rewinding the current track seeks the service to 0 and also resets the
                    // cached progress. For any other row, only the cached progress is reset. The
                    // list is redrawn when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        requestUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        requestUpdate = true;
                    }
                    if (requestUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CMENU_GROUP_DELETE:
                if (playlist != null) {
                    // get the currently selected item
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(playlistItem.uri);
                        } else {
                            intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true to consume
                // the selection.
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    // handle initial creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated, then the buttons are wired, then the list is set up, then
        // saved state is restored, then the playlist is loaded or built, and finally the theme
        // colors are applied.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565704_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated view keeps the id given in its own
            // layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // play and pause are cached in fields for updatePlayButtons; the other buttons only need a
        // listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because the code calls methods on it here and in
        // several other places without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == Color.WHITE) {
            accentColor = AppTitles.getDefaultTitleIndex(this);
        }
        // true if the track info dialog was showing or being prepared
        boolean trackInfoPending;
        // Every key read here matches one written in onSaveInstanceState. A saved pendingItem
        // means a fetch was in progress, so trackInfoPending becomes true and the playlist is
        // loaded with a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key was not written, which happens when no fetch
            // was pending at save time.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" selects a track to play once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", CMENU_ITEM_NONE);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, expandable resources lead to a LOAD request, and
        // other resources are built into a playlist right here. If a load is under way, for
        // example after recreation, the broadcast from it will deliver the playlist.
        if (!Audio565704_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565704_track_types, R.array.Audio565704_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked values: neither showing nor fetching track info gives 86,400,000 ms (one
                // day); otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? SUGGEST_REFRESH_MILLISECONDS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same playlist id is used in expandPlaylist, so both paths build playlists
                // with identical ids.
                builder.playlistId = "Audio565704/playlist_1005944_865048_565704";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio565704_track_files, R.array.Audio565704_track_titles, R.array.Audio565704_track_descriptions, R.array.Audio565704_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start during a load, the expandable flags are recomputed; after
            // recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio565704_track_types, R.array.Audio565704_track_files);
            }
            if (Audio565704_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_ constants.
            lastRotation = display.getRotation();
        }
        // Color.WHITE sends applyThemeColors down the toolbar-theme path.
        applyThemeColors(Color.WHITE);
    }

    // create a managed dialog
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so recreation does not reopen
                                // a dialog the user closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // create the progress dialog shown while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch, forgets the item
                        // and removes the dialog; with no task, the cancel does nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    // create the menu displayed for the activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction is true here, so share is shown as a toolbar action with an icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed, or one restored from saved state, starts here now that the item exists.
        if (needRefreshAction) {
            // the refresh item is used to provide visual feedback while loading tracks
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshButton();
            }
        } else {
            // With no refresh item, showRefreshButton only records the request and
            // hideRefreshButton only clears the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // perform any actions after the main content has been displayed
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the pending fields cleared, so the task stops working for an
        // activity that is going away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // handle selection of items from the menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // force a refresh of the playlist from the resources
                savePlaybackState();
                // Refresh first saves the list position and playback state, then asks the manager
                // to rebuild the playlist from resources.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries do not set handled, so after changing the mode the selection
                // also goes to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // get the now playing text and share it
                String eventStat = "";
                // Sharing prefers the service's now-playing text plus the remote uri. Without a
                // service track, it describes the local playlist's current item. The app title is
                // the fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    } else {
                        nowPlayingText = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                    eventStat = nowPlayingText;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    eventStat = describeItem(item2);
                }
                String message = eventStat;
                // An empty message is replaced by the listening_to string built around the app
                // title.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // Unhandled ids are passed on to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    // handle the activity being paused
    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, so refreshList can
        // restore the scroll position later.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets this flag, and pause clears it.
        configChanging = false;
    }

    // prepare a dialog before it is shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections is a heading, a divider line and a text view, shown or
                // hidden together depending on whether its cached string is empty.
                if (showingTrackInfo && trackInfoView != null) {

                    // title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The shoutcast section appears only for live streams with metadata, since
                    // fillTrackInfo leaves it empty in every other case.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView2 = scrollView;
                                // The saved offset is applied in a posted runnable, which runs
                                // after the text set above and the layout work it triggers.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses the fetch by source. Live streams use HtmlInfoTask unless their uri
                // failed before; assets use AssetMetadataTask on an asset file descriptor;
                // anything else uses FileMetadataTask on the uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Each path either starts a task whose listener calls showTrackInfo or calls
                    // it directly, so the progress dialog is replaced by the info dialog in every
                    // case.
                    if (item.source.isLiveStream()) {
                        // only query the stream if it did not return an html page last time
                        if (isNewHtml(item.uri)) {
                            // The task is stored in pendingTask, so cancelling the progress dialog
                            // or destroying the activity can cancel it.
                            pendingItem = item;
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataReady(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                // the stream's server gave no status page: don't ask it again
                                @Override
                                public void onMetadataError(Exception e) {
                                    // Recording the failed uri makes isNewHtml false for it, so
                                    // the next request for this stream skips the query; the dialog
                                    // still opens, without shoutcast data.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, null);
                                }
                            };
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Asset uris are relative to the playlist folder; for example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String assetName = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // A null or empty folder leaves the uri as the asset path.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetName = playlistFolder + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException exception) {
                                // If the asset cannot be opened, the pending fields are cleared
                                // and the dialog opens with empty metadata, posted so it runs
                                // after this prepare call returns.
                                exception.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are passed to
                            // FileMetadataTask by uri.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // No pending item, for example a progress dialog restored after its fetch had
                    // finished, means there is nothing to wait for, so the dialog is removed on
                    // the next main-thread pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    // mark the current shuffle and repeat modes in the menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode may be obtained from the Service or the Playlist
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Modes are read from preferences, the same source the toolbar indicators use.
                MenuItem itemToCheck = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        // repeat mode may be obtained from the Service or the Playlist
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = submenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // handle a permission response
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERM_SET_RINGTONE:
                // The action runs only when at least one result came back and it is a grant; a
                // denial ends with the pending pair cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERM_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERM_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes forwarded to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    // called when the activity is restarted after being stopped
    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart, the manager's status decides what to do: EXPANDED triggers a fresh
        // expansion, SAVED a load with the one-day age, and any other status nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            // The refresh is skipped for playlists built directly from resources, since those are
            // rebuilt in onCreate.
            PlaylistStatus status = Audio565704_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(SUGGEST_REFRESH_MILLISECONDS);
            }
        }
    }

    // called when the saved instance state is restored while the activity is being created
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // called when the configuration is changing
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // called when the activity should save its current state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while its fetch is pending, so onCreate can tell an interrupted
        // fetch from a finished one.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise the key is not
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // bind to the audio service and register the broadcast receivers
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read at each start, so a preference change applies after returning
        // to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // if we've already bound, there is nothing to do
        if (!serviceBound && !bindRequestedFlag) {
            // The flag is set before bindService, so a playTrack call made before the connection
            // arrives does not bind a second time.
            bindRequestedFlag = true;

            Intent startIntent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 ride on the bind intent.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // register for any track progress broadcasts
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // The receivers go through LocalBroadcastManager, so they only hear broadcasts
                // sent inside this app's process.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // register for the ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The filter covers all five manager actions, although PLAYLIST_SAVED has no effect in the
        // receiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects this shows the idle state; onServiceConnected refreshes again
        // once the binding is live.
        refreshPlayerUi();
    }

    // handle the activity being stopped
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only when it came from expandable resources and the
        // manager is not already saving or expanding.
        if (playlistExpandable && !Audio565704_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the cache sync makes its loop exit at the next item and skips its list
        // refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind from the audio service
        if (serviceBound || bindRequestedFlag) {
            // Unbinding covers a bind that is still pending as well as a live one. serviceBound is
            // reset by hand because onServiceDisconnected is not called for a voluntary unbind.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequestedFlag = false;
        }
        stopBlinking();
        // unregister our broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The view references are dropped, so the next start looks them up again and setTrackTitle
        // and refreshPlayerUi do not write to stale views.
        titleView = null;
        seekBar = null;
        // The refresh indicator is collapsed and its pending-spin flag cleared.
        hideRefreshButton();
    }

    // color the player controls to match the toolbar
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // Color.WHITE is taken to mean "no swatch color"; any other color becomes the controls'
        // background.
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The accent is applied in either case; a WHITE accent falls back to the toolbar theme's
        // color.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // set the layout view for the activity
    @Override
    protected void setContentView() {
        // All the views looked up in onCreate come from this layout.
        setContentView(R.layout.audio_main);
    }

    // save the list position and playback state in the activity preferences
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Only a fully visible first row is stored. -1, meaning no row is fully visible, is
            // stored as 0, so refreshList scrolls to the top.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            top = top != -1 ? top : 0;

            // save the current item index so we can restore it later
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);

                    if (playlist != null) {
                        // The playback state is stored by enum name, next to the current index (-1
                        // when there is no current track).
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit the changes
                    editor.commit();
                }
            }
        }
    }

    // song shuffle and repeat
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // get the shared preferences that hold the shuffle and repeat modes
    private SharedPreferences getPrefs() {
        // Shuffle and repeat live in a named preferences file, separate from the activity-private
        // preferences that hold the list position.
        return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", MODE_PRIVATE);
    }

    // get the current playback (shuffle) mode
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The default is SEQUENTIAL when nothing is stored; valueOf throws if the stored text
            // is not a ShuffleMode name.
            shuffle = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist and service fallbacks are used only when no preferences object is returned.
        if (shuffle == null) {
            // prefer the playlist value, since the service may not exist
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    // set the shuffle mode in audioService, playlist, and preferences
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        // The local playlist takes the new mode and is reshuffled when shuffle is switched on.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's copy takes the mode too, but is reshuffled only when hasSameOrder reports
        // a different order from the local playlist, or when there is no local playlist.
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !pl.hasSameOrder(playlist) : true) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);

        // update the flag in preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saving the name makes getShuffleMode, and so the indicator and menu check,
                // reflect the change.
                editor.putString(PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        // show the message via toast
        if (message != null && message.length() > 0) {
            // The menu paths pass null, so only the toolbar button shows a toast.
            showToast(message);
        }
    }

    // get the current song repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The default is OFF when nothing is stored; an unknown stored name makes valueOf
            // throw.
            repeat = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            // prefer the playlist value, since the service may not exist
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    // set the repeat mode in audioService, playlist, and preferences
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service takes the mode through its setter, and the local playlist through its field.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        // show the message via toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // show a short message, reusing the same toast
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and its text replaced, so quick taps update a single message
            // instead of queuing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // show the pause button while playing, otherwise the play button
    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when `playing` is true and the service is playing this
        // playlist; exactly one of the two buttons is visible.
        boolean enabled = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    // update the view to reflect the shuffle mode
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the dimmed activeColor, meaning "off"; SHUFFLE
            // keeps the current icon and turns it the full defaultColor.
            switch (shuffle) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // update the view to reflect the repeat mode
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the repeat icon dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
            // the repeat icon, both in full defaultColor.
            switch (repeat) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The shared SRC_IN tint applies the chosen color to the icon's shape.
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // update both the shuffle and repeat indicators
    private void updateIndicators() {
        // Both indicators read the modes from preferences, so they match the menu checks.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // true if the bound service is playing our playlist
    private boolean isPlayingPlaylist() {
        // This is false with no bound service or no local playlist, and otherwise true only when
        // the service holds the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // true if the device can make phone calls
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // No telephony manager counts as having telephony; only a device that reports
        // PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // show a confirmation dialog with yes/no buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener and are told apart by `which`; back or a tap
        // outside goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings is granted at install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // request the WRITE SETTINGS permission, as part of a permission set
    private void requestWriteSettingsPermission(int type, int index) {
        // The pending pair is stored before the dialog opens, so onActivityResult can continue the
        // chain after the settings screen returns.
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the write-settings page for this app only; the
                        // result arrives in onActivityResult under code 50.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // set the specified track as ringtone, notification or alarm sound
    private void setAsSound(int index, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones only. The first failure shows a toast and returns.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // With no playlist, the work cannot go on because the folder passed to the service comes
        // from the playlist.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams cannot be set as sounds; the toast names the requested sound type.
        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony. For example, an alarm sound on a device without
        // a phone passes this check.
        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, its playlist folder and the type go to SetRingtoneService, whose replies
        // arrive as RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // get the display name of a ringtone type
    private String ringtoneTypeName(int ringtoneType) {
        // Maps each of the three ringtone constants to its display string.
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                // Any other value throws, so callers must pass one of the three RINGTONE_TYPE_
                // constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // ask the playlist manager to expand the playlist from the resources
    private void expandPlaylist() {
        // A playlist with the fixed id, current modes and owner is built here without adding
        // tracks and handed to the manager through the static setter. The EXPAND intent then
        // carries the four resource-array ids for the manager to fill it.
        Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565704_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio565704/playlist_1005944_865048_565704";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads the playlist set here when it handles the intent, so this call must
        // come before startService.
        Audio565704_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565704_track_files);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565704_track_titles);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565704_track_descriptions);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565704_track_types);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565704_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    // ask the playlist manager to save the current playlist
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself reaches the manager through
        // the static setter, set just before the service starts.
        Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565704.PlaylistManager.action.SAVE", null, this, Audio565704_PlaylistManager.class);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565704_playlist.json");
        // Setting the current playlist before startService lets the manager save this exact
        // object.
        Audio565704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // show the playlist in the list, restore the list position and handle any pending auto-play
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565704));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by savePlaybackState, or the top of the list when
        // none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit auto-play track plays when the service is stopped, or when it is paused
            // on a different playlist, and is then cleared. By precedence the test is `isStopped()
            // || (isPaused() && !isCurrent)`, so a service paused on this playlist is left alone.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // The service is stopped or paused on another playlist, so starting the requested
                // track will not interrupt this playlist's own playback.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = CMENU_ITEM_NONE;
            } else {
                // Without a pending auto-play this returns early and leaves autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // attach the playlist to the service, keeping the current track and playback state of the service's copy
    private void attachPlaylist(Playlist playlist) {
        // The parameter shadows the field. When the service holds a different object that is the
        // same logical playlist, the service's current track is located in the new list, and its
        // playback state is copied, before the new list replaces the service's copy.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's copy equals the local field, the index search is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing an unrelated playlist is left untouched, with no attach
                    // and no startIndex reset.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service playlist's index is -1 or points at a different item than the
                    // service reports, the current item is searched in the new list, first as an
                    // item and then by uri.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing leaves -1, which fails isValidIndex, so the new
                    // list keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The list's state is taken from the service, so highlights and blinking match
                // actual playback.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new playlist, with startIndex reset to 0 as in the other
            // attach paths.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    // show the current playback time
    private void setCurrentTime(String time) {
        // The view is looked up lazily and cached; onStop does not clear this one, unlike
        // titleView.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // update the view to show the track title or status text
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored across recreation.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // color the player controls; -1 means use the toolbar theme's text color
    private void applyThemeColors(int accentColor) {
        // Color.WHITE selects the toolbar theme's primary color; any other value is used directly.
        // activeColor is a dimmed version of it whenever the toolbar theme exists, and otherwise
        // equals defaultColor.
        if (accentColor == Color.WHITE) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, theme));
            }
        } else {
            defaultColor = accentColor;
        }
        // activeColor is the dimmed tint used for the "off" look of the shuffle and repeat
        // indicators.
        activeColor = defaultColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The dimming is worked out in the toolbar theme's context, so it suits the bar's
            // background.
            activeColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, theme), defaultColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultColor);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(defaultColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the dimmed tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to full color when a mode is on.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(defaultColor);
        }
    }

    // start blinking the current time while paused
    void startBlinking() {
        // The blink timing and callbacks belong to BlinkController; this only starts it.
        if (blinker != null) {
            blinker.start();
        }
    }

    // stop blinking the current time and make it visible again
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            // The label is forced visible, so a blink stopped on its hidden phase does not leave
            // the time invisible.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // our ServiceConnection used to get the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // the service runs in the same process, so we get the concrete object
            audioService = (AudioService) ((ServiceBinder) binder).service.get();

            // set a bound flag so we know to unbind later
            serviceBound = true;

            // With the service live, the controls are synced and, if this playlist is paused, the
            // time starts blinking.
            refreshPlayerUi();
            // The Paused check repeats what the PlaylistManagerReceiver does after a load, so both
            // ways of reaching a ready state look the same.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // if we have a list ready, merge with the service's copy
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist that is a different one is left alone,
                // and this screen keeps its own copy.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays this playlist, its object is adopted, so
                    // activity, adapter and service all share one instance and its current index.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // the service is playing our playlist, so use its copy
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // we are not playing anything, so attach the playlist to the service
                    audioService.setPlaylist(playlist);
                    // An idle or empty service receives this playlist with auto-play off, so
                    // binding alone does not start playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // if autoplay is enabled, play the specified track
                if (autoPlayTrack >= 0) {
                    // A requested track or a pending auto-play is played here, the first moment
                    // both the playlist and the service exist.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = CMENU_ITEM_NONE;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update the shuffle and repeat indicators after the service is bound
            updateIndicators();
        }

        // called when the connection with the service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service connection is lost unexpectedly, not on unbind; audioService
            // keeps its last reference.
            serviceBound = false;
        }

    };

}
