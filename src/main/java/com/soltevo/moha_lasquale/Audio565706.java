/*
 * Shows an audio playlist in a RecyclerView with a control bar, and drives playback through a
 * bound AudioService using service intents and direct calls. The playlist is either built here
 * from resource arrays or loaded, expanded and saved by Audio565706_PlaylistManager, which reports
 * back through local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver updates the seek
 * bar, the title and the buttons from player broadcasts. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both the activity's playlist and the service's playlist.
 * Long-pressing a track opens a context menu that can set ringtones after permission steps, share
 * the track, manage cached downloads or show a track info dialog. onStart binds the service and
 * registers the receivers, and onStop undoes both.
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

/**
 * Acts as the click listener for its own control buttons, and as the row-click and context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio565706 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled;
  /**
   * Set once in the static block; isParentReachable asks it whether the parent screen can be
   * reached.
   */
  private static AndromoActivity.ActivityHelper navigationHelper;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
   * "StatusText" and compared with the no_track string to decide whether the title may be replaced
   * or cleared.
   */
  private String statusText;
  /**
   * Filled in by playbackConnection.onServiceConnected and cleared in onDestroy; every use is
   * null-checked because broadcasts and clicks can arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Set by cacheConnection. While it is null, the download, queue and delete actions fall back to
   * starting AudioCacheService with an explicit intent.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
   * posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2 and
   * saved across recreation; an empty or null value hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched, set before dialog 3 is shown and cleared once the fetch
   * ends or is cancelled. A non-null value is saved as "GettingTrackInfo" so the fetch can restart
   * after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata AsyncTask; cancelled from the progress dialog's cancel listener and in
   * onDestroy.
   */
  MetadataTask pendingTask;
  /**
   * URI of the last live stream whose HTML fetch returned null; isNewHtml uses it to skip fetching
   * that stream again. It is volatile because the task callback that writes it may run off the
   * main thread.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true and no AutoPlayTrack is waiting, track 0 is played once the playlist and the service
   * are both available; it is cleared after that attempt.
   */
  private boolean autoPlayPending;
  /**
   * Set when the activity hands over a non-configuration instance, and cleared again at the next
   * onPause.
   */
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh spinner was requested before the refresh menu item existed.
   * onCreateOptionsMenu starts the spinner once the item is created, and the flag is saved as
   * "StartProgressWhenActionReady".
   */
  private boolean refreshSpinnerActive;
  /**
   * Keeps the refresh item in the options menu; it is set only for expandable playlists.
   */
  private boolean hasRefreshAction;
  /**
   * True while the track info dialog is on screen; both the OK button and cancelling reset it, so
   * a dismissed dialog is not restored.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheBinding cacheServiceHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Stays -1 until onCreate asks AppTitles for a default index; it is later passed to
   * AppTitles.getTitle for the fallback share text.
   */
  int themeColor = -1;
  /**
   * The pendingRingtoneType and pendingItemIndex pair holds the context-menu choice across
   * permission prompts; -1 means no request is in progress, and each outcome resets both to -1.
   */
  private int pendingRingtoneType = -1;
  private int pendingItemIndex = -1;
  /**
   * Read from PodcastPreferences at each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * A single Toast is reused, so a new mode message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Both colors are replaced by applyThemeColors from onCreate and onToolbarSwatchReady;
   * inactiveColor starts as a copy of activeColor and is dimmed when the toolbar theme attribute
   * resolves.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
   * true from bindService until onStop, which unbinds when either flag is set, so no second bind
   * is made while one is pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionVisible = true;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so its posts run on the UI thread; metadata callbacks use it to
   * touch dialogs.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played at
   * most once and then reset.
   */
  private int autoPlayTrack = -1;
  /**
   * Each tick flips the current-time text between VISIBLE (0) and INVISIBLE (4). If blinkVisible
   * is true the view is shown and the flag turns false, so the next tick hides it. stopBlinking
   * ends the cycle with the view visible.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        TextView textView;
        int visibility;
        if (blinkVisible) {
          textView = currentTimeView;
          visibility = 0;
        } else {
          textView = currentTimeView;
          visibility = 4;
        }
        textView.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second and reschedules itself only while isPlaying() is true, so the
   * polling stops on pause or stop. A position of -1 is passed to the seek bar as is, with "0:00"
   * as the time text.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (Audio565706.this.audioService != null) {
        if (Audio565706.this.seekBar != null) {
          int position = Audio565706.this.audioService.getPosition();
          if (position != -1) {
            Audio565706.this.seekBar.setProgress(position);
            Audio565706.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio565706.this.seekBar.setProgress(position);
            Audio565706.this.setCurrentTimeText("0:00");
          }
          if (Audio565706.this.audioService.isPlaying()) {
            Audio565706.this.seekBar.postDelayed(Audio565706.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Reads "REPEAT_MODE" from getPrefs with OFF as the default, so the value is non-null whenever
   * prefs exist. The playlist's, then the service's mode are used only when getPrefs returns null.
   * A stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = this.getPrefs();
    Playlist.RepeatMode repeatMode;
    if(preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    else {
      repeatMode = null;
    }

    if(repeatMode == null) {
      if(this.playlist != null) {
        return this.playlist.repeatMode;
      }

      if(this.audioService != null) {
        return this.audioService.getRepeatMode();
      }

      repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  @Override protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio565706_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Class names of the parent screens, taken from a string array resource.
   */
  @Override public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }
  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A swatch of -1 leaves the control bar background unchanged. darkSwatch goes to
   * applyThemeColors, which also treats -1 as "use the toolbar theme's primary color".
   */
  @Override protected void onToolbarSwatchReady(int swatch, int darkSwatch) {
    if(swatch != -1) {
      this.toolbarColor = swatch;
      LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyThemeColors(darkSwatch);
  }

  /**
   * Builds the share text as title plus bracketed details, joined by ", ". For example, title
   * "Song", artist "A", no album and year "1999" gives "Song (A, 1999)"; a remote item then gets "
   * " and its URI appended. Without a title only the URI is used, and the result is wrapped in the
   * listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The details bracket is added only when at least one of artist, album or year is
        // non-empty; each present part is separated by ", ".
        if(hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if(hasArtist) {
            details = details + artist;
            if(hasAlbum) {
              details = details + ", " + album;
            }
            if(hasYear) {
              details = details + ", " + year;
            }
          }
          else if(!hasAlbum) {
            if(hasYear) {
              details = details + year;
            }
          }
          else {
            details = details + album;
            if(hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // For remote items the URI follows the title after a space; when the title is empty no
        // space is added.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else {
        String uri = item.uri;
        if(uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return this.getString(R.string.listening_to, text);
  }

  /**
   * Second permission step after WRITE_SETTINGS: storage write access. The choice is stored in the
   * pending fields first so that the permission callbacks can finish the job. When access is
   * already granted, the work is done at once and the pending fields are cleared.
   */
  private void checkPermissionAndSetRingtone(int ringtoneType, int itemIndex) {
    this.pendingRingtoneType = ringtoneType;
    this.pendingItemIndex = itemIndex;
    // A non-zero result from checkSelfPermission means the permission is not granted
    // (PERMISSION_GRANTED is 0).
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When Android suggests explaining the request, a confirm dialog is shown first; OK asks for
      // the permission, while Cancel or dismissing drops the pending request.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case -2: {
                Audio565706.this.pendingRingtoneType = -1;
                Audio565706.this.pendingItemIndex = -1;
                return;
              }
              case -1: {
                // The request code is the pending menu type (1 to 3), which
                // onRequestPermissionsResult maps back to the ringtone type.
                ActivityCompat.requestPermissions(Audio565706.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio565706.this.pendingRingtoneType);
                return;
              }
              default: {
                Audio565706.this.pendingRingtoneType = -1;
                Audio565706.this.pendingItemIndex = -1;
                return;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            Audio565706.this.pendingRingtoneType = -1;
            Audio565706.this.pendingItemIndex = -1;
          }
        });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
      return;
    }

    // Maps menu group to the type that setAsRingtoneOrSound and getTypeLabel expect: 1 to 1
    // (ringtone), 2 to 2 (notification sound), and 3 to 4 (alarm sound).
    switch(ringtoneType) {
      case 1: {
        this.setAsRingtoneOrSound(itemIndex, 1);
        break;
      }
      case 2: {
        this.setAsRingtoneOrSound(itemIndex, 2);
        break;
      }
      case 3: {
        this.setAsRingtoneOrSound(itemIndex, 4);
        break;
      }
      default: {
        break;
      }
    }

    this.pendingRingtoneType = -1;
    this.pendingItemIndex = -1;
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes each control-bar button; views without a matching id are ignored.
   */
  @Override public void onClick(View view) {
    if(view == null) {
      return;
    }

    int viewId = view.getId();
    if(viewId == R.id.play) {
      if(this.audioService != null) {
        // Hands the activity's playlist to the service, then sends the play action with the
        // playlist's current index, or 0 without a playlist.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        int trackIndex = 0;
        if(this.playlist != null) {
          trackIndex = this.playlist.getCurrentIndex();
        }

        intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
        this.startService(intent);
        String eventName = Audio565706.getEventName();
        String activityTitle = this.getActivityTitleForAnalytics();
      }

      return;
    }

    if(viewId == R.id.pause) {
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return;
    }

    if(viewId == R.id.stop) {
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return;
    }

    // When the service holds this playlist, the previous action goes to the service. Otherwise
    // only the local cursor moves back and the rows are redrawn, and no audio starts.
    if(viewId == R.id.prev) {
      if(this.isPlaylistPlaying()) {
        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }

      if(this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // Same split as prev: the service advances when it holds this playlist; otherwise the local
    // cursor advances with reason MANUAL.
    if(viewId == R.id.next) {
      if(this.isPlaylistPlaying()) {
        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }

      if(this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
    if(viewId == R.id.indicator_shuffle) {
      if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      } else {
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }

      return;
    }

    if(viewId == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step saved by
      // setRepeatMode with a toast.
      Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
      switch(currentRepeatMode) {
        case OFF: {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * The item id is the track position, because onCreateContextMenu adds every item with itemId set
   * to the position; the group id picks the action. Groups 1 to 4 and 6 come from
   * onCreateContextMenu, and groups 11 to 19 are also handled here. Unknown groups and id -1 go to
   * the superclass.
   */
  @Override public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    if(position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();
    if(groupId != 6) {
      groupSwitch:
      switch(groupId) {
        case 1: {
          // Setting a sound takes two permission steps: first WRITE_SETTINGS (through
          // requestWriteSettingsPermission and onActivityResult), then storage in
          // checkPermissionAndSetRingtone. The disabled-flag case falls out of the switch and
          // still returns true.
          if(this.ringtoneMenuEnabled) {
            if(this.canWriteSettings()) {
              this.checkPermissionAndSetRingtone(1, position);
              return true;
            }
            this.requestWriteSettingsPermission(1, position);
            return true;
          }
          break;
        }
        case 2: {
          if(this.notificationMenuEnabled) {
            if(this.canWriteSettings()) {
              this.checkPermissionAndSetRingtone(2, position);
              return true;
            }
            this.requestWriteSettingsPermission(2, position);
            return true;
          }
          break;
        }
        case 3: {
          if(this.alarmMenuEnabled) {
            if(this.canWriteSettings()) {
              this.checkPermissionAndSetRingtone(3, position);
              return true;
            }
            this.requestWriteSettingsPermission(3, position);
            return true;
          }
          break;
        }
        // Shares one track's now-playing text as plain text; when the built text is empty, a
        // listening_to line with the app title is used instead.
        case 4: {
          if(this.shareMenuEnabled) {
            Intent intent = null;
            if(this.playlist != null) {
              AudioItem audioItem = this.playlist.getItem(position);
              if(audioItem != null) {
                String text = this.buildNowPlayingText(audioItem);
                String shareText = text.length() == 0
                  ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeColor)) : text;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(intent != null) {
              this.startActivity(intent);
              return true;
            }
          }
          break;
        }
        default: {
          switch(groupId) {
            // Download then play: builds a PendingIntent that will start AudioService on this
            // track, carrying the playlist id, the manager action prefix, an optional title and a
            // second PendingIntent that reloads the saved playlist. A bound cache service receives
            // it directly; otherwise a DOWNLOAD intent with AUTOPLAY set to true carries it.
            case 11: {
              if(this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.soltevo.moha_lasquale.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null) {
                    playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX", Audio565706_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.soltevo.moha_lasquale.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio565706_PlaylistManager.createLoadIntent(this, "Audio565706_playlist.json");
                  // Each PendingIntent gets a fresh request code from IdGenerator, so intents for
                  // different tracks do not collapse into one.
                  playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(pendingIntent != null) {
                    if(this.cacheService != null) {
                      this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                      break;
                    }

                    Intent downloadIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                    break;
                  }

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
              }
              break groupSwitch;
            }
            // Queues a download without playing. Like case 11, it applies only to downloadable
            // items that are not live streams.
            case 12: {
              if(this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                  if(this.cacheService != null) {
                    this.cacheService.cacheMap(audioItem.uri);
                    return true;
                  }

                  Intent intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
                  this.startService(intent);
                  return true;
                }
              }
              break groupSwitch;
            }
            // Cancelling needs the bound cache service; without it, the item is left alone.
            case 13: {
              if(this.playlist != null && this.cacheService != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if(audioItem != null) {
                  this.cacheService.cancelDownload(audioItem.uri);
                  return true;
                }
              }
              break groupSwitch;
            }
            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14:
            case 15: {
              this.playTrack(position);
              break;
            }
            // Pause (16) and stop (17) act only when the service holds this playlist and the
            // chosen position is its current track; otherwise nothing is sent.
            case 16: {
              if(this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
              }
              break groupSwitch;
            }
            case 17: {
              if(this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
              }
              break groupSwitch;
            }
            // Resets progress to 0. For the current track in the service's playlist, the player
            // also seeks to 0 and the cached progress is reset. For other tracks only the cached
            // progress is reset, and that needs the cache service. Rows are redrawn when anything
            // changed.
            case 18: {
              if(this.audioService != null && this.playlist != null) {
                boolean changed = false;
                if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(position), 0);
                  }
                  changed = true;
                }
                else if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUri(position), 0);
                  changed = true;
                }

                if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                    adapter.notifyDataSetChanged();
                    return true;
                  }
                }
              }
              break groupSwitch;
            }
            // Deletes the cached download, directly through the cache service or else with a
            // DELETE intent.
            case 19: {
              if(this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if(audioItem != null) {
                  if(this.cacheService != null) {
                    this.cacheService.deleteDownload(audioItem.uri);
                    return true;
                  }

                  Intent intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
                  this.startService(intent);
                  return true;
                }
              }
              break groupSwitch;
            }
            default: {
              return super.onContextItemSelected(menuItem);
            }
          }

          String eventName = Audio565706.getEventName();
          String activityTitle = this.getActivityTitleForAnalytics();
          return true;
        }
      }
    }
    else if(this.playlist != null) {
      AudioItem audioItem = this.playlist.getItem(position);
      if(audioItem != null) {
        boolean isURLStream = audioItem.source.isLiveStream();
        this.pendingTrackItem = audioItem;
        this.showDialog(3);
      }
    }

    return true;
  }

  /**
   * Sets up views and listeners, restores dialog and refresh state, and then starts getting a
   * playlist. Binding and receiver registration are left to onStart.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio565706_activity_title);

    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, which leaves the inflated layout's own root id in place.
      stub.setInflatedId(-1);
      if(stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)this.findViewById(R.id.prev);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.next);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(button != null) {
      button.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Only the first creation picks a default; a themeColor already set is kept.
    if(this.themeColor == -1) {
      this.themeColor = AppTitles.getDefaultTitleIndex(this);
    }

    boolean restoringTrackInfo;
    if(savedInstanceState != null) {
      // restoringTrackInfo becomes true when the info dialog was open or a fetch was pending. In
      // that case the playlist load below passes a max age of 0 instead of 86400000 ms (24 hours).
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      // The refresh and expandable flags are restored here, so the loading branch below recomputes
      // them only on a fresh start.
      this.refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.hasRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = this.getIntent();
    if(intent != null) {
      // The "fromNotification" extra is read but has no effect here.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    // Unless the manager is already loading it, an expandable list is loaded through
    // Audio565706_PlaylistManager and arrives in PlaylistManagerReceiver. A fixed list is built
    // from the resource arrays right here.
    if(!Audio565706_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio565706_track_types, R.array.Audio565706_track_files);
      if(this.playlistExpandable) {
        this.hasRefreshAction = true;
        this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Fixed playlists use the same playlist id as expandPlaylist, so the service can recognise
        // them as the same list through isSamePlaylist.
        builder.playlistId = "Audio565706/playlist_1005944_865048_565706";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio565706_track_files,
          R.array.Audio565706_track_titles, R.array.Audio565706_track_descriptions, R.array.Audio565706_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = this.getShuffleMode();
        resourceBuilder.repeatMode = this.getRepeatMode();
        resourceBuilder.ownerClassName = this.getClass().getName();
        this.playlist = resourceBuilder.build();
        this.refreshPlaylistAdapter();
      }
    }
    else {
      // While the manager is already loading, the result will come through
      // PlaylistManagerReceiver, so only the flags are set and the spinner is started if expansion
      // is under way.
      if(savedInstanceState == null) {
        this.hasRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio565706_track_types, R.array.Audio565706_track_files);
      }

      if(Audio565706_PlaylistManager.isExpanding(this)) {
        this.startRefreshSpinner();
      }
    }

    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
    // screen.
    this.setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the toolbar theme's primary color until a palette swatch
    // arrives.
    this.applyThemeColors(-1);
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and for type 1 (ringtone) a telephony radio. Each failure shows its own toast. On
   * success, SetRingtoneService receives the item, the playlist folder and the type, and reports
   * through the RINGTONE_SET or ERROR broadcasts.
   */
  private void setAsRingtoneOrSound(int itemIndex, int type) {
    if("mounted".equals(Environment.getExternalStorageState())) {
      if(this.playlist != null) {
        AudioItem item = null;
        if(this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        }

        if(item != null) {
          if(item.source.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }

          if(!this.hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else; every shown
   * caller passes one of these.
   */
  private String getTypeLabel(int type) {
    int titleResId;
    switch(type) {
      case 1: {
        titleResId = R.string.ringtone;
        break;
      }
      case 2: {
        titleResId = R.string.notification_sound;
        break;
      }
      case 4: {
        titleResId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return this.getString(titleResId);
  }

  private static String getEventName() {
    // Returns "audio_event".
    String className = "Audio".toLowerCase();
    return className + "_event";
  }

  /**
   * Cancels any running metadata fetch and drops the references before the activity goes away.
   */
  @Override protected void onDestroy() {
    if(this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in trackInfoView
   * for onPrepareDialog to fill. Id 3 is the indeterminate "getting track info" dialog; cancelling
   * it stops the fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
   */
  @Override protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
              Audio565706.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
              Audio565706.this.showingTrackInfo = false;
            }
          }).create();
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            if(Audio565706.this.pendingTask != null) {
              Audio565706.this.pendingTask.cancel(true);
              Audio565706.this.pendingTask = null;
              Audio565706.this.pendingTrackItem = null;
              Audio565706.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * Builds the options menu from the current flags: share is shown as an always-visible action (2
   * is SHOW_AS_ACTION_ALWAYS) or removed, and refresh is kept only when hasRefreshAction is set.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if(this.shareActionVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if(shareMenuItem != null) {
        shareMenuItem.setShowAsAction(2);
        if(shareMenuItem != null) {
          shareMenuItem.setShowAsAction(2);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if(this.hasRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is started now that the refresh item is known.
      if(this.refreshSpinnerActive) {
        this.startRefreshSpinner();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Saves the scroll position and playback state before asking the manager to rebuild the
        // playlist.
        this.savePlaybackState();
        this.expandPlaylist();
        String eventName = Audio565706.getEventName();
        String activityTitle = this.getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // The repeat items count as handled only when a playlist exists; otherwise the superclass
      // gets them.
      case R.id.repeat_mode_all: {
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      // Prefers the service's now-playing text unless it equals the no_track string, and appends
      // the URI for a remote current item. Without a loaded track, it uses the playlist's current
      // item, and when nothing is selected it falls back to a listening_to line with the app
      // title.
      case R.id.share: {
        String text = "";
        if(this.audioService != null && this.audioService.hasTrack()) {
          String title = this.audioService.getNowPlayingText();
          if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, title);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.isRemote()) {
            if(text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        }
        else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }

        String shareText = text.length() == 0
          ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeColor)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(intent);
        handled = true;
        break;
      }
      // The shuffle items change the mode and still report unhandled, so the superclass also
      // receives them.
      case R.id.shuffle_mode_off: {
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop: {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }

    if(!handled) {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the new playlist. It then scrolls to
   * the "listIndex" saved by savePlaybackState and resolves any pending auto-play, which needs
   * both a playlist and a bound service.
   */
  private void refreshPlaylistAdapter() {
    if(this.recyclerView == null) {
      return;
    }

    if(this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio565706));
    }
    else {
      PlaylistAdapter audioListAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if(audioListAdapter != null) {
        audioListAdapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences preferences = this.getPreferences(0);
    if(preferences != null) {
      int playlistPosition = preferences.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(playlistPosition);
      }
    }

    if(this.playlist != null && this.audioService != null) {
      // An AutoPlayTrack from the launching intent is used once and then reset to -1. It plays
      // when the service is stopped, or paused on a different playlist; && binds tighter than ||.
      if(this.autoPlayTrack >= 0) {
        boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
          this.playTrack(this.autoPlayTrack);
        }

        this.autoPlayTrack = -1;
      }
      else {
        // Without an AutoPlayTrack or a pending auto-play, the method ends here and leaves
        // autoPlayPending untouched.
        if(!this.autoPlayPending) {
          return;
        }

        boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
          // Auto-play starts from track 0, under the same condition as the AutoPlayTrack case.
          this.playTrack(0);
        }
      }

      this.autoPlayPending = false;
    }
  }

  @Override protected void onPause() {
    super.onPause();
    this.savePlaybackState();
    this.retainedInstance = false;
  }

  /**
   * True whenever the service holds a playlist with the same identity as this one, whatever the
   * playback state.
   */
  private boolean isPlaylistPlaying() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // From API 23, writing system settings needs a separate user grant; older versions have it
    // from the manifest.
    if(Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE (0) means
    // none.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Ends the pending track info fetch.
   */
  static void clearTrackInfo(Audio565706 activity) {
    activity.pendingTask = null;
    activity.pendingTrackItem = null;
  }

  /**
   * Shows the track info dialog from its top.
   */
  static void updateTrackInfoViews(Audio565706 activity) {
    activity.trackInfoScrollY = 0;
  }

  /**
   * Removes the "getting track info" dialog.
   */
  static void resetTrackInfoState(Audio565706 activity) {
    activity.removeDialog(3);
  }

  /**
   * Can be called from a task callback, so the pending fields are cleared right away and all
   * dialog work is posted to the main handler. Dialog 3 is removed, the info strings are filled,
   * and dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if(this.mainHandler != null) {
      this.mainHandler.post(new Runnable() {
        @Override public final void run() {
          Audio565706.this.removeDialog(3);
          String shoutcast;
          // With metadata, the title becomes the track title, a blank line and the description,
          // and the stream block lists status, current and unique listeners, peak, maximum and
          // bitrate, one per line. Without it only the track title is set.
          if(metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, title "Live" with description "News" gives "Live", two line separators,
            // then "News"; an empty description leaves just the title.
            Audio565706.this.trackInfoTitle = metadata.getDescription().length() > 0 ? track.title + lineSeparator + lineSeparator + metadata.getDescription() : track.title;
            shoutcast = Audio565706.this.getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + lineSeparator
              + Audio565706.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
              + lineSeparator
              + Audio565706.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
              + lineSeparator
              + Audio565706.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
              + lineSeparator
              + Audio565706.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
          }
          else {
            Audio565706.this.trackInfoTitle = track.title;
            shoutcast = "";
          }

          Audio565706.this.trackInfoShoutcast = shoutcast;
          Audio565706.this.trackInfoArtist = "";
          Audio565706.this.trackInfoAlbum = "";
          Audio565706.this.trackInfoYear = "";
          Audio565706.this.trackInfoDescription = track.description;
          Audio565706.this.trackInfoScrollY = 0;
          Audio565706.this.showingTrackInfo = true;
          Audio565706.this.showDialog(2);
          Audio565706.this.isNewHtml(track.uri);
        }
      });
    }
  }

  /**
   * The same listener handles OK and Cancel, and tells them apart by which: -1 is BUTTON_POSITIVE
   * and -2 is BUTTON_NEGATIVE.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositiveButtonClick,
          DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onPositiveButtonClick)
            .setNegativeButton(android.R.string.cancel, onPositiveButtonClick)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  /**
   * Expands the refresh item's action view when the item exists. Otherwise the request is
   * remembered in refreshSpinnerActive for onCreateOptionsMenu to finish.
   */
  private void startRefreshSpinner() {
    boolean pending;
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else {
      pending = true;
    }

    this.refreshSpinnerActive = pending;
  }

  private void stopRefreshSpinner() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.refreshSpinnerActive = false;
  }

  /**
   * Looks up the seek bar again if onStop cleared it, then zeroes the bar and the elapsed time.
   */
  private void resetProgress() {
    if(this.seekBar == null) {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }

    if(this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTimeText("0:00");
  }

  /**
   * Redraws the control bar from the service. The seek bar is looked up on every call because
   * onStop nulls it. With no service, or a service holding another playlist, everything is reset
   * to "no track" and disabled. Otherwise the bar takes the duration and position, polling starts
   * while playing, and user drags seek the player.
   */
  private void refreshPlayerUi() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService == null || !this.isPlaylistPlaying()) {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service text replaces the title only when no title is shown yet or it reads
          // no_track, so broadcast or error text is not overwritten.
          if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          int currentPosition = this.audioService.getPosition();
          String formattedPosition;
          if(currentPosition != -1) {
            this.seekBar.setProgress(currentPosition);
            formattedPosition = TimeFormatter.format(currentPosition);
          }
          else {
            this.seekBar.setProgress(0);
            formattedPosition = "0:00";
          }

          this.setCurrentTimeText(formattedPosition);

          String formattedTime;
          int duration = this.audioService.getDuration();
          if(duration != -1) {
            formattedTime = TimeFormatter.format(duration);
          }
          else {
            formattedTime = "0:00";
          }

          this.setTotalTimeText(formattedTime);
          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        }
        else {
          this.seekBar.setProgress(0);
        }

        // Only drags by the user seek, and only while the service holds this playlist; the time
        // label follows the thumb in any case.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser && Audio565706.this.audioService != null) {
              if(Audio565706.this.isPlaylistPlaying()) {
                Audio565706.this.audioService.seekTo(progress);
              }
              Audio565706.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          @Override public final void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * Asks the manager service to write the playlist to "Audio565706_playlist.json".
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.action.SAVE", null, this,
            Audio565706_PlaylistManager.class);
    saveIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565706_playlist.json");
    // setLoadedPlaylist comes before startService, so the playlist is already in place when the
    // SAVE action is delivered.
    Audio565706_PlaylistManager.setLoadedPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  private void startBlinking() {
    if(this.blinkController != null) {
      this.blinkController.start();
    }
  }

  /**
   * False without a cache service or with a null or empty name; otherwise checks the cache path on
   * disk.
   */
  private boolean cachedFileExists(String filename) {
    return this.cacheService != null && filename != null && filename.length() > 0
      && new File(this.cacheService.getPath(filename)).exists();
  }

  // Hands the loaded playlist to the service, carrying over the current track when the service plays the same list.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        // When the service's list differs in content from the activity's current one, the new list
        // must share its id, or nothing is handed over. The current index is then taken from the
        // service's list if it still points at the service's current item. Otherwise it is
        // searched in the new list, first by item and then by URI.
        Playlist.checkState();
        if(!servicePlaylist.isEqualTo(this.playlist)) {
          if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int currentIndex = servicePlaylist.getCurrentIndex();
          if(currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
            AudioItem serviceCurrentItem = this.audioService.getCurrentItem();
            if(serviceCurrentItem != null) {
              currentIndex = newPlaylist.indexOf(serviceCurrentItem);
              if(currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }

          // An index that is invalid in the new list, such as -1 from a failed search, leaves the
          // new list's own current index as it is.
          if(newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The playback state is copied so the new list reports what the player is actually doing.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  @Override protected boolean isParentReachable() {
    return Audio565706.navigationHelper.canReachParent(this, "material");
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
   * opens.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
      if(shuffleSubmenu != null) {
        MenuItem activeShuffleItem = null;
        Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
        if(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          activeShuffleItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
        }
        else {
          activeShuffleItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
        }

        if(activeShuffleItem != null) {
          activeShuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu repeatSubmenu = repeatItem.getSubMenu();
      if(repeatSubmenu != null) {
        MenuItem activeRepeatItem = null;
        Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
        switch(currentRepeatMode) {
          case ALL_TRACKS: {
            activeRepeatItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
            break;
          }
          case ONE_TRACK: {
            activeRepeatItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
            break;
          }
          default: {
            activeRepeatItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
            break;
          }
        }

        if(activeRepeatItem != null) {
          activeRepeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the menu types from checkPermissionAndSetRingtone, and 3 maps to type
   * 4 (alarm). A denied or empty result does nothing, and the pending fields are cleared in every
   * case.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1: {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtoneOrSound(this.pendingItemIndex, 1);
        }
        break;
      }
      case 2: {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtoneOrSound(this.pendingItemIndex, 2);
        }
        break;
      }
      case 3: {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtoneOrSound(this.pendingItemIndex, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    this.pendingRingtoneType = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Dialog 2: each section's heading, divider and text are hidden when its string is empty and
   * shown otherwise. The description scroll offset is restored after layout. Dialog 3: starts the
   * fetch for pendingTrackItem, or removes itself when there is none.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleText != null) {
          // An empty title is shown as the track_has_no_title text.
          titleText.setText(this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 ?
            this.getString(R.string.track_has_no_title) :
            this.trackInfoTitle);
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if(artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        else {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if(artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if(albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if(albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        else {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if(albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if(albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if(yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if(yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        else {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if(yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if(yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if(shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        else {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if(shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if(descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        else {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if(descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // Posted so the scroll happens after the dialog has laid out its text.
              scrollView.post(new Runnable() {
                @Override public final void run() {
                  scrollView.scrollTo(0, Audio565706.this.trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
    else if(id == 3) {
      final AudioItem itemToUse = this.pendingTrackItem;
      if(itemToUse != null) {
        // A live stream gets an HtmlInfoTask unless its URI failed last time. A null result
        // records the URI in lastBadHtml and shows empty metadata, so later requests for that
        // stream skip the fetch.
        if(itemToUse.source.isLiveStream()) {
          if(this.isNewHtml(itemToUse.uri)) {
            this.pendingTrackItem = itemToUse;
            MetadataTask.Listener htmlListener = new MetadataTask.Listener() {
              @Override public final void onMetadataReady(TrackMetadata metadata) {
                TrackMetadata infoToUse = metadata;
                if(metadata == null) {
                  infoToUse = TrackMetadata.empty();
                  Audio565706.this.lastBadHtml = itemToUse.uri;
                }

                Audio565706.this.showTrackInfo(itemToUse, infoToUse);
              }
            };
            HtmlInfoTask htmlTask = new HtmlInfoTask(htmlListener);
            this.pendingTask = htmlTask;
            htmlTask.execute(new String[] {itemToUse.uri});
            return;
          }

          // The stream failed before, so the dialog opens at once with empty metadata.
          this.showTrackInfo(itemToUse, TrackMetadata.empty());
          return;
        }

        this.pendingTrackItem = itemToUse;
        MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
          @Override public final void onMetadataReady(TrackMetadata metadata) {
            Audio565706.this.showTrackInfo(itemToUse, metadata);
          }
        };
        // Assets are opened through AssetManager.openFd under the playlist folder. For example,
        // folder "music" and URI "a.mp3" open "music/a.mp3", while an empty or null folder opens
        // "a.mp3".
        if(itemToUse.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
          this.pendingTask = assetTask;
          try {
            String uri = itemToUse.uri;
            String assetFolder = this.playlist != null ? this.playlist.folder : null;
            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
            return;
          }
          catch(IOException e) {
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackItem = null;
            if(this.mainHandler != null) {
              this.mainHandler.post(new Runnable() {
                @Override public final void run() {
                  Audio565706.this.showTrackInfo(itemToUse, TrackMetadata.empty());
                }
              });
            }

            return;
          }
        }

        // Any other item is read as a file by its URI.
        FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
        this.pendingTask = fileTask;
        fileTask.execute(new String[] {itemToUse.uri});
        return;
      }

      // No item is waiting, so the progress dialog is removed instead of hanging.
      if(this.mainHandler != null) {
        this.mainHandler.post(new Runnable() {
          @Override public final void run() {
            Audio565706.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Returning to an expandable playlist: a status of EXPANDED triggers a fresh expansion, and
   * SAVED reloads the file with an 86400000 ms (24 hours) max age; other statuses do nothing.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio565706_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if(status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override protected void onResume() {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the dialog only while it is on screen; otherwise the
   * TrackInfoScrollY key is not written, and onCreate reads it back as 0.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerActive);
    outState.putBoolean("NeedRefreshAction", this.hasRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds to AudioService once with its START action and player type 0. Each local receiver is
   * registered only if it is not already registered, and the bar is then redrawn, which shows "no
   * track" until the bind completes.
   */
  @Override protected void onStart() {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent startIntent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
      this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if(this.audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if(this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }

    this.refreshPlayerUi();
  }

  @Override protected void onStop() {
    super.onStop();
    // An expandable playlist is written out here unless the manager is already saving it.
    if(this.playlistExpandable && !Audio565706_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinds when a bind was either requested or completed, then clears both flags so onStart
    // binds again.
    if(this.serviceBound || this.bindRequested) {
      this.unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    this.stopBlinking();

    if(this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Cached views are dropped so the next setTrackTitle and refreshPlayerUi look them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshSpinner();
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * Pause is shown only when the service is playing and holds this playlist; otherwise play is
   * shown.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause;
    if(isPlaying && this.isPlaylistPlaying()) {
      showPause = true;
    }
    else {
      showPause = false;
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        this.playButton.setVisibility(View.GONE);
      }
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }

      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Negative positions are ignored; any other row click plays that track.
   */
  @Override public final void onItemClick(int position) {
    if(position < 0) {
      return;
    }

    this.playTrack(position);
    String eventName = Audio565706.getEventName();
    String activityTitle = this.getActivityTitleForAnalytics();
  }

  /**
   * Items use the track position as itemId and the group as the action: 6 track info (only when
   * the item exists), 1 ringtone (only with telephony), 2 notification, 3 alarm and 4 share.
   */
  @Override public final void onCreateContextMenu(ContextMenu menu, int position) {
    if(this.playlist == null || !this.playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = this.playlist.getItem(position);
    if(item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if(this.ringtoneMenuEnabled && this.hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if(this.notificationMenuEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if(this.alarmMenuEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if(this.shareMenuEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Shared by getRepeatMode, getShuffleMode and the two mode setters, under one file name in
   * private mode (0).
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", 0);
  }
  /**
   * Mirrors getRepeatMode for "PLAYLIST_MODE" with SEQUENTIAL as the default; the fallbacks apply
   * only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences preferences = this.getPrefs();
    if(preferences != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if(playlistMode == null) {
      if(this.playlist != null) {
        playlistMode = this.playlist.shuffleMode;
      }
      else if(this.audioService != null) {
        playlistMode = this.audioService.getShuffleMode();
      }
      else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  /**
   * Asks the manager to load the saved playlist file; a result comes back as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadPlaylistIntent = new Intent("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.action.LOAD", null, this,
            Audio565706_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565706_playlist.json");
    loadPlaylistIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(loadPlaylistIntent);
  }

  /**
   * Records the choice and asks the user to grant WRITE_SETTINGS. OK opens the system screen for
   * this package with request code 50, and onActivityResult resumes from there; Cancel or
   * dismissing clears the pending fields.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
    this.pendingRingtoneType = ringtoneType;
    this.pendingItemIndex = itemIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case -2: {
            Audio565706.this.pendingRingtoneType = -1;
            Audio565706.this.pendingItemIndex = -1;
            return;
          }
          case -1: {
            Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            grantPermissionIntent.setData(Uri.parse("package:com.soltevo.moha_lasquale"));
            Audio565706.this.startActivityForResult(grantPermissionIntent, 50);
            return;
          }
          default: {
            Audio565706.this.pendingRingtoneType = -1;
            Audio565706.this.pendingItemIndex = -1;
            return;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override public final void onCancel(DialogInterface dialog) {
        Audio565706.this.pendingRingtoneType = -1;
        Audio565706.this.pendingItemIndex = -1;
      }
    });
  }
  /**
   * False for a null URL or the URL that last failed; true for any other.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }
  /**
   * After the write-settings screen, the storage step runs only if the grant was given and a
   * pending choice exists; otherwise the pending choice is dropped.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
          this.checkPermissionAndSetRingtone(this.pendingRingtoneType, this.pendingItemIndex);
        }
      }
      else {
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if(message == null || message.length() <= 0) {
      return;
    }

    if(this.toast == null) {
      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if(this.toast != null) {
      this.toast.setText(message);
      this.toast.show();
    }
  }

  /**
   * Uses the given color as the active color, or the toolbar theme's primary color when it is -1.
   * The inactive color is the active one dimmed for the theme. Playback buttons and times get the
   * active color, and the shuffle and repeat indicators the inactive one.
   */
  private void applyThemeColors(int color) {
    if(color == -1) {
      int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if(themeRes != 0) {
        this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeRes));
      }
    }
    else {
      this.activeColor = color;
    }

    this.inactiveColor = this.activeColor;
    int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if(themeRes != 0) {
      this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, themeRes), this.activeColor);
    }

    ImageView play = (ImageView)this.findViewById(R.id.play);
    if(play != null) {
      play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)this.findViewById(R.id.pause);
    if(pause != null) {
      pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
    if(trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }

    TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
    if(timeCurrent != null) {
      timeCurrent.setTextColor(this.activeColor);
    }

    ImageView prev = (ImageView)this.findViewById(R.id.prev);
    if(prev != null) {
      prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView)this.findViewById(R.id.next);
    if(next != null) {
      next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(shuffle != null) {
      shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeat != null) {
      repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
    if(timeTotal != null) {
      timeTotal.setTextColor(this.activeColor);
    }
  }
  private void setCurrentTimeText(String timeText) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }
  }

  /**
   * statusText is stored even when the view is absent, so it is saved and can be reapplied later.
   */
  private void setTrackTitle(String title) {
      statusText = title;
        if(trackTitleView == null) {
          trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
          trackTitleView.setText(title);
        }
  }

  /**
   * Moves the playlist cursor, then plays only when the adapter has an item at that index and the
   * service is known. If the service is not bound yet, it is bound with the same play intent and
   * the bar is redrawn when the bind completes.
   */
  private void playTrack(int index) {
      if(this.playlist != null) {
        this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
      if(selectedItem != null && this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);

        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", index);
        this.startService(playIntent);
        // Forces setTrackTitle to look up the title view again.
        this.trackTitleView = null;
        if(!this.serviceBound) {
          this.bindRequested = true;
          this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
          return;
        }

        this.refreshPlayerUi();
      }
  }

  /**
   * Parks a playlist built with the shared id, source, modes and owner through
   * setLoadedPlaylist. The manager is then asked to expand it from the resource arrays and save
   * it, and the result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent expandPlaylistIntent = new Intent("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio565706_PlaylistManager.class);
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    playlistBuilder.playlistId = "Audio565706/playlist_1005944_865048_565706";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = this.getShuffleMode();
    playlistBuilder.repeatMode = this.getRepeatMode();
    playlistBuilder.ownerClassName = this.getClass().getName();
    Audio565706_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
    expandPlaylistIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565706_track_files);
    expandPlaylistIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565706_track_titles);
    expandPlaylistIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565706_track_descriptions);
    expandPlaylistIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565706_track_types);
    expandPlaylistIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565706_playlist.json");
    expandPlaylistIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandPlaylistIntent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    this.startRefreshSpinner();
  }

  /**
   * Sets the mode on the activity's playlist and reshuffles it for SHUFFLE. The service's playlist
   * is reshuffled only when its order differs from the activity's, or when there is no activity
   * playlist. The mode is then saved with a synchronous commit, and the optional toast is shown.
   */
  private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
      if(this.playlist != null) {
        this.playlist.shuffleMode = playlistMode;
        if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
          this.playlist.shuffle();
        }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
        servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
        servicePlaylist.shuffleMode = playlistMode;
        if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
          if(this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
            servicePlaylist.shuffle();
          }
        }
      }

      this.updateShuffleIndicator(playlistMode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putString("PLAYLIST_MODE", playlistMode.name());
          editor.commit();
        }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
        this.showToast(toastMessage);
      }
  }

  /**
   * SHUFFLE tints the icon with the active color and SEQUENTIAL with the inactive one.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null) {
      int indicatorColor = this.inactiveColor;
      switch(shuffleMode) {
      case SEQUENTIAL: {
        shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        break;
      }
      case SHUFFLE: {
        indicatorColor = this.activeColor;
        break;
      }
      default: {
        shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
        }
      }
    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void stopBlinking() {
    if(this.blinkController != null) {
      if(this.currentTimeView != null) {
        this.blinkController.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void setTotalTimeText(String timeText) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(timeText);
    }
  }

  /**
   * Applies the mode to the service and the playlist, redraws the indicator, stores "REPEAT_MODE"
   * and shows the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if(this.audioService != null) {
        this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
        this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putString("REPEAT_MODE", mode.name());
          editor.commit();
        }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
        this.showToast(toastMessage);
      }
  }

  /**
   * OFF uses the repeat icon in the inactive color; ONE_TRACK uses the repeat-one icon and
   * ALL_TRACKS the repeat icon, both ending with the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null) {
      int indicatorColor = this.inactiveColor;
      switch(mode) {
      case OFF: {
        repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        break;
        }
      case ONE_TRACK: {
        repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicatorColor = this.activeColor;
        break;
        }
      case ALL_TRACKS: {
        repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        indicatorColor = this.activeColor;
        break;
        }
      default: {
        repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
        }
      }
    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Saves the first fully visible row, with -1 stored as 0 when none is fully visible, plus the
   * playlist's playback state name and current index, to the activity's private preferences.
   */
  private void savePlaybackState() {
    if(this.layoutManager != null) {
      int firstCompleteIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstCompleteIndex == -1) {
        firstCompleteIndex = 0;
      }

      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putInt("listIndex", firstCompleteIndex);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast while the service holds a different playlist, so another screen's
   * playback does not change this bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!Audio565706.this.isPlaylistPlaying()) {
        return;
      }

      if("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
        intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name.
        switch(AudioService.PlaybackState.valueOf(state)) {
          case Preparing: {
            if(Audio565706.this.audioService != null) {
              Audio565706.this.setTrackTitle(Audio565706.this.audioService.getNowPlayingText());
            }
            Audio565706.this.updatePlayPauseButtons(true);
            Audio565706.this.stopBlinking();
            if(Audio565706.this.seekBar != null) {
              Audio565706.this.seekBar.setProgress(0);
            }
            Audio565706.this.setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            // Stopped resets progress and buttons, and clears the title unless it already reads
            // no_track.
            Audio565706.this.resetProgress();
            Audio565706.this.updatePlayPauseButtons(false);
            Audio565706.this.stopBlinking();
            if(Audio565706.this.statusText != null
                && !Audio565706.this.statusText.equals(Audio565706.this.getString(R.string.no_track))) {
              Audio565706.this.setTrackTitle("");
            }
            break;
          }
          case Playing: {
            Audio565706.this.refreshPlayerUi();
            Audio565706.this.updatePlayPauseButtons(true);
            Audio565706.this.stopBlinking();
            break;
          }
          case Paused: {
            Audio565706.this.updatePlayPauseButtons(false);
            // Paused shows play and blinks the elapsed time.
            Audio565706.this.startBlinking();
            break;
          }
          default: {
            break;
          }
        }

        // After any state change the rows are redrawn so the playing marker follows.
        RecyclerView.Adapter adapter = Audio565706.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action)) {
        if(Audio565706.this.seekBar != null) {
          int seekPosition = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);
          Audio565706.this.seekBar.setProgress(seekPosition);
          Audio565706.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        return;
      }

      // An empty text shows no_track. When the player is stopped and the title is something other
      // than no_track, the new text is replaced by an empty string.
      if("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");
        if(text != null && text.length() != 0) {
          if(Audio565706.this.audioService != null && Audio565706.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && Audio565706.this.statusText != null
              && !Audio565706.this.statusText.equals(Audio565706.this.getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = Audio565706.this.getString(R.string.no_track);
        }

        Audio565706.this.setTrackTitle(text);
        return;
      }

      // Only ERROR is acted on here: its message, when present, replaces the title.
      if(!"com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action)
          && "com.soltevo.moha_lasquale.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          Audio565706.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Turns the manager's broadcasts into a new activity playlist, or starts an expansion when
   * nothing could be loaded.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean attachToService = true;
      if("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // attachToService is decided against the old playlist before it is replaced: false when
        // there is no service, or when the service holds a list with another identity.
        if(Audio565706.this.audioService == null
            || Audio565706.this.audioService.getPlaylist() != null && !Audio565706.this.audioService.getPlaylist().isSamePlaylist(Audio565706.this.playlist)) {
          attachToService = false;
        }

        Playlist.RepeatMode repeatMode = Audio565706.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio565706.this.getShuffleMode();
        // The loaded list takes the stored repeat and shuffle modes, is synced with the service,
        // shown, and saved back through savePlaylist.
        Playlist loadedPlaylist = Audio565706_PlaylistManager.getLoadedPlaylist();
        if(loadedPlaylist != null) {
          Audio565706.this.playlist = loadedPlaylist;
          Audio565706.this.playlist.repeatMode = repeatMode;
          Audio565706.this.playlist.shuffleMode = shuffleMode;
          Audio565706.this.syncServicePlaylist(Audio565706.this.playlist);
          Audio565706.this.refreshPlaylistAdapter();
          Audio565706.this.updateShuffleIndicator(Audio565706.this.getShuffleMode());
          Audio565706.this.updateRepeatIndicator(Audio565706.this.getRepeatMode());
          Audio565706.this.savePlaylist();
          if(attachToService) {
            Audio565706.this.audioService.setPlaylist(Audio565706.this.playlist);
            Audio565706.this.audioService.startIndex = 0;
          }

          Audio565706.this.refreshPlayerUi();
          // A paused player on this playlist resumes the blinking elapsed time.
          if(Audio565706.this.audioService != null && Audio565706.this.isPlaylistPlaying()
              && Audio565706.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Audio565706.this.startBlinking();
          }
        }
        return;
      }

      if("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio565706.this.expandPlaylist();
        return;
      }

      // Same as LOADED, but without saving, since expandPlaylist already set SAVE_AFTER_EXPANDING;
      // the refresh spinner stops even when no playlist came back.
      if("com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(Audio565706.this.audioService == null
            || Audio565706.this.audioService.getPlaylist() != null && !Audio565706.this.audioService.getPlaylist().isSamePlaylist(Audio565706.this.playlist)) {
          attachToService = false;
        }

        Playlist.RepeatMode repeatMode = Audio565706.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio565706.this.getShuffleMode();
        Playlist expandedPlaylist = Audio565706_PlaylistManager.getLoadedPlaylist();
        if(expandedPlaylist != null) {
          Audio565706.this.playlist = expandedPlaylist;
          Audio565706.this.playlist.repeatMode = repeatMode;
          Audio565706.this.playlist.shuffleMode = shuffleMode;
          Audio565706.this.syncServicePlaylist(Audio565706.this.playlist);
          Audio565706.this.refreshPlaylistAdapter();
          Audio565706.this.updateShuffleIndicator(Audio565706.this.getShuffleMode());
          Audio565706.this.updateRepeatIndicator(Audio565706.this.getRepeatMode());
          if(attachToService) {
            Audio565706.this.audioService.setPlaylist(Audio565706.this.playlist);
            Audio565706.this.audioService.startIndex = 0;
          }
        }

        Audio565706.this.stopRefreshSpinner();
        return;
      }

      if(!"com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.soltevo.moha_lasquale.Audio565706.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect, stopping the spinner; a missing status is ignored,
        // and an unknown status name makes valueOf throw.
        String playlistStatus = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");
        if(playlistStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch(status) {
          case ERROR_SAVING:
          case ERROR_LOADING: {
            break;
          }
          case ERROR_EXPANDING: {
            Audio565706.this.stopRefreshSpinner();
            return;
          }
          default: {
            return;
          }
          }
        }
      }
    }
  }

  /**
   * On connect, the activity adopts the service's playlist when it has the same identity and is
   * not empty, so both share one object. A service with no playlist or an empty one receives the
   * activity's playlist instead. Pending auto-play then runs, and the indicators are redrawn.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName componentName, IBinder service) {
      // The binder is a ServiceBinder whose service holds the AudioService.
      Audio565706.this.audioService = (AudioService)((ServiceBinder)service).service.get();
      Audio565706.this.serviceBound = true;
      Audio565706.this.refreshPlayerUi();
      // Blinking resumes for a paused player on this playlist.
      if(Audio565706.this.audioService != null && Audio565706.this.isPlaylistPlaying()
          && Audio565706.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        Audio565706.this.startBlinking();
      }

      if(Audio565706.this.playlist != null && Audio565706.this.audioService != null) {
        Playlist servicePlaylist = Audio565706.this.audioService.getPlaylist();
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          if(Audio565706.this.playlist.isSamePlaylist(servicePlaylist)) {
            Audio565706.this.playlist = servicePlaylist;
            Audio565706.this.audioService.startIndex = 0;
            Audio565706.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio565706.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          Audio565706.this.audioService.setPlaylist(Audio565706.this.playlist);
          Audio565706.this.audioService.startIndex = 0;
          Audio565706.this.audioService.setAutoPlay(false);
        }

        // An explicit AutoPlayTrack wins over the general pending flag; both are cleared after
        // use.
        if(Audio565706.this.autoPlayTrack >= 0) {
          Audio565706.this.playTrack(Audio565706.this.autoPlayTrack);
          Audio565706.this.autoPlayTrack = -1;
          Audio565706.this.autoPlayPending = false;
        }
        else if(Audio565706.this.autoPlayPending) {
          Audio565706.this.playTrack(0);
          Audio565706.this.autoPlayPending = false;
        }
      }

      Audio565706.this.updateShuffleIndicator(Audio565706.this.getShuffleMode());
      Audio565706.this.updateRepeatIndicator(Audio565706.this.getRepeatMode());
    }

    @Override public final void onServiceDisconnected(ComponentName componentName) {
      Audio565706.this.serviceBound = false;
    }

  };
  /**
   * On connect, keeps the cache service, sets its current file and preloads this screen's cache
   * file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName componentName, IBinder service) {
      Audio565706.this.cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
      Audio565706.this.cacheBound = true;
      Audio565706.this.cacheService.setCurrentFile("audio_cache.dat");
      Audio565706.this.cacheService.preload("Audio565706_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName componentName) {
      Audio565706.this.cacheBound = false;
      Audio565706.this.cacheServiceHandle = null;
    }

  };

  static {
    // Runs once when the class loads.
    Audio565706.enabled = true;
    Audio565706.navigationHelper = new AndromoActivity.ActivityHelper();
  }

  // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
  final class CacheSyncTask extends AsyncTask {

    /**
     * The activity whose playlist, services and list view the task reads and updates.
     */
    Audio565706 activity;

    @Override protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if(currentPlaylist != null && this.activity.cacheService != null) {
        // onWifi decides whether downloaded files count; the isConnected flag decides whether
        // QUEUED items get their download started.
        boolean onWifi = NetworkChecker.isWifi();
        boolean metered = NetworkChecker.isConnected();
        if(this.activity.audioService != null) {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // With a different playlist in the service, samePlaylist is false and currentItem is
          // AudioItem.empty(), so the play-state block at the end of the loop does not run.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop checks isCancelled before each item, so cancelling in onStop stops it between
          // items.
          for(int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if(audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if(this.activity.cacheService.hasEntry(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // A downloaded item stays marked only while on Wi-Fi with its cached file on disk;
                // otherwise markDownloaded(uri, false) is applied.
                if(cacheItem.downloaded) {
                  if(!(onWifi && this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.cacheService.markDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if(onWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                    this.activity.cacheService.markDownloaded(uri, true);
                  }
                  else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // While connected, a QUEUED item that is downloadable and not a live stream has
                // its download started here.
                if(metered && state == CacheItem.CacheState.QUEUED) {
                  if(audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                    this.activity.cacheService.cacheMap(audioItem.uri);
                  }
                }
                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's mark follows the player: STREAMING or PLAYING while playing,
              // PAUSED when paused, and no change otherwise.
              if(samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    service = this.activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    service = this.activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if(!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  service = this.activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else {
          // Without a bound player only the downloaded flags and states are brought in line;
          // play-state marks are not touched.
          int count = this.activity.playlist.size();
          changed = false;
          for(int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if(audioItem != null) {
              String uri = audioItem.uri;
              if(this.activity.cacheService.hasEntry(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if(cacheItem.downloaded) {
                  if(onWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.cacheService.markDownloaded(uri, false);
                }
                else {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if(onWifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                    this.activity.cacheService.markDownloaded(uri, true);
                  }
                  else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if(this.activity.playlist != null) {
        AudioCacheService service = this.activity.cacheService;
      }

      // Reports whether any cache entry changed, so onPostExecute can skip a needless redraw.
      return new Boolean(changed);
    }

    @Override protected final void onCancelled() {
    }

    /**
     * Redraws the list only when the task finished uncancelled, something changed and the list
     * still exists.
     */
    @Override protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
