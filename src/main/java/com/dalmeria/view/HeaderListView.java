/*
 * Wraps one full-size ListView in a RelativeLayout. setAdapter gives the SectionAdapter both the
 * rows and the item clicks, so the adapter maps each clicked position back to a section and row.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A list of sections with headers; row clicks go to the adapter.
 */
public class HeaderListView extends RelativeLayout
{
	private final ListView listView;

	public HeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(SectionAdapter adapter)
	{
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
	}
}
