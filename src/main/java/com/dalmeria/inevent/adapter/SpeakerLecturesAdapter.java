/*
 * Lists a speaker's activities in the two-line built-in row layout: the activity name above, and
 * the start as day/month and time below. updateDataSet replaces the list and redraws.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.content.Lecture;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a speaker's activities: name, and day and time of the start.
 */
public class SpeakerLecturesAdapter extends BaseAdapter {
    private Activity activity;
    private List<Lecture> dataSet = new ArrayList<>();

    public SpeakerLecturesAdapter(Activity activity) {
        this.activity = activity;
    }

    public void updateDataSet(List<Lecture> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the activity id, so a click handler can identify the activity directly.
        return dataSet.get(position).getActivityID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
        Lecture lecture = dataSet.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(lecture.getName());
        // A new formatter is built for each row. A start on 5 March at 14:30 shows as "05/03
        // 14:30", with no year.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(formatter.format(lecture.getDateBeginCal().getTime()));
        return convertView;
    }
}
