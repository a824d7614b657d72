package com.dorretra.lib.base.view.coverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter equivalent to {@link BaseAdapter}, but which abstracts the creation and recycling of
 * its composing views.
 * <p>
 * When elements need to be created to be inserted into the list,
 * {@link #getCoverFlowItem(int, View, ViewGroup)} is called by
 * {@link BaseAdapter#getView(int, View, android.view.ViewGroup)}. This method should
 * return a view containing only the content needed: the wrapping container
 * is handled by this adapter and {@link FancyCoverFlow}.
 * </p>
 * <p>
 * If the {@link FancyCoverFlow} is set to enable reflection, these views are also drawn with this effect.
 * </p>
 */
public abstract class CoverFlowAdapter extends BaseAdapter {

	/*
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(int position, View contentView, ViewGroup parent) {
		// The parent must be a FancyCoverFlow; any other container fails this cast with a
		// ClassCastException.
		FancyCoverFlow coverFlow = (FancyCoverFlow)parent;
		ReflectionItemView innerView;
		View result;

		// Original views are wrapped in a reflection container
		if (contentView != null) {
			// A recycled view is always a wrapper made by this method, so its first child is the
			// user view that getCoverFlowItem may reuse.
			innerView = (ReflectionItemView)contentView;
			contentView = innerView.getChildAt(0);
			// The old child is detached so it can be added to this wrapper again below; a view
			// with a parent cannot be added twice.
			innerView.removeAllViews();
		} else {
			innerView = new ReflectionItemView(parent.getContext());
		}
		result = getCoverFlowItem(position, contentView, parent);
		if (result == null) {
			// A null item is rejected at once rather than adding a null child to the wrapper.
			throw new NullPointerException("getCoverFlowItem() was expected to return a view, but null was returned.");
		}
		// Reflection is a property of the container
		boolean isReflecting = coverFlow.isReflectionEnabled();
		innerView.setReflectionEnabled(isReflecting);
		if (isReflecting) {
			innerView.setReflectionGap(coverFlow.getReflectionGap());
			innerView.setReflectionRatio(coverFlow.getReflectionRatio());
		} 
		innerView.addView(result);
		// The wrapper takes the item's layout params so the list sizes it as it would the bare
		// item.
		innerView.setLayoutParams(result.getLayoutParams());
		
		return innerView;
	}

	/**
	 * Should return the View for the element at the specified position, reusing contentView when it is not null.
	 */
	public abstract View getCoverFlowItem(int position, View contentView, ViewGroup parent);

}
