package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.PresenceAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Staff take the attendance of the current activity: its enrolled people, each with a toggle.
 */
public class PresenceActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Person user;
    private Lecture lecture;
    private ListView listView;
    private SwipeRefreshLayout mPullToRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        lecture = globalContents.getCurrentLecture();
        if (user == null || lecture == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.labelPresence);
        unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
        setEmptyText(getString(R.string.noEnrollments));

        listView = (ListView) findViewById(R.id.listView);
        mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        new LoadEnrollments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    /**
     * The reply lists each enrollment with its person, who is stored for the rows to show.
     */
    class LoadEnrollments extends Delegate {

        public LoadEnrollments() {
            lecture.presence(user.getTokenID(), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            mPullToRefreshLayout.setRefreshing(false);
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                return;
            }
            SparseArray<Lecture.Enrollment> enrollments = new SparseArray<>();
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            try {
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json = data.getJSONObject(i);
                    new Person(json).saveToBD(PresenceActivity.this);
                    Lecture.Enrollment enrollment = new Lecture.Enrollment(json);
                    enrollments.put(enrollment.getMemberID(), enrollment);
                    HashMap<String, String> row = new HashMap<>();
                    row.put("id", String.valueOf(enrollment.getMemberID()));
                    rows.add(row);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            lecture.setEnrollments(enrollments);
            listView.setAdapter(new PresenceAdapter(PresenceActivity.this, rows));
            if (rows.isEmpty())
                unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
            else
                unavailableContentHandler.dismiss();
        }

        @Override
        public Context getContext() {
            return PresenceActivity.this;
        }
    }
}
