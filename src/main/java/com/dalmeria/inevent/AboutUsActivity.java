/*
 * Shows the about screen. Touching the main page or the social page opens that web address in a
 * viewer app, and a signed-in user can send feedback through a dialog. The signed-in user is read
 * once from GlobalContents in onCreate and kept in user; when it is null, the feedback control is
 * hidden instead of wired. Feedback goes out as a POST request through DefAPI, and its result
 * callback shows a thanks toast. Leaving by back or by the toolbar's up button ends with the slide
 * transition.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class AboutUsActivity extends ToolbarActivity {
    /**
     * The signed-in person, or null when nobody is authenticated. In onCreate it decides whether
     * feedback is offered, and it supplies the token sent with that feedback.
     */
    private Person user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        getSupportActionBar().setTitle(R.string.AboutUs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();

        findViewById(R.id.mainPage).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The page opens only when the finger lifts. Every other action returns false, so
                // that event is left to the view's own handling.
                boolean returnValue = true;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    Intent abouUsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://events.example/"));
                    startActivity(abouUsIntent);
                } else {
                    returnValue = false;
                }
                return returnValue;
            }
        });

        // Works like the main page listener: it acts on ACTION_UP and opens the social page in a
        // viewer app.
        findViewById(R.id.facebook).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean returnValue = true;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    Intent abouUsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp"));
                    startActivity(abouUsIntent);
                } else {
                    returnValue = false;
                }
                return returnValue;
            }
        });

        if(user != null) {
            findViewById(R.id.sendFeedback).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean returnValue = true;
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A fresh comment layout is inflated on each lift, so the dialog starts
                        // with an empty text field every time.
                        final View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
                        final EditText edit = (EditText) view.findViewById(R.id.editComment);
                        new AlertDialog.Builder(AboutUsActivity.this)
                                .setTitle(getString(R.string.buttonSendFeedback))
                                .setView(view)
                                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Delegate delegate = new Delegate() {
                                            @Override
                                            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jObject, String requestTag) {
                                                // The thanks toast is shown on each callback;
                                                // hasInternet, response and jObject are not read
                                                // here.
                                                ToastHelper.make(R.string.toastThanksFeedback, AboutUsActivity.this);
                                            }

                                            @Override
                                            public DefAPI getAPI() {
                                                return null;
                                            }

                                            @Override
                                            public Context getContext() {
                                                return AboutUsActivity.this;
                                            }

                                            @Override
                                            public void bitmapDelegate(Bitmap bm, int id, int api) {

                                            }
                                        };

                                        // The action and token travel as query parameters and the
                                        // typed message as the POST body. The text is read only
                                        // when OK is pressed.
                                        HttpClientHelper client = new HttpClientHelper("events.example");
                                        client.addParamForGet("action", "person.sendFeedback");
                                        client.addParamForGet("tokenID", user.getTokenID());
                                        client.addParamForPost("message", edit.getText().toString());
                                        new DefAPI(delegate).newRequest(client, DefAPI.POST, delegate);
                                    }
                                })
                                .setNegativeButton(R.string.buttonCancel, null)
                                .create()
                                .show();

                    } else {
                        returnValue = false;
                    }
                    return returnValue;
                }
            });
        } else {
            // Without a signed-in user there is no token to send, so the feedback control is
            // removed from the layout.
            findViewById(R.id.sendFeedback).setVisibility(View.GONE);
        }

        // The white-label block is made visible on every open, whether or not a user is signed in.
        findViewById(R.id.whiteLabelLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The slide transition is applied after super.onBackPressed() has started finishing the
        // activity.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean returnValue = true;

        switch (menuItem.getItemId()) {
            // The toolbar's up arrow is routed through onBackPressed so it shares the slide
            // transition. Other items return false and fall through to default handling.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default:
                returnValue = false;
        }

        return returnValue;
    }
}
