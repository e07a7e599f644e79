/*
 * Behaves as a plain ViewPager; its only constructor is the one that layout inflation calls with
 * attributes.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.support.v4.view.ViewPager;

/**
 * The pager under a SlidingTabLayout.
 */
public class MViewPager extends ViewPager
{
	public MViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
