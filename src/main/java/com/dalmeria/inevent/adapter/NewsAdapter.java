/*
 * Shows a list of message items: each row gives the sender's name, the message text and how long
 * ago it arrived. The caller supplies the items as Data objects through setDataSet or
 * addToDataSet. getView binds a recycled row, attaches a click handler that opens the chat with
 * the sender when receiverID is not "0", and turns the Unix-second timestamp into a days, hours or
 * minutes label.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NewsAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater layoutInflater;

    private DatabaseHelper dh = null;
    /**
     * Lecture DAO looked up in the constructor; it stays null if the lookup throws.
     */
    private Dao<Lecture, Integer> lectureDao = null;

    /**
     * Row view cache. extra holds the sender ID that the click handler reads back from the view
     * tag.
     */
    public static class ViewHolder {
        public Lecture lecture;
        public NewTextView flowTitle;
        public NewTextView flowMessage;
        public NewTextView flowTime;
        public NewTextView flowLectureTime;
        public ImageView imageForAd;
        public NewTextView flowType;
        public String extra;
    }

    /**
     * Plain record for one message item. IDs are kept as strings, and timestamp is in seconds.
     */
    public static class Data {
        public String sn;
        public String text;
        public String receiverID;
        public String senderID;
        public String senderName;
        public String message;
        public String activityID;
        public String categoryType;
        public String questionID;
        public String adID;
        public String image;
        public long timestamp;
    }

    protected List<Data> dataSet = new ArrayList<>();

    public NewsAdapter(Activity activity) {
        this.activity = activity;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dh = ContentHelper.getDbHelper(activity);
        try {
            lectureDao = dh.getLectureDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.

        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_flow, null);
            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            viewHolder = new ViewHolder();

            viewHolder.flowTitle = (NewTextView) convertView.findViewById(R.id.flowTitle);
            viewHolder.flowMessage = (NewTextView) convertView.findViewById(R.id.flowMessage);
            viewHolder.flowTime = (NewTextView) convertView.findViewById(R.id.flowTime);
            viewHolder.flowLectureTime = (NewTextView) convertView.findViewById(R.id.flowLectureTime);
            viewHolder.imageForAd = (ImageView) convertView.findViewById(R.id.imageForAd);
            viewHolder.flowType = (NewTextView) convertView.findViewById(R.id.flowType);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.

        final Data flow = dataSet.get(position);

        // Clears any listener left from a recycled row, so only rows that qualify below become
        // clickable.
        convertView.setOnClickListener(null);

        viewHolder.flowMessage.setVisibility(View.VISIBLE);

        viewHolder.flowTitle.setText(flow.senderName);
        viewHolder.flowMessage.setText(flow.message);

        viewHolder.flowLectureTime.setVisibility(View.GONE);
        viewHolder.flowType.setText(R.string.md_message);
        // The click handler reads the sender ID through the view's tag, not from the captured
        // flow, so it always matches the data last bound to this view.
        viewHolder.extra = flow.senderID;

        if(!flow.receiverID.equals("0")) {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ViewHolder holder = (ViewHolder) v.getTag();
                    Intent intentChat = new Intent(activity, ChatActivity.class);
                    // Integer.parseInt throws if senderID is not numeric.
                    intentChat.putExtra("personID", Integer.parseInt(holder.extra));
                    activity.startActivity(intentChat);
                    GlobalContents.slideTransitionBegin(activity);
                }
            });
        }

        try {
            Calendar calendarPost = new GregorianCalendar();
            // flow.timestamp is a long, so seconds * 1000 stays in long arithmetic and gives
            // milliseconds.
            calendarPost.setTime(new Timestamp(flow.timestamp * 1000));
            calendarPost.setTimeZone(TimeZone.getDefault());

            Calendar calendarNow = new GregorianCalendar();
            calendarNow.setTimeZone(TimeZone.getDefault());

            long diff = calendarNow.getTimeInMillis() - calendarPost.getTimeInMillis();

            // Each unit is a whole count of the total gap. The next lines turn minutes and hours
            // into remainders within the larger unit.
            long diffMinutes = diff / (1000 * 60);
            long diffHours = diff / (1000 * 3600);
            long diffDays = diff / (1000 * 86400);


            diffMinutes -= (diffHours * 60);
            diffHours -= (diffDays * 24);

            // Rounds a remainder of 59 minutes up to the next hour. E.g. a gap of 59 minutes gives
            // hours 0 and minutes 59, which becomes 1 hour and 0 minutes.
            if ((diffMinutes + 1) == 60) {
                diffHours = diffHours + 1;
                diffMinutes = 0;
            }

            // Rounds 23 hours up to the next day. E.g. a gap of 23 h 10 m gives hours 23, which
            // becomes days 1 and hours 0, so the label shows one day.
            if ((diffHours + 1) >= 24) {
                diffDays = diffDays + 1;
                diffHours = 0;
            }

            // Picks the largest non-zero unit and a singular or plural format string. If the
            // timestamp is in the future, every count is negative and no branch sets the text.
            if (diffDays > 0) {
                viewHolder.flowTime.setText(
                        String.format(
                                diffDays == 1 ? activity.getString(R.string.formatted_day) : activity.getString(R.string.formatted_days),
                                diffDays
                        )
                );
            } else if (diffHours > 0) {
                viewHolder.flowTime.setText(
                        String.format(
                                diffHours == 1 ? activity.getString(R.string.formatted_hour) : activity.getString(R.string.formatted_hours),
                                diffHours
                        )
                );
            } else if (diffMinutes >= 0) {
                viewHolder.flowTime.setText(
                        String.format(
                                diffMinutes == 1 ? activity.getString(R.string.formatted_minute) : activity.getString(R.string.formatted_minutes),
                                diffMinutes
                        )
                );
            }

        } catch (Exception e) {
            // Any error while formatting leaves the time label empty instead of ending getView.
            viewHolder.flowTime.setText("");
        }

        return convertView;
    }

    /**
     * Replaces the list object itself (no copy) and invalidates the whole view.
     */
    public void setDataSet(List<Data> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetInvalidated();
    }

    /**
     * Adds without notifying; the list redraws only when the caller notifies the adapter.
     */
    public void addToDataSet(Data data) {
        this.dataSet.add(data);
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
        // The ID comes from the category string's hash, so items of the same category share an ID.
        return dataSet.get(position).categoryType.hashCode();
    }
}
