/*
 * Lists a quiz's options, each with its count and its rounded share of all counts. The total is
 * summed once in setItems and reused by every row.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.content.Quiz;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a quiz's options with how many chose each, and their share of all answers.
 */
public class QuizResultAdapter extends BaseAdapter {
    private Activity activity;
    private List<Quiz.Option> items = new ArrayList<>();
    private int total = 0;

    public QuizResultAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<Quiz.Option> items) {
        this.items = items;
        total = 0;
        for (Quiz.Option option : items)
            total += option.count;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).optionID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
        Quiz.Option option = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(option.text);
        // With no answers at all, every row shows 0%. For counts 1 and 2 the total is 3, giving
        // round(33.3) = 33 and round(66.7) = 67.
        int percent = total == 0 ? 0 : Math.round(option.count * 100f / total);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(option.count + " (" + percent + "%)");
        return convertView;
    }
}
