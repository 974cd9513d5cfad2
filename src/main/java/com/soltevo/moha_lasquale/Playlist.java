package com.soltevo.moha_lasquale;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and its repeat and shuffle modes. The id,
 * e.g. "Audio565704/playlist_1005944_865048_565704", names the asset folder before its slash.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * MANUAL is a user's next; TRACK_COMPLETED is the player moving on at the end of a track.
	 */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String name;
	public String author;
	public String artwork;
	public String category;
	public String description;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order: order[k] is the index of the k-th track to play. */
	private Integer[] order = new Integer[0];
	private int currentIndex = -1;

	private Playlist(String id) {
		this.id = id;
		folder = folderOf(id);
	}

	private static String folderOf(String id) {
		return id != null && id.indexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
	}

	/**
	 * Nothing is shared between playlists that needs checking; callers may call it freely.
	 */
	public static void checkState() {
	}

	/**
	 * True when a track of the lists is a playlist that a manager has to expand into its tracks.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.valueOf(types[i]) == AudioItem.Source.PLAYLIST && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the track before the current one in play order. Before the first one it wraps to
	 * the last under ALL_TRACKS and stays on the first otherwise.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = Math.max(positionOf(currentIndex), 0) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
		}
		currentIndex = playOrder(position);
	}

	/**
	 * Moves to the next track in play order. A finished track is played again under ONE_TRACK.
	 * After the last track it wraps to the first under ALL_TRACKS; otherwise no track is current.
	 */
	public void advance(AdvanceReason reason) {
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= order.length) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		currentIndex = position < 0 || order.length == 0 ? -1 : playOrder(position);
	}

	/**
	 * Draws a new random play order.
	 */
	public void shuffle() {
		Collections.shuffle(Arrays.asList(order));
	}

	/**
	 * True when both lists play their tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * True when the other list is this same playlist, by id.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * True when the object is this very list, not a copy of it.
	 */
	public boolean isEqualTo(Object object) {
		return this == object;
	}

	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
			return index;
		}
		return Arrays.asList(order).indexOf(index);
	}

	private int playOrder(int position) {
		return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
	}

	private void addItem(AudioItem item) {
		items.add(item);
		order = Arrays.copyOf(order, items.size());
		order[items.size() - 1] = items.size() - 1;
	}

	private JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("source", item.source.name()));
		}
		return new JSONObject().put("id", id).put("name", name).put("author", author)
				.put("artwork", artwork).put("category", category).put("description", description)
				.put("ownerClassName", ownerClassName).put("source", source.name())
				.put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
				.put("currentIndex", currentIndex).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist(json.getString("id"));
		playlist.name = json.optString("name", null);
		playlist.author = json.optString("author", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.category = json.optString("category", null);
		playlist.description = json.optString("description", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		playlist.source = PlaylistSource.valueOf(json.getString("source"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			playlist.addItem(new AudioItem(track.getString("uri"), track.optString("title", null),
					track.optString("description", null), AudioItem.Source.valueOf(track.getString("source"))));
		}
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	/**
	 * Reads a playlist file from the app's files and writes one there, as JSON with the time of
	 * the save. A file that is not such JSON fails the load without an exception.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop the work. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded playlist was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			String text;
			InputStream in = context.openFileInput(fileName);
			try {
				text = readText(in);
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			byte[] data;
			try {
				timestamp = System.currentTimeMillis();
				data = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
						.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			if (isCancelled()) {
				return;
			}
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			state = LoaderState.DONE;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays. A track of type PLAYLIST is an M3U
	 * list (an asset of the playlist's folder or a URL) and is expanded into the tracks it lists.
	 * The screens build with a Context from their resources; the managers build from the arrays.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String playlistId;
		public String name;
		public String author;
		public String artwork;
		public String category;
		public String description;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private volatile State state = State.PENDING;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Source type = AudioItem.Source.valueOf(trackTypes[i]);
				if (type == AudioItem.Source.PLAYLIST) {
					expand(files[i], descriptions[i]);
				} else {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			if (!isCancelled()) {
				state = State.DONE;
			}
			return this;
		}

		/**
		 * Adds the tracks of an M3U list: each line that is not a comment is a track, a URL or an
		 * asset of the folder, and an "#EXTINF:seconds,title" line before it gives its title. A
		 * list that can't be read adds nothing.
		 */
		private void expand(String list, String description) {
			String folder = folderOf(playlistId);
			try {
				InputStream in = list.contains("://") ? new URL(list).openStream()
						: Playlist.class.getClassLoader().getResourceAsStream(
								"assets/" + (TextUtils.isEmpty(folder) ? "" : folder + "/") + list);
				if (in == null) {
					throw new IOException("No such asset: " + list);
				}
				String title = null;
				try {
					for (String line : readText(in).split("\n")) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							tracks.add(new AudioItem(line, title != null ? title : line, description,
									line.contains("://") ? AudioItem.Source.URL : AudioItem.Source.ASSET));
							title = null;
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist(playlistId);
			playlist.name = name;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.description = description;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem track : tracks) {
				playlist.addItem(track);
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}
	}

	private static String readText(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			text.append(line).append('\n');
		}
		return text.toString();
	}
}
