package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.MeetingAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another attendee of the event (extra personID): their profile, a favourite mark, a message,
 * their schedule, and their meeting slots, which the user books or cancels with a tap.
 */
public class PersonActivity extends ToolbarActivity {

    private Person user;
    private Person person;
    private Event event;
    private MeetingAdapter adapter;
    private TextView favoriteAction;
    private final List<Meeting> meetings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        int personID = getIntent().getIntExtra("personID", -1);
        person = globalContents.getCurrentPerson();
        if (person == null || person.getMemberID() != personID) {
            try {
                person = ContentHelper.getDbHelper(this).getPersonDao().queryForId(personID);
            } catch (SQLException e) {
                person = null;
            }
        }
        if (user == null || person == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(person.getName());

        ImageView picture = (ImageView) findViewById(R.id.personPicture);
        picture.setImageBitmap(InitialsDrawer.draw(this, person.getName()));
        if (!person.getImage().equals(""))
            globalContents.getImageLoader(person.getImage(), picture);
        ((TextView) findViewById(R.id.personName)).setText(person.getName());
        ((TextView) findViewById(R.id.personHeadline)).setText(person.getHeadline());

        favoriteAction = (TextView) findViewById(R.id.favoriteAction);
        showFavorite();
        favoriteAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                person.setFavorite(!person.isFavorite(), user, event);
                person.saveToBD(PersonActivity.this);
                showFavorite();
            }
        });
        findViewById(R.id.actionSendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonActivity.this, ChatActivity.class);
                intent.putExtra("personID", person.getMemberID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(PersonActivity.this);
            }
        });
        findViewById(R.id.actionSeeSchedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonActivity.this, PersonScheduleActivity.class);
                intent.putExtra("personID", person.getMemberID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(PersonActivity.this);
            }
        });

        ListView listMeetings = (ListView) findViewById(R.id.listMeetings);
        adapter = new MeetingAdapter(this, user, person);
        listMeetings.setAdapter(adapter);
        listMeetings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Meeting meeting = meetings.get(position);
                int status = meeting.getStatus(user);
                if (status == 0 || status == 1)
                    new BookMeeting(meeting, false);
                else if (meeting.isMaySubscribe())
                    new BookMeeting(meeting, true);
            }
        });
        new LoadMeetings();
    }

    private void showFavorite() {
        favoriteAction.setText(person.isFavorite() ? R.string.buttonUnfavorite : R.string.buttonFavorite);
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

    class LoadMeetings extends Delegate {

        public LoadMeetings() {
            Meeting.find(user.getTokenID(), event, person, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200)
                return;
            meetings.clear();
            try {
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    Meeting meeting = new Meeting(data.getJSONObject(i), PersonActivity.this);
                    meeting.saveToBD(PersonActivity.this);
                    meetings.add(meeting);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Collections.sort(meetings);
            adapter.setDataList(new ArrayList<SortableModel>(meetings));
            findViewById(R.id.textNoMeetings).setVisibility(meetings.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public Context getContext() {
            return PersonActivity.this;
        }
    }

    /**
     * Books the slot, or cancels the booking, then shows the slots again.
     */
    class BookMeeting extends Delegate {

        public BookMeeting(Meeting meeting, boolean book) {
            if (book)
                meeting.bind(user.getTokenID(), new DefAPI(this));
            else
                meeting.dismiss(user.getTokenID(), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_content_updated);
                new LoadMeetings();
            } else {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

        @Override
        public Context getContext() {
            return PersonActivity.this;
        }
    }
}
