package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizResultFragment;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quizzes of the current activity. A quiz not yet answered opens to be answered; an answered
 * one, or any for staff, shows its results. Staff create quizzes with their options.
 */
public class QuizActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Person user;
    private Lecture lecture;
    private GlobalContents globalContents;
    private final List<Quiz> quizzes = new ArrayList<>();
    private ArrayAdapter<Quiz> adapter;
    private SwipeRefreshLayout mPullToRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        lecture = globalContents.getCurrentLecture();
        if (user == null || lecture == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.labelQuizzes);
        unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
        setEmptyText(getString(R.string.noQuizzes));

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new ArrayAdapter<Quiz>(this, android.R.layout.simple_list_item_2, android.R.id.text1, quizzes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Quiz quiz = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(quiz.getText());
                ((TextView) row.findViewById(android.R.id.text2)).setText(quiz.hasAnswered() ? getString(R.string.quizAnswered) : "");
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openQuiz(quizzes.get(position));
            }
        });
        mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also after answering one, so it shows as answered.
        onRefresh();
    }

    private void openQuiz(Quiz quiz) {
        if (quiz.hasAnswered() || user.isStaff(this)) {
            globalContents.setCurrentQuiz(quiz);
            currentFragment = new QuizResultFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).addToBackStack(null).commit();
        } else {
            Intent intent = new Intent(this, DialogQuizActivity.class);
            intent.putExtra("quizID", quiz.getQuizID());
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        new LoadQuizzes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (user != null && user.isStaff(this))
            getMenuInflater().inflate(R.menu.add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add:
                askNewQuiz();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    private void askNewQuiz() {
        final View layout = getLayoutInflater().inflate(R.layout.dialog_new_quiz, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.labelQuizzes)
                .setView(layout)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = ((EditText) layout.findViewById(R.id.editQuestion)).getText().toString().trim();
                        List<String> options = new ArrayList<>();
                        for (String line : ((EditText) layout.findViewById(R.id.editOptions)).getText().toString().split("\n"))
                            if (!line.trim().equals(""))
                                options.add(line.trim());
                        // A quiz needs its question and at least two options.
                        if (text.equals("") || options.size() < 2) {
                            SnackbarHelper.make(coordinatorLayout, R.string.toastEmptyFields);
                            return;
                        }
                        new CreateQuiz(text, options);
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .show();
    }

    class LoadQuizzes extends Delegate {

        public LoadQuizzes() {
            Quiz.find(user.getTokenID(), String.valueOf(lecture.getActivityID()), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            mPullToRefreshLayout.setRefreshing(false);
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                return;
            }
            quizzes.clear();
            try {
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++)
                    quizzes.add(new Quiz(data.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            if (quizzes.isEmpty())
                unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
            else
                unavailableContentHandler.dismiss();
        }

        @Override
        public Context getContext() {
            return QuizActivity.this;
        }
    }

    /**
     * Creates the quiz, then adds its options one by one, in their order.
     */
    class CreateQuiz extends Delegate {
        private final List<String> options;
        private Quiz quiz;

        public CreateQuiz(String text, List<String> options) {
            this.options = options;
            Quiz.create(user.getTokenID(), String.valueOf(lecture.getActivityID()), text, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            try {
                if (quiz == null)
                    quiz = new Quiz(result.getJSONArray("data").getJSONObject(0));
            } catch (JSONException e) {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            if (options.isEmpty()) {
                SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_content_updated);
                onRefresh();
            } else {
                quiz.addAnswer(user.getTokenID(), options.remove(0), new DefAPI(this));
            }
        }

        @Override
        public Context getContext() {
            return QuizActivity.this;
        }
    }
}
