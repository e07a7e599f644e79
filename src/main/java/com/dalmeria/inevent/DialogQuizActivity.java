/*
 * Loads one quiz from the server, shows its options in a list dialog and sends the chosen option
 * back. onCreate requires a quizID extra and an authenticated user, then starts LoadQuiz. On
 * success LoadQuiz hands the parsed Quiz to displayDialog. Tapping an option starts RespondQuiz,
 * which reports the server's answer with a toast and finishes. The activity closes after a
 * response, on cancel, or on any load failure.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a simple Android AlertDialog with the Quiz options and sends the chosen answer to server.
 * Quiz options are populated dynamically when the LoadQuiz task completes successfully.
 */
public class DialogQuizActivity extends Activity {

    /**
     * Shared by both requests: shown in onCreate, dismissed when the quiz arrives, shown again by
     * RespondQuiz and dismissed on its result.
     */
    private ProgressDialog progressDialogLoading;
    private GlobalContents globalContents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(this);

        // -1 marks a missing extra.
        int quizID = getIntent().getIntExtra("quizID", -1);

        if(quizID == -1) {
            // No quizID sent
            finish();
        } else {
            // Loads the Quiz from the server
            if(globalContents.getAuthenticatedUser() == null) {
                ToastHelper.make(R.string.toastPleaseSignIn, this);
                finish();
            } else {
                progressDialogLoading = new ProgressDialog(this);
                progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
                progressDialogLoading.show();

                new LoadQuiz(quizID);
            }
        }
    }

    /**
     * After being called by the LoadQuiz task, it displays the dialog.
     * The Quiz options are being set by this method.
     * @param quiz Quiz object with all needed data.
     */
    private void displayDialog(final Quiz quiz) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(quiz.getText());
        // select_dialog_item renders each option as a single-line tappable row.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        for(Quiz.Option option : quiz.getOptionList())
            arrayAdapter.add(option.text);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The tapped row is mapped back to an option by comparing text. If two options
                // share a text, the optionID of the first match is sent.
                String strName = arrayAdapter.getItem(which);
                for(Quiz.Option option : quiz.getOptionList()) {
                    if(option.text.equals(strName)) {
                        // Found user option
                        new RespondQuiz(quiz, option.optionID);
                        break;
                    }
                }
                // dismiss() does not fire the OnCancelListener, so the activity stays open until
                // RespondQuiz's result calls finish().
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel() fires the OnCancelListener below, which closes the activity.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        // Touches outside the dialog cannot cancel it, so it closes only through an option, Cancel
        // or the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Task that responds the quiz with the chosen option.
     */
    class RespondQuiz extends Delegate {

        private DefAPI api;
        private Quiz quiz;

        public RespondQuiz(Quiz quiz, int quizOptionID) {
            this.quiz = quiz;
            this.api = new DefAPI(this);
            // The loading dialog is reused while the answer is being sent.
            progressDialogLoading.show();
            // The authenticated user was checked to be non-null in onCreate before any task
            // started.
            quiz.respond(globalContents.getAuthenticatedUser().getTokenID(), quizOptionID, api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonObject, String strContent) {
            progressDialogLoading.dismiss();
            if(hasInternet) {
                // 200 thanks the user, 401 means an organizer cannot answer, and 406 means the
                // quiz was already answered. Any other status gets the network error toast.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        ToastHelper.make(R.string.toastThanksQuiz, DialogQuizActivity.this);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastOrganizerCannotAnswer, DialogQuizActivity.this);
                        break;
                    case 406:
                        ToastHelper.make(R.string.toastAlreadyAnsweredQuiz, DialogQuizActivity.this);
                        break;
                    default:
                        // Network error
                        ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
                        break;
                }
            } else {
                // No internet, therefore can't send the answer
                ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
            }
            // Closes after every result, whether or not the answer was accepted.
            finish();
        }

        @Override
        public DefAPI getAPI() {
            return api;
        }

        @Override
        public Context getContext() {
            return DialogQuizActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bmp, int status, int requestID) {}
    }

    /**
     * Task that loads the quiz options from server.
     */
    class LoadQuiz extends Delegate {

        public LoadQuiz(int quizID) {
            DefAPI api = new DefAPI(this);
            // The quiz ID is sent as a string.
            Quiz.get(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(quizID), api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonObject, String strContent) {
            progressDialogLoading.dismiss();

            if(hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        try {
                            // Only the first element of "data" is parsed. An empty array throws
                            // JSONException and reaches the catch below.
                            JSONObject jsonEvent = jsonObject.getJSONArray("data").getJSONObject(0);
                            Quiz quiz = new Quiz(jsonEvent);
                            displayDialog(quiz);
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Network error
                            ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
                            finish();
                        }
                        break;
                    // 401 is handled the same as any other failed status: a network error toast
                    // and finish.
                    case 401:
                        // Network error
                        ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
                        finish();
                        break;
                    default:
                        // Network error
                        ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
                        finish();
                        break;
                }
            } else {
                // No internet, therefore can't download Quiz data
                ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
                finish();
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return DialogQuizActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bmp, int status, int requestID) {}
    }

}
