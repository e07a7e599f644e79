/*
 * Holds the shared list of sortable rows for subclasses, which only have to supply getView.
 */
package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import com.dalmeria.inevent.content.SortableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the lists of meetings and activities, in the order of their start.
 */
public abstract class MeetingBaseAdapter extends BaseAdapter {

    protected List<SortableModel> dataList = new ArrayList<>();

    public void setDataList(List<SortableModel> dataList) {
        // The list is kept by reference rather than copied, so later changes the caller makes show
        // at the next redraw.
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they are not stable when the list is reordered.
        return position;
    }
}
