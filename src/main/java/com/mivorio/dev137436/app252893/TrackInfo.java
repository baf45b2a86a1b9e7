/*
 * Mutable holder of six optional tag strings, filled through Builder's chained setters. build
 * hands out the Builder's own instance rather than a copy, so a setter called after build still
 * changes that TrackInfo. empty() gives one with every field null.
 */
package com.mivorio.dev137436.app252893;

/**
 * A track's tags; any of them may be null.
 */
public final class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
	public String duration;
	public String genre;

	public static TrackInfo empty() {
		return new TrackInfo();
	}

	public static final class Builder {
		private final TrackInfo info = new TrackInfo();

		public Builder setTitle(String title) {
			info.title = title;
			return this;
		}

		public Builder setArtist(String artist) {
			info.artist = artist;
			return this;
		}

		public Builder setAlbum(String album) {
			info.album = album;
			return this;
		}

		public Builder setYear(String year) {
			info.year = year;
			return this;
		}

		public Builder setDuration(String duration) {
			info.duration = duration;
			return this;
		}

		public Builder setGenre(String genre) {
			info.genre = genre;
			return this;
		}

		public TrackInfo build() {
			return info;
		}
	}
}
