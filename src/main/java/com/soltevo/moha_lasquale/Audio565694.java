/*
 * Lists audio tracks named in resource arrays and drives their playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle and repeat. On start
 * it binds the playback service and registers local broadcast receivers. Service broadcasts update
 * the title, seek bar and buttons, while playlist manager broadcasts swap in a freshly loaded or
 * expanded playlist and hand it to the service. An expandable playlist is loaded from and saved to
 * a JSON file by a separate manager service, with the Playlist object passed through a static slot
 * on that manager; any other playlist is built directly from the arrays. Shuffle and repeat modes
 * persist in shared preferences and are applied to both the local and the service playlist. A
 * per-track context menu offers track info fetched by background metadata tasks behind a progress
 * dialog, sharing, cache actions, and setting the track as a ringtone, notification or alarm sound
 * once the needed permissions are granted.
 */
package com.soltevo.moha_lasquale;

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
import android.support.v4.content.ContextCompat;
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

public class Audio565694 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable passes it this activity and
     * the fixed key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Background color from the last toolbar swatch whose value was not -1; onToolbarSwatchReady
     * paints the music controls bar with it.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten by the service's now-playing text or blanked on stop.
     */
    private String statusText;
    /**
     * Set when the playback service connects and dropped in onDestroy. It is null before the first
     * connection, so the paths that use it check it first or go through isPlayingThisPlaylist,
     * which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. While it is null, the download and delete menu actions
     * send intents to AudioCacheService instead, and the cancel and progress-reset actions are
     * skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and clears the field so a stopped
     * activity leaves no task running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info layout, inflated when dialog 2 is first created; onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is zeroed for each new track so info
     * opens at the top, captured on save, and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog's sections. fillTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing progress
     * dialog 3, and it is saved as a Parcelable so a recreated activity's onPrepareDialog starts
     * the fetch again; it is cleared when results arrive or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Metadata task currently running for pendingItem; cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose status-page fetch failed. isNewHtml compares against it,
     * so that stream's info is shown with empty metadata instead of being fetched again; it is
     * saved across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager service. The playlist then
     * comes from the manager's JSON file or an expansion, and onStop and onRestart save or reload
     * it; otherwise onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service exist; refreshList and the
     * service connection reset it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while a custom non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh options item while the menu has one; null before the menu is built or when
     * needRefreshAction had it removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks onCreateOptionsMenu to expand the refresh item once it exists, for an expansion started
     * before the menu was built; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is saved so a recreated activity
     * fills the dialog again and loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds the same playlist, this field is
     * pointed at the service's instance so both share one current index and one playback state.
     */
    private Playlist playlist;
    private CacheBinding dbHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate replaces it with AppTitles.getDefaultTitleIndex; the value is passed to
     * AppTitles.getTitle for the fallback share text.
     */
    int brandColor = -1;
    /**
     * Ringtone request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm
     * sound, with the track position in pendingRequestTrack; -1 in both means none. They survive
     * the rationale dialog and the system settings round trip and are reset once the request ends
     * either way.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRequestTrack = -1;
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat taps replaces the
     * message instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Tints for the controls and for enabled versus disabled mode indicators; applyThemeColors
     * recomputes both from the toolbar theme or swatch, and the initial value holds until then.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true while connected. bindRequested is set as soon as bindService is called,
     * so onStart does not bind a second time before the connection callback arrives; onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the per-track context menu entries and the share options item;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: true means the next tick shows the current time, false means
     * it hides it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted to it runs there whichever
     * thread posts it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. The service
     * connection or refreshList plays it once both playlist and service exist and then resets it,
     * so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService used by onStart and playTrack. On connect it reconciles the
     * activity's playlist with the one the service holds and serves any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose service reference yields the AudioService;
            // any other binder fails the cast.
            Audio565694.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio565694.this.serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the controls first
            // reflect whatever the service is playing.
            Audio565694.this.refreshPlaybackUi();
            if (Audio565694.this.audioService != null && Audio565694.this.isPlayingThisPlaylist()
                    && Audio565694.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio565694.this.startTimeBlink();
            }
            // Reconciliation: a service holding the same playlist wins, and its instance replaces
            // the local one and the adapter's; a service with no or an empty playlist receives the
            // local one; a service holding a different non-empty playlist is left as it is.
            if (Audio565694.this.playlist != null && Audio565694.this.audioService != null) {
                Playlist servicePlaylist = Audio565694.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio565694.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio565694.this.playlist = servicePlaylist;
                        // startIndex is reset and auto-play turned off so adopting or handing over
                        // the playlist does not itself start playback.
                        Audio565694.this.audioService.startIndex = 0;
                        Audio565694.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio565694.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio565694.this.audioService.setPlaylist(Audio565694.this.playlist);
                    Audio565694.this.audioService.startIndex = 0;
                    Audio565694.this.audioService.setAutoPlay(false);
                }
                // A launch request for a specific track takes precedence over pendingAutoPlay;
                // both are cleared here so neither fires again from refreshList.
                if (Audio565694.this.autoPlayTrack >= 0) {
                    Audio565694.this.playTrack(Audio565694.this.autoPlayTrack);
                    Audio565694.this.autoPlayTrack = -1;
                    Audio565694.this.pendingAutoPlay = false;
                } else if (Audio565694.this.pendingAutoPlay) {
                    Audio565694.this.playTrack(0);
                    Audio565694.this.pendingAutoPlay = false;
                }
            }
            // Indicators are updated after the service is known because getShuffleMode and
            // getRepeatMode can fall back to the service.
            Audio565694.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays set, so onStart does not bind
            // again and onStop still unbinds.
            Audio565694.this.serviceBound = false;
        }
    };
    /**
     * Connection to the audio cache service. On connect it stores the service and names the cache
     * files it should use; on disconnect it clears cacheBound and dbHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio565694.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio565694.this.cacheBound = true;
            Audio565694.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio565694.this.audioCacheService.preload("Audio565694_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio565694.this.cacheBound = false;
            Audio565694.this.dbHelper = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick sets the current time label to VISIBLE (0) or INVISIBLE (4) from the phase
        // flag and then flips the flag; INVISIBLE keeps the label's space so the row does not
        // shift. With the flag false the first tick hides it.
        @Override
        public final void run() {
            if (Audio565694.this.currentTimeView != null) {
                Audio565694.this.currentTimeView.setVisibility(Audio565694.this.timeBlinkVisible ? 0 : 4);
                Audio565694.this.timeBlinkVisible = !Audio565694.this.timeBlinkVisible;
            }
        }
    });
    // Refreshes the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio565694.this.audioService != null) {
                if (Audio565694.this.seekBar != null) {
                    int position = Audio565694.this.audioService.getPosition();
                    // A position of -1 means the service has none; the time label then reads 0:00.
                    if (position != -1) {
                        Audio565694.this.seekBar.setProgress(position);
                        Audio565694.this.setCurrentTimeText(Audio565694.timeText(position));
                    } else {
                        Audio565694.this.seekBar.setProgress(position);
                        Audio565694.this.setCurrentTimeText("0:00");
                    }
                    // The next tick is scheduled only while the service reports playing, so the
                    // loop ends by itself on pause or stop; refreshPlaybackUi starts it again.
                    if (Audio565694.this.audioService.isPlaying()) {
                        Audio565694.this.seekBar.postDelayed(Audio565694.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Share text for a track: the title with any non-empty artist, album and year in parentheses,
     * comma separated in that order; remote items add their uri after a space; with no title the
     * uri alone is used. E.g. title "Song", no artist, album "LP", year "1999" gives "Song (LP,
     * 1999)". The result is formatted into listening_to, so a null item still yields that string
     * with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a remote item reads "title uri".
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request and track first, because the rationale dialog and
     * onRequestPermissionsResult read them from the fields later. With the write-storage
     * permission already held it sets the sound now; otherwise it asks, showing the rationale
     * dialog first when the platform says one is due.
     */
    private void requestStoragePermission(int request, int track) {
        this.pendingPermissionRequest = request;
        this.pendingRequestTrack = track;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is not held yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -1 is BUTTON_POSITIVE: OK requests the permission with the pending
                            // request as its request code, so onRequestPermissionsResult can tell
                            // ringtone, notification and alarm apart. Cancel and back drop the
                            // pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio565694.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio565694.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio565694.this.pendingPermissionRequest = -1;
                                Audio565694.this.pendingRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio565694.this.pendingPermissionRequest = -1;
                        Audio565694.this.pendingRequestTrack = -1;
                    }
                });
                return;
            }
            // The request code equals the request kind 1 to 3, so the result callback maps it back
            // to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Request kinds map to ringtone types 1, 2 and 4, the values getRingtoneTypeName accepts;
        // kind 3 becomes type 4 for the alarm sound.
        switch (request) {
            case 1:
                setRingtoneFromTrack(track, 1);
                break;
            case 2:
                setRingtoneFromTrack(track, 2);
                break;
            case 3:
                setRingtoneFromTrack(track, 4);
                break;
            default:
                break;
        }
        // Cleared after acting, and for an unknown kind, so a later result cannot reuse a stale
        // track.
        this.pendingPermissionRequest = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing the
     * maximum age as an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver; the latter leads to an expansion from the resource
     * arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.action.LOAD", null, this,
                Audio565694_PlaylistManager.class);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565694_playlist.json");
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields. Metadata other than TrackMetadata.empty(), compared by reference,
     * appends its description to the title after a blank line and builds a five-line status
     * section: online or offline, current and unique listeners, peak, max and bitrate. Otherwise
     * only the title is set. Artist, album and year are cleared each time, so those sections stay
     * hidden; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String summary;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The platform line separator is used for every break, so the blank line between title
            // and description is two separators.
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + separator + separator + metadata.getDescription() : item.title;
            summary = new StringBuilder()
                    .append(getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            summary = "";
        }
        this.trackInfoShoutcast = summary;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends the pending track info fetch.
     */
    static void resetTrackInfo(Audio565694 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Shows the track info dialog from its top.
     */
    static void updateTrackInfoViews(Audio565694 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Removes the "getting track info" dialog.
     */
    static void hideTrackInfoLoading(Audio565694 activity) {
        activity.removeDialog(3);
    }

    /**
     * Called by the metadata task listeners. The task fields are cleared at once, but the dialog
     * switch is posted to the main-thread handler: the progress dialog is removed, the fields
     * filled, the scroll reset, and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio565694.this.removeDialog(3);
                    Audio565694.this.fillTrackInfo(item, metadata);
                    Audio565694.this.trackInfoScrollY = 0;
                    Audio565694.this.showingTrackInfo = true;
                    Audio565694.this.showDialog(2);
                    Audio565694.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential gets the plain shuffle icon with the inactive tint; shuffle keeps the current
     * drawable with the active tint; any other mode falls back to the inactive look and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when turned on, then on the service's
     * playlist, refreshes the indicator, persists the mode and shows the optional message. The
     * options menu passes a null message, so the change there is silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode. It is reshuffled only when there is no local
        // playlist or the two play in different orders, so a list in the local one's order is not
        // shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back with
        // valueOf, so stored names must match a constant; commit writes synchronously.
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon with the inactive tint; one track shows the repeat-one icon
     * and all tracks the plain icon, both ending with the active tint applied after the switch;
     * any other mode returns early with the inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and then to the local playlist, so both repeat the same way
     * even when they are different Playlist objects, then updates the indicator and persists
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist, the play
     * button otherwise. Visibility 8 is GONE and 0 VISIBLE, so exactly one of the two takes the
     * space when both exist. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? 8 : 0);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? 0 : 8);
        }
    }

    /**
     * False without a cache service or a file name; otherwise checks that the file exists at the
     * path the cache service maps the name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that is not the last one whose status page failed; onPrepareDialog
     * uses it to decide whether a live stream's page is fetched.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String timeText(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * The write-settings path. OK opens the system screen for this package with request code 50;
     * onActivityResult then checks the grant and continues with requestStoragePermission. Cancel
     * or back drops the pending request.
     */
    private void requestWriteSettingsPermission(int request, int track) {
        this.pendingPermissionRequest = request;
        this.pendingRequestTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.soltevo.moha_lasquale"));
                        Audio565694.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio565694.this.pendingPermissionRequest = -1;
                        Audio565694.this.pendingRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio565694.this.pendingPermissionRequest = -1;
                Audio565694.this.pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Prepares a newly loaded playlist before it goes to the service. When the service holds the
     * same playlist in a different object, the new list's current index comes from the service:
     * its own current index if the item there matches the service's current item, else the current
     * item looked up in the new list by item and then by uri. E.g. service index 3 now points at
     * another item, the playing item is found at 5, so the new list's index becomes 5. A different
     * playlist in the service returns early and stays there.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service has a playlist, so the new list
                // reports the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service holds no playlist, the current local one, or the same
            // playlist; startIndex is reset to 0 as on every handover in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and only its
     * text is replaced on later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * An accentColor of -1 means no swatch: the primary color of the toolbar theme is used when
     * that attribute resolves, else activeColor keeps its old value. The inactive color is that
     * color dimmed for the toolbar theme, or equal to it without one. Play, pause, previous, next,
     * title and both times take the active color; the shuffle and repeat indicators take the
     * inactive tint until updateShuffleIcon or updateRepeatIcon runs.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeResId));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }
        this.inactiveColor = this.activeColor;
        int themeResId2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, themeResId2),
                    this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order, each failure ending with a long toast: external storage mounted, a
     * playlist, an item at the index, not a live stream, and for ringtones (type 1) a phone radio.
     * Passing all of them, SetRingtoneService is started with the item, the playlist folder and
     * the type; its results come back as broadcasts to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int track, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Cached after the first lookup, like the other label setters; a missing view drops the text.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor to the index, then, when the adapter has an item there and the
     * service exists, hands over the playlist and starts the service's play action with the index.
     * titleView is nulled so the following refreshPlaybackUi looks the view up again and replaces
     * the title with the service's now-playing text. Without a binding it binds first and the
     * connection callback refreshes the UI.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null
                && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the word and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; callers in this class pass only those, and
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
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
     * statusText is kept even if the view is missing, since saved state and the stop handling
     * compare against it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Expansion rebuilds the playlist from the four resource arrays in the manager service. The
     * intent carries the resource ids and the file name, while a playlist skeleton holding id,
     * source, persisted modes and owner class goes through the manager's static shared slot. The
     * SAVE_AFTER_EXPANDING extra asks for the result to be saved; the receiver waits for
     * PLAYLIST_EXPANDED or ERROR while refresh progress shows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio565694_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio565694/playlist_1005944_865048_565694";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio565694_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565694_track_files);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565694_track_titles);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio565694_track_descriptions);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio565694_track_types);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565694_playlist.json");
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. A pending auto-play starts only when the service is stopped,
     * or paused on another playlist; otherwise the request is dropped, e.g. paused on this
     * playlist with autoPlayTrack 2 just resets it to -1. Without a playlist or service the
     * request stays pending for the connection callback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio565694));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist), since && binds tighter
                // than ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Named file holding the persisted shuffle and repeat modes; the list position and current
     * track go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name matching no constant. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSettings();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern for PLAYLIST_MODE with SEQUENTIAL as default, falling back to the playlist,
     * then the service, then SEQUENTIAL only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getSettings();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index. Nothing is written without a layout
     * manager. refreshList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist counts as the same playlist; callers
     * use it to ignore broadcasts and controls that concern another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * On API 23 and later writing system settings needs the user-granted access reported by
     * Settings.System.canWrite; earlier versions need no such step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having a radio, so
     * only devices that report no phone lose the ringtone option.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    // Shows refresh progress now, or remembers to do so once the menu item exists.
    private void updateRefreshMenuItem() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        // Remembered only when the item is missing; onCreateOptionsMenu calls back here once it
        // exists, and the flag is saved across recreation.
        this.progressWhenReady = startLater;
    }

    /**
     * Zeroes the bar and the time label on stop; the bar is looked up again when onStop has
     * cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not show progress for a finished
     * expansion.
     */
    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up fresh because onStop
     * nulls it; without it nothing happens. When the service plays this playlist the bar is
     * enabled, its max, progress, time labels and title come from the service, and the progress
     * loop starts if playing; otherwise every control is reset to the no-track state and the list
     * redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces ours only when none is set, the view was
                    // dropped, or it reads no_track, so an error message set by a broadcast stays
                    // through a refresh.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String currentText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00; the max above still receives the raw value.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek: setProgress calls
                // from the progress loop and broadcasts arrive with fromUser false, so they cannot
                // feed back into seekTo.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio565694.this.audioService != null) {
                            if (Audio565694.this.isPlayingThisPlaylist()) {
                                Audio565694.this.audioService.seekTo(progress);
                            }
                            Audio565694.this.setCurrentTimeText(Audio565694.timeText(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Also reached before the service connects, e.g. from onStart, so the bar shows no
            // track until the connection callback refreshes it.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * shared slot, which expandPlaylist also uses. The receiver listens for PLAYLIST_SAVED and
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.action.SAVE", null, this,
                Audio565694_PlaylistManager.class);
        intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565694_playlist.json");
        Audio565694_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Makes the label visible again so a stop does not leave it in the hidden phase; does nothing
     * while the label has not been looked up.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the persisted modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other position plays like the context menu's play
     * entries.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as item id and the action as group id: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected reads both
     * back. An invalid position gets no entries, track info appears only when the item exists, and
     * the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565694_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. On return the grant is checked again: if
     * granted and a request is pending it continues with the storage-permission step, if not
     * granted the pending request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRequestTrack != -1) {
                    requestStoragePermission(this.pendingPermissionRequest, this.pendingRequestTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands over the playlist and starts the current track (0 without a playlist) with player
     * type 0; pause and stop go straight to the service. Previous and next move the service when
     * it plays this playlist; otherwise only the local cursor moves and the list is redrawn, with
     * no playback. Shuffle toggles the persisted mode; repeat cycles off, one track, all tracks,
     * off, each with a toast. Play does nothing before the service connects.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                Playlist playlist = this.playlist;
                intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the track position from onCreateContextMenu and the group picks the action;
     * id -1 and unknown groups go to super, and every other group returns true even if nothing
     * happened. Ringtone, notification and alarm first secure write-settings access, then storage
     * permission, with 1 to 3 reused as request codes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is stored and progress dialog 3 shown; onPrepareDialog starts the
        // fetch for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    this.pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    // Share uses describeItem, with the app-title text as fallback for an empty
                    // result; a missing playlist or item shows an error toast instead.
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String describeItem = describeItem(item);
                            String shareText = describeItem.length() == 0
                                    ? getString(R.string.listening_to, AppTitles.getTitle(this, this.brandColor))
                                    : describeItem;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Group 11 downloads a track and has it played afterwards, only for downloadable items
            // that are not live streams. The play intent names the track, playlist, manager prefix
            // and optional title, and carries a pending intent wrapping the manager's load intent
            // for the playlist file. It goes to the bound cache service directly, or in a DOWNLOAD
            // intent with AUTOPLAY set.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0, an intent matching an existing PendingIntent would return
                        // that one with its old extras. That would replay an earlier track's
                        // index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.soltevo.moha_lasquale.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio565694_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.soltevo.moha_lasquale.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio565694_PlaylistManager.createLoadIntent(this, "Audio565694_playlist.json");
                        playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Group 12 hands the uri to the cache service's cacheMap when bound, or sends a
            // DOWNLOAD intent with AUTOPLAY false; the same downloadable, not-live test applies.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.cacheMap(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Group 13 cancels the track's download, only while a cache service is set.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            // Groups 14 and 15 play the track like a row tap.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop only when the chosen row is the current track of the
            // playlist the service is playing; other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                return true;
            // Group 18 restarts a track. For the service's current track it seeks to 0 and zeroes
            // the stored progress; for any other track it only zeroes the stored progress, which
            // needs the cache service. The list is redrawn only when something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the downloaded file through the cache service, or with a DELETE
            // intent when none is set.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownload(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list, restores saved state and
     * launch extras, then obtains the playlist. If the manager is not already loading, an
     * expandable playlist is loaded from its file and any other is built directly from the
     * resource arrays; if it is loading, the result arrives later through the receiver registered
     * in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565694_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.brandColor == -1) {
            this.brandColor = AppTitles.getDefaultTitleIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Track info counts as restoring when the dialog was showing or a fetch was still
            // pending; either way the playlist load below asks for max age 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // While the manager is busy loading, only the flags are set on a fresh start, and progress
        // shows if it is expanding.
        if (!Audio565694_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio565694_track_types,
                    R.array.Audio565694_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio565694/playlist_1005944_865048_565694";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                        R.array.Audio565694_track_files, R.array.Audio565694_track_titles,
                        R.array.Audio565694_track_descriptions, R.array.Audio565694_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                this.playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio565694_track_types,
                        R.array.Audio565694_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio565694_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume here.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for theme colors; onToolbarSwatchReady calls again with the swatch's accent.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is track info; OK and cancel both clear showingTrackInfo so a later save does not
     * reopen it. Dialog 3 is fetch progress; cancelling it cancels a running task, clears the
     * pending item and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio565694.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio565694.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio565694.this.trackInfoTask != null) {
                            Audio565694.this.trackInfoTask.cancel(true);
                            Audio565694.this.trackInfoTask = null;
                            Audio565694.this.pendingItem = null;
                            Audio565694.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) when enabled, else removed.
     * The refresh item is kept and remembered only when needRefreshAction is set, and a pending
     * progress request is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Any fetch is cancelled and the service reference dropped; unbinding and receivers are
     * handled in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave handled false go on to super, including shuffle on and off after their mode
     * has changed. Repeat items need a playlist. Share prefers the service's now-playing text,
     * adding the uri of a remote current item, then the local current item's description, then the
     * app-title text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion, since the expanded playlist
                // replaces the adapter's contents and refreshList restores that row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                String message = shareText.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, this.brandColor)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The list position is saved on every pause so refreshList can return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; a null or empty field hides its heading,
     * divider and text with GONE. Dialog 3 starts the fetch for pendingItem, or is dismissed when
     * there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.VISIBLE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.GONE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.VISIBLE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.GONE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.VISIBLE);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is restored by a post so it runs after layout; this happens
                        // only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio565694.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.GONE);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        if (id == 3) {
            // Live streams fetch their HTML status page unless that uri failed last time, in which
            // case info shows at once with empty metadata. Assets are read through an asset file
            // descriptor and other tracks by uri; each task reports to showTrackInfo.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackMetadata trackMetadata) {
                                Audio565694.this.showTrackInfo(audioItem, trackMetadata);
                            }

                            // the stream's server gave no status page: don't ask it again
                            @Override
                            public void onMetadataError(Exception e) {
                                Audio565694.this.lastBadHtml = audioItem.uri;
                                Audio565694.this.showTrackInfo(audioItem, null);
                            }
                        });
                        this.trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                MetadataTask.Listener metadataCallback = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataReady(TrackMetadata trackMetadata) {
                        Audio565694.this.showTrackInfo(audioItem, trackMetadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                        // folder uses the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the same steps as showTrackInfo run with
                        // no metadata, posted so the progress dialog is removed after its
                        // preparation finishes.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio565694.this.removeDialog(3);
                                    Audio565694.this.fillTrackInfo(audioItem, null);
                                    Audio565694.this.trackInfoScrollY = 0;
                                    Audio565694.this.showingTrackInfo = true;
                                    Audio565694.this.showDialog(2);
                                    Audio565694.this.isNewHtml(audioItem.uri);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataCallback);
                this.trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item: the progress dialog is dismissed, posted for the same reason.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio565694.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio item matching each persisted mode; a repeat mode other than one or all
     * tracks checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(checkedId);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 become ringtone types 1, 2 and 4 and act only when the first result is
     * granted; other codes go to super. The pending request is cleared in every case, including a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            if (requestCode == 2) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingRequestTrack, 2);
                }
            } else if (requestCode == 3) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingRequestTrack, 4);
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromTrack(this.pendingRequestTrack, 1);
        }
        this.pendingPermissionRequest = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * With an expandable playlist, the manager's stored status decides: EXPANDED expands again
     * from the arrays, SAVED reloads the file with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio565694_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved so onPrepareDialog fetches it again after recreation; the scroll
     * offset is read from the live dialog only while it shows. The remaining fields are written
     * unconditionally.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds once per start: bindRequested blocks a second bind while the connection callback is
     * pending. The three local receivers are registered if missing, and onStop unregisters them.
     * refreshPlaybackUi then shows the last known state, resetting to no track when the service
     * has not connected yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go in the bind intent.
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter(
                    "com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds,
     * unregisters the receivers and drops the cached title view and seek bar so the next start
     * looks them up again. Refresh progress is hidden since no PLAYLIST_EXPANDED broadcast can be
     * received once the receiver is gone.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio565694_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // An actual or a requested binding is released. Clearing bindRequested lets the next
        // onStart bind again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        this.stopTimeBlink();
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshMenuItem();
    }

    /**
     * A bgColor of -1 leaves the bar background alone; the accent is applied either way, -1 there
     * meaning theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's shared playlist with
     * the persisted modes, reconcile it with the service and redraw; LOADED also saves it and
     * refreshes the controls. NOT_LOADED triggers an expansion from the resource arrays, and an
     * ERROR whose status is ERROR_EXPANDING ends the refresh progress. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only when
                // it exists and holds none or one that counts as the same as the current local
                // one, so a service playing another playlist keeps it.
                boolean updateService = true;
                if (Audio565694.this.audioService == null || Audio565694.this.audioService.getPlaylist() != null
                        && !Audio565694.this.audioService.getPlaylist().isSamePlaylist(Audio565694.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio565694.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio565694.this.getShuffleMode();
                Playlist sharedPlaylist = Audio565694_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio565694.this.playlist = sharedPlaylist;
                    Audio565694.this.playlist.repeatMode = repeatMode;
                    Audio565694.this.playlist.shuffleMode = shuffleMode;
                    Audio565694.this.syncWithServicePlaylist(Audio565694.this.playlist);
                    Audio565694.this.refreshList();
                    Audio565694.this.updateModeIcons();
                    // Saving right after loading writes back the applied modes and the reconciled
                    // index.
                    Audio565694.this.savePlaylist();
                    if (updateService) {
                        Audio565694.this.audioService.setPlaylist(Audio565694.this.playlist);
                        Audio565694.this.audioService.startIndex = 0;
                    }
                    Audio565694.this.refreshPlaybackUi();
                    // Paused playback of this playlist restarts the blink, which refreshPlaybackUi
                    // does not do.
                    if (Audio565694.this.audioService != null && Audio565694.this.isPlayingThisPlaylist()
                            && Audio565694.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio565694.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio565694.this.expandPlaylist();
                return;
            }
            if ("com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio565694.this.audioService == null || Audio565694.this.audioService.getPlaylist() != null
                        && !Audio565694.this.audioService.getPlaylist().isSamePlaylist(Audio565694.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode2 = Audio565694.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio565694.this.getShuffleMode();
                Playlist sharedPlaylist2 = Audio565694_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist2 != null) {
                    Audio565694.this.playlist = sharedPlaylist2;
                    Audio565694.this.playlist.repeatMode = repeatMode2;
                    Audio565694.this.playlist.shuffleMode = shuffleMode2;
                    Audio565694.this.syncWithServicePlaylist(Audio565694.this.playlist);
                    Audio565694.this.refreshList();
                    Audio565694.this.updateModeIcons();
                    if (updateService) {
                        Audio565694.this.audioService.setPlaylist(Audio565694.this.playlist);
                        Audio565694.this.audioService.startIndex = 0;
                    }
                }
                // Progress ends even when no shared playlist was available.
                Audio565694.this.hideRefreshMenuItem();
                return;
            }
            if (!"com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.moha_lasquale.Audio565694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name matching no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        Audio565694.this.hideRefreshMenuItem();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. State changes update
     * title, buttons, seek bar and blink, then redraw the list; position changes move the bar and
     * time; now-playing text sets the title; errors show their message as the title. TRACK_CHANGED
     * passes the filter but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio565694.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
                intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on anything else,
                // including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio565694.this.audioService != null) {
                            Audio565694.this.setTrackTitle(Audio565694.this.audioService.getNowPlayingText());
                        }
                        Audio565694.this.updatePlayPauseButtons(true);
                        Audio565694.this.stopTimeBlink();
                        if (Audio565694.this.seekBar != null) {
                            Audio565694.this.seekBar.setProgress(0);
                        }
                        Audio565694.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio565694.this.resetSeekBar();
                        Audio565694.this.updatePlayPauseButtons(false);
                        Audio565694.this.stopTimeBlink();
                        // On stop the title is blanked unless it already reads no_track.
                        if (Audio565694.this.statusText != null
                                && !Audio565694.this.statusText.equals(Audio565694.this.getString(R.string.no_track))) {
                            Audio565694.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio565694.this.refreshPlaybackUi();
                        Audio565694.this.updatePlayPauseButtons(true);
                        Audio565694.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio565694.this.updatePlayPauseButtons(false);
                        Audio565694.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio565694.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio565694.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);
                    Audio565694.this.seekBar.setProgress(intExtra);
                    Audio565694.this.setCurrentTimeText(Audio565694.timeText(intExtra));
                }
                return;
            }
            if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, text arriving over a title other
                // than no_track is replaced by an empty title.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Audio565694.this.audioService != null
                            && Audio565694.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio565694.this.statusText != null
                            && !Audio565694.this.statusText.equals(Audio565694.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Audio565694.this.getString(R.string.no_track);
                }
                Audio565694.this.setTrackTitle(stringExtra);
                return;
            }
            if (!"com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltevo.moha_lasquale.broadcast.ERROR".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio565694.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries for every playlist item with the files on disk
     * and the current playback. A downloaded flag survives only while NetworkChecker.isWifi() is
     * true and the file exists; an entry in DOWNLOADED state without the flag is flagged or reset
     * to NONE by the same test. With a service, queued items go to cacheMap when connected,
     * PLAYING or STREAMING marks on other items become STOPPED, and the current item is marked
     * STREAMING, PLAYING or PAUSED. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio565694 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean available = NetworkChecker.isWifi();
                boolean downloadAllowed = NetworkChecker.isConnected();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item is compared instead;
                    // isCurrentPlaylist also gates every use of isCurrentItem below.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(available && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.cacheMap(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark is set after the checks above, so it
                            // reflects the service now even if an earlier step changed that entry.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (available && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.markDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a run that was not cancelled, changed something, and still has a list
         * view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
