/*
 * Builds the sign-in screen inside SignInActivity and offers four routes to an authenticated user:
 * email sign-in, email sign-up, Facebook and LinkedIn. The company tool decides which layout is
 * inflated and which social buttons stay visible. The sign-in and sign-up buttons each open a
 * dialog whose positive button validates the input, hides the dialog and hands the form to a local
 * Delegate subclass that calls the Person API. On status 200 that delegate's requestResults stores
 * the returned person, binds the device and finishes the activity with result 106; on failure it
 * reshows the same dialog with a toast. The shared dialogSign field and the prefilled name and
 * email carry state between dialog openings.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.listeners.OnLoginListener;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SignInFragment extends Fragment {

    /**
     * Inflated layout returned by onCreateView; which of the two layouts it holds depends on the
     * company's social login flags.
     */
    private View rootView = null;
    /**
     * Host activity, cast once in onCreateView; the listeners and delegates use it as context, to
     * show progress, to finish with result 106, and to hold the Facebook session.
     */
    private SignInActivity mainActivity = null;
    /**
     * Progress dialog for the Facebook flow only; the email delegates keep their own.
     */
    private ProgressDialog dialog = null;
    private CompanyTool companyTool;
    /**
     * Social buttons, looked up only when the social layout is inflated and left null otherwise,
     * so every use is guarded by noSN.
     */
    private View loginFacebook, loginLinkedIn;
    /**
     * Saved from onCreateView so the click listeners can inflate the dialog layouts later, after
     * this method has returned.
     */
    private LayoutInflater inflater = null;
    private ViewGroup container = null;
    /**
     * Values typed before Cancel was pressed, put back into the next dialog; preFilledEmail is
     * shared, so an email typed in a cancelled sign-in also appears in a later sign-up.
     */
    private String preFilledName = null, preFilledEmail = null;
    /**
     * Most recently created sign-in or sign-up dialog; its button listeners and the delegates
     * reach it through this field and show it again when a request fails.
     */
    private AlertDialog dialogSign = null;

    /**
     * Wires every listener once per view creation; the dialogs themselves are built only when a
     * button is clicked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        this.container = container;

        mainActivity = (SignInActivity)getActivity();

        // The company tool is read once here; its two login flags choose the layout and which
        // social buttons are wired below.
        companyTool = GlobalContents.getCompanyTool(getActivity());

        // noSN is true only when neither social login is enabled; the no-social layout has no
        // social buttons, so loginFacebook and loginLinkedIn stay null in that case.
        final boolean noSN;
        if (!companyTool.isFacebookLogin() && !companyTool.isLinkedInLogin()) {
            noSN = true;
            rootView = inflater.inflate(R.layout.fragment_signin_no_sn, container, false);
        } else {
            noSN = false;
            rootView = inflater.inflate(R.layout.fragment_signin_sn, container, false);
            loginFacebook = rootView.findViewById(R.id.buttonFacebook);
            loginLinkedIn = rootView.findViewById(R.id.buttonLinkedIn);
        }

        Button signIn = (Button)rootView.findViewById(R.id.buttonSignIn);
        Button signUp = (Button)rootView.findViewById(R.id.buttonSignUp);

        // With the social layout, a button is hidden when its network is disabled, e.g. Facebook
        // on and LinkedIn off hides only the LinkedIn button.
        if (!noSN) {
            if (!companyTool.isFacebookLogin())
                loginFacebook.setVisibility(View.GONE);
            if (!companyTool.isLinkedInLogin())
                loginLinkedIn.setVisibility(View.GONE);
        }

        // Each click builds a fresh sign-in dialog; the fields below are reassigned every time, so
        // the nested listeners read the current dialog's inputs.
        signIn.setOnClickListener(new View.OnClickListener() {

            private EditText editEmail, editPassword;
            private TextView textForgotPassword;

            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                View alertDialogView = inflater.inflate(R.layout.dialog_signin, container, false);
                editEmail = (EditText)alertDialogView.findViewById(R.id.editEmail);
                editPassword = (EditText)alertDialogView.findViewById(R.id.editPassword);
                textForgotPassword = (TextView)alertDialogView.findViewById(R.id.textForgotPassword);

                // Opens the password reset page in a browser when the finger lifts; only ACTION_UP
                // returns true and consumes the event, other actions return false.
                textForgotPassword.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean ret = false;

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/forgot.php"));
                            mainActivity.startActivity(browserIntent);
                            ret = true;
                        }

                        return ret;
                    }

                });

                // Both buttons are created with null listeners and given real ones in onShow,
                // because AlertDialog's own button handling closes the dialog on any click, which
                // would hide it even when validation fails.
                dialogSign = dialogBuilder.setView(alertDialogView).
                        setTitle(R.string.SignIn).
                        setPositiveButton(getString(R.string.buttonSignIn), null).
                        setNegativeButton(getString(R.string.buttonCancel), null).
                        create();
                // Outside touches do not close the dialog, so Cancel is the path that keeps the
                // typed email.
                dialogSign.setCanceledOnTouchOutside(false);
                if (preFilledEmail != null)
                    editEmail.setText(preFilledEmail);
                // The dialog's buttons can be fetched only once it has been shown, so their
                // listeners are attached here.
                dialogSign.setOnShowListener(new DialogInterface.OnShowListener() {

                    public void onShow(DialogInterface dialog) {

                        Button b = dialogSign.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button c = dialogSign.getButton(AlertDialog.BUTTON_NEGATIVE);

                        c.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Keeps the typed email so the next sign-in or sign-up dialog
                                // starts with it.
                                preFilledEmail = editEmail.getText().toString();
                                dialogSign.dismiss();
                            }
                        });

                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                boolean err = false;

                                // Both checks run before deciding, so both errors can show at
                                // once; an email under 5 characters or a password under 3 keeps
                                // the dialog open and sends nothing.
                                if (editEmail.getText().toString().length() < 5) {
                                    editEmail.setError(getString(R.string.errEmailInvalid));
                                    err = true;
                                }

                                if (editPassword.getText().toString().length() < 3) {
                                    editPassword.setError(getString(R.string.errTextTooShort));
                                    err = true;
                                }

                                if (!err) {

                                    // Local delegate: constructing it starts the request, and the
                                    // same instance, passed to DefAPI, receives the reply in
                                    // requestResults.
                                    class SignIn extends Delegate {

                                        private ProgressDialog dialog;

                                        public SignIn() {

                                            // The dialog is only dismissed, so a failure below can
                                            // show it again with the typed values still in its
                                            // fields.
                                            dialogSign.dismiss();

                                            String email, password;

                                            email = editEmail.getText().toString();
                                            password = editPassword.getText().toString();

                                            // Indeterminate progress that stays up until
                                            // requestResults dismisses it.
                                            dialog = ProgressDialog.show(mainActivity, "", getString(R.string.signInProgress), true);
                                            Person.signIn(email, password, new DefAPI(this));
                                        }

                                        @Override
                                        public Context getContext() {
                                            return null;
                                        }

                                        @Override
                                        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {

                                            // The progress dialog is closed first on every path,
                                            // including when there is no connection.
                                            dialog.dismiss();

                                            if (hasInternet) {

                                                // 200 signs in; 409 shows the empty-fields toast;
                                                // 401 also reveals the forgot-password link; any
                                                // other code counts as a network error. Every
                                                // failure shows the sign-in dialog again.
                                                switch (response.getStatusLine().getStatusCode()) {

                                                    case 200:
                                                        ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
                                                        try {
                                                            // The person is read from the first element of the
                                                            // data array; a missing key or an empty array throws
                                                            // JSONException, which only shows a toast and leaves
                                                            // the dialog hidden.
                                                            Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));

                                                            GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
                                                            Event event = globalContents.getCurrentEvent();
                                                            // The person is refreshed against the current event
                                                            // only when one is selected.
                                                            if (event != null) {
                                                                authenticatedPerson.refresh(event, mainActivity);
                                                            }

                                                            // Registers this device for the person; BindDevice
                                                            // ignores the reply, so sign-in continues without
                                                            // waiting for it.
                                                            new BindDevice(authenticatedPerson, mainActivity);

                                                            // The user is stored before the activity finishes,
                                                            // so whatever reads the stored user after result 106
                                                            // finds it.
                                                            ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);

                                                            // Result code 106 tells the activity that started
                                                            // SignInActivity that sign-in succeeded.
                                                            mainActivity.setResult(106);
                                                            mainActivity.finish();
                                                        } catch (JSONException e) {
                                                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                                            e.printStackTrace();
                                                        }
                                                        break;

                                                    case 409:
                                                        dialogSign.show();
                                                        ToastHelper.make(R.string.toastEmptyFields, mainActivity);
                                                        break;

                                                    case 401:
                                                        dialogSign.show();
                                                        // The forgot-password link becomes visible only
                                                        // after a 401.
                                                        textForgotPassword.setVisibility(View.VISIBLE);
                                                        ToastHelper.make(R.string.toastEmailPasswordIncorrect, mainActivity);
                                                        break;

                                                    default:
                                                        dialogSign.show();
                                                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                                        break;

                                                }

                                            } else {
                                                // No connection is handled like the default case:
                                                // the dialog returns with a network toast.
                                                dialogSign.show();
                                                ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                            }
                                        }

                                        @Override
                                        public void bitmapDelegate(Bitmap bm, int position, int id) {
                                        }

                                        @Override
                                        public DefAPI getAPI() {
                                            return null;
                                        }
                                    }

                                    new SignIn();

                                }
                            }
                        });
                    }
                });
                dialogSign.show();
            }
        });

        // Sign-up follows the same pattern as sign-in with an extra name field; the name is not
        // validated, only the email and password lengths.
        signUp.setOnClickListener(new View.OnClickListener() {

            private EditText editName, editEmail, editPassword;

            @Override
            public void onClick(View view) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                View alertDialogView = inflater.inflate(R.layout.dialog_signup, container, false);

                editName = (EditText)alertDialogView.findViewById(R.id.editName);
                editEmail = (EditText)alertDialogView.findViewById(R.id.editEmail);
                editPassword = (EditText)alertDialogView.findViewById(R.id.editPassword);

                dialogBuilder.setView(alertDialogView);

                dialogSign = dialogBuilder.setView(alertDialogView).
                        setTitle(R.string.SignUp).
                        setPositiveButton(getString(R.string.buttonSignUp), null).
                        setNegativeButton(getString(R.string.buttonCancel), null).
                        create();
                dialogSign.setCanceledOnTouchOutside(false);
                // Restores the name and email from a cancelled sign-up, and also the email from a
                // cancelled sign-in.
                if (preFilledName != null)
                    editName.setText(preFilledName);
                if (preFilledEmail != null)
                    editEmail.setText(preFilledEmail);
                dialogSign.setOnShowListener(new DialogInterface.OnShowListener() {

                    public void onShow(DialogInterface dialog) {

                        Button b = dialogSign.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button c = dialogSign.getButton(AlertDialog.BUTTON_NEGATIVE);

                        c.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Cancel saves both name and email for the next opening.
                                preFilledName = editName.getText().toString();
                                preFilledEmail = editEmail.getText().toString();
                                dialogSign.dismiss();
                            }
                        });

                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                boolean err = false;

                                if (editEmail.getText().toString().length() < 5) {
                                    editEmail.setError(getString(R.string.errEmailInvalid));
                                    err = true;
                                }

                                if (editPassword.getText().toString().length() < 3) {
                                    editPassword.setError(getString(R.string.errTextTooShort));
                                    err = true;
                                }

                                if (!err) {

                                    // Same shape as SignIn, but it calls Person.create with the
                                    // name as well.
                                    class SignUp extends Delegate {

                                        private ProgressDialog dialog;

                                        public SignUp() {

                                            // Hidden rather than destroyed, so a failed request
                                            // can show it again with the name, email and password
                                            // still filled in.
                                            dialogSign.dismiss();

                                            String name, email, password;

                                            name = editName.getText().toString();
                                            email = editEmail.getText().toString();
                                            password = editPassword.getText().toString();

                                            dialog = ProgressDialog.show(mainActivity, "", getString(R.string.signUpProgress), true);
                                            Person.create(name, email, password, new DefAPI(this));
                                        }

                                        @Override
                                        public Context getContext() {
                                            return null;
                                        }

                                        @Override
                                        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {

                                            dialog.dismiss();

                                            if (hasInternet) {

                                                // Unlike sign-in, 406 reports that the email is
                                                // already registered, and there is no 401 case; 409
                                                // and any other code behave as in sign-in.
                                                switch (response.getStatusLine().getStatusCode()) {

                                                    case 200:
                                                        ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
                                                        try {
                                                            // Same parsing as sign-in: the new account is taken
                                                            // from the first element of the data array.
                                                            Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));

                                                            GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
                                                            Event event = globalContents.getCurrentEvent();
                                                            if (event != null) {
                                                                authenticatedPerson.refresh(event, mainActivity);
                                                            }

                                                            // The newly created account is bound to this device
                                                            // and stored exactly as a signed-in user would be.
                                                            new BindDevice(authenticatedPerson, mainActivity);

                                                            ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);

                                                            mainActivity.setResult(106);
                                                            mainActivity.finish();
                                                        } catch (JSONException e) {
                                                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                                            e.printStackTrace();
                                                        }
                                                        break;

                                                    case 409:
                                                        dialogSign.show();
                                                        ToastHelper.make(R.string.toastEmptyFields, mainActivity);
                                                        break;

                                                    case 406:
                                                        dialogSign.show();
                                                        ToastHelper.make(R.string.toastEmailAlreadyExists, mainActivity);
                                                        break;

                                                    default:
                                                        dialogSign.show();
                                                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                                        break;

                                                }

                                            } else {
                                                dialogSign.show();
                                                ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                            }
                                        }

                                        @Override
                                        public void bitmapDelegate(Bitmap bm, int position, int id) {
                                        }

                                        @Override
                                        public DefAPI getAPI() {
                                            return null;
                                        }
                                    }

                                    new SignUp();
                                }
                            }
                        });
                    }
                });
                dialogSign.show();
            }
        });

        // Wired only when the social layout exists and Facebook is enabled, since loginFacebook is
        // null otherwise.
        if (companyTool.isFacebookLogin() && !noSN) {
            loginFacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only the email permission is requested.
                    Permission[] permissions = new Permission[]{
                            Permission.EMAIL
                    };

                    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                            .setAppId(getString(R.string.fb_id))
                            .setNamespace("com.dalmeria.inevent")
                            .setPermissions(permissions)
                            .build();

                    // The configuration is set globally before getInstance, and the instance is
                    // kept on the activity so the delegate below can read the session's access
                    // token from it.
                    SimpleFacebook.setConfiguration(configuration);

                    mainActivity.mSimpleFacebook = SimpleFacebook.getInstance(mainActivity);

                    mainActivity.mSimpleFacebook.login(new OnLoginListener() {

                        // retry allows one new login after a 400; onLoginListener holds this
                        // listener so the nested delegate can pass it back to login.
                        private boolean retry = true;
                        private OnLoginListener onLoginListener = this;

                        // Login failures and exceptions only show a toast; no progress dialog is
                        // open yet at this point.
                        @Override
                        public void onFail(String reason) {
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                        @Override
                        public void onThinking() {
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                        @Override
                        public void onLogin() {

                            // Uses the fragment's dialog field, which the delegate dismisses in
                            // requestResults.
                            dialog = ProgressDialog.show(mainActivity, "", getString(R.string.signInProgress), true);

                            class SignInWithFacebook extends Delegate {

                                private DefAPI api;

                                /**
                                 * Sends the Facebook access token to the server; the api is kept
                                 * so getAPI can return it.
                                 */
                                public SignInWithFacebook() {
                                    api = new DefAPI(this);
                                    Person.signInWithFacebook(mainActivity.mSimpleFacebook.getSession().getAccessToken(), api);
                                }

                                @Override
                                public Context getContext() {
                                    return mainActivity;
                                }

                                @Override
                                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {

                                    dialog.dismiss();

                                    if (hasInternet) {
                                        switch (response.getStatusLine().getStatusCode()) {
                                            case 200:
                                                ContentHelper ch = ContentHelper.getContentHelper(mainActivity);
                                                try {
                                                    Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));

                                                    GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
                                                    Event event = globalContents.getCurrentEvent();
                                                    if (event != null) {
                                                        authenticatedPerson.refresh(event, mainActivity);
                                                    }

                                                    new BindDevice(authenticatedPerson, mainActivity);

                                                    ch.insertAuthenticatedUser(authenticatedPerson, mainActivity);

                                                    // Unlike the email routes, the Facebook route also
                                                    // sets fromLogin on the global contents.
                                                    GlobalContents.getGlobalContents(mainActivity).fromLogin = true;

                                                    mainActivity.setResult(106);
                                                    mainActivity.finish();
                                                } catch (JSONException e) {
                                                    ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case 400:
                                                // Stale token: clear it and log in again once
                                                if (retry) {
                                                    retry = false;
                                                    mainActivity.mSimpleFacebook.getSession().closeAndClearTokenInformation();
                                                    // The retried login reuses this listener, so its
                                                    // onLogin builds a new delegate and shows a new
                                                    // progress dialog.
                                                    mainActivity.mSimpleFacebook.login(onLoginListener);
                                                    break;
                                                }
                                            // A second 400 arrives here by fall-through: retry is
                                            // already false, so the break inside the if is skipped
                                            // and the network toast is shown.
                                            default:
                                                ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                                break;
                                        }
                                    } else {
                                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                    }

                                }

                                @Override
                                public void bitmapDelegate(Bitmap bm, int position, int id) {
                                }

                                @Override
                                public DefAPI getAPI() {
                                    return api;
                                }
                            }

                            new SignInWithFacebook();
                        }

                        @Override
                        public void onNotAcceptingPermissions(Permission.Type type) {
                            ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);
                        }
                    });
                }
            });
        }
        // LinkedIn sign-in runs in its own activity; request code 7 identifies its result to the
        // host activity.
        if (companyTool.isLinkedInLogin() && !noSN) {
            loginLinkedIn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mainActivity, SignInWithLinkedInActivity.class);
                    mainActivity.startActivityForResult(intent, 7);
                    // Fades the LinkedIn screen in without animating the current one out.
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                }
            });
        }

        return rootView;
    }

    /**
     * Static, so it keeps no reference to the fragment; constructing it sends the bind request at
     * once, and the reply is ignored.
     */
    public static class BindDevice extends Delegate {

        private Context context;
        /**
         * Created during field initialisation, before the constructor body runs, so the api is
         * ready when bindThisDevice is called.
         */
        private DefAPI api = new DefAPI(this);

        public BindDevice(Person person, Context context) {
            this.context = context;
            person.bindThisDevice(context, api);
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {

        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        @Override
        public DefAPI getAPI() {
            return api;
        }
    }

}
