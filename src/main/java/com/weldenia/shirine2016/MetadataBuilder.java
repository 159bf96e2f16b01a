/*
 * Collects up to six text tags through chained setters, each returning this, and passes them to
 * the TrackInfo constructor in build; a repeated setter call overwrites its value, and build can
 * be called more than once.
 */
package com.weldenia.shirine2016;

/** Builds a TrackInfo; a value that is not set stays null. */
final class MetadataBuilder {
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	MetadataBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	MetadataBuilder setArtist(String artist) {
		this.artist = artist;
		return this;
	}

	MetadataBuilder setAlbum(String album) {
		this.album = album;
		return this;
	}

	MetadataBuilder setYear(String year) {
		this.year = year;
		return this;
	}

	MetadataBuilder setDuration(String duration) {
		this.duration = duration;
		return this;
	}

	MetadataBuilder setGenre(String genre) {
		this.genre = genre;
		return this;
	}

	TrackInfo build() {
		return new TrackInfo(title, artist, album, year, duration, genre);
	}
}
