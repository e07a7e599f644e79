package com.dalmeria.inevent.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull to refresh around a view that is not its direct child: it refreshes only when that view,
 * or the callback, says it can't scroll further up.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout
{
	public interface CanChildScrollUpCallback
	{
		boolean canSwipeRefreshChildScrollUp();
	}

	private View scrollView;
	private CanChildScrollUpCallback canChildScrollUpCallback;

	public SwipeRefreshLayout(Context context)
	{
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScrollView(View scrollView)
	{
		this.scrollView = scrollView;
	}

	public void setCanChildScrollUpCallback(CanChildScrollUpCallback callback)
	{
		this.canChildScrollUpCallback = callback;
	}

	@Override
	public boolean canChildScrollUp()
	{
		if (canChildScrollUpCallback != null)
			return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
		if (scrollView != null)
			return scrollView.canScrollVertically(-1);
		return super.canChildScrollUp();
	}
}
