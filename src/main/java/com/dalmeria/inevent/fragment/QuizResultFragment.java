/*
 * Shows the option results of the current quiz in a pull-to-refresh list. onCreateView reads the
 * quiz from GlobalContents and closes the activity if there is none. Otherwise elaborateView
 * inflates the layout, attaches a QuizResultAdapter and refreshes at once. Each refresh, whether
 * from the swipe gesture or the toolbar action, creates a GetResults delegate whose constructor
 * sends the request. Its callback replaces the quiz, fills the adapter and stops the spinner.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizResultAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class QuizResultFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	
	private ToolbarActivity mainActivity = null;
	private GlobalContents globalContents;
	private Quiz quiz = null;
	private View rootView = null;
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private QuizResultAdapter resultAdapter = null;
	private ListView resultList = null;
	
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The host is cast to ToolbarActivity, and every toast, title change and finish call in
        // this class goes through this field.
        mainActivity = (ToolbarActivity)getActivity();
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		quiz = globalContents.getCurrentQuiz();
		if (quiz != null){
			// The inflater and container are stored because elaborateView uses them after this
			// method has passed them in.
			this.inflater = inflater;
			this.container = container;
			
			mainActivity.getSupportActionBar().setTitle(getString(R.string.Answers));
			return elaborateView();
		}
		else{
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
			// After finishing the activity, returning null leaves the fragment with no view, so
			// elaborateView and onRefresh never run for it.
			mainActivity.finish();
			return null;
		}
	}
	
	
	private View elaborateView(){
		rootView = inflater.inflate(R.layout.fragment_quiz_result, container, false);
		
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
		
		resultList = (ListView) rootView.findViewById(R.id.listView);
		resultAdapter = new QuizResultAdapter(mainActivity);
		resultList.setAdapter(resultAdapter);
		
		TextView textQuiz = (TextView)rootView.findViewById(R.id.textQuiz);
		textQuiz.setText(quiz.getText());
		
		// This first load needs mPullToRefreshLayout and resultAdapter to be set, so it must stay
		// after the lines above.
		onRefresh();
		
		
		return rootView;
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items added by other fragments, so the menu holds only the refresh
		// entry.
		menu.clear();
	    inflater.inflate(R.menu.refresh, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            
            case android.R.id.home:
				mainActivity.finish();
				break;
            case R.id.action_refresh:
            	onRefresh();
            	break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);
		// The instance is not kept: its constructor alone sends the request, and the DefAPI it
		// owns reports back to it.
		new GetResults();
	}
    
	class GetResults extends Delegate{
		/**
		 * Field initializers run before the constructor body, so api already exists when Quiz.get
		 * receives it.
		 */
		private DefAPI api = new DefAPI(this);
		
		public GetResults(){
			Quiz.get(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(quiz.getQuizID()), api);
		}
		
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
			if (hasInternet){
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					try {
						// Only the first element of the data array is read. It replaces the quiz
						// field, so later refreshes use the quiz ID from this response.
						JSONObject temp = result.getJSONArray("data").getJSONObject(0);
						quiz = new Quiz(temp);
						resultAdapter.setItems(quiz.getOptionList());
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						e.printStackTrace();
					}
					break;
				case 401:
					ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
					// On a 401 status the user is told to sign in again, and
					// GlobalContents.signOut is called.
					GlobalContents.signOut(mainActivity);
					break;
				default:
					ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
					break;
				}
			}
			else{
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
			}
			// This is reached on every path, including JSON errors and no connection, so the
			// spinner always stops.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {}

		@Override
		public DefAPI getAPI() {
			return api;
		}
		
	}
}
