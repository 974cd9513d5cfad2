/*
 * Shows a playlist of audio tracks in a RecyclerView above a transport bar, and drives a bound
 * AudioService and AudioCacheService mostly by sending them command Intents. onStart binds the
 * playback service and registers three local broadcast receivers; onStop unbinds and unregisters
 * them, so the service reference and the receivers are live between those two calls. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio565711_PlaylistManager, which reports back through PlaylistManagerReceiver. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local playlist and the
 * service's copy. Context-menu actions set ringtones and other sounds behind permission checks,
 * share a track, show track metadata and control cache downloads.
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

import com.soltevo.moha_lasquale.Playlist.AdvanceReason;
import com.soltevo.moha_lasquale.Playlist.PlaylistSource;
import com.soltevo.moha_lasquale.Playlist.RepeatMode;
import com.soltevo.moha_lasquale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio565711 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop, so a
	 * non-null value means the receiver is currently registered; the other two receivers follow
	 * the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate. All three receivers register through it, so they hear only broadcasts
	 * sent inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Filled from the binder in playbackConnection.onServiceConnected and cleared in onDestroy.
	 * Binding is asynchronous, so every user checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. While it is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with an Intent instead of
	 * calling it directly.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;
	private CacheBinding cacheBinding;
	/**
	 * Cancelled and cleared in onStop so that a background pass does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Backs the adapter. On connect it may be replaced by the service's own Playlist object, and
	 * on a manager broadcast by the loaded playlist, so comparisons with the service go through
	 * isSamePlaylist rather than reference equality.
	 */
	private Playlist playlist;
	/**
	 * -1 means not chosen yet; onCreate fills it from AppTitles.getDefaultTitleIndex, and the
	 * share actions use it to build the fallback "listening to" text.
	 */
	int appTitleIndex = -1;

	/**
	 * Contents of track-info dialog 2. fillTrackInfo writes them, onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched for progress dialog 3. It is non-null while a fetch is
	 * pending, and it is saved as a parcelable so onCreate can tell that a fetch was interrupted.
	 */
	AudioItem infoItem;
	MetadataTask metadataTask;
	/**
	 * URI of the last live stream whose status page failed. isNewHtml compares against it so that
	 * the same stream is not queried again; it is also saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is open. The dialog's OK and cancel handlers clear it, and postTrackInfo
	 * sets it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * True when the track resource arrays need expanding by the playlist manager. In that case the
	 * playlist is loaded, saved and refreshed through that service instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * When true and no explicit autoPlayTrack is set, setupList or onServiceConnected plays track
	 * 0 and then clears the flag. onCreate sets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Index from the launching Intent's "AutoPlayTrack" extra; -1 means none. It is consumed once,
	 * by setupList or onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with
	 * R.string.no_track to decide whether a new title may overwrite it.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Starting tint until applyThemeColors replaces it with the toolbar theme colour or with the
	 * swatch title colour.
	 */
	private int iconColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it as a dimmed
	 * form of iconColor when the toolbar theme attribute resolves, and otherwise leaves it equal
	 * to iconColor.
	 */
	private int indicatorColor = -536870913;
	private int barColor;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called. Together they keep onStart from binding twice and tell onStop whether unbindService
	 * is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row index saved while a permission
	 * prompt or the settings screen is up. -1 means nothing is pending, and each outcome resets
	 * both values.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Switches for the context-menu entries and the toolbar share action; here they all start
	 * true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Kept only while refreshNeeded is true. startRefreshAnimation needs it to expand the action
	 * view, and it is null until onCreateOptionsMenu runs.
	 */
	private MenuItem refreshItem;
	private boolean refreshNeeded;
	/**
	 * Records that an animation was requested before the menu existed. onCreateOptionsMenu then
	 * starts it, and the value is saved across recreation.
	 */
	private boolean refreshAnimating;
	
	/**
	 * Flipped on each blink tick, so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in the next onPause.
	 */
	private boolean configChanging;

	// Toggles the elapsed time view while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is looked up lazily by setCurrentTime, so ticks that arrive before
			// that lookup do nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the elapsed time once a second. It reposts
	 * itself only while the service reports playing, so a pause or stop ends the loop;
	 * refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int seekPosition = audioService.getPosition();

			// A position of -1 means none is known yet, and the label then falls back to 0:00.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else {
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				// The repost goes through the seek bar's message queue with a 1000 ms delay, which
				// runs the next tick on the UI thread.
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * One Toast is reused by showToast, so quick mode changes replace the message on screen
	 * instead of queueing more toasts.
	 */
	private Toast toast = null;
	/**
	 * Created when the activity is constructed on the main thread, so runnables that metadata
	 * callbacks post through it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private static boolean sInitialized = true;
	/**
	 * Static and shared by all instances; isParentReachable asks it whether the parent activity
	 * can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Display rotation recorded in onCreate; -1 means it was not read.
	 */
	private int lastRotation = -1;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the RecyclerView value -1 for no position, are ignored so
		// playTrack never receives them.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// Each entry's group id selects the action and its item id carries the row position, which
		// onContextItemSelected reads back. Nothing is added when the position is invalid.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		// The track-info entry (group 6) is added only when an item exists at this position;
		// otherwise the header falls back to a generic title.
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}

		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// hasTelephony returns true when no TelephonyManager is available, so the ringtone entry
		// is hidden only on devices that report PHONE_TYPE_NONE.
		if (showRingtoneOption && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (showNotificationOption) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmOption) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareOption) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio565711_activity_title);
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
		String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettings. If the
		// permission is granted now, the saved sound request resumes; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending values must be set, because the user may have cancelled the dialog,
				// which resets them to -1.
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Every hand-over of the playlist resets startIndex to 0. Without a playlist
				// the track index sent is 0.
				audioService.startIndex = 0;

				// startService delivers the command Intent to the already-bound service, using the
				// action string the service itself reports.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}

		else if (id == R.id.prev) {
			// When the service holds another playlist, previous moves only this list's current
			// index and redraws the rows; no playback starts.
			if (isPlayingOurPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}

			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		else if (id == R.id.next) {
			if (isPlayingOurPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}

			else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Any saved mode other than SEQUENTIAL counts as on, so the tap switches to SEQUENTIAL
			// in that case.
			ShuffleMode mode = getSavedShuffleMode();

			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}

			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is saved and
			// announced with a toast.
			RepeatMode repeatMode = getSavedRepeatMode();

			switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case 1: {
				if (showRingtoneOption) {
					// With system-settings write access the flow moves on to the storage
					// permission check; without it the user is first asked to open the settings
					// screen, and type and position are saved for onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
					return true;
				}
				// A disabled option reaches the final return true, so the selection still counts
				// as handled.
				break;
			}
			case 2: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (showShareOption) {
					String text = "";
					String title = "";

					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							text = formatNowPlaying(item);

							// When formatNowPlaying produces an empty string, the share text falls
							// back to the app title.
							if (text.length() == 0) {
								title = AppTitles.getTitle(this, appTitleIndex);
								text = getString(R.string.listening_to, title);
							}

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(intent);
						}

						else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}

					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			}
			case 6: {
				if (playlist == null) {
					return true;
				}

				AudioItem item = playlist.getItem(position);

				if (item == null) {
					return true;
				}

				// Showing dialog 3 makes onPrepareDialog start the metadata fetch for infoItem.
				infoItem = item;
				showDialog(3);
				return true;
			}
			case 11: {
				if (playlist == null) {
					return true;
				}
				AudioItem item = playlist.getItem(position);
				if (item == null) {
					return true;
				}
				if (!item.isDownloadable() || item.source.isLiveStream()) {
					return true;
				}
				// Download, then play: the play Intent is wrapped in a PendingIntent that the
				// cache service gets, together with a second PendingIntent that reloads the saved
				// playlist file. Each PendingIntent gets a new request code from IdGenerator, so
				// it is not matched with an earlier one that has the same action.
				int intentId = IdGenerator.next();
				Playlist playlist = this.playlist;
				String title = item.title;
				// The track index, playlist id and manager prefix in this Intent let the service
				// find the track later, after the download finishes.
				Intent downloadIntent = new Intent("com.soltevo.moha_lasquale.audio.action.PLAY", null, this, AudioService.class);

				downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", position);
				downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);

				if (playlist != null) {
					downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", playlist.id);
				}

				downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX", Audio565711_PlaylistManager.actionPrefix());

				if (title != null && !title.isEmpty()) {
					downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.TITLE", title);
				}

				Intent loadIntent = Audio565711_PlaylistManager.createLoadIntent(this, "Audio565711_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				PendingIntent downloadPendingIntent = PendingIntent.getService(this, intentId, downloadIntent, 0);

				// getService can return null here, and then the user sees an error and nothing is
				// queued.
				if (downloadPendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
				// Intent with AUTOPLAY true and the same PendingIntent is queued through
				// startService.
				if (audioCacheService != null) {
					audioCacheService.download(item.uri, false, true, downloadPendingIntent);
				}

				else {
					Intent queueDownloadIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					queueDownloadIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
					queueDownloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
					queueDownloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", downloadPendingIntent);
					startService(queueDownloadIntent);
				}

				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}
			case 12: {
				// Caches the track without playing it; live streams and items that are not
				// downloadable are skipped but still count as handled.
				if (playlist == null) {
					return true;
				}
				AudioItem item = playlist.getItem(position);

				if (item == null) {
					return true;
				}

				if (!item.isDownloadable() || item.source.isLiveStream()) {
					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.cacheMap(item.uri);
				}
				else {
					Intent intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
					intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			}
			case 13: {
				// Cancelling needs a bound cache service; without one, the selection is consumed
				// and has no effect.
				if (playlist == null || audioCacheService == null) {
					return true;
				}
				AudioItem item = playlist.getItem(position);

				if (item == null) {
					return true;
				}

				audioCacheService.cancelDownload(item.uri);
				return true;
			}
			// The empty case 14 falls through into 15, so both groups start the selected row.
			case 14: {
			}
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {

				// Pausing acts only when the row is the current track of the playlist the service
				// holds; in every other case the selection is consumed and has no effect.
				if (audioService == null) {
					return true;
				}

				if (playlist == null) {
					return true;
				}

				if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
					return true;
				}

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			case 17: {

				// Same guard as pause: only the current track of the service's own playlist can be
				// stopped from its row.
				if (audioService == null) {
					return true;
				}

				if (playlist == null) {
					return true;
				}

				if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
					return true;
				}

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			case 18: {

				if (audioService == null) {
					return true;
				}

				if (playlist == null) {
					return true;
				}

				// For the playing row, the track seeks to 0 and its cached progress is cleared.
				// For another row, only the cached progress resets, which needs the bound cache
				// service. Rows are redrawn only if something changed.
				boolean restart = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					restart = true;

					if (audioCacheService != null) {
						String uri = playlist.getUri(position);
						audioCacheService.setProgress(uri, 0);
					}
				}

				else if (audioCacheService != null) {
					restart = true;
					String uri = playlist.getUri(position);
					audioCacheService.setProgress(uri, 0);
				}

				if (restart) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				return true;
			}
			case 19: {
				// Deletes the cached file, either directly or through a DELETE Intent when the
				// cache service is not bound.
				if (playlist == null) {
					return true;
				}

				AudioItem item = playlist.getItem(position);

				if (item == null) {
					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.deleteDownload(item.uri);
				}
				else {
					Intent intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", item.uri);
					startService(intent);
				}

				return true;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		// Reached by the break of a disabled sound option or of the share case.
		return true;
	}

	private String formatNowPlaying(AudioItem item) {
		// Builds "title (artist, album, year)", leaving out empty parts, and adds the URI after a
		// space for remote items. Without a title it uses the URI alone, then wraps the result in
		// R.string.listening_to. Example: title "Song", no artist, album "LP", year "1999" gives
		// "Song (LP, 1999)".
		String text = "";

		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasTitle = title != null && title.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasTitle) {
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Inside this branch title is non-empty, so the separating space is added in every
				// case before the URI.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio565711_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout file.
			viewStub.setInflatedId(-1);

			View inflatedHolder = viewStub.inflate();
			if (inflatedHolder == null) {
				viewStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter content changes do not resize it, which avoids a full
		// layout on each notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleIndex == -1) {
			appTitleIndex = AppTitles.getDefaultTitleIndex(this);
		}

		boolean restartingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState exactly, odd spelling
			// included, or the value is lost.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved infoItem means a metadata fetch was interrupted by the recreation.
			if (infoItem != null) {
				restartingTrackInfo = true;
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

		Intent intent = getIntent();

		if (intent != null) {
			// The launching Intent can ask for a track to start playing; setupList or
			// onServiceConnected acts on it once both the playlist and the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is loading or expanding, a request is already running, and its
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist.
		if (!Audio565711_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio565711_track_types, R.array.Audio565711_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// While dialog 2 is shown or a fetch is pending, the maximum file age is 0 instead
				// of 86400000 ms (24 hours); the manager compares the saved file's age with this
				// limit.
				long maxAge = 0;
				if (!showingTrackInfo && !restartingTrackInfo) {
					maxAge = 86400000;
				}

				loadPlaylistFromFile(maxAge);
			}

			else {
				// Not expandable: the playlist is built at once from the four resource arrays,
				// with the same id that expandPlaylist uses, so both kinds of build compare as the
				// same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.playlistId = "Audio565711/playlist_1005944_865048_565711";
				expander = expander.addTracks(this, R.array.Audio565711_track_files, R.array.Audio565711_track_titles, R.array.Audio565711_track_descriptions, R.array.Audio565711_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				setupList();
			}
		}

		else {
			// Without saved state the flags are recomputed from resources; with saved state the
			// restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio565711_track_types, R.array.Audio565711_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio565711_PlaylistManager.isExpanding(this)) {
				// Before the menu exists, startRefreshAnimation only sets refreshAnimating, and
				// onCreateOptionsMenu starts the animation later.
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to resolve the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);

				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
			}

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling cancels the running fetch, clears its state and discards the
						// managed dialog, so the next showDialog(3) builds a new one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							infoItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}

		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad is reloaded into the same layout used in onCreate.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		infoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					// The no_track placeholder is left out, so text stays empty and later falls
					// back to the app title; the service URI of a remote track is still appended.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += audioItem.uri;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					String title = AppTitles.getTitle(this, appTitleIndex);
					text = getString(R.string.listening_to, title);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = super.onOptionsItemSelected(item);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = super.onOptionsItemSelected(item);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				}

				else {
					result = super.onOptionsItemSelected(item);
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}

				else {
					result = super.onOptionsItemSelected(item);
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}

				else {
					result = super.onOptionsItemSelected(item);
				}

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			// This entry only shows a toast saying there is no current track.
			case R.id.goto_current_track: {

				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				// The scroll offset is restored only when the description row is visible, because
				// showTrackInfoRow returns null for a hidden row.
				TextView descriptionText = showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

				if (descriptionText != null) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Restore the scroll position once the dialog has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}

		else if (id == 3) {
			final AudioItem item = infoItem;

			if (item != null) {
				// A live stream whose status page failed last time is not queried again; it gets
				// empty metadata straight away.
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						infoItem = item;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(TrackMetadata metadata) {
								postTrackInfo(item, metadata);
							}

							// The stream's server gave no status page, so it is not asked again.
							@Override
							public void onMetadataError(Exception e) {
								// Recording the URI makes isNewHtml return false for the same
								// stream the next time.
								lastBadHtml = item.uri;
								postTrackInfo(item, null);
							}
						};
						HtmlInfoTask task = new HtmlInfoTask(listener);
						metadataTask = task;
						task.execute(new String[] {item.uri});
						return;
					}

					postTrackInfo(item, TrackMetadata.empty());
					return;
				}

				infoItem = item;
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onMetadataReady(TrackMetadata metadata) {
						postTrackInfo(item, metadata);
					}
				};

				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					metadataTask = task;

					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// When the playlist has a folder, the asset path is "folder/uri". Example:
						// folder "audio" and uri "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}

					catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and dialog 3
						// is removed. The removal is posted so that it runs after the current show
						// call has finished.
						e.printStackTrace();
						metadataTask = null;
						infoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}

						return;
					}
				}

				FileMetadataTask task = new FileMetadataTask(listener);
				metadataTask = task;
				task.execute(new String[] {item.uri});
				return;
			}

			// With no item to fetch, the progress dialog is removed straight away.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	private TextView showTrackInfoRow(int headingId, int lineId, int textId, String value) {
		// Shows or hides a heading, its divider and its text together, depending on whether value
		// is non-empty, and returns the TextView only when the row is visible.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		boolean visible = value != null && value.length() > 0;
		int visibility = visible ? View.VISIBLE : View.GONE;

		if (heading != null) {
			heading.setVisibility(visibility);
		}

		if (line != null) {
			line.setVisibility(visibility);
		}

		if (text != null) {
			if (visible) {
				text.setText(value);
			}
			text.setVisibility(visibility);
		}

		return visible ? text : null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();

			if (subMenu != null) {
				ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();

			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getSavedRepeatMode();

				switch (repeatMode) {
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}

					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio565711_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}

			else if (status == PlaylistStatus.SAVED) {
				final long MAX_PLAYLIST_AGE = 86400000;

				loadPlaylistFromFile(MAX_PLAYLIST_AGE);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; audioService stays null
			// until onServiceConnected.
			bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
			filter.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
			filter.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
			filter.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio565711_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called only when a bind was requested, since these flags track exactly
		// that.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		stopTimeBlink();

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			barColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(barColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void resetSeekBar() {
		// Looks the seek bar up again if onStop had cleared it, then resets the bar and the label
		// to zero.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
		 * current playlist with the saved modes, sync it with the service and rebuild the list.
		 * NOT_LOADED starts an expansion, and EXPANDED or ERROR_EXPANDING stops the refresh
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced. The service counts as playing ours
				// when it holds no playlist, or the same one as the old local list.
				boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio565711_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the service's current track and playback state onto the new list and
					// hands the list to the service.
					savePlaylistState(playlist, audioService);
					setupList();
					updateNowPlayingState();
					// After a load the playlist is saved back through the manager, and then the
					// bar is refreshed and the blink restarted if the service is paused.
					savePlaylist();
					if (playingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}

				return;
			}

			else if ("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			else if ("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio565711_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					savePlaylistState(playlist, audioService);
					setupList();
					updateNowPlayingState();
					
					if (playingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			else if ("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			else if ("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}

				return;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is playing this activity's playlist, so
		 * another screen's playback does not change this bar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingOurPlaylist() == false) {
				return;
			}

			if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
				intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState constant, or valueOf
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing shows the new title, switches to the pause button and resets the
					// progress to 0:00.
					case Preparing: {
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
					}

					case Stopped: {
						// Stopped clears the title unless it already shows the no_track
						// placeholder.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Paused: {
						// Paused shows the play button and starts blinking the elapsed time.
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}
				}

				// Rows are redrawn on every state change so each row's playing indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			else if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

				return;
			}

			else if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, real text is
				// replaced with "" unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			else if ("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			else if ("com.soltevo.moha_lasquale.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the service's playback state. It returns a Boolean telling whether anything changed,
	 * and onPostExecute then redraws the rows. owner must be set before execute, and its fields
	 * are read off the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio565711 owner;

		@Override
		protected final Object doInBackground(Object[] o) {
			boolean anyChanged = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				// wired comes from NetworkChecker.isWifi, and the downloaded flag is kept only
				// when on Wi-Fi and the file exists.
				boolean wired = NetworkChecker.isWifi();
				boolean connected = NetworkChecker.isConnected();

				if (owner.audioService != null) {
					boolean ourPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), so items are
					// compared with that placeholder instead.
					AudioItem audioItem = ourPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
						AudioItem item = owner.playlist.getItem(trackIndex);

						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean sameItem = item.isSameAs(audioItem);

						if (owner.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							// Entries flagged downloaded are only ever downgraded here, never marked again.
							if (cacheItem.downloaded) {
								boolean downloaded = wired && owner.isCachedFilePresent(cacheItem.fileName);

								if (!downloaded) {
									owner.audioCacheService.markDownloaded(uri, false);
									anyChanged = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean downloaded = wired && owner.isCachedFilePresent(cacheItem.fileName);

								if (downloaded) {
									owner.audioCacheService.markDownloaded(uri, true);
								}
								else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								anyChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// A QUEUED entry restarts its download once connected, if the item is
							// downloadable and not live. Otherwise a PLAYING or STREAMING mark left
							// on a track that is not current is reset to STOPPED.
							if (!connected || state != CacheItem.CacheState.QUEUED) {
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ourPlaylist || !sameItem)) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									anyChanged = true;
								}
							}

							else if (item.isDownloadable() && !item.source.isLiveStream()) {
								owner.audioCacheService.cacheMap(item.uri);
							}
						}

						// The current track's entry is set to STREAMING, PLAYING or PAUSED from
						// what the service reports right now.
						if (ourPlaylist && sameItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								anyChanged = true;
							}

							else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								anyChanged = true;
							}
						}
					}
				}

				else {
					// Without a bound playback service, only the file checks run and the playback
					// states are left alone.
					int trackCount = owner.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
						AudioItem item = owner.playlist.getItem(trackIndex);

						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (owner.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							if (cacheItem.downloaded) {
								boolean downloaded = wired && owner.isCachedFilePresent(cacheItem.fileName);

								if (!downloaded) {
									owner.audioCacheService.markDownloaded(uri, false);
									anyChanged = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean downloaded = wired && owner.isCachedFilePresent(cacheItem.fileName);

								if (downloaded) {
									owner.audioCacheService.markDownloaded(uri, true);
								}

								else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								anyChanged = true;
							}
						}
					}
				}
			}

			// The flag is boxed, because the raw AsyncTask passes its result as Object.
			return new Boolean(anyChanged);
		}

		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;

			if (isCancelled() == false) {
				if (result.booleanValue()) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later calls, then scrolls
	 * to the saved listIndex. Once both the playlist and the service exist, it handles a pending
	 * autoplay.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565711);
			recyclerView.setAdapter(adapter);
		}

		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// The && binds tighter than ||, so this plays when the service is stopped, or when
				// it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist) {
					playTrack(autoPlayTrack);
				}

				// The requested track is consumed even when it was not played because other
				// playback was going on.
				autoPlayTrack = -1;
			}

			else {
				if (!pendingAutoPlay) {
					return;
				}

				boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist) {
					playTrack(0);
				}
			}

			// Cleared in both branches once the service and the playlist are available.
			pendingAutoPlay = false;
		}
	}

	private void setCurrentTime(String timeString) {
		// The view is looked up once and cached; onStop does not clear it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Moves the local cursor, reads the row's item from the adapter and stops if there is none. It
	 * then hands the playlist to the service, sends PLAY with the index, and binds if needed or
	 * else refreshes the bar. Setting trackTitleView to null forces the title view to be looked up
	 * again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// getItem is called with the index as given, so the caller must pass a position that
		// exists in the adapter.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				// If a connection is not yet established, the play Intent is also used to bind,
				// and onServiceConnected then refreshes the UI.
				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
			}

			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Returns "audio_event"; the result is built from the type string each time.
	 */
	private static String getEventName() {
		StringBuilder builder = new StringBuilder();
		builder.append("Audio".toLowerCase());
		builder.append("_event");

		return builder.toString();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Shows pause only when the service plays this playlist and the caller says it is playing;
		// in every other case play is shown.
		boolean playing = isPlaying && isPlayingOurPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}

			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}

			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If the service holds the same playlist as a different object, this finds the service's
	 * current track in the new list and makes it current there, then copies the playback state.
	 * The list is then handed to the service. If the service holds a different playlist, it
	 * returns early and hands nothing over.
	 */
	private void savePlaylistState(Playlist playlist, AudioService service) {
		if (service == null || playlist == null) {
			return;
		}
		Playlist servicePlaylist = service.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			if (!servicePlaylist.isEqualTo(this.playlist)) {
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					return;
				}
				int currentIndex = servicePlaylist.getCurrentIndex();
				// The service index is trusted only if the item at that index matches the
				// service's current item. Example: the service is at index 3, but the new list is
				// ordered differently, so its item is looked up by identity and then by URI, for
				// example at index 7.
				if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), service.getCurrentItem())) {
					AudioItem audioItem = service.getCurrentItem();
					if (audioItem != null) {
						currentIndex = playlist.indexOf(audioItem);
						if (currentIndex == -1) {
							currentIndex = playlist.indexOfUri(audioItem.uri);
						}
					}
					else {
						currentIndex = -1;
					}
				}
				// An index that is not valid, such as -1 when the item was not found, leaves the
				// cursor where it was.
				if (playlist.isValidIndex(currentIndex)) {
					playlist.setCurrentIndex(currentIndex);
				}
			}
			playlist.playbackState = service.getPlaybackState();
		}
		service.setPlaylist(playlist);
		service.startIndex = 0;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the text survives for later
		// checks and for saved state.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void loadPlaylistFromFile(final long maxAge) {
		// Asks the manager to load the JSON file if it is within maxAge. The result arrives as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.action.LOAD", null, this, Audio565711_PlaylistManager.class);

		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565711_playlist.json");
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager with an expander playlist that carries the id, the modes and the owner
		// class, then passes the resource ids for the manager to expand. SAVE_AFTER_EXPANDING asks
		// it to write the file afterwards, and the spinner runs until the EXPANDED or error
		// broadcast.
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565711_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.playlistId = "Audio565711/playlist_1005944_865048_565711";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio565711_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565711_track_files);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565711_track_titles);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565711_track_descriptions);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565711_track_types);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565711_playlist.json");
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
		// Intent starts, since the Intent carries only the file name.
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565711.PlaylistManager.action.SAVE", null, this, Audio565711_PlaylistManager.class);

		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565711_playlist.json");
		Audio565711_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The local playlist is shuffled here. The service copy is shuffled only when its order
	 * differs, so a shared playlist is not shuffled twice. commit writes the mode synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean different = true;

				if (playlist != null) {
					different = servicePlaylist.hasSameOrder(playlist) == false;
				}

				if (different) {
					servicePlaylist.shuffle();
				}
			}
		}

		// The icon and the stored preference change even when there is no playlist and no service.
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service gets the mode through its setter and the local list through the field. The
		// mode is then stored with commit, so getSavedRepeatMode reads it back at once.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable in full icon colour; SEQUENTIAL and any other value
		// reset the drawable and use the dimmed indicator colour.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null) {
			return;
		}
		switch (shuffleMode) {
			case SHUFFLE: {
				imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case SEQUENTIAL: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		// ALL_TRACKS and ONE_TRACK show their icons in full colour, while OFF and any other value
		// show the plain repeat icon dimmed.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}
		switch (repeatMode) {
			case ALL_TRACKS: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case OFF: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads "PLAYLIST_MODE" with SEQUENTIAL as default; valueOf throws for a stored name that is
	 * not a ShuffleMode. The fallback chain runs only when no preferences object is returned.
	 */
	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;

		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}

			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}

			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as default, using the same valueOf rule and fallback chain as
	 * the shuffle mode.
	 */
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;

		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}

			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}

			else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * A named preferences file holds the modes, while list position and player state go to the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the player
	 * state and current track. setupList reads listIndex back from the same activity preferences.
	 */
	private void savePosition() {
		if (layoutManager == null) {
			return;
		}

		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (firstVisibleItem == -1) {
			firstVisibleItem = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null) {
			return;
		}

		editor.putInt("listIndex", firstVisibleItem);

		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	private boolean isPlayingOurPlaylist() {
		// True only with a bound service and a playlist that isSamePlaylist matches against the
		// service's playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so no runtime check
		// is made.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * An argument of -1 resolves the colour from the toolbar theme, and if that attribute is
	 * missing the previous iconColor stays. The indicator colour is then derived, and both colours
	 * are applied to every control in the bar.
	 */
	private void applyThemeColors(int iconColor) {
		if (iconColor == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, resId));
				this.iconColor = iconColor;
			}
		}
		else {
			this.iconColor = iconColor;
		}
		indicatorColor = this.iconColor;
		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, resId), this.iconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.iconColor);
		}
		TextView elapsedTime = (TextView) findViewById(R.id.time_current);
		if (elapsedTime != null) {
			elapsedTime.setTextColor(this.iconColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.iconColor);
		}
	}

	private boolean isNewHtml(String url) {
		// Returns false for null and for the last URL that failed, so that stream is not queried
		// again.
		boolean result = url != null && !url.equals(lastBadHtml);
		return result;
	}

	private boolean isCachedFilePresent(String fileName) {
		// True only when the cache service is bound, the name is non-empty and the file exists at
		// the path the service gives for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * With metadata, the title gets the description after a blank line, and the status block lists
	 * online state, listeners, peak, maximum and bitrate. Artist, album and year are cleared in
	 * both cases, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + lineSep + lineSep + metadata.getDescription() : item.title;
			// A non-zero onlineStatus selects the online text.
			trackInfoShoutcast = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the pending track info fetch.
	 */
	void resetTrackInfoState() {
		metadataTask = null;
		infoItem = null;
	}

	/**
	 * Shows the track info dialog from its top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the "getting track info" dialog.
	 */
	void prepareTrackInfo() {
		removeDialog(3);
	}

	/**
	 * Clears the fetch state at once. The dialog work is posted to handler, so it runs on the main
	 * thread whatever thread the callback used; it swaps dialog 3 for dialog 2, scrolled to the
	 * top.
	 */
	void postTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		infoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item the request is only recorded, and onCreateOptionsMenu starts it once
		// the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else {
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
	 * Stores the pending request. If the storage permission is missing, it shows a rationale first
	 * or requests at once, using type as the request code, and onRequestPermissionsResult resumes
	 * the work. If the permission is already granted, it sets the sound now and clears the pending
	 * state.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingPermissionCode = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog
					(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingPermissionCode still holds type here unless a
										// cancel reset it, so it serves as the request code.
										ActivityCompat.requestPermissions(Audio565711.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
									}

									default: {
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						}
					);
				return;
			}

			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		}

		switch (type) {
			case 1: {
				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves type and position, asks for confirmation, then opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingPermissionCode = type;
		pendingTrackIndex = position;

		showConfirmDialog
			(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							default: {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				}
			);
	}

	/**
	 * Needs mounted external storage, a valid item that is not a live stream, and telephony for
	 * the ringtone type. It passes the item, the folder and the type to SetRingtoneService; each
	 * other case shows a toast instead.
	 */
	private void setRingtoneOrSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {
				if (item.source.isLiveStream() == false) {
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

						ringtoneIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}

					else {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
				}

				else {
					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
					toast.show();
				}
			}

			else {
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		else {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
		}

		// Only the three RingtoneManager types have names; any other type throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopTimeBlink() {
		// Forces the view visible, so stopping in the middle of a blink does not leave the time
		// hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart through its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * When the service is missing or holds another playlist, everything resets to zero with no
	 * track and the method returns. Otherwise it sets the maximum, position, times and, when still
	 * a placeholder, the title. It starts the progress loop while playing and attaches a listener
	 * that forwards user drags to the service.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingOurPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (!audioService.hasTrack()) {
			seekBar.setProgress(0);
		}

		else {
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when no text or the no_track placeholder is showing, so
			// text set by broadcasts is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			String seekTimeString = "0:00";
			int position = audioService.getPosition();

			if (position != -1) {
				seekBar.setProgress(position);
				seekTimeString = TimeFormatter.format(position);
			}

			else {
				seekBar.setProgress(0);
			}

			setCurrentTime(seekTimeString);
			String durationTimeString = "0:00";
			int duration = audioService.getDuration();

			if (duration != -1) {
				durationTimeString = TimeFormatter.format(duration);
			}

			setTotalTime(durationTimeString);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		seekBar.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek, and only while the service plays this playlist; the
				// elapsed label follows the drag either way.
				if (fromUser && audioService != null) {
					if (isPlayingOurPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		}));

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Takes the service from the binder, refreshes the bar and restarts the blink if the service
	 * is paused. An empty service gets this playlist; a service holding the same playlist lends
	 * its own object, so both share one state. Any pending autoplay then runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service playlist with zero tracks is treated the same as having none.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here the local field refers to the service's object, so cursor changes
					// on either side are seen by both.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}

				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateNowPlayingState();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private void updateNowPlayingState() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service receives its current data file and a preload of this playlist's
			// cache file once it connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.preload("Audio565711_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// On disconnect, the bound flag and the binding holder are cleared.
			cacheBound = false;
			cacheBinding = null;
		}
	};
}
