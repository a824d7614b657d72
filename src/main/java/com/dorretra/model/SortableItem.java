/*
 * Key and label pair ordered by label with case-sensitive String comparison; compareTo casts, so
 * an argument of another type throws ClassCastException.
 */
package com.dorretra.model;

public class SortableItem implements Comparable<Object> {
	private String key = "";
	private String label = "";

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int compareTo(Object another) {
		return label.compareTo(((SortableItem) another).label);
	}
}
