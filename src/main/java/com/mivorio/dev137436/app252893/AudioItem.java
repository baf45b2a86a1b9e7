package com.mivorio.dev137436.app252893;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a station stream, a podcast episode or a bundled file.
 */
public final class AudioItem implements Parcelable
{
	/** Where the audio comes from. */
	public enum Source {
		STREAM, FILE, ASSET, LOCAL, EXTERNAL;

		/** A live stream has no end and is never cached. */
		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String url;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String date;
	/** Length in seconds; 0 when unknown. */
	public int duration;
	public Source source;

	public AudioItem(String url, String title, Source source) {
		this.url = url;
		this.title = title;
		this.source = source;
	}

	public static AudioItem empty() {
		// Empty url and title rather than null. Two empty items count as the same item.
		return new AudioItem("", "", Source.FILE);
	}

	/** Whether the URL may be added to shared text. */
	public boolean includeUrl() {
		return source == Source.STREAM || source == Source.FILE;
	}

	/** A remote file that can be cached for offline play. */
	public boolean isDownloadable() {
		// The prefix test accepts http and https alike.
		return source == Source.FILE && url != null && url.startsWith("http");
	}

	public boolean isLocalAsset() {
		return source == Source.ASSET;
	}

	public boolean isLocal() {
		return source == Source.ASSET || source == Source.LOCAL;
	}

	public boolean isExternal() {
		return source == Source.EXTERNAL;
	}

	public boolean isStreamOnly() {
		return source.isLiveStream();
	}

	public boolean isSameItem(AudioItem other) {
		// Same track means equal URLs. A null URL here matches nothing, not even another null.
		return other != null && url != null && url.equals(other.url);
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Null on either side gives false.
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match CREATOR's reads below.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(date);
		dest.writeInt(duration);
		// Written by name, so renaming a Source constant breaks reading earlier parcels; source
		// must not be null here.
		dest.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// url and title are read first, as written; source is filled in last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
