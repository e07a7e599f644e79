/*
 * Shows the comments of one lecture in a pull-to-refresh list and lets the user post or delete
 * comments through the server API. The lecture comes from the shared global contents, or, when the
 * fragment is recreated, from the local database using the id saved in the instance state; without
 * a lecture the host activity is finished. Each network call is made by an inner Delegate subclass
 * whose constructor starts the request and whose requestResults callback updates the list, the
 * refresh spinner and the toasts. A successful post or delete starts a new GetComments fetch, so
 * the list follows the server.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.LectureCommentsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.CommentAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class LectureCommentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

	// Host activity, cast in onCreate; every callback below uses it as context, toast target and
	// the activity to finish.
	private LectureCommentsActivity mainActivity = null;
	
	private GlobalContents globalContents;
	
	private Lecture lecture = null;
	
	private View rootView = null;
	private View layoutNoComments;
	
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private DatabaseHelper dh = null;

	private Dao<Lecture, Integer> lectureDao = null;

	private CommentAdapter commentAdapter = null;
	private ListView commentList = null;
	private EditText toComment = null;


	@Override
	public void onCreate(Bundle savedInstanceState){
		// The cast means this fragment can only be hosted by LectureCommentsActivity; any other
		// host throws ClassCastException here.
		mainActivity = (LectureCommentsActivity) getActivity();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		dh = ContentHelper.getDbHelper(mainActivity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved only once a lecture is loaded; onCreateView reads this key back when the fragment
		// is recreated.
		if (lecture != null)
			outState.putInt("lectureID", lecture.getActivityID());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		
		if (savedInstanceState != null) {
			// If the key was never written, getInt yields 0, the lookup finds no lecture and the
			// null check below ends the screen.
			int id = savedInstanceState.getInt("lectureID");
			dh = ContentHelper.getDbHelper(mainActivity);
			try {
				lectureDao = dh.getLectureDao();
				lecture = lectureDao.queryForId(id);
				// Puts the restored lecture back into the shared contents so they match this
				// fragment again.
				globalContents.setCurrentLecture(lecture);
			} catch (SQLException e1) {
				e1.printStackTrace();
				// On a database error the lecture stays null, so the check below also shows the
				// toast and returns no view.
				mainActivity.finish();
			}
		} else {
			lecture = globalContents.getCurrentLecture();
		}
		
		if (lecture==null) {
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
			mainActivity.finish();
			return null;
		} else {
			// Kept in fields because elaborateView inflates the layout with them.
			this.inflater = inflater;
			this.container = container;
		}

		mainActivity.getSupportActionBar().setTitle(R.string.LectureForum);
		return elaborateView();
	}


	private View elaborateView() {
		rootView = inflater.inflate(R.layout.fragment_lecture_comments, container, false);
		
		// Use it to warn the user that they have no comments
		layoutNoComments = rootView.findViewById(R.id.layoutNoComments);
		
		// Now find the PullToRefreshLayout and set it up
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		
		// List of comments
		commentList = (ListView) rootView.findViewById(R.id.listView);
		// The adapter starts with no data; GetComments later replaces its data list as a whole.
		commentAdapter = new CommentAdapter(mainActivity, null, this);
		commentList.setAdapter(commentAdapter);
		mPullToRefreshLayout.setScrollView(commentList);
		
		final Handler handler = new Handler();
		// The first load is posted 250 ms later on this thread's looper instead of being run
		// inline, so onRefresh runs after onCreateView has returned the view.
		handler.postDelayed(new Runnable() {
		   @Override public void run() {
			   onRefresh();
		   }
		}, 250);

		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so the items of a previous inflate do not pile up; staff and attendees get
		// different menus.
		menu.clear();
    	if (globalContents.getAuthenticatedUser().isStaff(getActivity()))
    		inflater.inflate(R.menu.lecture_comment, menu);
    	else
    		inflater.inflate(R.menu.attendee_lecture_comment, menu);
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Deal with options selected on the top action bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle option selection
		switch (item.getItemId()) {
			case android.R.id.home: 
				mainActivity.finish();
				break;
			case R.id.action_refresh:
				this.onRefresh();
				break;
			case R.id.action_send_message:
				AlertDialog.Builder builder = new AlertDialog.Builder (mainActivity);
				builder.setTitle(R.string.sendComment);

				View v = mainActivity.getLayoutInflater().inflate(R.layout.dialog_comment, null);
				// Stored in a field because the OK listener reads the typed text only when it is
				// clicked.
				toComment = (EditText) v.findViewById(R.id.editComment);
				builder.setView(v);

				builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								dialog.dismiss();
								// Creating the delegate is enough to send the request; its
								// callback does the rest, so no reference is kept.
								new SendComment(toComment.getText().toString());

							}
						});

				builder.setNegativeButton(R.string.buttonCancel, null);

				builder.show();
				break;
			default:
				break;
		}
		// The super result is returned even when an item was handled above.
		return super.onOptionsItemSelected(item);
	}

	// Public entry point for deleting a single comment; the work runs in DeleteComment.
	public void deleteComment(Comment comment){
		new DeleteComment(comment);
	}

	@Override
	public void onRefresh() {
		// The spinner is shown here and turned off at the end of GetComments.requestResults.
		mPullToRefreshLayout.setRefreshing(true);
		new GetComments();
	}


	class GetComments extends Delegate {

		/**
		 * Field initializers run before the constructor body, so the api is ready when the
		 * constructor calls Comment.find.
		 */
		private DefAPI api = new DefAPI(this);

		@Override
		public DefAPI getAPI(){
			return api;
		}

		@Override
		public Context getContext(){
			return mainActivity;
		}

		public GetComments() {
			// The lecture id is sent as a string together with the user's token.
			Comment.find(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String msg) {
			if (hasInternet){
				switch (response.getStatusLine().getStatusCode()) {
					case 200:

						try {
							// A response without a "data" array throws JSONException and ends in
							// the sync-failure toast.
							JSONArray comments = result.getJSONArray("data");

							if (comments.length()==0)
								layoutNoComments.setVisibility(android.view.View.VISIBLE);
							else layoutNoComments.setVisibility(android.view.View.GONE);

							// The list is rebuilt, not appended to: a reply with 3 comments leaves
							// exactly 3 rows, whatever was shown before.
							commentAdapter.data = new ArrayList<Comment>();

							for (int i=0; i<comments.length(); i++) {
								Comment toAdd = new Comment(comments.getJSONObject(i));
								commentAdapter.data.add(toAdd);
							}

							commentAdapter.notifyDataSetChanged();

						} catch (JSONException e) {
							ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
							e.printStackTrace();
						}

						break;
					case 401:
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						break;
					default:
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						break;
				}
			} else {
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
			}

			// Reached on every path, so the spinner stops after success, HTTP errors and missing
			// network alike.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
			// Do nothing, we don't have pictures here
		}

	}

	// Its DefAPI is built in the constructor and handed straight to Comment.remove rather than
	// kept in a field.
	class DeleteComment extends Delegate {

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		public DeleteComment(Comment comment) {
			mPullToRefreshLayout.setRefreshing(true);
			comment.remove(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String msg){
			// The spinner is stopped before the reload on 200, and GetComments does not turn it
			// back on, so the list refreshes without it.
			mPullToRefreshLayout.setRefreshing(false);
			if (hasInternet){
				switch (response.getStatusLine().getStatusCode()) {
					case 200:
						new GetComments();
						ToastHelper.make(R.string.toastCommentDeleted, mainActivity);
						break;
					case 401:
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						break;
					// A 406 reply shows no message for a delete.
					case 406:
						break;
					default:
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						break;
				}
			} else {
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) { }
	}

	// Posts the text typed in the send dialog as a new comment on the current lecture.
	class SendComment extends Delegate {

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		public SendComment(String text) {
			mPullToRefreshLayout.setRefreshing(true);
			// The text is sent as typed; an empty string is passed on too.
			Comment.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), text, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String msg) {
			mPullToRefreshLayout.setRefreshing(false);
			if (hasInternet){
				switch (response.getStatusLine().getStatusCode()) {
					case 200:
						new GetComments();
						ToastHelper.make(R.string.toastCommentSent, mainActivity);
						break;
					case 401:
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						break;
					// For a post, a 406 reply shows the toastCannotBeStaff message.
					case 406:
						ToastHelper.make(R.string.toastCannotBeStaff, mainActivity);
						break;
					default:
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						break;
				}
			} else {
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
			// Do nothing
		}
	}
}
