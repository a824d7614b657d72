/*
 * A holder filled by its constructor, which copies the five arguments as given. Neither index nor
 * categoryType is checked, so "%%" and any letter pass through alike.
 */
package com.dorretra.model;

/**
 * One category of the app's own real-time ranking. categoryType is "%%" for all categories,
 * otherwise one letter.
 */
public class RankingItem {
	public String title;
	public String category;
	public String url;
	public int index;
	public String categoryType;

	public RankingItem(String title, String category, String url, int index, String categoryType) {
		this.title = title;
		this.category = category;
		this.url = url;
		this.index = index;
		this.categoryType = categoryType;
	}
}
