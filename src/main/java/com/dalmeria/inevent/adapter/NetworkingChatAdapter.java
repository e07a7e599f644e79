/*
 * Shows one row per chat partner with a picture, name, last message, its time and up to three
 * markers. The picture starts as drawn initials and is replaced by the loaded image when the
 * person has one. A sent marker shows when the signed-in user wrote the last message. A
 * new-message marker shows only when someone else wrote it and it is unviewed. A favourite icon
 * marks favourited people. Rows come from the base adapter's dataList, each holding a personChat.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NetworkingChatAdapter extends NetworkingBaseAdapter {

    private Activity activity;
    private GlobalContents globalContents;
    private Person user;

    public NetworkingChatAdapter(Activity activity) {
        this.activity = activity;
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.user = globalContents.getAuthenticatedUser();
    }

    @Override
    public PersonChat getItem(int position) {
        // Returns the chat itself rather than its Data wrapper.
        return dataList.get(position).personChat;
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the chat partner's member ID.
        return dataList.get(position).personChat.getPerson().getMemberID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Child views are looked up once per inflated row and kept in its tag. Because a recycled
        // row reuses them, every field below is set on each call so nothing carries over from the
        // previous person.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_networking_chat, null);
            holder = new ViewHolder();
            holder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
            holder.personName = (TextView) convertView.findViewById(R.id.personName);
            holder.chatTime = (TextView) convertView.findViewById(R.id.chatTime);
            holder.chatMessage = (TextView) convertView.findViewById(R.id.chatMessage);
            holder.chatSent = (TextView) convertView.findViewById(R.id.chatSent);
            holder.newMessage = convertView.findViewById(R.id.newMessage);
            holder.iconFavorite = (ImageView) convertView.findViewById(R.id.iconFavorite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Data data = dataList.get(position);
        // Initials are drawn first so a recycled row does not keep the previous person's picture
        // while the image loads. With an empty image path the initials stay.
        holder.personPicture.setImageBitmap(InitialsDrawer.draw(activity, data.personChat.getPerson().getName()));
        if (!data.personChat.getPerson().getImage().equals("")) {
            globalContents.getImageLoader(data.personChat.getPerson().getImage(), holder.personPicture);
        }
        holder.personName.setText(data.personChat.getPerson().getName());
        holder.chatMessage.setText(data.personChat.getLastChat().getMessage());

        // Chat dates are in seconds
        Calendar sysDate = new GregorianCalendar();
        // Multiplying by 1000L turns seconds into milliseconds as a long; for example,
        // 1,500,000,000 s becomes 1,500,000,000,000 ms.
        sysDate.setTime(new Timestamp(data.personChat.getLastChat().getDate() * 1000L));
        sysDate.setTimeZone(TimeZone.getDefault());
        // Only hour and minute are shown, in 24-hour form, with no date. The formatter uses the
        // device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        holder.chatTime.setText(dateFormat.format(sysDate.getTime()));

        boolean userMessage = false;
        if (user.getMemberID() == data.personChat.getLastChat().getSenderID()) {
            userMessage = true;
        }

        if (userMessage) {
            holder.chatSent.setVisibility(View.VISIBLE);
        } else {
            holder.chatSent.setVisibility(View.GONE);
        }

        // A message the user sent never counts as new, even if it is marked unviewed.
        if (!data.personChat.getLastChat().isViewed() && !userMessage) {
            holder.newMessage.setVisibility(View.VISIBLE);
        } else {
            holder.newMessage.setVisibility(View.GONE);
        }

        if (data.personChat.getPerson().isFavorite()) {
            holder.iconFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.iconFavorite.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds a row's child views so getView can skip findViewById when a row is reused.
     */
    class ViewHolder {
        public ImageView personPicture;
        public TextView personName;
        public TextView chatTime;
        public TextView chatMessage;
        public View newMessage;
        public ImageView iconFavorite;
        public TextView chatSent;
    }
}
