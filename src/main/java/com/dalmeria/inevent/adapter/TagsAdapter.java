/*
 * Adapts a list of tag records to the built-in checkable row layout, writing each tag's name in
 * its own colour. Only name and colour are set here, never the check state.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Checkable rows of an event's tags, each in its colour. A row's id is the tag id.
 */
public class TagsAdapter extends BaseAdapter {
    private Activity activity;
    private List<Data> dataList;

    public TagsAdapter(Activity activity, List<Data> dataList) {
        this.activity = activity;
        this.dataList = dataList;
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
        return dataList.get(position).tagID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        // The root of the built-in multiple-choice layout is a CheckedTextView, so the row view
        // itself is cast.
        CheckedTextView text = (CheckedTextView) convertView;
        Data data = dataList.get(position);
        text.setText(data.name);
        // The colour is used as a packed colour int, so it needs its alpha bits set to be visible.
        text.setTextColor(data.color);
        return convertView;
    }

    public static class Data {
        public int tagID;
        public String name;
        public int color;
    }
}
