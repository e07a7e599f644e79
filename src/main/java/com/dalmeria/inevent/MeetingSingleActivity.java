package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.MeetingPeopleAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One meeting slot (extra meetingID): its host, place, times and guests, where the user checks
 * in. A guest books or cancels; the host confirms a pending guest with a tap, changes the place or
 * removes the slot. Any change returns 100, so the schedule reloads.
 */
public class MeetingSingleActivity extends ToolbarActivity {

    private Person user;
    private int meetingID;
    private Meeting meeting;
    private MeetingPeopleAdapter adapter;
    private List<MeetingPeopleAdapter.Data> guests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        meetingID = getIntent().getIntExtra("meetingID", -1);
        if (user == null || meetingID == -1) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.text_meeting_schedule);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isHost() && !guests.get(position).checkIn)
                    new Operate(Operation.CONFIRM, guests.get(position).personID);
            }
        });
        findViewById(R.id.actionBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int status = meeting.getStatus(user);
                new Operate(status == 0 || status == 1 ? Operation.CANCEL : Operation.BOOK, 0);
            }
        });
        findViewById(R.id.actionEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText spot = new EditText(MeetingSingleActivity.this);
                spot.setText(meeting.getSpot());
                new AlertDialog.Builder(MeetingSingleActivity.this)
                        .setTitle(R.string.hintSpot)
                        .setView(spot)
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                meeting.setSpot(spot.getText().toString().trim());
                                new Operate(Operation.EDIT, 0);
                            }
                        })
                        .setNegativeButton(R.string.buttonCancel, null)
                        .show();
            }
        });
        findViewById(R.id.actionRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Operate(Operation.REMOVE, 0);
            }
        });
        new LoadMeeting();
    }

    private boolean isHost() {
        return meeting != null && meeting.getPerson() != null && meeting.getPerson().getMemberID() == user.getMemberID();
    }

    private void show() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
        ((TextView) findViewById(R.id.meetingHost)).setText(meeting.getPerson() == null ? "" : getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());
        ((TextView) findViewById(R.id.meetingTime)).setText(formatter.format(meeting.getDateBeginCal().getTime()) + " - " + hours.format(meeting.getDateEndCal().getTime()));
        ((TextView) findViewById(R.id.meetingSpot)).setText(meeting.getSpot());

        int status = meeting.getStatus(user);
        TextView book = (TextView) findViewById(R.id.actionBook);
        book.setText(status == 0 || status == 1 ? R.string.buttonCancelMeeting : R.string.buttonBookMeeting);
        book.setVisibility(!isHost() && (status == 0 || status == 1 || meeting.isMaySubscribe()) ? View.VISIBLE : View.GONE);
        findViewById(R.id.actionEdit).setVisibility(isHost() ? View.VISIBLE : View.GONE);
        findViewById(R.id.actionRemove).setVisibility(isHost() ? View.VISIBLE : View.GONE);

        guests = new ArrayList<>();
        JSONArray guestsJson = meeting.getGuests();
        for (int i = 0; i < guestsJson.length(); i++) {
            JSONObject guest = guestsJson.optJSONObject(i);
            MeetingPeopleAdapter.Data data = new MeetingPeopleAdapter.Data();
            data.personID = guest.optInt("personID");
            data.personName = guest.optString("personName") + (guest.optInt("status") == 0 ? " (" + getString(R.string.text_meeting_pending) + ")" : "");
            data.checkIn = guest.optInt("checkIn") == 1;
            guests.add(data);
        }
        adapter = new MeetingPeopleAdapter(this, meeting);
        adapter.setDataList(guests);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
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

    class LoadMeeting extends Delegate {

        public LoadMeeting() {
            Meeting.get(user.getTokenID(), meetingID, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                if (meeting == null) {
                    ToastHelper.make(R.string.toastNetworkError, MeetingSingleActivity.this);
                    finish();
                }
                return;
            }
            try {
                meeting = new Meeting(result.getJSONArray("data").getJSONObject(0), MeetingSingleActivity.this);
                meeting.saveToBD(MeetingSingleActivity.this);
                show();
            } catch (JSONException e) {
                ToastHelper.make(R.string.toastNetworkError, MeetingSingleActivity.this);
                finish();
            }
        }

        @Override
        public Context getContext() {
            return MeetingSingleActivity.this;
        }
    }

    enum Operation { BOOK, CANCEL, CONFIRM, EDIT, REMOVE }

    class Operate extends Delegate {
        private final Operation operation;

        public Operate(Operation operation, int personID) {
            this.operation = operation;
            DefAPI api = new DefAPI(this);
            switch (operation) {
                case BOOK: meeting.bind(user.getTokenID(), api); break;
                case CANCEL: meeting.dismiss(user.getTokenID(), api); break;
                case CONFIRM: meeting.bind(user.getTokenID(), personID, api); break;
                case EDIT: meeting.edit(user, new String[]{"spot"}, api); break;
                case REMOVE: meeting.remove(user.getTokenID(), api); break;
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            setResult(100);
            if (operation == Operation.REMOVE) {
                finish();
            } else {
                SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_content_updated);
                new LoadMeeting();
            }
        }

        @Override
        public Context getContext() {
            return MeetingSingleActivity.this;
        }
    }
}
