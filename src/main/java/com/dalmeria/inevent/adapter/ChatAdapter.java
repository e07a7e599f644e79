/*
 * Binds chat messages to a ListView, drawing each one either as the authenticated user's own
 * bubble or as a friend's bubble with a picture. Every mutator changes dataList and then calls the
 * overridden notifyDataSetChanged, which refreshes the list and scrolls it to the last message.
 * getView reuses rows through a ViewHolder stored in the row's tag and shows a progress bar while
 * a message is still sending. It also turns the message time into a short age in seconds, minutes,
 * hours or days.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter {

    private Activity activity;
    private ListView listView;
    private List<Chat> dataList;
    private GlobalContents globalContents;
    private Person me;

    /**
     * Caches a row's child views so recycled rows skip findViewById. It is stored in the row's
     * tag.
     */
    public class ViewHolder {
        public View friendLayout;
        public View meLayout;
        public ImageView friendPicture;
        public TextView friendText;
        public TextView meText;
        public TextView friendDate;
        public TextView meDate;
        public ProgressBar progressBar;
    }

    /**
     * The authenticated user is read once here, and getView uses it to decide which layout a
     * message belongs in.
     */
    public ChatAdapter(Activity activity, ListView listView) {
        this.activity = activity;
        dataList = new ArrayList<>();
        this.listView = listView;
        globalContents = GlobalContents.getGlobalContents(activity);
        me = globalContents.getAuthenticatedUser();
    }

    /**
     * Every data change ends here, so adding, removing or replacing messages always jumps the list
     * to its last row.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        listView.setSelection(getCount() - 1);
    }

    public void addToDataList(Chat data) {
        dataList.add(data);
        notifyDataSetChanged();
    }

    public void removeFromDataList(Chat data) {
        dataList.remove(data);
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself as the backing list, so later changes to that list show after
     * the next notify.
     */
    public void setDataList(List<Chat> dataList) {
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means a new row, so it is inflated and its views are cached.
        // Otherwise the holder comes back from the tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_chat, null);

            viewHolder = new ViewHolder();
            viewHolder.friendLayout = convertView.findViewById(R.id.friendLayout);
            viewHolder.meLayout = convertView.findViewById(R.id.meLayout);
            viewHolder.friendPicture = (ImageView) convertView.findViewById(R.id.friendPicture);
            viewHolder.friendText = (TextView) convertView.findViewById(R.id.friendText);
            viewHolder.meText = (TextView) convertView.findViewById(R.id.meText);
            viewHolder.friendDate = (TextView) convertView.findViewById(R.id.friendDate);
            viewHolder.meDate = (TextView) convertView.findViewById(R.id.meDate);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Chat chat = dataList.get(position);

        // Visibility is set in both branches because rows are recycled and would otherwise keep
        // the previous message's state.
        if(chat.isSending()){
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        // Stays empty when the age cannot be computed or is not positive, which hides the date
        // view below.
        String dateStr = "";
        try {
            Calendar dateToSpecTime = new GregorianCalendar();
            // The chat date is treated as seconds since the epoch and scaled to milliseconds.
            dateToSpecTime.setTime(new Timestamp(chat.getDate() * 1000L));
            dateToSpecTime.setTimeZone(TimeZone.getDefault());

            Calendar specialTime = new GregorianCalendar();
            specialTime.setTimeZone(TimeZone.getDefault());

            // Age in whole units. The subtractions below reduce minutes to the part within the
            // hour and hours to the part within the day.
            long miliseconds = specialTime.getTimeInMillis() - dateToSpecTime.getTimeInMillis();
            long minutesNumber = miliseconds / 1000 / 60;
            long hoursNumber = miliseconds / 1000 / 3600;
            long daysNumber = miliseconds / 1000 / 86400;
            minutesNumber = minutesNumber - (60 * hoursNumber);
            hoursNumber = hoursNumber - (24 * daysNumber);
            // Rounds up near boundaries: 59 minutes becomes the next hour, and 23 hours becomes
            // the next day. For a message 59 min 30 s old, minutes is 59, so it shows 01h. For one
            // 23 h 10 m old, hours is 23, so it shows 01d.
            if (minutesNumber+1 == 60) {
                minutesNumber = 0;
                hoursNumber++;
            }
            if (hoursNumber+1 >= 24) {
                hoursNumber = 0;
                daysNumber++;
            }

            // Shows only the largest non-zero unit, zero-padded. A message 90 s old gives minutes
            // 1 and 01m, and one 30 s old gives 30s. A date in the future or exactly now leaves
            // the string empty.
            if (daysNumber > 0) {
                dateStr = String.format("%02dd", daysNumber);
            } else if (hoursNumber > 0) {
                dateStr = String.format("%02dh", hoursNumber);
            } else if (minutesNumber > 0) {
                dateStr = String.format("%02dm", minutesNumber);
            } else if (miliseconds > 0) {
                dateStr = String.format("%02ds", miliseconds/1000);
            }
        } catch (Exception e) {}

        // Messages whose sender id matches the authenticated user's member id go in meLayout, with
        // the friend layout hidden.
        if(chat.getSenderID() == me.getMemberID()) {
            viewHolder.friendLayout.setVisibility(View.GONE);
            viewHolder.meLayout.setVisibility(View.VISIBLE);
            viewHolder.meText.setText(chat.getMessage());
            viewHolder.meDate.setText(dateStr);

            // An empty age hides the date view.
            if (dateStr.equals("")) {
                viewHolder.meDate.setVisibility(View.GONE);
            } else {
                viewHolder.meDate.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.friendLayout.setVisibility(View.VISIBLE);
            viewHolder.meLayout.setVisibility(View.GONE);

            // An empty sender image string falls back to the bundled default picture. Otherwise
            // the shared loader fills the ImageView.
            if (!chat.getSender().getImage().equals("")) {
                globalContents.getImageLoader(chat.getSender().getImage(), viewHolder.friendPicture);
            } else {
                viewHolder.friendPicture.setImageResource(R.drawable.default_picture);
            }

            viewHolder.friendText.setText(chat.getMessage());
            viewHolder.friendDate.setText(dateStr);

            if (dateStr.equals("")) {
                viewHolder.friendDate.setVisibility(View.GONE);
            } else {
                viewHolder.friendDate.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }
}
