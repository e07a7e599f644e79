/*
 * Lists the signed-in user's favourite people for the current event. Each row shows a picture,
 * name, optional headline, up to two tags on a fixed grey background and a remove action. Tapping
 * remove unfavourites the person for that user and event, saves the person, drops the row from
 * dataList and redraws the list. The user and event are read once at construction and used by
 * every removal.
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
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.List;

public class NetworkingFavoriteAdapter extends NetworkingBaseAdapter {

    private Activity activity;
    private GlobalContents globalContents;
    private Person user;
    private Event event;

    public NetworkingFavoriteAdapter(Activity activity) {
        this.activity = activity;
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Child views are found once per inflated row and stored in its tag; on reuse each one is
        // rebound below.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_networking_favorite, null);
            holder = new ViewHolder();
            holder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
            holder.personName = (TextView) convertView.findViewById(R.id.personName);
            holder.personHeadline = (TextView) convertView.findViewById(R.id.personHeadline);
            holder.personTag1 = (TextView) convertView.findViewById(R.id.personTag1);
            holder.personTag2 = (TextView) convertView.findViewById(R.id.personTag2);
            holder.favoriteAction = (TextView) convertView.findViewById(R.id.favoriteAction);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Data data = dataList.get(position);
        // Initials are shown first and replaced by the loaded image only when the image path is
        // non-empty.
        holder.personPicture.setImageBitmap(InitialsDrawer.draw(activity, data.person.getName()));
        if (!data.person.getImage().equals("")) {
            globalContents.getImageLoader(data.person.getImage(), holder.personPicture);
        }
        holder.personName.setText(data.person.getName());
        holder.personHeadline.setText(data.person.getHeadline());
        // An empty headline hides its view. The else branch is needed because a recycled row may
        // have been hidden for an earlier person.
        if (data.person.getHeadline().equals("")) {
            holder.personHeadline.setVisibility(View.GONE);
        } else {
            holder.personHeadline.setVisibility(View.VISIBLE);
        }

        List<Tag> tags = data.person.getTags();

        // At most two tags are shown: with three tags the third is ignored, with one the second
        // view is hidden, with none both are. The cast requires these views to have a
        // GradientDrawable background.
        if (tags.size() > 0) {
            holder.personTag1.setText(tags.get(0).getName());
            holder.personTag1.setVisibility(View.VISIBLE);
            GradientDrawable drawable = (GradientDrawable) holder.personTag1.getBackground();
            // Every tag here gets the same grey, not the tag's own colour.
            drawable.setColor(Color.parseColor("#e5e5e5"));
        } else {
            holder.personTag1.setVisibility(View.GONE);
        }

        if (tags.size() > 1) {
            holder.personTag2.setText(tags.get(1).getName());
            holder.personTag2.setVisibility(View.VISIBLE);
            GradientDrawable drawable = (GradientDrawable) holder.personTag2.getBackground();
            drawable.setColor(Color.parseColor("#e5e5e5"));
        } else {
            holder.personTag2.setVisibility(View.GONE);
        }

        // Removing a favorite drops it from this list
        holder.favoriteAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is fetched again at click time by position. Removing it shifts later
                // rows up by one, and the redraw rebinds them with their new positions.
                Data data = dataList.get(position);
                // The person is unfavourited for this user and event and saved before the row is
                // removed from the list.
                data.person.setFavorite(false, user, event);
                data.person.saveToBD(activity);
                dataList.remove(data);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Holds a row's child views so reuse skips findViewById.
     */
    class ViewHolder {
        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public TextView favoriteAction;
    }
}
