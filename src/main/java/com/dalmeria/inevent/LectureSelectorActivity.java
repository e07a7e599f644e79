/*
 * Lets the user pick one lecture of the current event from the local database, listed by
 * ScheduleAdapter in ascending dateBegin order. With no "excludeIds" extra, only lectures whose
 * approved field is not "1" are listed; with it, every lecture except those ids is listed. The
 * chosen lecture's activityID is returned as the result code, so a pick of lecture 42 reaches the
 * caller as resultCode 42. An empty list returns RESULT_CANCELED.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class LectureSelectorActivity extends ToolbarActivity {
	private GlobalContents globalContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lecture_selector);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ActivitySelector);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        ArrayList<Integer> excludeIds = null;
        if (extras != null) {
            excludeIds = extras.getIntegerArrayList("excludeIds");
        }

		toSendMessage = true;
		globalContents = GlobalContents.getGlobalContents(this);
        ListView list = (ListView) findViewById(R.id.listView);
        List<SortableModel> lectureList = new ArrayList<>();

        try {
            Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(this).getLectureDao();
            QueryBuilder<Lecture, Integer> lectureBuilder = lectureDao.queryBuilder();
            Where<Lecture, Integer> lectureWhere = lectureBuilder.where();

            // The event id is compared as a string. The exclusion list replaces the approved
            // filter rather than adding to it.
            if(excludeIds == null)
                lectureWhere.eq("eventID",String.valueOf(globalContents.getCurrentEvent().getEventID())).and().ne("approved", "1");
            else
                lectureWhere.eq("eventID",String.valueOf(globalContents.getCurrentEvent().getEventID())).and().notIn("activityID", excludeIds);

            lectureBuilder.setWhere(lectureWhere);
            lectureBuilder.orderBy("dateBegin", true);
            lectureList.addAll(lectureBuilder.query());
        } catch (SQLException e) {
            finish();
            return;
        }

        // Nothing to choose, so the caller is told the pick was cancelled.
        if (lectureList.size() == 0) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            ScheduleAdapter adapter = new ScheduleAdapter(this);
            adapter.setDataSet(lectureList);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each row's tag is the adapter's ViewHolder, whose object field holds the
                    // Lecture shown.
                    Lecture lecture = (Lecture) ((ScheduleAdapter.ViewHolder) view.getTag()).object;

                    // The activity id itself is the result code rather than RESULT_OK with data.
                    setResult(lecture.getActivityID());
                    finish();
                    // The custom transition is set right after finish so it applies to this close.
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }
            });
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK tells the caller the user backed out without choosing.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
    }
}
