/*
 * Plain holder of three public strings, label, value and hint, each starting empty rather than
 * null.
 */
package com.dorretra.model;

public class LabeledStrings {
	public String label = "";
	public String value = "";
	public String hint = "";
}
