/*
 * Shows the people section of an event as three swipeable pages (recent chats, all attendees and
 * favourites), plus a search overlay that covers chats and people. The outer fragment builds a
 * pager adapter that creates one child fragment per page. Each page first fills its list from the
 * local ORMLite database on a background AsyncTask, then asks the server through a Delegate
 * callback, either by pull-to-refresh or automatically. LoadChat and LoadPeople receive the server
 * JSON, write chats, people, tags and event links into the database off the main thread, and hand
 * the resulting Data rows to the page's adapter in onPostExecute. Every page reads the event and
 * authenticated user from GlobalContents in its own onCreate, and refreshAll uses the refresh flag
 * to wait until onViewCreated has built the pager.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingBaseAdapter;
import com.dalmeria.inevent.adapter.NetworkingBaseAdapter.Data;
import com.dalmeria.inevent.adapter.NetworkingChatAdapter;
import com.dalmeria.inevent.adapter.NetworkingFavoriteAdapter;
import com.dalmeria.inevent.adapter.NetworkingPeopleAdapter;
import com.dalmeria.inevent.adapter.NetworkingSearchAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.HeaderListView;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.SlidingTabLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host of the three pages. The DAOs and the event it obtains in onCreate are used here only by the
 * search overlay built in onCreateOptionsMenu.
 */
public class NetworkingFragment extends Fragment {
    public static final String TAG = "NetworkingFragment";

    private EventActivity mainActivity = null;
    private Dao<Person, Integer> personDao;
    private Person user;
    private Event event;

    private Dao<PersonEvent, Integer> personEventDao;
    private Dao<PersonChat, Integer> personChatDao;
    private DatabaseHelper dh;
    private GlobalContents globalContents;
    private MViewPager pager;
    /**
     * Stays null until onViewCreated builds the pager, and refreshAll tests it to decide whether a
     * refresh can run now.
     */
    private NetworkingPagerAdapter adapter = null;

    /**
     * Set by refreshAll when it is called before the pager exists. onViewCreated checks it once
     * the adapter is in place and replays the refresh.
     */
    private boolean refresh = false;
    private View rootView;


    /**
     * Asks every page to reload from the server through NetworkingPagerAdapter.refresh, which
     * calls the chat, people and favourite pages in that order.
     */
    public void refreshAll(){
        // Pages not created yet: defer the refresh until the view exists
        if(adapter == null){
            refresh = true;
        }else{
            // The pages are called one after another, so if the chat page throws, the people and
            // favourite pages are not reloaded in that call. The exception is only printed.
            try{
                adapter.refresh();
            }catch(NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives onCreateOptionsMenu, so the search action and
        // its listeners would not be set up.
        setHasOptionsMenu(true);

        dh = ContentHelper.getDbHelper(getActivity());
        globalContents = GlobalContents.getGlobalContents(getActivity());

        // The event and user are read once here. The search queries filter on this event's ID.
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        try {
            personDao = dh.getPersonDao();
            personChatDao = dh.getPersonChatDao();
            personEventDao = dh.getPersonEventDao();
            // Loads the event's attendees from the database into the event object. The people
            // page's first load reads event.getPeople() without populating it itself.
            event.populatePeople(dh);

        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(globalContents == null)
            globalContents = GlobalContents.getGlobalContents(getActivity());

        // The host must be an EventActivity; the cast is needed for the toolbar, the drawer and
        // the coordinator layout used by the pages.
        mainActivity = (EventActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(R.string.People);

        // Kept in a field because onViewCreated and onCreateOptionsMenu look up their views in it
        // rather than in the view they are handed.
        rootView = inflater.inflate(R.layout.fragment_networking, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        SlidingTabLayout tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        pager = (MViewPager) rootView.findViewById(R.id.pager);

        // The child fragment manager makes the three pages children of this fragment. That is what
        // lets the chat and favourite pages reach back through getParentFragment to switch pages.
        adapter = new NetworkingPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        tabs.setBackgroundColor(getResources().getColor(R.color.actionBarBackground));
        tabs.setTitleColor(getResources().getColor(R.color.text));
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.tabStripColor));
        tabs.setFittingChildren(true);
        tabs.setTabType(SlidingTabLayout.TabType.CUSTOM);
        // Each tab is inflated from the tab layout and labelled with the adapter's page title in
        // upper case, so for example a title "People" is shown as "PEOPLE".
        tabs.setCustomTabViewInflater(new SlidingTabLayout.CustomTabViewInflater() {
            @Override
            public View inflate(int position) {
                View tab = NetworkingFragment.this.getActivity().getLayoutInflater().inflate(R.layout.tab_networking, null);
                TextView tabText = (TextView) tab.findViewById(R.id.tabTitle);
                tabText.setText(adapter.getPageTitle(position).toString().toUpperCase());

                return tab;
            }

            @Override
            public void newTabSelected(List<View> tabViews, int index) {
            }
        });
        tabs.setToolbar(mainActivity.getToolbar());
        tabs.setViewPager(pager, getActivity());

        // Opens on index 1, the attendee list, rather than the chat list at index 0.
        pager.setCurrentItem(1);
        // Runs a refresh that was requested before the adapter existed. refreshAll now finds a
        // non-null adapter and calls the pages directly.
        if(refresh)
            refreshAll();
    }
    /**
     * Chats and people cached for the search overlay while it is open. The close listener resets
     * both to null so the next search reloads them from the database.
     */
    private List<PersonChat> oldChatList = null;
    private List<Person> oldPeopleList = null;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before the search item is looked up, and the item's action view
        // must be a support SearchView for the cast below.
        inflater.inflate(R.menu.people_old, menu);

        MenuItem searchItem = menu.findItem(R.id.item_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // These views are found in rootView, so onCreateView must already have run when the menu
        // is created.
        final TextView textSearchPlaceholder = (TextView) rootView.findViewById(R.id.textSearchPlaceholder);
        final View layoutPages = rootView.findViewById(R.id.layoutPages);
        final View layoutSearch = rootView.findViewById(R.id.layoutSearch);
        final HeaderListView listSearch = (HeaderListView) rootView.findViewWithTag("listSearch");

        // A new search adapter is made each time the menu is built, and the listeners below all
        // share this one instance.
        final NetworkingSearchAdapter searchAdapter = new NetworkingSearchAdapter(getActivity());
        listSearch.setAdapter(searchAdapter);

        // Closing the search brings the pages back, hides the search area and drops the cached
        // lists. Returning false leaves the SearchView's own close handling in place.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                layoutPages.setVisibility(View.VISIBLE);
                layoutSearch.setVisibility(View.GONE);

                oldChatList = null;
                oldPeopleList = null;

                return false;
            }
        });

        // Opening the search hides the pages and shows the placeholder instead of the result list
        // until the user types something.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutPages.setVisibility(View.GONE);
                layoutSearch.setVisibility(View.VISIBLE);

                textSearchPlaceholder.setVisibility(View.VISIBLE);
                listSearch.setVisibility(View.GONE);

                // Load chats and people once per search session
                if(oldChatList == null || oldPeopleList == null){
                    try {
                        // Chat rows of the current event, ordered by date descending so the newest
                        // chat comes first.
                        QueryBuilder<PersonChat, Integer> queryBd = personChatDao.queryBuilder();
                        Where<PersonChat, Integer> where = queryBd.where();
                        where.eq("event_id", event.getEventID());
                        queryBd.setWhere(where);
                        queryBd.orderBy("date", false);

                        oldChatList = queryBd.query();

                        // The PersonEvent builder's where restricts the join below to people
                        // linked to this event, and the people are sorted by name A to Z.
                        QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
                        Where<PersonEvent, Integer> whereEvent = personEventQb.where();
                        whereEvent.eq("event_id", event.getEventID());

                        QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();
                        personQb.orderBy("name", true);
                        personQb.join(personEventQb);
                        PreparedQuery<Person> peopleQuery = personQb.prepare();

                        oldPeopleList = personDao.query(peopleQuery);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                // Both lists are handed over on every open, including when they came from the
                // cache or are still null after a failed query.
                searchAdapter.setChatList(oldChatList);
                searchAdapter.setPeopleList(oldPeopleList);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard. Filtering already happens on every text
                // change, and returning true marks the submit as handled.
                GlobalContents.dismissKeyboard(mainActivity);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // A non-empty query is lowercased before it reaches the adapter, so "Ana" is
                // passed as "ana". An empty query shows the placeholder instead of the list and
                // leaves the adapter's filter unchanged.
                if(query.length() > 0){
                    String search = query.toLowerCase();

                    searchAdapter.setSearchFilter(search);

                    textSearchPlaceholder.setVisibility(View.GONE);
                    listSearch.setVisibility(View.VISIBLE);
                }else{
                    textSearchPlaceholder.setVisibility(View.VISIBLE);
                    listSearch.setVisibility(View.GONE);
                }

                return true;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Non-static so it can call the outer fragment's getString. It creates all three pages up
     * front, and getItem always returns the same instances. Index 0 is chats, 1 is people and 2 is
     * favourites. refresh casts by those indexes, so the order of the two arrays and of the casts
     * must match.
     */
    public class NetworkingPagerAdapter extends FragmentPagerAdapter {

        private String[] titles;
        /**
         * Sized for exactly three pages; adding a page means growing both this array and titles.
         */
        private Fragment[] fragments = new Fragment[3];

        /**
         * Pull-to-refresh is triggered programmatically on each page in index order. Each
         * onRefresh starts its own server request.
         */
        public void refresh(){
            ((ChatListFragment) fragments[0]).onRefresh();
            ((PersonListFragment) fragments[1]).onRefresh();
            ((FavoriteListFragment) fragments[2]).onRefresh();

        }

        public NetworkingPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments[0] = new ChatListFragment();
            fragments[1] = new PersonListFragment();
            fragments[2] = new FavoriteListFragment();

            // getCount returns the length of this array, so it alone decides how many pages the
            // pager shows.
            titles = new String[3];
            titles[0] = getString(R.string.ChatList);
            titles[1] = getString(R.string.PeopleList);
            titles[2] = getString(R.string.FavoriteList);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * Returns the prebuilt instance for the position rather than creating a new fragment.
         * Positions outside 0 to 2 throw ArrayIndexOutOfBoundsException.
         */
        @Override
        public Fragment getItem(int position)
        {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Page listing every attendee of the current event. It is static, so it reaches the parent
     * only through getParentFragment, and it refreshes from the server with LoadPeople.
     */
    public static class PersonListFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{

        private SwipeRefreshLayout mPullToRefreshLayout;
        private ListView peopleListView;
        private NetworkingPeopleAdapter adapter;
        private DatabaseHelper dh;
        private Dao<Person, Integer> personDao;
        private GlobalContents globalContents;
        private EventActivity mainActivity;
        private Event event;
        private Person user;
        private View rootView;
        /**
         * Written on background threads and read in onPostExecute, so it holds the result of the
         * most recent load.
         */
        private List<Person> personList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            globalContents = GlobalContents.getGlobalContents(getActivity());
            dh = ContentHelper.getDbHelper(getActivity());

            event = globalContents.getCurrentEvent();
            user = globalContents.getAuthenticatedUser();
            mainActivity = (EventActivity) getActivity();

            // personDao is used by the item click to load the tapped person.
            try {
                personDao = dh.getPersonDao();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }

        // Set while the view is being created, so onResume skips the reload done in onViewCreated
        boolean createViewCalled = false;
        /**
         * Reloads from the database only when the view already exists and this resume does not
         * follow a fresh onCreateView. After a new view, onViewCreated has already started a load,
         * so resuming would duplicate it.
         */
        @Override
        public void onResume() {
            super.onResume();

            if(adapter != null && !createViewCalled){
                // Repopulates the event's attendees from the database on a background thread, then
                // wraps each Person in a Data row for the adapter.
                new AsyncTask<String, String, String>(){
                    private List<Data> dataList;
                    @Override
                    protected String doInBackground(String... params){
                        dataList = new ArrayList<Data>();

                        try {
                            // If populating fails, the list is still built from whatever
                            // event.getPeople() returns afterwards.
                            event.populatePeople(dh);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        personList = event.getPeople();
                        dataList = new ArrayList<Data>();
                        for (Person person : personList) {
                            Data data = new Data();
                            data.person = person;

                            dataList.add(data);
                        }

                        return null;
                    }
                    @Override
                    protected void onPostExecute(String args){
                        super.onPostExecute(args);
                        // Runs on the main thread, where the adapter may safely be updated.
                        adapter.setDataSet(dataList);
                    }
                }.execute();
            }
            // Cleared on every resume, so later resumes of the same view reload from the database.
            createViewCalled = false;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Marks a new view, so the resume that follows skips its database reload.
            createViewCalled = true;
            rootView = inflater.inflate(R.layout.fragment_networking_people, container, false);

            return rootView;
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            super.onViewCreated(view, savedInstanceState);


            peopleListView = (ListView) rootView.findViewById(R.id.listView);
            mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            mPullToRefreshLayout.setOnRefreshListener(this);
            mPullToRefreshLayout.setScrollView(peopleListView);
            GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

            // Created per view. onResume uses a non-null adapter as the sign that a view is
            // present.
            adapter = new NetworkingPeopleAdapter(mainActivity);
            peopleListView.setAdapter(adapter);

            // The first load reads the people already held by the event, without querying. When
            // that list is null, dataList stays null and the adapter is left untouched.
            new AsyncTask<String, String, String>(){
                private List<Data> dataList;
                @Override
                protected String doInBackground(String... params){
                    personList = event.getPeople();
                    if(personList != null){
                        dataList = new ArrayList<Data>();

                        for(Person person : personList){
                            Data data = new Data();
                            data.person = person;

                            dataList.add(data);
                        }
                    }

                    return null;
                }
                @Override
                protected void onPostExecute(String args){
                    super.onPostExecute(args);

                    if(personList != null)
                        adapter.setDataSet(dataList);

                    // Fetch from the server when the local list is missing or small and an update is due
                    if( (personList == null) || (personList.size() < 300) ){
                        // The update check is keyed on "networking/people". For example, 120 local
                        // people with an update due start a server refresh 250 ms later, while 300
                        // or more people never trigger the automatic refresh here.
                        boolean shouldUpdate = UpdateManager.shouldUpdate("networking/people", mainActivity);
                        if(shouldUpdate){
                            // The Handler is created in onPostExecute on the main thread, so the
                            // delayed onRefresh runs there too.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onRefresh();
                                }
                            }, 250);
                        }
                    }
                }
            }.execute();

            // The row id is cast to int and used both to compare against the authenticated member
            // ID and as the Person primary key.
            peopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v,
                                        int position, long id) {
                    int meID = globalContents.getAuthenticatedUser()
                            .getMemberID();
                    int personID = (int) id;
                    // Tapping another person loads that person, stores it as the current person
                    // and opens PersonActivity with the member ID. Tapping one's own row switches
                    // the drawer to the profile instead.
                    if (personID != meID) {
                        Person person = null;
                        try {
                            person = personDao.queryForId(personID);
                        } catch (NumberFormatException e1) {
                            e1.printStackTrace();
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                        // The current person is stored in GlobalContents before PersonActivity
                        // starts.
                        globalContents.setCurrentPerson(person);
                        Intent intent = new Intent(mainActivity,
                                PersonActivity.class);
                        intent.putExtra("personID", person.getMemberID());
                        mainActivity.startActivity(intent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                    } else {
                        // The drawer's current tab is set to the profile before the profile
                        // fragment is loaded, so both agree on the selection.
                        mainActivity.mEventActivityDrawerFragment.currentTab = EventActivityDrawerFragment.FRAGMENT_PROFILE;
                        mainActivity.loadFragment(EventActivityDrawerFragment.FRAGMENT_PROFILE, false);
                    }
                }
            });
        }

        /**
         * Used both by pull-to-refresh and by the delayed automatic refresh. The LoadPeople
         * constructor sends the request, so no reference to it is kept.
         */
        @Override
        public void onRefresh() {
            new LoadPeople(event, user, mainActivity, rootView, adapter);
        }
    }


    /**
     * Page listing only the current event's attendees marked as favourite. It shares the people
     * layout and the LoadPeople refresh.
     */
    public static class FavoriteListFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{

        private SwipeRefreshLayout mPullToRefreshLayout;
        private ListView peopleListView;
        private NetworkingFavoriteAdapter adapter;
        private DatabaseHelper dh;
        private Dao<Person, Integer> personDao;
        private Dao<PersonEvent, Integer> personEventDao;
        private GlobalContents globalContents;
        private EventActivity mainActivity;
        private Event event;
        private Person user;
        private View rootView;
        private List<Person> personList;
        /**
         * Empty-state view shown when there are no favourites.
         */
        private View layoutNoFavorite;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            globalContents = GlobalContents.getGlobalContents(getActivity());
            dh = ContentHelper.getDbHelper(getActivity());

            event = globalContents.getCurrentEvent();
            user = globalContents.getAuthenticatedUser();
            mainActivity = (EventActivity) getActivity();

            try {
                personEventDao = dh.getPersonEventDao(); 
                personDao = dh.getPersonDao();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }

        boolean createViewCalled = false;
        @Override
        public void onResume() {
            super.onResume();
            // Same guard as the people page: only a resume that does not follow a new view reloads
            // from the database.
            if(adapter != null && !createViewCalled){
                new AsyncTask<String, String, String>(){
                    private List<Data> dataList;

                    @Override
                    protected String doInBackground(String... params){
                        try {
                            // Joins Person with PersonEvent to get people marked favorite = true
                            // who are linked to this event, sorted by name.
                            QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
                            Where<PersonEvent, Integer> whereEvent = personEventQb.where();
                            whereEvent.eq("event_id", event.getEventID());

                            QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();

                            Where<Person, Integer> wherePerson = personQb.where();
                            wherePerson.eq("favorite", true);
                            personQb.orderBy("name", true);
                            personQb.join(personEventQb);
                            PreparedQuery<Person> favoritePeopleQuery = personQb.prepare();

                            // If the query throws, personList keeps the value from the previous
                            // load, because it is a field rather than a local variable.
                            personList = personDao.query(favoritePeopleQuery);

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        if(personList != null) {
                            dataList = new ArrayList<Data>();

                            for(Person person : personList) {
                                Data data = new Data();
                                data.person = person;

                                dataList.add(data);
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(String args){
                        super.onPostExecute(args);
                        // With no list available, a server refresh is scheduled 250 ms later
                        // instead of updating the adapter. Otherwise the new rows replace the
                        // adapter's data.
                        if(personList == null){
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onRefresh();
                                }
                            }, 250);
                        }else{
                            adapter.setDataSet(dataList);
                        }
                    }
                }.execute();
            }
            createViewCalled = false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            createViewCalled = true;
            // Inflates the same layout as the people page. That layout provides the
            // empty-favourites view and the add button found below.
            rootView = inflater.inflate(R.layout.fragment_networking_people, container, false);
            return rootView;
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            super.onViewCreated(view, savedInstanceState);

            layoutNoFavorite = rootView.findViewById(R.id.layoutNoFavorite);

            peopleListView = (ListView) rootView.findViewById(R.id.listView);
            mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            mPullToRefreshLayout.setOnRefreshListener(this);
            mPullToRefreshLayout.setScrollView(peopleListView);
            GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

            adapter = new NetworkingFavoriteAdapter(mainActivity);
            peopleListView.setAdapter(adapter);
            // The empty state follows the list, whoever changes it (a resume, a removal).
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // With 0 rows the empty-state view becomes VISIBLE; with 1 or more it is GONE.
                    layoutNoFavorite.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                }
            });

            // The add button switches the parent pager to page 1, the full attendee list. The cast
            // assumes this page is hosted by NetworkingFragment, whose private pager is reachable
            // because this class is nested in it.
            View actionAddFavorite = rootView.findViewById(R.id.buttonAddFavorite);
            actionAddFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NetworkingFragment) getParentFragment()).pager.setCurrentItem(1);
                }
            });

            // Initial load with the same favourites query as onResume.
            new AsyncTask<String, String, String>(){
                private List<Data> dataList;

                @Override
                protected String doInBackground(String... params){
                    try {
                        QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
                        Where<PersonEvent, Integer> whereEvent = personEventQb.where();
                        whereEvent.eq("event_id", event.getEventID());

                        QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();

                        Where<Person, Integer> wherePerson = personQb.where();
                        wherePerson.eq("favorite", true);
                        personQb.orderBy("name", true);
                        personQb.join(personEventQb);
                        PreparedQuery<Person> favoritePeopleQuery = personQb.prepare();

                        personList = personDao.query(favoritePeopleQuery);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if(personList != null) {
                        dataList = new ArrayList<Data>();

                        for(Person person : personList) {
                            Data data = new Data();
                            data.person = person;

                            dataList.add(data);
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String args){
                    super.onPostExecute(args);
                    // A null list schedules a server refresh and shows the empty state meanwhile.
                    // Otherwise the rows are set and the empty state is decided by their count, so
                    // for example 0 favourites shows it and 2 hide it.
                    if(personList == null){
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onRefresh();
                            }
                        }, 250);

                        layoutNoFavorite.setVisibility(View.VISIBLE);
                    }else{

                        adapter.setDataSet(dataList);

                        if(dataList.size() > 0){
                            layoutNoFavorite.setVisibility(View.GONE);
                        }else{
                            layoutNoFavorite.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }.execute();

            // Same behaviour as the people page: another person opens PersonActivity, one's own
            // row opens the profile.
            peopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v,
                                        int position, long id) {
                    int meID = globalContents.getAuthenticatedUser()
                            .getMemberID();
                    int personID = (int) id;
                    if (personID != meID) {
                        Person person = null;
                        try {
                            person = personDao.queryForId(personID);
                        } catch (NumberFormatException e1) {
                            e1.printStackTrace();
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                        globalContents.setCurrentPerson(person);
                        Intent intent = new Intent(mainActivity, PersonActivity.class);
                        intent.putExtra("personID", person.getMemberID());
                        mainActivity.startActivity(intent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                    } else {
                        mainActivity.mEventActivityDrawerFragment.currentTab = EventActivityDrawerFragment.FRAGMENT_PROFILE;
                        mainActivity.loadFragment(EventActivityDrawerFragment.FRAGMENT_PROFILE, false);
                    }
                }
            });
        }

        /**
         * Passing the favourite adapter makes LoadPeople keep only people whose isFavorite() is
         * true, even though every person in the reply is saved.
         */
        @Override
        public void onRefresh() {
            new LoadPeople(event, user, mainActivity, rootView, adapter);
        }
    }
    /**
     * Page listing the current event's conversations, newest first. It refreshes from the server
     * through its inner LoadChat delegate.
     */
    public static class ChatListFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{

        private SwipeRefreshLayout mPullToRefreshLayout;
        private ListView peopleChatListView;
        private NetworkingChatAdapter adapter;
        private DatabaseHelper dh;
        private Dao<Person, Integer> personDao;
        private Dao<Chat, Integer> chatDao;
        private GlobalContents globalContents;
        private Dao<PersonChat, Integer> personChatDao;

        private EventActivity mainActivity;
        private Event event;
        private Person user;
        private View rootView;
        private List<PersonChat> personChatList;
        /**
         * Empty-state view shown when there are no chats.
         */
        private View layoutNoChat;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            globalContents = GlobalContents.getGlobalContents(getActivity());
            dh = ContentHelper.getDbHelper(getActivity());

            event = globalContents.getCurrentEvent();
            user = globalContents.getAuthenticatedUser();
            mainActivity = (EventActivity) getActivity();

            try {
                personChatDao = dh.getPersonChatDao();
                personDao = dh.getPersonDao();
                chatDao = dh.getChatDao();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }

        boolean createViewCalled = false;
        @Override
        public void onResume() {
            super.onResume();
            // Reloads the event's chats from the database when returning to an existing view.
            if(adapter != null && !createViewCalled){
                new AsyncTask<String, String, String>(){
                    private List<Data> dataList;

                    @Override
                    protected String doInBackground(String... params){
                        // The list is created empty before the query, so a failing query still
                        // clears the adapter with an empty list.
                        dataList = new ArrayList<Data>();

                        try {
                            QueryBuilder<PersonChat, Integer> queryBd = personChatDao.queryBuilder();
                            Where<PersonChat, Integer> where = queryBd.where();
                            where.eq("event_id", event.getEventID());
                            queryBd.setWhere(where);
                            queryBd.orderBy("date", false);

                            personChatList = queryBd.query();

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        // Both a null and an empty result leave dataList empty.
                        if(personChatList != null && personChatList.size() > 0){
                            for(PersonChat personChat : personChatList){
                                Data data = new Data();
                                data.personChat = personChat;

                                dataList.add(data);
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(String args){
                        super.onPostExecute(args);
                        adapter.setDataSet(dataList);
                    }
                }.execute();
            }
            createViewCalled = false;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            createViewCalled = true;
            // Uses the chat layout, which holds the no-chat view and the new-message button.
            rootView = inflater.inflate(R.layout.fragment_networking_chat, container, false);

            return rootView;
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            super.onViewCreated(view, savedInstanceState);

            layoutNoChat = rootView.findViewById(R.id.layoutNoChat);

            peopleChatListView = (ListView) rootView.findViewById(R.id.listView);
            mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            mPullToRefreshLayout.setOnRefreshListener(this);
            mPullToRefreshLayout.setScrollView(peopleChatListView);

            GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

            adapter = new NetworkingChatAdapter(mainActivity);
            peopleChatListView.setAdapter(adapter);

            // The new-message button switches the parent pager to page 1, the attendee list.
            View actionNewChat = rootView.findViewById(R.id.buttonSendMessage);
            actionNewChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NetworkingFragment) getParentFragment()).pager.setCurrentItem(1);
                }
            });

            // Initial load of the event's chats from the database, ordered newest first.
            new AsyncTask<String, String, String>(){
                private List<Data> dataList;
                @Override
                protected String doInBackground(String... params){
                    dataList = new ArrayList<Data>();

                    try {
                        QueryBuilder<PersonChat, Integer> queryBd = personChatDao.queryBuilder();
                        Where<PersonChat, Integer> where = queryBd.where();
                        where.eq("event_id", event.getEventID());
                        queryBd.setWhere(where);
                        queryBd.orderBy("date", false);

                        personChatList = queryBd.query();

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if(personChatList != null && personChatList.size() > 0){
                        for(PersonChat personChat : personChatList){
                            Data data = new Data();
                            data.personChat = personChat;

                            dataList.add(data);
                        }
                    }

                    return null;
                }
                @Override
                protected void onPostExecute(String args){
                    super.onPostExecute(args);
                    // An empty result only shows the no-chat view and leaves the adapter as it is.
                    // Otherwise the view is hidden and the rows are set.
                    if(personChatList == null || personChatList.size() == 0)
                        layoutNoChat.setVisibility(View.VISIBLE);
                    else{
                        layoutNoChat.setVisibility(View.GONE);
                        adapter.setDataSet(dataList);
                    }

                    // Unlike the other pages, a server refresh is always scheduled 250 ms later,
                    // whatever the local result and without asking UpdateManager.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRefresh();
                        }
                    }, 250);
                }
            }.execute();

            // Opens ChatActivity for the row's person, then marks that row's last chat as viewed
            // with the user's token, saves it locally and redraws the list. Finally it tracks a
            // message action with the event, the member and the current time in milliseconds.
            peopleChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v,
                                        int position, long id) {
                    // The row id, not the position, is passed to ChatActivity as the personID.
                    int personID = (int) id;
                    Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                    chatIntent.putExtra("personID", personID);
                    getActivity().startActivity(chatIntent);
                    GlobalContents.slideTransitionBegin(getActivity());

                    Chat chat = adapter.getItem(position).getLastChat();
                    chat.setViewed(true, user.getTokenID(), event, mainActivity);
                    chat.saveToBD(mainActivity);
                    adapter.notifyDataSetChanged();

                    mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/person/message", user.getMemberID(), (new Date()).getTime()));
                }
            });
        }

        /**
         * Each pull creates a LoadChat, whose constructor starts the request.
         */
        @Override
        public void onRefresh() {
            new LoadChat();
        }

        /**
         * Non-static so it can use the page's DAOs, views, user and event. The constructor shows
         * the spinner and sends the request through Chat.find with a DefAPI wrapping this
         * delegate, and the reply arrives in requestResults.
         */
        class LoadChat extends Delegate {

            public LoadChat(){
                mPullToRefreshLayout.setRefreshing(true);
                Chat.find(user, event, new DefAPI(this));
            }

            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String img) {
                if(hasInternet){

                    StatusLine status = response.getStatusLine();
                    switch(status.getStatusCode()){
                        case 200:
                            class LoadChatsAsync extends AsyncTask<String, String, String>{

                                // Starts empty, so a reply whose data array cannot be read yields
                                // an empty list. That shows the no-chat view and clears the
                                // adapter.
                                private List<Data> dataList = new ArrayList<Data>();
                                private JSONObject result;

                                public LoadChatsAsync(JSONObject result){
                                    this.result = result;
                                }

                                @Override
                                protected String doInBackground(String... arg0){
                                    try {
                                        // Each entry in the data array carries a personID and a
                                        // lastChat object.
                                        JSONArray dataJson = result.getJSONArray("data");

                                        for(int i = 0; i < dataJson.length(); i++){
                                            JSONObject chatPersonJson = dataJson.getJSONObject(i);
                                            JSONObject chatJson = chatPersonJson.getJSONObject("lastChat");

                                            try {
                                                // The chat partner must already exist in the local
                                                // database. Entries whose person is not stored are
                                                // skipped.
                                                Person lead = personDao.queryForId(chatPersonJson.getInt("personID"));

                                                if(lead != null){
                                                    // Sender and receiver depend on who sent the last message
                                                    Chat chat;
                                                    // For example, with lead member 42 and senderID 42,
                                                    // the lead is passed first and the user second; any
                                                    // other sender reverses them. Only a viewed value of
                                                    // "1" counts as viewed.
                                                    if(chatJson.getInt("senderID") == lead.getMemberID())
                                                        chat = new Chat( chatJson.getInt("chatID"), lead, user, chatJson.getString("message"), chatJson.getLong("date"), chatJson.getString("viewed").equals("1") );
                                                    else
                                                        chat = new Chat( chatJson.getInt("chatID"), user, lead, chatJson.getString("message"), chatJson.getLong("date"), chatJson.getString("viewed").equals("1") );

                                                    // The chat is saved first, then the PersonChat row
                                                    // linking the partner, the chat and the event, so
                                                    // both are stored before the row is listed.
                                                    chatDao.createOrUpdate(chat);

                                                    PersonChat personChat = new PersonChat(lead, chat, event);
                                                    personChatDao.createOrUpdate(personChat);

                                                    Data data = new Data();
                                                    data.personChat = personChat;

                                                    dataList.add(data);
                                                }

                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        publishProgress();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String args){
                                    // Runs on the main thread. It decides the empty state by row
                                    // count, stops the spinner and replaces the adapter's data.
                                    if(dataList.size() == 0)
                                        layoutNoChat.setVisibility(View.VISIBLE);
                                    else
                                        layoutNoChat.setVisibility(View.GONE);

                                    mPullToRefreshLayout.setRefreshing(false);
                                    adapter.setDataSet(dataList);
                                }
                            }

                            // The string argument is ignored by doInBackground.
                            new LoadChatsAsync(result).execute("");

                            break;
                        // Any status other than 200 reports a network error and stops the spinner
                        // without touching the list.
                        default:
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            mPullToRefreshLayout.setRefreshing(false);
                            break;
                    }
                }else{
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    mPullToRefreshLayout.setRefreshing(false);
                }
            }

            /**
             * The remaining Delegate methods are stubs: no API object and images ignored.
             * getContext supplies the activity.
             */
            @Override
            public DefAPI getAPI() { return null; }

            @Override
            public void bitmapDelegate(Bitmap bitmap, int position, int type) { }

            @Override
            public Context getContext() { return mainActivity; }

        }
    }

    /**
     * Static, so any people page can use it by passing its event, user, activity, root view and
     * adapter. The constructor sends the request, requestResults receives the reply, and a local
     * AsyncTask stores it and fills the adapter.
     */
    static class LoadPeople extends Delegate{

        private NetworkingBaseAdapter adapter;
        private Dao<Person, Integer> personDao;
        private Event event;
        private View layoutNoFavorite;
        private SwipeRefreshLayout mPullToRefreshLayout;
        private EventActivity mainActivity;
        private Person user;
        private GlobalContents globalContents;

        public LoadPeople(Event event, Person user, Activity context, View rootView, NetworkingBaseAdapter adapter){
            mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            // Found only in layouts that contain it; onPostExecute touches it only when it is not
            // null.
            layoutNoFavorite = rootView.findViewById(R.id.layoutNoFavorite);
            this.adapter = adapter;
            this.event = event;
            this.user = user;
            mainActivity = (EventActivity) context;

            globalContents = GlobalContents.getGlobalContents(mainActivity);
            // The DAO is fetched before the spinner and the request, so a SQLException here means
            // neither the spinner is shown nor the request sent.
            try {
                personDao = ContentHelper.getDbHelper(context).getPersonDao();
                mPullToRefreshLayout.setRefreshing(true);
                event.getPeople(user.getTokenID(), new DefAPI(this) );
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response,
                                   JSONObject result, String img) {
            // No connection or any status other than 200 shows a network-error snackbar and stops
            // the spinner, leaving the list as it is.
            if(hasInternet){
                StatusLine status = response.getStatusLine();
                switch(status.getStatusCode()){
                    case 200:
                        class LoadPeopleAsync extends AsyncTask<String, String, String> {

                            private JSONObject result;
                            // Stays null until the data array has been read, which is how
                            // onPostExecute tells an unreadable reply apart. A JSON error partway
                            // through the loop leaves a partial list that is then shown.
                            private List<NetworkingBaseAdapter.Data> dataList;

                            public LoadPeopleAsync(JSONObject result){
                                this.result = result;
                            }

                            @Override
                            protected String doInBackground(String... arg0){
                                try {
                                    JSONArray dataJson = result.getJSONArray("data");

                                    dataList = new ArrayList<NetworkingBaseAdapter.Data>();

                                    for(int i = 0; i < dataJson.length(); i++){
                                        // Each entry becomes a Person, and its tags are saved with
                                        // the event's ID and bound to that person before the
                                        // person is stored.
                                        Person person = new Person( dataJson.getJSONObject(i) );

                                        JSONArray tagsArray = dataJson.getJSONObject(i).getJSONArray("tags");
                                        for(int j = 0; j < tagsArray.length(); j++){
                                            JSONObject tagJson = tagsArray.getJSONObject(j);

                                            Tag tag = new Tag(tagJson.getInt("tagID"), event.getEventID(), tagJson.getString("name"), tagJson.getString("color"));
                                            tag.saveToBD(mainActivity);

                                            person.bindTag(tag, mainActivity);
                                        }

                                        try {
                                            // Keep the authenticated user's token when refreshing their own record
                                            if(person.getMemberID() == user.getMemberID()){
                                                person.setTokenID(user.getTokenID());

                                                globalContents.setAuthenticatedUser(person);
                                                // The delegate's own user is replaced as well, so
                                                // later comparisons use the refreshed record that
                                                // carries the token.
                                                user = person;
                                            }
                                            // Saved after the token has been copied, so the stored
                                            // record of the authenticated user keeps it.
                                            personDao.createOrUpdate(person);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }

                                        // The person is linked to the event after being saved.
                                        person.bindEvent(event, mainActivity);

                                        NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
                                        data.person = person;

                                        // For example, a reply of 50 people with 3 favourites
                                        // gives the favourite page 3 rows and the people page 50.
                                        // All 50 are still saved either way.
                                        if(adapter instanceof NetworkingFavoriteAdapter){
                                            if(person.isFavorite())
                                                dataList.add(data);
                                        }else{
                                            dataList.add(data);
                                        }
                                    }
                                    // The event is saved once, after every person has been bound
                                    // to it.
                                    event.saveToBD(mainActivity);

                                    publishProgress();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(String args){
                                // Runs on the main thread and stops the spinner in both outcomes,
                                // before the list or the snackbar is dealt with.
                                mPullToRefreshLayout.setRefreshing(false);
                                // A reply that could not be read keeps the current list, as a
                                // failed status does.
                                if(dataList == null){
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                    return;
                                }
                                adapter.setDataSet(dataList);
                                // Toggled by row count: 0 rows show the empty-favourites view, 1
                                // or more hide it.
                                if(layoutNoFavorite != null){
                                    if(dataList.size() > 0){
                                        layoutNoFavorite.setVisibility(View.GONE);
                                    }else{
                                        layoutNoFavorite.setVisibility(View.VISIBLE);
                                    }

                                }
                            }
                        }

                        // The string argument is ignored by doInBackground.
                        new LoadPeopleAsync(result).execute("");

                        break;
                    default:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        mPullToRefreshLayout.setRefreshing(false);
                        break;
                }
            }else{
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                mPullToRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Supplies the activity as context to the networking code.
         */
        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int position, int type) { }

        @Override
        public DefAPI getAPI() {
            return null;
        }

    }
}
