/*
 * Shows one tab per page of a ViewPager inside a horizontally scrolling strip and keeps the
 * selection in step both ways. A tab click sets the pager's page. The pager's page-selected
 * callback calls select, which marks the tab, moves the drawn bar and tells any inflater. The
 * title color, fitting and tab type must be set before setViewPager, because tabs are built only
 * there.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of tabs over a ViewPager, one per page, with a bar under the selected one. Tabs are
 * the page titles, or views a CustomTabViewInflater makes.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	public enum TabType
	{
		TEXT, CUSTOM
	}

	public interface CustomTabViewInflater
	{
		View inflate(int position);

		void newTabSelected(List<View> tabViews, int position);
	}

	private final TabStrip tabStrip;
	private final List<View> tabViews = new ArrayList<View>();
	private int titleColor = 0xFFFFFFFF;
	private boolean fittingChildren = false;
	private TabType tabType = TabType.TEXT;
	private CustomTabViewInflater customTabViewInflater;
	private ViewPager viewPager;
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			select(position);
		}
	};

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fills the viewport so that, with fitting on, the weighted tabs stretch across the full
		// width even when they are narrower.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTitleColor(int color)
	{
		titleColor = color;
	}

	public void setSelectedIndicatorColors(int... colors)
	{
		// Only the first color is applied, and at least one must be passed; the change shows at
		// the strip's next draw.
		tabStrip.indicator.setColor(colors[0]);
	}

	/**
	 * When true the tabs share the width equally instead of scrolling.
	 */
	public void setFittingChildren(boolean fittingChildren)
	{
		this.fittingChildren = fittingChildren;
	}

	public void setTabType(TabType tabType)
	{
		this.tabType = tabType;
	}

	public void setCustomTabViewInflater(CustomTabViewInflater inflater)
	{
		customTabViewInflater = inflater;
	}

	/**
	 * The tabs take the toolbar's elevation, so the two read as one bar.
	 */
	public void setToolbar(Toolbar toolbar)
	{
		// The elevation is copied once; later changes to the toolbar's elevation are not followed.
		ViewCompat.setElevation(this, ViewCompat.getElevation(toolbar));
	}

	/**
	 * Builds the tabs anew for the pager's pages.
	 */
	public void setViewPager(ViewPager pager, Context context)
	{
		viewPager = pager;
		tabStrip.removeAllViews();
		tabViews.clear();
		// The pager must already have an adapter. Each call clears and rebuilds every tab, so
		// changes to the setters above show only after calling this again.
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
		{
			View tab;
			// CUSTOM without an inflater falls back to text tabs.
			if (tabType == TabType.CUSTOM && customTabViewInflater != null)
			{
				tab = customTabViewInflater.inflate(i);
			} else
			{
				TextView text = new TextView(context);
				text.setText(pager.getAdapter().getPageTitle(i));
				text.setTextColor(titleColor);
				text.setGravity(Gravity.CENTER);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				text.setPadding(24, 24, 24, 24);
				tab = text;
			}
			// Captured per tab, so each click listener moves the pager to its own page.
			final int position = i;
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					viewPager.setCurrentItem(position);
				}
			});
			// With fitting, each tab gets zero width and weight 1, so all tabs share the strip
			// equally; otherwise each tab is as wide as its content.
			LinearLayout.LayoutParams params = fittingChildren
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			tabStrip.addView(tab, params);
			tabViews.add(tab);
		}
		// Removing first keeps the listener registered only once when setViewPager is called again
		// with the same pager.
		pager.removeOnPageChangeListener(pageChangeListener);
		pager.addOnPageChangeListener(pageChangeListener);
		select(pager.getCurrentItem());
	}

	private void select(int position)
	{
		// Positions with no tab, such as any position before tabs are built, are ignored.
		if (position >= tabViews.size())
			return;
		for (int i = 0; i < tabViews.size(); i++)
			tabViews.get(i).setSelected(i == position);
		tabStrip.selected = position;
		tabStrip.invalidate();
		if (customTabViewInflater != null)
			customTabViewInflater.newTabSelected(tabViews, position);
	}

	private static class TabStrip extends LinearLayout
	{
		final Paint indicator = new Paint();
		int selected = 0;

		TabStrip(Context context)
		{
			super(context);
			setWillNotDraw(false);
			indicator.setColor(0xFFFFC107);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			if (selected < getChildCount())
			{
				View tab = getChildAt(selected);
				// The bar is 6 pixels high along the strip's bottom edge and spans the selected
				// tab from its left to its right.
				canvas.drawRect(tab.getLeft(), getHeight() - 6, tab.getRight(), getHeight(), indicator);
			}
		}
	}
}
