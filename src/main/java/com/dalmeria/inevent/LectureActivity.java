/*
 * Shows one lecture, read from GlobalContents, in a fragment container. A "forEdit" extra loads
 * LectureEditFragment; otherwise LectureFragment is shown and hands its scroll view to the
 * pull-to-refresh layout. A pull starts RefreshLecture, which fetches the lecture, saves it to the
 * database, stores it back into GlobalContents and swaps in a new LectureFragment. The screen view
 * is tracked on creation and sent on destroy. usersSchedule and the schedule owner's id survive
 * recreation through the saved-state bundle, and the owner is then looked up as a Person.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.LectureEditFragment;
import com.dalmeria.inevent.fragment.LectureFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LectureActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener
{
    protected static final String TAG = "Lecture";
    public static final String PREFS_NAME = "com.dalmeria.inevent";
    /**
     * Tracking instance used to record the screen view and dispatched in onDestroy.
     */
    public Tracking tracking;
	//Fragments
	public Fragment currentFragment = null;
    
    public Event currentEvent = null;
    public Person currentUser = null;
    public Lecture currentLecture = null;
    private boolean inEditMode = false;
    private GlobalContents globalContents;
	/**
	 * Both come from the launch extras, or from the saved bundle after recreation.
	 */
	public boolean usersSchedule = false;
	public Person userFromSchedule = null;
	/**
	 * Custom refresh layout; it gets the fragment's scroll view through the loaded callback.
	 */
	public com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);

		setContentView(R.layout.activity_lecture);

		// These views back UnavailableContent, which RefreshLecture dismisses before a request and
		// shows on failure.
		layoutEmpty = findViewById(R.id.layoutEmpty);
		textEmptyText = (TextView)(findViewById(R.id.textEmptyText));
		layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
		unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout)findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		currentUser = globalContents.getAuthenticatedUser();
		currentLecture = globalContents.getCurrentLecture();
		// Without a current lecture nothing can be shown, and the tracking call below would
		// dereference it, so the activity closes first.
		if(currentLecture == null){
			finish();
			return;
		}

        tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/activity", currentLecture.getActivityID(),new Date().getTime()));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		int userFromScheduleId = -1;

        // On recreation the fragment manager brings back the old fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) 
        {
        	Bundle extras = getIntent().getExtras();
    		if(extras != null){
    			// Any value under "forEdit" counts. Returning here skips reading usersSchedule and
    			// the schedule owner.
    			if(extras.get("forEdit") != null){
    				currentFragment = new LectureEditFragment();
    				getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
    				return;
    			}
        		usersSchedule = extras.getBoolean("usersSchedule", false);
				userFromScheduleId = extras.getInt("userFromScheduleId", -1);
        	}
    		currentFragment = new LectureFragment();
			((LectureFragment) currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
				@Override
				public void loaded(ScrollView scrollView) {
					mPullToRefreshLayout.setScrollView(scrollView);
				}
			});
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }else{
			usersSchedule = savedInstanceState.getBoolean("usersSchedule", false);
			userFromScheduleId = savedInstanceState.getInt("userFromScheduleId", -1);
		}

		// If the schedule owner's id cannot be found in the database, or the query fails, the
		// screen closes.
		if (userFromScheduleId != -1){
			try {
				Dao<Person, Integer> personDao = ContentHelper.getDbHelper(this).getPersonDao();
				userFromSchedule = personDao.queryForId(userFromScheduleId);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			if(userFromSchedule == null){
				finish();
			}
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("usersSchedule", usersSchedule);
		// The id is saved only when a person was found; otherwise restore falls back to -1 and no
		// lookup runs.
		if(userFromSchedule != null)
			outState.putInt("userFromScheduleId", userFromSchedule.getMemberID());
	}

	/**
	 * Replaces the current fragment with a fresh LectureFragment, linking its scroll view to the pull-to-refresh layout.
	 */
	public void updateFragments() {
		currentFragment = new LectureFragment();
		((LectureFragment) currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
			@Override
			public void loaded(ScrollView scrollView) {
				mPullToRefreshLayout.setScrollView(scrollView);
			}
		});
		// This runs from a network callback that may arrive after state was saved, when a plain
		// commit would throw IllegalStateException.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commitAllowingStateLoss();
    }
    
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        // The slide transition is applied after the default back handling has finished the
        // activity.
        GlobalContents.slideTransitionFinish(this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Sends the tracking data queued during this screen's life.
        tracking.dispatch();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        
        // Items other than home are not handled here.
        return false;
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
    }

	@Override
	public void onRefresh() {
		// The constructor sends the request; results arrive in requestResults.
		new RefreshLecture();
	}

	class RefreshLecture extends Delegate
	{
		/**
		 * Field initialisers run before the constructor body, so api exists when the request is
		 * sent.
		 */
		private DefAPI api = new DefAPI(this);

		public RefreshLecture(){
			unavailableContentHandler.dismiss();

			// Signed-in users fetch with their token; otherwise the request is sent without one.
			if(currentUser != null)
				currentLecture.get(currentUser.getTokenID(), api);
			else
				currentLecture.get(api);
		}

		@Override
		public void bitmapDelegate(Bitmap image, int imageID, int responseCode) {

		}

		@Override
		public void requestResults(boolean success, HttpResponse response, JSONObject newData, String dataIdentifier) {
			if(success) {
				switch (response.getStatusLine().getStatusCode()) {
					case 200:
						try {
							JSONArray jsonData = newData.getJSONArray("data");
							// Only the first element is used; an empty array throws JSONException
							// and shows the no-network view.
							Lecture thisLecture = new Lecture(jsonData.getJSONObject(0));
							thisLecture.saveToBD(LectureActivity.this);
							globalContents.setCurrentLecture(thisLecture);
							updateFragments();
						} catch (JSONException e) {
							unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
							e.printStackTrace();
						}

						break;
					case 404:
						// A 404 returns result code 100 to the caller with a toast, then closes
						// the screen.
						setResult(100);
						ToastHelper.make(R.string.toastActivityNoLongerExists, LectureActivity.this);
						finish();
						break;
					default:
						unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						break;
				}

			}else{
				unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
			}
			// The spinner is stopped after each handled outcome, including failures.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return LectureActivity.this;
		}
	}
}
