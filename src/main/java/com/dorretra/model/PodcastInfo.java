/*
 * A getter and setter holder for channel metadata whose eight fields all start as the empty
 * string, so a field that is never set reads as "" rather than null. Setters store any value as
 * given, null included, and the matching getter returns it unchanged. No field depends on another,
 * so the fields can be filled in any order.
 */
package com.dorretra.model;

/**
 * Channel metadata read from an RSS channel: name is its title, website its link and
 * description its itunes:summary.
 */
public class PodcastInfo {
	private String name = "";
	private String website = "";
	private String author = "";
	private String description = "";
	private String language = "";
	private String email = "";
	private String category = "";
	private String imageUrl = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
