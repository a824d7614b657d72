/*
 * Metadata record for one media item that can cross component boundaries as a Parcel and be
 * duplicated with clone. The Parcel constructor reads back exactly the sequence writeToParcel
 * writes, and CREATOR is how Android rebuilds instances. Codec, playState, cover and id are not in
 * that sequence, so a received copy has them at their defaults (empty, 0, null, empty). Text
 * fields are stored as given except the title, which is trimmed.
 */
package com.dorretra.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable, Cloneable {

	private String title = "";
	private String artist = "";
	private String album = "";
	private String genre = "";
	private String composer = "";
	private String publisher = "";
	private String copyright = "";
	private String isrc = "";
	private String label = "";
	private String language = "";
	private String comment = "";
	private String url = "";
	private String source = "";
	private String bitrateText = "";
	private String format = "";
	private String quality = "";
	private String encoding = "";
	private String channels = "";// 通道
	
	private String codec = "";
	
	
	/**
	 * MusicItem.toMediaInfo and RadioItem.toMediaInfo put their duration into this field.
	 */
	private int bitrate = 0;
	private int sampleRate = 0;
	private int position = 0;
	private String flag = "y";

	private int length = 0;
	private int volume = 0;
	private int playState = 0;
	
	public String id = "";
	private String artPath = "";
	/**
	 * Held by reference, so a clone shares the same Bitmap object with the original.
	 */
	private Bitmap cover = null;
	private String sourceUrl = "";
	private String donationUrl = "";
	
	public String getEncoding() {
		return encoding;
	}

	public String getChannels() {
		return channels;
	}

	public String getCodec() {
		return codec;
	}

	public void setPlayState(int playState) {
		this.playState = playState;
	}

	public void setCover(Bitmap cover) {
		this.cover = cover;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}
	
	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getDonationUrl() {
		return donationUrl;
	}

	public void setDonationUrl(String donationUrl) {
		this.donationUrl = donationUrl;
	}

	public Bitmap getCover() {
		return cover;
	}

	// setting the length also moves the position to it
	public void setLength(int length) {
		this.length = length;
		// To keep a different position, call setPosition after setLength: setPosition(10) followed
		// by setLength(200) leaves position at 200.
		this.position = length;
	}

	public void setArtPath(String artPath) {
		this.artPath = artPath;
	}
	
	
	/**
	 * Shallow field-by-field copy from Object.clone; since the class implements Cloneable,
	 * CloneNotSupportedException is not thrown here.
	 */
	public Object clone() throws CloneNotSupportedException { 
		return super.clone(); 
	}

	public String getArtPath() {
		return artPath;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
	
	public String getFlag() {
		return flag;
	}

	public int getPosition() {
		return position;
	}

	public int getLength() {
		return length;
	}

	public int getPlayState() {
		return playState;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public MediaInfo() {}

	/**
	 * Reads fields in the exact order and types writeToParcel wrote them; adding, removing or
	 * reordering a field on one side only shifts every later read. A null string that was written
	 * comes back as null, not as the empty default.
	 */
	public MediaInfo(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		genre = in.readString();
		composer = in.readString();
		publisher = in.readString();
		copyright = in.readString();
		isrc = in.readString();
		label = in.readString();
		language = in.readString();
		comment = in.readString();
		url = in.readString();
		source = in.readString();
		bitrateText = in.readString();
		format = in.readString();
		quality = in.readString();
		encoding = in.readString();
		channels = in.readString();
		bitrate = in.readInt();
		sampleRate = in.readInt();
		position = in.readInt();
		flag = in.readString();
		length = in.readInt();
		volume = in.readInt();
		artPath = in.readString();
		sourceUrl = in.readString();
		donationUrl = in.readString();
	}
	
	public void setTitle(String title) {
		// Trims on store, so a null argument throws NullPointerException.
		this.title = title.trim();
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setComposer(String composer) {
		this.composer = composer;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public void setIsrc(String isrc) {
		this.isrc = isrc;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setBitrateText(String bitrateText) {
		this.bitrateText = bitrateText;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setChannels(String channels) {
		this.channels = channels;
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The flags argument is ignored; the write order here is the contract the Parcel constructor
	 * follows.
	 */
	public void writeToParcel(Parcel out, int i) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(genre);
		out.writeString(composer);
		out.writeString(publisher);
		out.writeString(copyright);
		out.writeString(isrc);
		out.writeString(label);
		out.writeString(language);
		out.writeString(comment);
		out.writeString(url);
		out.writeString(source);
		out.writeString(bitrateText);
		out.writeString(format);
		out.writeString(quality);
		out.writeString(encoding);
		out.writeString(channels);
		out.writeInt(bitrate);
		out.writeInt(sampleRate);
		out.writeInt(position);
		out.writeString(flag);
		out.writeInt(length);
		out.writeInt(volume);
		out.writeString(artPath);
		out.writeString(sourceUrl);
		out.writeString(donationUrl);
	}

	public String getTitle() {
		// Trims again on read, so a title restored from a Parcel with surrounding spaces still
		// comes back trimmed.
		return title.trim();
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getGenre() {
		return genre;
	}

	public String getComposer() {
		return composer;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getIsrc() {
		return isrc;
	}

	public String getLabel() {
		return label;
	}

	public String getLanguage() {
		return language;
	}

	public String getComment() {
		return comment;
	}

	public String getUrl() {
		return url;
	}

	public String getSource() {
		return source;
	}

	public String getBitrateText() {
		return bitrateText;
	}

	public String getFormat() {
		return format;
	}

	public String getQuality() {
		return quality;
	}

	/**
	 * Parcel calls createFromParcel for each instance and newArray to size arrays of them.
	 */
	public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
		public MediaInfo createFromParcel(Parcel in) {
			return new MediaInfo(in);
		}

		public MediaInfo[] newArray(int size) {
			return new MediaInfo[size];
		}
	};
	
}
