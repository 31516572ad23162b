/*
 * Makes a RecyclerView drop its adapter whenever the view is detached from its window.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Context;
import android.util.AttributeSet;

public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing null unhooks the adapter from this view, and true removes and recycles the child
		// views currently shown.
		swapAdapter(null, true);
	}
}
