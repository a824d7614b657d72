/*
 * A plain holder of public fields with no defaults, so each one, the images list included, is null
 * until assigned.
 */
package com.dorretra.model;

import java.util.ArrayList;

/**
 * One RSS item of the cartoon/blog reader. image is the first of images.
 */
public class BlogPost {
	public String title;
	public String playFlag;
	public String pubDate;
	public String content;
	public String link;
	public String description;
	public String image;
	public ArrayList<String> images;
}
