/*
 * Shows the signed-in user's profile from the global store: a loaded picture or an initials
 * avatar, the contact fields, whether Facebook and LinkedIn are linked, and the interest tags as
 * coloured labels. If Facebook is unlinked, tapping its row logs in through SimpleFacebook and
 * fetches the profile. UpdateUser then sends the new Facebook ID to the server, and on a 200 it
 * starts UpdateFacebook, which sends the access token. When that also succeeds, the user is saved
 * and a fresh ProfileFragment replaces this one, so the screen is rebuilt from the updated data.
 * The progress dialog lives in a field so these asynchronous callbacks can close it, and the
 * options menu leads to the profile editing screen.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LinkLinkedInActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ProfileFragment extends Fragment {

    public static String TAG = "EventActivity$ProfileFragment";

    /**
     * Set in onCreateView. Every callback below uses it as the Context, and it carries the shared
     * mSimpleFacebook and currentFragment fields.
     */
    private ToolbarActivity mainActivity = null;
    private GlobalContents globalContents;

    /**
     * The same object held by GlobalContents; the linking callbacks change it in place before it
     * is saved.
     */
    private Person user;

    /**
     * Shown in onLogin and dismissed from the delegates' requestResults, which run later on other
     * callbacks, so it has to be a field rather than a local.
     */
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // on this fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint({"DefaultLocale", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be a ToolbarActivity, or this cast throws ClassCastException.
        mainActivity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(mainActivity);

        View rootView = inflater.inflate(R.layout.fragment_profile, container,
                false);

        ImageView userPicture = (ImageView) rootView.findViewById(R.id.userPicture);

        TextView userName = (TextView) rootView.findViewById(R.id.textName);
        TextView userEmail = (TextView) rootView.findViewById(R.id.textUserEmail);
        TextView userHeadline = (TextView) rootView.findViewById(R.id.textUserHeadline);
        TextView userPhone = (TextView) rootView.findViewById(R.id.textUserPhone);
        TextView userCity = (TextView) rootView.findViewById(R.id.textUserCity);

        TextView facebookID = (TextView) rootView
                .findViewById(R.id.facebookID);
        TextView linkedInID = (TextView) rootView.findViewById(R.id.linkedInID);

        View facebookProfile = rootView.findViewById(R.id.facebookProfile);
        View linkedinProfile = rootView.findViewById(R.id.linkedinProfile);
        RowLayout layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
        View layoutInterests = rootView.findViewById(R.id.layoutInterests);
        // The user must be non-null, and each string field read below must be non-null too,
        // because they are compared with equals() rather than checked for null.
        user = globalContents.getAuthenticatedUser();
        globalContents.getCurrentEvent();

        if (!user.getImage().equals("")) {
            globalContents.getImageLoader(user.getImage(),
                    userPicture);
        } else {

            // With no stored image, an avatar is drawn from the initials: the first letter of the
            // first and of the last space-separated word of the name. "Ana Maria Souza" gives
            // "AS". A single word "Ana" gives "AA", because first and last are the same element.
            // An empty name gives no initials.
            String[] initials = user.getName().trim().split(" +");

            int len = initials.length;

            // The ternary keeps substring() from failing on an empty first element, which happens
            // only for an empty name. Once the name is trimmed and split on runs of spaces, no
            // other element can be empty.
            String name = initials[0].length() == 0 ? "" : initials[0].substring(0, 1).toUpperCase()
                    + initials[len - 1].substring(0, 1).toUpperCase();

            // With an empty name, an empty string is drawn.
            userPicture.setImageBitmap(Picture
                    .drawTextToBitmap(mainActivity, name, true));
        }

        userName.setText(user.getName());

        // An empty email, headline or phone leaves the layout's default text in place. An empty
        // city hides its view instead.
        if (!user.getEmail().equals("")) {
            userEmail.setText(user.getEmail());
        }

        if (!user.getHeadline().equals("")) {
            userHeadline.setText(user.getHeadline());
        }

        if (!user.getTelephone().equals("")) {
            userPhone.setText(user.getTelephone());
        }

        if (!user.getCity().equals("")) {
            userCity.setText(user.getCity());
        } else {
            userCity.setVisibility(View.GONE);
        }

        // Either "0" or "" counts as unlinked. Only then does the row get a click handler; a
        // linked row shows the profileLinked text and does nothing when tapped.
        if (user.getFacebookID().equals("0") || user.getFacebookID().equals("")) {
            facebookProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Permission[] permissions = new Permission[]{
                            Permission.EMAIL};

                    // The configuration is rebuilt on every tap and set globally before
                    // getInstance, so the instance uses this app id, namespace and the EMAIL
                    // permission.
                    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                            .setAppId(getString(R.string.fb_id))
                            .setNamespace("com.dalmeria.inevent")
                            .setPermissions(permissions)
                            .build();

                    SimpleFacebook.setConfiguration(configuration);

                    // Kept on the activity because UpdateFacebook reads the session's access token
                    // from this same field later.
                    mainActivity.mSimpleFacebook = SimpleFacebook
                            .getInstance(mainActivity);

                    mainActivity.mSimpleFacebook.login(new OnLoginListener() {

                        @Override
                        public void onLogin() {

                            dialog = ProgressDialog.show(mainActivity, "",
                                    getString(R.string.progress_linking_facebook), true);

                            // Its constructor asks SimpleFacebook for the profile. When the
                            // profile arrives, the user's facebookID is set and only that field is
                            // sent through user.edit, with requestResults receiving the server's
                            // answer.
                            class UpdateUser extends Delegate {

                                private DefAPI api;

                                public UpdateUser() {

                                    OnProfileListener onProfileListener = new OnProfileListener() {
                                        @Override
                                        public void onComplete(Profile profile) {
                                            // The DefAPI is created only once the profile has
                                            // arrived. getAPI still returns null and never returns
                                            // this field.
                                            api = new DefAPI(UpdateUser.this);
                                            user.setFacebookID(profile.getId());

                                            // Names the one user field that edit() sends.
                                            String[] fields = new String[]{
                                                    new String("facebookID")};

                                            try {
                                                user.edit(fields, api);
                                            } catch (NoSuchFieldException e) {
                                                e.printStackTrace();
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };

                                    mainActivity.mSimpleFacebook
                                            .getProfile(onProfileListener);
                                }

                                @Override
                                public void requestResults(boolean inNet,
                                                           HttpResponse resp, JSONObject json, String error) {

                                    // Closed before the status is examined, so it closes on
                                    // success, on any error code and when there is no network.
                                    dialog.dismiss();

                                    if (inNet) {
                                        switch (resp.getStatusLine()
                                                .getStatusCode()) {
                                            // A 200 chains to UpdateFacebook to send the access
                                            // token. A 406 means the server reports that this
                                            // Facebook account is already linked.
                                            case 200:
                                                new UpdateFacebook();
                                                break;
                                            case 406:
                                                ToastHelper
                                                        .make(
                                                                R.string.toastFacebookAlreadyLinked, mainActivity);
                                                break;
                                            default:
                                                ToastHelper.make(
                                                        R.string.toastNetworkError,
                                                        mainActivity);
                                                break;
                                        }
                                    } else {
                                        ToastHelper.make(
                                                R.string.toastNetworkError,
                                                mainActivity);
                                    }
                                }

                                @Override
                                public DefAPI getAPI() {
                                    return null;
                                }

                                @Override
                                public Context getContext() {
                                    return mainActivity;
                                }

                                @Override
                                public void bitmapDelegate(Bitmap bm, int indexer, int id) {}
                            }
                            // Creating the object is what starts the flow; the profile listener it
                            // registers holds the reference to it.
                            new UpdateUser();

                        }

                        @Override
                        public void onFail(String reason) {
                            // Login failure, exceptions and refused permissions each end with a
                            // toast, while onThinking does nothing.
                            ToastHelper.make(
                                    R.string.toastNetworkError,
                                    mainActivity);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            ToastHelper.make(
                                    R.string.toastNetworkError,
                                    mainActivity);
                        }

                        @Override
                        public void onThinking() {
                        }

                        @Override
                        public void onNotAcceptingPermissions(Permission.Type type) {
                            ToastHelper.make(
                                    R.string.toastAcceptPermissions,
                                    mainActivity);
                        }
                    });
                }
            });
        }
        else {
            facebookID.setText(R.string.profileLinked);
        }

        // The same "0" or "" test as for Facebook. Linking is left to LinkLinkedInActivity.
        if (user.getLinkedInID().equals("0") || user.getLinkedInID().equals("")) {
            linkedinProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mainActivity,
                            LinkLinkedInActivity.class);
                    // Started from the host activity, so the result with request code 5 goes to
                    // the activity's result handler and not to this fragment.
                    mainActivity.startActivityForResult(i, 5);
                    mainActivity.overridePendingTransition(R.anim.fade_in,
                            R.anim.none);
                }
            });
        } else {
            linkedInID.setText(R.string.profileLinked);
        }

        // A user with no tags has the whole interests section hidden.
        if ((user.getTags().size()) == 0) {
            layoutInterests.setVisibility(View.GONE);
        } else {
            for (Tag tag : user.getTags()) {

                NewTextView textView = new NewTextView(getActivity(),
                        2, 10);

                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Together these keep each tag on one line and cut long names with an ellipsis at
                // the end.
                textView.setHorizontallyScrolling(true);
                textView.setPadding(8, 4, 8, 4);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                textView.setMaxLines(1);
                textView.setTextColor(Color.parseColor("#ffffff"));
                textView.setLayoutParams(lp);
                textView.setText(tag.getName().toUpperCase());
                textView.setBackgroundResource(R.drawable.tag_text);
                // The background comes from tag_text and must be a GradientDrawable, or this cast
                // fails.
                GradientDrawable border = (GradientDrawable) textView
                        .getBackground();
                // Zero stroke width with the tag colour as fill gives a solid label.
                // tag.getColor() must be a string Color.parseColor accepts, such as "#3366cc", or
                // it throws IllegalArgumentException.
                border.setStroke(0, Color.parseColor(tag.getColor()));
                border.setColor(Color.parseColor(tag.getColor()));
                layoutTags.addView(textView);
            }
        }

        mainActivity.getSupportActionBar().setTitle(R.string.Profile);

        return rootView;
    }

    /**
     * The second step of Facebook linking: it sends the SimpleFacebook session's access token
     * through user.updateFacebook, and on success it stores the user and rebuilds the screen.
     */
    class UpdateFacebook extends Delegate {

        private DefAPI api;

        public UpdateFacebook() {
            api = new DefAPI(this);

            user.updateFacebook(mainActivity.mSimpleFacebook
                    .getSession().getAccessToken(), api);
        }

        @Override
        public void requestResults(boolean inNet, HttpResponse resp,
                                   JSONObject json, String error) {

            // Closes the dialog opened in onLogin whatever the outcome.
            dialog.dismiss();

            if (inNet) {
                switch (resp.getStatusLine().getStatusCode()) {
                    case 200:
                        // Any ID other than "0" points the image at the Graph picture endpoint at
                        // 300x300, before the user is stored.
                        if (!user.getFacebookID().equals("0")) {
                            user.setImage("http://graph.facebook.com/"
                                    + user.getFacebookID()
                                    + "/picture?width=300&height=300");
                        }
                        // After the branch above, the image is a graph.facebook.com URL whenever
                        // the ID is not "0". This rewrite therefore only affects an image kept
                        // while the ID is "0".
                        if (user.getImage().contains("https://fbcdn")) {
                            user.setImage(user.getImage().replace("/c13.0.50.50", "/c30.0.120.120"));
                            user.setImage(user.getImage().replace("_t.jpg", "_a.jpg"));
                        }
                        // Saved to the database first and then set as the global user, so the new
                        // fragment created below reads the linked state.
                        user.saveToBD(mainActivity);
                        GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);

                        // Removing and then adding in two commits gives a new ProfileFragment
                        // whose onCreateView shows the updated user, for example the profileLinked
                        // text and the new picture.
                        mainActivity.getSupportFragmentManager()
                                .beginTransaction()
                                .remove(mainActivity.currentFragment)
                                .commit();

                        mainActivity.currentFragment = new ProfileFragment();

                        mainActivity.getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.container,
                                        mainActivity.currentFragment)
                                .commit();
                        ToastHelper.make(
                                R.string.toastAccountLinked,
                                mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError,
                                mainActivity);
                        break;
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, mainActivity);
            }

        }

        @Override
        public DefAPI getAPI() {
            return api;
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int indexer, int id) {}

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the settings menu, which carries action_edit, to the toolbar.
        inflater.inflate(R.menu.settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Becomes true when the edit action is handled here; otherwise it takes the superclass
        // result.
        boolean dontForgetTheSuper = false;

        switch (item.getItemId()) {

            case R.id.action_edit:
                // An EventActivity opens the edit screen through its own loadFragment. Any other
                // host replaces the container directly and records the new fragment as
                // currentFragment.
                if (mainActivity instanceof EventActivity) {
                    ((EventActivity) mainActivity).loadFragment(EventActivityDrawerFragment.FRAGMENT_PROFILE_EDIT, false);
                } else {
                    mainActivity.currentFragment = new ProfileEditFragment();
                    mainActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, mainActivity.currentFragment).commit();
                }
                dontForgetTheSuper = true;
                break;
            default:
                dontForgetTheSuper = super.onOptionsItemSelected(item);
                break;
        }

        return dontForgetTheSuper;
    }
}
