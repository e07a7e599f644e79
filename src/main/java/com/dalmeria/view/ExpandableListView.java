/*
 * Grows a ListView's height to fit all its rows so that it does not scroll within its parent.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandableListView extends ListView {
	private int old_count = 0;
	private ViewGroup.LayoutParams params = null;

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// resize to fit all rows, assuming every row has the first row's height
		if (getCount() != old_count) {
			old_count = getCount();
			params = getLayoutParams();
			// Height is recomputed only when the row count changes; for example, five 48px rows
			// give 48*5+10 = 250.
			params.height = (old_count>0 ? getChildAt(0).getHeight() : 0) * getCount() +10;
			setLayoutParams(params);
		}
		super.onDraw(canvas);
	}
}
