/*
 * Hosts an event's pages in a single container and switches between them from a navigation drawer
 * and from back presses. When no event is selected, onCreate opens the event list instead.
 * Otherwise it loads stored badges, sets up the drawer, shows the first page, starts a five-minute
 * advertisement loop and sets an alarm for the event's end. loadFragment is the one path for page
 * changes: it keeps a history stack for onBackPressed, reuses fragments found by tag, and shows a
 * sign-in page in place of gated pages. Badge and event refreshes come back through network
 * delegates that update fields, the local database and the drawer, while lifecycle callbacks
 * toggle displayAd to gate ad loads.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.fragment.EventEditInformationFragment;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.fragment.FlowFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NewsFragment;
import com.dalmeria.inevent.fragment.ProfileEditFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.fragment.SignInRequiredFragment;
import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.helper.EventActivityHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.SQLException;
import java.util.Date;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main activity of an event.
 *
 * If there's an authenticated user in globalContents, it includes a way for the
 * user to sign out.
 *
 * It shows a navigation drawer where the user can navigate between the different
 * features of the app.
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public class EventActivity extends ToolbarActivity
        implements EventActivityDrawerFragment.NavigationDrawerCallbacks {

    // DEBUG TAG
    public static final String TAG = "EventActivity";

    // the global contents object
    private GlobalContents globalContents;

    // the current event
    public Event currentEvent = null;

    // which fragment is focused
    private int currentFragmentID = 0;

    // a sparse array to hold references to the fragments
    private SparseArray<Fragment> fragments;

    // the content helper
    private ContentHelper contentHelper;

    // the navigation drawer fragment
    public EventActivityDrawerFragment mEventActivityDrawerFragment;

    // IDs of pages shown before the current one, newest on top; loadFragment pushes the page being
    // left and onBackPressed pops, so entries can repeat and can equal the current page.
    private Stack<Integer> fragmentHistory = new Stack<>();

    // whether the next fragment is being loaded from the back navigation
    private boolean loadFragmentFromBack = false;

    // The tracker object
    public Tracking tracking;

    // The current badges on the parent page
    public Badge badgeEvent, badgeFlow, badgeSchedule, badgeNetworking;

    // Gates each advertisement load in the repeating runnable; it is set true in onCreate, onStart
    // and onResume and false in onPause, onStop and onDestroy, so ads load only while the activity
    // is in the foreground.
    private boolean displayAd = false;

    // Runs the advertisement loop on the thread that created the activity; onDestroy removes all
    // its pending callbacks to end the loop.
    private Handler handler = new Handler();


    // Goes back to the newest history page that differs from the current one, or finishes when
    // none is left. For example, with history [0, 3, 3] while page 3 is shown, both 3 entries are
    // dropped and 0 is popped and loaded; with history [3] the stack empties and the activity
    // closes.
    @Override
    public void onBackPressed() {
        // -1 means no target chosen yet; it is still -1 at the first check, so the history alone
        // decides the target.
        int fragmentPage = -1;

        // drop history entries that point to the current page
        while (fragmentHistory.size() > 0 && fragmentHistory.peek() == currentFragmentID)
            fragmentHistory.pop();

        // if still no fragment, get the last one in history
        if (fragmentPage == -1 && fragmentHistory.size() > 0)
            fragmentPage = fragmentHistory.pop();

        // if still no more fragments, close the activity
        else if (fragmentPage == -1)
            fragmentPage = currentFragmentID;

        // and move to the specified fragment, or close activity if same
        if (currentFragmentID != fragmentPage) {
            // Keeps the drawer's highlighted tab in step with the page reached by going back.
            mEventActivityDrawerFragment.currentTab = fragmentPage;
            // Tells loadFragment not to push the page being left; otherwise every back press would
            // add that page to history and two pages could bounce back and forth.
            loadFragmentFromBack = true;
            loadFragment(fragmentPage, false);
        }
        else finish();
    }



    @Override
    protected void onResume() {
        // Each time the activity comes to the front, it rebinds the global contents to this
        // instance, re-enables ads and asks the server for fresh badge counts.
        super.onResume();

        // Bind Global contents so we can access it from other activities
        globalContents = GlobalContents.getGlobalContents(this);
        globalContents.setEaActivity(this);

        displayAd = true;

        // Refresh the badges on the activity
        refreshBadges(globalContents.getAuthenticatedUser());

    }


    /**
     * Creates the event page. Loads up all necessary resources and creates the
     * Navigation Drawer.
     *
     * @param savedInstanceState   the Bundle containing data from a previous onSave
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the first run of the ad loop below load an ad straight away.
        displayAd = true;

        // sets the view
        setContentView(R.layout.activity_with_fragment_and_drawer);

        tracking = Tracking.getInstance(this);

        // Bind Global contents so we can access it from other activities
        globalContents = GlobalContents.getGlobalContents(this);

        // get information from the selected event
        currentEvent = globalContents.getCurrentEvent();

        // No page here can be built without a selected event, so the user is sent to the event
        // list and this activity ends.
        if (currentEvent == null) {
            Intent intent = new Intent(this, ProfileEventActivity.class);
            startActivity(intent);

            this.finish();
        } else {

            // These views are handed to UnavailableContent for the empty and no-network states;
            // loadFragment dismisses that handler on every page change.
            layoutEmpty    = findViewById(R.id.layoutEmpty);
            textEmptyText  = (TextView) findViewById(R.id.textEmptyText);
            layoutNoNetwork = findViewById(R.id.layoutNoNetwork);

            unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

            globalContents.setEaActivity(this);
            contentHelper = ContentHelper.getContentHelper(this);

            Person user = globalContents.getAuthenticatedUser();

            // if the user is not signed in and the event has automatic enrollment,
            // ask the user to sign in
            if (user == null &&
                    currentEvent.isAutomaticEnrollment()) {
                // Request code 6 is handled in onActivityResult, where a result of 106 reloads the
                // event and may enroll the user.
                Intent intent = new Intent(this, SignInActivity.class);
                startActivityForResult(intent, 6);

                GlobalContents.slideTransitionBegin(this);
            }


            // Get badges
            DatabaseHelper dh = ContentHelper.getDbHelper(this);
            // Each target starts with a zero-count placeholder so the drawer always has a badge
            // object. Stored rows replace placeholders by matching target, and rows with any other
            // target are ignored.
            badgeEvent = new Badge(0, 0, 0, "event", 0);
            badgeFlow = new Badge(0, 0, 0, "flow", 0);
            badgeSchedule = new Badge(0, 0, 0, "schedule", 0);
            badgeNetworking = new Badge(0, 0, 0, "networking", 0);
            try {
                for (Badge badge : dh.getBadgeDao().queryForAll()) {
                    switch (badge.getTarget()) {
                        case "event":
                            badgeEvent = badge;
                            break;
                        case "flow":
                            badgeFlow = badge;
                            break;
                        case "schedule":
                            badgeSchedule = badge;
                            break;
                        case "networking":
                            badgeNetworking = badge;
                            break;
                    }
                }
            } catch (SQLException e) {
                // A database failure leaves the zero placeholders in place.
                e.printStackTrace();
            }

            // Server counts then replace the stored ones, but only when a user is signed in.
            refreshBadges(user);


            // Creates the navigation drawer
            mEventActivityDrawerFragment = (EventActivityDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Binds the drawer fragment from the layout to the drawer layout; badge and event
            // refreshes later call back into this fragment to redraw it.
            mEventActivityDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    mDrawerLayout);


            // the page requested by the intent
            int pageToShow = getIntent().getIntExtra("showPage", 0);


            // on recreation the page shown before comes back with the restored fragments
            if (savedInstanceState != null) {
                // On recreation, restores the shown page ID and the fragment the FragmentManager
                // put back in the container, so the next loadFragment can detach it.
                currentFragmentID = savedInstanceState.getInt("WHICH_FRAGMENT", 0);
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            }

            // show page based on intent when it's the first time only
            if (savedInstanceState == null || pageToShow != 0) {
                // shows the initial page
                loadFragment(pageToShow, false);
            }

            // set main activity alive
            GlobalContents.setMainActivityAlive();

            // load an advertisement now and every five minutes while the activity is visible
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (displayAd) {
                        globalContents.loadAdvertisement(EventActivity.this);
                    }

                    // Reposts itself every 300000 ms (5 minutes) whether or not an ad was loaded,
                    // so the loop keeps running through pause and stop and only onDestroy ends it.
                    handler.postDelayed(this, 300000);
                }
            });


            // The end date is a string treated as seconds; multiplying by 1000 gives milliseconds,
            // both for comparing with the clock and for the alarm time. For example, a value of
            // 1,000 becomes 1,000,000 ms.
            long dateEnd = Long.parseLong(currentEvent.getDateEnd());
            // Only events that have not ended yet get an alarm.
            if (1000 * dateEnd > (new Date()).getTime()) {
                Intent alarmIntent = new Intent(this, InEventAlarmReceiver.class);
                // The receiver reads the event ID from the "eventID" extra.
                alarmIntent.putExtra("eventID", currentEvent.getEventID());

                // With the fixed request code EVENT_FEEDBACK and FLAG_CANCEL_CURRENT, any earlier
                // pending broadcast with an equal intent is cancelled. Only the latest eventID extra
                // is delivered.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        this,
                        InEventAlarmIntent.EVENT_FEEDBACK,
                        alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT
                );

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                // Clears any alarm already registered for this PendingIntent before the new one is
                // set.
                alarmManager.cancel(pendingIntent);

                // Fires at the event's end time and wakes the device if it is asleep.
                alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        1000 * dateEnd,
                        pendingIntent
                );
            }
        }
    }

    // Loads the badges
    public void refreshBadges(Person user) {
        // Does nothing for a signed-out user, leaving the current badge fields as they are.
        if (user != null) {
            Badge.findBadges(
                    user, currentEvent,
                    new DefAPI(new Delegate() {
                        @Override
                        public void requestResults(boolean connInternet, HttpResponse result, JSONObject json, String header) {
                            // result is read only when connInternet is true, because && stops
                            // early on a failed request; any status other than 200 leaves the
                            // badges unchanged.
                            if (connInternet && result.getStatusLine().getStatusCode() == 200) {
                                try {
                                    JSONArray badges = json.getJSONArray("data");
                                    for (int i = 0; i < badges.length(); i += 1) {
                                        JSONObject badgeJSON = badges.getJSONObject(i);

                                        // A missing key falls back to 0 or an empty target; such a
                                        // badge is still saved but matches no case below.
                                        Badge badge = new Badge(
                                                badgeJSON.optInt("memberBadgeID", 0),
                                                badgeJSON.optInt("memberID", 0),
                                                badgeJSON.optInt("eventID", 0),
                                                badgeJSON.optString("target", ""),
                                                badgeJSON.optInt("count", 0)
                                        );

                                        // Saves each badge so the next onCreate can show it from
                                        // the database without the network.
                                        badge.saveToBD(EventActivity.this);

                                        // Update badges
                                        switch (badge.getTarget()) {
                                            case "event":
                                                badgeEvent = badge;
                                                break;
                                            case "flow":
                                                badgeFlow = badge;
                                                break;
                                            case "schedule":
                                                badgeSchedule = badge;
                                                break;
                                            case "networking":
                                                badgeNetworking = badge;
                                                break;
                                        }



                                    }

                                    // Update badges on drawer
                                    mEventActivityDrawerFragment.refreshDrawer();

                                } catch (JSONException e) {
                                    // A malformed reply keeps the badges assigned before the
                                    // error, and the drawer is not redrawn for them.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public DefAPI getAPI() {
                            return null;
                        }

                        @Override
                        public Context getContext() {
                            return EventActivity.this;
                        }

                        @Override
                        public void bitmapDelegate(Bitmap img, int position, int flags) {}
                    }));
        }
    }


    /**
     * Saves the state of the activity.
     *
     * @param outState  the Bundle with the current save data that is supposed to be saved
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // stores which fragment is currently active
        outState.putInt("WHICH_FRAGMENT", currentFragmentID);
        // Also saves the schedule helper's inSchedule flag under "IN_SCHEDULE", next to the page
        // ID.
        outState.putBoolean("IN_SCHEDULE", EventActivityHelper.getHelper().inSchedule);
        super.onSaveInstanceState(outState);
    }


    /**
     * Calls a fragment to be shown on the activity.
     *
     * @param which  the number of the fragment to be shown
     * @param refresh  whether the people page should refresh its content
     */
    public void loadFragment(int which, boolean refresh) {
        // Builds one transaction that hides the current page and shows the requested one. A
        // fragment already in the manager under the page's tag is re-attached; otherwise a new one
        // is added. A value of -1 leaves the event instead.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Read once per switch; a signed-in user together with the event's approved flag "1"
        // decides whether a gated page or its sign-in placeholder is shown.
        Person user = globalContents.getAuthenticatedUser();

        Fragment newFragment;

        boolean toAdd = false;

        // The fades apply to the add, replace, detach and attach steps below.
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        // if the tab being re-displayed is the exit, exit the event
        if (which == -1) {
            // Destroy current event for the session
            globalContents.destroyCurrentEventForSession();
            // currentEvent is still this activity's field, so its ID is available for tracking
            // after the session copy is destroyed.
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0, (new java.util.Date()).getTime()));

            // Intent to the Profile event activity
            Intent intent = new Intent(this, ProfileEventActivity.class);
            startActivity(intent);
            // The activity closes after handing over to the event list, so back does not return to
            // the exited event.
            finish();

        }
        else {

            // Created on first use; RefreshEventInformation swaps in a new, empty array before it
            // reloads the page.
            if (fragments == null) fragments = new SparseArray<>();

            // pages loaded from the back navigation are not added to history,
            // and the edit pages are never added to it
            if (!loadFragmentFromBack) {
                // Edit pages are never pushed, so back skips over them. For example, going 0 →
                // edit → 2 leaves history [0], and back from 2 returns to 0.
                if (currentFragmentID != EventActivityDrawerFragment.FRAGMENT_EVENT_EDIT && currentFragmentID != EventActivityDrawerFragment.FRAGMENT_PROFILE_EDIT)
                    fragmentHistory.push(currentFragmentID);
            }
            else loadFragmentFromBack = false;

            // updates the fragment flag
            currentFragmentID = which;

            // Put the default shadow
            setToolbarShadowVisibility(View.VISIBLE);

            // Hides any empty or no-network panel left over from the previous page.
            unavailableContentHandler.dismiss();

            // give focus to the right fragment
            String TAG = which + "";
            // Tags are the page ID as text, such as "2", so a page visited before is found here
            // and re-attached rather than rebuilt, keeping its state.
            newFragment = fragmentManager.findFragmentByTag(TAG);

            switch (which) {

                case EventActivityDrawerFragment.FRAGMENT_EVENT_INFO:

                    // verifies if the Fragment is already initialized
                    if (newFragment == null) {
                        newFragment = new EventInformationFragment();
                        toAdd = true;
                    }

                    // Each visit is tracked with the event ID, a screen name and the current time
                    // in ms.
                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/event", 0, (new java.util.Date()).getTime()));

                    break;

                case EventActivityDrawerFragment.FRAGMENT_SCHEDULE:

                    // verifies if the Fragment is already initialized
                    if (newFragment == null) {
                        newFragment = new ScheduleFragment();
                        toAdd = true;
                    }

                    // Change shadow properties
                    setToolbarShadowVisibility(View.INVISIBLE);

                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/schedule", 0, (new java.util.Date()).getTime()));

                    break;
                case EventActivityDrawerFragment.FRAGMENT_PROFILE:

                    // This and the later pages require a signed-in user whose event approval is
                    // "1"; the event info and schedule pages are shown to everyone.
                    if (user != null && currentEvent.getApproved().equals("1")) {

                        // verifies if the Fragment is already initialized
                        if (newFragment == null) {
                            newFragment = new ProfileFragment();
                            toAdd = true;
                        }

                    } else {

                        // The placeholder is always a new instance with the page ID plus "-signin"
                        // as its tag, for example "3-signin", so it never takes the real page's
                        // tag.
                        newFragment = SignInRequiredFragment.newInstance(getString(R.string.Profile));
                        TAG += "-signin";
                        toAdd = true;
                    }

                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/profile", 0, (new java.util.Date()).getTime()));
                    break;

                case EventActivityDrawerFragment.FRAGMENT_FLOW:

                    if (user != null && currentEvent.getApproved().equals("1")) {

                        if (newFragment == null) {
                            newFragment = new FlowFragment();
                            toAdd = true;
                        }

                        // Change shadow properties
                        setToolbarShadowVisibility(View.INVISIBLE);

                    } else {

                        newFragment = SignInRequiredFragment.newInstance(getString(R.string.Flow));
                        TAG += "-signin";
                        toAdd = true;
                    }

                    // A visit to the flow page is tracked under two screen names.
                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/notifications", 0, (new java.util.Date()).getTime()));
                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/social", 0, (new java.util.Date()).getTime()));
                    break;

                // When refresh is true, the people fragment, whether new or reused, reloads its
                // people and messages; the other pages ignore refresh.
                case EventActivityDrawerFragment.FRAGMENT_PEOPLE:

                    if (user != null && currentEvent.getApproved().equals("1")) {

                        if (newFragment == null) {
                            newFragment = new NetworkingFragment();
                            toAdd = true;
                        }

                        // Refresh people and messages on fragment
                        if (refresh) ((NetworkingFragment) newFragment).refreshAll();

                        setToolbarShadowVisibility(View.INVISIBLE);

                    } else {

                        newFragment = SignInRequiredFragment.newInstance(getString(R.string.People));
                        TAG += "-signin";
                        toAdd = true;
                    }

                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/people", 0, (new java.util.Date()).getTime()));
                    break;

                case EventActivityDrawerFragment.FRAGMENT_SPEAKERS:

                    if (user != null && currentEvent.getApproved().equals("1")) {

                        // verifies if the Fragment is already initialized
                        if (newFragment == null) {
                            newFragment = new SpeakersFragment();
                            toAdd = true;
                        }

                    } else {

                        newFragment = SignInRequiredFragment.newInstance(getString(R.string.Speaker));
                        TAG += "-signin";
                        toAdd = true;
                    }

                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/speakers", 0, (new java.util.Date()).getTime()));
                    break;

                case EventActivityDrawerFragment.FRAGMENT_NEWS:

                    if (user != null && currentEvent.getApproved().equals("1")) {

                        if (newFragment == null) {
                            newFragment = new NewsFragment();
                            toAdd = true;
                        }

                    } else {

                        newFragment = SignInRequiredFragment.newInstance(getString(R.string.newsTitle));
                        TAG += "-signin";
                        toAdd = true;
                    }

                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/news", 0, (new java.util.Date()).getTime()));
                    break;

                // Like the event edit page below, this page is never pushed onto history when it
                // is left.
                case EventActivityDrawerFragment.FRAGMENT_PROFILE_EDIT:

                    if (user != null && currentEvent.getApproved().equals("1")) {

                        if (newFragment == null) {
                            newFragment = new ProfileEditFragment();
                            toAdd = true;
                        }

                    } else {

                        newFragment = SignInRequiredFragment.newInstance(getString(R.string.Profile));
                        TAG += "-signin";
                        toAdd = true;
                    }

                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/profile/edit", 0, (new java.util.Date()).getTime()));
                    break;

                case EventActivityDrawerFragment.FRAGMENT_EVENT_EDIT:
                    if (user != null && currentEvent.getApproved().equals("1")) {
                        if (newFragment == null) {
                            newFragment = new EventEditInformationFragment();
                            toAdd = true;
                        }

                    } else {
                        newFragment = SignInRequiredFragment.newInstance(getString(R.string.Event));
                        TAG += "-signin";
                        toAdd = true;
                    }

                    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/event/edit", 0, (new java.util.Date()).getTime()));
                    break;
            }

            // A new fragment is added beside the detached old one, which stays in the manager for
            // reuse by tag. replace is used only when there is no current fragment, as on the
            // first page after a fresh start. A reused fragment is only re-attached.
            if (toAdd) {
                if (currentFragment != null) {
                    fragmentTransaction.detach(currentFragment).add(R.id.container, newFragment, TAG).attach(newFragment);
                } else {
                    fragmentTransaction.replace(R.id.container, newFragment, TAG);
                }
            }
            else fragmentTransaction.detach(currentFragment).attach(newFragment);

            // commitAllowingStateLoss lets switches run from network callbacks that may arrive
            // after onSaveInstanceState, where commit would throw IllegalStateException.
            fragmentTransaction.commitAllowingStateLoss();
            // This is the fragment that the next switch detaches.
            currentFragment = newFragment;
        }
    }

    /**
     * Sets up the options menu of the activity.
     *
     * @param menu  the menu to be inflated
     * @return  the result of the super method
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu with additional items if there's an authenticated user
        if (globalContents.getAuthenticatedUser() != null) {
            // Only signed-in users get the extra menu items, including the sign-out item handled
            // below.
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Detects which item was clicked and sets up what to do in each case.
     *
     * @param item  the item that was clicked
     * @return  true for the sign out item; the result of the super method otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Sign-out happens only after the user confirms; "No" just closes the dialog.
            case R.id.action_logout:

                // asks if really willing to sign out
                new AlertDialog.Builder(this)
                        .setTitle(String.format(getString(
                                R.string.signOutAsk), getString(R.string.app_name)))
                        .setPositiveButton(getString(R.string.buttonYes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // The logout is tracked before signOut runs, while
                                        // currentEvent is still set.
                                        tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/logout", 0, (new java.util.Date()).getTime()));
                                        // sign out
                                        GlobalContents.signOut(EventActivity.this);

                                        dialog.dismiss();
                                    }
                                }
                        ).setNegativeButton(getString(R.string.buttonNo),
                        null
                ).show();

                // Returns at once; the dialog's buttons do the work later.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        displayAd = true;
        // Re-registers this activity with the global contents each time it becomes visible again.
        globalContents.setEaActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        displayAd = false;
        // Passing null removes every pending runnable, which ends the ad loop.
        handler.removeCallbacksAndMessages(null);
        try {
            // Sends any queued tracking events; a failure is ignored so destruction goes on.
            tracking.dispatch();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        displayAd = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        displayAd = false;
    }

    /**
     * Handles an intent return.
     *
     * @param requestCode  an integer that differentiates each intent from another
     * @param resultCode  the code returned by the intent
     * @param data  the Intent with returned data within it
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A NullPointerException from this call is ignored so the request codes below are
            // still handled.
            mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        } catch (NullPointerException e) {
        }

        switch (requestCode) {
            case 5:
                // Request code 5 rebuilds the profile page as a new, untagged fragment, so a later
                // loadFragment cannot find it by tag.
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                currentFragment = new ProfileFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
                break;

            case 1:
                if (resultCode == 100) Log.d("onActivityResult", "TRUE");
                break;
            case 2:
                // Returning from the schedule selector clears inSchedule. Any result other than
                // RESULT_OK is passed as the "LECTURE" extra to SendMessageActivity with TARGET 1.
                EventActivityHelper.getHelper().inSchedule = false;

                if (resultCode != RESULT_OK) {
                    Intent it = new Intent(EventActivity.this, SendMessageActivity.class);
                    it.putExtra("TARGET", 1);
                    it.putExtra("LECTURE", resultCode);

                    startActivityForResult(it, 4);
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }

                break;
            case 3:
                // Same as above, but the result is passed as the "PERSON" extra with TARGET 2.
                // Both cases start the message screen with request code 4, which has no case in
                // this switch.
                EventActivityHelper.getHelper().inSchedule = false;

                if (resultCode != RESULT_OK) {
                    Intent it = new Intent(EventActivity.this, SendMessageActivity.class);
                    it.putExtra("TARGET", 2);
                    it.putExtra("PERSON", resultCode);

                    startActivityForResult(it, 4);
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }

                break;
            case 6:
                // 106 comes from the sign-in screen started in onCreate; update state is reset and
                // the event is reloaded, which can also enroll the user.
                if (resultCode == 106) {
                    UpdateManager.reset(this);
                    // The constructor starts the request itself, so no reference is kept.
                    new RefreshEventInformation(globalContents.getCurrentEvent());
                }

                break;
        }
    }

    /**
     * Called when an item of the navigation drawer is selected; does nothing here.
     *
     * @param position  the position of the item clicked in the navigation drawer
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

    // Returns the activity's toolbar
    public Toolbar getToolbar() {
        return toolbar;
    }


    // Reloads the current event from the server behind a progress dialog and stores it. If the
    // event marks the signed-in user as "-1", it enrolls them; then it rebuilds the page, drawer
    // and menu. The dialog is dismissed either by the enrollment callback or at the end of
    // requestResults, never both.
    class RefreshEventInformation extends Delegate {
        private ProgressDialog progressDialog;
        private Person user;

        public RefreshEventInformation(Event event) {

            progressDialog = new ProgressDialog(EventActivity.this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.show();

            user = globalContents.getAuthenticatedUser();

            // A signed-in user's token goes with the request.
            if (user != null) event.refresh(user.getTokenID(), new DefAPI(this));
            else event.refresh(new DefAPI(this));
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return EventActivity.this;
        }

        @Override
        public void requestResults(boolean b, HttpResponse result, JSONObject json, String filePath) {
            // Says whether this callback must finish the UI refresh itself; it stays false only
            // when enrollment has been started.
            boolean dismissProgress = false;
            if (!b) {
                ToastHelper.make(R.string.toastNetworkError, EventActivity.this);
                dismissProgress = true;
            } else {
                if (result.getStatusLine().getStatusCode() == 200) {
                    try {
                        // The event is the first object of the "data" array; an empty or missing
                        // array throws a JSONException, which is caught below.
                        JSONObject dataObject = json.getJSONArray("data").getJSONObject(0);

                        Event event = new Event(dataObject);
                        event.saveToBD(EventActivity.this);

                        currentEvent = event;
                        globalContents.setCurrentEvent(event);
                        // Stores the refreshed event as the session's current event as well as in
                        // the database.
                        globalContents.storeCurrentEventForSession();

                        // Approval "-1" with a signed-in user starts enrollment, which takes over
                        // the refresh and the dialog dismissal.
                        if (user != null && currentEvent.getApproved().equals("-1")) {
                            // enrolls the user in the event, then reloads the page
                            class EnrollPerson extends Delegate {
                                public EnrollPerson () {
                                    DefAPI api = new DefAPI(this);

                                    // Binds the event to the token of the user who is signed in at
                                    // the time of the call.
                                    currentEvent.bind(globalContents.getAuthenticatedUser().getTokenID(), api);
                                }

                                @Override
                                public DefAPI getAPI() {
                                    return null;
                                }

                                @Override
                                public Context getContext() {
                                    return EventActivity.this;
                                }

                                @Override
                                public void bitmapDelegate(Bitmap image, int position, int flags) {}

                                @Override
                                public void requestResults(boolean b, HttpResponse result, JSONObject json, String pathToFile) {
                                    if (!b)
                                        ToastHelper.make(R.string.toastNetworkError, EventActivity.this);

                                    else {
                                        switch (result.getStatusLine().getStatusCode()) {

                                            case 200:
                                                // On success the approval is set to "1" locally and
                                                // saved, so gated pages open without fetching the
                                                // event again.
                                                currentEvent.setApproved("1");
                                                currentEvent.saveToBD(EventActivity.this);
                                                break;

                                            default:
                                                ToastHelper.make(R.string.toastNetworkError, EventActivity.this);
                                                break;
                                        }
                                    }

                                    // Runs whatever the enrollment outcome, so the page, drawer
                                    // and menu always reflect the latest approval state.
                                    fragments = new SparseArray<>();
                                    loadFragment(EventActivityDrawerFragment.FRAGMENT_EVENT_INFO, false);

                                    mEventActivityDrawerFragment.invalidateDrawer();
                                    invalidateOptionsMenu();

                                    progressDialog.dismiss();
                                }
                            }
                            new EnrollPerson();
                        }
                        else dismissProgress = true;
                    } catch (JSONException e) {
                        ToastHelper.make(R.string.toastNetworkError, EventActivity.this);
                        e.printStackTrace();
                        dismissProgress = true;
                    }
                } else {
                    ToastHelper.make(R.string.toastNetworkError, EventActivity.this);
                    dismissProgress = true;
                }
            }
            // Covers network errors, non-200 replies, bad JSON and events that need no enrollment.
            if (dismissProgress) {
                fragments = new SparseArray<>();
                loadFragment(EventActivityDrawerFragment.FRAGMENT_EVENT_INFO, false);

                mEventActivityDrawerFragment.invalidateDrawer();
                invalidateOptionsMenu();

                progressDialog.dismiss();
            }
        }

        @Override
        public void bitmapDelegate(Bitmap image, int position, int flags) {}
    }
}
