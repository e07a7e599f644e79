/*
 * Builds the navigation drawer of the event screen: a header with the event's name, cover, date
 * range and organizer tag, and a list whose rows carry FRAGMENT_* tags. Tapping a row closes the
 * drawer at once. About 250 ms later it clears that section's badge if the count is above zero,
 * asks EventActivity to load the fragment, and rebuilds the rows after a clear. onAttach requires
 * the host to implement NavigationDrawerCallbacks. The host must call setUp after view creation,
 * because the click handler, options menu and configuration callbacks use the DrawerLayout and
 * toggle that setUp stores. The selected position survives recreation through the saved-instance
 * bundle.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class EventActivityDrawerFragment extends Fragment {

    /**
     * These values are stored as row tags in setupItems, compared with the tapped row's
     * identification id in the click handler, and passed on to loadFragment.
     */
    public static final int FRAGMENT_EVENT_INFO = 0;
    public static final int FRAGMENT_FLOW = 1;
    public static final int FRAGMENT_SCHEDULE = 2;
    public static final int FRAGMENT_PEOPLE = 3;
    public static final int FRAGMENT_SPEAKERS = 4;
    public static final int FRAGMENT_PROFILE = 5;
    public static final int FRAGMENT_NEWS = 6;
    public static final int FRAGMENT_PROFILE_EDIT = 7;
    public static final int FRAGMENT_EVENT_EDIT = 8;

    /**
     * This is the list position marked checked. It is saved in onSaveInstanceState, restored in
     * onCreate, and reset to 0 by invalidateDrawer and refreshDrawer.
     */
    private int mCurrentSelectedPosition = 0;

    private EventActivity mainActivity = null;
    private GlobalContents globalContents;

    /**
     * Shared preference key tracking whether the user has manually opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * only delays the fragment switch after a tap.
     */
    private Handler handler = new Handler();

    /**
     * This is the list position of the last tapped row, counting the header as 0. Tapping that
     * same position while a fragment is shown only closes the drawer.
     */
    public int currentTab = 0;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * This is read from default SharedPreferences in onCreate and set to true the first time the
     * drawer is opened. Together with mFromSavedInstanceState it decides whether setUp opens the
     * drawer by itself.
     */
    private boolean mUserLearnedDrawer;
    private boolean mFromSavedInstanceState;
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";


    private MenuEventAdapter adapter;

    public EventActivityDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already run, so getActivity() is non-null here.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Restore the last selected position, if any.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of
        // actions in the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * This is the authenticated person, reloaded by invalidateDrawer and refreshDrawer and passed
     * to each badge clear. It may be null when no one is signed in.
     */
    private Person user;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A host that is not an EventActivity throws ClassCastException here. The code below reads
        // its currentEvent and badges and calls its loadFragment.
        mainActivity = (EventActivity) getActivity();

        mFragmentContainerView = inflater.inflate(R.layout.fragment_drawer_attendee, container, false);

        // The header is inflated without a parent and added as the list's header view. It
        // therefore takes list position 0, and every adapter row sits one list position higher
        // than its adapter index.
        View header = inflater.inflate(R.layout.header_drawer, null);

        TextView eventTitle = (TextView) header.findViewById(R.id.textEventName);
        TextView eventDuration = (TextView) header.findViewById(R.id.textEventDuration);
        ImageView eventCover = (ImageView) header.findViewById(R.id.imageEventCover);

        mDrawerListView = (ListView) mFragmentContainerView.findViewById(R.id.listView);

        mDrawerListView.addHeaderView(header);

        adapter = new MenuEventAdapter(getActivity());

        mDrawerListView.setAdapter(adapter);

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        user = globalContents.getAuthenticatedUser();

        // The organizer tag is shown only for a non-null user whose isStaff returns true; every
        // other case hides it.
        if (user != null) {
            if (user.isStaff(mainActivity)) {
                header.findViewById(R.id.textOrganizerTag).setVisibility(View.VISIBLE);
            } else {
                header.findViewById(R.id.textOrganizerTag).setVisibility(View.GONE);
            }
        } else {
            header.findViewById(R.id.textOrganizerTag).setVisibility(View.GONE);
        }

        // The fallback takes the current event from GlobalContents. The lines below call methods
        // on currentEvent without a null check.
        if (mainActivity.currentEvent == null) {
            mainActivity.currentEvent = globalContents.getCurrentEvent();
        }

        eventCover.setImageResource(R.drawable.event_cover);

        // The bundled event_cover drawable stays when the cover path equals this literal.
        // Otherwise the image loader receives the cover path and the ImageView to fill.
        if (!mainActivity.currentEvent.getCover().equals("images/512-InEvent-iOS.png")) {
            globalContents.getImageLoader(mainActivity.currentEvent.getCover(), eventCover);
        }

        eventTitle.setText(mainActivity.currentEvent.getName());

        String duration = "";

        try {

            Calendar dateBegin = new GregorianCalendar(TimeZone.getDefault());

            // The begin and end values are strings of seconds, and the factor of 1000 turns them
            // into milliseconds. For example, "1500000000" becomes 1500000000000 ms.
            dateBegin.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);

            Calendar dateEnd = new GregorianCalendar(TimeZone.getDefault());
            dateEnd.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000);

            SimpleDateFormat formater = new SimpleDateFormat("MMM dd");

            // Both parses finish before duration is first assigned. So if either string is null or
            // not a number, duration stays "" and the label is blank.
            duration = formater.format(dateBegin.getTime()) + " - " + formater.format(dateEnd.getTime());

            formater = new SimpleDateFormat("yyyy");

            // Only the end date supplies the year, so a range that crosses a year boundary shows
            // just the end year after the comma.
            duration += ", " + formater.format(dateEnd.getTime());
        } catch (Exception e) {

        }

        // toUpperCase() uses the default locale, in the same way as SimpleDateFormat's month
        // abbreviations.
        eventDuration.setText(duration.toUpperCase());

        setupItems();

        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        // Adapter indices exclude the header, so index 0 here is the event info row, not the
        // header.
        adapter.setSelectedPosition(0);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // This field lives on the single listener instance and is overwritten on each tap, so
            // the runnable copies it into chosen.
            MenuEventAdapter.MenuIdentification identification;

			@Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// currentTab starts at 0, so once a fragment exists, tapping the header row
				// (position 0) also just closes the drawer.
				if (mainActivity.currentFragment != null && position == currentTab) {
					mDrawerLayout.closeDrawers();
				} else {
					currentTab = position;
                    // Subtracting 1 turns the list position into an adapter index; a tap on the
                    // header gives -1.
                    adapter.setSelectedPosition(position - 1);
					try {
                        // A tapped view whose tag is null throws NullPointerException on the field
                        // read. That is caught as a null identification, and the drawer simply
                        // closes.
                        identification = ((MenuEventAdapter.ViewHolder) view.getTag()).identification;
					} catch (NullPointerException npe) {
                        identification = null;
					}

                    if (identification == null) {
						mDrawerLayout.closeDrawers();
					} else {
						// The fragment switch runs 250 ms after closeDrawers is called below. The
						// runnable keeps the row tapped now, whatever is tapped before it runs.
						final MenuEventAdapter.MenuIdentification chosen = identification;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

                                // This becomes true only when a badge count above zero was
                                // cleared. It is passed to loadFragment and also triggers the row
                                // rebuild afterwards.
                                boolean refresh = false;

                                // Opening a section whose badge count is above zero clears that
                                // badge. News and the flow both clear badgeFlow.
                                switch (chosen.id) {
									case FRAGMENT_NEWS:
										if (mainActivity.badgeFlow.getCount() > 0) {
											mainActivity.badgeFlow.clear(user, mainActivity);
											refresh = true;
										}
										break;
									case FRAGMENT_SCHEDULE:
										if (mainActivity.badgeSchedule.getCount() > 0) {
											mainActivity.badgeSchedule.clear(user, mainActivity);
											refresh = true;
										}
										break;
                                    case FRAGMENT_PEOPLE:
                                        if (mainActivity.badgeNetworking.getCount() > 0) {
                                            mainActivity.badgeNetworking.clear(user, mainActivity);
                                            refresh = true;
                                        }
                                        break;
									case FRAGMENT_EVENT_INFO:
										if (mainActivity.badgeEvent.getCount() > 0) {
											mainActivity.badgeEvent.clear(user, mainActivity);
											refresh = true;
										}
										break;
									case FRAGMENT_FLOW:
										if (mainActivity.badgeFlow.getCount() > 0) {
											mainActivity.badgeFlow.clear(user, mainActivity);
											refresh = true;
										}
										break;
									// Speakers, profile, the exit row's -1 and any other id reach
									// loadFragment with refresh false.
									default:
										break;
								}

                                mainActivity.loadFragment(chosen.id, refresh);

                                if (refresh) {
									// This rebuilds the rows so that cleared badges show 0. It
									// also resets currentTab and the checked position to 0,
									// without closing the drawer.
									refreshDrawer();
                                }
							}
						}, 250);

						// The drawer closes immediately, while the fragment switch waits for the
						// delayed runnable.
						mDrawerLayout.closeDrawers();
					}

				}
			}
		});

        return mFragmentContainerView;
    }

    /**
     * Rows in order: event info, schedule, people (networking only), flow, news, speakers
     * (speaker only), profile, exit. Positions shift when optional rows are absent, so the click
     * handler matches on tag, not position. A null badge object shows as 0.
     */
    private void setupItems() {
        // The company tool decides whether the optional people and speakers rows appear.
        CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());

        List<MenuEventAdapter.Data> dataList = new ArrayList<>();

        MenuEventAdapter.Data data;

        data = new MenuEventAdapter.Data();
        data.title = mainActivity.getString(R.string.eventTitle);
        data.subtitle = mainActivity.getString(R.string.eventSub);
        data.icon = getString(R.string.md_info_outline);
        data.tag = FRAGMENT_EVENT_INFO;
        data.badge = (mainActivity.badgeEvent == null ? 0 : mainActivity.badgeEvent.getCount());

        dataList.add(data);

        data = new MenuEventAdapter.Data();
        data.title = mainActivity.getString(R.string.scheduleTitle);
        data.subtitle = mainActivity.getString(R.string.scheduleSub);
        data.icon = getString(R.string.md_event_note);
        data.tag = FRAGMENT_SCHEDULE;
        data.badge = (mainActivity.badgeSchedule == null ? 0 : mainActivity.badgeSchedule.getCount());

        dataList.add(data);

        // As an example, with networking on and speakers off, the list positions are: header 0,
        // event 1, schedule 2, people 3, flow 4, news 5, profile 6, exit 7. With networking off,
        // flow moves to 3.
        if (companyTool.isNetworking()) {
            data = new MenuEventAdapter.Data();
            data.title = mainActivity.getString(R.string.peopleTitle);
            data.subtitle = mainActivity.getString(R.string.peopleSub);
            data.icon = getString(R.string.md_people);
            data.tag = FRAGMENT_PEOPLE;
            data.badge = (mainActivity.badgeNetworking == null ? 0 : mainActivity.badgeNetworking.getCount());

            dataList.add(data);
        }

        data = new MenuEventAdapter.Data();
        data.title = mainActivity.getString(R.string.flowTitle);
        data.subtitle = mainActivity.getString(R.string.flowSub);
        data.icon = getString(R.string.md_public);
        data.tag = FRAGMENT_FLOW;
        data.badge = (mainActivity.badgeFlow == null ? 0 : mainActivity.badgeFlow.getCount());

        dataList.add(data);

        data = new MenuEventAdapter.Data();
        data.title = mainActivity.getString(R.string.newsTitle);
        data.subtitle = "";
        data.icon = getString(R.string.md_message);
        data.tag = FRAGMENT_NEWS;
        data.badge = 0;

        dataList.add(data);

        if (companyTool.isSpeaker()) {
            data = new MenuEventAdapter.Data();

            // "SPEAKER" and any unmatched value both use the speaker strings; "MENTOR" and
            // "HISTORIES" each get their own title and subtitle.
            switch (companyTool.getPresenters()) {
                case "SPEAKER":
                    data.title = mainActivity.getString(R.string.speakerTitle);
                    data.subtitle = mainActivity.getString(R.string.speakerSub);
                    break;
                case "MENTOR":
                    data.title = mainActivity.getString(R.string.mentorTitle);
                    data.subtitle = mainActivity.getString(R.string.mentorSub);
                    break;
                case "HISTORIES":
                    data.title = mainActivity.getString(R.string.historiesTitle);
                    data.subtitle = mainActivity.getString(R.string.historiesSub);
                    break;
                default:
                    data.title = mainActivity.getString(R.string.speakerTitle);
                    data.subtitle = mainActivity.getString(R.string.speakerSub);
                    break;
            }

            data.icon = getString(R.string.md_contacts);
            data.tag = FRAGMENT_SPEAKERS;
            data.badge = 0;

            dataList.add(data);
        }

        data = new MenuEventAdapter.Data();
        data.title = mainActivity.getString(R.string.profileTitle);
        data.subtitle = mainActivity.getString(R.string.profileSub);
        data.icon = getString(R.string.md_settings);
        data.tag = FRAGMENT_PROFILE;
        data.badge = 0;

        dataList.add(data);

        data = new MenuEventAdapter.Data();
        data.title = mainActivity.getString(R.string.exitTitle);
        data.subtitle = "";
        data.icon = getString(R.string.md_arrow_back);
        // The exit row's -1 matches no FRAGMENT_* constant, so the click switch falls to its
        // default case and clears no badge.
        data.tag = -1;
        data.badge = 0;

        dataList.add(data);

        // The adapter's whole row list is replaced on each call, so rebuilding picks up new badge
        // counts and company settings.
        adapter.setDataList(dataList);

        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    /**
     * This works like refreshDrawer but also closes the drawer. The null checks let it run before
     * onCreateView or setUp.
     */
    public void invalidateDrawer() {
        user = globalContents.getAuthenticatedUser();

        mCurrentSelectedPosition = 0;
        currentTab = mCurrentSelectedPosition;

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }

        setupItems();
    }

    /**
     * This resets the selection and rebuilds the rows with the current user and badge counts; the
     * drawer stays open or closed as it was.
     */
    public void refreshDrawer() {
        user = globalContents.getAuthenticatedUser();

        mCurrentSelectedPosition = 0;
        currentTab = mCurrentSelectedPosition;

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        setupItems();
    }

    public boolean isDrawerOpen() {
        // This returns false until setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // This replaces the root that onCreateView stored with the view found by fragmentId.
        // isDrawerOpen, openDrawer and closeDrawer all act on that view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer callbacks can arrive after the fragment has left its activity.
                // Without this guard, getActivity() would return null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls
                // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                // The preference is written only on the first real open, so later opens skip the
                // write.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to
                    // prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                getActivity().supportInvalidateOptionsMenu(); // calls
                // onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce
        // them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);

        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle as the listener makes its onDrawerOpened and onDrawerClosed
        // overrides above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * The list and drawer are updated only when they exist, and mCallbacks is notified only while
     * attached. onCreate is its only caller.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host is cast once here; a failed cast is rethrown with a message naming the
            // interface the host must implement.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops selectItem from calling an activity the fragment no longer
        // belongs to.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is restored in onCreate, which also sets mFromSavedInstanceState so that setUp does
        // not auto-open the drawer.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes taps on the home/up icon to open or close the drawer; all other
        // items go to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        // The title is shown and the standard navigation mode is forced, so the bar reflects the
        // app as a whole while the drawer is open.
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        // The host is cast to AppCompatActivity to reach its support action bar.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {

        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
