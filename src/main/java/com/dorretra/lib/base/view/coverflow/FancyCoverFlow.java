/*
 * Stores three reflection settings on top of Gallery and adds no drawing of its own: a flag, off
 * by default, a ratio of 0.4 and a gap of 20. The getters return the stored values as they are,
 * and no setter checks its range. LayoutParams only passes a width and a height on to
 * Gallery.LayoutParams.
 */
package com.dorretra.lib.base.view.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A Gallery whose items, made by a {@link CoverFlowAdapter}, may be drawn with a reflection.
 */
@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

	private boolean reflectionEnabled = false;
	private float reflectionRatio = 0.4f;
	private int reflectionGap = 20;

	public FancyCoverFlow(Context context) {
		super(context);
	}

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FancyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isReflectionEnabled() {
		return reflectionEnabled;
	}

	public void setReflectionEnabled(boolean reflectionEnabled) {
		this.reflectionEnabled = reflectionEnabled;
		// requestLayout runs after the value is stored, so the next layout pass sees it; the other
		// two setters do the same.
		requestLayout();
	}

	public float getReflectionRatio() {
		return reflectionRatio;
	}

	public void setReflectionRatio(float reflectionRatio) {
		this.reflectionRatio = reflectionRatio;
		requestLayout();
	}

	public int getReflectionGap() {
		return reflectionGap;
	}

	public void setReflectionGap(int reflectionGap) {
		this.reflectionGap = reflectionGap;
		requestLayout();
	}

	/** Layout params for the items of a FancyCoverFlow. */
	public static class LayoutParams extends Gallery.LayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
