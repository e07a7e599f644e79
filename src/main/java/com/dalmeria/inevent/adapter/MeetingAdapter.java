/*
 * Shows schedule rows for a guest and a host, where each row is either a Meeting slot or a
 * Lecture. Meeting rows show begin and end as HH:mm and take their title, text and colors from
 * meeting.getStatus(guest). When guest and host differ, isMaySubscribe also counts. Any row that
 * is not a Meeting is cast to Lecture and shown with its name, its times and the not-vacant
 * colors. Every branch sets title, description and colors, so a recycled row keeps nothing from
 * its previous item.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class MeetingAdapter extends MeetingBaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;

    /**
     * These two are compared by member ID in getView; when they are the same member, the occupied
     * state is never shown.
     */
    private Person guest;
    private Person host;

    public MeetingAdapter(Activity activity, Person guest, Person host) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.guest = guest;
        this.host = host;
    }

    /**
     * Resolves a color resource to its ARGB int through the activity's resources.
     */
    private int getColor(int res) {
        return activity.getResources().getColor(res);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_meeting, null);
            holder = new ViewHolder();
            holder.layoutContent = convertView.findViewById(R.id.layoutContent);
            holder.layoutMeeting = convertView.findViewById(R.id.layoutMeeting);
            holder.dateBegin = (TextView) convertView.findViewById(R.id.dateBegin);
            holder.dateEnd = (TextView) convertView.findViewById(R.id.dateEnd);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Items are expected to be Meeting or Lecture, since any other type fails the Lecture cast
        // below.
        SortableModel model = dataList.get(position);

        if (model instanceof Meeting) {
            Meeting meeting = (Meeting) model;

            Calendar dateBegin = new GregorianCalendar();
            // getDateBegin holds epoch seconds; 1000L makes the conversion to milliseconds long
            // arithmetic.
            dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));
            dateBegin.setTimeZone(TimeZone.getDefault());

            Calendar dateEnd = new GregorianCalendar();
            dateEnd.setTime(new Timestamp(meeting.getDateEnd() * 1000L));
            dateEnd.setTimeZone(TimeZone.getDefault());

            // SimpleDateFormat formats in the device's default time zone, so a slot starting at
            // 14:30 local time prints "14:30".
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            holder.dateBegin.setText(formatter.format(dateBegin.getTime()));
            holder.dateEnd.setText(formatter.format(dateEnd.getTime()));

            // Status 1 is shown as confirmed and 0 as pending; any other value falls through to
            // vacant or occupied.
            int status = meeting.getStatus(guest);
            // When guest and host are the same member, a slot that is neither confirmed nor
            // pending is always shown as vacant.
            if (guest.getMemberID() == host.getMemberID()) {
                if (status == 1) {
                    holder.title.setText(R.string.text_meeting_confirmed);
                    holder.description.setText(meeting.getSpot());
                    holder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundConfirmed));
                    holder.title.setTextColor(getColor(R.color.meetingTextConfirmed));
                    holder.description.setTextColor(getColor(R.color.meetingTextConfirmed));
                } else if (status == 0) {
                    holder.title.setText(R.string.text_meeting_pending);
                    holder.description.setText(meeting.getSpot());
                    holder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundWaiting));
                    holder.title.setTextColor(getColor(R.color.meetingTextWaiting));
                    holder.description.setTextColor(getColor(R.color.meetingTextWaiting));
                } else {
                    holder.title.setText(R.string.text_meeting_vacant);
                    holder.description.setText(meeting.getSpot());
                    holder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundVacant));
                    holder.title.setTextColor(getColor(R.color.meetingTextVacant));
                    holder.description.setTextColor(getColor(R.color.meetingTextVacant));
                }
            } else {
                // For a different member, a slot that is neither confirmed nor pending shows
                // occupied when isMaySubscribe is false and vacant otherwise.
                if (status == 1) {
                    holder.title.setText(R.string.text_meeting_confirmed);
                    holder.description.setText(meeting.getSpot());
                    holder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundConfirmed));
                    holder.title.setTextColor(getColor(R.color.meetingTextConfirmed));
                    holder.description.setTextColor(getColor(R.color.meetingTextConfirmed));
                } else if (status == 0) {
                    holder.title.setText(R.string.text_meeting_pending);
                    holder.description.setText(meeting.getSpot());
                    holder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundWaiting));
                    holder.title.setTextColor(getColor(R.color.meetingTextWaiting));
                    holder.description.setTextColor(getColor(R.color.meetingTextWaiting));
                } else if (!meeting.isMaySubscribe()) {
                    holder.title.setText(R.string.text_meeting_occupied);
                    holder.description.setText(meeting.getSpot());
                    holder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundNotVacant));
                    holder.title.setTextColor(getColor(R.color.meetingTextNotVacant));
                    holder.description.setTextColor(getColor(R.color.meetingTextNotVacant));
                } else {
                    holder.title.setText(R.string.text_meeting_vacant);
                    holder.description.setText(meeting.getSpot());
                    holder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundVacant));
                    holder.title.setTextColor(getColor(R.color.meetingTextVacant));
                    holder.description.setTextColor(getColor(R.color.meetingTextVacant));
                }
            }
        } else {
            Lecture lecture = (Lecture) model;
            holder.title.setText(lecture.getName());

            Calendar dateBegin = new GregorianCalendar();
            // Lecture times are strings of epoch seconds. Long.parseLong makes the product long,
            // and a non-numeric string throws NumberFormatException out of getView.
            dateBegin.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin()) * 1000));
            dateBegin.setTimeZone(TimeZone.getDefault());

            Calendar dateEnd = new GregorianCalendar();
            dateEnd.setTime(new Timestamp(Long.parseLong(lecture.getDateEnd()) * 1000));
            dateEnd.setTimeZone(TimeZone.getDefault());

            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            holder.dateBegin.setText(formatter.format(dateBegin.getTime()));
            holder.dateEnd.setText(formatter.format(dateEnd.getTime()));

            // Lectures get the fixed schedule text and the not-vacant colors, the same look as an
            // occupied meeting slot.
            holder.description.setText(R.string.text_meeting_schedule);
            holder.layoutContent.setBackgroundColor(getColor(R.color.meetingBackgroundNotVacant));
            holder.title.setTextColor(getColor(R.color.meetingTextNotVacant));
            holder.description.setTextColor(getColor(R.color.meetingTextNotVacant));
        }
        return convertView;
    }

    /**
     * Caches a row's child views, attached through setTag so recycled rows skip the findViewById
     * lookups.
     */
    public class ViewHolder {
        public View layoutContent;
        public View layoutMeeting;
        public TextView dateBegin;
        public TextView dateEnd;
        public TextView title;
        public TextView description;
    }
}
