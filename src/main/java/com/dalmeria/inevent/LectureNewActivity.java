package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Staff create an activity by its name; it then opens to be edited, and the schedule reloads
 * (result 100).
 */
public class LectureNewActivity extends ToolbarActivity {

    private Person user;
    private Event event;
    private EditText editName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_new);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        if (user == null || event == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_create_an_activity);
        editName = (EditText) findViewById(R.id.editName);
        findViewById(R.id.buttonCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editName.getText().toString().trim();
                if (name.length() < 2) {
                    editName.setError(getString(R.string.errTextTooShort));
                    return;
                }
                v.setEnabled(false);
                new CreateLecture(name);
            }
        });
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

    class CreateLecture extends Delegate {

        public CreateLecture(String name) {
            Lecture.create(user.getTokenID(), String.valueOf(event.getEventID()), name, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            findViewById(R.id.buttonCreate).setEnabled(true);
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            try {
                Lecture lecture = new Lecture(result.getJSONArray("data").getJSONObject(0));
                lecture.saveToBD(LectureNewActivity.this);
                GlobalContents.getGlobalContents(LectureNewActivity.this).setCurrentLecture(lecture);
                Intent intent = new Intent(LectureNewActivity.this, LectureActivity.class);
                intent.putExtra("forEdit", true);
                startActivity(intent);
                setResult(100);
                finish();
            } catch (JSONException e) {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

        @Override
        public Context getContext() {
            return LectureNewActivity.this;
        }
    }
}
