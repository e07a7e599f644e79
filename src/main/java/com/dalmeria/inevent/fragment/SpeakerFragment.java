/*
 * Shows one speaker's profile and the lectures they give. The speaker ID comes from the arguments
 * or from saved state. onCreateView loads that Speaker row from the local database, fills the
 * header views from it, and shows a social-profile row only when its handle is non-empty. The
 * constructor of LoadSpeakerLectures, a Delegate, sends the lecture request. It is created when
 * the view is built, on a swipe and from the refresh menu item. Its callback saves each returned
 * lecture and hands the list to the adapter. Tapping a lecture publishes it through GlobalContents
 * and opens LectureActivity.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SpeakerLecturesAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.InitialsDrawer;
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

/**
 * Holds the speaker, the DAOs and the views that onCreateView sets up and that the
 * LoadSpeakerLectures callback reads later, after the request returns.
 */
@SuppressLint("DefaultLocale")
public class SpeakerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View rootView = null;
    private ListView lecturesListView;
    private SpeakerLecturesAdapter adapter;
    private ToolbarActivity mainActivity = null;
    /**
     * Stays -1 when neither the arguments nor the saved state carry a "speakerID" entry.
     */
    private int speakerID;
    private GlobalContents globalContents;
    private Speaker speaker;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Obtained in onCreate, so the DAO lookups in onCreateView depend on onCreate having run
     * first.
     */
    private DatabaseHelper dh;
    private Dao<Lecture, Integer> lectureDao;
    private Dao<Speaker, Integer> speakerDao;
    /**
     * Toggled together with activities: an empty response shows this view and hides the lectures
     * section, and any other response does the reverse.
     */
    private View layoutNoLectures;
    private View activities;

    @Override
        public void setArguments(Bundle args) {
            // Captures the ID as soon as arguments are attached, before any view exists.
            super.setArguments(args);
            this.speakerID = args.getInt("speakerID", -1);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved under the same key setArguments reads, so onCreateView can restore it after
            // the fragment is recreated.
            outState.putInt("speakerID", speakerID);
        }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        this.setHasOptionsMenu(true);
        dh = ContentHelper.getDbHelper(this.getActivity());
    }

    @SuppressLint({"DefaultLocale", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // A saved ID, when present, overrides the one taken from the arguments.
            speakerID = savedInstanceState.getInt("speakerID", -1);
        }
        try {
            speakerDao = dh.getSpeakerDao();
            lectureDao = dh.getLectureDao();
            // Everything below dereferences speaker, so speakerID must match a row already stored
            // in the speaker table.
            speaker = speakerDao.queryForId(speakerID);
        } catch (SQLException e1) {
            // A database error is only printed; speaker then keeps whatever value it already had.
            e1.printStackTrace();
        }
        globalContents  = GlobalContents.getGlobalContents(this.getActivity());
        // The host activity must be a ToolbarActivity; this same reference is the context the
        // delegate returns.
        mainActivity = (ToolbarActivity) this.getActivity();
        mainActivity.getSupportActionBar().setTitle(speaker.getName());
         // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_speaker, container, false);
        TextView speakerName = (TextView) rootView.findViewById(R.id.textSpeakerName);
        ImageView speakerPicture = (ImageView) rootView.findViewById(R.id.imageSpeakerPicture);
        TextView speakerHeadline = (TextView) rootView.findViewById(R.id.textSpeakerHeadline);
        TextView speakerDescription = (TextView) rootView.findViewById(R.id.textSpeakerDescription);
        View socialNetwork = rootView.findViewById(R.id.socialNetwork);
        View facebookProfile = rootView.findViewById(R.id.facebookProfile);
        View linkedInProfile = rootView.findViewById(R.id.linkedInProfile);
        View twitterProfile = rootView.findViewById(R.id.twitterProfile);
        TextView facebookID = (TextView) rootView.findViewById(R.id.facebookID);
        TextView linkedInID = (TextView) rootView.findViewById(R.id.linkedInID);
        TextView twitterID = (TextView) rootView.findViewById(R.id.twitterID);
        activities = rootView.findViewById(R.id.activities);
        // An empty string means the speaker has no handle here, so the row is hidden instead of
        // wired.
        if(!speaker.getFacebook().equals("")) {
            facebookID.setText(speaker.getFacebook());
            facebookProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    try {
                        // getPackageInfo throws when the package is not installed, which sends
                        // control to the catch and its web URL; when the app is installed, its own
                        // URI scheme is used instead.
                        mainActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + speaker.getFacebook()));
                    } catch (Exception e) {
                        // The browser fallback passes the stored handle as the profile id query
                        // parameter.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/profile.php?id=" + speaker.getFacebook()));
                    }
                    startActivity(intent);
                }
            });
        }else {
            facebookProfile.setVisibility(View.GONE);
        }
        if(!speaker.getLinkedIn().equals("")) {
            linkedInID.setText(speaker.getLinkedIn());
            linkedInProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent;
                    try {
                        mainActivity.getPackageManager().getPackageInfo("com.linkedin.android", 0);
                        // Same app-or-browser choice as the first profile row, keyed on this
                        // network's package name.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("linkedin://profile/" + speaker.getLinkedIn()));
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/profile/view?id=" + speaker.getLinkedIn()));
                    }
                    startActivity(intent);
                }
            });
        }else {
            linkedInProfile.setVisibility(View.GONE);
        }
        if(!speaker.getTwitter().equals("")) {
            twitterID.setText(speaker.getTwitter());
            twitterProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent;
                    try {
                        mainActivity.getPackageManager().getPackageInfo("com.twitter.android", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + speaker.getTwitter()));
                        // Only the app branch adds FLAG_ACTIVITY_NEW_TASK; the browser fallback
                        // starts in the current task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + speaker.getTwitter()));
                    }
                    startActivity(intent);
                }
            });
        }else {
            twitterProfile.setVisibility(View.GONE);
        }
        // The whole section is hidden only when all three handles are empty; with just one handle
        // set, that row and the section stay visible.
        if(speaker.getFacebook().equals("") && speaker.getLinkedIn().equals("") && speaker.getTwitter().equals("")) {
            socialNetwork.setVisibility(View.GONE);
        }
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        layoutNoLectures = rootView.findViewById(R.id.layoutNoLectures);
        lecturesListView = (ListView) rootView.findViewById(R.id.lecturesListView);
        // The adapter starts empty; rows appear only after the request callback calls
        // updateDataSet.
        adapter = new SpeakerLecturesAdapter(this.getActivity());
        lecturesListView.setAdapter(adapter);
        speakerName.setText(speaker.getName());
        // An empty image URL falls back to a bitmap drawn from the speaker's name.
        if(!speaker.getImage().equals(""))
            GlobalContents.getGlobalContents(mainActivity).getImageLoader(speaker.getImage(), speakerPicture);
        else {
            speakerPicture.setImageBitmap(InitialsDrawer.draw(getActivity(), speaker.getName()));
        }
        speakerHeadline.setText(speaker.getHeadline());
        speakerDescription.setText(speaker.getDescription());
        // An empty description hides the view instead of leaving a blank block.
        if(speaker.getDescription().equals(""))
            speakerDescription.setVisibility(View.GONE);
        // Building the delegate is what turns on the spinner and sends the request; no reference
        // to it is kept.
        new LoadSpeakerLectures();
        lecturesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The lecture reaches the next screen through GlobalContents, because the intent
                // carries no extras.
                Lecture lecture = (Lecture) adapter.getItem(position);
                globalContents.setCurrentLecture(lecture);
                Intent intent = new Intent(mainActivity, LectureActivity.class);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added earlier by the host, so the menu holds only the refresh item.
        if(menu.hasVisibleItems()) {
            menu.clear();
        }
        inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                onRefresh();
                break;
        }
        // Returns true for any item, so it also reports as handled ids other than refresh.
        return true;
    }
    @Override
    public void onRefresh() {
        // Shared by the swipe gesture and the refresh menu item; each call starts a new request.
        new LoadSpeakerLectures();
    }
    /*
     * Requests the speaker's lectures from the server
     */
    private class LoadSpeakerLectures extends Delegate {
        public LoadSpeakerLectures() {
            // Turned on before the request goes out so it stays visible until requestResults turns
            // it off.
            mPullToRefreshLayout.setRefreshing(true);
            // Uses the authenticated user's token, with this delegate wrapped in DefAPI; the
            // response arrives in requestResults.
            speaker.findLectures(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(LoadSpeakerLectures.this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            // The spinner stops on every outcome. Only an HTTP 200 with internet changes the list;
            // other statuses and offline results keep the current rows.
            mPullToRefreshLayout.setRefreshing(false);
            if(hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        try {
                            List<Lecture> lectureList = new ArrayList<>();
                            JSONArray obj = result.getJSONArray("data");
                            // For example, a "data" array of 3 lectures hides the no-lectures view
                            // and shows the section, while 0 lectures does the opposite.
                            if(obj.length() == 0) {
                                layoutNoLectures.setVisibility(View.VISIBLE);
                                activities.setVisibility(View.GONE);
                            } else {
                                layoutNoLectures.setVisibility(View.GONE);
                                activities.setVisibility(View.VISIBLE);
                            }
                            for (int i = 0; i < obj.length(); i++) {
                                Lecture lecture = new Lecture(obj.getJSONObject(i));
                                try {
                                    // Insert or update keyed by the lecture ID; a failed save is
                                    // printed and the lecture is still shown.
                                    lectureDao.createOrUpdate(lecture);
                                } catch (java.sql.SQLException e) {
                                    e.printStackTrace();
                                }
                                lectureList.add(lecture);
                            }
                            // Replaces the adapter's rows with the fresh list; setting the adapter
                            // again rebinds the list view to it.
                            adapter.updateDataSet(lectureList);
                            lecturesListView.setAdapter(adapter);
                        } catch (JSONException err) {
                        }
                        break;
                }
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
