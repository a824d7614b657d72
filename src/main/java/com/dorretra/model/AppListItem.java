/*
 * The constants fall into five values, 1 to 5, and names that share a value compare equal, so a
 * test for TYPE_HIDDEN also matches a row set to TYPE_HEIGHT_ZERO. No constructor sets viewType,
 * so a new row starts at 0.
 */
package com.dorretra.model;

/**
 * Base of the list rows; viewType picks how a row is drawn. 0 is an ordinary row. Some kinds share
 * a value because each list knows only its own names for them.
 */
public class AppListItem {
	/** Drawn as nothing: a hidden or zero-height row. */
	public static final int DEFAULT_TYPE = 1;
	public static final int TYPE_HIDDEN = 1;
	public static final int TYPE_HEIGHT_ZERO = 1;
	/** A blank or ad-request row that does not open a podcast. */
	public static final int TYPE_HEADER = 2;
	public static final int TYPE_ALL = 2;
	public static final int TYPE_PLACEHOLDER = 2;
	public static final int TYPE_AD_REQUEST = 2;
	/** MusicItem's ad constructor sets 3. */
	public static final int TYPE_SPONSORED = 3;
	public static final int TYPE_ADVERTISEMENT = 3;
	public static final int TYPE_LOADING = 4;
	public static final int TYPE_BIG_EMPTY = 5;

	public int viewType;
}
