/*
 * Plain holder of three public strings, title, subtitle and tag, each starting empty rather than
 * null.
 */
package com.dorretra.model;

public class TaggedStrings {
	public String title = "";
	public String subtitle = "";
	public String tag = "";
}
