/*
 * Shows one playlist of tracks and controls their playback through a bound AudioService. The seek
 * bar, time labels, title and play/pause buttons follow the service's state. The playlist is
 * either built at once from resource arrays or, when it can be expanded, obtained from
 * Audio565692_PlaylistManager via LOAD, EXPAND and SAVE intents. The manager's local broadcasts
 * return through PlaylistManagerReceiver, which swaps the new list into the playlist field, the
 * adapter and the service. AudioServiceReceiver keeps the controls in step with playback
 * broadcasts, but only while the service plays this activity's playlist. Context-menu entries set
 * a track as a sound once permissions allow, share it, show its metadata in a dialog, or drive the
 * cache service.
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

/*
 * This class provides a general-purpose framework for presenting a list of audio tracks,
 * playing them, and downloading tracks from the network.
 */

public class Audio565692 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/*
	 * =========================================================================================
	 * global constants
	 * =========================================================================================
	 */
	// parameters for loading and saving the playlist contents
	static final long PLAYLIST_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

	// context menu groups
	private final static int AUDIO_CONTEXT_MENU_CHANGE_SET_RINGTONE = 1;
	/**
	 * These group ids go to menu.add in onCreateContextMenu with the row position as the item id,
	 * so onContextItemSelected switches on getGroupId and reads the position back from getItemId.
	 */
	private final static int AUDIO_CONTEXT_MENU_CHANGE_SET_NOTIFICATION = 2;
	private final static int AUDIO_CONTEXT_MENU_CHANGE_SET_ALARM = 3;
	private final static int AUDIO_CONTEXT_MENU_CHANGE_SHARE = 4;
	private final static int AUDIO_CONTEXT_MENU_INFO = 6;

	// request codes for permission requests
	private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
	/**
	 * The three storage codes are both the type argument of setSoundWithPermission and the
	 * requestCode given to requestPermissions, so onRequestPermissionsResult can tell which sound
	 * type was asked for: 1 ringtone, 2 notification, 3 alarm.
	 */
	private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
	private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings; its answer
	 * comes through onActivityResult, not onRequestPermissionsResult.
	 */
	private final static int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

	// dialog ids
	private static final int IDM_TRACK_INFO = 2;
	/**
	 * Ids for the showDialog flow: the progress dialog is shown first, its onPrepareDialog starts
	 * the metadata fetch, and the fetch's callback removes it and shows IDM_TRACK_INFO.
	 */
	private static final int IDM_GETTING_TRACK_INFO = 3;

	private static boolean sEnabled = true;

	/**
	 * Helper for checking whether the parent activity is reachable
	 */
	private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

	/*
	 * =========================================================================================
	 * private member variables
	 * =========================================================================================
	 */

	/**
	 * Background color of the audio controls panel received from the toolbar
	 */
	private int controlsBackgroundColor;

	/**
	 * Current now-playing text
	 */
	private String statusText;

	/**
	 * Filled from the binder in audioServiceConnection and cleared in onDestroy; the connection is
	 * asynchronous after bindService, so most callers test it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;

	/**
	 * The pointer to the bound cache service
	 */
	private AudioCacheService cacheService;

	/**
	 * This is the set sound receiver.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * This is the playlist manager service receiver.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Broadcast receiver manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current sync task
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * View holding the track info dialog
	 */
	private View trackInfoView;

	/**
	 * Current scroll value in track info dialog
	 */
	int trackInfoScrollY;

	/**
	 * Vars to hold data we put into the track info dialog
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it stays set while a fetch runs, and onSaveInstanceState
	 * stores it so onPrepareDialog can start the fetch again after the activity is recreated.
	 */
	AudioItem trackInfoItem;

	/**
	 * Task for getting track info
	 */
	MetadataTask infoTask;

	/**
	 * Last bad HTML from web for track info
	 */
	volatile String lastBadHtml;

	/**
	 * Control variable: true if the items in the playlist can be retrieved dynamically.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Control variable: true if the first track should be started once the service is bound
	 */
	private boolean autoPlayFirstTrack;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Assigned in onCreate; updateAdapter creates its adapter once a playlist exists, and several
	 * callbacks redraw rows through it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Reference to the refresh menu item
	 */
	private MenuItem refreshItem;

	/**
	 * Control variable: True when the refresh item should be set to animate after the onCreateOptionsMenu
	 * (either at startup or on a screen rotation)
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * Control variable: True if the refresh item should be shown
	 */
	private boolean needRefreshAction;

	/**
	 * Dialog show boolean
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own list; onServiceConnected may replace it with the service's object, and
	 * the playlist manager broadcasts replace it with a loaded or expanded list, so it can be the
	 * very object the service holds.
	 */
	private Playlist playlist;

	private CacheBinding cacheObserver;

	/**
	 * Sound controls and display
	 */
	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView timeTotalView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 means not chosen yet; onCreate fills it from AppTitles, and the share actions fall back
	 * to that title when they have no track text.
	 */
	int titleIndex = -1;

	/**
	 * Remember which sound type and row a permission or write-settings request was for, since the
	 * answer arrives later in onRequestPermissionsResult or onActivityResult; -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	private PlayerType podcastMode = PlayerType.STREAM;

	/**
	 * Created by the first showToast call and reused afterwards by changing its text.
	 */
	private Toast toast = null;

	/**
	 * Icon colors cached or received from the toolbar
	 */
	private int buttonColor = 0xdfffffff;
	/**
	 * Both start as white with alpha 0xdf, about 87 percent opaque; applyButtonColor replaces
	 * them, and indicatorColor becomes a dimmed form of buttonColor when a toolbar theme exists.
	 */
	private int indicatorColor = 0xdfffffff;

	private boolean audioServiceBound = false;
	/**
	 * bindingAudioService marks a bindService call in flight; onStart binds only when neither flag
	 * is set, and onStop unbinds when either is set.
	 */
	private boolean bindingAudioService = false;

	/**
	 * Feature switches: onCreateContextMenu adds an entry, and onContextItemSelected acts on it,
	 * only while its flag is true.
	 */
	private boolean allowSetRingtone = true;
	private boolean allowSetNotification = true;
	private boolean allowSetAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/**
	 * Toggled on each blink tick; a tick shows the time view when it is true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;

	/**
	 * Bound to the looper of the thread that builds the activity, the main thread, so runnables
	 * posted from metadata callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track requested by the launching intent, started once the playlist and service are ready
	 */
	private int autoPlayTrack = -1;

	/*
	 * =========================================================================================
	 * private member classes
	 * =========================================================================================
	 */

	/**
	 * Connection to the audio playback service
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service reference; the checks below allow for get() yielding
			// null.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			audioServiceBound = true;
			// Refresh the controls now that the service state can be read; before the connection
			// updatePlayerControls shows the no-track state.
			updatePlayerControls();
			// A service paused on our playlist resumes the blinking time display that onStop
			// stopped.
			if (audioService != null && isCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				// set the current playlist to the service playlist or initialize the service
				// playlist with the current playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty list, ours is replaced by it only when
				// isSamePlaylist matches, and a different list is left playing untouched; a
				// missing or empty service list receives ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Our list goes to the service at position 0 with auto-play off;
					// playback starts only through playTrack.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over autoPlayFirstTrack, and both
				// are cleared once used so a later reconnect after onStart rebinds does not start
				// playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					// start at the first track if no track was selected
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
			// Runs even without a playlist so the shuffle and repeat icons match the stored
			// preferences.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			// Sets the cache service's current file name and preloads the cache file named for
			// this screen straight after the connection.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio565692_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The observer is dropped with the connection; cacheService itself keeps its last
			// reference.
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Blinks the current time while playback is paused
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible; BlinkController runs
			// it, and stopBlinking restores visibility afterwards.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time once per second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position; the label then reads 0:00
					// while the bar receives -1, which ProgressBar clamps to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reschedules itself only while the service plays, so pausing or stopping ends
					// the loop until updatePlayerControls posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/*
	 * =========================================================================================
	 * private methods
	 * =========================================================================================
	 */

	/**
	 * Assemble the share string for an item
	 */
	private String buildShareText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;

			// Worked example: title Song, artist A, no album, year 2001 gives Song (A, 2001); with
			// only an album X it gives Song (X); with none of the three it stays Song.
			if (title != null && title.length() > 0) {
				// these are the items that might go into the bracketed string.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveOne = false;
				boolean haveTwo = false;
				if (artist != null && artist.length() > 0) {
					haveOne = true;
				}
				if (album != null && album.length() > 0) {
					haveTwo = true;
				}
				boolean haveThree = false;
				if (year != null && year.length() > 0) {
					haveThree = true;
				}

				// if any is set, add brackets and the other info
				if (haveOne || haveTwo || haveThree) {
					String details = title + " (";
					if (haveOne) {
						details += artist;
						if (haveTwo) {
							details += ", " + album;
						}
						if (haveThree) {
							details += ", " + year;
						}
					} else if (haveTwo) {
						details += album;
						if (haveThree) {
							details += ", " + year;
						}
					} else if (haveThree) {
						details += year;
					}
					title = details + ")";
				}

				// title is non-empty here, so a remote item always gets a space before its URI,
				// e.g. Song (A) followed by the stream URI.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					nowPlaying = title + item.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				// Without a title the URI stands alone, and an item with neither leaves nowPlaying
				// empty.
				String location = item.uri;
				if (location != null && location.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		// The assembled text is passed into the listening_to format string; a null item passes an
		// empty argument.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Set the item as ringtone, notification or alarm sound, asking for the storage permission
	 * first if needed.
	 */
	private void setSoundWithPermission(int type, int itemIndex) {
		// The pending fields are set first because the dialog, permission and write-settings
		// callbacks run later and read them back.
		pendingRequestType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When Android suggests a rationale, the explanation dialog comes first and only
				// its OK button issues the request, with the pending type as request code; cancel
				// and back clear the pending values.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio565692.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;
								}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			// Ask directly; onRequestPermissionsResult continues with pendingItemIndex and clears
			// both pending values.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		// permission granted
		switch (type) {
		// With the permission held, the request code maps to a RingtoneManager type: 1 ringtone, 2
		// notification, 3 alarm; any other value does nothing, and the pending values are cleared
		// afterwards.
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {
			setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}

		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION: {
			setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}

		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_ALARM: {
			setSound(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		default:
			break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Ask the playlist manager to load the saved playlist if it is younger than the given age.
	 */
	private void loadPlaylist(long maxAge) {
		// The manager service is started with the LOAD action and the JSON file name; its outcome
		// returns as one of the manager broadcasts PlaylistManagerReceiver registers for in
		// onStart.
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.action.LOAD", null,
				this, Audio565692_PlaylistManager.class);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565692_playlist.json");
		// maxAge is in milliseconds; PLAYLIST_MAX_AGE_MILLISECS is 60 * 60 * 24 * 1000 =
		// 86,400,000, one day, and onCreate passes 0 while track info is being restored.
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fill the track info fields from the stream metadata of an item.
	 */
	private void fillStreamInfo(AudioItem item, TrackMetadata result) {
		String infoText;
		// The result is compared by identity with what TrackMetadata.empty() returns, so only
		// that exact object selects the plain-title branch.
		if (result != null && result != TrackMetadata.empty()) {
			// With a non-empty description the title becomes the item title, two line separators
			// and the description, e.g. Radio, a blank line, then the description text.
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getDescription().length() > 0
					? item.title + separator + separator + result.getDescription()
					: item.title;
			// A nonzero onlineStatus shows as online; the listener and bitrate lines follow, one
			// per line.
			infoText = getString(result.onlineStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, result.currentListeners,
							result.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			// Null, or the exact empty instance, gives the plain item title and an empty stream
			// section, which onPrepareDialog hides.
			trackInfoTitle = item.title;
			infoText = "";
		}
		// Streams carry no tags here, so artist, album and year are cleared to hide their
		// sections, and the description comes from the playlist item.
		trackInfoShoutcast = infoText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * End the pending track info fetch.
	 */
	static void resetTrackInfo(Audio565692 activity) {
		// Clearing both ends the fetch state, so onSaveInstanceState no longer saves an item to
		// fetch again.
		activity.infoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * Show the track info dialog from its top.
	 */
	static void updateTrackInfoViews(Audio565692 activity) {
		// Only the offset is reset; onPrepareDialog scrolls the description to trackInfoScrollY,
		// so 0 shows the top.
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Remove the "getting track info" dialog.
	 */
	static void hideTrackInfoLoading(Audio565692 activity) {
		activity.removeDialog(IDM_GETTING_TRACK_INFO);
	}

	/**
	 * Replace the progress dialog with the track info dialog for a stream.
	 */
	void showStreamInfo(final AudioItem item, final TrackMetadata result) {
		// The fields are cleared at once, while the dialog swap is posted to handler so it runs on
		// the UI thread whatever thread calls this.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the dialog instead of dismissing it, so the next
					// showDialog with this id builds a fresh one through onCreateDialog.
					removeDialog(IDM_GETTING_TRACK_INFO);
					fillStreamInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(IDM_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Update the shuffle indicator in the playing mode panel.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode state) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int color;
			// SEQUENTIAL draws the shuffle icon in the dimmed indicator color and SHUFFLE tints
			// the current drawable with the full button color, so brightness alone marks the mode.
			switch (state) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;

			case SHUFFLE:
				color = buttonColor;
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the shuffle state to the indicated value, and update the indicator in the playing mode
	 * panel. If a toast string is passed in, display that string using a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode state, String toastString) {
		// Shuffling our list first lets the check below skip the service list when it already has
		// our order, such as when both fields hold the same object, so it is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = state;
			if (state == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist list;
		if (audioService != null) {
			list = audioService.getPlaylist();
		} else {
			list = null;
		}
		// The service list gets the same mode, and is reshuffled only when its order differs from
		// ours.
		if (list != null) {
			list.shuffleMode = state;
			if (state == Playlist.ShuffleMode.SHUFFLE) {
				boolean onDifferentList = true;
				if (playlist != null) {
					onDifferentList = !list.hasSameOrder(playlist);
				}
				if (onDifferentList) {
					list.shuffle();
				}
			}
		}

		// update the icon
		updateShuffleIndicator(state);

		// save the state
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back with
				// valueOf; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", state.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Update the repeat indicator in the playing mode panel.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode state) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			// OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the button
			// color, ALL_TRACKS the plain icon in the button color.
			switch (state) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;

			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = buttonColor;
				break;

			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = buttonColor;
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode to the indicated value, and update the indicator in the playing mode
	 * panel. If a toast string is passed in, display that string using a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode state, String toastString) {
		// The service gets the mode through setRepeatMode, the local list through its field and
		// the preference under REPEAT_MODE, so all three agree after a restart.
		if (audioService != null) {
			audioService.setRepeatMode(state);
		}

		if (playlist != null) {
			playlist.repeatMode = state;
		}

		// update the icon
		updateRepeatIndicator(state);

		// save the state
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", state.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves OK and Cancel, so callers switch on the button value; back or an
		// outside touch goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Show the pause button instead of the play button while our playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while the service plays our playlist; when another list plays, the play
		// button stays visible so tapping it switches the service to ours.
		boolean showPause = isPlaying && isCurrentPlaylist();

		// Both buttons are looked up lazily and cached; onStop leaves these two references in
		// place, unlike the title view and seek bar.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True if the cache service has a local file with this name.
	 */
	private boolean hasLocalFile(String fileName) {
		// A missing cache service or an empty or null name counts as no file; otherwise the cache
		// service turns the name into a path that is tested on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	private boolean differsFromLastBadHtml(String s) {
		// True for a non-null URI other than the one recorded after the last failed status-page
		// fetch; onPrepareDialog uses it to skip streams that just failed.
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Ask the user to allow writing system settings; the result arrives in onActivityResult.
	 */
	private void requestWriteSettings(int type, int itemIndex) {
		// The write-settings grant is a system settings screen rather than a runtime permission;
		// OK opens it for this package, and onActivityResult resumes with the pending type and
		// row.
		pendingRequestType = type;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the grant screen for this app directly instead
							// of a list of apps.
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Synchronize the current track and player state of a new playlist with the service playlist,
	 * then hand the new playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Runs before a new list goes to the service, so playback keeps its current item and
		// state.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				// When the service list is not the activity's current one, the new list takes the
				// service's position only if isSamePlaylist matches; otherwise the method returns
				// and the service keeps its own list.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is used only if its item is the service's current
					// item; otherwise the current item is searched in the new list, first with
					// indexOf and then by URI.
					int ix = oldPlaylist.getCurrentIndex();
					if (ix == -1 || !AudioItem.isSame(oldPlaylist.getItem(ix), audioService.getCurrentItem())) {
						AudioItem ci = audioService.getCurrentItem();
						if (ci != null) {
							ix = newPlaylist.indexOf(ci);
							if (ix == -1) {
								ix = newPlaylist.indexOfUri(ci.uri);
							}
						} else {
							ix = -1;
						}
					}
					// select the item if it was found
					if (newPlaylist.isValidIndex(ix)) {
						// isValidIndex rejects -1, so a track not found leaves the new list's own
						// current index in place.
						newPlaylist.setCurrentIndex(ix);
					}
				}
				// synchronize the new list's player status with the current one
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The new list has taken over the service's playback state so its rows match; a
			// service with no list simply receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Make the audio control icons and texts the right color
	 */
	private void applyButtonColor(int color) {
		// -1 means no color came from the toolbar: the primary color of the toolbar theme is used,
		// and without a theme buttonColor keeps its previous value.
		if (color == -1) {
			int toolbarThemeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeID != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeID));
				this.buttonColor = color;
			}
		} else {
			this.buttonColor = color;
		}
		// The indicator starts as the button color and is dimmed through the toolbar theme when
		// one exists, so shuffle and repeat look fainter than the transport buttons until set.
		this.indicatorColor = this.buttonColor;
		int toolbarThemeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeID != 0) {
			this.indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, toolbarThemeID),
					this.buttonColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.buttonColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.buttonColor, PorterDuff.Mode.SRC_IN);
		}
		// change text colors
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.buttonColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.buttonColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.buttonColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.buttonColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.buttonColor);
		}
	}

	/**
	 * Start the service that sets the item as ringtone, notification or alarm sound.
	 */
	private void setSound(int itemIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid row, not a live stream,
		// and a phone for ringtones; the first that fails shows a long toast and returns.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A device without telephony cannot take a ringtone, but notification and
					// alarm sounds still go ahead.
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and
					// ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Plays the item at a position
	 */
	private void playTrack(int position) {
		// The local current index moves first, so the choice is kept even when the service is not
		// connected yet.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback needs a row at the position and a connected service; the whole list goes to the
		// service and the track index travels in the PLAY intent.
		if ((a != null ? (AudioItem) a.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlayerControls fetch the now-playing text
			// from the service again.
			trackTitleView = null;
			// Without a bound service the same intent is used to bind, and onServiceConnected then
			// updates the controls.
			if (!audioServiceBound) {
				bindingAudioService = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * This method returns the string corresponding to the type, or throws an exception.
	 */
	private String getSoundTypeName(int type) {
		int strID;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			strID = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			strID = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			strID = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(strID);
	}

	/**
	 * When the now-playing text has changed, use this method to change it.
	 */
	private void setStatusText(String name) {
		// statusText is kept apart from the view so it outlives onStop clearing the view reference
		// and is saved in onSaveInstanceState.
		statusText = name;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(name);
		}
	}

	/**
	 * Handle a call to refresh the audio list.
	 */
	private void expandPlaylist() {
		// Before the EXPAND intent starts, a playlist holding only the fixed id, source, modes and
		// owner class is stored through setCurrentPlaylist; the track arrays go in the intent as
		// resource ids.
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio565692_PlaylistManager.class);

		// store the fixed playlist definition
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio565692/playlist_1005944_865048_565692";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio565692_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565692_track_files);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565692_track_titles);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio565692_track_descriptions);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio565692_track_types);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565692_playlist.json");
		// Uses the same file name as loadPlaylist and savePlaylist, with SAVE_AFTER_EXPANDING set
		// to true; the refresh spinner then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status stops it.
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// start the animation for the user's information
		startRefreshAnimation();
	}

	/**
	 * Create or update the list adapter, restore the list position and start a requested track.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio565692));
		} else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}

		// restore the last list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by saveListState, or row 0 when none was saved.
			int firstPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPos);
			}
		}

		if (playlist != null && audioService != null) {
			// A requested track starts only when the service is stopped, or paused on a different
			// list; if the service is busy with ours, or playing another, the request is dropped,
			// since it is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirstTrack) {
				// autoPlayFirstTrack follows the same rule with index 0 and is cleared afterwards.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * Get the preferences object that can be used to get/set the repeat and shuffle modes
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get the state of the repeat mode from the preferences
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The preference defaults to OFF, so the fallbacks below run only when
		// getSharedPreferences yields null; a stored name that matches no enum constant makes
		// valueOf throw.
		Playlist.RepeatMode state = null;
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			String stateAsString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			state = Playlist.RepeatMode.valueOf(stateAsString);
		}

		if (state == null) {
			if (playlist != null) {
				state = playlist.repeatMode;
			} else if (audioService != null) {
				state = audioService.getRepeatMode();
			} else {
				state = Playlist.RepeatMode.OFF;
			}
		}
		return state;
	}

	/**
	 * Get the state of shuffle from the preferences
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode state = null;
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			String stateAsString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			state = Playlist.ShuffleMode.valueOf(stateAsString);
		}
		if (state == null) {
			if (playlist != null) {
				state = playlist.shuffleMode;
			} else if (audioService != null) {
				state = audioService.getShuffleMode();
			} else {
				state = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return state;
	}

	/**
	 * Save the scrolled offset and the state of the playlist.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible, such as with an empty list, and is stored as 0.
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The playback state and current index are stored next to the scroll
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True if the service is playing this activity's playlist.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M there is no separate write-settings grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhone() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
		// without telephony.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Start animating the refresh item, or remember to do so once the menu exists.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		// Expanding the action view serves as the spinner; before the menu exists the request is
		// remembered and onCreateOptionsMenu replays it.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenActionReady = pending;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stop animating the refresh item in the action bar.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Update the seek bar, times, title and buttons from the state of the audio service.
	 */
	private void updatePlayerControls() {
		// Looked up on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service plays our playlist; any other case falls
			// through to the reset no-track state below.
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached, or
					// the text is null or the no-track string, so text set by a broadcast is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					String posText;
					if (pos != -1) {
						seekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTime(posText);

					int totalDuration = audioService.getDuration();
					setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

					// update every second while playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop while the track plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each update; only user drags seek, and only while
				// our list is current, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setStatusText(getString(R.string.no_track));
			stopBlinking();

			// also need a full refresh since we've become detached from the service.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Start the playlist manager to save the playlist.
	 */
	private void savePlaylist() {
		// The list is handed to the manager through the static setCurrentPlaylist; the SAVE intent
		// carries only the file name.
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.action.SAVE", null,
				this, Audio565692_PlaylistManager.class);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565692_playlist.json");
		Audio565692_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time view visible, so a blink that ended on the hidden phase
		// does not leave it hidden; nothing happens before the view has been found.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/*
	 * -----------------------------------------------------------------------------------------
	 * Methods on ItemClickListener and ContextMenuListener
	 * -----------------------------------------------------------------------------------------
	 */

	@Override
	public final void onItemClick(int pos) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) during a layout change, are
		// ignored.
		if (pos < 0) {
			return;
		}
		playTrack(pos);

		// send an analytics event
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int pos) {
		// Each entry uses the row position as its item id; a null item still gets the sound and
		// share entries but no info entry.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_MENU_INFO, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hide this for devices that cannot be phones
			if (allowSetRingtone && isPhone()) {
				menu.add(AUDIO_CONTEXT_MENU_CHANGE_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowSetNotification) {
				menu.add(AUDIO_CONTEXT_MENU_CHANGE_SET_NOTIFICATION, pos, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowSetAlarm) {
				menu.add(AUDIO_CONTEXT_MENU_CHANGE_SET_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(AUDIO_CONTEXT_MENU_CHANGE_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * -----------------------------------------------------------------------------------------
	 * Virtual methods on AndromoActivity
	 * -----------------------------------------------------------------------------------------
	 */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio565692_activity_title);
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
		return sHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * -----------------------------------------------------------------------------------------
	 * Activity overrides
	 * -----------------------------------------------------------------------------------------
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen resumes the pending request only if the grant
		// was given and both pending values are set; setSoundWithPermission may then still ask for
		// storage permission.
		if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * -----------------------------------------------------------------------------------------
	 * Methods on View.OnClickListener
	 * -----------------------------------------------------------------------------------------
	 */

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands our whole list to the service and starts its current index, or 0
				// without a list, with PLAYER_TYPE 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service while it plays our list; otherwise only the
				// local current index moves and the rows are redrawn, so the next play starts from
				// there.
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, reading the current one from the
				// preferences.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	// callback for context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item id -1 carries no playlist position, so the superclass handles it.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {
		case AUDIO_CONTEXT_MENU_INFO:
			if (playlist != null) {
				AudioItem mi = playlist.getItem(id);
				if (mi != null) {
					mi.source.isLiveStream();
					// Only the item is stored here; showDialog runs onPrepareDialog, which starts
					// the fetch for trackInfoItem.
					trackInfoItem = mi;
					// the dialog preparation starts getting the metadata
					showDialog(IDM_GETTING_TRACK_INFO);
				}
			}
			return true;

		case AUDIO_CONTEXT_MENU_CHANGE_SET_RINGTONE:
			if (allowSetRingtone) {
				// Each sound entry checks the write-settings grant first; requestWriteSettings
				// defers to onActivityResult, which calls setSoundWithPermission with the same
				// type and row.
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, id);
				} else {
					requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, id);
				}
			}
			return true;

		case AUDIO_CONTEXT_MENU_CHANGE_SET_NOTIFICATION:
			if (allowSetNotification) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, id);
				} else {
					requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, id);
				}
			}
			return true;

		case AUDIO_CONTEXT_MENU_CHANGE_SET_ALARM:
			if (allowSetAlarm) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_ALARM, id);
				} else {
					requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_ALARM, id);
				}
			}
			return true;

		case AUDIO_CONTEXT_MENU_CHANGE_SHARE:
			if (allowShare) {
				intent = null;
				if (playlist != null) {
					AudioItem i = playlist.getItem(id);
					if (i != null) {
						String stringToShare = buildShareText(i);

						// if it wasn't filled in, tell what we are listening to.
						if (stringToShare.length() == 0) {
							stringToShare = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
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
			return true;

		case 11:
			// download the item and play it when it is ready
			if (playlist != null) {
				AudioItem mi = playlist.getItem(id);
				if (mi != null && mi.isDownloadable() && !mi.source.isLiveStream()) {
					// The PLAY intent naming the track, playlist id, manager action prefix, title
					// and a PendingIntent that loads the playlist JSON is wrapped in a
					// PendingIntent for the download to use; fresh IdGenerator request codes keep
					// each PendingIntent distinct from earlier ones.
					int requestCode = IdGenerator.next();
					Playlist current = playlist;
					String title = mi.title;
					Intent playIntent = new Intent("com.soltevo.moha_lasquale.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
					if (current != null) {
						playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", current.id);
					}
					playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX",
							Audio565692_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.soltevo.moha_lasquale.extra.TITLE", title);
					}
					Intent loadIntent = Audio565692_PlaylistManager.createLoadIntent(this, "Audio565692_playlist.json");
					playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY true and the PendingIntent starts the cache service.
					if (cacheService != null) {
						cacheService.download(mi.uri, false, true, service);
					} else {
						Intent downloadIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", mi.uri);
						downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", service);
						startService(downloadIntent);
					}
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12:
			// download the item
			if (playlist != null) {
				AudioItem mi = playlist.getItem(id);
				if (mi != null && mi.isDownloadable() && !mi.source.isLiveStream()) {
					// A plain download goes to cacheMap on the bound service, or else as a
					// DOWNLOAD intent with AUTOPLAY false.
					if (cacheService != null) {
						cacheService.cacheMap(mi.uri);
						return true;
					}
					intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", mi.uri);
					intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;

		case 13:
			// cancel the download of the item
			if (playlist != null && cacheService != null) {
				// Cancelling needs the bound cache service; without it nothing happens.
				AudioItem mi = playlist.getItem(id);
				if (mi != null) {
					cacheService.cancelDownload(mi.uri);
				}
			}
			return true;

		// Groups 14 and 15 both play the row, like a tap on it.
		case 14:
		case 15:
			playTrack(id);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// pause the item if it is the current one
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
				// Pause and stop act only when the row is the current track of the list the
				// service plays; auto-play is turned off before the action is sent.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 17:
			// stop the item if it is the current one
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 18:
			// reset the item to its beginning
			if (audioService != null && playlist != null) {
				boolean ok = false;
				// For the playing row the player seeks to 0 and its cached progress is zeroed; for
				// other rows only the cached progress is zeroed, which needs the cache service,
				// and rows are redrawn after either.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
					}
					ok = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(id), 0);
					ok = true;
				}
				if (ok) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19:
			// remove the cached copy of the item
			if (playlist != null) {
				AudioItem i = playlist.getItem(id);
				if (i != null) {
					// A bound cache service deletes the download directly; otherwise a DELETE
					// intent with the item URI starts it.
					if (cacheService != null) {
						cacheService.deleteDownload(i.uri);
						return true;
					}
					intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", i.uri);
					startService(intent);
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio565692_activity_title);

		// This inflates the ViewStub containing the audio playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout instead of one set on
			// the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton view = (ImageButton) findViewById(R.id.prev);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = (ImageButton) findViewById(R.id.next);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = (ImageButton) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself,
		// so it can skip full layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (titleIndex == -1) {
			titleIndex = AppTitles.getDefaultTitleIndex(this);
		}

		boolean restoringTrackInfo;
		// A saved trackInfoItem means a fetch was under way, which counts as restoring track info
		// just as an open dialog does.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Each key here must match the one written in onSaveInstanceState, e.g. LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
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
				setStatusText(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A track requested by the launching intent, or -1; it is played once the service
			// connects or updateAdapter runs with a connected service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirstTrack = false;
		// If the manager is busy loading or expanding, its broadcast will deliver the list; on a
		// fresh start only the expandable flags are computed, and the spinner resumes when it is
		// expanding.
		if (!Audio565692_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio565692_track_types,
					R.array.Audio565692_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// load a saved playlist that is less than 24 hours old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// create the fixed track list
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio565692/playlist_1005944_865048_565692";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio565692_track_files,
						R.array.Audio565692_track_titles, R.array.Audio565692_track_descriptions,
						R.array.Audio565692_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				// A fixed list is built synchronously, so the adapter is filled now; the
				// expandable branch waits for the manager's broadcast instead.
				playlist = tracks.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio565692_track_types, R.array.Audio565692_track_files);
			}

			if (Audio565692_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies its own.
		applyButtonColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case IDM_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the dialog by OK or cancel clears showingTrackInfo so it is
							// not restored after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case IDM_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog also cancels a running fetch and forgets its item.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(IDM_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when a refresh action is needed; otherwise the entry is removed
		// and later animation requests find no item.
		if (needRefreshAction) {
			// save a reference for animation
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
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

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh: {
			// The list position is saved before the refresh so updateAdapter can scroll back to it
			// when the expanded list arrives.
			saveListState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.share: {
			String nowPlaying = "";
			// Share prefers the service's now-playing text plus a remote current item's URI, then
			// the playlist's current item, then the app title.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();

				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem mi = audioService.getCurrentItem();
				if (mi != null && mi.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += mi.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// get the last title from the playlist
				nowPlaying = buildShareText(playlist.getCurrentItem());
			}

			// if it's still empty, tell what we are listening to.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle entries leave handled false, so the superclass still receives the item
			// after the mode changes.
			handled = false;
			break;
		}

		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here records the scroll position each time the screen leaves the front.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case IDM_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title falls back to the track_has_no_title string.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// artist
				View divider = trackInfoView.findViewById(R.id.artist_heading);
				// Each section below, artist, album, year, shoutcast and description, shows its
				// heading, rule and text only when its field is non-empty; otherwise all three are
				// GONE.
				View rule = trackInfoView.findViewById(R.id.artist_line);
				TextView artists = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (artists != null) {
						artists.setText(trackInfoArtist);
						artists.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (artists != null) {
						artists.setVisibility(View.GONE);
					}
				}

				// album
				divider = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				// year
				divider = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				// shoutcast
				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				// description
				divider = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new text is laid out;
						// trackInfoScrollY was restored from the saved state or reset to 0 for a
						// new dialog.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
			break;
		case IDM_GETTING_TRACK_INFO:
			// trackInfoItem is retained through screen rotations so we have it here.
			final AudioItem info = trackInfoItem;
			// Three routes: live streams read the server status page with HtmlInfoTask, asset
			// items read tags from the bundled asset, and other items go to FileMetadataTask by
			// URI.
			if (info != null) {
				if (info.source.isLiveStream()) {
					// A stream whose URI failed last time goes straight to the empty result, shown
					// as just its title, without another request.
					if (differsFromLastBadHtml(info.uri)) {
						trackInfoItem = info;
						HtmlInfoTask sig = new HtmlInfoTask(new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(TrackMetadata result) {
								showStreamInfo(info, result);
							}

							// the stream's server gave no status page: don't ask it again
							@Override
							public void onMetadataError(Exception e) {
								// The URI is recorded before showing, so the next info request for
								// this stream skips the network.
								lastBadHtml = info.uri;
								showStreamInfo(info, null);
							}
						});
						infoTask = sig;
						sig.execute(new String[] { info.uri });
						return;
					}
					showStreamInfo(info, TrackMetadata.empty());
					return;
				}
				trackInfoItem = info;
				TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo result) {
						// Clearing the task and item first ends the fetch state that
						// onSaveInstanceState would otherwise save.
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(IDM_GETTING_TRACK_INFO);
									// A null result falls back to the playlist item's title and
									// description, with the tag fields empty.
									if (result != null) {
										trackInfoTitle = result.title;
										trackInfoAlbum = result.album;
										trackInfoArtist = result.artist;
										trackInfoYear = result.year;
										trackInfoDescription = result.description;
									} else {
										trackInfoTitle = info.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = info.description;
									}
									trackInfoShoutcast = "";
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(IDM_TRACK_INFO);
								}
							});
						}
					}
				};
				if (info.isAsset()) {
					// read the tags of the asset file
					AssetMetadataTask aig = new AssetMetadataTask(callback);
					infoTask = aig;
					try {
						String fileName = info.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Joins folder and file, e.g. folder audio and file a.mp3 give
						// audio/a.mp3; a null or empty folder uses the file name alone.
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						aig.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						return;
					} catch (IOException ioe) {
						// openFd failing, such as for a missing or compressed asset, still shows
						// the dialog with the playlist's title and description.
						ioe.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(IDM_GETTING_TRACK_INFO);
									trackInfoTitle = info.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = info.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(IDM_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				FileMetadataTask uig = new FileMetadataTask(callback);
				infoTask = uig;
				uig.execute(new String[] { info.uri });
				return;
			}
			// No item to fetch, e.g. after recreation without a saved fetch, so the progress
			// dialog is removed when the handler runs.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(IDM_GETTING_TRACK_INFO);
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
		// Checks the submenu entry that matches the stored mode each time the menu opens; any
		// repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int checkedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = subMenu.findItem(checkedItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int checkedItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode rptMode = getRepeatMode();
				switch (rptMode) {
				case ONE_TRACK:
					checkedItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(checkedItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type chosen in setSoundWithPermission; the pending values
		// are cleared after any result.
		switch (requestCode) {
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
			// An empty grantResults array, which Android delivers when the request is interrupted,
			// counts as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expandable list follows the manager's stored status:
		// EXPANDED expands again, SAVED reloads if under a day old, other states do nothing.
		if (playlistIsExpandable) {
			AdHelper.reset();
			PlaylistStatus ps = Audio565692_PlaylistManager.readStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// trackInfoItem is set only while a fetch runs, letting onCreate and onPrepareDialog start
		// it again.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				// The live scroll offset is read from the dialog view so the description reopens
				// at the same place.
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		podcastMode = PodcastPreferences.getPlayerType(this);

		// bind to the service
		if (!audioServiceBound && !bindingAudioService) {
			// The START intent binds with BIND_AUTO_CREATE, which creates the service if needed;
			// onServiceConnected does the rest.
			bindingAudioService = true;
			Intent bindIntent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters it and nulls the field,
		// so the next onStart registers a new one.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the service connects this shows the reset no-track state.
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist to disk
		if (playlistIsExpandable && !Audio565692_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding, so saves do not overlap
			// the manager's own work.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// disconnect background service
		if (audioServiceBound || bindingAudioService) {
			// Unbinds even while a bind is still in flight; the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingAudioService = false;
		}
		stopBlinking();

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// force the views to be looked up again
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// A -1 background keeps the panel's layout color; the icon color goes to applyButtonColor,
		// where -1 falls back to the theme.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyButtonColor(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// intentionally empty
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * This receiver receives broadcasts from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receive broadcasts reporting on playlist management events.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlaying is false without a service, true when the service has no list, and
			// otherwise whether its list isSamePlaylist with our old one; it is taken before our
			// list is replaced.
			if ("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// whether the service is playing this playlist
				boolean isPlaying = audioService == null ? false
						: audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true;

				// get the new playlist, set the loop controls into it.
				Playlist.RepeatMode rmode = getRepeatMode();
				Playlist.ShuffleMode smode = getShuffleMode();
				Playlist newPlaylist = Audio565692_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list replaces ours, takes the stored modes, is synced to the
					// service's position, fills the adapter and is written back to disk.
					playlist = newPlaylist;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					syncWithServicePlaylist(playlist);
					updateAdapter();
					updateModeIndicators();
					savePlaylist();
					// A service that was on the old list is switched to the loaded object;
					// syncWithServicePlaylist may already have done so.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerControls();

					if (audioService != null && isCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// there is no usable saved playlist, so expand it again
				expandPlaylist();
				return;
			}
			if ("com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This is worked out before playlist changes below, because isSamePlaylist compares
				// against the old list.
				boolean isPlaying = audioService == null ? false
						: audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true;

				// get the new playlist, set the loop controls into it.
				Playlist.RepeatMode rmode = getRepeatMode();
				Playlist.ShuffleMode smode = getShuffleMode();
				Playlist newPlaylist = Audio565692_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					syncWithServicePlaylist(playlist);
					updateAdapter();
					updateModeIndicators();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts with a STATUS extra reach the switch, and only ERROR_EXPANDING
			// acts, by stopping the spinner.
			if (!"com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.soltevo.moha_lasquale.Audio565692.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(statusString);
					switch (ps) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// stop showing progress in the action view
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Receive broadcasts from the download service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This receiver receives broadcasts about the state of the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore broadcasts about other playlists
			if (!isCurrentPlaylist()) {
				return;
			}

			if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action)) {
				String statePlaying = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
				intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf is applied to
				// it directly.
				switch (AudioService.PlaybackState.valueOf(statePlaying)) {
				// Preparing shows pause at once and zeros the time before the new track's duration
				// is known.
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A stopped track blanks the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;

				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Rows are redrawn after each state change so their play marks follow the service.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
				return;
			}
			if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				return;
			}
			if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; while stopped, new text is blanked
				// unless the title already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setStatusText(nowPlayingText);
				return;
			}
			if (!"com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action)
					&& "com.soltevo.moha_lasquale.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast's message, when present, replaces the title.
				String errorText = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setStatusText(errorText);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's item states with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reaches the playlist, both services and the
		 * recycler view through it.
		 */
		Audio565692 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				// haveNetwork comes from NetworkChecker.isWifi and downloadAllowed from
				// isConnected; a downloaded flag survives only with haveNetwork and its local file
				// present.
				boolean haveNetwork = NetworkChecker.isWifi();
				boolean downloadAllowed = NetworkChecker.isConnected();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list plays, lastItem is AudioItem.empty() and isCurrentList is
					// false, which alone keeps every row out of the playing-row branch below.
					AudioItem lastItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					changed = false;
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlayingItem = item.isSameAs(lastItem);
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cached = activity.cacheService.getItem(url);
								// An item marked downloaded loses its cached flag unless the
								// network is up and its local file still exists.
								if (cached.downloaded) {
									if (!(haveNetwork && activity.hasLocalFile(cached.fileName))) {
										activity.cacheService.markDownloaded(url, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									// check whether the local file still exists
									if (haveNetwork && activity.hasLocalFile(cached.fileName)) {
										// An entry in state DOWNLOADED but not flagged gets the
										// flag when Wi-Fi is up and its file exists, otherwise
										// drops to NONE; either outcome counts as a change.
										activity.cacheService.markDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cs = cached.state;
								// Queued entries go to cacheMap while connected; PLAYING or
								// STREAMING entries that are no longer the service's current track
								// become STOPPED.
								if (downloadAllowed && cs == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.cacheMap(item.uri);
									}
								} else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isPlayingItem)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row is stamped STREAMING, PLAYING or PAUSED from the
							// service state; a stopped service leaves it untouched through
							// continue.
							if (isCurrentList && isPlayingItem) {
								AudioCacheService service;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only downloaded flags are checked; continue skips
					// rows needing no update, so they do not set changed.
					int len = activity.playlist.size();
					changed = false;
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cached = activity.cacheService.getItem(url);
								if (cached.downloaded) {
									// A downloaded item whose file is still reachable stays as it
									// is and does not count as a change.
									if (haveNetwork && activity.hasLocalFile(cached.fileName)) {
										continue;
									}
									activity.cacheService.markDownloaded(url, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (haveNetwork && activity.hasLocalFile(cached.fileName)) {
										activity.cacheService.markDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean tells onPostExecute whether the rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn on the UI thread only when something changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
}
