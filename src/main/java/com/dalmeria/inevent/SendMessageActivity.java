package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Staff write a message to everyone in the event (TARGET 0), to the attendees of an activity
 * (TARGET 1, LECTURE its id) or to one person (TARGET 2, PERSON their member id).
 */
public class SendMessageActivity extends ToolbarActivity {

    private int target;
    private int targetID;
    private Person user;
    private Event event;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        target = getIntent().getIntExtra("TARGET", 0);
        targetID = target == 1 ? getIntent().getIntExtra("LECTURE", 0) : getIntent().getIntExtra("PERSON", 0);
        // Without a user, an event or, for one activity or person, a valid id there is nobody to
        // write to.
        if (user == null || event == null || (target != 0 && targetID <= 0)) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.dialog_send_message_title);
        ((TextView) findViewById(R.id.textTarget)).setText(target == 0 ? R.string.dialog_send_message_event
                : target == 1 ? R.string.dialog_send_message_activity : R.string.dialog_send_message_person);
        messageText = (EditText) findViewById(R.id.messageText);
        findViewById(R.id.sendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageText.getText().toString().trim();
                if (message.length() < 2) {
                    messageText.setError(getString(R.string.errTextTooShort));
                    return;
                }
                v.setEnabled(false);
                new SendMessage(message);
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
        finish();
        overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
    }

    class SendMessage extends Delegate {

        public SendMessage(String message) {
            DefAPI api = new DefAPI(this);
            if (target == 0)
                News.createForEvent(user.getTokenID(), event, message, api);
            else if (target == 1)
                News.createForActivity(user.getTokenID(), event, targetID, message, api);
            else
                News.createForPerson(user.getTokenID(), event, targetID, message, api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                ToastHelper.make(R.string.toastMessageSent, SendMessageActivity.this);
                setResult(RESULT_OK);
                onBackPressed();
            } else {
                findViewById(R.id.sendMessage).setEnabled(true);
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

        @Override
        public Context getContext() {
            return SendMessageActivity.this;
        }
    }
}
