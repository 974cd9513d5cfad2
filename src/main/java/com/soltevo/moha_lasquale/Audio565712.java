/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView, mirrors the state of a
 * bound AudioService in its transport controls and seek bar, and sends play, pause, stop, previous
 * and next requests to that service as intents. The playlist is either built straight from
 * resource arrays or, when those arrays describe an expandable playlist, obtained from
 * Audio565712_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts. Shuffle and repeat modes live in shared preferences and are pushed into both the
 * local and the service playlist. A per-track context menu offers track info (fetched by async
 * metadata tasks behind dialog 3, then shown in dialog 2), sharing, cache actions, and setting the
 * track as a ringtone, notification or alarm sound once permissions are granted.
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

/** Audio */
public class Audio565712 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean trackingEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
	 * passing the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Index of the app title used in share text; -1 means not chosen yet, and onCreate then fills
	 * in AppTitles' default index.
	 */
	int appNameId = -1;
	/**
	 * The pending sound request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It doubles
	 * as the runtime permission request code so onRequestPermissionsResult can tell which sound to
	 * set.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position the pending sound request applies to, or -1 for none; it is reset together
	 * with permissionRequestCode after every outcome.
	 */
	private int permissionRequestTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the current text instead of
	 * building another toast.
	 */
	private Toast toast = null;
	/**
	 * Tint for play, pause, skip buttons and the title and time text; applyThemeColors replaces
	 * this start value from onCreate on.
	 */
	private int themeColor = -536870913;
	/**
	 * Dimmed variant of themeColor, used for the shuffle and repeat indicators when they are off.
	 */
	private int activeColor = -536870913;
	private int toolbarColor;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; with serviceBindPending
	 * it keeps onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set once bindService has been called and before the connection arrives; onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBindPending = false;
	private boolean cacheBound;

	/**
	 * These four flags decide which entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When true the share item is pinned to the toolbar with its icon; when false it is removed
	 * from the menu.
	 */
	private boolean shareActionVisible = true;

	/**
	 * Visibility the next blink applies; flipped on every blink.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so it posts to the thread that built it; dialog changes from
	 * metadata callbacks are run through it.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text given to setTitleText; saved across recreation and compared with the "no track"
	 * string to decide whether a title may be overwritten or blanked.
	 */
	private String statusText;
	/**
	 * The refresh action item, or null when the menu isn't built or has no refresh item; its
	 * action view shows refresh progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was asked for before refreshMenuItem existed; onCreateOptionsMenu
	 * then starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * True while the track info dialog (id 2) is open; saved so the dialog content survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the playlist resources describe a playlist that Audio565712_PlaylistManager must
	 * expand, rather than one built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once service and playlist are both ready; onCreate clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed by
	 * the service connection or refreshPlaylistView, whichever finds both playlist and service
	 * present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The playlist shown in the list; after onServiceConnected or a manager broadcast it may be
	 * the same object the service holds.
	 */
	private Playlist playlist;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most control paths do
	 * nothing while it is null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * These view references are looked up lazily and cached; onStop and playTrack null some of
	 * them so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheBinding serviceBinding;
	/**
	 * Used to register and unregister the three receivers in onStart and onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Handles the AudioService binding; calls that need the service wait for this callback to set
	 * audioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is expected to be a ServiceBinder; get() may yield null, which the checks
			// below allow for.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			// The controls are refreshed first so they reflect whatever the service is already
			// doing, then blinking resumes if it is paused on this playlist.
			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && timeBlinker != null)
					timeBlinker.start();
			}

			if (playlist != null && audioService != null)
			{
				// Reconciles playlists: a service with no or an empty playlist takes this one
				// without starting; a service holding the same playlist wins, and this screen and
				// its adapter switch to the service's instance so current index and playback state
				// agree.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay waits until here because playTrack needs audioService. An explicit
				// track from the intent takes priority over the general request to play track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons follow the stored modes, which may differ from the service's.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding for the cache service; on connect it points the service at its working file and
	 * preloads this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio565712_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Losing the connection also drops serviceBinding.
			cacheBound = false;
			serviceBinding = null;
		}
	};

	/** Blinks the current time while playback is paused. */
	private BlinkController timeBlinker = new BlinkController(new Runnable()
	{
		// Alternates the current time between visible and hidden on each run; with
		// timeBlinkVisible false the first run hides the text and the next shows it. Does nothing
		// until currentTimeView has been looked up.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/** Updates the seek bar, while playing. */
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the seek bar and current time from the service, then reposts itself one second
		// later while the service reports playing, so the loop ends by itself on pause or stop. A
		// position of -1 is shown as 0:00.
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			// Skipped when seekBar is null, as it is after onStop, which also ends the repost
			// chain.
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

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio565712_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
	 * Marks that the activity is being kept across a configuration change; the returned object
	 * comes from the superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the options menu: share is either pinned or removed, and refresh is kept only when
	 * the playlist can be expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The item is cached for updateRefreshVisibility and hideRefresh; if progress was
			// requested before the menu existed, it starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				updateRefreshVisibility();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
	 * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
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
				int id;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;

				item = submenu.findItem(id);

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
				int id = R.id.repeat_mode_off;

				switch (getRepeatMode())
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
	 * Builds dialog 2, the track info dialog, and dialog 3, the indeterminate progress shown while
	 * metadata is fetched; the fetch itself starts in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// track info
			case 2:
			{
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both closing paths clear the flag so the dialog isn't reopened after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			// getting track info
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch and forgets the
						// track; removeDialog makes the next showDialog(3) build a fresh dialog.
						// Nothing happens when no fetch is running.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;

							pendingTrack = null;

							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog: for 3 it starts the metadata fetch for pendingTrack, for 2 it
	 * copies the trackInfo fields into the inflated view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 3:
			{
				final AudioItem track = pendingTrack;

				if (track != null)
				{
					// Live streams get HTML status only when their URI isn't the last one that
					// failed; otherwise the info dialog opens at once with empty metadata.
					if (track.source.isLiveStream())
					{
						if (isNewHtml(track.uri))
						{
							pendingTrack = track;

							HtmlInfoTask htmlTask = new HtmlInfoTask(new HtmlTrackMetadataListener(track));
							metadataTask = htmlTask;
							htmlTask.execute(new String[]{ track.uri });
						}
						else
						{
							showTrackInfo(track, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrack = track;

						FileMetadataListener listener = new FileMetadataListener(track);

						// Other tracks read their tags either from an app asset or from a path or
						// URI string.
						if (track.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							metadataTask = assetTask;

							try
							{
								String uri = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set:
								// folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
								// or empty folder opens "a.mp3" as is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							}
							catch (IOException exception)
							{
								// If the asset can't be opened the fetch is dropped and the
								// progress dialog removed; the removal is posted so it happens
								// after this prepare call returns.
								exception.printStackTrace();

								metadataTask = null;
								pendingTrack = null;

								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
							}
						}
						else
						{
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							metadataTask = fileTask;
							fileTask.execute(new String[]{ track.uri });
						}
					}
				}
				else if (handler != null)
				{
					// With no track to fetch, the progress dialog is removed again.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
			}

			case 2:
			{
				// Each section below follows one rule: a non-empty value shows its heading,
				// divider line and text; a null or empty value hides all three with GONE so no
				// empty block remains.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					// A null or empty title falls back to the track_has_no_title string.
					if (titleTextView != null)
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restores the saved scroll offset; posted so it runs after the text
							// has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles toolbar items. Shuffle items leave handled false, so they also reach the superclass;
	 * repeat items count as handled only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This item always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Refresh saves the list position and playback state first, then asks the manager
				// to expand the playlist again.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as an intent to the service's own class rather than as a direct
					// call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				// The share text is chosen in order: the service's now-playing text, if set and
				// not the "no track" string, plus the URI of a remote item; else the playlist's
				// current item through buildNowPlayingText; else a line naming the app.
				String trackTitle = "";

				if (audioService != null && audioService.hasTrack())
				{
					String serviceTitle = audioService.getNowPlayingText();

					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
						trackTitle = getString(R.string.listening_to, serviceTitle);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (trackTitle.length() > 0)
							trackTitle += " ";

						trackTitle += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();

					trackTitle = buildNowPlayingText(audioItem);
				}

				if (trackTitle.length() == 0)
					trackTitle = getString(R.string.listening_to, AppTitles.getTitle(this, appNameId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);

				handled = true;
				break;
			}
		}

		if (handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the pending fetch, the last failed stream URI, dialog contents and scroll, refresh
	 * flags and the status text; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is in progress; onCreate treats its presence as track info
		// being active.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				// Scroll is read from the live view only while the dialog is open; otherwise
				// nothing is stored and onCreate restores 0.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Makes a track current and asks the service to play it. The item is looked up through the
	 * adapter; with no adapter, no item at that index or no service, only the playlist index
	 * changes. The play intent carries the index, and a bind starts if none exists so the UI hears
	 * back.
	 */
	private void playTrack(final int track)
	{
		if (playlist != null)
			playlist.setCurrentIndex(track);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// create the playback intent
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", track);

			// send the intent to the service
			startService(intent);

			// Dropping the cached title view makes the next setTitleText look it up again.
			titleView = null;

			if (!serviceBound)
			{
				serviceBindPending = true;

				// bind to the service
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Transport and mode buttons. Play, pause and stop go to the service as intents; previous and
	 * next go to the service only when it holds this playlist, otherwise they move the local index
	 * and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						// create the playback intent
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Play resumes the playlist's current index, or 0 without a playlist.
						intent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);

						// send the intent to the service
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Shuffle toggles between the two modes, with a toast naming the new state.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();

					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by
				// a toast.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();

					switch (mode)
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
					}
					break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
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

	/**
	 * Sets up the screen in order: controls, list, restored state, autoplay request, then the
	 * playlist, which is built directly or requested from the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio565712_activity_title);

		// The control bar is a ViewStub; it is inflated here and hidden if inflation yields
		// nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppTitles.getDefaultTitleIndex(this);
		}

		// Records whether the info dialog was open or a fetch was running before recreation; it
		// shortens the playlist load's max age below.
		boolean trackInfoActive = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending track means a fetch was running when the state was saved.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				trackInfoActive = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// The saved status text is shown again right away.
			if (statusText != null)
				setTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the launching intent didn't ask for a track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle this screen decides how to get the playlist; while it is
		// loading or expanding, the playlist arrives through PlaylistManagerReceiver instead.
		if (!Audio565712_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio565712_track_types, R.array.Audio565712_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge;

				// With track info active the load gets a max age of 0; otherwise 86400000 ms,
				// which is 24 hours.
				if (showingTrackInfo || trackInfoActive)
					maxAge = 0L;
				else
					maxAge = 86400000L;

				startPlaylistLoad(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the stored modes and this class as owner, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio565712/playlist_1005944_865048_565712";

				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio565712_track_files, R.array.Audio565712_track_titles, R.array.Audio565712_track_descriptions, R.array.Audio565712_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();

				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		}
		else // playlist is loading or expanding
		{
			// On a fresh start the flags come from the resources; after recreation the restored
			// values are kept.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio565712_track_types, R.array.Audio565712_track_files);

			if (Audio565712_PlaylistManager.isExpanding(this))
				updateRefreshVisibility();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 means no swatch color yet, so the toolbar theme's primary color is used.
		applyThemeColors(-1);
	}

	/**
	 * Binds to AudioService unless a bind is live or pending, registers the three local receivers
	 * if they aren't already, and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;

			// The START action and player type extra go to the service with the bind request.
			Intent intent = new Intent("com.soltevo.moha_lasquale.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED");
			filter.addAction("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED");
			filter.addAction("com.soltevo.moha_lasquale.broadcast.TRACK_CHANGED");
			filter.addAction("com.soltevo.moha_lasquale.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();

			if (serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.moha_lasquale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache status task, unbinds, stops blinking, unregisters receivers and
	 * drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio565712_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds also when only pending, since bindService was called; both flags are cleared so
		// onStart binds afresh.
		if (serviceBound || serviceBindPending)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		stopTimeBlink();

		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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

		// Cleared so the next update looks them up again; a null seekBar also keeps
		// progressUpdater from reposting.
		titleView = null;
		seekBar = null;

		hideRefresh();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * On return, an expandable playlist is brought up to date from the manager's last status:
	 * EXPANDED triggers a new expansion, SAVED a reload with a 24-hour max age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio565712_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	/**
	 * Cancels any metadata fetch and drops the track and service references before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/** Gets the current repeat mode. */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode = null;

		// The stored name must match a RepeatMode constant, since valueOf throws for any other
		// string. mode stays null only when no preferences object is returned; then the playlist,
		// the service and finally OFF are tried in turn.
		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/** Gets the current shuffle mode. */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode = null;

		// Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/** Saves playback related state. */
	private void savePlaybackState()
	{
		// Without a layout manager nothing is saved. The first fully visible row is stored as
		// "listIndex", with NO_POSITION mapped to 0, and refreshPlaylistView scrolls back to it.
		if (layoutManager == null)
			return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (position == RecyclerView.NO_POSITION)
			position = 0;

		// These keys go to the activity's own preferences file, separate from the audio mode
		// preferences.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", position);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					// With a playlist, its playback state name and current index are stored as
					// well.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before the method returns.
				editor.commit();
			}
		}
	}

	/**
	 * Preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.soltevo.moha_lasquale.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Sets the current repeat mode. */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		// The new mode goes to the service, the local playlist, the icon and preferences, in that
		// order; a null or empty message skips the toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(final String message)
	{
		if (message == null || message.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/** Sets the current shuffle mode. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message)
	{
		// Choosing SHUFFLE reshuffles the local playlist each time.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// The service playlist is shuffled only when there is no local playlist or
			// hasSameOrder reports a different order, so when both are the same object, already
			// shuffled above, it isn't shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether or not it is
	 * playing; the service-only controls and most UI updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds the share line for an item. A titled item gives the title plus a bracket of the
	 * non-empty artist, album and year, for example "Song (A, 2001)" with no album; a remote item
	 * adds a space and its URI. An untitled item gives its URI. The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				text = audioItem.title;

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String info = text + " (";

					if (hasArtist)
					{
						info += artist;

						if (hasAlbum)
							info += ", " + album;

						if (hasYear)
							info += ", " + year;
					}
					else if (hasAlbum)
					{
						info += album;

						if (hasYear)
							info += ", " + year;
					}
					else if (hasYear)
					{
						info += year;
					}

					info += ")";

					text = info;
				}

				if (audioItem.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A device with no telephony manager counts as having cellular service; otherwise any phone
	 * type other than NONE does. The ringtone option depends on this.
	 */
	private boolean hasCellularService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Updates the audio repeat mode icon. */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView == null)
			return;

		int color;

		// OFF shows the plain repeat icon in the dimmed color, ONE_TRACK the repeat-one icon in
		// the theme color, ALL_TRACKS the plain icon in the theme color; the filter after the
		// switch sets the final tint.
		switch (repeatMode)
		{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = activeColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = themeColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = themeColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/** Updates the audio shuffle mode icon. */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton == null)
			return;

		int color;

		// SHUFFLE keeps the current drawable and only tints it with the theme color; SEQUENTIAL
		// resets the drawable and uses the dimmed color.
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = activeColor;
				break;

			case SHUFFLE:
				color = themeColor;
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Asks Audio565712_PlaylistManager to expand the playlist from the resource arrays and save
	 * the result to the JSON file, then shows refresh progress until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565712_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio565712/playlist_1005944_865048_565712";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The manager receives a built playlist carrying id, modes and owner class through its
		// static slot before the intent starts it.
		Audio565712_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565712_track_files);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565712_track_titles);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565712_track_descriptions);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565712_track_types);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565712_playlist.json");
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshVisibility();
	}

	/**
	 * Asks the manager to load the saved JSON playlist with the caller's max age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.action.LOAD", null, this, Audio565712_PlaylistManager.class);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565712_playlist.json");
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream
	 * and, for ringtones, cellular service; each failure shows a toast. The copy itself is left to
	 * SetRingtoneService.
	 */
	private void setAsSound(int position, int soundType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			final Playlist playlist = this.playlist;

			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use and caches it; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives recreation.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Hands the current playlist to the manager's static slot, then starts the SAVE action for the
	 * JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.action.SAVE", null, this, Audio565712_PlaylistManager.class);
		intent.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", "Audio565712_playlist.json");

		Audio565712_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/** Ends the pending track info fetch. */
	void dismissTrackInfoDialog()
	{
		metadataTask = null;
		pendingTrack = null;
	}

	/** Shows the track info dialog from its top. */
	void buildTrackInfo()
	{
		// Only resets the saved scroll offset to the top.
		trackInfoScrollY = 0;
	}

	/** Removes the "getting track info" dialog. */
	void removeTrackInfoDialog()
	{
		removeDialog(3);
	}

	/** Shows the track info dialog for a stream, using its status if there is one. */
	void showTrackInfo(final AudioItem resultItem, final TrackMetadata status)
	{
		// Clears the fetch state at once, then posts the dialog switch to the handler: the
		// progress dialog is removed, the info fields are filled, scroll is reset and dialog 2 is
		// shown.
		metadataTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(resultItem, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(resultItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a stream. With real status, the title gets the status
	 * description after a blank line when it has one, and the shoutcast section lists online or
	 * offline (any nonzero onlineStatus counts as online), current and unique listeners, peak,
	 * maximum and bitrate. Artist, album and year are always emptied.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata status)
	{
		String shoutcastText;

		// A status counts only when it is a different object from TrackMetadata.empty().
		if (status != null && status != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");

			trackInfoTitle = status.getDescription().length() > 0 ? item.title + separator + separator + status.getDescription() : item.title;

			shoutcastText = new StringBuilder()
					.append(getString(status.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise checks the file at the
	 * path the cache service maps the name to.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
	}

	/** Moves the given playlist into the audio service, keeping the service's current track. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is done without a service or a new playlist. When the service holds a playlist,
		// the new one takes the service's playback state and, when needed, its current track
		// position.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkState();

				// Both callers assign the new playlist to the playlist field first, so this
				// compares the service playlist with the new one. If it is neither equal nor the
				// same playlist, the method returns and the service keeps its own.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// the playlists have incompatible indices
					// reposition the new playlist index
					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new playlist by
					// identity, then by URI. A current item at index 3 in the service list that
					// sits at 5 in the new one makes the new list current at 5.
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
						{
							index = -1;
						}
					}

					// An index not found, -1, leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The new playlist is handed over even when the service had none.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.soltevo.moha_lasquale.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.soltevo.moha_lasquale.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Shows a message with OK and Cancel; both buttons go to the same listener, which tells them
	 * apart by its which argument, and backing out calls cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Receives the service's local broadcasts; each one is ignored unless the service holds this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.soltevo.moha_lasquale.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.soltevo.moha_lasquale.extra.STATE");
				intent.getIntExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws on any other
				// string or on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Stopped resets seek bar and time, shows play, ends blinking and blanks the
					// title unless it already reads "no track".
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					// Paused keeps the time but makes it blink.
					case Paused:
						updatePlayPauseButtons(false);

						if (timeBlinker != null)
							timeBlinker.start();
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so the rows follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.soltevo.moha_lasquale.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until updatePlaybackUi has found the seek bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.soltevo.moha_lasquale.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.soltevo.moha_lasquale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.soltevo.moha_lasquale.extra.NOW_PLAYING_TEXT");

				// Empty text shows the "no track" string; while the service is stopped, other text
				// is shown as blank unless the title already reads "no track".
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}

				setTitleText(text);
			}
			else if ("com.soltevo.moha_lasquale.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts and installs the playlists it delivers.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Taken before the field is replaced, so it compares the service playlist with the
				// old one; a service with no playlist also counts. It stays false without a
				// service, which keeps the setPlaylist call below from running then.
				boolean isSameList = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					isSameList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio565712_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The loaded playlist takes the stored modes, not the ones read from the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saves the loaded playlist back through the manager.
					savePlaylist();

					if (isSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && timeBlinker != null)
							timeBlinker.start();
					}
				}
			}
			else if ("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built by expansion instead.
				expandPlaylist();
			}
			else if ("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as PLAYLIST_LOADED but without saving here, since the expand request
				// already asks the manager to save; refresh progress ends either way.
				boolean isSameList = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					isSameList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio565712_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefresh();
			}
			else if ("com.soltevo.moha_lasquale.Audio565712.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error ends the refresh progress; loading and saving errors are
				// ignored. The STATUS extra must name a PlaylistStatus constant.
				String stringStatus = intent.getStringExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS");

				if (stringStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Binds the playlist to the list, restores the saved scroll position, then serves any autoplay
	 * request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as click and context menu
			// listener; later calls swap the playlist into it.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565712));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// so a paused session of this playlist is left alone. The explicit track request is
			// cleared even when it doesn't play; without any request the method returns before
			// touching autoPlayPending.
			if (autoPlayTrack >= 0)
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
					playTrack(0);
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Brings seek bar, times, title and play/pause buttons in line with the service; without a
	 * seek bar in the layout nothing is updated.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is filled from the service only when it hasn't been shown yet or
					// reads "no track", so error or status text stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTitleText(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					String positionText = "0:00";

					if (position != -1)
					{
						seekBar.setProgress(position);

						positionText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();

					// A duration of -1 shows 0:00.
					String durationText = "0:00";

					if (duration != -1)
						durationText = TimeFormatter.format(duration);

					setTotalTimeText(durationText);

					// Starts the one-second progress loop while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else // no track
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					// Only drags by the user seek; progress set from code returns here at once.
					// Seeking happens only while the service holds this playlist, but the time
					// label follows the drag either way.
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser == false || audioService == null)
							return;

						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With no service, or another playlist in the service, the controls show an idle
				// state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stops blinking and forces the time visible so it isn't left hidden mid-blink; does nothing
	 * until currentTimeView has been looked up.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh item's action view to show progress or, when the menu isn't built yet,
	 * sets startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshVisibility()
	{
		boolean waitForActionView = true;

		if (refreshMenuItem != null)
		{
			waitForActionView = false;

			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgressWhenReady = waitForActionView;
	}

	/**
	 * Collapses the refresh action view and cancels any deferred request to show it.
	 */
	private void hideRefresh()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Shows exactly one of play and pause: pause only when isPlaying is true and the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean setPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (setPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (setPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A color of -1 means no toolbar swatch; otherwise it becomes the control bar's background.
	 * headerColor goes on to applyThemeColors, where -1 again means the theme's primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int headerColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(headerColor);
	}

	/**
	 * themeColor comes from the argument, or from the toolbar theme's primary color when the
	 * argument is -1 and the theme attribute exists; if neither, the previous value stays.
	 * activeColor becomes the theme's dimmed themeColor. Controls are then tinted with themeColor
	 * and the shuffle and repeat indicators with activeColor.
	 */
	private void applyThemeColors(final int color)
	{
		if (color == -1)
		{
			final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				final Context themeStyle = ThemeUtils.getThemeContext(this, theme);

				themeColor = ThemeUtils.getPrimaryColor(themeStyle);
			}
		}
		else
		{
			themeColor = color;
		}

		activeColor = themeColor;

		final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			final Context themeStyle = ThemeUtils.getThemeContext(this, theme);

			activeColor = ThemeUtils.getDimmedColor(themeStyle, themeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null)
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null)
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null)
			title.setTextColor(themeColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setTextColor(themeColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null)
			prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null)
			nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
			shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
			repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setTextColor(themeColor);
	}

	/**
	 * Item ids carry the track position and group ids the action: 6 track info, 1 ringtone, 2
	 * notification sound, 3 alarm sound, 4 share. Track info is added only for a real item, and
	 * the ringtone only with cellular service.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the action from the group id and the track position from the item id. Cases that break
	 * without acting still reach the final return true, so the item counts as consumed; only id -1
	 * and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// track info
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					audioItem.source.isLiveStream();
					// Setting pendingTrack before showDialog(3) is what makes onPrepareDialog
					// start the fetch for this track.
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent;

		switch (groupId)
		{
			// ringtone
			case 1:
				// The sound options first need permission to change system settings; once that is
				// held the storage permission step follows, with the group id as request code.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(1, position);
					else
						requestWriteSettings(1, position);
					return true;
				}
				break;

			// notification sound
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(2, position);
					else
						requestWriteSettings(2, position);
					return true;
				}
				break;

			// alarm sound
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(3, position);
					else
						requestWriteSettings(3, position);
					return true;
				}
				break;

			// share
			case 4:
				if (shareEnabled)
				{
					intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String trackTitle = buildNowPlayingText(audioItem);

							if (trackTitle.length() == 0)
								trackTitle = getString(R.string.listening_to, AppTitles.getTitle(this, appNameId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			// download and play
			case 11:
			{
				// Download and play: the cache service gets a PendingIntent that later starts
				// playback of this position, carrying playlist id, manager prefix, title and a
				// second PendingIntent that reloads the saved playlist. Each PendingIntent gets
				// its own request code from IdGenerator so one doesn't replace the other.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						final Playlist playlist = this.playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.soltevo.moha_lasquale.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.soltevo.moha_lasquale.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_MANAGER_PREFIX", Audio565712_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.soltevo.moha_lasquale.extra.TITLE", title);

						Intent loadPlaylistIntent = Audio565712_PlaylistManager.createLoadIntent(this, "Audio565712_playlist.json");
						playIntent.putExtra("com.soltevo.moha_lasquale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with autoplay on.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT", pendingIntent);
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
				break;
			}

			// download
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						// Plain download: direct call when bound, else a DOWNLOAD intent with
						// autoplay off.
						if (audioCacheService != null)
						{
							audioCacheService.cacheMap(audioItem.uri);
							return true;
						}

						intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}

			// cancel download
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}

			// play
			case 14:
			case 15:
			{
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// pause
			case 16:
			{
				// Pause and stop apply only to the current track of this playlist while the
				// service holds it.
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);

					return true;
				}
				break;
			}

			// stop
			case 17:
			{
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);

					return true;
				}
				break;
			}

			// rewind to start
			case 18:
			{
				// Rewind resets the track's stored progress to 0, and also seeks the service to 0
				// when the track is the current one of this playlist in the service. The list is
				// redrawn only if something was reset.
				boolean enabled = false;

				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						enabled = true;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					else
					{
						if (audioCacheService != null)
						{
							enabled = true;

							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
					}

					if (enabled)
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

			// delete cached file
			case 19:
			{
				// Deletion goes to the bound cache service, or out as a DELETE intent when
				// unbound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(audioItem.uri);
							return true;
						}

						intent = new Intent("com.soltevo.moha_lasquale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Second step of setting a sound: storage permission. Without it, either a rationale dialog or
	 * the system request is shown, and the result returns to onRequestPermissionsResult under the
	 * same code. With it, the sound is set at once and the pending request cleared.
	 */
	private void requestWritePermission(int permissionRequestCode, final int position)
	{
		this.permissionRequestCode = permissionRequestCode;
		this.permissionRequestTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// should we show UI?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// yes, be sure to explain
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio565712.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio565712.this.permissionRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								Audio565712.this.permissionRequestCode = -1;
								Audio565712.this.permissionRequestTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio565712.this.permissionRequestCode = -1;
						Audio565712.this.permissionRequestTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		}
		else
		{
			switch (permissionRequestCode)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.permissionRequestCode = -1;
			this.permissionRequestTrack = -1;
		}
	}

	/**
	 * First step when settings can't be written: the user is sent to the system write-settings
	 * screen for this package, and the return arrives in onActivityResult under code 50. Declining
	 * or cancelling clears the pending request.
	 */
	private void requestWriteSettings(int permissionRequestCode, final int position)
	{
		this.permissionRequestCode = permissionRequestCode;
		this.permissionRequestTrack = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					}

					case Dialog.BUTTON_NEGATIVE:
					default:
						Audio565712.this.permissionRequestCode = -1;
						Audio565712.this.permissionRequestTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio565712.this.permissionRequestCode = -1;
				Audio565712.this.permissionRequestTrack = -1;
			}
		});
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId = -1;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * After the write-settings screen, a grant moves on to the storage permission step if a
	 * request is still pending; a refusal clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			boolean granted = canWriteSettings();

			if (granted)
			{
				if (permissionRequestCode != -1 && permissionRequestTrack != -1)
					requestWritePermission(permissionRequestCode, permissionRequestTrack);
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the sound only if the first result is a grant; codes other than 1 to 3 go to the
	 * superclass. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Receives the HTML status result for a stream and opens the info dialog with it.
	 */
	final class HtmlTrackMetadataListener implements MetadataTask.Listener
	{
		AudioItem resultItem;

		public HtmlTrackMetadataListener(AudioItem resultItem)
		{
			super();

			this.resultItem = resultItem;
		}

		@Override
		public void onMetadataReady(TrackMetadata status)
		{
			// A null or empty status, like an error, records the URI in lastBadHtml so the next
			// info request for it skips the HTML fetch.
			if (status == null || status == TrackMetadata.empty())
				lastBadHtml = resultItem.uri;

			showTrackInfo(resultItem, status);
		}

		@Override
		public void onMetadataError(Exception exception)
		{
			lastBadHtml = resultItem.uri;

			showTrackInfo(resultItem, TrackMetadata.empty());
		}
	}

	/**
	 * Receives file tag results and opens the info dialog with them.
	 */
	final class FileMetadataListener implements TrackInfoListener
	{
		AudioItem metadataItem;

		public FileMetadataListener(AudioItem metadataItem)
		{
			super();

			this.metadataItem = metadataItem;
		}

		@Override
		public void onTrackInfo(final TrackInfo metadata)
		{
			metadataTask = null;
			pendingTrack = null;

			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);

						// A null result falls back to the item's title and empty album, artist and
						// year; a result with an empty title also uses the item's title.
						trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : metadataItem.title;
						trackInfoAlbum = metadata != null ? metadata.album : "";
						trackInfoArtist = metadata != null ? metadata.artist : "";
						trackInfoYear = metadata != null ? metadata.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = metadataItem.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);
					}
				});
		}

		// The tag tasks report a failure as onTrackInfo(null); nothing calls this.
		public void onFileTrackMetadataError(String file, Exception exception)
		{
			metadataTask = null;
			pendingTrack = null;

			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Brings the cache states of the playlist's items up to date. */
	final class CacheStatusTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Runs off the main thread: walks the playlist and brings each cache entry's state in line
		 * with the files and the service, returning true if any entry changed. isCancelled is
		 * checked before each item, so cancelling in onStop ends the walk early.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean matched = false;

			if (playlist != null && audioCacheService != null)
			{
				boolean isWifiConnection = NetworkChecker.isWifi();
				boolean isNetworkAvailable = NetworkChecker.isConnected();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							boolean isCurrentItem = item.isSameAs(currentItem);

							if (audioCacheService.hasEntry(uri))
							{
								final CacheItem cacheItem = audioCacheService.getItem(uri);

								// The downloaded flag holds only while on Wi-Fi with the cached
								// file present; otherwise it is cleared.
								if (cacheItem.downloaded)
								{
									if (!(isWifiConnection && cachedFileExists(cacheItem.fileName)))
									{
										audioCacheService.markDownloaded(uri, false);
										matched = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWifiConnection && cachedFileExists(cacheItem.fileName))
										audioCacheService.markDownloaded(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

									matched = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloadable, non-stream items start caching when a
								// network is available; a PLAYING or STREAMING state on anything
								// but the service's current item of this playlist becomes STOPPED.
								if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLiveStream())
										audioCacheService.cacheMap(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									matched = true;
								}
							}

							// The service's current item is marked STREAMING, PLAYING or PAUSED to
							// match the service.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									matched = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									matched = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded checks run.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (audioCacheService.hasEntry(uri))
							{
								final CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									if (isWifiConnection && cachedFileExists(cacheItem.fileName))
										continue;

									audioCacheService.markDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (isWifiConnection && cachedFileExists(cacheItem.fileName))
										audioCacheService.markDownloaded(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								matched = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = audioCacheService;
			}

			return new Boolean(matched);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when an entry changed and the task wasn't cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean matched)
		{
			if (!isCancelled() && matched && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The running metadata fetch, or null; cancelled by the progress dialog's cancel or by
	 * onDestroy.
	 */
	MetadataTask metadataTask;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * URI of the last stream whose HTML status failed or came back empty; volatile, so a write on
	 * one thread is seen by others. Saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Track whose info is being fetched; saved under "GettingTrackInfo" so the state survives
	 * recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Contents of the track info dialog, filled by fillTrackInfo or FileMetadataListener and saved
	 * with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved scroll offset of the info dialog; 0 shows its top.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * True for a non-null URI that differs from lastBadHtml; with lastBadHtml "x", the URI "x"
	 * gives false and "y" gives true.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}
}
