/*
 * Shows a two-section search list of networking results: section 0 lists chat threads (each a
 * person with their last message) and section 1 lists people. setChatList and setPeopleList store
 * each list twice, as the full source and as the visible list. setSearchFilter runs ItemFilter,
 * which always matches against the full lists and then replaces only the visible lists.
 * getRowView, numberOfRows and onRowItemClick all read the visible lists, so a row index always
 * points into the currently filtered result. Tapping a row opens a chat or a profile, or switches
 * to the profile tab when the tapped person is the signed-in user.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.view.SectionAdapter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NetworkingSearchAdapter extends SectionAdapter implements Filterable {


    /**
     * Shared app state; the constructor reads the authenticated user and current event from it
     * once.
     */
    private GlobalContents globalContents;
    private Activity activity;
    private Person user;
    private Event event;

    /**
     * Unfiltered sources that every search starts from, so widening a query brings rows back.
     */
    protected List<PersonChat> chatListFull = new ArrayList<>();
    protected List<Person> peopleListFull = new ArrayList<>();

    /**
     * Visible lists that the row methods index into; the filter replaces them with new lists.
     */
    protected List<PersonChat> chatList = new ArrayList<>();
    protected List<Person> peopleList = new ArrayList<>();

    /**
     * Section indexes; any section other than SECTION_CHAT is treated as the people section.
     */
    private final int SECTION_CHAT = 0;
    private final int SECTION_PEOPLE = 1;


    /**
     * Uses the same list object as both source and visible list until the next filter run. A null
     * argument keeps the previous lists but still refreshes the view.
     */
    public void setChatList(List<PersonChat> chatList) {
        if (chatList != null) {
            this.chatListFull = chatList;
            this.chatList = chatList;
        }
        notifyDataSetChanged();
    }

    /**
     * Same as setChatList for people: a null argument keeps the old lists, and the view is
     * refreshed either way.
     */
    public void setPeopleList(List<Person> peopleList) {
        if (peopleList != null) {
            this.peopleListFull = peopleList;
            this.peopleList = peopleList;
        }
        notifyDataSetChanged();
    }

    /**
     * The Android Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so the visible lists change later, not during this call.
     */
    public void setSearchFilter(String query) {
        mFilter.filter(query);
    }

    /**
     * Caches child views of one row layout. The same layout holds both chat and people parts, and
     * getRowView switches between them by visibility.
     */
    class ViewHolder {
        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public TextView chatTime;
        public TextView chatMessage;
        public TextView chatSent;
        public ImageView iconFavorite;
        public View newMessage;
        public View layoutPeople;
        public View layoutChat;
    }

    /**
     * Captures the user and event at construction time; later changes in GlobalContents are not
     * seen by this adapter.
     */
    public NetworkingSearchAdapter(Activity activity) {
        this.activity = activity;

        globalContents = GlobalContents.getGlobalContents(this.activity);

        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();
    }

    @Override
    public int numberOfSections() {
        return 2;
    }

    @Override
    public int numberOfRows(int section) {
        if (section == SECTION_CHAT) {
            return chatList.size();
        } else {
            return peopleList.size();
        }
    }

    @Override
    public Object getRowItem(int section, int row) {
        return null;
    }

    @Override
    public View getRowView(int section, final int row, View convertView, ViewGroup parent) {
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.

        final ViewHolder viewHolder;

        if (convertView == null) {

            // Inflates the shared row layout; the holder is attached as the tag so recycled views
            // skip the findViewById calls.
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_networking_search, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            viewHolder = new ViewHolder();

            viewHolder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
            viewHolder.personName = (TextView) convertView.findViewById(R.id.personName);
            viewHolder.personHeadline = (TextView) convertView.findViewById(R.id.personHeadline);
            viewHolder.personTag1 = (TextView) convertView.findViewById(R.id.personTag1);
            viewHolder.personTag2 = (TextView) convertView.findViewById(R.id.personTag2);
            viewHolder.iconFavorite = (ImageView) convertView.findViewById(R.id.iconFavorite);
            viewHolder.chatTime = (TextView) convertView.findViewById(R.id.chatTime);
            viewHolder.chatMessage = (TextView) convertView.findViewById(R.id.chatMessage);
            viewHolder.chatSent = (TextView) convertView.findViewById(R.id.chatSent);
            viewHolder.newMessage = convertView.findViewById(R.id.newMessage);
            viewHolder.layoutChat = convertView.findViewById(R.id.layoutChat);
            viewHolder.layoutPeople = convertView.findViewById(R.id.layoutPeople);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.

        Person person;
        // Stays null for people rows; only chat rows read it.
        Chat chat = null;
        if (section == SECTION_CHAT) {
            person = chatList.get(row).getPerson();
            chat = chatList.get(row).getLastChat();
        } else {
            person = peopleList.get(row);
        }

        // Sets an initials bitmap first so a recycled row never keeps the previous person's photo.
        // The image loader replaces it only when the person has an image path.
        viewHolder.personPicture.setImageBitmap(InitialsDrawer.draw(activity, person.getName()));

        if (!person.getImage().equals("")) {
            globalContents.getImageLoader(person.getImage(), viewHolder.personPicture);
        }

        viewHolder.personName.setText(person.getName());

        if (section == SECTION_CHAT) {

            viewHolder.layoutPeople.setVisibility(View.GONE);
            viewHolder.layoutChat.setVisibility(View.VISIBLE);

            viewHolder.chatTime.setVisibility(View.VISIBLE);
            viewHolder.chatMessage.setText(chat.getMessage());

            // chat.getDate() is in seconds. The 1000L multiplier makes it milliseconds with long
            // arithmetic, e.g. 1700000000 becomes 1700000000000.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Timestamp(chat.getDate() * 1000L));
            calendar.setTimeZone(TimeZone.getDefault());

            // Shows only hour and minute in the default time zone, with no date part.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");


            viewHolder.chatTime.setText(sdf.format(calendar.getTime()));

            // The "sent" marker appears when the signed-in member wrote the last message.
            boolean sender = (user.getMemberID() == chat.getSenderID());

            if (sender) {
                viewHolder.chatSent.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chatSent.setVisibility(View.GONE);
            }

            // The new-message dot appears only for unread messages from the other person; your own
            // unread messages never show it.
            if (!chat.isViewed() && !sender) {
                viewHolder.newMessage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.newMessage.setVisibility(View.GONE);
            }

        } else {

            viewHolder.layoutPeople.setVisibility(View.VISIBLE);
            viewHolder.layoutChat.setVisibility(View.GONE);

            viewHolder.chatTime.setVisibility(View.GONE);
            viewHolder.personHeadline.setText(person.getHeadline());

            // Hides the headline view when the headline is empty so it takes no space.
            if (person.getHeadline().equals("")) {
                viewHolder.personHeadline.setVisibility(View.GONE);
            } else {
                viewHolder.personHeadline.setVisibility(View.VISIBLE);
            }

            GradientDrawable gradientDrawable;

            List<Tag> tags = person.getTags();

            // Shows at most the first two tags. Each tag background must be a GradientDrawable,
            // and it is tinted with the tag's colour string; Color.parseColor throws on a string
            // it cannot parse.
            if (tags.size() > 0) {
                viewHolder.personTag1.setText(tags.get(0).getName());
                viewHolder.personTag1.setVisibility(View.VISIBLE);

                gradientDrawable = (GradientDrawable) viewHolder.personTag1.getBackground();
                gradientDrawable.setColor(Color.parseColor(tags.get(0).getColor()));
            } else {
                viewHolder.personTag1.setVisibility(View.GONE);
            }

            if (tags.size() > 1) {
                viewHolder.personTag2.setText(tags.get(1).getName());
                viewHolder.personTag2.setVisibility(View.VISIBLE);

                gradientDrawable = (GradientDrawable) viewHolder.personTag2.getBackground();
                gradientDrawable.setColor(Color.parseColor(tags.get(1).getColor()));
            } else {
                viewHolder.personTag2.setVisibility(View.GONE);
            }
        }

        // The favourite icon is applied in both sections, so its state is reset on every recycled
        // row.
        if (person.isFavorite()) {
            viewHolder.iconFavorite.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iconFavorite.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // Inflates a fresh header every time and does not reuse convertView.
        View view = activity.getLayoutInflater().inflate(R.layout.section_networking_search, null);

        TextView tv = (TextView) view.findViewById(R.id.sectionTitle);


        if (section == SECTION_CHAT) {
            tv.setText(R.string.section_networking_search_chat);
        } else {
            tv.setText(R.string.section_networking_search_people);
        }

        return view;
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        // Opens the chat first and then marks the last message as viewed and saves it locally, so
        // the unread dot is gone when the list is drawn again.
        if (section == SECTION_CHAT) {

            Person person = chatList.get(row).getPerson();
            Chat chat = chatList.get(row).getLastChat();

            Intent intentChat = new Intent(activity, ChatActivity.class);
            intentChat.putExtra("personID", person.getMemberID());
            activity.startActivity(intentChat);
            GlobalContents.slideTransitionBegin(activity);

            chat.setViewed(true, user.getTokenID(), event, activity);
            chat.saveToBD(activity);

            // Tracking is available only when hosted by EventActivity; other hosts skip it.
            if (activity instanceof EventActivity) {
                ((EventActivity) activity).tracking.track(new Tracking.Data(
                        event.getEventID(),
                        "action/person/message",
                        user.getMemberID(),
                        new Date().getTime()
                ));
            }

        } else {
            int me = user.getMemberID();
            Person person = peopleList.get(row);

            // Other people open PersonActivity, and their Person is stored as the current person
            // for that screen. Tapping yourself instead switches the event drawer to the profile
            // tab.
            if (person.getMemberID() != me) {
                globalContents.setCurrentPerson(person);
                Intent intentPerson = new Intent(activity, PersonActivity.class);
                intentPerson.putExtra("personID", person.getMemberID());
                activity.startActivity(intentPerson);

                GlobalContents.slideTransitionBegin(activity);
            } else {
                if (activity instanceof EventActivity) {
                    // Tapping on yourself opens your own profile tab
                    ((EventActivity) activity).mEventActivityDrawerFragment.currentTab = EventActivityDrawerFragment.FRAGMENT_PROFILE;
                    ((EventActivity) activity).loadFragment(EventActivityDrawerFragment.FRAGMENT_PROFILE, false);
                }
            }
        }
    }

    /**
     * One filter instance serves all searches made through setSearchFilter.
     */
    private ItemFilter mFilter = new ItemFilter();

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Searches both full lists with one query and hands the two results to the UI thread together
     * in a Holder.
     */
    private class ItemFilter extends Filter {

        /**
         * Carries both filtered lists in FilterResults.values; a null list becomes an empty one so
         * publishResults never installs null.
         */
        private class Holder {
            public List<Person> peopleList;
            public List<PersonChat> chatList;

            public Holder(List<Person> peopleList, List<PersonChat> chatList) {
                if(peopleList == null) {
                    peopleList = new ArrayList<>();
                }

                if(chatList == null) {
                    chatList = new ArrayList<>();
                }

                this.peopleList = peopleList;
                this.chatList = chatList;
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lowercases and trims the query, so "  Ana " becomes "ana" before matching.
            String filterString = constraint.toString().toLowerCase().trim();
            FilterResults results = new FilterResults();

            List<Person> filterPeopleList = new ArrayList<>();
            List<PersonChat> filterChatList = new ArrayList<>();

            for (Person person : peopleListFull) {
                if (person.isSimilar(filterString)) filterPeopleList.add(person);
            }

            for (PersonChat chat : chatListFull) {
                // A chat thread matches if either its person or its last message matches the
                // query.
                if (chat.getPerson().isSimilar(filterString) || chat.getLastChat().isSimilar(filterString)) {
                    filterChatList.add(chat);
                }
            }

            results.values = new Holder(filterPeopleList, filterChatList);
            // The count is the total across both sections, e.g. 3 people plus 2 chats gives 5.
            results.count = filterPeopleList.size() + filterChatList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            Holder resultsHolder = (Holder) results.values;
            // Swaps both visible lists at once on the UI thread, then redraws.
            peopleList = resultsHolder.peopleList;
            chatList = resultsHolder.chatList;

            notifyDataSetChanged();
        }

    }
}
