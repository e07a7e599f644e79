/*
 * Flattens sections of rows into the single position range a ListView uses. getCount adds each
 * section's rows, plus one slot when the section shows a header. locate walks the sections the
 * same way to turn a position into {section, row}, with row -1 for a header. View types, enabling
 * and clicks all go through locate, so header slots are never bound, enabled or clicked as rows.
 */
package com.dalmeria.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list made of sections, each with an optional header row and its rows. List positions are
 * mapped to a section and a row; the header of a section is row -1.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	/**
	 * -1 means not yet counted. Only notifyDataSetChanged resets the cache, so data changed
	 * without that call keeps the old total.
	 */
	private int count = -1;

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract Object getRowItem(int section, int row);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public boolean hasSectionHeaderView(int section)
	{
		return false;
	}

	public View getSectionHeaderView(int section, View convertView, ViewGroup parent)
	{
		return null;
	}

	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id)
	{
	}

	@Override
	public void notifyDataSetChanged()
	{
		count = -1;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		if (count < 0)
		{
			count = 0;
			for (int section = 0; section < numberOfSections(); section++)
				count += numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
		}
		return count;
	}

	/**
	 * {section, row} of a list position.
	 */
	private int[] locate(int position)
	{
		// Example: two sections of 2 and 3 rows, both with headers. Position 4 passes header 0 (to
		// 3) and its two rows (to 1), then header 1 (to 0), giving {1, 0}.
		for (int section = 0; section < numberOfSections(); section++)
		{
			if (hasSectionHeaderView(section))
			{
				if (position == 0)
					return new int[] { section, -1 };
				position--;
			}
			if (position < numberOfRows(section))
				return new int[] { section, position };
			position -= numberOfRows(section);
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public Object getItem(int position)
	{
		int[] place = locate(position);
		return place[1] < 0 ? null : getRowItem(place[0], place[1]);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Headers are type 0 and rows type 1, so a recycled header view is never passed to
		// getRowView, and a row view never to a header.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return locate(position)[1] < 0 ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return locate(position)[1] >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int[] place = locate(position);
		if (place[1] < 0)
			return getSectionHeaderView(place[0], convertView, parent);
		return getRowView(place[0], place[1], convertView, parent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		int[] place = locate(position);
		if (place[1] >= 0)
			onRowItemClick(parent, view, place[0], place[1], id);
	}
}
