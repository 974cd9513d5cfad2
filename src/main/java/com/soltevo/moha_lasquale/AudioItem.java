package com.soltevo.moha_lasquale;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its uri (asset name, file path or URL, also the cache key)
 * and the track type it was listed with.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track types of the R.array.*_track_types arrays, by name.
	 */
	public enum Source {
		ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * The "no current item" sentinel: it has no uri, so it is the same as no other item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * True when the uri is a URL that may be shared with the track.
	 */
	public boolean isRemote() {
		return source == Source.URL || source == Source.LIVE_STREAM;
	}

	/**
	 * True when the track is a remote file that the cache may download.
	 */
	public boolean isDownloadable() {
		return source == Source.URL;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && source == other.source
				&& TextUtils.equals(title, other.title);
	}

	public static boolean isSame(AudioItem first, AudioItem second) {
		return first != null && first.isSameAs(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
