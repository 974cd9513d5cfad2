/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, binds
 * to AudioService and mirrors the service's playback in play/pause buttons, a seek bar, time
 * labels and a title line. Playlists that need expansion go through Audio565699_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into the activity's
 * playlist and hands to the service; other playlists are built at once from resource arrays.
 * onCreate must create localBroadcastManager before onStart binds the service and registers the
 * three receivers, and onStop undoes both. Shuffle and repeat modes live in a named preferences
 * file and are pushed to both the activity's and the service's playlist. Context menu actions set
 * a track as ringtone, notification or alarm sound after a write-settings and storage permission
 * chain, share a description, or fetch track metadata for a dialog.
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
import android.os.Parcelable;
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

public class Audio565699 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * These four flags decide which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on the matching group; all start true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
	 * icon; when false it removes the item.
	 */
	private boolean shareMenuVisible = true;

	private static boolean enabled = true;
	/**
	 * Set from a swatch's primary color in onToolbarSwatchReady and painted as the background of
	 * the music controls bar.
	 */
	private int toolbarColor;

	private static final String EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Request codes 1 to 3 serve both as the permission request code and as the action type;
	 * onRequestPermissionsResult matches them by the literal values 1, 2 and 3, so changing a
	 * constant here breaks that switch.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;
	
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it must
	 * differ from 1 to 3 so the two result paths never meet.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * One helper shared by all instances of the activity, used only to decide whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppTitles, and the share actions use it
	 * for the fallback app title.
	 */
	int appThemeId = -1;
	
	/**
	 * Remembers the sound type and track across the asynchronous permission steps; -1 means
	 * nothing pending, and every dialog cancel, refusal or completed result resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * One reused toast, so showToast replaces a visible message instead of stacking new ones.
	 */
	private Toast toast = null;
	/**
	 * Last text put in the title line, kept even when the view is missing; it is saved in instance
	 * state and compared with the no_track string to decide whether a new text may replace it.
	 */
	private String statusText;
	/**
	 * Starting icon tints; applyThemeColors replaces them in onCreate when a toolbar theme or
	 * swatch color exists, otherwise these values stay in use.
	 */
	private int iconColor = -536870913;
	private int secondaryIconColor = -536870913;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBindPending marks a bindService call
	 * still waiting. Together they keep onStart and playTrack from binding twice and tell onStop
	 * whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Refresh action item whose expanded action view shows progress; null before the menu exists
	 * or when the refresh item is removed, in which case progressWhenReady defers the animation.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True while the track info dialog is meant to be visible; saved across recreation and read by
	 * onPrepareDialog before it fills any field.
	 */
	boolean showingTrackInfo;

	/**
	 * Stores the text in statusText even when no view is found, so later restores and comparisons
	 * still see it; the view is looked up lazily because onStop and playTrack clear the cached
	 * reference.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Called on every state change away from Paused; it stops the blink and forces the
	 * current-time label visible, otherwise a blink phase could leave it hidden.
	 */
	void stopTrackTitleBlink()
	{
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Used only for the Paused state; the timer's runnable toggles the current-time label.
	 */
	private void startTrackTitleBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Same lazy lookup as the title: the cached view may be null after onStop, so it is found
	 * again before use.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Puts the seek bar and current-time label back to the start, used when the service reports
	 * Stopped.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * The argument means "playing"; it only counts when the service holds this activity's
	 * playlist. Playing shows pause and hides play; anything else shows play. For example, with
	 * the service playing another screen's list, play stays visible here.
	 */
	private void updatePlayControls(boolean visible)
	{
		// Forcing false for a foreign playlist keeps this screen from showing a pause button for
		// audio it did not start.
		visible = (visible && isServicePlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/** Start playback of the track at the given position of the current playlist.
	 */
	private void playTrack(int position)
	{
		// The activity playlist's cursor moves first, then the same playlist object goes to the
		// service with auto-play off and the position passed as TRACK_INDEX. Nothing happens when
		// the adapter has no item at that position or no service reference exists yet.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem song = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (song != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// Each hand-over to the service resets startIndex to 0 before the play intent is
				// sent.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next setTrackTitleText look it up
				// again.
				trackTitleView = null;
				// When not yet bound, binding with the same play intent lets onServiceConnected
				// refresh the UI; when bound, the UI is refreshed at once.
				if (!serviceBound)
				{
					serviceBindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out)
	{
		// The keys written here are the ones onCreate reads back; renaming one on either side
		// loses that value on rotation.
		super.onSaveInstanceState(out);
		if (pendingTrackInfoItem != null)
		{
			// save the pending track item
			Parcelable parcelable = pendingTrackInfoItem;
			out.putParcelable("GettingTrackInfo", parcelable);
		}
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only read from the live dialog view while it is showing; otherwise
		// the last stored trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefresh);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Created and registered in onStart, unregistered and cleared in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Listens for the two actions of SetRingtoneService, registered on the local broadcast manager
	 * in onStart.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Polls the service once a second and moves the seek bar and current-time label; a position of
	 * -1 shows "0:00". It reschedules itself on the seek bar only while the service reports
	 * playing, so a pause or stop ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// When seekBar is null, as after onStop, the runnable ends without
					// rescheduling, which stops polling for a stopped screen.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				traceSeekBar();
			}
		}
	};

	/**
	 * Receives the service's state, position, now-playing text, track and error broadcasts
	 * registered in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service holds this activity's playlist, so
			// events from another screen's playback never change these controls.
			if (!isServicePlayingPlaylist())
			{
				return;
			}

			if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action))
			{
				// handle a state change action
				String stateName = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
				intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state name that PlaybackState does not define, and for a
				// missing name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				RecyclerView.Adapter adapter;
				switch (playbackState)
				{
					// Preparing shows the new now-playing text, switches to the pause button and
					// resets the progress display before the duration is known.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayControls(true);
						stopTrackTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped clears the title unless it already shows the no_track message, so
					// that message survives a stop.
					case Stopped:
					{
						resetProgress();
						updatePlayControls(false);
						stopTrackTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;
					}
					// Playing goes through refreshPlaybackUi, which sets the seek bar maximum and
					// starts the progress polling chain.
					case Playing:
					{
						traceRefreshPlaybackUi();
						refreshPlaybackUi();
						updatePlayControls(true);
						stopTrackTitleBlink();
						break;
					}
					// Paused keeps the play button visible and blinks the current-time label.
					case Paused:
					{
						updatePlayControls(false);
						startTrackTitleBlink();
						break;
					}
					default:
						break;
				}
				// The list is redrawn after every state change so rows can show the current
				// track's state.
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position comes from the SEEK_POSITION extra, with 0 if it is absent.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
					traceSeekBar();
			}
			else if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes the no_track message; a non-empty text while
				// the service is stopped blanks the title unless no_track is already shown.
				traceNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null)
					{
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.soltevo.moha_lasquale.broadcast.ERROR".equals(action))
			{
				// A missing error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}

	/**
	 * Any broadcast it receives triggers startCacheRefresh.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			startCacheRefresh();
		}
	}

	/**
	 * Handles the playlist manager's answers; the playlist itself is not in the intent but is read
	 * through Audio565699_PlaylistManager.getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean autoPlay = true;
			if ("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// autoPlay stays true only when a service exists and holds no playlist or the same
				// one; the setPlaylist call below relies on that to know audioService is not null.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					autoPlay = false;
				}
				// Repeat and shuffle modes from preferences override whatever modes the loaded
				// file carried.
				Playlist.RepeatMode rm = loadRepeatMode();
				Playlist.ShuffleMode sm = loadShuffleMode();
				Playlist loadedPlaylist = Audio565699_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					// The service's current track is carried into the new list before the adapter
					// is refreshed, so the list and any autoplay in refreshTrackList see the right
					// index.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();
					// Only the loaded case writes the playlist back; the expand request below
					// already asks the manager to save after expanding.
					savePlaylist();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					traceRefreshPlaybackUi();
					refreshPlaybackUi();
					traceSeekBar();
					// check the paused condition last because there are more variations
					if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startTrackTitleBlink();
					startCacheRefresh();
				}
			}
			else if ("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that finds no usable file falls back to rebuilding the playlist from the
				// resource arrays, which later answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as the loaded case, without saving; the refresh animation stops
				// even when no playlist came back.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					autoPlay = false;
				}
				Playlist.RepeatMode rm = loadRepeatMode();
				Playlist.ShuffleMode sm = loadShuffleMode();
				Playlist expandedPlaylist = Audio565699_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					startCacheRefresh();
				}
				stopRefreshAnimation();
			}
			else if ("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with valueOf, so a name outside PlaylistStatus
				// throws; only an expanding error changes the screen, by stopping the refresh
				// animation.
				String state = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");
				if (state != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(state);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts, appends the URI for remote
	 * items, uses the URI alone when there is no title, and always wraps the result in the
	 * listening_to string. For example, title "Song", no artist, album "LP", year "1999" gives
	 * "Song (LP, 1999)".
	 */
	private String describeNowPlaying(AudioItem song)
	{
		StringBuilder sb = new StringBuilder();
		if (song != null)
		{
			String title = song.title;
			if (title != null && title.length() > 0)
			{
				String artist = song.artist;
				String album = song.album;
				String year = song.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				sb.append(title);
				if (hasArtist || hasAlbum || hasYear)
				{
					sb.append(" (");
					if (hasArtist)
					{
						sb.append(artist);
						if (hasAlbum)
						{
							sb.append(", ");
							sb.append(album);
						}
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasAlbum)
					{
						sb.append(album);
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasYear)
					{
						sb.append(year);
					}
					sb.append(")");
				}
				// Remote items append their URI after a space so a shared text includes the link.
				if (song.isRemote())
				{
					if (sb.length() > 0)
						sb.append(" "); // add space before URL
					sb.append(song.uri);
				}
			}
			else
			{
				title = song.uri;
				if (title != null && title.length() > 0)
					sb.append(song.uri);
			}
		}
		// A null song or one with neither title nor URI still yields the listening_to text, with
		// an empty argument.
		return getString(R.string.listening_to, sb.toString());
	}

	/**
	 * With a refresh item present its action view is expanded; otherwise progressWhenReady is set
	 * so onCreateOptionsMenu starts the animation once the menu exists.
	 */
	private void startRefreshAnimation()
	{
		boolean progress = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}
		progressWhenReady = progress;
	}

	/**
	 * Clearing progressWhenReady keeps a later menu creation from restarting the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the pending type and track first, because the permission result and the rationale
	 * dialog read them later. With the permission granted it applies the sound at once; otherwise
	 * it asks, either directly or after a rationale dialog, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void requestStoragePermissionAndSave(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionTrack = position;
		// WRITE_EXTERNAL_STORAGE is checked at runtime; on an already granted permission no
		// request or dialog appears.
		if (ContextCompat.checkSelfPermission(this, EXTERNAL_STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED)
		{
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, EXTERNAL_STORAGE_PERMISSION))
		    {
		        // Show an explanation to the user; the permission is requested
		        // again once the user confirms.
		    		DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
		    		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// The request code is read from the field when the user taps OK, so it
							// is whatever type was stored when the dialog opened.
							case Dialog.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio565699.this,
						                new String[]{EXTERNAL_STORAGE_PERMISSION},
						                pendingPermissionRequest);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
		    		};
		    		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		    		{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
		    		};
		    		showConfirmDialog(getString(R.string.file_save_permission_request), okCancelListener, cancelListener);
		    		
		    }
		    else
		    {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{EXTERNAL_STORAGE_PERMISSION},
		                type);
		        // type is an app-defined int constant. The callback method gets the
		        // result of the request.
		    }
		}
		else
		{
			// A type outside the three request constants sets nothing, but the pending values are
			// still cleared.
			switch (type)
			{
				case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Explains the write-settings need and, on OK, opens the system screen; onActivityResult then
	 * continues into the storage permission step using the stored type and track.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionTrack = position;
		DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case Dialog.BUTTON_POSITIVE:
				{
					// The package URI opens the write-settings screen for this application only.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case Dialog.BUTTON_NEGATIVE:
				default:
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), okCancelListener, cancelListener);

    }

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okCancelListener)
			.setNegativeButton(android.R.string.cancel, okCancelListener)
			.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Only the first grant result is checked, since one permission is requested; an empty result
	 * array counts as refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case 1: // REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: // REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
                	setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: // REQUEST_EXTERNAL_STORAGE_FOR_ALARM
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    // Pending values are cleared for every request code, including ones passed to the
	    // superclass.
	    pendingPermissionRequest = -1;
	    pendingPermissionTrack = -1;
	}
	
	/**
	 * Only the write-settings screen's result is handled here; every result also goes to the
	 * superclass afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// The permission is checked directly instead of trusting resultCode; when granted,
				// both pending values must still be set before the storage step runs.
				if (canWriteSettings())
				{
					// permission has been granted
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
						requestStoragePermissionAndSave(pendingPermissionRequest, pendingPermissionTrack);
				}
				else
				{
					// permission not granted
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies a track as ringtone, notification or alarm sound by starting SetRingtoneService with
	 * the item, the playlist's folder and the RingtoneManager type. Each failed check, no mounted
	 * storage, no playlist, an invalid index, a live stream, or a ringtone on a device without
	 * telephony, shows a toast and stops.
	 */
	private void setRingtoneOrSound(int position, int type)
	{
		// Checks if a volume container is attached to the primary shared/external storage media.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			AudioItem item;
			if (playlist != null)
			{
				item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null)
				{
					// Live streams have no fixed file, so they cannot become a sound.
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones are refused on devices without a phone; notification and alarm
					// sounds are still allowed there.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(Audio565699.this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws, and the callers here
	 * only pass the three supported types.
	 */
	private String describeSoundType(int type)
	{
		int resId;
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Sets the manager's current playlist to one built from the expander settings with no tracks
	 * added, then sends the four resource array ids and the file name in the EXPAND intent and
	 * starts the refresh animation. The answer comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// Rebuilds the playlist from the four track resource arrays, using the same id and file
		// name as the load path.
		Intent expandIntent = new Intent("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565699_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same playlist id string is used in onCreate when the playlist is built directly from
		// the arrays.
		expander.playlistId = "Audio565699/playlist_1005944_865048_565699";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = Audio565699.this.getClass().getName();
		Audio565699_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565699_track_files);
		expandIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565699_track_titles);
		expandIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565699_track_descriptions);
		expandIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565699_track_types);
		expandIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565699_playlist.json");
		expandIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Background pass that reconciles each playlist track's cache entry with the cached file on
	 * disk and with the service's current track, returning whether any entry changed. The activity
	 * field must be set before execute, and both loops check isCancelled so onStop's cancel(true)
	 * ends them early.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio565699 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Without a playlist or a cache service there is nothing to reconcile and the result
			// is false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean hasWiFi = NetworkChecker.isWifi();
				boolean isConnected = NetworkChecker.isConnected();
				if (activity.audioService != null)
				{
					AudioItem currentItem;
					String currentUrl;
					// The current item is only taken from the service when it plays this playlist;
					// otherwise AudioItem.empty() is used for the comparisons.
					boolean currentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					currentItem = (currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem song = activity.playlist.getItem(i);
						if (song != null)
						{
							currentUrl = song.uri;
							boolean sameTrack = song.isSameAs(currentItem);
							// Tracks without a cache entry are skipped here but can still get
							// their playing state written below.
							if (activity.audioCacheService.hasEntry(currentUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(currentUrl);

								// An entry marked downloaded keeps the mark only when WiFi is
								// present and the file exists; otherwise the mark is removed.
								if (cacheItem.downloaded)
								{
									boolean ok = hasWiFi && activity.cachedFileExists(cacheItem.fileName);
									if (!ok)
									{
										activity.audioCacheService.markDownloaded(currentUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// mark the file as downloaded if it is still present; otherwise
									// return the item to the default state.
									boolean ok = hasWiFi && activity.cachedFileExists(cacheItem.fileName);

									// A DOWNLOADED state without the downloaded mark is settled
									// one way or the other, and both outcomes count as a change.
									if (ok)
										activity.audioCacheService.markDownloaded(currentUrl, true);
									else
										activity.audioCacheService.setStatus(currentUrl, CacheItem.CacheState.NONE);
									changed = true;
								}

								// possibly start downloading a file
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start caching only while connected and only for
								// downloadable tracks that are not live streams.
								if (isConnected && state == CacheItem.CacheState.QUEUED)
								{
									if (song.isDownloadable() && !song.source.isLiveStream())
									{
										activity.audioCacheService.cacheMap(song.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current track of this playlist is set to STOPPED.
									if (!currentlyPlaying || !sameTrack)
									{
										activity.audioCacheService.setStatus(currentUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// check for the item currently playing
							if (currentlyPlaying && sameTrack)
							{
								// correct item state
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(currentUrl, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(currentUrl, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.audioCacheService.setStatus(currentUrl, CacheItem.CacheState.PAUSED);
								else
									continue;
								// A current track that is neither playing nor paused is skipped by
								// the continue above, so only a written state counts as a change.
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the downloaded marks are reconciled
					// against the files.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem song = activity.playlist.getItem(i);
						if (song != null)
						{
							String url = song.uri;
							if (activity.audioCacheService.hasEntry(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A still-present file with WiFi leaves the entry alone; every
								// other downloaded or DOWNLOADED entry is rewritten and counted.
								if (cacheItem.downloaded)
								{
									boolean ok = hasWiFi && activity.cachedFileExists(cacheItem.fileName);
									if (ok)
										continue;
									activity.audioCacheService.markDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									// mark the file as downloaded if it is still present; otherwise
									// return the item to the default state.
									boolean ok = hasWiFi && activity.cachedFileExists(cacheItem.fileName);

									if (ok)
										activity.audioCacheService.markDownloaded(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean result is what onPostExecute casts back.
			return new Boolean(changed);
		}

		/**
		 * Redraws the list only when the task was not cancelled, something changed and the list
		 * still exists.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * A null or empty name, or no cache service, counts as missing; otherwise the name is resolved
	 * through the cache service's path before checking the file.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	// The following checks have fixed results; callers ignore them except where noted.
	private static boolean traceRefreshPlaybackUi()
	{
		return true;
	}

	private static boolean traceSeekBar()
	{
		return false;
	}

	private static boolean traceNowPlayingText()
	{
		return true;
	}

	// Always reports that no cache refresh was started.
	private static boolean startCacheRefresh()
	{
		return false;
	}

	/**
	 * Asks the playlist manager to read the JSON playlist file if it is no older than the given
	 * age; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. One day is 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.action.LOAD", null, this, Audio565699_PlaylistManager.class);
		loadIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565699_playlist.json");
		loadIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Reads REPEAT_MODE from the shared named preferences with OFF as default; a stored name that
	 * RepeatMode lacks makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences settings = getPreferences2();
		Playlist.RepeatMode value = null;
		if (settings != null)
			value = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		// Because getString falls back to a non-null default, this chain only runs when no
		// preferences object is available; it then tries the playlist, the service, and finally
		// OFF.
		if (value == null)
		{
			if (playlist != null)
				value = playlist.repeatMode;
			else if (audioService != null)
				value = audioService.getRepeatMode();
			else
				value = Playlist.RepeatMode.OFF;
		}
		return value;
	}

	/**
	 * Same lookup for the shuffle mode under the PLAYLIST_MODE key, falling back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences settings = getPreferences2();
		Playlist.ShuffleMode value = null;
		if (settings != null)
			value = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (value == null)
		{
			if (playlist != null)
				value = playlist.shuffleMode;
			else if (audioService != null)
				value = audioService.getShuffleMode();
			else
				value = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return value;
	}

	/**
	 * True when Playlist.isExpandable says the track arrays need the manager; saved across
	 * recreation, it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start the first track once both playlist and service exist; consumed by
	 * refreshTrackList or onServiceConnected.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the start intent's AutoPlayTrack extra, -1 for none; whichever of
	 * refreshTrackList and onServiceConnected first sees both playlist and service resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Keeps the refresh menu item; set for expandable playlists and saved in instance state.
	 */
	private boolean needRefresh;
	/**
	 * Records that the refresh animation was asked for before the menu existed.
	 */
	private boolean progressWhenReady;

	/**
	 * Created with the activity, so posted runnables run on its thread; used to change dialogs
	 * from metadata task callbacks.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's playlist; after a service connection it can be replaced by the service's own
	 * instance of the same list.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * On connection it takes the service from the binder, refreshes the controls, blinks if
	 * paused, reconciles the playlists and runs any pending autoplay, then updates the mode
	 * indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			refreshPlaybackUi();
			traceSeekBar();
			// check the paused condition last because there are more variations
			if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startTrackTitleBlink();
			if (playlist != null && audioService != null)
			{
				Playlist loadedPlaylist = audioService.getPlaylist();
				// A non-empty service list of the same playlist wins, so activity, adapter and
				// service share one object and its current index.
				if (loadedPlaylist != null && loadedPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(loadedPlaylist))
					{
						playlist = loadedPlaylist;
						audioService.startIndex = 0;
						// startCacheRefresh returns false, so the service's auto-play flag is
						// cleared here.
						audioService.setAutoPlay(startCacheRefresh());
						startCacheRefresh();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(loadedPlaylist);
					}
				}
				else
				{
					// An empty or missing service list is replaced by the activity's playlist; a
					// different non-empty list is left in the service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(startCacheRefresh());
				}
				startCacheRefresh();
				// A specific autoplay track takes priority over the play-from-start request, and
				// both are cleared after use.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateModeIndicators();
		}

		// Only the flag changes; the audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Cache service reference and its binding state, filled by audioCacheServiceConnection.
	 */
	private AudioCacheService audioCacheService;
	private CacheBinding audioServiceBinding;
	private boolean cacheServiceBound;
	/**
	 * On connection the cache service gets its current data file and preloads this screen's own
	 * cache file.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio565699_cache.dat");
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioServiceBinding = null;
			startCacheRefresh();
		}
	};

	/**
	 * Receiver fields stay null while unregistered; onStart creates and registers them, onStop
	 * unregisters and clears them.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Phase of the blink: the next tick shows the label when true, hides it when false.
	 */
	private boolean trackTitleBlinkOn = false;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Each tick toggles the current-time label; INVISIBLE keeps its layout space so the controls
	 * do not shift while blinking.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(trackTitleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				trackTitleBlinkOn = !trackTitleBlinkOn;
			}
		}
	});

	/**
	 * Parent screens come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.canReachParent(this, "material");
	}

	/** Saves the list position, the player state and the current track.
	 */
	private void savePlaybackState()
	{
		// Stores the first completely visible row, 0 when none is fully visible, in the activity's
		// own preferences, plus the playlist's state name and current index; refreshTrackList
		// scrolls back to that row.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Binds to AudioService unless a binding exists or is pending, registers the three receivers
	 * on localBroadcastManager, and refreshes the controls, which show no_track until the service
	 * connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);

		// if service is not currently bound
		if (!serviceBound && !serviceBindPending)
		{
			// Marked pending before bindService so a second onStart before the connection arrives
			// does not bind again.
			serviceBindPending = true;
			Intent intent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
			// bind to the update service
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks keep a receiver from being registered twice; onStop clears each field
		// after unregistering.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
			// set the intent filter category
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
			// set the intent filter category
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			// listen to the playlist manager's LOAD, SAVE, EXPAND and ERROR broadcasts
			IntentFilter intentFilter = new IntentFilter("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.broadcast.ERROR");
			// set the intent filter category
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
	 * cache task, unbinds, stops blinking and unregisters receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio565699_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// A pending binding is unbound as well, since bindService was already called for it.
		if (serviceBound || serviceBindPending)
		{
			// unbind the service
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		stopTrackTitleBlink();

		if (audioServiceReceiver != null)
		{
			// unregister listener
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			// unregister listener
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			// unregister listener
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// set the references to null
		trackTitleView = null;
		// Clearing the seek bar ends the progress polling chain, and both views are found again on
		// the next update.
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The list position is saved on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Cancelling the metadata task and dropping the pending item keeps a finished lookup from
	 * opening a dialog on a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A primary color of -1 means no swatch color; the secondary color goes to applyThemeColors,
	 * where -1 means "derive from the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the broadcast manager, controls and list, restores saved state, reads an autoplay
	 * request and obtains the playlist, either by loading or expanding through the manager or by
	 * building it directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must exist before onStart registers the receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio565699_activity_title);
		// The music controls stub is inflated with NO_ID, so the inflated layout keeps its own
		// ids; if inflation yields nothing the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}
		// add listener to the play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		// add listener to the pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		// add listener to the previous button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		// add listener to the next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// A fixed-size RecyclerView with a linear layout manager; savePlaybackState and
		// refreshTrackList use this manager for the saved row.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the theme id as unset, so only the first resolution is taken from AppTitles.
		if (appThemeId == -1)
			appThemeId = AppTitles.getDefaultTitleIndex(this);

		boolean restoringTrackInfo;
		// Restores track info fields, status text, refresh animation state and the expandable flag
		// saved in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info lookup in progress also counts as restoring, which makes the playlist
			// load below ignore the one-day age.
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// AutoPlayTrack defaults to -1, meaning no track to start.
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// With the manager idle the playlist is obtained now; with it busy loading or expanding,
		// the result arrives through PlaylistManagerReceiver.
		if (!Audio565699_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio565699_track_types, R.array.Audio565699_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Expandable lists load their JSON file with a one-day age limit; while track info
				// is showing or being restored, 0 is passed instead.
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 24 * 60L * 60L * 1000L : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// modes from preferences, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio565699/playlist_1005944_865048_565699";
				Playlist.PlaylistExpander trackBuilder = builder
					.addTracks(this,
						R.array.Audio565699_track_files,
						R.array.Audio565699_track_titles,
						R.array.Audio565699_track_descriptions,
						R.array.Audio565699_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = Audio565699.this.getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			// Only a fresh start recomputes the expandable flag; a recreated activity keeps the
			// value restored from its saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio565699_track_types, R.array.Audio565699_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already running shows the refresh animation, deferred until the menu
			// exists if needed.
			if (Audio565699_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The current display rotation is remembered in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive the icon colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * For expandable lists, a manager status of EXPANDED re-runs the expansion and SAVED reloads
	 * the file with a one-day age; other statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio565699_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMilliseconds = 24 * 60L * 60L * 1000L;
				loadPlaylistFile(maxAgeMilliseconds);
			}
		}
	}

	/**
	 * Creates the adapter once, with this activity as click and context menu listener, later only
	 * swaps its playlist; then scrolls to the saved row and runs any pending autoplay.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// Without a RecyclerView the method returns before any autoplay check.
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					(PlaylistAdapter.ItemClickListener) Audio565699.this,
					(PlaylistAdapter.ContextMenuListener) Audio565699.this,
					Audio565699.this,
					playlist,
					R.layout.audio_list_row_audio565699));
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if (adapter != null)
				((PlaylistAdapter) adapter).setPlaylist(playlist);
		}

		// listIndex is the row savePlaybackState stored, 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
		// Autoplay waits for both the playlist and the service; for example, autoPlayTrack 2 with
		// the service playing any list does not start playback but is still reset to -1.
		if (playlist != null && audioService != null)
		{
			boolean autoPlay = false;
			boolean sameList;
			// Autoplay happens only while the service is stopped, or paused on a different list.
			// autoPlayTrack is consumed either way.
			if (autoPlayTrack >= 0)
			{
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
					autoPlay = true;
				else if (audioService.isPaused())
					autoPlay = !sameList;
				if (autoPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With no autoplay request at all the method returns early; autoPlayPending is
				// already false then.
				if (autoPlayPending)
				{
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped())
						autoPlay = true;
					else if (audioService.isPaused())
						autoPlay = !sameList;
					if (autoPlay)
						playTrack(0);
				}
				else
					return;
			}
			// Reached only when an autoplay request was examined, whether or not playback started.
			autoPlayPending = false;
		}
	}

	/**
	 * Shows or removes the share item, keeps the refresh item only when needRefresh is set, and
	 * starts the refresh animation if it was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is set to always show, with its icon, only when shareMenuVisible holds.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument superclass variant finishes the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat radio items from the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				// OFF and any other mode keep the repeat_mode_off item checked.
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items leaving success true are handled here; false passes the item on to the superclass as
	 * well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = true;
		switch (item.getItemId())
		{
			// The shuffle items change the mode and still report false, so the superclass also
			// sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				success = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				success = false;
				break;
			// Repeat items only apply with a playlist; without one they go to the superclass
			// unchanged.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					success = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					success = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					success = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the list position, then rebuilds the playlist through the manager.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Text priority: the service's now-playing text unless empty or no_track, plus the URL
			// of a remote item; otherwise the activity playlist's current item; otherwise the
			// listening_to text with the app title.
			case R.id.share:
			{
				Audio565699 activity = Audio565699.this;
				String nowPlaying = "";
				String url;
				if (activity.audioService != null && activity.audioService.hasTrack())
				{
					String title = activity.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(activity.getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);
					AudioItem song = activity.audioService.getCurrentItem();
					if (song != null && song.isRemote())
					{
						url = song.uri;
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += url;
					}
				}
				else if (activity.playlist != null && activity.playlist.getCurrentIndex() != -1)
				{
					// Used when the service has no track but the activity playlist has a current
					// index.
					nowPlaying = describeNowPlaying(activity.playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(activity, activity.appThemeId));

				// Shares plain text through the system chooser of ACTION_SEND handlers.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				activity.startActivity(i);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				success = false; // necessary because there is no parent Activity
				break;
		}
		// Handled items return true; the rest take the superclass result.
		return (success ? success : super.onOptionsItemSelected(item));
	}

	/**
	 * Records that the activity is being kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dispatches the control buttons by view id; prev and next command the service only when it
	 * plays this playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int which = v.getId();
			// Play hands the playlist to the service and starts the playlist's current index, or 0
			// without a playlist.
			if (which == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// TRACK_INDEX tells the service which track of the handed playlist to play.
					intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (which == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (which == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (which == R.id.prev)
			{
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// When the service plays another list, prev and next only move this playlist's
					// cursor and redraw the rows; no playback starts.
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (which == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (which == R.id.indicator_shuffle)
			{
				// The indicator toggles between sequential and shuffle and shows a toast for the
				// new state.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (which == R.id.indicator_repeat)
			{
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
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

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio565699_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the track position and its group id selects the action that
	 * onContextItemSelected performs.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem song = playlist.getItem(position);
			if (song != null)
			{
				menu.setHeaderTitle(song.title);
				// Group 6, track info, is only offered when the position yields an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs telephony, matching the refusal in setRingtoneOrSound.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the track position and the group id selects the action, as set up in
		// onCreateContextMenu. An id of -1 goes to super.
		int position = menuItem.getItemId();
		// Groups 1 to 3 share one flow: the write-settings permission first, then the storage
		// permission, both ending in setRingtoneOrSound.
		if (position != -1)
		{
			Intent intent;
			switch (menuItem.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						// With write access already granted the flow skips the settings screen and
						// goes straight to the storage permission.
						if (canWriteSettings())
						{
							requestStoragePermissionAndSave(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, position);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, position);
							return true;
						}
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSave(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
							return true;
						}
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSave(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, position);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, position);
							return true;
						}
					}
					break;
				// Group 4 shares the chosen track's description; a missing item or playlist shows
				// a toast and falls through to return true.
				case 4:
					if (shareEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								String theText = describeNowPlaying(item);
								if (theText.length() == 0)
									theText = getString(R.string.listening_to, AppTitles.getTitle(this, appThemeId));
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, theText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				// Group 6 stores the item and opens the progress dialog; onPrepareDialog starts
				// the metadata lookup for it.
				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							item.source.isLiveStream();
							pendingTrackInfoItem = item;
							Audio565699.this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					return true;
				// Group 11 downloads a track and plays it afterwards: the cache service gets a
				// PendingIntent for a PLAY intent carrying the playlist id, title and a nested
				// PendingIntent that reloads the playlist file.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem song = playlist.getItem(position);
						if (song != null && song.isDownloadable() && !song.source.isLiveStream())
						{
							// Each PendingIntent here takes its own request code from IdGenerator.
							int requestCode = IdGenerator.next();
							Playlist thisList = playlist;
							String title = song.title;
							Intent intent2 = new Intent("com.soltevo.moha_lasquale.audio.action.PLAY", null, this, AudioService.class);
							intent2.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", position);
							intent2.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
							if (thisList != null)
								intent2.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", thisList.id);
							intent2.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX", Audio565699_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								intent2.putExtra("com.soltevo.moha_lasquale.extra.TITLE", title);

							intent = Audio565699_PlaylistManager.createLoadIntent(this, "Audio565699_playlist.json");
							intent2.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent2, 0);

							if (autoplayIntent != null)
							{
								// With a bound cache service the download is requested directly;
								// otherwise a DOWNLOAD intent starts the cache service with the
								// same URI and autoplay intent.
								if (audioCacheService != null)
								{
									audioCacheService.download(song.uri, false, true, autoplayIntent);
								}
								else
								{
									intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", song.uri);
									intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
									intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				}
				// Group 12 caches a downloadable, non-live track, directly or through a DOWNLOAD
				// intent with autoplay off.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem song = playlist.getItem(position);
						if (song != null && song.isDownloadable() && !song.source.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.cacheMap(song.uri);
							else
							{
								intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", song.uri);
								intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				// Group 13 cancels a download only when the cache service is bound.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				}
				// Groups 14 and 15 both simply play the track at the position.
				case 14:
				case 15:
				{
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Group 16 pauses only if the item is the service's current track of this
				// playlist; otherwise it falls through.
				case 16:
				{
					boolean sameList = false;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						sameList = true;
					if (sameList)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				// Group 17 stops under the same condition as group 16.
				case 17:
				{
					boolean sameList = false;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						sameList = true;
					if (sameList)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				// Group 18 resets a track's progress to 0: the current track is also seeked to the
				// start, other tracks only get their cached progress reset.
				case 18:
				{
					boolean progressChanged = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								String url = playlist.getUri(position);
								audioCacheService.setProgress(url, 0);
							}
							progressChanged = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								String url = playlist.getUri(position);
								audioCacheService.setProgress(url, 0);
								progressChanged = true;
							}
						}
						// The list is redrawn and true returned only when a progress value changed
						// and an adapter exists; otherwise it falls through.
						if (progressChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Group 19 deletes a cached download, directly or through a DELETE intent.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem song = playlist.getItem(position);
						if (song != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteDownload(song.uri);
							else
							{
								intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", song.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		else
			return super.onContextItemSelected(menuItem);
		// Handled groups that break out of the switch also report the item as consumed.
		return true;
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent starts;
	 * the file name matches the one used for loading.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.soltevo.moha_lasquale.Audio565699.PlaylistManager.action.SAVE", null, this, Audio565699_PlaylistManager.class);
		saveIntent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565699_playlist.json");
		Audio565699_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A fixed named preferences file holding shuffle and repeat modes, separate from the
	 * activity's own preferences that keep the list position.
	 */
	private SharedPreferences getPreferences2()
	{
		return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", MODE_PRIVATE);
	}

	/** Hands the given playlist to the audio service, keeping the service's current track
	 * and playback state when the service already plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// A null service list gets the new playlist directly; a service list for another playlist
		// makes the method return without handing anything over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// The comparison uses the activity's current playlist field; the callers have just
				// set it to newPlaylist.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// If the service list's index no longer points at the service's current item,
					// the new list is searched for that item, first by item, then by URI; for
					// example, a reloaded list with the track moved to index 4 gets current index
					// 4.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state so the UI shows the same
				// state after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Track info content view, created in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Item whose metadata is requested; saved as a Parcelable so a recreated activity can restart
	 * the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Managed dialogs: the track info dialog and an indeterminate progress dialog shown while
	 * metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		if (id == TRACK_INFO_DIALOG_ID)
		{
			// The inflated view is kept so onPrepareDialog can fill it and the scroll position can
			// be saved.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}
				);
			dialog = builder.create();
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling aborts the lookup and removes the dialog, so the next showDialog
					// creates a fresh one that starts a new lookup.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						Audio565699.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			}
			);
			dialog = progress;
		}
		else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	/**
	 * Fills the track info dialog from the stored fields, or starts the right metadata task when
	 * the progress dialog appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID)
		{
			// Nothing is filled unless showingTrackInfo is set, which onTrackInfoReady does before
			// showing this dialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				{
					// Each section, artist, album, year, stream status and description, hides its
					// heading, line and text when its value is empty.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after layout, restoring the
								// offset saved before recreation or 0 for a new dialog.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			// Live streams use HtmlInfoTask, assets AssetMetadataTask, and everything else
			// FileMetadataTask; all report through onTrackInfoReady.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					// A stream whose last lookup failed is not asked again; it shows empty
					// metadata at once.
					if (differsFromLastBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						MetadataTask.Listener trackInfoShowAction = new MetadataTask.Listener()
						{
							@Override
							public void onMetadataReady(TrackMetadata info)
							{
								onTrackInfoReady(item, info);
							}

							// the stream's server gave no status page: don't ask it again
							@Override
							public void onMetadataError(Exception e)
							{
								// Recording the URI makes the next request for this stream skip
								// the network lookup.
								lastBadHtml = item.uri;
								onTrackInfoReady(item, null);
							}
						};
						HtmlInfoTask htmlTask = new HtmlInfoTask(trackInfoShowAction);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					}
					else
					{
						// TrackMetadata.empty() is the value showTrackInfo compares against before
						// using stream details.
						onTrackInfoReady(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					MetadataTask.Listener trackInfoShowAction = new MetadataTask.Listener()
					{
						@Override
						public void onMetadataReady(TrackMetadata info)
						{
							onTrackInfoReady(item, info);
						}
					};
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoShowAction);
						trackInfoTask = assetTask;
						try {
							String title = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set. For example,
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; an empty folder
							// opens "a.mp3".
							if (folder != null && !"".equals(folder))
								title = folder + "/" + title;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(title) });
						}
						catch (IOException e) {
							// When the asset cannot be opened the lookup is dropped and the
							// progress dialog removed.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Removal is posted because this runs inside onPrepareDialog for that
							// same dialog.
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									}
								}
								);
						}
					}
					else
					{
						FileMetadataTask fileTask = new FileMetadataTask(trackInfoShowAction);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Without a pending item, such as after the activity dropped it, the progress
				// dialog just goes away.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					);
			}
		}
	}

	// show the track info dialog from its top
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	// remove the "getting track info" dialog
	void resetTrackInfoProgress()
	{
		removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
	}

	/** Clears the pending request and shows the track info dialog on the UI thread.
	 */
	void onTrackInfoReady(final AudioItem item, final TrackMetadata info)
	{
		// The task and pending item are cleared at once, while the dialog work is posted to the
		// handler's thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog goes first, then the fields are filled and the flag is
					// set before showDialog, because onPrepareDialog fills nothing unless
					// showingTrackInfo is true.
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					differsFromLastBadHtml(item.uri);
				}
			}
			);
	}

	/**
	 * Volatile because the metadata error callback writes it while the UI thread reads it; it is
	 * also saved in instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * A null URL is treated as matching, so no lookup starts for it.
	 */
	private boolean differsFromLastBadHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Fills the trackInfo fields that onPrepareDialog shows; album, artist and year stay empty on
	 * every path.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata info)
	{
		String title;
		String album = "";
		String artist = "";
		String year = "";
		StringBuilder sb;
		String shoutcast = "";
		String description;

		// Real metadata makes the title the item title plus two line separators and the stream
		// description when that is non-empty; for example "Radio" and "Jazz" give "Radio", a blank
		// line, then "Jazz".
		if (info != null && info != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			title = info.getDescription();
			if (title.length() > 0)
				description = item.title + separator + separator + title;
			else
				description = item.title;
			title = description;

			sb = new StringBuilder();
			// The stream block has one line each for online status, current and unique listeners,
			// peak listeners, maximum listeners and bitrate.
			sb.append(getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(separator);
			sb.append(getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_peak_listeners,
					info.peakListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_max_listeners,
					info.maxListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcast = sb.toString();

			description = item.description;
		}
		else
		{
			title = item.title;
			description = item.description;
		}

		// These fields are what onSaveInstanceState saves and onPrepareDialog displays.
		trackInfoTitle = title;
		trackInfoAlbum = album;
		trackInfoArtist = artist;
		trackInfoYear = year;
		trackInfoShoutcast = shoutcast;
		trackInfoDescription = description;
	}

	/**
	 * Applies the mode to the activity's playlist and the service's, updates the indicator, stores
	 * it, and shows the message when one is given; menu callers pass null so no toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageWhenChanged)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service list is shuffled again only when its order differs from the activity's list,
		// so a shared or already matching list is not reordered twice.
		Playlist thisList = (audioService != null ? audioService.getPlaylist() : null);
		if (thisList != null)
		{
			thisList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !thisList.hasSameOrder(playlist))
					thisList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The stored value is what loadShuffleMode and onPrepareOptionsMenu read later.
		SharedPreferences settings = getPreferences2();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (messageWhenChanged != null && messageWhenChanged.length() > 0)
			showToast(messageWhenChanged);
	}

	/**
	 * Reads both modes from preferences, so the indicators follow the stored state rather than the
	 * playlist's.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Sequential and unknown modes show the shuffle icon dimmed; shuffle only switches the tint to
	 * full color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, updates the indicator and
	 * stores the mode under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageWhenChanged)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPreferences2();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (messageWhenChanged != null && messageWhenChanged.length() > 0)
			showToast(messageWhenChanged);
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the single-repeat icon in full color,
	 * ALL_TRACKS the plain icon in full color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch(repeatMode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Display rotation noted in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Derives the icon colors and tints the controls; the mode indicators take the dimmed color
	 * until updateModeIndicators recolors them by mode.
	 */
	private void applyThemeColors(int secondaryColor)
	{
		// -1 asks for the toolbar theme's primary color; without a toolbar theme iconColor keeps
		// its previous value.
		if (secondaryColor == -1)
		{
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, theme));
				iconColor = secondaryColor;
			}
		}
		else
		{
			iconColor = secondaryColor;
		}
		// Without a toolbar theme the secondary color equals iconColor, so nothing is dimmed.
		secondaryIconColor = iconColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			secondaryIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, theme), iconColor);

		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, even when it is paused or stopped.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * Brings every control in line with the service: no service or a foreign playlist resets to a
     * disabled "no track" display; otherwise it sets duration, position, title and buttons and
     * starts progress polling while playing.
     */
    private void refreshPlaybackUi()
    {
		// The seek bar is looked up again each time, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
			if (audioService == null || !isServicePlayingPlaylist())
			{
    		    seekBar.setEnabled(false);
				seekBar.setProgress(0);
        	    updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTrackTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        	return;
			}
    	    // The seek bar is only enabled for this playlist's playback.
    	    seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
    			// The duration becomes the seek bar maximum, so positions and progress use the
    			// same unit.
    			seekBar.setMax(audioService.getDuration());
				// An existing title is kept unless it is missing or shows no_track, so an error or
				// status message is not overwritten.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitleText(audioService.getNowPlayingText());
				}

				String text;
				int progress = audioService.getPosition();
				if (progress != -1)
				{
	            	seekBar.setProgress(progress);
					text = TimeFormatter.format(progress);
				}
				else
				{
	            	seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				int totalTime = audioService.getDuration();
				// A duration of -1 shows "0:00".
				text = (totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
				setTotalTimeText(text);
            	if (audioService.isPlaying())
            	{
            		seekBar.postDelayed(progressUpdater, 1000L);
            	}
            }
            else
            {
            	seekBar.setProgress(0);
            }
        	// The listener is installed again on each refresh, replacing the previous one.
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		       		// Only a change made by the user moves the playhead; external updates
					// of the seekbar leave the playback position alone.
		    		if (fromUser && audioService != null)
		    		{
		    			// Seeking only reaches the service when it plays this playlist, but the
		    			// time label follows the drag either way.
		    			if (isServicePlayingPlaylist())
							audioService.seekTo(progress);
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
        	// The buttons follow whether the service is playing at this moment.
        	updatePlayControls(audioService.isPlaying());
        }
    }
}
