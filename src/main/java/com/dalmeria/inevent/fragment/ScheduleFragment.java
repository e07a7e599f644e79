/*
 * Shows an event's schedule as one swipeable page per day, built from a single date-sorted list
 * that mixes lectures and meetings. A load first reads approved lectures and the user's meetings
 * from the local ORMLite tables in the background. Depending on whether the user asked and on the
 * update check, it then fetches fresh data: the event's stored lectures are replaced, lectures are
 * parsed, and meetings are appended through a second request. The result is split by calendar day
 * into splitList. Each day page receives only its index as "pos" and reads its items back from
 * that shared field, so splitList must be filled before the pages are attached. The floating
 * button opens a bottom sheet that adds a lecture, creates a lecture, or walks through a chain of
 * dialogs that creates a meeting slot; in another person's schedule, network results are not
 * written to the local database.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cocosw.bottomsheet.BottomSheet;
import com.dalmeria.inevent.InEventAlarmIntent;
import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureNewActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.PersonScheduleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.SlidingTabLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retained across activity recreation, so its loaded lists and its DAOs survive a rotation while
 * its views are rebuilt.
 */
public class ScheduleFragment extends Fragment {

    private CoordinatorLayout coordinatorLayout;
    private View rootView;
    private ToolbarActivity mainActivity = null;
    /**
     * Merged, sorted lectures and meetings of the last full load; null until the first local query
     * finishes, and replaced by a new list on every load instead of being cleared in place.
     */
    private List<SortableModel> modelList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Person user;
    private SlidingTabLayout tabs;
    private MViewPager pager;
    private SchedulePagerAdapter adapter;
    /**
     * One list per calendar day, in date order; the index of each inner list is the "pos" argument
     * of the day page that shows it.
     */
    private Vector<List<SortableModel>> splitList;
    private DatabaseHelper dh = null;
    /**
     * Stays null if the database helper throws while the DAOs are fetched in onCreate.
     */
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Meeting, Integer> meetingDao = null;
    private View layoutNoLectures;
    private boolean lockSRL = false;
    /**
     * List views registered by the day pages, indexed by page position; read only to decide
     * whether pull-to-refresh may start on the current page.
     */
    private List<ListView> pagerListView = new ArrayList<>();
    private GlobalContents globalContents;
    private View scheduleContainer;
    private View buttonRefresh;
    /**
     * Appends when pos is at or past the end, otherwise overwrites that slot. With pages
     * registering in order, page 0 on an empty list goes to index 0 and page 1 to index 1, and a
     * rebuilt page 1 later replaces index 1.
     */
    public void setListView(int pos, ListView lv) {
        if (pagerListView.size() <= pos) {
            pagerListView.add(lv);
        } else {
            pagerListView.set(pos, lv);
        }
    }

    /**
     * Lets the first load that returns rows show the cached ones, even when a network refresh
     * follows at once.
     */
    private boolean firstLoad = true;
    private Person userFromSchedule = null;
    /**
     * True when the host is a PersonScheduleActivity: the schedule then belongs to
     * userFromSchedule, requests carry that person, and network results are not saved locally or
     * turned into alarms.
     */
    private boolean usersSchedule = false;

    public ScheduleFragment() {
        // Empty constructor is required for fragment subclasses
    }

    /**
     * Runs once per retained instance, so it sets up only what outlives the views: the options
     * menu, the DAOs, the schedule mode and the signed-in user.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With retention, onCreate is not repeated for a new activity while onCreateView is, which
        // is why the activity reference is taken again there.
        setRetainInstance(true);
        GlobalContents.setNewScheduleFragment(this);
        dh = ContentHelper.getDbHelper(getActivity());
        try {
            lectureDao = dh.getLectureDao();
            meetingDao = dh.getMeetingDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        mainActivity = (ToolbarActivity) getActivity();
        // The mode is fixed here, from the first host activity.
        usersSchedule = mainActivity instanceof PersonScheduleActivity;
        if (usersSchedule) {
            userFromSchedule = ((PersonScheduleActivity) mainActivity).userFromSchedule;
        }
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // May be null; a null user gets the non-staff menus and no meeting queries or meeting
        // requests.
        user = globalContents.getAuthenticatedUser();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained, so it takes the activity it is shown in now.
        mainActivity = (ToolbarActivity) getActivity();
        // Not attached to the container here; the fragment machinery adds the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_new_schedule, container, false);
        return rootView;
    }

    /**
     * Binds the views, wires the floating button and the empty pager, then starts a load with
     * userRequest false, so the spinner is not forced and the network is used only if the update
     * check asks for it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
        tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        pager = (MViewPager) rootView.findViewById(R.id.pager);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        layoutNoLectures = rootView.findViewById(R.id.layoutNoLectures);
        buttonRefresh = rootView.findViewById(R.id.buttonRefresh);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());
                // The sheet depends on three facts. With no meeting tool, a staff user gets the
                // staff variant and everyone else the plain one. With the meeting tool in the own
                // schedule, staff is checked the same way. In another person's schedule, the
                // person sheet is used for everyone.
                int menu;
                if (!companyTool.isMeeting()) {
                    if (user != null && user.isStaff(mainActivity)) {
                        menu = R.menu.bottom_sheet_schedule_no_meeting_staff;
                    } else {
                        menu = R.menu.bottom_sheet_schedule_no_meeting;
                    }
                } else {
                    if (!usersSchedule) {
                        if (user != null && user.isStaff(mainActivity)) {
                            menu = R.menu.bottom_sheet_schedule_staff;
                        } else {
                            menu = R.menu.bottom_sheet_schedule;
                        }
                    } else {
                        menu = R.menu.bottom_sheet_schedule_person;
                    }
                }
                new BottomSheet.Builder(mainActivity, R.style.BottomSheet_StyleDialog)
                        .title(getString(R.string.headerActivityInteractions))
                        .sheet(menu).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bottom sheet reports the chosen menu item id as which.
                        switch (which) {
                            case R.id.item_add_lecture:
                                Intent intent = new Intent(getActivity(), LectureSelectorActivity.class);
                                if (usersSchedule) {
                                    // For another person's schedule, the activity IDs of the
                                    // lectures already listed are sent as "excludeIds", so the
                                    // selector can leave them out; meetings are skipped.
                                    ArrayList<Integer> ids = new ArrayList<>();
                                    for (SortableModel model : modelList) {
                                        if (model instanceof Lecture) {
                                            ids.add(((Lecture) model).getActivityID());
                                        }
                                    }
                                    intent.putIntegerArrayListExtra("excludeIds", ids);
                                }
                                // Request code 2 routes the picked lecture to the code-2 branch of
                                // onActivityResult.
                                startActivityForResult(intent, 2);
                                GlobalContents.slideTransitionBegin(getActivity());
                                break;

                            case R.id.item_new_lecture:
                                intent = new Intent(getActivity(), LectureNewActivity.class);
                                // Request code 1: onActivityResult reloads the schedule when the
                                // new-lecture screen returns result 100.
                                startActivityForResult(intent, 1);
                                GlobalContents.slideTransitionBegin(getActivity());
                                break;

                            case R.id.item_add_slot:
                                // The constructor opens the first dialog itself; the dialog
                                // listeners keep the object reachable until the chain ends.
                                new NewMeeting();
                                break;

                            default:
                                break;
                        }
                    }
                }).show();
            }
        });
        // Places the refresh indicator between 0 and 100 pixels from the top, without scaling.
        swipeRefreshLayout.setProgressViewOffset(false, 0, 100);
        GlobalContents.setSwipeRefreshColors(swipeRefreshLayout);

        // The adapter starts with no pages and is filled by resumeLoader; the child fragment
        // manager makes the day pages children, so their getParentFragment returns this fragment.
        adapter = new SchedulePagerAdapter(getChildFragmentManager(), new ArrayList<ScheduleDayFragment>());
        pager.setAdapter(adapter);
        tabs.setViewPager(pager, getActivity());
        scheduleContainer = rootView.findViewById(R.id.scheduleContainer);
        // The first load runs after the adapter is in place, because resumeLoader hands its pages
        // to that adapter.
        loadSchedule(false);

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSchedule(true);
            }
        });
    }


    /**
     * The gesture and refresh listeners are set again on each resume, replacing the previous ones
     * on the same views.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.getSupportActionBar().setTitle(R.string.Schedule);
        // A horizontal drag on the pager would otherwise also be read as a pull-down, so any move
        // turns refresh off until the finger lifts or the gesture is cancelled. Returning false
        // leaves the event to the pager.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        swipeRefreshLayout.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                }
                return false;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchedule(true);
            }
        });
        // Refresh may start only when the current page's list is at its top. If the first visible
        // row's top is -20 the list can still scroll, so the pull goes to the list. With top 0, no
        // rows, or no list registered for that page, it returns false and the pull refreshes.
        swipeRefreshLayout.setCanChildScrollUpCallback(new SwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canSwipeRefreshChildScrollUp() {
                boolean canScrollUp = true;
                ListView currentList = null;
                if (pagerListView.size() > pager.getCurrentItem()) {
                    currentList = pagerListView.get(pager.getCurrentItem());
                }
                if (currentList == null) {
                    canScrollUp = false;
                } else {
                    int top = 0;
                    if (currentList.getChildCount() > 0) {
                        top = currentList.getChildAt(0).getTop();
                    }
                    canScrollUp = top < 0;
                }
                return canScrollUp;
            }
        });
    }

    /**
     * A user request shows the spinner at once and, in the own schedule, always goes to the
     * network once the local query is done.
     */
    public void loadSchedule(boolean userRequest) {
        if (userRequest) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // Constructing the loader starts the work; the instance is reached again only through its
        // callbacks.
        new LoadSchedule(userRequest);
    }

    /**
     * Handles both loading and searching. Its network answers arrive in requestResults, since it
     * is passed as the delegate of each request it starts.
     */
    private class LoadSchedule extends Delegate {
        private Person currentPerson;
        /**
         * Taken when the load starts and used by the later network steps of the same load.
         */
        private Event currentEvent;

        /**
         * Filters in memory, with no database or network access: only lectures whose name or
         * description contains the query, ignoring case, are kept, and meetings are dropped.
         * Searching "key" keeps a lecture named "Keynote". modelList itself is not changed, so
         * clearing the search can restore it.
         */
        public LoadSchedule(String query) {
            String queryToLower = query.toLowerCase();
            if (modelList != null) {
                List<SortableModel> queriedLectures = new ArrayList<>();
                for (SortableModel model : modelList) {
                    if (model instanceof Lecture) {
                        Lecture l = (Lecture) model;
                        if (l.getName().toLowerCase().contains(queryToLower) || l.getDescription()
                                .toLowerCase().contains(queryToLower)) {
                            queriedLectures.add(l);
                        }
                    }
                }
                resumeLoader(queriedLectures);
            } else {
                // Searching before any load has finished shows no pages and the placeholder.
                resumeLoader(new ArrayList<SortableModel>());
            }
        }

        /**
         * In the own schedule, it reads the cache in the background and then decides whether to
         * fetch. In another person's schedule, it goes straight to the network for that person's
         * activities.
         */
        public LoadSchedule(boolean userRequest) {
            currentPerson = globalContents.getAuthenticatedUser();
            currentEvent = globalContents.getCurrentEvent();
            if (!usersSchedule) {
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            QueryBuilder<Lecture, Integer> queryBuilder = lectureDao.queryBuilder();
                            // Only approved lectures of the current event are read, in start
                            // order; the values are compared as strings.
                            Where<Lecture, Integer> where = queryBuilder.where();
                            where.eq("eventID", String.valueOf(currentEvent.getEventID()))
                                .and().eq("approved", "1");
                            queryBuilder.setWhere(where);
                            queryBuilder.orderBy("dateBegin", true);
                            List<Lecture> lectureList = queryBuilder.query();
                            List<Meeting> meetingList = new ArrayList<>();
                            // Meetings are read only for a signed-in user, and kept when that user
                            // owns them or when getStatus for the user is not -1.
                            if (user != null) {
                                List<Meeting> meetingListToFilter = meetingDao.queryBuilder().orderBy
                                        ("dateBegin", true).where().eq("eventID",
                                        String.valueOf(currentEvent.getEventID())).query();
                                for (Meeting meeting : meetingListToFilter) {
                                    if (meeting.getPerson().getMemberID() == user.getMemberID()
                                            || meeting.getStatus(user) != -1) {
                                        meetingList.add(meeting);
                                    }
                                }
                            }
                            // Replaced on the background thread; the natural ordering of the
                            // models merges lectures and meetings into one timeline.
                            modelList = new ArrayList<>();
                            modelList.addAll(lectureList);
                            modelList.addAll(meetingList);
                            Collections.sort(modelList);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // Whether the lectures are due for a refresh. With no user request and no
                        // refresh due, only the cache is used and an empty result shows the
                        // placeholder. In every other case the network is asked, and the spinner
                        // is turned on when nothing cached could be shown; on a first launch with
                        // an empty database this leaves only the spinner until the response.
                        boolean shouldUpdate = UpdateManager.shouldUpdate("lectures", mainActivity);
                        // Cached rows are displayed on the first load with a non-empty result,
                        // and on any later load that does not go to the network.
                        if (modelList != null && modelList.size() > 0 && (firstLoad || (!userRequest && !shouldUpdate))) {
                            resumeLoader(modelList);
                            firstLoad = false;
                        }
                        if (!userRequest && !shouldUpdate) {
                            if (modelList == null || modelList.size() == 0) {
                                layoutNoLectures.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (modelList == null || modelList.size() == 0) {
                                swipeRefreshLayout.setRefreshing(true);
                            }
                            if (currentPerson != null) {
                                // With a signed-in person the event's activities are requested
                                // with that person's token; without one, the general list is
                                // requested. Both answers come back to requestResults.
                                currentEvent.getActivitiesForPerson(currentPerson.getTokenID(), false, new DefAPI(LoadSchedule.this));
                            } else {
                                currentEvent.getActivities(false, new DefAPI(LoadSchedule.this));
                            }

                        }
                    }
                }.execute();
            } else {
                // The viewer's token and the viewed person's member ID are both sent, so this path
                // needs a signed-in user.
                currentEvent.getActivitiesForPerson(user.getTokenID(), ((PersonScheduleActivity) mainActivity).userFromSchedule.getMemberID(), new DefAPI(LoadSchedule.this));
            }
        }

        /**
         * Turns a model list into day pages and tab headers in the background, then swaps them
         * into the pager on the main thread. It receives either a full load or a search result,
         * and the inner code uses this parameter, not the field.
         */
        private void resumeLoader(List<SortableModel> modelList) {
            // The spinner is hidden before the new pages are built, and the placeholder shows
            // only for an empty list.
            swipeRefreshLayout.setRefreshing(false);
            layoutNoLectures.setVisibility(modelList.size() > 0 ? View.GONE : View.VISIBLE);
            new AsyncTask<String, String, String>() {
                // One header view per day, built with the pages; currentDay starts at 0.
                private View[] tabDays;
                private int currentDay;
                private List<ScheduleDayFragment> fragmentList = new ArrayList<>();

                @Override
                protected String doInBackground(String... strings) {
                    int p = 0;
                    // Filled before any new page is attached in onPostExecute, so every page finds
                    // its list at its own pos.
                    splitList = splitInDays(modelList);
                    for (List<SortableModel> list : splitList) {
                        if (list.size() > 0) {
                            Calendar c = new GregorianCalendar();
                            c.setTime(new java.sql.Timestamp(list.get(0).getDate() * 1000L));
                            c.setTimeZone(TimeZone.getDefault());
                            Calendar nowCalendar = new GregorianCalendar();
                            c.setTimeZone(TimeZone.getDefault());
                            // Ends as the last day whose day-of-year is not after today's. With
                            // days 120, 121 and 122 and today 121, currentDay becomes 1; if every
                            // day is in the future it stays 0.
                            if (c.get(Calendar.DAY_OF_YEAR) <= nowCalendar.get(Calendar.DAY_OF_YEAR)) {
                                currentDay = p;
                            }
                        }
                        ScheduleDayFragment day = new ScheduleDayFragment();
                        Bundle args = new Bundle();
                        // The position is the only link between a page and its items in splitList.
                        args.putInt("pos", p);
                        day.setArguments(args);
                        fragmentList.add(day);
                        p++;
                    }
                    // Every inner list has at least one item, which getDays relies on.
                    tabDays = getDays(splitList);
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // Drops the old pages and installs the new ones; the pager then rebuilds every
                    // page.
                    adapter.setFragmentList(fragmentList);
                    if (pager != null) {
                        pager.invalidate();
                    }
                    tabs.setBackgroundColor(getResources().getColor(R.color.actionBarBackground));
                    tabs.setSelectedIndicatorColors(getResources().getColor(R.color.tabStripColor));
                    tabs.setFittingChildren(true);
                    tabs.setTabType(SlidingTabLayout.TabType.CUSTOM);
                    // Each tab's view is the prepared header for its position, so tabs and pages
                    // share one order.
                    tabs.setCustomTabViewInflater(new SlidingTabLayout.CustomTabViewInflater() {
                        private int titleColor = getResources().getColor(R.color.tabTextColor);
                        public int adjustAlpha(int color, float factor) {
                            int alpha = Math.round(Color.alpha(color) * factor);
                            int red = Color.red(color);
                            int green = Color.green(color);
                            int blue = Color.blue(color);
                            return Color.argb(alpha, red, green, blue);
                        }
                        @Override
                        public View inflate(int pos) {
                            return tabDays[pos];
                        }

                        @Override
                        public void newTabSelected(List<View> views, int pos) {

                        }
                    });
                    // Binding again makes the tab strip rebuild for the new number of pages.
                    tabs.setViewPager(pager, getActivity());

                    // When currentDay is 0 the pager's current page is left as it is.
                    if (currentDay != 0) {
                        pager.setCurrentItem(currentDay);
                    }
                }
            }.execute();
        }

        /**
         * Groups consecutive items that share the same "dd/MM" in the default time zone, so the
         * list must already be sorted by date. For items at 3/05 10:00, 3/05 14:00 and 4/05 09:00:
         * the first matches the stamp, get(0) throws, the catch makes the first bucket and finally
         * adds the item; the second joins it; the third differs, so dayCounter becomes 1 and a new
         * bucket gives [[a,b],[c]]. An empty list gives no days.
         */
        private Vector<List<SortableModel>> splitInDays(List<SortableModel> list) {
            Vector<List<SortableModel>> returnedList = new Vector<>();
            if (list.size() == 0) {
                return returnedList;
            }

            Date stamp = new Date(list.get(0).getDate() * 1000L);
            int dayCounter = 0;
            int qtty = list.size();

            SimpleDateFormat formatToCheck = new SimpleDateFormat("dd/MM");
            formatToCheck.setTimeZone(TimeZone.getDefault());

            for (int i = 0; i < qtty; i++) {
                Date toCheck = new Date(list.get(i).getDate() * 1000L);

                if (!formatToCheck.format(toCheck).equals(formatToCheck.format(stamp))) {
                    stamp = toCheck;
                    dayCounter += 1;
                    List<SortableModel> activities = new ArrayList<>();
                    activities.add(list.get(i));
                    returnedList.add(activities);
                }
                else {
                    try {
                        returnedList.get(dayCounter);
                    } catch (IndexOutOfBoundsException e) {
                        List<SortableModel> activities = new ArrayList<>();
                        returnedList.add(activities);
                    } finally {
                        returnedList.get(dayCounter).add(list.get(i));
                    }
                }
            }

            return returnedList;
        }

        /**
         * Builds one tab header per day from the first item's date: the upper-case short weekday
         * name, and day/month below it.
         */
        private View[] getDays(Vector<List<SortableModel>> list) {

            int size = list.size();

            View[] days = new View[size];

            for (int i = 0; i < days.length; i++) {
                Timestamp stamp = new Timestamp(list.get(i).get(0).getDate() * 1000L);
                Calendar startDate = new GregorianCalendar();
                startDate.setTime(stamp);
                startDate.setTimeZone(TimeZone.getDefault());


                // Inflated without a parent; the tab strip attaches it when the tab is built.
                days[i] = mainActivity.getLayoutInflater().inflate(R.layout.adapter_schedule_title, null);
                TextView tv = (TextView) days[i].findViewById(R.id.dayText);
                TextView dn = (TextView) days[i].findViewById(R.id.dayNumber);
                tv.setText((new SimpleDateFormat("EEE").format(startDate.getTime())).toUpperCase());

                dn.setText(new SimpleDateFormat("dd/MM").format(startDate.getTime()));

            }
            return days;
        }

        /**
         * Handles the activities answer. On 200 in the own schedule, every stored lecture of the
         * event is deleted before the new ones are written, so lectures missing from the answer
         * disappear from the cache.
         */
        @Override
        public void requestResults(boolean hasInternet,
                                   HttpResponse response,
                                   JSONObject result, String fileID) {
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        try {
                            if (!usersSchedule) {
                                DeleteBuilder<Lecture, Integer> diBuilder = lectureDao
                                        .deleteBuilder();
                                Where<Lecture, Integer> deleteWhere = diBuilder.where();
                                deleteWhere.eq("eventID",
                                        String.valueOf(globalContents.getCurrentEvent().getEventID()));
                                diBuilder.setWhere(deleteWhere);
                                diBuilder.delete();
                            }
                            // A missing "data" key throws JSONException and ends in the shared
                            // error tail below.
                            JSONArray jLectureArray = result.getJSONArray("data");
                            int lectureQtty = jLectureArray.length();
                            // An empty data array skips the lectures; the meetings are still loaded.
                            if (lectureQtty > 0) {
                                List<Lecture> allLectures = new ArrayList<>();
                                CompanyTool companyTool = GlobalContents.getCompanyTool(mainActivity);

                                for (int i = 0; i < lectureQtty; i++) {
                                    // In another person's schedule, tags are parsed but neither
                                    // stored nor bound.
                                    Lecture oneLecture = new Lecture(jLectureArray.getJSONObject(i));
                                    JSONArray jTagArray = jLectureArray
                                            .getJSONObject(i).getJSONArray("tags");
                                    for (int j = 0; j < jTagArray.length(); j++) {
                                        JSONObject jTag = jTagArray.getJSONObject(j);
                                        Tag t = new Tag(jTag.getInt("tagID"),
                                                currentEvent.getEventID(), jTag.getString("name"),
                                                jTag.getString("color"));
                                        if (!usersSchedule) {
                                            t.saveToBD(mainActivity);
                                            oneLecture.bindTag(t, mainActivity);
                                        }
                                    }
                                    if (!usersSchedule) {
                                        try {
                                            // A failed write is logged and the loop goes on with
                                            // the next lecture.
                                            lectureDao.createOrUpdate(oneLecture);

                                        } catch (SQLException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // Unapproved lectures are still stored in the own schedule,
                                    // but only approved ones are shown, matching the local query's
                                    // approved filter.
                                    if (oneLecture.getApproved().equals("1")) {
                                        allLectures.add(oneLecture);
                                        if (!usersSchedule) {
                                            long dateEnd = Long.parseLong(oneLecture.getDateEnd());
                                            // The server dates are in seconds. An end of 1000 s
                                            // becomes 1,000,000 ms and is compared with now, so
                                            // only lectures still running or upcoming get an end
                                            // alarm, and only when offline push is on.
                                            if (companyTool.isOfflinePush() && dateEnd * 1000 > new Date().getTime()) {
                                                Intent intentEnd = new Intent(getActivity(), InEventAlarmReceiver.class);
                                                intentEnd.putExtra("activityID", oneLecture.getActivityID());
                                                // Its own data keeps each activity's alarm apart.
                                                intentEnd.setData(Uri.parse("activity:" + oneLecture.getActivityID()));
                                                // Every alarm uses the same request code, so the
                                                // intent data is what tells them apart. Cancelling
                                                // and then setting means a reload moves an existing
                                                // alarm instead of adding a second one, and
                                                // RTC_WAKEUP fires at the wall-clock time even while
                                                // the device sleeps.
                                                PendingIntent pi = PendingIntent.getBroadcast(getActivity(), InEventAlarmIntent.ACTIVITY_FEEDBACK, intentEnd, PendingIntent.FLAG_CANCEL_CURRENT
                                                        | PendingIntent.FLAG_UPDATE_CURRENT);
                                                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                                alarmManager.cancel(pi);
                                                alarmManager.set(AlarmManager.RTC_WAKEUP, dateEnd * 1000, pi);
                                            }
                                        }
                                    }
                                }
                                // Lectures come first; loadMeetings appends the meetings, sorts,
                                // and shows the pages. The return skips the error tail below.
                                modelList = new ArrayList<>();
                                modelList.addAll(allLectures);
                                loadMeetings();
                                return;
                            }
                            // No lectures: the list restarts empty and the meetings alone are
                            // loaded.
                            modelList = new ArrayList<>();
                            loadMeetings();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Any status other than 200 counts as a network error.
                    default:
                        SnackbarHelper.make(coordinatorLayout, R.string
                                .snackbar_text_network_error);
                        break;
                }
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string
                        .snackbar_text_network_error);
            }
            // This is reached on a network error, a non-200 status or a parse failure.
            if (modelList == null || modelList.size() == 0) {
                layoutNoLectures.setVisibility(View.VISIBLE);
            }
            // The spinner is turned off in every path that does not go on to resumeLoader.
            swipeRefreshLayout.setRefreshing(false);

        }

        /**
         * The hosting activity serves as the context for this delegate's requests.
         */
        @Override
        public Context getContext() {
            return mainActivity;
        }

        /**
         * Without a signed-in user the lectures are shown at once. Otherwise one meeting request
         * is made, for the viewer's own meetings or for the viewed person, and the pages are built
         * when it answers.
         */
        private void loadMeetings() {
            if (user == null) {
                resumeLoader(modelList);
            } else {
                Delegate responseListener = new Delegate() {
                    @Override
                    public void requestResults(boolean hasInternet,
                                               HttpResponse response,
                                               JSONObject result, String fileID) {
                        if (hasInternet) {
                            switch (response.getStatusLine().getStatusCode()) {
                                case 200:
                                    try {
                                        // Each meeting is stored in the own schedule and appended
                                        // to the list shown.
                                        JSONArray jMeetingArray = result.getJSONArray("data");
                                        for (int i = 0; i < jMeetingArray.length(); i++) {
                                            Meeting meeting = new Meeting(jMeetingArray.getJSONObject
                                                    (i), mainActivity);
                                            if (!usersSchedule) {
                                                meeting.saveToBD(mainActivity);
                                            }
                                            modelList.add(meeting);
                                            if (!usersSchedule) {
                                                long dateBegin = meeting.getDateBegin();
                                                // Meetings that have not started get a reminder at
                                                // their start time; unlike lecture alarms, this is
                                                // not tied to the offline push setting.
                                                if (dateBegin * 1000 > new Date().getTime()) {
                                                    Intent intentBegin = new Intent(mainActivity, InEventAlarmReceiver.class);
                                                    intentBegin.putExtra("meetingID", meeting.getMeetingID());
                                                    // Its own data keeps each meeting's reminder apart.
                                                    intentBegin.setData(Uri.parse("meeting:" + meeting.getMeetingID()));
                                                    PendingIntent pi = PendingIntent.getBroadcast(mainActivity, InEventAlarmIntent.MEETING_CHECKIN, intentBegin, PendingIntent.FLAG_CANCEL_CURRENT
                                                            | PendingIntent.FLAG_UPDATE_CURRENT);
                                                    AlarmManager alarmManager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
                                                    alarmManager.cancel(pi);
                                                    alarmManager.set(AlarmManager.RTC_WAKEUP, dateBegin * 1000, pi);
                                                }
                                            }
                                        }
                                        // The meetings were appended after the lectures, so
                                        // sorting is needed to merge them by the models' ordering.
                                        Collections.sort(modelList);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Called on every outcome, so a failed meeting request still shows the
                        // lectures already loaded.
                        resumeLoader(modelList);
                    }

                    @Override
                    public Context getContext() {
                        return mainActivity;
                    }
                };
                if (!usersSchedule) {
                    Meeting.find(user.getTokenID(), globalContents.getCurrentEvent(), new DefAPI(responseListener));
                } else {
                    Meeting.find(user.getTokenID(), globalContents.getCurrentEvent(),
                            userFromSchedule, new DefAPI(responseListener));
                }
            }
        }


    }

    /**
     * Finds the page for a lecture's day by comparing "dd/MM" strings. A lecture dated 05/03
     * matches the page whose first item is on 05/03. It returns null when no page has that day,
     * including pages whose items are not loaded yet, because their getDay is empty.
     */
    public ScheduleDayFragment getFragmentForDay(Lecture lecture) {
        SimpleDateFormat formatToCheck = new SimpleDateFormat("dd/MM");
        formatToCheck.setTimeZone(TimeZone.getDefault());
        Date toCheck = new Date(lecture.getDate() * 1000L);
        String day = formatToCheck.format(toCheck);

        List<ScheduleDayFragment> fragments = adapter.getFragments();
        for (ScheduleDayFragment fragment : fragments) {
            if (fragment.getDay().equals(day)) {
                return fragment;
            }
        }
        return null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Staff users get their own menu variant; both variants are expected to contain the search
        // item.
        if (user != null && user.isStaff(getActivity())) {
            inflater.inflate(R.menu.schedule_staff, menu);
        } else {
            inflater.inflate(R.menu.schedule, menu);
        }
        MenuItem item = menu.findItem(R.id.item_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Submitting filters the current list in memory. Typing alone does nothing until the text
        // becomes empty, which runs a full non-forced load to bring the unfiltered schedule back.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            String query;
            @Override
            public boolean onQueryTextSubmit(String s) {
                query = s;
                new LoadSchedule(query);
                // Returning false leaves the default submit handling to the SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                if (query.equals("")) {
                    new LoadSchedule(false);
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.item_refresh:
                // Runs the loader directly instead of through loadSchedule, so the spinner is not
                // turned on first, though the network is still asked because the request counts as
                // a user request.
                new LoadSchedule(true);
                consumed = true;
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from the lecture selector. RESULT_OK means nothing to do and RESULT_CANCELED
        // means every lecture is already in the schedule. Any other result code is the activity ID
        // of the chosen lecture, as a picker sets it through setResult.
        if (requestCode == 2) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Do nothing
                    break;
                case Activity.RESULT_CANCELED:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_all_lecture_added);
                    break;
                default:
                    try {
                        // The chosen lecture is read from the local table by its ID, so it must
                        // already be stored.
                        final Lecture lecture = lectureDao.queryForId(resultCode);
                        // The lecture is shown on its day page and the pager moves there before
                        // the server confirms the bind.
                        ScheduleDayFragment fragment = getFragmentForDay(lecture);
                        if (fragment != null) {
                            fragment.addModel(lecture);
                            pager.setCurrentItem(fragment.getPos());
                        }
                        // After a successful bind, a lecture whose day had no page triggers a full
                        // reload so that page is built.
                        Delegate delegateBind = new Delegate() {
                            @Override
                            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String fileID) {
                                if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                                    SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_lecture_added);
                                    if (fragment == null) {
                                        loadSchedule(true);
                                    }
                                } else {
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                    // A refused bind takes the lecture off its page again.
                                    if (hasInternet)
                                        loadSchedule(true);
                                }
                            }

                            @Override
                            public Context getContext() {
                                return null;
                            }
                        };
                        // The bind is made for the signed-in user, or on behalf of the viewed
                        // person.
                        if (!usersSchedule) {
                            lecture.bind(user.getTokenID(), new DefAPI(delegateBind));
                        } else {
                            lecture.bind(user.getTokenID(), userFromSchedule, new DefAPI(delegateBind));
                        }
                    } catch (SQLException e) {
                        // A database failure shows a toast and does not bind.
                        ToastHelper.make(R.string.toastSomethingWentWrong, mainActivity);
                    }
            }
        } else if (requestCode == 1 && resultCode == 100) {
            loadSchedule(true);
        }
    }

    /**
     * One page of the pager for a single day. It is static so the framework can rebuild it, and it
     * finds its items by reading its parent's splitList at its own position.
     */
    public static class ScheduleDayFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {

        private View rootView;
        private ToolbarActivity mainActivity = null;
        private List<SortableModel> modelListForDay;
        private ScheduleAdapter adapter;
        private GlobalContents globalContents;
        private Person user;
        private AlertDialog dialog;
        private DatabaseHelper dh = null;
        private Dao<Lecture, Integer> lectureDao = null;
        private Dao<Meeting, Integer> meetingDao = null;
        private String title = "";
        private Person userFromSchedule = null;
        private boolean usersSchedule = false;
        /**
         * -1 until onCreate reads the position from the arguments or from the saved state.
         */
        private int pos = -1;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Keeps the position so a rebuilt page reads the same slot of splitList.
            outState.putInt("pos", pos);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mainActivity = (ToolbarActivity) getActivity();
            globalContents = GlobalContents.getGlobalContents(mainActivity);
            user = globalContents.getAuthenticatedUser();
            dh = ContentHelper.getDbHelper(getActivity());
            usersSchedule = mainActivity instanceof PersonScheduleActivity;
            if (usersSchedule) {
                userFromSchedule = ((PersonScheduleActivity) mainActivity).userFromSchedule;
            }
            // The first creation reads the pager's arguments; a recreated page reads the value it
            // saved.
            if (savedInstanceState == null) {
                pos = getArguments().getInt("pos", -1);
            } else {
                pos = savedInstanceState.getInt("pos", -1);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The list is registered with the parent under this page's position for the
            // pull-to-refresh check, which needs the page to be hosted by a ScheduleFragment.
            ListView listView = (ListView) rootView.findViewById(R.id.list);
            ((ScheduleFragment) getParentFragment()).setListView(pos, listView);
            adapter = new ScheduleAdapter(mainActivity);
            listView.setAdapter(adapter);
            // Loads the speakers and tags of each lecture in the background, then copies and sorts
            // the day's items. It needs the parent's splitList to hold an entry at this position.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    modelListForDay = new ArrayList<>();
                    ScheduleFragment parentFragment = ((ScheduleFragment) getParentFragment());
                    List<SortableModel> list = parentFragment.splitList.get(pos);
                    for (SortableModel model : list) {
                        if (model instanceof Lecture) {
                            Lecture lecture = (Lecture) model;
                            try {
                                // A lecture whose speakers or tags fail to load is logged and
                                // still shown.
                                lecture.populateSpeakers(dh);
                                lecture.getTags();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The items go into the page's own new list, so addModel does not change the
                    // parent's splitList.
                    modelListForDay.addAll(list);
                    Collections.sort(modelListForDay);
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // The list is handed to the adapter on the main thread.
                    adapter.setDataSet(modelListForDay);
                }
            }.execute();
            // The row's ViewHolder tag holds its model. A lecture opens its detail screen, unless
            // the activity acts as a picker; then the lecture's activity ID becomes the result
            // code and the activity closes, which the parent's code-2 branch reads as the chosen
            // lecture.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int arg2, long arg3) {
                    try {
                        ScheduleAdapter.ViewHolder viewHolder = (ScheduleAdapter.ViewHolder) view.getTag();
                        SortableModel model = viewHolder.object;
                        if (model instanceof Lecture) {
                            Lecture lecture = (Lecture) model;
                            if (!mainActivity.toSendMessage) {
                                // The detail screen gets the lecture through the shared contents,
                                // not through the intent.
                                GlobalContents.getGlobalContents(mainActivity).setCurrentLecture(lecture);
                                Intent intent = new Intent(mainActivity, LectureActivity.class);
                                if (usersSchedule) {
                                    intent.putExtra("usersSchedule", true);
                                    intent.putExtra("userFromScheduleId", userFromSchedule.getMemberID());
                                }
                                // Started through the parent, so the code-1 result reaches the
                                // parent's onActivityResult, which reloads on 100.
                                getParentFragment().startActivityForResult(intent, 1);
                                GlobalContents.slideTransitionBegin(mainActivity);
                            } else {
                                mainActivity.setResult(lecture.getActivityID());
                                mainActivity.finish();
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                            }
                        } else {
                            // Any model that is not a lecture is handled as a meeting and opened
                            // by its meeting ID.
                            Meeting meeting = (Meeting) model;
                            Intent intent = new Intent(mainActivity, MeetingSingleActivity.class);
                            intent.putExtra("meetingID", meeting.getMeetingID());
                            getParentFragment().startActivityForResult(intent, 1);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public int getPos() {
            return pos;
        }

        /**
         * The "dd/MM" of the first item, or an empty string while the page has no items, which
         * never equals a formatted day.
         */
        public String getDay() {
            SimpleDateFormat formatToCheck = new SimpleDateFormat("dd/MM");
            formatToCheck.setTimeZone(TimeZone.getDefault());
            String day = "";
            if (modelListForDay != null && modelListForDay.size() > 0) {
                Date toCheck = new Date(modelListForDay.get(0).getDate() * 1000L);
                day = formatToCheck.format(toCheck);
            }
            return day;
        }

        /**
         * Needs the page's items loaded first; the list is sorted again so the new item lands at
         * its time, and the adapter is reset.
         */
        public void addModel(SortableModel model) {
            modelListForDay.add(model);
            Collections.sort(modelListForDay);
            adapter.setDataSet(modelListForDay);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only the new-or-changed result of request code 1 triggers a reload.
            if (requestCode == 1 && resultCode == 100) {
                onRefresh();
            }
        }

        /**
         * A refresh from a page reloads the whole schedule, spinner included.
         */
        @Override
        public void onRefresh() {
            ((ScheduleFragment) getParentFragment()).loadSchedule(true);
        }

        public String getTitle() {
            return title;
        }

    }

    /**
     * Collects a meeting slot through four dialogs in turn: place and capacity, date, start time,
     * duration. Each one opens the next only from its positive button, so a cancel at any step
     * ends the chain without a request. The values gather in these fields.
     */
    private class NewMeeting {
        private Calendar dateBegin = new GregorianCalendar();
        /**
         * Both start at the moment of construction; the dialogs overwrite the date, the hour and
         * the minute.
         */
        private Calendar dateEnd = new GregorianCalendar();
        private String spot;
        private int capacity;

        public NewMeeting() {
            askForSpot();
        }

        private void askForSpot() {
            View v = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_place, null);
            final MaterialEditText spot = (MaterialEditText) v.findViewById(R.id.spot);
            final NumberPicker capacity = (NumberPicker) v.findViewById(R.id.capacity);
            // The capacity can be chosen from 1 to 99.
            capacity.setMinValue(1);
            capacity.setMaxValue(99);
            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(v)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Log.d("MEETINGADD", "BEFORE SET SPOT");
                            // The dialog's local views hide these fields, hence the qualified
                            // names.
                            NewMeeting.this.spot = spot.getText().toString();
                            NewMeeting.this.capacity = capacity.getValue();
                            Log.d("MEETINGADD", "AFTER SET SPOT");
                            askForDate();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void askForDate() {
            Log.d("MEETINGADD", "ASK FOR DATE");
            View v = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_date, null);
            final DatePicker date = (DatePicker) v.findViewById(R.id.date);
            Log.d("MEETINGADD", "BEGIN OF SET MIN/MAX TIMES");
            // The event's begin and end are strings in seconds; multiplied by 1000 they become the
            // millisecond bounds the picker needs, so only days inside the event can be chosen.
            date.setMinDate(Long.parseLong(globalContents.getCurrentEvent().getDateBegin()) * 1000L);
            date.setMaxDate(Long.parseLong(globalContents.getCurrentEvent().getDateEnd()) * 1000L);
            Log.d("MEETINGADD", "BEGIN OF DIALOG");
            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(v)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int day = date.getDayOfMonth();
                            // The picker's month is 0-based like Calendar's, so it is passed
                            // unchanged.
                            int month = date.getMonth();
                            int year = date.getYear();
                            NewMeeting.this.dateBegin.set(year, month, day);
                            askForTime();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }


        private void askForTime() {
            View v = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_time, null);
            final TimePicker time = (TimePicker) v.findViewById(R.id.time);
            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(v)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int hh = time.getCurrentHour();
                            int mm = time.getCurrentMinute();
                            // The picker returns a 0-23 hour
                            NewMeeting.this.dateBegin.set(Calendar.HOUR_OF_DAY, hh);
                            NewMeeting.this.dateBegin.set(Calendar.MINUTE, mm);
                            askForDuration();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void askForDuration() {
            View v = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_duration, null);
            final NumberPicker duration = (NumberPicker) v.findViewById(R.id.minutes);
            // The duration is 0 to 60 minutes; 0 gives an end equal to the start.
            duration.setMinValue(0);
            duration.setMaxValue(60);
            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(v)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int minutes = duration.getValue();
                            // The end is the start plus the minutes, and Calendar carries across
                            // the hour or day: 14:30 plus 45 gives 15:15, and 23:50 plus 20 gives
                            // 00:10 on the next day.
                            NewMeeting.this.dateEnd.setTime(dateBegin.getTime());
                            NewMeeting.this.dateEnd.add(Calendar.MINUTE, minutes);
                            createNewMeeting();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void createNewMeeting() {
            // Blocks touches outside it while the request runs; every branch of the callback
            // dismisses it.
            final ProgressDialog progress = new ProgressDialog(mainActivity);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.progress_please_wait));
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            Delegate responseListener = new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String fileID) {
                    // The new meetings in the answer are stored in the own schedule but not added
                    // to the list shown; they appear with the reload.
                    if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                        try {
                            JSONArray jMeetingArray = result.getJSONArray("data");
                            for (int i = 0; i < jMeetingArray.length(); i++) {
                                Meeting meeting = new Meeting(jMeetingArray.getJSONObject(i), mainActivity);
                                if (!usersSchedule) {
                                    meeting.saveToBD(mainActivity);
                                }
                            }
                            SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_new_meeting_slot);
                            // Reloads without forcing the spinner, so the new slot appears: the
                            // stored rows are drawn again, or the network's when the lectures are stale.
                            loadSchedule(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    } else {
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                    progress.dismiss();
                }

                @Override
                public Context getContext() {
                    return null;
                }
            };
            // Created for the signed-in user, or on behalf of the viewed person.
            if (!usersSchedule) {
                Meeting.create(user.getTokenID(), globalContents.getCurrentEvent(), dateBegin, dateEnd, spot, capacity, new DefAPI(responseListener));
            } else {
                Meeting.create(user.getTokenID(), globalContents.getCurrentEvent(), dateBegin, dateEnd, spot, capacity, userFromSchedule, new DefAPI(responseListener));
            }
        }
    }

    /**
     * Serves day pages from a list that each load replaces wholesale, so the pager is rebuilt
     * rather than patched.
     */
    public class SchedulePagerAdapter extends FragmentStatePagerAdapter {

        private List<ScheduleDayFragment> fragmentList;
        private FragmentManager fm;

        public SchedulePagerAdapter(FragmentManager fm, List<ScheduleDayFragment> fragmentList) {
            super(fm);
            this.fm = fm;
            this.fragmentList = fragmentList;
        }

        /**
         * The old pages are removed from the fragment manager before the new list is taken, so
         * previous days are not left attached. An empty old list needs no transaction.
         */
        public void setFragmentList(List<ScheduleDayFragment> fragmentList) {
            if (this.fragmentList != null && !this.fragmentList.isEmpty()) {
                FragmentTransaction ft = fm.beginTransaction();
                for (Fragment fragment : this.fragmentList) {
                    ft.remove(fragment);
                }
                // Loads may finish while the screen is in the background, after its state was
                // saved.
                ft.commitAllowingStateLoss();
            }
            this.fragmentList = fragmentList;
            // With getItemPosition returning POSITION_NONE, this makes the pager discard and
            // recreate every page.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // No page keeps its place across a change, because a new load may have different days
            // at the same positions.
            return POSITION_NONE;
        }

        public List<ScheduleDayFragment> getFragments() {
            return fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each page's title is its title field, which starts as an empty string; the tab strip
            // shows the custom header views instead.
            return fragmentList.get(position).getTitle();
        }

        public void refresh(int pos) {
            // Asks this fragment's adapter to instantiate the page at pos in the pager.
            ScheduleFragment.this.adapter.instantiateItem(pager, pos);
        }

    }

}
