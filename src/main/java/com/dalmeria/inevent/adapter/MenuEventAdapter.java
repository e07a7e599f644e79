/*
 * Builds the rows of a menu list from plain Data records, recycling each row's views through a
 * ViewHolder kept as the row tag. setDataList replaces the rows, and setSelectedPosition marks one
 * row as activated. Both calls trigger a redraw. The holder also serves as a MenuIdentification
 * whose id is copied from the row's Data.tag on every bind, so code holding a row view can read
 * which menu entry it shows.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a menu: an icon glyph, a title, a subtitle and a badge count. Each row's tag is its
 * ViewHolder, which is also the MenuIdentification whose id is the row's Data.tag.
 */
public class MenuEventAdapter extends BaseAdapter {
    private Activity activity;
    private List<Data> dataList = new ArrayList<>();
    /**
     * -1 matches no position, so no row is activated until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public MenuEventAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * Highlights the row at this adapter index.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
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
        // The id is the row's tag rather than its position, so two rows with the same tag report
        // the same id.
        return dataList.get(position).tag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_menu_event, null);
            holder = new ViewHolder();
            holder.menuIcon = (TextView) convertView.findViewById(R.id.menuIcon);
            holder.menuTitle = (TextView) convertView.findViewById(R.id.menuTitle);
            holder.menuSubtitle = (TextView) convertView.findViewById(R.id.menuSubtitle);
            holder.menuBadge = (TextView) convertView.findViewById(R.id.menuBadge);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        Data data = dataList.get(position);
        // This is rewritten on every bind because a recycled holder still carries the id of the
        // row it showed before.
        holder.id = data.tag;
        holder.menuIcon.setText(data.icon);
        holder.menuTitle.setText(data.title);
        holder.menuSubtitle.setText(data.subtitle);
        // A null or empty subtitle is hidden with GONE, so the row collapses to the title alone.
        holder.menuSubtitle.setVisibility(data.subtitle == null || data.subtitle.equals("") ? View.GONE : View.VISIBLE);
        holder.menuBadge.setText(String.valueOf(data.badge));
        // Zero and negative counts hide the badge, while 3 shows "3".
        holder.menuBadge.setVisibility(data.badge > 0 ? View.VISIBLE : View.GONE);
        // Every row is set, not only the selected one, so a recycled view that was activated
        // earlier gets cleared.
        convertView.setActivated(position == selectedPosition);
        return convertView;
    }

    public static class Data {
        public String title;
        public String subtitle;
        public String icon;
        public int tag;
        public int badge;
    }

    public static class MenuIdentification {
        public int id;
    }

    public static class ViewHolder extends MenuIdentification {
        /**
         * The field points at the holder itself, exposing it under its MenuIdentification type.
         */
        public MenuIdentification identification = this;
        TextView menuIcon;
        TextView menuTitle;
        TextView menuSubtitle;
        TextView menuBadge;
    }
}
