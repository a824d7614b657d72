/*
 * A plain holder of public fields. The strings start null and colorIndex starts at 0, because no
 * constructor or default sets them.
 */
package com.dorretra.model;

/**
 * One comment on the comment wall. androidId is the server's id of the comment, userId the
 * writer's device id (androidId up to its last '_'), link an image URL cut from the text and stars
 * the writer's gender code.
 */
public class Comment {
	public String text;
	public String link;
	public String androidId;
	public String userId;
	public String date;
	public String nickName;
	public String stars;
	public int colorIndex;
}
