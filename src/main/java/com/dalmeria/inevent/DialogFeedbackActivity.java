/*
 * Shows a feedback dialog for an event, an activity or a single feedback item, chosen by whichever
 * ID arrives in the intent extras. onCreate requires an authenticated user. For an event or
 * activity ID, it also requires the record to exist in the local database, and it records a
 * tracking entry. It then builds an AlertDialog around an empty FeedbackAdapter and starts
 * LoadFeedback to fill it from the server. The OK button starts SendFeedback, which posts the
 * answered items. The tracked data is dispatched in onDestroy.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalmeria.inevent.adapter.FeedbackAdapter;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity used to show a dialog with a list of predefined events and activities feedback.
 * The event, activity or feedback ID is provided via Intent.
 * The feedback list is loaded from the server; if it is not available, a Toast with the error
 * is shown.
 */
public class DialogFeedbackActivity extends Activity {

    private ListView listView;
    private ProgressBar progressBar;
    private FeedbackAdapter feedbackAdapter;

    private Event event;
    private Lecture lecture;
    private Person user;
    private GlobalContents globalContents;

    /**
     * Each ID holds -1 when its extra was not supplied.
     */
    private int eventID, activityID, feedbackID;
    private Tracking tracking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        eventID = getIntent().getIntExtra("eventID", -1);
        activityID = getIntent().getIntExtra("activityID", -1);
        feedbackID = getIntent().getIntExtra("feedbackID", -1);

        // When all three IDs are missing, the activity finishes at once. The else branch keeps the
        // rest of onCreate from running.
        if(eventID == -1 && activityID == -1 && feedbackID ==-1) {
            finish();
        } else {
            globalContents = GlobalContents.getGlobalContents(this);
            user = globalContents.getAuthenticatedUser();

            if(user == null) {
                finish();
                return;
            }

            // Only is loaded if the event or activity exists locally
            DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
            try {
                // eventID is checked before activityID. With only feedbackID set, no database
                // lookup or tracking happens and event and lecture stay null.
                if(eventID != -1) {
                    Dao<Event, Integer> eventDao = dh.getEventDao();
                    event = eventDao.queryForId(eventID);
                    if(event == null) {
                        finish();
                        return;
                    } else {
                        // The tracking entry holds the event ID, an action key, the target ID and
                        // the current time in milliseconds.
                        tracking.track(new Tracking.Data(event.getEventID(),
                                "action/feedback/event", event.getEventID(), new Date().getTime()));
                    }
                } else if(activityID != -1) {
                    Dao<Lecture, Integer> lectureDao = dh.getLectureDao();
                    lecture = lectureDao.queryForId(activityID);
                    // Activity feedback also needs a current event in globalContents, because the
                    // tracking entry is keyed by its event ID.
                    event = globalContents.getCurrentEvent();
                    if(lecture == null || event == null) {
                        finish();
                        return;
                    } else {
                        tracking.track(new Tracking.Data(event.getEventID(),
                                "action/feedback/activity", lecture.getActivityID(), new Date().getTime()));
                    }
                }

                // Valid variables. Proceed
                // Builds the dialog and show it
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater li = getLayoutInflater();
                // The layout is inflated with a null root because the dialog supplies the parent.
                View dialogView = li.inflate(R.layout.dialog_feedback_with_message, null);

                listView = (ListView) dialogView.findViewById(R.id.listView);
                progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
                // The adapter starts empty. LoadFeedback later sets its data, shows the list and
                // hides the progress bar.
                feedbackAdapter = new FeedbackAdapter(this);
                listView.setAdapter(feedbackAdapter);
                listView.setItemsCanFocus(true);
                listView.setClickable(true);

                builder.setView(dialogView);
                builder.setTitle(getString(R.string.rating));
                builder.setPositiveButton(getString(R.string.buttonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // SendFeedback is responsible for finishing the activity once sending is
                        // done or skipped.
                        new SendFeedback();
                    }
                });
                builder.setNegativeButton(getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // Back-press cancellation closes the activity. Touches outside the dialog cannot
                // cancel it, because of the setCanceledOnTouchOutside(false) call below.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // Loading starts after the dialog is visible, so its progress bar shows until the
                // reply fills the list.
                new LoadFeedback();
            } catch (SQLException e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tracking is assigned first in onCreate, so it is set here even when onCreate finished
        // early.
        tracking.dispatch();
    }

    /**
     * Task that sends all data collected from dialog.
     */
    class SendFeedback extends Delegate {

        private ProgressDialog progressDialog;

        /**
         *  Constructs a JSONArray with all data collected from feedbackAdapter and send it to server.
         */
        public SendFeedback() {
            DefAPI api = new DefAPI(this);

            // Prepares the data
            List<FeedbackAdapter.Data> dataList = feedbackAdapter.getDataList();
            JSONArray jsonArray = new JSONArray();

            try {
                for(FeedbackAdapter.Data data : dataList) {
                    // Only items with a non-empty value are sent, each as {feedbackID as a string,
                    // value}. For example, values "4", "" and "yes" produce an array of two
                    // objects.
                    if(!data.value.equals("")) {
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("feedbackID", String.valueOf(data.feedbackID));
                        jsonData.put("value", data.value);
                        jsonArray.put(jsonData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
                return;
            }

            // When nothing was answered, no request is made, the thanks toast is shown and the
            // activity closes. No progress dialog is created on this path.
            if(jsonArray.length() == 0) {
                ToastHelper.make(R.string.toastThanksFeedback, DialogFeedbackActivity.this);
                finish();
            } else {
                Event.feedback(user.getTokenID(), jsonArray.toString(), api);

                // Shows the progress dialog
                progressDialog = new ProgressDialog(DialogFeedbackActivity.this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonObject, String strContent) {
            // On every outcome a toast is chosen by status: 200 thanks, 401 sign in again,
            // anything else or no connection means it could not synchronize.
            progressDialog.dismiss();

            if (!hasInternet) {
                ToastHelper.make(R.string.toastCantSynchronize, DialogFeedbackActivity.this);
            } else {
                // Has internet
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        ToastHelper.make(R.string.toastThanksFeedback, DialogFeedbackActivity.this);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, DialogFeedbackActivity.this);
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, DialogFeedbackActivity.this);
                        break;
                }
            }
            // The activity closes whatever the result.
            finish();
        }

        @Override
        public DefAPI getAPI() {
            // Returns null here, unlike the delegates that keep their DefAPI.
            return null;
        }

        @Override
        public Context getContext() {
            return DialogFeedbackActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bmp, int status, int requestID) {}

    }

    /**
     * Task that loads the feedback of an event or activity
     */
    class LoadFeedback extends Delegate {

        /**
         * Requests the feedback of the activity, the event or a single feedback,
         * depending on which ID is set.
         */
        public LoadFeedback() {
            DefAPI api = new DefAPI(this);
            // activityID takes precedence over eventID here, which is the reverse of the order
            // onCreate uses. The tokenID of the authenticated user is sent with each request.
            if(activityID != -1)
                Event.getFeedback(lecture.getActivityID(), user.getTokenID(), api);
            else if(eventID != -1)
                event.getFeedback(user.getTokenID(), api);
            else if(feedbackID != -1)
                Event.getSingleFeedback(feedbackID, user.getTokenID(), api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonObject, String strContent) {
            if (!hasInternet) {
                ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                finish();
                return;
            }

            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    try {
                        // Each entry becomes a FeedbackAdapter.Data: "feedbackID" is parsed from
                        // its string form, "text" becomes the title, and "value" is kept. The
                        // "type" string is mapped to TEXT, INTEGER or BOOL, and any other type
                        // string leaves type unassigned.
                        JSONArray jsonFeedbackArray = jsonObject.getJSONArray("data");
                        List<FeedbackAdapter.Data> dataList = new ArrayList<FeedbackAdapter.Data>();
                        JSONObject feedbackJSON;

                        for (int i = 0; i < jsonFeedbackArray.length(); i++) {
                            feedbackJSON = jsonFeedbackArray.getJSONObject(i);

                            FeedbackAdapter.Data dataList_feedback = new FeedbackAdapter.Data();
                            dataList_feedback.feedbackID = Integer.parseInt(feedbackJSON.getString("feedbackID"));
                            dataList_feedback.title = feedbackJSON.getString("text");
                            dataList_feedback.value = feedbackJSON.getString("value");

                            String strType = feedbackJSON.getString("type");
                            if(strType.equals("text")) {
                                dataList_feedback.type = FeedbackAdapter.TYPE.TEXT;
                            } else if(strType.equals("integer")) {
                                dataList_feedback.type = FeedbackAdapter.TYPE.INTEGER;
                            } else if(strType.equals("bool")) {
                                dataList_feedback.type = FeedbackAdapter.TYPE.BOOL;
                            }
                            dataList.add(dataList_feedback);
                        }

                        feedbackAdapter.setDataList(dataList);
                        listView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        // An empty list is still set on the adapter, but the dialog is then closed
                        // with a "no feedback" toast.
                        if(jsonFeedbackArray.length() == 0) {
                            ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                    break;
                // 401 asks the user to sign in again. Any other status, and a missing connection,
                // gives the "no feedback" toast. Every error path closes the activity.
                case 401:
                    ToastHelper.make(R.string.toastPleaseSignInAgain, DialogFeedbackActivity.this);
                    finish();
                    break;
                default:
                    ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                    finish();
                    break;
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return DialogFeedbackActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bmp, int status, int requestID) {}

    }

}
