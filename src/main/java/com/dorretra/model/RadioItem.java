/*
 * Sortable list entry for a radio stream with the same fields as MusicItem plus source, each
 * settable on its own, and the same conversion to MediaInfo.
 */
package com.dorretra.model;

public class RadioItem extends AppListItem implements Comparable<Object> {
	private String title = "";
	private String album = "";
	private String genre = "";
	private String lyrics = "";
	private String trackNumber = "2";
	private String visible = "y";
	private String format = "a";
	private String source = "";
	public String sourceId = "";
	private int duration = 0;
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public String getSource() {
		return source;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setVisible(String visible) {
		this.visible = visible;
	}
	
	public String getVisible() {
		return visible;
	}
	
	public void setTrackNumber(String trackNumber) {
		this.trackNumber = trackNumber;
	}
	
	public String getTrackNumber() {
		return trackNumber;
	}
	
	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}
	
	public String getTitle() {
		// Trims on read; setTitle stores the value as given, so a null title makes this throw
		// NullPointerException.
		return title.trim();
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}
	
	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}
	
	public MediaInfo toMediaInfo() {
		MediaInfo myMediaInfo = new MediaInfo();
		// Same mapping as MusicItem: duration becomes bitrate, trackNumber is parsed into length
		// and position, and album becomes artist; a non-numeric trackNumber throws
		// NumberFormatException.
		myMediaInfo.setBitrate(this.getDuration());
		myMediaInfo.setLength(Integer.valueOf(this.getTrackNumber()));
		myMediaInfo.setPosition(Integer.valueOf(this.getTrackNumber()));
		
		myMediaInfo.setArtist(this.getAlbum());
		// MediaInfo.setTitle trims again, so the already trimmed title passes through unchanged.
		myMediaInfo.setTitle(this.getTitle());
		myMediaInfo.setSampleRate(1);
		return myMediaInfo;
	}
	
	@Override
	public int compareTo(Object another) {
		// Uses the stored untrimmed title and casts, so a non-RadioItem argument throws
		// ClassCastException.
		return title.compareTo(((RadioItem) another).title);
	}
}
