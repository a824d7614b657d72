/*
 * A holder filled by its constructor, which copies the five arguments as given; the fields are
 * public and can be changed afterwards.
 */
package com.dorretra.model;

/**
 * One iTunes top-list category. id is its position in the category list (the pager index) and
 * viewId the id of its entry view in the ranking panels.
 */
public class PodcastCategory {
	public String title;
	public String name;
	public String feedUrl;
	public int id;
	public int viewId;

	public PodcastCategory(String title, String name, String feedUrl, int id, int viewId) {
		this.title = title;
		this.name = name;
		this.feedUrl = feedUrl;
		this.id = id;
		this.viewId = viewId;
	}
}
