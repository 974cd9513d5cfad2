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

public class Audio565708 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * Adopts the playlist the manager has just loaded or expanded, reapplies the saved shuffle and
   * repeat modes, and moves the service onto the new instance when it was on the old one.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares against the old playlist.
        // It is true when the service holds no playlist at all and false when the service is not
        // bound.
        boolean matchedPlayingPlaylist =
            (audioService != null)
                && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));

        // The saved preference values win over whatever modes the loaded playlist carried, so a
        // reload never changes the user's shuffle or repeat choice.
        final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // The manager returns the result through a static slot rather than the intent. A null slot
        // means nothing is adopted and the broadcast has no effect.
        final Playlist loadedPlaylist = Audio565708_PlaylistManager.getLastPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Runs before the explicit setPlaylist below, so the new playlist already carries the
          // service's current index and playback state when the service takes it.
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          // Update playlist file with new playlist
          savePlaylist();

          // The service is pointed at the fresh instance only when it was on this playlist or had
          // none, so playback of a different playlist is left alone.
          if (matchedPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackControls();
          // refreshPlaybackControls does not restart the blink, so a paused session on this
          // playlist has to restart it here.
          if ((audioService != null)
              && isPlayingCurrentPlaylist()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startTimeBlink();
          }
        }
      } else if ("com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // With no saved file to load, the manager is asked to rebuild the playlist from resources;
        // the result arrives later as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same adoption as PLAYLIST_LOADED but without saving here, because expandPlaylist already
        // asked the manager to save after expanding.
        boolean matchedPlayingPlaylist =
            (audioService != null)
                && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));

        final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        final Playlist expandedPlaylist = Audio565708_PlaylistManager.getLastPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (matchedPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Ends the refresh spinner even when the manager's slot was empty, so a failed expansion
        // doesn't leave it running.
        stopRefreshAnimation();
      } else if ("com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name must match a PlaylistStatus constant; Enum.valueOf throws for an unknown
        // name. Only ERROR_EXPANDING has a visible effect here: it stops the refresh spinner.
        final String statusString =
            intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {}
  }

  /**
   * Mirrors playback broadcasts onto the controls. Every broadcast is dropped while the service is
   * unbound or is playing some other playlist, so another screen's playback never changes these
   * views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (isPlayingCurrentPlaylist() == false) {
        return;
      }

      if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action)) {

        final String stateName = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");

        intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a null or
        // unknown name.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Playing:
            refreshPlaybackControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);

            stopTimeBlink();

            // A stop blanks the title unless it already shows the "no track" placeholder, which is
            // left as it is.
            if ((statusText != null)
                && (statusText.equals(getString(R.string.no_track)) == false)) {
              setTrackTitle("");
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);

            startTimeBlink();
            break;
          // Preparing shows the service's now-playing text at once and zeroes the seek bar and
          // time before any position broadcast arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopTimeBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;
          default:
            break;
        }

        // Update the playlist view
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is in the same unit as the seek bar maximum, which
          // refreshPlaybackControls sets from getDuration, so it can be applied to the progress
          // directly.
          final int msec =
              intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(msec);

          setCurrentTime(TimeFormatter.format(msec));
        }
      } else if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the "no track" placeholder. A non-empty text that arrives while
        // the service is stopped becomes "" unless the placeholder is showing, which keeps the
        // title blank after a stop, as the Stopped case left it.
        String text = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null)
                   && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
          if ((statusText != null)
              && (statusText.equals(getString(R.string.no_track)) == false)) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.soltevo.moha_lasquale.broadcast.ERROR".equals(action)) {
        final String errorMessage =
            intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reconciles cache entries for every playlist track with the files on storage and with what the
   * service is playing, and returns a Boolean telling whether any entry changed. The activity
   * field must be set before execute, because it is read without a null check.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

    Audio565708 activity;

    @Override
    protected Object doInBackground(final Object... params) {
      int n;
      String uri;
      boolean updated = false;

      // Nothing to reconcile without a playlist or a bound cache service, so it reports no change.
      if ((activity.playlist == null) || (activity.cacheService == null)) {
        return new Boolean(updated);
      }

      // Storage and network are checked once per run. While storage is not mounted every cached
      // file counts as missing.
      final boolean storageAvailable =
          Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

      final boolean networkAvailable = NetworkChecker.isConnected();

      AudioCacheService cacheService = activity.cacheService;

      // Without the audio service only the files are reconciled; queued downloads and playing
      // states are handled in the other branch.
      if (activity.audioService == null) {
        n = activity.playlist.size();
        // The cancel check on each pass lets onStop's cancel(true) end the loop between tracks.
        for (int i = 0; (i < n) && (isCancelled() == false); ++i) {
          final AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            uri = item.uri;
            if (cacheService.hasEntry(uri) == false) {
              continue;
            }
            final CacheItem cacheItem = cacheService.getItem(uri);

            // An entry flagged downloaded whose file is gone loses the flag. An entry in
            // DOWNLOADED state that is not flagged gains the flag if the file exists, and is reset
            // to NONE if not; that second case always counts as a change.
            if (cacheItem.downloaded) {
              final boolean fileAvailable =
                  (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName));
              if (fileAvailable == false) {
                cacheService.markDownloaded(uri, false);
                updated = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              final boolean fileAvailable =
                  (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName));
              if (fileAvailable) {
                cacheService.markDownloaded(uri, true);
              } else {
                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
              updated = true;
            }
          }
        }
      } else {
        // When the service is on another playlist the empty item stands in for the current track,
        // so the match below is tested against it instead.
        final boolean isPlayingCurrentPlaylist =
            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        final AudioItem nowPlaying =
            isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        n = activity.playlist.size();
        for (int i = 0; (i < n) && (isCancelled() == false); ++i) {
          final AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            uri = item.uri;
            boolean isCurrentItem = item.isSameAs(nowPlaying);
            if (cacheService.hasEntry(uri)) {
              final CacheItem cacheItem = cacheService.getItem(uri);

              if (cacheItem.downloaded) {
                final boolean fileAvailable =
                    (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName));
                if (fileAvailable == false) {
                  cacheService.markDownloaded(uri, false);
                  updated = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                final boolean fileAvailable =
                    (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName));
                if (fileAvailable) {
                  cacheService.markDownloaded(uri, true);
                } else {
                  cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                updated = true;
              }

              final CacheItem.CacheState cacheState = cacheItem.state;
              // Queued entries start downloading only when the network is connected and the item
              // is downloadable and not a live stream. PLAYING or STREAMING entries that are not
              // the service's current track are demoted to STOPPED.
              if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                if ((item.isDownloadable()) && (item.source.isLiveStream() == false)) {
                  cacheService.cacheMap(item.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING)
                         || (cacheState == CacheItem.CacheState.STREAMING)) {
                if ((isPlayingCurrentPlaylist == false) || (isCurrentItem == false)) {
                  cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
            }
            // Written after the checks above, so the current track's entry ends with the live
            // state: STREAMING or PLAYING while playing, PAUSED while paused. This runs even when
            // the URI had no cache entry.
            if (isPlayingCurrentPlaylist && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                updated = true;

              } else if (activity.audioService.isPaused()) {
                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                updated = true;
              }
            }
          }
        }
      }
      return new Boolean(updated);
    }

    @Override
    protected void onCancelled() {}

    @Override
    protected void onPostExecute(final Object result) {

      final Boolean updated = (Boolean) result;
      // Redraws only when the run was not cancelled, something changed and the list view still
      // exists.
      if ((isCancelled() == false) && updated && (activity.playlistView != null)) {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  /**
   * Local broadcasts only; the receivers are registered with it in onStart and removed in onStop.
   */
  private LocalBroadcastManager broadcastManager;

  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private CacheSyncTask cacheSyncTask;
  /**
   * Set by audioConnection when binding completes and cleared in onDestroy; nearly every use
   * checks it for null first.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection. While it is null, downloads and deletes are requested with
   * startService intents instead.
   */
  private AudioCacheService cacheService;

  /**
   * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;
  /**
   * Text and scroll position of the track info dialog, saved and restored across recreation so
   * dialog 2 can be rebuilt.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null while the progress dialog 3 is waiting, and
   * restored from the saved state.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Metadata task in flight; cancelled when dialog 3 is cancelled or the activity is destroyed.
   */
  MetadataTask pendingTrackTask;
  /**
   * URI of the last live stream whose HTML info fetch failed; written from the metadata listener's
   * error callback and checked by isNewBadHtml.
   */
  volatile String lastBadHtml;

  /**
   * Copy of the last text passed to setTrackTitle; compared with the "no track" placeholder to
   * decide when titles may be overwritten.
   */
  private String statusText;
  /**
   * Request to start track 0 once both the service and the playlist are available; cleared when
   * consumed.
   */
  private boolean autoPlayPending;
  private boolean retaining;
  /**
   * Whether the options menu keeps the refresh item; true for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
   * starts it later.
   */
  private boolean refreshAnimating;
  /**
   * Whether the playlist comes from the manager (load/expand/save) rather than being built
   * directly from resources.
   */
  private boolean playlistExpandable;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh menu item, or null before the menu is created or when the item was removed.
   */
  private MenuItem refreshItem;

  private CacheBinding cacheLoader;
  private Playlist playlist;

  // Widgets and views
  private TextView currentTimeView;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  /**
   * One Toast is reused so a new message replaces the text of the one being shown.
   */
  private Toast toast = null;

  /**
   * Both colors start equal; applyThemeColors overwrites them from the theme or the toolbar
   * swatch.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * audioBound is true only between connect and disconnect. bindRequested stays true from
   * bindService until onStop, so onStart doesn't bind twice and onStop unbinds even if the
   * connection never completed.
   */
  private boolean audioBound = false;
  private boolean bindRequested = false;

  private boolean cacheBound;

  boolean showingTrackInfo;

  /**
   * Switches for the context-menu entries and the share action; each is checked both when the menu
   * is built and when an item is chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * Toggled by the blink runnable; decides whether the next tick shows or hides the time.
   */
  private boolean blinkOn = false;

  /**
   * Created with no looper, so it runs on the looper of the thread that constructs the activity;
   * metadata callbacks post their dialog work to it.
   */
  private final Handler handler = new Handler();
  /**
   * Track index from the launching intent, -1 for none. Whichever of the service connection or
   * refreshPlaylistView first sees both the service and the playlist consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * -1 until onCreate replaces it with AppTitles' default index; passed to AppTitles.getTitle for
   * share messages.
   */
  int accentColor = -1;
  private int swatchColor;
  private int displayRotation = -1;

  /**
   * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index of the track
   * waiting for a permission result; both are -1 when nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int pendingRingtoneType = -1;

  /**
   * Receives the bound service, reconciles the two playlists and consumes any pending auto-play.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            final ComponentName name, final IBinder service) {
          // get() may yield null; audioBound is still set, and the checks below skip the playlist
          // work in that case.
          audioService = (AudioService) ((ServiceBinder) service).service.get();
          audioBound = true;

          refreshPlaybackControls();
          if ((audioService != null)
              && isPlayingCurrentPlaylist()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startTimeBlink();
          }

          // If the service already holds a non-empty copy of this same playlist, the activity
          // adopts the service's instance so its current track and order show in the list. If the
          // service holds a different non-empty playlist, nothing is handed over.
          if ((playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
              if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Update the playlist UI
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (null != playlistAdapter) {
                  playlistAdapter.setPlaylist(servicePlaylist);
                }
              }
            } else {
              // The service has no tracks yet, so hand it this playlist
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
            }

            // Auto play a requested track
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
            } else if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }

          // Indicators come from preferences, not the service, to match every other place that
          // reads the modes.
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
          audioBound = false;
        }
      };

  /**
   * Receives the cache service; the current file is set before the cache file is preloaded.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            final ComponentName name, final IBinder service) {
          cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
          cacheBound = true;

          cacheService.setCurrentFile("audio_cache.dat");

          cacheService.preload("Audio565708_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
          cacheBound = false;
          // The loader reference is dropped together with the binding.
          cacheLoader = null;
        }
      };

  /**
   * Each tick from BlinkController flips the current-time view between visible and invisible;
   * stopTimeBlink forces it back to visible afterwards.
   */
  private BlinkController blinkHelper =
      new BlinkController(
          new Runnable() {
            @Override
            public void run() {
              if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
              }
            }
          });

  /**
   * Polls the playback position once a second and reschedules itself only while the service is
   * playing, so polling stops by itself on pause or stop.
   */
  private Runnable progressRunnable =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService == null) {
            return;
          }

          if (seekBar == null) {
            return;
          }

          final int position = audioService.getPosition();
          // A position of -1 means unknown: the time reads "0:00" and the seek bar clamps the -1
          // to its minimum.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      };

  /**
   * Builds the share text for a track. With a title, the non-empty artist, album and year follow
   * it in parentheses, and remote items also get a space and their URI. Without a title only the
   * URI is used. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
   * which is then put into the listening_to string.
   */
  private String buildNowPlayingLabel(final AudioItem item) {
    StringBuilder sb = new StringBuilder();
    if (item != null) {
      final String title = item.title;
      if ((title == null) || (title.length() == 0)) {
        final String mediaDescription = item.uri;
        if ((mediaDescription != null) && (mediaDescription.length() > 0)) {
          sb.append(item.uri);
        }
      } else {
        final String description = item.artist;
        final String copyright = item.album;
        final String serviceCopyright = item.year;

        final boolean hasDescription = ((description != null) && (description.length() > 0));
        final boolean hasCopyright = ((copyright != null) && (copyright.length() > 0));
        final boolean hasServiceCopyright =
            ((serviceCopyright != null) && (serviceCopyright.length() > 0));
        boolean hasSecondPart = (hasDescription || hasCopyright || hasServiceCopyright);
        if (hasSecondPart) {
          sb.append(title + " (");

          if (hasDescription) {
            sb.append(description);
            if (hasCopyright) {
              sb.append(", " + copyright);
            }
            if (hasServiceCopyright) {
              sb.append(", " + serviceCopyright);
            }
          } else if (hasCopyright) {
            sb.append(copyright);
            if (hasServiceCopyright) {
              sb.append(", " + serviceCopyright);
            }
          } else if (hasServiceCopyright) {
            sb.append(serviceCopyright);
          }

          sb.append(")");
        } else {
          sb.append(title);
        }

        if (item.isRemote()) {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(item.uri);
        }
      }
    }

    String format = getString(R.string.listening_to, sb.toString());
    return format;
  }

  /**
   * Second permission step for setting a sound: code 1, 2 or 3 selects ringtone, notification or
   * alarm, and position is the playlist index. Both are stored so an asynchronous permission
   * result can resume the request. When storage access is already granted the sound is set
   * immediately and the pending values are cleared.
   */
  private void applyWithStoragePermission(final int requestCode, final int position) {
    permissionRequestCode = requestCode;
    pendingRingtoneType = position;

    if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Put up a confirmation dialog
        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                // showConfirmDialog wires this listener to both buttons, so the button id decides
                // between requesting the permission and dropping the request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio565708.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            };

        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
              }
            };

        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            onClickListener,
            onCancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Example: code 2 with position 5 sets track 5 as the notification sound.
      switch (requestCode) {
        case 1:
            startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
            startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
            startSetRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Code 50 is the result of the system write-settings screen opened by
   * requestWriteSettingsPermission. canWriteSettings is checked again instead of resultCode; if
   * access is granted, the stored request goes on to the storage-permission step, otherwise it is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
          applyWithStoragePermission(permissionRequestCode, pendingRingtoneType);
        }
      } else {
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public final void onItemClick(final int index) {
    // A negative index, such as -1, is ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);

    final String eventName = getAnalyticsEventName();
    final String eventLabel = getActivityTitleForAnalytics();

  }

  /**
   * Called when the user presses one of the audio control buttons.
   *
   * @param v the view that was clicked
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {
      // Gives the service the whole playlist and asks it to play the playlist's current index, or
      // 0 when there is no playlist.
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          final Intent intent =
              new Intent(
                  audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
          intent.putExtra(
              "com.soltevo.moha_lasquale.extra.TRACK_INDEX",
              (playlist == null ? 0 : playlist.getCurrentIndex()));
          intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
          startService(intent);

          final String eventName = getAnalyticsEventName();
          final String eventLabel = getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.prev:
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else {
          // Because the user hasn't explicitly tried playing anything
          // from this playlist yet, all we're able to do is select the
          // previous track and refresh the list
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.next:
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          // Because the user hasn't explicitly tried playing anything
          // from this playlist yet, all we're able to do is select the
          // next track and refresh the list
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // The toggle reads the saved preference, not the playlist field, so preferences are the
      // single source of the current mode.
      case R.id.indicator_shuffle:
        final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
              Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      case R.id.indicator_repeat:
        final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Each entry's item id is the playlist index and its group id is the action (6 info, 1 ringtone,
   * 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. The ringtone entry
   * needs telephony hardware, and an invalid index adds no entries.
   */
  @Override
  public final void onCreateContextMenu(final ContextMenu menu, int index) {
    final boolean validIndex = (playlist != null) && playlist.isValidIndex(index);
    if (validIndex) {
      final AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Decodes the group id as the action and the item id as the playlist index. Unknown groups and
   * id -1 go to the superclass. Cases that break without acting still return true at the end.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case -1:
        return super.onContextItemSelected(item);
      default:
        break;
    }
    // The item id is the playlist index put there by onCreateContextMenu.
    final int index = item.getItemId();
    switch (item.getGroupId()) {
      // Groups 1 to 3 pass through two permission steps: system write-settings access first, then
      // storage access, and only then startSetRingtone.
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            applyWithStoragePermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
          return true;
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            applyWithStoragePermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
          return true;
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            applyWithStoragePermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
          return true;
        }
        break;
      // Shares plain text built from the track; if the label comes out empty, the app title is
      // used in the listening_to string instead.
      case 4:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String message = buildNowPlayingLabel(audioItem);
              if (message.length() == 0) {
                message =
                    getString(R.string.listening_to, AppTitles
                            .getTitle(this, accentColor));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string
                      .error_could_not_get_selected_item, Toast.LENGTH_LONG)
                      .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      // Stores the track and shows progress dialog 3; onPrepareDialog(3) then starts the metadata
      // fetch. It returns true even when there is no playlist or item.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.source.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      // Downloads the track and plays it when done. The play intent carries the track index,
      // playlist id, manager prefix, an optional title and a PendingIntent that reloads the
      // playlist file, and it is wrapped in a PendingIntent for the cache service to fire later.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null)
              && audioItem.isDownloadable()
              && (audioItem.source.isLiveStream() == false)) {
            final int id = IdGenerator.next();
            final Playlist targetPlaylist = playlist;
            final String audioName = audioItem.title;

            final Intent playIntent =
                new Intent(
                    "com.soltevo.moha_lasquale.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
            if (targetPlaylist != null) {
              playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", targetPlaylist.id);
            }
            playIntent.putExtra(
                "com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX",
                Audio565708_PlaylistManager.getPrefix());
            if ((audioName != null) && (audioName.isEmpty() == false)) {
              playIntent.putExtra("com.soltevo.moha_lasquale.extra.TITLE", audioName);
            }

            final Intent loadIntent =
                Audio565708_PlaylistManager
                    .createLoadIntent(this, "Audio565708_playlist.json");
            // Each PendingIntent gets its own IdGenerator request code; with flags 0 and a reused
            // code, Android would return an earlier matching PendingIntent that still holds its
            // old extras.
            final PendingIntent loadPendingIntent =
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            playIntent.putExtra(
                "com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            final PendingIntent playPendingIntent =
                PendingIntent.getService(this, id, playIntent, 0);
            if (playPendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, playPendingIntent);
              } else {
                final Intent intent2 =
                    new Intent(
                        "com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent2.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
                intent2.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
                intent2.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent2);
              }
            } else {
              Toast.makeText(
                      this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG)
                  .show();
              return true;
            }

            final String eventName = getAnalyticsEventName();
            final String eventLabel = getActivityTitleForAnalytics();
          }
        }
        break;
      // Groups 14 and 15 both play the track at the chosen index.
      case 15:
      case 14:
        playTrack(index);
        final String eventName = getAnalyticsEventName();
        final String eventLabel = getActivityTitleForAnalytics();
        break;
      // Pausing applies only when the chosen row is the current track of the playlist the service
      // is playing.
      case 16:
        if (audioService != null && playlist != null) {
          final boolean isPlayingCurrentPlaylist =
              (playlist.isSamePlaylist(audioService.getPlaylist()))
                  && (playlist.isCurrentIndex(index));
          if (isPlayingCurrentPlaylist) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent =
                new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      // Stopping has the same condition as pausing: the chosen row must be the current track of
      // the playlist the service is playing.
      case 17:
        if (audioService != null && playlist != null) {
          final boolean isPlayingCurrentPlaylist =
              (playlist.isSamePlaylist(audioService.getPlaylist()))
                  && (playlist.isCurrentIndex(index));
          if (isPlayingCurrentPlaylist) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent =
                new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      // Resets a track to its start. For the service's current track this also seeks to 0;
      // otherwise only the stored cache progress is zeroed, which needs the cache service. The
      // list redraws only when something changed.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean updated = false;
          final boolean matchedPlayingPlaylist =
              (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
          if (matchedPlayingPlaylist) {
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
            }
            updated = true;
          } else {
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
              updated = true;
            }
          }
          if (updated) {
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Queues a download without auto-play, going through the bound service when there is one and
      // a DOWNLOAD intent otherwise.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null)
              && audioItem.isDownloadable()
              && (audioItem.source.isLiveStream() == false)) {
            if (cacheService != null) {
              cacheService.cacheMap(audioItem.uri);
            } else {
              final Intent intent =
                  new Intent(
                      "com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;
      // Cancelling needs the bound cache service; without it the case breaks and still returns
      // true.
      case 13:
        if ((playlist != null) && (cacheService != null)) {
          final AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      // Deletes the downloaded copy, directly or through a DELETE intent when the cache service is
      // not bound.
      case 19:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteDownload(audioItem.uri);
            } else {
              final Intent intent =
                  new Intent(
                      "com.soltevo.moha_lasquale.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the controls and the list, restores saved state, then chooses how the playlist is
   * obtained: wait for a manager job already running, ask the manager to load the saved file, or
   * build the playlist directly from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio565708_activity_title);

    // The controls layout goes into the stub; NO_ID leaves the inflated root's own id in place.
    final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      final View musicControlsView = musicControlsStub.inflate();
      if (musicControlsView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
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

    View thisView = findViewById(R.id.prev);
    if (thisView != null) {
      thisView.setOnClickListener(this);
    }

    thisView = findViewById(R.id.next);
    if (thisView != null) {
      thisView.setOnClickListener(this);
    }

    thisView = findViewById(R.id.indicator_shuffle);
    if (thisView != null) {
      thisView.setOnClickListener(this);
    }

    thisView = findViewById(R.id.indicator_repeat);
    if (thisView != null) {
      thisView.setOnClickListener(this);
    }

    playlistView = (RecyclerView) findViewById(R.id.recycler);

    playlistView.setHasFixedSize(true);

    layoutManager =  new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppTitles.getDefaultTitleIndex(this);
    }

    // The local copy also turns true when a fetch was in progress, which forces a fresh load
    // below, while the field keeps only the saved dialog flag.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;

      // The keys read here must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        showingTrackInfo = true;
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
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent activityIntent = getIntent();
    if (activityIntent != null) {
      // An index of -1 means the launching intent asked for no track.
      autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

      activityIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // True when the manager is idle. While it is loading or expanding, the result will arrive by
    // broadcast, so the activity only restores its flags and the spinner.
    boolean updatedPlaylist =
        Audio565708_PlaylistManager.isLoadingOrExpanding(this) == false;

    if (!updatedPlaylist) {
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(
                this, R.array.Audio565708_track_types, R.array.Audio565708_track_files);

        refreshNeeded = playlistExpandable;
      }
      if (Audio565708_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      // 86400000 ms is 24 hours; 0 is passed instead when track info was showing or being fetched.
      long maxAge = 86400000;
      if (this.showingTrackInfo || showingTrackInfo) {
        maxAge = 0;
      }

      playlistExpandable =
          Playlist.isExpandable(
              this, R.array.Audio565708_track_types, R.array.Audio565708_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;

        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built at once from the resource arrays, using the same
        // playlist id that expandPlaylist uses.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio565708/playlist_1005944_865048_565708";
        final Playlist.PlaylistExpander expander =
            builder.addTracks(
                this,
                R.array.Audio565708_track_files,
                R.array.Audio565708_track_titles,
                R.array.Audio565708_track_descriptions,
                R.array.Audio565708_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        playlist = expander.build();

        refreshPlaylistView();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take its colors from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 shows progress while the info is fetched. Cancelling
   * dialog 3 cancels the task and removes the dialog, so the next showDialog(3) creates a fresh
   * one.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog = null;
    switch (dialogId) {
      case 2:
        trackInfoView =
            LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(
                          final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      case 3:
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        ((ProgressDialog) dialog).setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (pendingTrackTask != null) {
                  pendingTrackTask.cancel(true);
                  pendingTrackTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(3);
                }
              }
            }
        );
        break;
      default:
        break;
    }
    if (dialog == null) {
      dialog = super.onCreateDialog(dialogId);
    }
    return dialog;
  }

  /**
   * The share action is forced into the toolbar or removed. The refresh item is kept only when
   * refreshNeeded, and a spinner that was deferred before the item existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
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

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);

      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops a metadata fetch in flight and drops the service reference; unbinding already happened
   * in onStop.
   */
  @Override
  protected void onDestroy() {
    if (pendingTrackTask != null) {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Shuffle items leave handled false, so after changing the mode they also return the superclass
   * result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;
        break;

      case R.id.refresh:
          saveListPosition();

          expandPlaylist();

          final String eventName = getAnalyticsEventName();
          final String eventLabel = getActivityTitleForAnalytics();

          handled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        setShuffleMode(shuffleMode, null);
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;

        setShuffleMode(shuffleMode, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent =
              new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // Uses the service's now-playing text when it has a track, followed by the URI for remote
      // items. Otherwise it uses the label of the playlist's current item, and the app title when
      // everything is empty.
      case R.id.share:
        String message = "";

        if ((audioService != null) && audioService.hasTrack()) {
          final String headline = audioService.getNowPlayingText();
          if ((headline != null)
              && (headline.length() > 0)
              && (headline.equals(getString(R.string.no_track)) == false)) {
            message = getString(R.string.listening_to, headline);
          }

          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && item2.isRemote()) {
            if (message.length() > 0) {
              message = message + " ";
            }
            message = message + item2.uri;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            message = buildNowPlayingLabel(playlist.getCurrentItem());
          }
        }

        if (message.length() == 0) {
          message =
              getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
        }

        final Intent intent2 = new Intent(Intent.ACTION_SEND);
        intent2.setType("text/plain");
        intent2.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent2);

        handled = true;
        break;
      default:
        break;
    }
    if (!handled) {
      return (super.onOptionsItemSelected(item));
    } else {
      return true;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Runs on every pause so refreshPlaylistView can restore the scroll position.
    saveListPosition();

    retaining = false;
  }

  /**
   * Dialog 3 starts a fetch for pendingTrackInfoItem: live streams use the HTML info task, assets
   * use AssetMetadataTask, and other items use FileMetadataTask. Dialog 2 fills the info view from
   * the saved text fields.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    TextView textView = null;
    if (dialogId != 2) {
      if (dialogId == 3) {
        final AudioItem item = pendingTrackInfoItem;
        if (item == null) {
          // With no item the dialog cannot be filled, so its removal is posted to run after
          // preparation returns.
          if (handler != null) {
            handler.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
          }
          return;
        }
        if (item.source.isLiveStream()) {
          // isNewBadHtml is false for the URI whose fetch last failed, so a failing stream is not
          // fetched again; empty metadata is shown at once.
          if (isNewBadHtml(item.uri) == false) {
            showTrackInfo(item, TrackMetadata.empty());
          } else {
            pendingTrackInfoItem = item;

            final MetadataTask.Listener listener =
                new MetadataTask.Listener() {
                  @Override
                  public void onMetadataReady(final TrackMetadata metadata) {
                    showTrackInfo(item, metadata);
                  }

                  @Override
                  public void onMetadataError(final Exception error) {
                    // The failing URI is recorded so the next request for this stream skips the
                    // network.
                    lastBadHtml = item.uri;
                    showTrackInfo(item, TrackMetadata.empty());
                  }
                };

            final HtmlInfoTask task = new HtmlInfoTask(listener);
            pendingTrackTask = task;
            task.execute(new String[] {item.uri});
          }
          return;
        }

        pendingTrackInfoItem = item;
        final MetadataTask.Listener listener =
            new MetadataTask.Listener() {
              @Override
              public void onMetadataReady(final TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }

              @Override
              public void onMetadataError(final Exception error) {
                // A failure passes null, which showTrackInfo handles like empty metadata.
                showTrackInfo(item, null);
              }
            };

        if (item.isAsset()) {
          // Metadata from one of the app's assets (a built-in media item)
          final AssetMetadataTask task = new AssetMetadataTask(listener);
          pendingTrackTask = task;

          try {
            String basePath = item.uri;
            final String assetDir = playlist != null ? playlist.folder : null;
            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
            // leaves the URI unchanged.
            if ((assetDir != null) && ("".equals(assetDir) == false)) {
              basePath = assetDir + "/" + basePath;
            }
            task.execute(new AssetFileDescriptor[] {getAssets().openFd(basePath)});
          } catch (final IOException e) {
            e.printStackTrace();

            pendingTrackTask = null;
            pendingTrackInfoItem = null;

            if (handler != null) {
              handler.post(
                  new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                    }
                  });
            }
          }
          return;
        }

        // Metadata from a URI or URL
        final FileMetadataTask task = new FileMetadataTask(listener);
        pendingTrackTask = task;
        task.execute(new String[] {item.uri});
      }
    } else {
      // Each optional section shows its heading, divider and text only when its text is non-empty;
      // otherwise all three are hidden.
      if (showingTrackInfo && (trackInfoView != null)) {
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(R.string.track_has_no_title);
          }
        }

        View childView = trackInfoView.findViewById(R.id.artist_heading);
        View dividerView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (childView != null) {
            childView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (childView != null) {
            childView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        childView = trackInfoView.findViewById(R.id.album_heading);
        dividerView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (childView != null) {
            childView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (childView != null) {
            childView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        childView = trackInfoView.findViewById(R.id.year_heading);
        dividerView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (childView != null) {
            childView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (childView != null) {
            childView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        childView = trackInfoView.findViewById(R.id.shoutcast_heading);
        dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView =
            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (childView != null) {
            childView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (childView != null) {
            childView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        childView = trackInfoView.findViewById(R.id.description_heading);
        dividerView = trackInfoView.findViewById(R.id.description_line);
        textView =
            (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (childView != null) {
            childView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the description is laid out, restoring the
              // saved offset.
              scrollView.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
            }
          }
        } else {
          if (childView != null) {
            childView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
    if ((shuffleIndicator != null) && (shuffleIndicator.getSubMenu() != null)) {
      final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      final int itemId =
          (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                              : R.id.shuffle_mode_on);
      final MenuItem item2 = shuffleIndicator.getSubMenu().findItem(itemId);
      if (item2 != null) {
        item2.setChecked(true);
      }
    }
    final MenuItem repeatIndicator = menu.findItem(R.id.repeat_mode);
    if ((repeatIndicator != null) && (repeatIndicator.getSubMenu() != null)) {
      final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      int itemId = R.id.repeat_mode_off;
      switch (repeatMode) {
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        default:
          break;
      }
      final MenuItem item2 = repeatIndicator.getSubMenu().findItem(itemId);
      if (item2 != null) {
        item2.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 match those used by applyWithStoragePermission, and pendingRingtoneType holds the
   * track index. A denial sets nothing, and the pending values are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * For expandable playlists only, the manager's saved status decides on return: EXPANDED runs the
   * expansion again and SAVED reloads the file with a 24-hour maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.reset();

      final PlaylistStatus status = Audio565708_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change retain; onPause resets the flag.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys written here must match those read in onCreate. The dialog scroll position is
   * captured only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service once per start, guarded by bindRequested, and registers each of the
   * three local receivers only if it is not already registered, then brings the controls up to
   * date.
   */
  @Override
  protected void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);
    IntentFilter filter;
    if (audioBound == false) {
      if (bindRequested == false) {
        bindRequested = true;
        final Intent intent =
            new Intent(
                "com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
    if (audioReceiver == null) {
      filter = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
      filter.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
      filter.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
      filter.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      filter = new IntentFilter(
          "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlaybackControls();
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
   * task, unbinds, removes the receivers and stops the animations.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio565708_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioBound || bindRequested) {
      // Unbinds even when only the bind was requested, matching the bindService made in onStart or
      // playTrack.
      unbindService(audioConnection);
      audioBound = false;
      bindRequested = false;
    }
    stopTimeBlink();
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

    // Dropping the cached views makes the next refreshPlaybackControls look them up again and
    // rewrite the title from the service.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio565708_activity_title);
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
   * Returns the class names of this activity's parent hierarchy.
   *
   * @return an array of the class names of this activity's parents
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(final int type) {
    int id = 0;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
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
   * A swatch of -1 leaves the controls background alone; the accent color is passed on to recolor
   * the controls.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor,
                                      final int accentColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;

      final LinearLayout buttonsLayout =
          (LinearLayout) findViewById(R.id.music_controls);
      if (buttonsLayout != null) {
        buttonsLayout.setBackgroundColor(this.swatchColor);
      }
    }

    applyThemeColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * With -1 the active color is the toolbar theme's primary color; otherwise the given accent is
   * used. The inactive color is the theme's dimmed version of it, or the same color when the theme
   * attribute does not resolve. Playback buttons and times get the active color, and shuffle and
   * repeat start dimmed until their indicators are updated.
   */
  private void applyThemeColors(final int newAccentColor) {
    if (newAccentColor == -1) {
      final int themeId =
          ThemeUtils
              .getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.activeColor =
            ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
      }
    } else {
      this.activeColor = newAccentColor;
    }

    inactiveColor = activeColor;

    final int themeId =
        ThemeUtils
            .getAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor =
          ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, themeId), activeColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Returns whether the app is allowed to modify system settings (always true before M).
   *
   * @return True when settings may be written. False otherwise
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Returns true if telephony hardware is present (as opposed to a WiFi-only device)
   *
   * @return True if telephony is present. False otherwise
   */
  private boolean hasTelephony() {
    final TelephonyManager tm =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
    // device without a phone.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expanding the refresh item's action view shows progress. Before the menu exists the request is
   * kept in refreshAnimating and started by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshAnimating = false;
    } else {
      // Start once the refresh action becomes available
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshAnimating = false;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream and, for ringtones only, telephony is present; each failed check
   * shows its own toast. When all pass, SetRingtoneService gets the item, the playlist folder and
   * the type.
   */
  private void startSetRingtone(final int index, final int type) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.source.isLiveStream() == false) {
            if ((hasTelephony())
                || (type != RingtoneManager.TYPE_RINGTONE)) {
              Intent intent =
                  new Intent(this, SetRingtoneService.class);
              intent
                  .putExtra(
                      "com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM",
                      item);
              intent.putExtra(
                  "com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra(
                  "com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE",
                  type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string
                      .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                      .show();
            }
          } else {
            final String message =
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG)
                    .show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
      }
    } else {
      final String message =
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True for a non-null URI other than the last failed one; for example, with lastBadHtml "a", "b"
   * gives true and "a" or null give false.
   */
  private boolean isNewBadHtml(final String medialink) {
    return ((medialink != null) && (medialink.equals(lastBadHtml) == false));
  }

  /**
   * Needs the bound cache service and a non-empty file name; the full path comes from the service.
   */
  private boolean isCachedFilePresent(final String fileName) {
    return (cacheService != null)
        && (fileName != null)
        && (fileName.length() > 0)
        && new File(cacheService.getPath(fileName)).exists();
  }

  /**
   * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * With preferences available the default OFF makes the result non-null, so the fallbacks to the
   * playlist and the service apply only when preferences are missing. A stored name that matches
   * no constant makes valueOf throw.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      final String name =
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }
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

  /**
   * Works like getSavedRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      final String name =
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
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

  /**
   * Asks the playlist manager to expand the playlist and starts the refresh animation.
   */
  private void expandPlaylist() {
    // Puts a track-less playlist with the fixed id and the saved modes into the manager's static
    // slot, then sends the resource array ids and file name so the manager fills it and saves
    // afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
    final Intent intent =
        new Intent(
            "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio565708_PlaylistManager.class);
    final Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio565708/playlist_1005944_865048_565708";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = getClass().getName();

    final Playlist listToExpand = expander.build();
    Audio565708_PlaylistManager.setLastPlaylist(listToExpand);

    intent.putExtra(
        "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio565708_track_files);
    intent.putExtra(
        "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio565708_track_titles);
    intent.putExtra(
        "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio565708_track_descriptions);
    intent.putExtra(
        "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio565708_track_types);
    intent.putExtra(
        "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565708_playlist.json");
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Asks the manager to read the saved JSON playlist no older than maxAge; the answer comes back
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(final long maxAge) {
    final Intent intent =
        new Intent(
            "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.action.LOAD",
            null,
            this,
            Audio565708_PlaylistManager.class);
    intent.putExtra(
        "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565708_playlist.json");
    intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Selects the index locally even when it cannot play, then plays it only when the adapter has an
   * item there and the service is bound.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    final AudioItem item = (null == adapter ? null : (AudioItem) adapter.getItem(index));
    if (null == item) {
      return;
    }

    if (audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);

    final Intent intent =
        new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
    intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", index);
    startService(intent);

    // Clearing the cached title view lets the following refresh rewrite the title from the
    // service.
    trackTitleView = null;

    // The play intent also serves to bind when no connection exists; onServiceConnected then
    // refreshes the controls.
    if (audioBound == false) {
      bindRequested = true;
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    } else {
      refreshPlaybackControls();
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track and
   * playback state when both playlists are the same.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Hands a new playlist to the service while keeping its current track and playback state. If
    // the service holds a different playlist, it returns without changing anything. When the
    // service's index no longer points at its current item, the item is searched in the new
    // playlist, first as an item and then by URI. Example: service index 3 but its current item at
    // index 5 in the new list gives index 5.
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }
    final Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.checkState();
      if (servicePlaylist.isEqualTo(playlist) == false) {
        if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
          return;
        }
        int index = servicePlaylist.getCurrentIndex();
        if ((index == -1)
            || (AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)) {
          final AudioItem currentItem = audioService.getCurrentItem();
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
      // The playback state is copied whenever the service had a playlist, even when the index was
      // kept.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * Looks up the seek bar again on each call. When the service is unbound or on another playlist
   * everything resets to "0:00" and "no track"; otherwise the bar is enabled, scaled to the
   * duration and polled while playing.
   */
  private void refreshPlaybackControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService == null)
          || (isPlayingCurrentPlaylist() == false)) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");

        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopTimeBlink();

        // Update the playlist view
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }

      } else {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is rewritten only when the view isn't cached, no status is set or the
          // placeholder is showing, so a title set from a broadcast isn't overwritten.
          if ((trackTitleView == null)
              || (statusText == null)
              || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int position2 = audioService.getPosition();
          if (position2 != -1) {
            seekBar.setProgress(position2);
            setCurrentTime(TimeFormatter.format(position2));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          final int duration2 = audioService.getDuration();
          if (duration2 != -1) {
            setTotalTime(TimeFormatter.format(duration2));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only changes made by the user seek the service, and only while it plays this playlist;
        // the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(
                  final SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                  if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                  }

                  setCurrentTime(TimeFormatter.format(progress));

                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {}

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Creates the adapter the first time and later swaps its playlist, scrolls to the saved list
   * position, then consumes pending auto-play when the service is bound.
   */
  private void refreshPlaylistView() {
    // Make sure the playlist view exists
    if (playlistView == null) {
      return;
    }

    if (null == playlistView.getAdapter()) {
      playlistView.setAdapter(
          new PlaylistAdapter(
              this, this, this, playlist, R.layout.audio_list_row_audio565708));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (null != adapter) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int top = prefs.getInt("listIndex", 0);
      if (null != layoutManager) {
        layoutManager.scrollToPosition(top);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean matchedPlayingPlaylist =
            (playlist.isSamePlaylist(audioService.getPlaylist()));
        // Auto-play starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts active playback. autoPlayTrack is cleared whether or not it played.
        if (audioService.isStopped() || (audioService.isPaused() && !matchedPlayingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean matchedPlayingPlaylist =
            (playlist.isSamePlaylist(audioService.getPlaylist()));
        if (audioService.isStopped() || (audioService.isPaused() && !matchedPlayingPlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Stores the request, then offers the system write-settings screen for this package. Its result
   * comes back to onActivityResult with code 50; cancel or the negative button drops the request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    permissionRequestCode = requestCode;
    pendingRingtoneType = position;

    DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                i.setData(Uri.parse("package:com.soltevo.moha_lasquale"));
                startActivityForResult(i, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        };

    DialogInterface.OnCancelListener onCancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };

    showConfirmDialog(
        getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }

  /**
   * The playlist goes into the manager's static slot before the service starts, because the SAVE
   * action takes the playlist from there.
   */
  private void savePlaylist() {
    // Save the playlist
    final Intent intent =
        new Intent(
            "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.action.SAVE",
            null,
            this,
            Audio565708_PlaylistManager.class);
    intent.putExtra(
        "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565708_playlist.json");
    Audio565708_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stores the first fully visible row, with -1 turned into 0, plus the playlist's playback state
   * and current index; commit writes synchronously.
   */
  private void saveListPosition() {
    // Save the list position
    if (layoutManager != null) {
      int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (-1 == firstItem) {
        firstItem = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItem);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void setCurrentTime(final String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Applies the mode to the service, the local playlist and the indicator, saves it, and toasts
   * only when a message is given.
   */
  private void setRepeatMode(final Playlist.RepeatMode theRepeatMode, final String toastMessage) {
    if (null != audioService) {
      audioService.setRepeatMode(theRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = theRepeatMode;
    }
    updateRepeatIndicator(theRepeatMode);

    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", theRepeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Switching to SHUFFLE shuffles the local playlist. The service's playlist is shuffled as well
   * only when there is no local one or its order differs, so when both are the same instance it is
   * shuffled just once.
   */
  private void setShuffleMode(final Playlist.ShuffleMode theShuffleMode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = theShuffleMode;

      if (theShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = theShuffleMode;

      boolean needsShuffling = false;
      if (theShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null) {
          needsShuffling = true;
        } else {
          needsShuffling = servicePlaylist.hasSameOrder(playlist) == false;
        }
      }
      if (needsShuffling) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(theShuffleMode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", theShuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private void setTotalTime(final String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the saved state still records the
   * latest title.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The same listener handles both buttons; callers tell them apart by the button id.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener positiveOnClickListener,
                                 final DialogInterface.OnCancelListener onCancelListener) {

    final AlertDialog alertDialog =
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveOnClickListener)
            .setNegativeButton(android.R.string.cancel, positiveOnClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
    alertDialog.show();
  }

  /**
   * True whenever the service holds this playlist, whatever the playback state; paused or stopped
   * still count.
   */
  private boolean isPlayingCurrentPlaylist() {

    if (audioService == null) {
      return false;
    }

    if (playlist == null) {
      return false;
    }

    return playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void showToast(final String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /** Ends the pending track info fetch. */
  void setTrackInfoForMetadata() {
    pendingTrackTask = null;
    pendingTrackInfoItem = null;
  }

  /** Shows the track info dialog from its top. */
  void setSize() {
    trackInfoScrollY = 0;
  }

  /** Removes the "getting track info" dialog. */
  void updateTrackInfoViews() {
    removeDialog(3);
  }

  /**
   * Clears the pending fetch at once, then on the handler removes the progress dialog and fills
   * the info fields. Metadata that is present and not identical to TrackMetadata.empty() adds its
   * description to the title and fills the stream status block; otherwise only the title and
   * description are used.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    pendingTrackTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);

              String additionalInfoText;
              if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                final String lineBreak = System.getProperty("line.separator");
                if (metadata.getDescription().length() > 0) {
                  trackInfoTitle =
                      item.title
                          + lineBreak
                          + lineBreak
                          + metadata.getDescription();
                } else {
                  trackInfoTitle = item.title;
                }
                // A non-zero onlineStatus selects the online label, followed by listener counts,
                // peak, maximum and bitrate, one per line.
                final String status =
                    (metadata.onlineStatus != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                        + lineBreak
                        + getString(
                        R.string.metadata_current_listeners,
                        metadata.currentListeners,
                        metadata.uniqueListeners)
                        + lineBreak
                        + getString(
                        R.string.metadata_peak_listeners, metadata.peakListeners)
                        + lineBreak
                        + getString(
                        R.string.metadata_max_listeners, metadata.maxListeners)
                        + lineBreak
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                additionalInfoText = status;
              } else {
                trackInfoTitle = item.title;
                additionalInfoText = "";
              }
              trackInfoShoutcast = additionalInfoText;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              isNewBadHtml(item.uri);
            }
          });
    }
  }

  /** Starts blinking the current time text, used while playback is paused. */
  private void startTimeBlink() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  /** Stops blinking the current time text and leaves it visible. */
  private void stopTimeBlink() {
    if ((blinkHelper != null) && (currentTimeView != null)) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The pause button shows only while playing and while the service is on this playlist; in every
   * other case the play button shows.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean isCurrentPlaylist =
        (playing && isPlayingCurrentPlaylist());
    // Show either the play or the pause button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isCurrentPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * ONE_TRACK gets its own icon. ALL_TRACKS and ONE_TRACK are tinted with the active color, and
   * OFF uses the plain icon with the dimmed color.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode theRepeatMode) {
    ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
    int color;
    if (iv != null) {
      switch (theRepeatMode) {
        case ALL_TRACKS:
          iv.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.getAttrColor(
                          this, R.attr.colorPrimary));
          color = activeColor;
          break;
        case ONE_TRACK:
          iv.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case OFF:
          iv.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        default:
          iv.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other mode
   * reset the icon and dim it.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode theShuffleMode) {
    ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
    int color;
    if (iv != null) {
      switch (theShuffleMode) {
        case SHUFFLE:
          color = activeColor;
          break;
        case SEQUENTIAL:
          iv.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        default:
          iv.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
}
