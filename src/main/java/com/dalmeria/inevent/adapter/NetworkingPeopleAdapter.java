/*
 * Lists the event's people for networking. Each row shows a picture, name, optional headline, up
 * to two tags coloured from each tag's own colour and a favourite marker. Rows come from the base
 * adapter's dataList. Views are cached per row in a ViewHolder, and every field is rebound on each
 * call because rows are recycled. No click handling is set here.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.List;

public class NetworkingPeopleAdapter extends NetworkingBaseAdapter {

    private Activity activity;
    private GlobalContents globalContents;

    public NetworkingPeopleAdapter(Activity activity) {
        this.activity = activity;
        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Child views are found once per inflated row and kept in its tag for reuse.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_networking_people, null);
            holder = new ViewHolder();
            holder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
            holder.personName = (TextView) convertView.findViewById(R.id.personName);
            holder.personHeadline = (TextView) convertView.findViewById(R.id.personHeadline);
            holder.personTag1 = (TextView) convertView.findViewById(R.id.personTag1);
            holder.personTag2 = (TextView) convertView.findViewById(R.id.personTag2);
            holder.iconFavorite = (ImageView) convertView.findViewById(R.id.iconFavorite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Data data = dataList.get(position);
        // Initials are drawn first and replaced by the loaded image only when the image path is
        // non-empty.
        holder.personPicture.setImageBitmap(InitialsDrawer.draw(activity, data.person.getName()));
        if (!data.person.getImage().equals("")) {
            globalContents.getImageLoader(data.person.getImage(), holder.personPicture);
        }
        holder.personName.setText(data.person.getName());
        holder.personHeadline.setText(data.person.getHeadline());
        // An empty headline hides its view. VISIBLE is set otherwise because a recycled row may
        // have been hidden.
        if (data.person.getHeadline().equals("")) {
            holder.personHeadline.setVisibility(View.GONE);
        } else {
            holder.personHeadline.setVisibility(View.VISIBLE);
        }

        List<Tag> tags = data.person.getTags();

        // At most two tags are shown. mutate() gives this view its own background, so colouring it
        // leaves other views that share the drawable unchanged.
        if (tags.size() > 0) {
            holder.personTag1.setText(tags.get(0).getName());
            holder.personTag1.setVisibility(View.VISIBLE);
            GradientDrawable drawable = (GradientDrawable) holder.personTag1.getBackground().mutate();
            // The colour string must be a form Color.parseColor accepts, such as #RRGGBB; any
            // other form throws IllegalArgumentException.
            drawable.setColor(Color.parseColor(tags.get(0).getColor()));
        } else {
            holder.personTag1.setVisibility(View.GONE);
        }

        if (tags.size() > 1) {
            holder.personTag2.setText(tags.get(1).getName());
            holder.personTag2.setVisibility(View.VISIBLE);
            GradientDrawable drawable = (GradientDrawable) holder.personTag2.getBackground().mutate();
            drawable.setColor(Color.parseColor(tags.get(1).getColor()));
        } else {
            holder.personTag2.setVisibility(View.GONE);
        }

        // The marker is set both ways so a recycled row does not keep the previous person's
        // favourite icon.
        if (data.person.isFavorite()) {
            holder.iconFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.iconFavorite.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public ImageView iconFavorite;
    }
}
