/*
 * Handles a view intent whose URI carries a token and an event ID, signs that person in, and opens
 * the event. onCreate splits the URI into tokenID and eventID, shows a progress dialog and starts
 * FindPerson. When the person request succeeds, FindPerson saves the person locally, makes them
 * the authenticated user and starts FindEvent. FindEvent stores the event as the current event and
 * opens EventActivity. The one progress dialog stays up across both requests, and every failure
 * shows a toast and finishes the activity.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity used just for managing deep-link URIs.
 */
public class DeepLinkingActivity extends Activity {

    private ProgressDialog progressDialog;
    /**
     * tokenID starts as "" because the loop in onCreate builds it by appending. eventID has no
     * initializer and stays null until onCreate sets it.
     */
    private String eventID, tokenID = "";
    private GlobalContents globalContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = intent.getData();

        // Only ACTION_VIEW intents that carry data are handled. Anything else shows an error toast
        // and closes at once.
        if (action.equals(Intent.ACTION_VIEW) && uri != null) {
            // The last segment is the eventID; the segments from index 5 up to it form the tokenID
            String[] splitPath = uri.toString().split("/");

            eventID = splitPath[splitPath.length-1];

            // The loop joins elements from index 5 up to, but not including, the last one, putting
            // "/" only between them. In the example above tokenID becomes "ab/cd". With seven or
            // fewer elements tokenID stays "".
            for(int i = 5; i < splitPath.length; i++) {

                if(i == splitPath.length-1)
                    break;

                if(i != 5)
                    tokenID += "/";

                tokenID += splitPath[i];
            }

            Log.d("DEEPLINKING", "EVENT " + eventID + "\nTOKEN " + tokenID);

            globalContents = GlobalContents.getGlobalContents(this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.show();
            // The constructor sends the request itself, so no reference is kept. The reply arrives
            // through requestResults.
            new FindPerson();
        } else {
            ToastHelper.make(R.string.toastSomethingWentWrong, this);
            finish();
        }
    }

    /**
     * First step of the chain: looks up the person by tokenID.
     */
    class FindPerson extends Delegate {

        private DefAPI api;

        public FindPerson() {
            // The API is built with this delegate so the server reply is routed back to
            // requestResults.
            this.api = new DefAPI(this);
            Person.find(tokenID, api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonObject, String strContent) {
            // Returns early so that response, which this path does not read, is never touched.
            if(!hasInternet) {
                ToastHelper.make(R.string.toastNetworkError, DeepLinkingActivity.this);
                finish();
                progressDialog.dismiss();
                return;
            }

            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    try {
                        // Only the first element of "data" is used. An empty array throws
                        // JSONException and ends in the catch below.
                        Person user = new Person(jsonObject.getJSONArray("data").getJSONObject(0));
                        user.saveToBD(DeepLinkingActivity.this);
                        globalContents.setAuthenticatedUser(user);
                        // The progress dialog is deliberately left open here, because FindEvent
                        // dismisses it when the second request ends.
                        new FindEvent();
                    } catch (JSONException e) {
                        ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                        finish();
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }
                    break;
                default:
                    ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                    finish();
                    progressDialog.dismiss();
            }
        }

        @Override
        public DefAPI getAPI() {
            return this.api;
        }

        @Override
        public Context getContext() {
            return DeepLinkingActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bmp, int status, int requestID) {}

    }

    /**
     * Second step of the chain: fetches the event by tokenID and eventID.
     */
    class FindEvent extends Delegate {

        private DefAPI api;

        public FindEvent() {
            this.api = new DefAPI(this);
            Event.get(tokenID, eventID, api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonObject, String strContent) {
            // Dismissed first, because every path below ends the chain.
            progressDialog.dismiss();

            if(!hasInternet) {
                ToastHelper.make(R.string.toastNetworkError, DeepLinkingActivity.this);
                finish();
                return;
            }

            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    try {
                        Event event = new Event(jsonObject.getJSONArray("data").getJSONObject(0));
                        // The current event is set before EventActivity starts. finish() then
                        // removes this activity from the back stack.
                        globalContents.setCurrentEvent(event);
                        event.saveToBD(DeepLinkingActivity.this);
                        Intent intent = new Intent(DeepLinkingActivity.this, EventActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                        finish();
                        e.printStackTrace();
                    }
                    break;
                default:
                    ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                    finish();
            }
        }

        @Override
        public DefAPI getAPI() {
            return this.api;
        }

        @Override
        public Context getContext() {
            return DeepLinkingActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bmp, int status, int requestID) {}

    }

}
