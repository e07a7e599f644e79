package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import com.dalmeria.inevent.content.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the lists of an activity's questions.
 */
public abstract class QuestionerBaseAdapter extends BaseAdapter {

    protected List<Question> dataSet = new ArrayList<>();

    /**
     * Keeps a copy, so rows can be removed from it.
     */
    public void setDataSet(List<Question> dataSet) {
        this.dataSet = new ArrayList<>(dataSet);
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
        return dataSet.get(position).getQuestionID();
    }
}
