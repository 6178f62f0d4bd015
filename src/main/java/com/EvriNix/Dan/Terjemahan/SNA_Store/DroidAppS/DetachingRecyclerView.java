/*
 * A RecyclerView that swaps its adapter for null whenever it is detached from the window, so the
 * view stops holding the adapter once it is off screen.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the item views that are currently shown.
		swapAdapter(null, true);
	}
}
