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
import android.media.RingtoneManager;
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
 * Screen for a single playlist, with music controls that drive AudioService. The playlist is
 * either built straight from resource arrays, or loaded and expanded by
 * Audio565713_PlaylistManager, which reports back through local broadcasts.
 */
public class Audio565713 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Context menu group ids. onCreateContextMenu stores the track index as the item id under these
   * groups, and onContextItemSelected reads it back with getItemId. The ringtone, notification and
   * alarm values are also used as permission request codes, so onRequestPermissionsResult can tell
   * which sound type a storage grant was for.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * Cache action groups, handled in onContextItemSelected like the groups above: the item id
   * carries the track index and the group chooses what is done to that track.
   */
  private static final int MENU_GROUP_CACHE_FILE_PLAY = 11;
  private static final int MENU_GROUP_CACHE_FILE_DOWNLOAD = 12;
  private static final int MENU_GROUP_CACHE_FILE_CANCEL = 13;
  private static final int MENU_GROUP_CACHE_PLAY = 14;
  private static final int MENU_GROUP_CACHE_STREAM = 15;
  private static final int MENU_GROUP_CACHE_PAUSE = 16;
  private static final int MENU_GROUP_CACHE_STOP = 17;
  private static final int MENU_GROUP_CACHE_REPLAY = 18;
  private static final int MENU_GROUP_CACHE_DELETE = 19;

  /**
   * Ids for showDialog. INFO_DIALOG_ID is built in onCreateDialog and filled in onPrepareDialog;
   * PROGRESS_DIALOG_ID is the wait dialog, and preparing it is what starts the metadata fetch.
   */
  private static final int INFO_DIALOG_ID = 2;
  private static final int PROGRESS_DIALOG_ID = 3;
  /**
   * Matched in onActivityResult when the user comes back from the system write-settings screen
   * that requestWriteSettings opens.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  // Actions
  private static final String AUDIO_ACTION_PLAY = "com.soltevo.moha_lasquale.audio.action.PLAY";

  private static boolean sEnabled = true;
  /**
   * Static, so every instance of this activity shares one helper; isParentReachable is its only
   * use here.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  private int toolbarColor;
  /**
   * Mirrors the text setTrackTitle last wrote, even when the title view could not be found.
   * Several handlers compare it with R.string.no_track to decide whether the title may be cleared
   * or replaced. It is saved in onSaveInstanceState and written back to the view in onCreate.
   */
  private String statusText;

  // Audio
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by cacheConnection. While cacheService is null, the cache menu actions start
   * AudioCacheService with an intent instead of calling it directly, and CacheSyncTask does
   * nothing.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager; // Local broadcast manager
  /**
   * Cancelled with cancel(true) in onStop; its loops check isCancelled on each item, so a
   * cancelled run ends early and skips the list redraw.
   */
  private CacheSyncTask cacheTask;

  // Track info dialog
  private View trackInfoView;
  /**
   * The track info dialog's text. It is written by setStreamTrackInfo or by the metadata listeners
   * in onPrepareDialog, read by onPrepareDialog, and saved and restored across recreation under
   * the "TrackInfo..." keys.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. A non-null value at recreation is saved as
   * "GettingTrackInfo" and counts as a showing dialog in onCreate; it is cleared when the fetch
   * ends, fails or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task; cancelled when the wait dialog is cancelled and in onDestroy.
   */
  MetadataTask infoTask;
  /**
   * Volatile because onMetadataError writes it from the task's callback. It holds the URI of the
   * last stream whose status fetch failed, and hasNewHtml returns false for that URI.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources have to go through the playlist manager. It decides whether
   * onStop saves the playlist and whether onRestart reloads or re-expands it, and it survives
   * recreation under "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * Start-first-track request; onCreate sets it false, and audioConnection and refreshList clear
   * it once evaluated.
   */
  private boolean autoPlayFirst;
  private boolean retainingInstance;

  // Fields
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Action bar
  private MenuItem refreshMenuItem;
  /**
   * expandPlaylist can run before the options menu exists. In that case this flag is set, and
   * onCreateOptionsMenu starts the refresh progress once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
   */
  private boolean needRefreshAction;

  /**
   * True while the info dialog is up. The dialog's OK and cancel handlers clear it;
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Replaced by the service's instance when both hold the same playlist, and by the manager's
   * playlist after a load or expansion.
   */
  private Playlist playlist;
  private CacheBinding activeCache;

  /**
   * Controls are looked up lazily with findViewById and cached; onStop clears trackTitleView and
   * seekBar so the next lookup finds the current views.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Color.WHITE means unset here: onCreate then replaces it with AppTitles.getDefaultTitleIndex,
   * and the share fallbacks pass it to AppTitles.getTitle.
   */
  int accentColor = Color.WHITE;
  /**
   * -1 means nothing pending. These hold the menu group and track index across the permission
   * dialog, the system settings screen and the permission callback, and each end of that flow
   * resets both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Recomputed by applyThemeColors; the shuffle and repeat indicators use active for an enabled
   * mode and inactive otherwise.
   */
  private int activeIndicatorColor = 0xDFFFFFFF;
  private int inactiveIndicatorColor = 0xDFFFFFFF;
  /**
   * serviceBinding is set before bindService so a second onStart does not bind again while a
   * connection is pending. onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates both adding its context menu item and acting on it in onContextItemSelected.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so its runnables run there; metadata callbacks
   * post dialog work through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * From the "AutoPlayTrack" intent extra; -1 means none. audioConnection or refreshList consumes
   * it once.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The checks below allow audioService to be null after this cast.
      audioService = (AudioService) ((ServiceBinder) service).service.get();
      serviceBound = true;

      // Update the UI controls
      refreshPlaybackUi();

      // Restarts the blinking time when the screen reattaches to a service paused on this
      // playlist.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist serviceplaylist = audioService.getPlaylist();
        // Three cases: the service holds this same playlist, so the activity adopts that instance
        // and both share its index and modes; it holds a different playlist, which is left alone;
        // or it holds nothing, so this playlist is handed over without playing.
        if (serviceplaylist != null && serviceplaylist.size() != 0) {
          // If the service already holds the same playlist, adopt the service's copy
          if (playlist.isSamePlaylist(serviceplaylist)) {
            playlist = serviceplaylist;
            // The same startIndex and setAutoPlay pair follows every hand-over of a playlist to
            // the service in this class.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Update the list and refresh all buttons and display
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceplaylist);
            }
          }
        } else {
          // If the service has nothing, load the playlist into the service but do not start playback
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A track from the intent wins over autoPlayFirst. Both are cleared so a later
        // reconnection does not start playback again. While playlist is still null, the request
        // waits for refreshList.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }

      // Both indicators are redrawn from the modes stored in preferences.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // cacheBound and cacheService are set here, and activeCache is cleared on disconnect.
      cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preload("Audio565713_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      activeCache = null;
    }
  };

  // Toggles the current time display while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // blinkVisible is flipped after it is applied, so successive runs alternate; stopBlinking
      // leaves the view visible at the end.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Repeats itself every second through seekBar.postDelayed for as long as the service reports
      // playing; refreshPlaybackUi starts it.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 shows "0:00" rather than a formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  // Broadcast receiver for messages from the cache service
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this activity's playlist, so another
      // screen's playback does not change these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
        intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a missing extra or for a name that is not a PlaybackState
        // constant.
        switch (AudioService.PlaybackState.valueOf(stateValue)) {
          // Preparing shows the pause button and the service's now-playing text, and resets the
          // time to 0:00 while the track loads.
          case Preparing:
            // Update the display to show preparing state
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // The title is blanked only when it shows something other than no_track, so the no_track
          // placeholder stays.
          case Stopped:
            // Update display to show stopped state
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Update display to erase current track title, if any
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing redraws everything through refreshPlaybackUi, which also restarts
          // progressUpdater.
          case Playing:
            // Update display to show what just started playing
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused keeps the position and blinks the current time.
          case Paused:
            // Update display to show pause state
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // The list is redrawn after every state change so the row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0); // in msec
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");
        // An empty title becomes no_track. When the service is stopped and the title shows a
        // track, it is blanked instead, the same as the Stopped case.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          title = "";
        }
        setTrackTitle(title);
      } else if ("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do here
      } else if ("com.soltevo.moha_lasquale.broadcast.ERROR".equals(action)) {
        // A service error message replaces the track title; a null message changes nothing.
        String message = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This must be computed before the playlist field is replaced, since isSamePlaylist()
        // compares against the old playlist. True when the service has no playlist or the same one.
        boolean wasPlayingBeforeUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

        // The modes stored in preferences are read before the playlist is replaced and written
        // onto the new one, so the user's current choice wins over whatever the saved playlist
        // held.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatedPlaylist = Audio565713_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          // On a null playlist from the manager, the screen keeps its old playlist and the steps
          // below are skipped.
          playlist = updatedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Sync the playlist that just returned from loading with the playlist currently
          // being played by our service
          syncPlaylistWithService(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save the updated playlist to disk
          savePlaylist();

          // With the service holding no playlist or the old one, it gets the new instance.
          if (wasPlayingBeforeUpdate) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // Redraws the controls for the new instance, then resumes blinking if the service is
          // paused on it.
          refreshPlaybackUi();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Loading failed so try expanding now
        expandPlaylist();
      } else if ("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED, without savePlaylist; expandPlaylist asks the manager
        // with SAVE_AFTER_EXPANDING.
        boolean wasPlayingBeforeUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

        // Preserve the playback mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Get the new expanded playlist
        Playlist updatedPlaylist = Audio565713_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Sync the playlist that just finished expanding with the playlist currently
          // being played by our service
          syncPlaylistWithService(playlist);

          refreshList();
          // Update the shuffle button to reflect correct setting
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (wasPlayingBeforeUpdate) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Runs even when the manager returned no playlist, so the refresh progress never outlives
        // the expansion.
        stopRefreshProgress();
      } else if ("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do yet
      } else if ("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A local variable that hides the statusText field. PlaylistStatus.valueOf throws for an
        // unknown name; of these statuses only ERROR_EXPANDING acts, by stopping the refresh
        // progress.
        String statusText = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Brings the cache entries of each playlist item in line with the files on disk and with the
   * service's playback in the background, and returns a Boolean telling whether any entry was
   * written. The activity field has to be set before execute, since doInBackground reads
   * everything through it.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio565713 activity;

    @Override
    protected Object doInBackground(Object... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean dataSetChanged = false;
      if (currentPlaylist != null && activity.cacheService != null) {

        // isWiFi decides whether downloaded files still count; isMetered holds
        // NetworkChecker.isConnected() and gates starting QUEUED downloads.
        boolean isWiFi = NetworkChecker.isWifi();
        boolean isMetered = NetworkChecker.isConnected();

        if (activity.audioService != null) {

          // When playing, we have some items that should have a "PLAYING" status
          boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in, so isCurrentItem
          // stays false for every row.
          AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int itemCount = activity.playlist.size();
          // isCancelled is checked before each item, so cancel(true) from onStop stops the scan
          // between items.
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (activity.cacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);

                // A downloaded entry stays downloaded only on Wi-Fi with its cached file present.
                // Example: Wi-Fi off, so keepPinned is false, markDownloaded(url, false) runs, and
                // the list is flagged for a redraw.
                if (cacheItem.downloaded) {
                  // Pinned items remain pinned so long as the file exists and we're on Wifi
                  boolean keepPinned = (isWiFi && activity.isCachedFile(cacheItem.fileName));
                  if (!keepPinned) {
                    activity.cacheService.markDownloaded(url, false);
                    dataSetChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Make sure downloaded items are still downloaded
                  boolean stillDownloaded = (isWiFi && activity.isCachedFile(cacheItem.fileName));
                  if (stillDownloaded) {
                    // An entry in DOWNLOADED state without the downloaded flag is marked
                    // downloaded again if its file is present on Wi-Fi, and otherwise reset to
                    // NONE; either way it counts as a change.
                    activity.cacheService.markDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  dataSetChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start caching only while connected, and never for items that are
                // not downloadable or are live streams.
                if (isMetered && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    activity.cacheService.cacheMap(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isCurrentItem)) {
                  // A PLAYING or STREAMING status left on a row that is not the service's current
                  // item becomes STOPPED.
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  dataSetChanged = true;
                }
              }

              // Make sure the currently playing item is showing as playing
              if (activePlaylist && isCurrentItem) {
                // The current row takes STREAMING or PLAYING from the service, or PAUSED; a
                // stopped service leaves its status unchanged.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  dataSetChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  dataSetChanged = true;
                }
              }
            }
          }
        }
        // Not playing so no need to check for items showing PLAYING status
        else {
          // Without a service, only the file checks run; the continue statements skip entries that
          // need no write, so dataSetChanged is set only when an entry changed.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded) {
                  boolean keepPinned = (isWiFi && activity.isCachedFile(cacheItem.fileName));
                  if (keepPinned) {
                    continue;
                  }
                  activity.cacheService.markDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  boolean stillDownloaded = (isWiFi && activity.isCachedFile(cacheItem.fileName));
                  if (stillDownloaded) {
                    activity.cacheService.markDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                dataSetChanged = true;
              }
            }
          }
        }
      }
      // Boxed so the untyped AsyncTask can hand the result to onPostExecute.
      return new Boolean(dataSetChanged);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Nothing is redrawn after cancellation, when nothing changed, or when the list view is
      // gone.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Builds the share text. With title "Song", album "A" and year "1999" the text is "Song (A,
   * 1999)"; with only artist "B" it is "Song (B)". When isRemote is set, the URL follows
   * after a space. Without a title the URL alone is used, and with neither the empty string goes
   * into the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // More examples: album "A", artist "B", year "1999" give "Song (A, B, 1999)"; year alone
        // gives "Song (1999)". With no album, artist or year the title stays as it is.
        if (hasAlbum || hasArtist || hasYear) {
          String text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          title = text + ")";
        }
        if (item.isRemote()) {
          // title is not empty on this branch, so the URL comes after a single space.
          nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          nowPlaying = title;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  private void setSoundWithPermission(int soundType, int index) {
    // Stored first so the rationale dialog, the permission callback and onActivityResult can
    // finish the same request.
    pendingPermissionRequest = soundType;
    pendingTrackIndex = index;

    // Check if we need to show a rationale for the storage permission first
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Without storage permission the method returns with the request still pending: either a
      // rationale dialog asks first, or the system prompt opens directly. soundType is the request
      // code either way.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog passes this listener for both buttons, so the button is told
                // apart by which.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    // The result comes back in onRequestPermissionsResult with the menu group as
                    // the request code.
                    ActivityCompat.requestPermissions(Audio565713.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                    break;

                  default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      } else {
        // No rationale needed, prompt them for permission directly
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
        return;
      }
    }
    // Permission already granted: the menu group is turned into the RingtoneManager type and the
    // sound is set at once.
    switch (soundType) {
      case MENU_GROUP_RINGTONE:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case MENU_GROUP_NOTIFICATION:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case MENU_GROUP_ALARM:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    // Cleared on the direct path too, so nothing stays pending once the sound has been requested.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  private void loadPlaylist(long maxAgeMilliSecs) {
    // Asks the manager to load Audio565713_playlist.json no older than maxAgeMilliSecs. The answer
    // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.action.LOAD", null, this, Audio565713_PlaylistManager.class);
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565713_playlist.json");
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  // Fill in the track info fields for a stream, using the server metadata if there is any
  private void setStreamTrackInfo(AudioItem item, TrackMetadata data) {
    String trackInfo;
    // TrackMetadata.empty() is a marker compared by identity. It and null both mean no server
    // metadata.
    if (data != null && data != TrackMetadata.empty()) {
      // With a server description the title becomes the item title, a blank line and the
      // description; without one it is the item title alone.
      String delimiter = System.getProperty("line.separator");
      trackInfoTitle = (data.getDescription().length() > 0 ? (item.title + delimiter + delimiter + data.getDescription()) : item.title);

      // Five lines: online or offline status, current and unique listeners, peak listeners,
      // maximum listeners, and bitrate. onlineStatus 0 reads as offline and any other value as
      // online.
      trackInfo = getString(data.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter
          + getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners)) + delimiter
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners)) + delimiter
          + getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners)) + delimiter
          + getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
    } else {
      trackInfoTitle = item.title;
      trackInfo = "";
    }

    // A stream has no artist, album or year, so those are blanked and onPrepareDialog hides their
    // rows.
    trackInfoShoutcast = trackInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // End the pending track info fetch
  void resetTrackInfo() {
    // Also called where a fetch finishes without showing the dialog.
    infoTask = null;
    pendingItem = null;
  }

  // Show the track info dialog from its top
  void updateTrackInfoViews() {
    // onPrepareDialog scrolls the dialog to this offset after layout.
    trackInfoScrollY = 0;
  }

  // Remove the "getting track info" dialog
  void hideTrackInfoLoading() {
    // removeDialog also discards the dialog, so the next showDialog builds a new one.
    removeDialog(PROGRESS_DIALOG_ID);
  }

  /**
   * Called from metadata task callbacks. The task fields are cleared at once and the dialog work
   * is posted to handler, so the dialog is swapped on the handler's thread. The shoutcast row is
   * filled from data here.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata data) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(PROGRESS_DIALOG_ID);
          setStreamTrackInfo(item, data);

          // Set the scroll location to the very top
          trackInfoScrollY = 0;

          // Show the dialog
          showingTrackInfo = true;
          showDialog(INFO_DIALOG_ID);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE only recolors the icon with the active color and keeps the drawable it has; the other
   * modes reset the shuffle drawable and dim it.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      // The activity's playlist is reordered as soon as shuffle is chosen.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceplaylist = audioService == null ? null : audioService.getPlaylist();
    if (serviceplaylist != null) {
      serviceplaylist.shuffleMode = mode;
      // The service's playlist is shuffled only if its order differs from the activity's. When
      // both hold one shared instance, hasSameOrder is true, so a playlist is not shuffled twice.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !serviceplaylist.hasSameOrder(playlist))) {
        serviceplaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads; commit writes before the
        // method returns.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Menu callers pass null and get no toast; the indicator button passes a message.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF and the default dim the plain repeat icon; ONE_TRACK switches to the repeat-one icon;
   * ALL_TRACKS uses the plain icon in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (repeatMode) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The service gets the mode first, then the activity's playlist, the indicator and the
    // REPEAT_MODE preference that getRepeatMode reads.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Update the display
    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Prompt user that we're about to ask for permissions, then continue
  private void showConfirmDialog(String rationale, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // The OK and Cancel buttons share one listener, which switches on which; the cancel listener
    // covers back presses and outside taps.
    new AlertDialog.Builder(this)
        .setMessage(rationale)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only when the service is playing and holds this playlist; otherwise
    // the play button shows, so exactly one of the two is visible when both exist.
    boolean ours = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (ours) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (ours) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  boolean isCachedFile(String path) {
    // The cache service resolves the file name to a path. Without a bound cache service, or with a
    // null or empty name, the file counts as missing.
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
  }

  private boolean hasNewHtml(String currentUrl) {
    // Example: after a stream's status fetch fails, lastBadHtml holds its URI, this returns false
    // for it, and onPrepareDialog shows empty metadata without fetching again. A null URL also
    // returns false.
    return (currentUrl != null && !currentUrl.equals(lastBadHtml));
  }

  private void requestWriteSettings(int soundType, int index) {
    // Stored so onActivityResult can carry on with the same request once the user returns from
    // settings.
    pendingPermissionRequest = soundType;
    pendingTrackIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                // Cancel requested setting operation
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system screen where the user can let this package write settings; the
                // result arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                break;

              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  // Sync a newly loaded or expanded playlist with the playlist held by the service
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // Without a service or a new playlist nothing happens. Both callers assign newPlaylist to the
    // playlist field first, so the comparison below checks the service playlist against the new
    // one.
    if (audioService != null && newPlaylist != null) {
      Playlist loadedPlaylist = audioService.getPlaylist();
      if (loadedPlaylist != null) {
        Playlist.checkState();
        // An equal playlist needs no index work; only a different object with the same files needs
        // its current index moved over. A playlist with other files returns at once and the
        // service keeps it.
        if (!loadedPlaylist.isEqualTo(playlist)) {
          if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Playlists are the same set of files, but might be in different order
          int loadedPlaylistIndex = loadedPlaylist.getCurrentIndex();
          // The service's index is kept while it still points at the service's current item.
          // Otherwise the item is looked up in the new playlist, first as an item and then by URI;
          // with no current item the index is -1.
          if (loadedPlaylistIndex == -1 || !AudioItem.isSame(loadedPlaylist.getItem(loadedPlaylistIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              loadedPlaylistIndex = newPlaylist.indexOf(currentItem);
              if (loadedPlaylistIndex == -1) {
                loadedPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              loadedPlaylistIndex = -1;
            }
          }
          // Only a valid index is applied, so a track missing from the new playlist leaves its
          // current index as it was.
          if (newPlaylist.isValidIndex(loadedPlaylistIndex)) {
            newPlaylist.setCurrentIndex(loadedPlaylistIndex);
          }
        }
        // Also sync the player state
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Bind the new playlist to the service
      audioService.setPlaylist(newPlaylist);
      // Reached only when the service had no playlist, an equal one or one with the same files.
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is kept and its text replaced, so quick messages replace each other instead of
      // queueing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void applyThemeColors(int swatchColor) {
    // White means no color was given. The primary color of the toolbar theme is then used; without
    // a toolbar theme, activeIndicatorColor keeps its previous value.
    if (swatchColor == Color.WHITE) {
      // No explicit color given. Use the toolbar theme color instead.
      int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeResId));
        activeIndicatorColor = swatchColor;
      }
    } else {
      activeIndicatorColor = swatchColor;
    }

    // The inactive color is the active one dimmed through the toolbar theme, or the active color
    // itself when there is no toolbar theme.
    inactiveIndicatorColor = activeIndicatorColor;
    int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      inactiveIndicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, toolbarThemeResId), activeIndicatorColor);
    }

    ImageView iconView = (ImageView) findViewById(R.id.play);
    if (iconView != null) {
      iconView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.pause);
    if (iconView != null) {
      iconView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeIndicatorColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeIndicatorColor);
    }
    iconView = (ImageView) findViewById(R.id.prev);
    if (iconView != null) {
      iconView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.next);
    if (iconView != null) {
      iconView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
    // updateRepeatIndicator recolor them when a mode is on.
    iconView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iconView != null) {
      iconView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.indicator_repeat);
    if (iconView != null) {
      iconView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeIndicatorColor);
    }
  }

  private void setAsSound(int index, int type) {
    // Checks in order: external storage mounted, a valid item, not a live stream, and phone
    // service for ringtones. Each failure shows a long toast and sends nothing.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      // An out-of-range index gives a null item and the could-not-get-item toast.
      AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
      if (item != null) {
        if (item.source.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      // If no phone service, we can't set ringtones
      if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
      // reports back through the broadcasts SetRingtoneReceiver listens for.
      Intent serviceIntent = new Intent(this, SetRingtoneService.class);
      serviceIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", item);
      serviceIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      serviceIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", type);
      startService(serviceIntent);

    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void playTrack(int playlistIndex) {
    if (playlist != null) {
      // The index is set even when nothing can be played below, so the list still moves its
      // selection.
      playlist.setCurrentIndex(playlistIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Adapter positions match playlist indexes, so the same index gives the item. Without an
    // adapter item or a service, nothing is sent.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", playlistIndex);

      // The service is started before any bind, so the started service keeps playing after onStop
      // unbinds.
      startService(serviceIntent);
      // Cleared so setTrackTitle looks the view up again.
      trackTitleView = null;
      // If not yet bound, the service is bound with the same intent and audioConnection refreshes
      // the controls on connect; if bound, they are refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static String getEventName() {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types that setAsSound is called with are valid.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  private void setTrackTitle(String text) {
    // Recorded before the view lookup, so statusText changes even when the view is missing.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void expandPlaylist() {
    // The application context is used, so the intent does not hold this activity.
    Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565713_PlaylistManager.class);

    // A playlist with the id, modes and owner but no tracks becomes the manager's current
    // playlist; the track resource array ids go in the intent. The manager expands, saves and
    // answers with PLAYLIST_EXPANDED.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.playlistId = "Audio565713/playlist_1005944_865048_565713";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio565713_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565713_track_files);
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565713_track_titles);
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565713_track_descriptions);
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565713_track_types);
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565713_playlist.json");
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Starts the refresh progress now, or marks it to start once the menu exists.
    updateRefreshProgress();
  }

  // Called when new playlist is set
  private void refreshList() {
    // The adapter is created once and later given each new playlist, so the list keeps its scroll
    // state and listeners.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565713));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Returns to the first fully visible row that savePreferences stored, 0 when nothing was
      // stored.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Autoplay waits until both the playlist and the service exist; until then the flags stay set.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean serviceIsNotPlayingSamePlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play happens only when the service is stopped, or is paused on a different playlist.
        if (audioService.isStopped() || (audioService.isPaused() && serviceIsNotPlayingSamePlaylist)) {
          // The track from the intent is consumed even when it is not played. Example: the service
          // is playing another playlist, so it is neither stopped nor paused, nothing starts and
          // autoPlayTrack becomes -1.
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean serviceIsNotPlayingSamePlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && serviceIsNotPlayingSamePlaylist)) {
          playTrack(0);
        }
      } else {
        // Nothing was requested, so the flags are left as they are.
        return;
      }
      autoPlayFirst = false;
    }
  }

  // Fetch the playback mode from the preferences
  private SharedPreferences getPrefs() {
    // A named file shared under this name, unlike getPreferences, which is private to this
    // activity class and holds the list position.
    return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // An unknown stored name makes valueOf throw. Without stored preferences the default is OFF.
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // The playlist or the service is asked only if no mode came from preferences.
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Same lookup as getRepeatMode: PLAYLIST_MODE, SEQUENTIAL by default, then the playlist, the
      // service, and SEQUENTIAL.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  // Save the current selections
  private void savePreferences() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

      // -1 means no row is fully visible, as with an empty list, and is stored as 0.
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);

          if (playlist != null) {
            // The playlist's playback state name and current index are written with the list
            // position.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True whenever the service holds the same playlist, whether it is playing, paused or stopped.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canWriteSettings() {
    // On API 23 and later writing system settings needs the user's grant through the system
    // settings screen; earlier releases allow it.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean isPhoneAvailable() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone available; only PHONE_TYPE_NONE disables
    // ringtones.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void updateRefreshProgress() {
    // With the menu built, the refresh item's action view is expanded now; otherwise
    // onCreateOptionsMenu expands it later.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  // Update the seek bar, times, title and buttons from the current service state
  private void refreshPlaybackUi() {
    // Looked up on every call because onStop clears the cached seek bar; without a seek bar the
    // method does nothing.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Controls are live only while the service holds this playlist.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no title view is cached or it shows nothing useful, so
          // an error or blank message set by a broadcast can remain.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            // Also switch the display when the app starts with a track already underway
            setTrackTitle(audioService.getNowPlayingText());
          }

          // A position of -1 shows as 0 and "0:00"; a duration of -1 shows "0:00".
          int currentPosition = audioService.getPosition();
          String position;
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            position = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
            position = "0:00";
          }
          setCurrentTimeText(position);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          // Restarts the one-second progress loop while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Replaced on each call. Only a user drag seeks, and only while this playlist is in the
        // service; the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Returns here so the no-track reset below runs only when the service is missing or holds
        // another playlist.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // No service yet or it is not playing our playlist: show the track listing only
      seekBar.setEnabled(false);
      // Disables seeking and resets times, title and buttons to the idle look.
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      // Make sure to turn off the playing indicator icon
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // Redraws the rows so none keeps a playing indicator.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist() {
    // The manager saves whatever it holds as its current playlist, so this playlist is put there
    // before SAVE is sent; PLAYLIST_SAVED is the answer.
    Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.action.SAVE", null, this, Audio565713_PlaylistManager.class);
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565713_playlist.json");
    Audio565713_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    // Started when the service pauses on this playlist; the runnable toggles currentTimeView.
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Needs the time view to restore it; when it has not been looked up yet, the blinker is left
    // running.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onItemClick(int index) {
    // A negative index from the adapter is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);

    String statsEvent = getEventName();
    String analyticsPrefix = getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int index) {
    // The item id of each entry is the track index, which onContextItemSelected reads back. An
    // invalid index gives an empty menu.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs phone service as well as its flag; setAsSound checks again.
      if (showRingtoneMenu && isPhoneAvailable()) {
        menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio565713_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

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
    // The helper decides whether the parent screen can be reached for the "material" style.
    return activityHelper.canReachParent(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS: {
        // On return from the settings screen, a granted write permission re-runs
        // setSoundWithPermission, which then checks storage permission; without the grant the
        // pending request is dropped.
        if (canWriteSettings()) {
          // Permission has been granted
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          // User didn't grant the permission, can't continue
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      }
      break;
    }
    // Every result, this one included, still goes to the superclass.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    switch (v.getId()) {
      case R.id.play:
        // Play hands this playlist to the service and plays its current index, or index 0 without
        // a playlist. Before the service connects the button does nothing.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
          startService(intent);

          String statsEvent = getEventName();
          String analyticsPrefix = getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          // Pause and stop go to the service even when it holds another playlist.
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;

      case R.id.prev:
        // Only tell the background service to go back if this playlist is currently playing
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        // Otherwise just move the index back without playing
        else if (playlist != null) {
          // Moves the selection back without playing; the redraw shows the new current row.
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio565713.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.next:
        // Only tell the background service to advance if this playlist is currently playing
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        // Otherwise just advance the index without playing
        else if (playlist != null) {
          // Advances as a manual step without playing.
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio565713.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.indicator_shuffle:
        // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from preferences.
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes ALL_TRACKS
        // with the repeating-all toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        String message;
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            message = getString(R.string.repeating_current_song);
            setRepeatMode(repeatMode, message);
            break;

          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(repeatMode, message);
            break;

          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            setRepeatMode(repeatMode, message);
            break;

          default:
            break;
        }
        break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 does not carry a track index and goes to the superclass.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioItem.source.isLiveStream();
              // Only the item is stored here; preparing PROGRESS_DIALOG_ID starts the fetch in
              // onPrepareDialog.
              pendingItem = audioItem;
              showDialog(PROGRESS_DIALOG_ID);
            }
          }
          break;

        case MENU_GROUP_RINGTONE:
          if (showRingtoneMenu) {
            // Write-settings permission is checked first; setSoundWithPermission then checks
            // storage permission.
            if (canWriteSettings()) {
              setSoundWithPermission(MENU_GROUP_RINGTONE, trackIndex);
            } else {
              requestWriteSettings(MENU_GROUP_RINGTONE, trackIndex);
            }
          }
          break;

        case MENU_GROUP_NOTIFICATION:
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              setSoundWithPermission(MENU_GROUP_NOTIFICATION, trackIndex);
            } else {
              requestWriteSettings(MENU_GROUP_NOTIFICATION, trackIndex);
            }
          }
          break;

        case MENU_GROUP_ALARM:
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              setSoundWithPermission(MENU_GROUP_ALARM, trackIndex);
            } else {
              requestWriteSettings(MENU_GROUP_ALARM, trackIndex);
            }
          }
          break;

        case MENU_GROUP_SHARE:
          if (showShareMenu) {
            Intent share = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                // The share text comes from buildNowPlayingText; an empty result falls back to the
                // app title.
                String nowPlaying = buildNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(Audio565713.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio565713.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (share != null) {
              startActivity(share);
            }
          }
          break;

        // For a downloadable, non-live item, the service downloads the file and then fires
        // autoPlay, which asks AudioService to play this track. With the cache service bound the
        // call is direct; otherwise AudioCacheService is started with a DOWNLOAD intent carrying
        // the same pending intent.
        case MENU_GROUP_CACHE_FILE_PLAY: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              // PendingIntents with equal intents and the same request code are reused with their
              // old extras, so every PendingIntent here takes a fresh code from
              // IdGenerator.next().
              int ensureRequestCode = IdGenerator.next();

              // Set up the intent that starts playback once the file is cached
              Playlist pl = playlist;
              // The autoplay intent carries the track index, playlist id, manager prefix and
              // title, so playback can start later without this activity.
              String title = audioItem.title;
              Intent autoPlay = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
              autoPlay.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", trackIndex);
              autoPlay.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
              if (pl != null) {
                autoPlay.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", pl.id);
              }
              autoPlay.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX", Audio565713_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                autoPlay.putExtra("com.soltevo.moha_lasquale.extra.TITLE", title);
              }

              Intent loadIntent = Audio565713_PlaylistManager.createLoadIntent(this, "Audio565713_playlist.json");
              // A pending intent for loading the saved playlist file travels with the autoplay
              // request.
              autoPlay.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                  loadIntent, 0));

              PendingIntent autoPlayIntent = PendingIntent.getService(this, ensureRequestCode, autoPlay, 0);
              // Without a pending intent nothing is downloaded and an error toast is shown.
              if (autoPlayIntent != null) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                } else {
                  Intent serviceIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
                  serviceIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(serviceIntent);
                }

                String statsEvent = getEventName();
                String analyticsPrefix = getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

        case MENU_GROUP_CACHE_FILE_DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              if (cacheService != null) {
                // Download without autoplay; unbound, the DOWNLOAD intent carries AUTOPLAY false.
                cacheService.cacheMap(audioItem.uri);
              } else {
                Intent serviceIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
        }
        break;

        case MENU_GROUP_CACHE_FILE_CANCEL: {
          // Cancelling needs the bound cache service.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

        case MENU_GROUP_CACHE_PLAY:
        case MENU_GROUP_CACHE_STREAM: {
          // Play and stream both go through playTrack; which of the two happens is left to the
          // service.
          playTrack(trackIndex);

          String statsEvent = getEventName();
          String analyticsPrefix = getActivityTitleForAnalytics();
        }
        break;

        case MENU_GROUP_CACHE_PAUSE: {
          if (audioService != null && playlist != null) {
            // Pause and stop act only on the current track of this playlist in the service; for
            // other rows nothing is sent.
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
        }
        break;

        case MENU_GROUP_CACHE_STOP: {
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
        }
        break;

        case MENU_GROUP_CACHE_REPLAY: {
          if (audioService != null && playlist != null) {
            boolean refresh = false;
            // The current track seeks to 0; any other track only has its cached progress reset.
            // Either way the list is redrawn when something changed.
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              refresh = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
              refresh = true;
            }

            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        case MENU_GROUP_CACHE_DELETE: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                // Deletes through the bound cache service, or with a DELETE intent when unbound.
                cacheService.deleteDownload(audioItem.uri);
              } else {
                Intent serviceIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
                startService(serviceIntent);
              }
            }
          }
        }
        break;

        default:
          return super.onContextItemSelected(item);
      }

      // Only the groups handled above are consumed here.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio565713_activity_title);
    // Inflate the controls and connect the listeners
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // With -1 the inflated root keeps the id its own layout gives it.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    // The buttons are looked up after inflation, because they live in the inflated controls
    // layout.
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    // Set up the shuffle and repeat buttons
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // No null check: the layout has to contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // White is the unset marker for accentColor.
    if (accentColor == Color.WHITE) {
      accentColor = AppTitles.getDefaultTitleIndex(this);
    }

    boolean savedShowingTrackInfo;
    if (savedInstanceState != null) {
      savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = savedShowingTrackInfo;

      // The key has to match the one onSaveInstanceState writes.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch pending at recreation counts as a showing dialog for the load below.
      if (pendingItem != null) {
        savedShowingTrackInfo = true;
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

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      savedShowingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was requested.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // While the manager is already loading or expanding, no second load or build is started. Its
    // broadcast delivers the playlist instead.
    if (!Audio565713_PlaylistManager.isLoading(this)) {
      // Decided from the track type and file arrays; only an expandable playlist goes through the
      // manager.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio565713_track_types, R.array.Audio565713_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // Attempt to load the playlist as of 24 hours ago from now
        long maxAgeMilliSecs = 24L * 60L * 60L * 1000L;
        // 24 hours is 86,400,000 ms; when the info dialog was showing, 0 is passed instead.
        if (showingTrackInfo || savedShowingTrackInfo) {
          maxAgeMilliSecs = 0;
        }

        loadPlaylist(maxAgeMilliSecs);
      } else {
        // Wrap the track resources in a playlist object
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id as in expandPlaylist, but the tracks are added straight from the arrays and
        // the list is filled at once without the manager.
        builder.playlistId = "Audio565713/playlist_1005944_865048_565713";
        builder = builder.addTracks(this, R.array.Audio565713_track_files, R.array.Audio565713_track_titles,
            R.array.Audio565713_track_descriptions, R.array.Audio565713_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshList();
      }
    } else {
      // The manager is busy and will broadcast the playlist. On a fresh start the flags are
      // computed here; on recreation they came from the bundle.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio565713_track_types, R.array.Audio565713_track_files);
      }
      if (Audio565713_PlaylistManager.isExpanding(this)) {
        updateRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);

    // The display rotation is stored in lastRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Theme-based colors until onToolbarSwatchReady supplies the toolbar colors.
    applyThemeColors(Color.WHITE);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case INFO_DIALOG_ID:
        // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        return trackInfoBuilder.create();

      case PROGRESS_DIALOG_ID: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the metadata task and discards the dialog; when no task is set,
        // removeDialog is not called.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel the pending track info task
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(PROGRESS_DIALOG_ID);
            }
          }
        });
        return progressDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Specify which menu items appear on the action bar
    if (showShareAction) {
      // Shown as an action with the share icon when showShareAction is set, otherwise removed.
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for playlists the manager expands; a deferred progress start
    // runs now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad into the same content layout as in onCreate.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    // Cancels a running fetch and drops the service reference; unbinding already happened in
    // onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(Audio565713.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh: {
        // Saves the list position before the playlist is rebuilt, so refreshList can scroll back
        // to it.
        savePreferences();
        expandPlaylist();
        String statsEvent = getEventName();
        String analyticsPrefix = getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      case R.id.repeat_mode_all:
        // Repeat items need a playlist; without one, the superclass gets the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      // With a service track, the share text is the listening_to text of the service's now-playing
      // title, followed by the URI for remote items; otherwise the playlist's current item is
      // formatted; with neither, the app title is used.
      case R.id.share: {
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingTitle = audioService.getNowPlayingText();
          if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      }

      // The shuffle items leave handled false, so super.onOptionsItemSelected also sees them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        // Stops the service whatever playlist it holds; handled even without a service.
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list position and playback state each time the screen is left.
    savePreferences();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case INFO_DIALOG_ID:
        // Each section (artist, album, year, shoutcast, description) shows its heading, line and
        // text only when its string is not empty, and hides all three otherwise. A missing title
        // shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {

          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String title = getString(R.string.track_has_no_title);
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              title = trackInfoTitle;
            }
            titleView.setText(title);
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistUnderlineView != null) {
              artistUnderlineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistUnderlineView != null) {
              artistUnderlineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumUnderlineView != null) {
              albumUnderlineView.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumUnderlineView != null) {
              albumUnderlineView.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearUnderlineView != null) {
              yearUnderlineView.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearUnderlineView != null) {
              yearUnderlineView.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastUnderlineView != null) {
              shoutcastUnderlineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastUnderlineView != null) {
              shoutcastUnderlineView.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionUnderlineView != null) {
              descriptionUnderlineView.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after layout, when the ScrollView knows its
              // content height; it is restored only when a description is shown.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionUnderlineView != null) {
              descriptionUnderlineView.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case PROGRESS_DIALOG_ID:
        // Streams fetch their server status page; assets and files have their tags read. A null
        // pendingItem just closes the wait dialog.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.source.isLiveStream()) {
            // A URL whose fetch failed before skips the network and goes straight to showTrackInfo
            // with empty metadata.
            if (hasNewHtml(item.uri)) {
              pendingItem = item;
              HtmlInfoTask streamTask = new HtmlInfoTask(new MetadataTask.Listener() {
                @Override
                public void onMetadataReady(TrackMetadata result) {
                  showTrackInfo(item, result);
                }

                // the stream's server gave no status page: don't ask it again
                @Override
                public void onMetadataError(Exception e) {
                  // The failed URL is recorded so the next request for this stream skips the
                  // fetch.
                  lastBadHtml = item.uri;
                  showTrackInfo(item, null);
                }
              });
              infoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            // Tags come from the asset or the file; fileListener fills the fields and shows the
            // info dialog.
            pendingItem = item;
            // Fills the dialog fields from the tags read out of the file
            TrackInfoListener fileListener = new TrackInfoListener() {
              // Callers pass null tags when none were found: the item's title is used, and album,
              // artist and year stay empty.
              @Override
              public void onTrackInfo(TrackInfo tags) {
                infoTask = null;
                pendingItem = null;
                removeDialog(PROGRESS_DIALOG_ID);
                // When the task finds no tags, the item's own title is used and the tags are empty.
                trackInfoTitle = tags != null ? tags.title : item.title;
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(INFO_DIALOG_ID);
              }
            };
            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(fileListener);
              infoTask = task;
              try {
                // Item is in the local assets folder
                String path = item.uri;
                // Asset paths are relative to the playlist folder when one is set. Example: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  path = playlist.folder + "/" + item.uri;
                }
                // openFd throws IOException for a missing asset; the dialog then shows the item's
                // own title and description.
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  // Must get called on UI thread
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(PROGRESS_DIALOG_ID);
                      trackInfoTitle = item.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;

                      // Set the scroll position back to the top
                      trackInfoScrollY = 0;

                      showingTrackInfo = true;
                      showDialog(INFO_DIALOG_ID);
                    }
                  });
                }
              }
            } else {
              // Non-asset items are read from their URI.
              FileMetadataTask task = new FileMetadataTask(fileListener);
              infoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else if (handler != null) {
          // Without a pending item, closing the wait dialog is posted through handler.
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(PROGRESS_DIALOG_ID);
            }
          });
        }
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the shuffle and repeat submenu entries that match the modes in preferences.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem item = shuffleMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem item = repeatMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the menu group set in setSoundWithPermission. A denied grant does
    // nothing, and codes this class did not use go to the superclass.
    switch (requestCode) {
      case MENU_GROUP_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case MENU_GROUP_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case MENU_GROUP_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Reset after every result, granted or denied.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only playlists the manager handles refresh on restart: an EXPANDED status expands again, a
    // SAVED status reloads the file within 24 hours, and other statuses change nothing.
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus playlistStatus = Audio565713_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // Attempt to load the playlist as of 24 hours ago from now
        long maxAgeMilliSecs = 24L * 60L * 60L * 1000L;
        loadPlaylist(maxAgeMilliSecs);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // retainingInstance is set here and cleared again in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // A pending fetch is saved so onCreate can treat the dialog as showing.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise no
    // offset is saved and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Re-read from PodcastPreferences each time the screen starts.
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to the audio service
    if (!serviceBound && !serviceBinding) {
      // Binding uses the START action with BIND_AUTO_CREATE, so the service is created if needed;
      // audioConnection completes the setup.
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once and set to null in onStop, so each start registers exactly
    // one. LocalBroadcastManager delivers only broadcasts sent within this app's process.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
      filter.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
      filter.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
      filter.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.soltevo.moha_lasquale.Audio565713.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Until the service connects, this shows the idle no-track controls; audioConnection redraws
    // them on connect.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving.
    if (playlistExpandable && !Audio565713_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Stops the cache scan before the service references go away.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds an established or pending connection and clears both binding flags.
    if (serviceBound || serviceBinding) {
      // Unbinding also cancels a bind that has not connected yet.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Runs before the views are cleared and leaves the current time visible.
    stopBlinking();

    // Stop receiving messages
    if (audioServiceReceiver != null) {
      // Set to null after unregistering so onStart registers fresh receivers.
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Invalidate any UI control references
    trackTitleView = null;
    // Cleared so the next refresh finds the views again.
    seekBar = null;

    // Collapses the refresh progress; an expansion still running starts it again through onCreate
    // or onRestart.
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int iconsTextColor) {
    // White means no toolbar color: the controls' background is left alone, and applyThemeColors
    // falls back to the toolbar theme color.
    boolean colorIsProvided = (swatchColor != Color.WHITE);

    // Update the music controls to match the color theme
    if (colorIsProvided) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    // Icons and times take the toolbar's icon and text color.
    applyThemeColors(iconsTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // The layout has to contain the music_controls stub, the recycler view and the contentAdLayout
    // looked up in onCreate.
    setContentView(R.layout.audio_main);
  }
}
