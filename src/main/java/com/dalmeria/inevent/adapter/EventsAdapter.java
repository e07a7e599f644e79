/*
 * Lists events as cards with name, date range, place and a cover image. dataList can be appended
 * to or replaced, each time followed by notifyDataSetChanged, and row ids come from the event id.
 * getView reuses rows through a ViewHolder in the row tag, formats the start and end times in the
 * device time zone, and loads the cover through GlobalContents. A CoverHolder on the cover
 * ImageView lets the loader's callbacks find the matching progress bar. Events that keep one
 * particular default cover path show the built-in cover drawable without a load.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.view.NewTextView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class EventsAdapter extends BaseAdapter {

    private Activity activity;

    // The list of events to show in the list
    public List<Event> dataList = new ArrayList<>();

    // Helper to control cached images
    private GlobalContents globalContents;

    public EventsAdapter(Activity activity) {
        this.activity = activity;
        globalContents = GlobalContents.getGlobalContents(activity);
    }

    public void addToDataList(Event data) {
        dataList.add(data);
        notifyDataSetChanged();
    }

    public void addToDataList(List<Event> data) {
        dataList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Replaces the backing list with the caller's own list rather than a copy.
     */
    public void setDataList(List<Event> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Event getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are event ids, so each id stays tied to its event rather than to its position.
        return dataList.get(position).getEventID();
    }

    public static class ViewHolder {
        public int eventID;
        public NewTextView eventName;
        public ProgressBar eventCoverProgress;
        public NewTextView eventDuration;
        public NewTextView eventPlace;
        public ImageView eventCover;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get or create the list item view
        ViewHolder holder;
        // A null convertView means a new row, so views are looked up once. Otherwise the holder
        // tagged at the end of an earlier bind is reused.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.list_events, null);
            holder = new ViewHolder();

            holder.eventName = (NewTextView) convertView.findViewById(R.id.textEventName);
            holder.eventCoverProgress = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.eventDuration = (NewTextView) convertView.findViewById(R.id.textEventDuration);
            holder.eventPlace = (NewTextView) convertView.findViewById(R.id.textEventPlace);
            holder.eventCover = (ImageView) convertView.findViewById(R.id.imageEventCover);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Get the event data
        Event event = dataList.get(position);
        // Kept on the holder and copied to the CoverHolder below.
        holder.eventID = event.getEventID();

        // Transform date and time to local timezone
        String eventDuration = "";
        // Both times are parsed before anything is appended, so a non-numeric date leaves the
        // duration empty and only prints the stack trace.
        try {
            Calendar eventDate = new GregorianCalendar(TimeZone.getDefault());
            // Event dates arrive as strings of seconds since the epoch and are scaled to
            // milliseconds.
            eventDate.setTimeInMillis(Long.parseLong(event.getDateBegin()) * 1000);
            Calendar eventDateTo = new GregorianCalendar(TimeZone.getDefault());
            eventDateTo.setTimeInMillis(Long.parseLong(event.getDateEnd()) * 1000);
            // The result is the abbreviated month and two-digit day for start and end, followed by
            // the end date's year. Month names follow the default locale, and the whole string is
            // uppercased below.
            SimpleDateFormat formater = new SimpleDateFormat("MMM dd");
            eventDuration += formater.format(eventDate.getTime()) + " - " + formater.format(eventDateTo.getTime());
            formater = new SimpleDateFormat("yyyy");
            eventDuration += ", " + formater.format(eventDateTo.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set the name, date, place
        holder.eventName.setText(event.getName());
        holder.eventDuration.setText(eventDuration.toUpperCase());
        holder.eventPlace.setText((event.getCity() + ", " + event.getState()).toUpperCase());

        // Set the cover caching and without crashing the list
        CoverHolder ch = new CoverHolder();
        ch.eventID = holder.eventID;
        ch.eventCoverProgress = holder.eventCoverProgress;
        holder.eventCover.setTag(ch);
        convertView.setTag(holder);
        // The placeholder is set first, so a recycled row never shows the previous event's cover
        // while the new one loads or when no load starts.
        holder.eventCover.setImageResource(R.drawable.event_cover);

        // Set the cover if the event owns it
        if (!event.getCover().equals("images/512-InEvent-iOS.png")) {

            String url = event.getCover();
            globalContents.getImageLoader(url, holder.eventCover, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((CoverHolder) view.getTag()).eventCoverProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    ((CoverHolder) view.getTag()).eventCoverProgress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((CoverHolder) view.getTag()).eventCoverProgress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // Reads the tag only when a view is given.
                    if(view != null) {
                        ((CoverHolder) view.getTag()).eventCoverProgress.setVisibility(View.GONE);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Tag object for the cover ImageView, carrying the event id and progress bar of the row it was
     * bound for.
     */
    static class CoverHolder {
        public int eventID;
        public ProgressBar eventCoverProgress;
    }
}
