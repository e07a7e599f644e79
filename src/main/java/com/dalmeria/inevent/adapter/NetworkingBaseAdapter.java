package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the networking lists: rows of a person, with their conversation where there is one.
 * A row's id is the person's member id.
 */
public abstract class NetworkingBaseAdapter extends BaseAdapter {

    protected List<Data> dataList = new ArrayList<>();

    public void setDataSet(List<Data> dataList) {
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
        return dataList.get(position).person.getMemberID();
    }

    public static class Data {
        public Person person;
        public PersonChat personChat;
    }
}
