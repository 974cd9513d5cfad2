/*
 * Keeps one MediaPlayer at a time and a playback state that every change goes through setState,
 * which copies it into the playlist, moves the service into or out of the foreground and
 * broadcasts it. Screens bind to the service and send it action intents. A play request whose
 * playlist is not held sends that playlist's load PendingIntent and waits. The playlist then
 * arrives through the static onPlaylistLoaded, which reaches the instance through the static
 * running field on the main thread. Each track goes from play to prepareAsync to onPrepared, and
 * completion moves on to the next track. The service stops itself only when playback is stopped
 * and the bound-client count is zero.
 */
package com.soltevo.moha_lasquale;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer: assets of the playlist's folder, local files,
 * remote files and live streams. The screens bind to it with the START action and drive it with
 * the play, pause, stop, previous and next actions; it reports through local broadcasts and runs
 * in the foreground while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String P = "com.soltevo.moha_lasquale.";
	private static final String ACTION_PLAY = P + "audio.action.PLAY";
	private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	private static final String ACTION_STOP = P + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = P + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = P + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The static hooks may be called from a manager's worker thread, so they post here and touch
	 * running and playlist only on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The running service, if any; read and written on the main thread. */
	private static AudioService running;

	/** The track to play when a playlist arrives with auto-play on; screens reset it to 0. */
	public int startIndex;
	/**
	 * Set when a playlist load was requested for a play request; takePlaylist clears it once the
	 * matching playlist arrives.
	 */
	private boolean autoPlay;
	/**
	 * Null means any loaded playlist satisfies the waiting request.
	 */
	private String pendingPlaylistId;
	/**
	 * Shown as the now-playing text while no track is current; play clears it once a real item
	 * supplies the text.
	 */
	private String pendingTitle;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer; the position, duration, seek and resume
	 * paths call the player only while it is set.
	 */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	/**
	 * Number of bound screens; with playback stopped the service stops itself only when this is
	 * zero.
	 */
	private int clients;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		clients++;
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onRebind(Intent intent) {
		clients++;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		clients--;
		if (state == PlaybackState.Stopped) {
			stopSelf();
		}
		// Returning true makes the system call onRebind for later binds, so the count is raised
		// again and stays matched with onUnbind.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action and only reaches the stop check below.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without the extra, the previous player type is kept.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			// Loads when nothing is held or a different id is asked for; a null id with a held
			// playlist plays from the held one.
			if (playlist == null || (playlistId != null && !playlistId.equals(playlist.id))) {
				// The playlist is not here: ask its manager to load it and play once it arrives.
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent, the request for an absent playlist is dropped.
				if (load != null) {
					pendingPlaylistId = playlistId;
					pendingTitle = intent.getStringExtra(EXTRA_TITLE);
					startIndex = index;
					autoPlay = true;
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						broadcastError(e.toString());
					}
				}
			} else if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)) {
				// Paused on the same track continues from the paused position instead of
				// restarting it.
				resume();
			} else {
				// Any other case builds a new player for the index, restarting even a track that
				// is playing.
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				// play stops playback if the moved-to index yields no item.
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		if (state == PlaybackState.Stopped && clients == 0) {
			// stopSelf(startId) does not stop the service if a newer start request has arrived
			// since.
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * A manager loaded a playlist from its file (on its worker thread). The running service takes
	 * it when it has no playlist or holds an older copy of the same one, keeping its current track,
	 * and plays it when a play request was waiting for it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && loaded != null) {
					service.takePlaylist(loaded);
				}
			}
		});
	}

	/**
	 * A manager expanded a playlist; the argument is the playlist as it was before. The running
	 * service lets go of its copy of that playlist unless it is playing from it, so that the
	 * expanded one is taken when a screen or a reload hands it over.
	 */
	public static void onPlaylistExpanded(final Playlist previous) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && service.playlist != null && service.playlist.isSamePlaylist(previous)
						&& service.state == PlaybackState.Stopped) {
					service.playlist = null;
				}
			}
		});
	}

	private void takePlaylist(Playlist loaded) {
		// For example, with pendingPlaylistId "a" and a loaded id "b", nothing was waiting for it,
		// so the second branch decides whether to take it.
		boolean waited = autoPlay && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id));
		if (waited) {
			setPlaylist(loaded);
			autoPlay = false;
			pendingPlaylistId = null;
			play(startIndex);
		} else if (playlist == null || playlist.isSamePlaylist(loaded)) {
			AudioItem current = getCurrentItem();
			if (current != null) {
				// Keeps the current track by finding its uri in the new copy before swapping, so a
				// reload does not jump back to another track.
				loaded.setCurrentIndex(loaded.indexOfUri(current.uri));
			}
			setPlaylist(loaded);
		}
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The playlist carries the service's state so that screens holding the playlist can
			// read it.
			playlist.playbackState = state;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while a track is loaded in the player, playing or paused.
	 */
	public boolean hasTrack() {
		return prepared;
	}

	/**
	 * True while the current track comes over the network.
	 */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return state != PlaybackState.Stopped && item != null && item.isRemote();
	}

	public int getPosition() {
		// -1 means no track is loaded.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null) {
			return pendingTitle != null ? pendingTitle : "";
		}
		// Falls back to the uri when the item has no title.
		return !TextUtils.isEmpty(item.title) ? item.title : item.uri;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	private void play(int index) {
		// Releases any previous player first, so at most one player is ever held.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			// An index with no item, such as one past the end, ends playback.
			stop();
			return;
		}
		pendingTitle = null;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				// Assets are looked up under the playlist's folder; folder "songs" and uri "a.mp3"
				// give "songs/a.mp3".
				String name = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor asset = getAssets().openFd(name);
				try {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				} finally {
					// The descriptor can be closed once the player has its data source.
					asset.close();
				}
			} else {
				// Local files and remote URLs are both given to the player by their uri.
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			broadcastError(e.getMessage());
			stop();
			return;
		}
		// State and broadcasts go out before prepareAsync, so screens show Preparing until
		// onPrepared starts the track.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player.prepareAsync();
	}

	private void resume() {
		if (prepared) {
			// Resume does nothing until the track is prepared.
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		// Pausing is only valid while playing, so other states ignore the request.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// The state is set only when it changes, so a repeated stop broadcasts nothing new.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		if (clients == 0) {
			stopSelf();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even without a player, so no stale prepared flag survives a failed play.
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// The track starts as soon as it is prepared; there is no separate start call.
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Moves on from a finished track by the playlist's own rules; play stops if the new index
		// holds no item.
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		broadcastError(getString(R.string.playback_error, getNowPlayingText()));
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion and advance to the next track.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		// Reports the position the player actually reached after the seek.
		broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", getPosition()));
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		if (state == PlaybackState.Playing) {
			// The foreground notification is rebuilt on each change to Playing, so it shows the
			// current track's text.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			// Paused keeps the notification shown but lets the service leave the foreground;
			// Stopped removes it.
			stopForeground(state == PlaybackState.Stopped);
		}
		broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	/**
	 * The ongoing "now playing" notification; a tap opens the screen that owns the playlist.
	 */
	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists changes nothing, so this runs on every build.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.now_playing))
				.setContentText(getNowPlayingText())
				.setOngoing(true);
		// Without an owner class the notification opens nothing when tapped.
		if (playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastError(String message) {
		broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		// The default category is added to every broadcast so that receivers whose filters include
		// it match.
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
