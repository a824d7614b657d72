/*
 * List entry for one track that can be turned into a MediaInfo or a RadioItem and sorted by title.
 */
package com.dorretra.model;

public class MusicItem extends AppListItem implements Comparable<Object> {
	private String title = "";
	private String album = "";
	private String lyrics = "";
	private String genre = "";
	private String trackNumber = "2";
	private String visible = "y";
	private String format = "a";
	public String sourceId = "";
	private int duration = 0;
	
	public String getTitle() {
		return title.trim();
	}
	
	public MediaInfo toMediaInfo() {
		MediaInfo myMediaInfo = new MediaInfo();
		// Maps duration into bitrate, trackNumber into both length and position, and album into
		// artist, and sets sampleRate to 1; Integer.valueOf throws NumberFormatException for a
		// non-numeric trackNumber, while the default "2" gives length and position 2.
		myMediaInfo.setBitrate(this.duration);
		myMediaInfo.setLength(Integer.valueOf(this.trackNumber));
		myMediaInfo.setPosition(Integer.valueOf(this.trackNumber));
		
		myMediaInfo.setArtist(this.album);
		myMediaInfo.setTitle(this.title);
		myMediaInfo.setSampleRate(1);
		return myMediaInfo;
	}

	public MusicItem(String title, String album, String trackNumber, String format, String source, String duration) {
		viewType = TYPE_SPONSORED;
		this.title = title;
		this.album = album;
		this.trackNumber = trackNumber;
		this.format = format;
		this.sourceId = source;
		try {
			// A non-numeric duration such as "3:35" prints the trace and leaves 0; "215" gives
			// 215.
			this.duration = Integer.parseInt(duration);
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	public MusicItem(int viewType) {
		this.viewType = viewType;
	}
	
	public RadioItem toRadioItem() {
		RadioItem ri = new RadioItem();
		ri.viewType = this.viewType;
		ri.setDuration(this.duration);
		ri.setTrackNumber(this.trackNumber);
		ri.setAlbum(this.album);
		ri.setTitle(this.title);
		ri.setFormat(this.format);
		ri.sourceId = this.sourceId;
		// Genre, lyrics and visible are not copied, so the RadioItem keeps its own defaults for
		// them.
		return ri;
	}
	
	@Override
	public int compareTo(Object another) {
		// Compares the raw title, not the trimmed one getTitle returns, so " B" sorts before "A".
		return title.compareTo(((MusicItem) another).title);
	}
	


}
