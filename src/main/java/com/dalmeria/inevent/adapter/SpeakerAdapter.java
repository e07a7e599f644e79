/*
 * Shows speakers with their name and headline. Each row first gets a picture drawn from the
 * speaker's initials, then a download from the speaker's image address when there is one. Views
 * are recycled through a ViewHolder kept as the row tag, and the holder also exposes the speaker
 * shown in the row. The list passed in is kept by reference, and setDataSet replaces it and
 * triggers a redraw.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.List;

/**
 * Rows of speakers: picture, name and headline. Each row's tag is its ViewHolder.
 */
public class SpeakerAdapter extends BaseAdapter {
    private Activity activity;
    private List<Speaker> dataSet;

    public SpeakerAdapter(List<Speaker> dataSet, Activity activity) {
        this.dataSet = dataSet;
        this.activity = activity;
    }

    public void setDataSet(List<Speaker> dataSet) {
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
        // The id is the speaker's id, so a click handler can identify the speaker without looking
        // up the position.
        return dataSet.get(position).getSpeakerID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_speaker, null);
            holder = new ViewHolder();
            holder.speakerPicture = (ImageView) convertView.findViewById(R.id.speakerPicture);
            holder.speakerName = (TextView) convertView.findViewById(R.id.speakerName);
            holder.speakerHeadline = (TextView) convertView.findViewById(R.id.speakerHeadline);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        Speaker speaker = dataSet.get(position);
        // Refreshed on every bind, so a recycled row's holder always names the speaker it
        // currently shows.
        holder.speaker = speaker;
        holder.speakerName.setText(speaker.getName());
        holder.speakerHeadline.setText(speaker.getHeadline());
        // Set first so a recycled row never keeps the previous speaker's picture.
        holder.speakerPicture.setImageBitmap(InitialsDrawer.draw(activity, speaker.getName()));
        // An empty image address keeps the initials picture. Otherwise the image loader is handed
        // this row's ImageView to fill.
        if (!speaker.getImage().equals(""))
            GlobalContents.getGlobalContents(activity).getImageLoader(speaker.getImage(), holder.speakerPicture);
        return convertView;
    }

    public static class ViewHolder {
        /**
         * Public so that code holding the row view can read the speaker through the tag.
         */
        public Speaker speaker;
        ImageView speakerPicture;
        TextView speakerName;
        TextView speakerHeadline;
    }
}
