/*
 * Lists the current event's speakers, with text search and refresh. onCreate loads the event's
 * cached speakers from the database. onViewCreated binds them to a SpeakerAdapter and always sends
 * a LoadSpeakers request, showing the spinner up front only when the cache is empty. On a 200
 * response an AsyncTask parses the speakers, saves each one with its lecture and event links,
 * swaps in a new speakerList and refreshes the adapter on the main thread. The search box filters
 * speakerList by name or headline into the adapter without changing speakerList itself. Tapping a
 * row opens SpeakerActivity with that speaker's ID.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View rootView = null;
    private ListView listView;
    private ToolbarActivity mainActivity = null;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private GlobalContents globalContents;
    private SpeakerAdapter adapter;
    /**
     * The full, unfiltered list for the current event. Each successful load replaces it as a
     * whole, and every search reads from it.
     */
    private List<Speaker> speakerList = new ArrayList<Speaker>();
    private DatabaseHelper dh;
    private Dao<Lecture, Integer> lectureDao;
    private Dao<Speaker, Integer> speakerDao;
    private Event event;
    private View layoutNoSpeakers;
    /**
     * Last search text; queryForSpeaker lowercases it before matching.
     */
    private String query = new String("");

    /*
     * Called when the Fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        dh = ContentHelper.getDbHelper(this.getActivity());
        globalContents  = GlobalContents.getGlobalContents(this.getActivity());
        // The event, the DAOs and the cached speakers are prepared here so onViewCreated can show
        // rows before the network answers.
        event = globalContents.getCurrentEvent();
        mainActivity = (ToolbarActivity) this.getActivity();
        try {
            speakerDao = dh.getSpeakerDao();
            lectureDao = dh.getLectureDao();
            // Fills the event's speaker list from the database; onViewCreated reads it through
            // getSpeakers.
            event.populateSpeakers(dh);
        } catch (SQLException e1) {
            // A database failure is only printed; later steps use whatever the event already
            // holds.
            e1.printStackTrace();
        }
    }

    /*
     * Initialize the fragment's user interface (called after onCreate(Bundle)).
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_speakers, container, false);
        return rootView;
    }

    /*
     * Called when the fragment's layout is inflated (body is set).
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.getSupportActionBar().setTitle(R.string.Speaker);
        listView = (ListView) rootView.findViewById(R.id.listView);
        layoutNoSpeakers = rootView.findViewById(R.id.layoutNoSpeakers);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        mainActivity.setEmptyText(getString(R.string.noSpeakers));
        speakerList = event.getSpeakers();
        adapter = new SpeakerAdapter(speakerList, mainActivity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                // The speaker comes from the row's ViewHolder tag, not from the position, so it
                // matches the row the user sees even when a search filter is active.
                int speakerID = ((SpeakerAdapter.ViewHolder)v.getTag()).speaker.getSpeakerID();
                Intent intent = new Intent(mainActivity, SpeakerActivity.class);
                intent.putExtra("speakerID", speakerID);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });
        // A non-empty cache refreshes quietly, while an empty one shows the spinner; a request is
        // sent in both cases.
        if(speakerList.size() > 0)
            refresh(false);
        else
            refresh(true);
    }

    /**
     * Matching ignores case and checks the name or the headline. For example, the query "Ana"
     * becomes "ana" and matches the headline "Banana talks". An empty query matches every speaker.
     * A null or empty speakerList leaves the adapter untouched.
     */
    private void queryForSpeaker() {
        if(speakerList != null) {
            int len = speakerList.size();
            if(len > 0) {
                List<Speaker> curatedSpeakerList = new ArrayList<Speaker>();
                query = query.toLowerCase();
                for(Speaker s:speakerList) {
                    if(s.getName().toLowerCase().contains(query) || s.getHeadline().toLowerCase().contains(query)) {
                        curatedSpeakerList.add(s);
                    }
                }
                // Only the adapter sees the filtered list; speakerList still holds every speaker.
                adapter.setDataSet(curatedSpeakerList);
            }
        }
    }
    /*
     * Anything to add to the bar should be called here, rather than oncreate of the activity
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.people, menu);
        MenuItem searchItem = menu.findItem(R.id.item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Qualified with SpeakersFragment.this because the parameter shadows the field.
                SpeakersFragment.this.query = query;
                queryForSpeaker();
                // Submitting also closes the keyboard; typing filters on each change without
                // closing it.
                GlobalContents.dismissKeyboard(mainActivity);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                SpeakersFragment.this.query = newText;
                queryForSpeaker();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
    /*
     * The activity's options items are selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
               // The menu refresh sends the request without turning on the spinner, unlike
               // refresh(true).
               new LoadSpeakers();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * loud only decides whether the spinner is turned on first; both paths end in onRefresh.
     */
    private void refresh(boolean loud) {
        if(loud)
            mPullToRefreshLayout.setRefreshing(true);
        // Get all the speakers from the server
        this.onRefresh();
    }

    @Override
    public void onRefresh() {
        // Each call builds a new LoadSpeakers, whose constructor sends the request.
        new LoadSpeakers();
    }
    /*
     * Requests the event's speakers from the server
     */
    class LoadSpeakers extends Delegate {

        public LoadSpeakers() {
            // Asks for the current event's speakers, passing the event ID as a string, with this
            // delegate wrapped in DefAPI so the response comes back to requestResults.
            Speaker.find(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(globalContents.getCurrentEvent().getEventID()), new DefAPI(LoadSpeakers.this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            // There are three outcomes. A 200 parses off the main thread. Any other status and the
            // no-internet case both show a network snackbar, set the empty view from the current
            // list and stop the spinner.
            if(hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    /*
                     * On success:
                     */
                    case 200:
                        /*
                         * Creating a new AsyncTask
                         */
                        class LoadSpeakersAsync extends AsyncTask<String, String, String> {

                            /*
                             * Fields
                             */
                            private JSONObject result;

                            /*
                             * Standard Constructor: gets the result
                             */
                            public LoadSpeakersAsync(JSONObject result) {
                                this.result = result;
                            }

                            /*
                             * Performing background job: parsing speakers, adding them to the speaker list,
                             * and updating the database
                             */
                            @Override
                            protected String doInBackground(String... arg0) {
                                // Runs on a worker thread; parsing and database writes happen
                                // here, while view changes wait for onPostExecute.
                                try {
                                    /*
                                     * Starting to parse JSON
                                     */
                                    JSONArray obj = result.getJSONArray("data");  // Get the speakers array from the response
                                    int len = obj.length();
                                    // The cached list is replaced rather than cleared. The adapter
                                    // and the search filter only see the new list once it is
                                    // filled and handed over.
                                    List<Speaker> loaded = new ArrayList<Speaker>();
                                    /*
                                     * Reading all the speakers
                                     */
                                    for (int i = 0; i < len; i++) {
                                        Speaker speaker = new Speaker(obj.getJSONObject(i));
                                        /*
                                         * Saving it on the database...
                                         */
                                        try {
                                            // Insert or update keyed by the speaker's ID.
                                            speakerDao.createOrUpdate(speaker);
                                            /*
                                             * Speakers relationed with lectures in which they speak, so
                                             * we should also parse it in the lectures.
                                             */
                                            JSONArray activities  = obj.getJSONObject(i).getJSONArray("activities");
                                            for(int j = 0; j < activities.length(); j++) {
                                                // Only lectures already stored locally are linked; a
                                                // reference without "activityID" is looked up as ID
                                                // 0.
                                                Lecture lecture = lectureDao.queryForId(activities.getJSONObject(j).optInt("activityID", 0));
                                                if(lecture != null ) {
                                                    speaker.bindLecture(lecture, mainActivity);
                                                }
                                            }
                                        } catch (java.sql.SQLException e) {
                                            // A database error skips this speaker's remaining
                                            // lecture links, but the speaker is still bound to the
                                            // event and listed.
                                            e.printStackTrace();
                                        }
                                        // Runs outside the inner try, so it is reached even after
                                        // a database error.
                                        speaker.bindEvent(event, mainActivity); // Binding the speaker with the event
                                        loaded.add(speaker); // Adding it to the list
                                    } 
                                    // Assigned only after the loop finishes, so a JSON failure
                                    // partway through keeps the previous list.
                                    speakerList = loaded;
                                    // The event is saved once per load, after every speaker has
                                    // been bound to it.
                                    event.saveToBD(mainActivity); // Updating in the database
                                    publishProgress();
                                } catch (JSONException err) {
                                    err.printStackTrace();
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }
                                // Both paths return null, so onPostExecute still runs and stops
                                // the spinner even after a parse failure.
                                return null;
                            }

                            /**
                             * On the end of AsyncTask, update the adapter 
                             * with the speakerList loaded.
                             */
                            @Override
                            protected void onPostExecute(String result) {
                                // Runs on the main thread. The adapter gets the full list, so an
                                // active search filter is not applied again to the new data.
                                if(speakerList.size() == 0) 
                                    layoutNoSpeakers.setVisibility(View.VISIBLE);
                                else
                                    layoutNoSpeakers.setVisibility(View.GONE);
                                adapter.setDataSet(speakerList);
                                mPullToRefreshLayout.setRefreshing(false);
                            }
                        };
                        /*
                         * Executing the AsyncTask: LoadSpeakersAsync
                         */
                        new LoadSpeakersAsync(result).execute("");
                        break;
                        /*
                         * If there's an error:
                         */
                    default:
                        // Reached for every status other than 200; the rows already shown stay as
                        // they are.
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        if(speakerList.size() == 0) 
                            layoutNoSpeakers.setVisibility(View.VISIBLE);
                        else
                            layoutNoSpeakers.setVisibility(View.GONE);
                        mPullToRefreshLayout.setRefreshing(false);
                        break;
                }
            } else {

                // Without internet the cached list stays, and its size alone decides whether the
                // empty view shows.
                if(speakerList.size() == 0)
                    layoutNoSpeakers.setVisibility(View.VISIBLE);
                else
                    layoutNoSpeakers.setVisibility(View.GONE);
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                mPullToRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public Context getContext() {
            // The network layer gets its Context from here, which is the host activity.
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        @Override
        public DefAPI getAPI() {
            return null;
        }
    }

}
