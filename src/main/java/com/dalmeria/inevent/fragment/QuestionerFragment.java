/*
 * Lists the questions for the current lecture in a pull-to-refresh list and lets the user submit
 * new ones. The view needs a current lecture from GlobalContents; without one the host activity is
 * finished. The user's role picks the adapter: staff get QuestionerStaffAdapter, everyone else
 * QuestionerAdapter. The lecture's cached questions are shown at once, and if there are none a
 * load is scheduled instead. LoadQuestions asks the server for "all" questions for staff and
 * "approved+me" for everyone else, rebuilds the list and toggles the empty view. AskQuestion posts
 * text and reloads on success.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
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

import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuestionerAdapter;
import com.dalmeria.inevent.adapter.QuestionerBaseAdapter;
import com.dalmeria.inevent.adapter.QuestionerStaffAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionerFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private View rootView = null;
    private QuestionerActivity mainActivity = null;

    private Lecture lecture = null;

    /**
     * This is the app's own helper SwipeRefreshLayout, which has setScrollView, not the
     * support-library class imported above.
     */
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private ListView questionList;
    /**
     * Created empty in elaborateView and not read afterwards.
     */
    private ArrayList<HashMap<String, String>> questionsArray;
    private QuestionerBaseAdapter adapter;
    private View noQuestions;

    /**
     * Saved in onCreateView so that elaborateView can inflate with the same inflater and parent.
     */
    private LayoutInflater inflater = null;
    private ViewGroup container = null;

    private AlertDialog dialog = null;

    private EditText toAsk;

    private GlobalContents globalContents;
    private Person user;
    /**
     * Starts as the lecture's cached list, and each successful load replaces it with a freshly
     * parsed list.
     */
    private List<Question> questions = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        globalContents = GlobalContents.getGlobalContents(getActivity());

        lecture = globalContents.getCurrentLecture();
        // With no current lecture the activity is finished and no view is returned, so
        // elaborateView never runs and the fields stay null.
        if (lecture == null) {
            getActivity().finish();
        } else {
            // The host must be a QuestionerActivity, or this cast throws ClassCastException.
            mainActivity = (QuestionerActivity) getActivity();
            this.inflater = inflater;
            this.container = container;
            user = globalContents.getAuthenticatedUser();

            mainActivity.getSupportActionBar().setTitle(R.string.Questions);

            return elaborateView();
        }
        return null;
    }

    private View elaborateView() {
        rootView = inflater
                .inflate(R.layout.fragment_questionarie, container, false);

        noQuestions = rootView.findViewById(R.id.noQuestions);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView
                .findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        questionList = (ListView) rootView.findViewById(R.id.listView);

        mPullToRefreshLayout.setScrollView(questionList);

        questionsArray = new ArrayList<HashMap<String, String>>();

        questions = lecture.getQuestions();

        int len = 0;

        // A null list from the lecture is treated the same as an empty one.
        if (questions != null) {
            len = questions.size();
        }

        // Staff and other users get different adapters; LoadQuestions makes the same isStaff check
        // to choose its server filter.
        if (user.isStaff(getActivity())) {
            adapter = new QuestionerStaffAdapter(mainActivity, mPullToRefreshLayout);
        } else {
            adapter = new QuestionerAdapter(mainActivity, mPullToRefreshLayout);
        }

        questionList.setAdapter(adapter);

        // With nothing cached, the load is posted 250 ms later on a Handler instead of run now, so
        // it starts after onCreateView has returned the view. With cached questions, no request is
        // made.
        if (len == 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    onRefresh();
                }
            }, 250);
        } else {
            adapter.setDataSet(questions);
        }

        return rootView;
    }

    /**
     * A public entry point that runs the same path as a pull gesture, so the swipe spinner shows
     * during the load.
     */
    public void reloadQuestions() {
        onRefresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only the questionarie_old items appear.
        menu.clear();
        inflater.inflate(R.menu.questionarie_old, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case, handled or not, returns the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                mainActivity.finish();
                break;
            case R.id.action_refresh:
                onRefresh();
                break;
            case R.id.action_add:
                askQuestion();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // The spinner is switched on here, and LoadQuestions(true) switches it off when its
        // response arrives.
        mPullToRefreshLayout.setRefreshing(true);
        new LoadQuestions(true);
    }

    private void askQuestion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        builder.setTitle(R.string.askQuestion);

        View v = mainActivity.getLayoutInflater().inflate(
                R.layout.dialog_ask_new, null);

        // Kept in a field because the OK handler reads the text only when the button is pressed.
        toAsk = (EditText) v.findViewById(R.id.editQuestion);

        builder.setView(v);

        builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new AskQuestion(toAsk.getText().toString());
            }
        });

        builder.setNegativeButton(R.string.buttonCancel, null);

        builder.show();
    }

    class AskQuestion extends Delegate {
        public AskQuestion(String message) {

            // Sends the user's token, the lecture's activity ID as a string, and the message.
            // requestResults receives the answer.
            Question.create(GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), message, new DefAPI(this));

        }

        @Override
        public void requestResults(boolean inNet, HttpResponse resp,
                                   JSONObject json, String error) {

            GlobalContents.dismissProgressBar();

            if (inNet) {
                switch (resp.getStatusLine().getStatusCode()) {
                    // A 200 reloads the list through LoadQuestions(false), which shows the global
                    // progress bar instead of the swipe spinner.
                    case 200:
                        new LoadQuestions(false);
                        ToastHelper.make(R.string.toastYourQuestionWasSent,
                                mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError,
                                mainActivity);
                        break;
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, mainActivity);
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int indexer, int id) {}
    }

    class LoadQuestions extends Delegate {

        /**
         * Chooses which indicator the load ends: the swipe spinner for refreshes, the global
         * progress bar otherwise.
         */
        private boolean forRefresh = false;

        public LoadQuestions(boolean refresh) {

            forRefresh = refresh;

            if (!forRefresh) {
                GlobalContents.setProgressBar(mainActivity);
            }

            if (user.isStaff(mainActivity)) {

                // "all" returns every question for staff. Other users ask for "approved+me".
                Question.find(user.getTokenID(), String.valueOf(lecture.getActivityID()), "all", new DefAPI(this));

            } else {


                Question.find(user.getTokenID(), String.valueOf(lecture.getActivityID()), "approved+me", new DefAPI(this));
            }
        }

        @Override
        public void requestResults(boolean inNet, HttpResponse resp,
                                   JSONObject json, String error) {

            if (inNet) {
                switch (resp.getStatusLine().getStatusCode()) {
                    case 200:
                        try {
                            // Each element of the "data" array becomes one Question. On a
                            // JSONException the error is printed and the adapter is left as it
                            // was.
                            JSONArray jArray = json.getJSONArray("data");

                            int len = jArray.length();

                            // An empty array, for example "data": [], shows the noQuestions view;
                            // any other length hides it.
                            if (len == 0) {
                                noQuestions.setVisibility(View.VISIBLE);
                            } else {
                                noQuestions.setVisibility(View.GONE);
                            }

                            questions = new ArrayList<Question>();

                            for (int i = 0; i < len; i++) {

                                JSONObject object = jArray.getJSONObject((i));

                                Question q = new Question(object);

                                questions.add(q);
                            }

                            adapter.setDataSet(questions);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        questionList.setAdapter(adapter);
                        break;
                    // A 401 gets no toast.
                    case 401:
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError,
                                mainActivity);
                        break;
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, mainActivity);
            }

            // Reached after every outcome, including errors and no network, so the indicator this
            // load started is always stopped.
            if (forRefresh) {
                mPullToRefreshLayout.setRefreshing(false);
            } else {
                GlobalContents.dismissProgressBar();
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int indexer, int id) {

        }
    }
}
