/*
 * Mutable record for one download entry: track metadata, file paths, and progress both as a number
 * and as display text. Strings start empty and ints at zero, so getters return non-null values
 * unless a setter was given null. Instances order by sortName through compareTo.
 */
package com.dorretra.model;

public class DownloadInfo implements Comparable<Object> {
	private String name = "";
	private String artist = "";
	private String album = "";
	private String genre = "";
	/**
	 * The only key compareTo uses; nothing here fills it from name, so items left unset all
	 * compare equal.
	 */
	private String sortName = "";
	private int duration = 0;
	private String coverUrl = "";
	private String filePath = "";
	private int trackNumber = 0;
	private int position = 0;
	private int total = 0;
	private int count = 0;
	
	private String description = "";
	private String lyrics = "";
	
	private String flag = "N";
	
	private int progress = 0;
	
	private String status = "";
	private String extra = "";
	
	/**
	 * Set independently of filePath; nothing in this class links the two.
	 */
	private String path = "";
	
	/**
	 * Kept apart from progress: setProgress does not touch it, so a caller moving progress to 40
	 * must also set text such as "40%" itself.
	 */
	private String progressText = "0%";
	
	public String getProgressText() {
		return progressText;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public void setTotal(int total) {
		this.total = total;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	@Override
	public int compareTo(Object another) {
		// Casts the argument, so comparing with anything other than a DownloadInfo throws
		// ClassCastException; String order is case-sensitive, so "Zed" sorts before "abc".
		return sortName.compareTo(((DownloadInfo) another).sortName);
	}
	
	public String getStatus() {
		return status;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}
	
	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
	
	public String getFlag() {
		return flag;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}
	
	public String getLyrics() {
		return lyrics;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		// Trims on read only, so the stored value keeps its whitespace and a null description
		// throws NullPointerException here.
		return description.trim();
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}
	
	public int getCount() {
		return count;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public int getTotal() {
		return total;
	}

	public String getAlbum() {
		return album;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public int getDuration() {
		return duration;
	}

	public String getName() {
		return name;
	}

	public String getArtist() {
		return artist;
	}

	public String getGenre() {
		return genre;
	}

	public String getSortName() {
		return sortName;
	}

}
