package com.soltevo.moha_lasquale;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The running service, if any; read and written on the main thread. */
	private static AudioService running;
	private Playlist playlist;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A manager loaded a playlist from its file (on its worker thread). The running service takes
	 * it when it has no playlist or holds an older copy of the same one, keeping its current track.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && loaded != null && (service.playlist == null || service.playlist.isSamePlaylist(loaded))) {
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
						&& service.playlist.playbackState == PlaybackState.Stopped) {
					service.playlist = null;
				}
			}
		});
	}

	private void takePlaylist(Playlist loaded) {
		AudioItem current = playlist != null ? playlist.getCurrentItem() : null;
		if (current != null) {
			loaded.setCurrentIndex(loaded.indexOfUri(current.uri));
		}
		playlist = loaded;
	}
}
