/*
 * Shows the events a user can open, first from the local database and then from paged server
 * requests, and guides the user through opening or enrolling in the chosen event. A nested loader
 * serves both the normal list and a search list, each with its own adapter, page counter and
 * offset, and stores the events it receives. A tap either opens the event screen at once or starts
 * a chain of asynchronous steps: passcode check, event refresh, headline, binding, privacy and
 * tags. Dialog listeners and network delegates hand each step to the next, and the static
 * lockLoadEvent flag is set while a chain runs and cleared where it ends, so a second tap does not
 * start another. Before the event screen opens, background preloads store the event's schedule,
 * people and speakers, and the schedule step may set alarms.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEventAlarmIntent;
import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.adapter.TagsAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEventFragment extends Fragment {
    /**
     * Inflated in onCreateView; the views below are all looked up from it in onViewCreated.
     */
    private View rootView = null;
    /**
     * The host activity, cast once in onCreate; its globalContents, coordinatorLayout, tracking
     * and unavailableContentHandler are used throughout.
     */
    private ProfileEventActivity mainActivity = null;
    private GlobalContents globalContents;
    /**
     * Null when no one is signed in. It decides whether list requests carry a token and whether a
     * tap on an event goes to sign-in first, and it is read again after a successful sign-in
     * result.
     */
    private Person user = null;

    /**
     * Supplies the flags that hide the search bar and that turn on schedule alarms in
     * PreloadSchedule.
     */
    private CompanyTool companyTool;

    /**
     * Holds the normal event list; searchAdapter holds search results, and the ListView is
     * switched between the two as a search starts or is cleared.
     */
    private EventsAdapter adapter = null;
    private EventsAdapter searchAdapter = null;

    private SearchView editSearch;
	private ListView eventsList = null;
	private EventsLoader eventsLoader;
	private SwipeRefreshLayout mPullToRefreshLayout;
	private View layoutSignIn;
    private DatabaseHelper dh = null;
    private Dao<Event,Integer> eventDao = null;
    private ContentHelper contentHelper;
    /**
     * Start position of the next page of the normal list. requestResults sets it from the page
     * counter and the size of the last reply, and onRefresh resets it to 0.
     */
    private int offset = 0;
    /**
     * Rows from the local query in onViewCreated. They are used only for the first display before
     * the network replies, and onRefresh sets the field to null.
     */
    private List<Event> events = null;
    /**
     * True while a page asked for by scrolling is pending, so that an empty reply does not bring
     * up the no-content placeholder; every successful reply resets it.
     */
    private boolean infiniteScroll = false;

    /**
     * Remembers the tapped event so it can be loaded after a sign-in, or by the
     * automatic-enrollment branch of the click handler.
     */
    private int lastEventClickedID = -1;
    /**
     * Static, so one flag is shared by all instances of this fragment in the process. While true,
     * a tap on an automatic-enrollment event is ignored, so two enrollment chains cannot run
     * together.
     */
    private static boolean lockLoadEvent = false;

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without setHasOptionsMenu the fragment's onCreateOptionsMenu is not called. Retaining
		// the instance keeps this object and its fields across recreation of the activity.
		setHasOptionsMenu(true);
        setRetainInstance(true);

        // The host must be a ProfileEventActivity; any other activity makes this cast throw.
        mainActivity = (ProfileEventActivity) getActivity();

        globalContents = mainActivity.globalContents;

        contentHelper = ContentHelper.getContentHelper(mainActivity);

        companyTool = GlobalContents.getCompanyTool(getActivity());
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_events, container, false);
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read here, after onCreate, so that a sign-in completed before the view was rebuilt is
        // picked up.
        user = globalContents.getAuthenticatedUser();

        layoutSignIn = rootView.findViewById(R.id.layoutSignIn);

        // The sign-in banner only shows for anonymous users; a later sign-in result hides it again
        // in onActivityResult.
        if (user == null) {
            layoutSignIn.setVisibility(View.VISIBLE);

            View actionSignIn = rootView.findViewById(R.id.actionSignIn);

            actionSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    // Request code 6 marks a sign-in started from the banner; onActivityResult
                    // treats it apart from code 8, which comes from tapping an event.
                    startActivityForResult(intent, 6);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        dh = ContentHelper.getDbHelper(mainActivity);
        editSearch = (SearchView) rootView.findViewById(R.id.editSearch);
        // Keeps the search field expanded instead of collapsed behind an icon.
        editSearch.setIconifiedByDefault(false);

        eventsList = (ListView) rootView.findViewById(R.id.listView);
        adapter = new EventsAdapter(mainActivity);
        searchAdapter = new EventsAdapter(mainActivity);
        // The normal adapter is shown first; the search listener swaps in searchAdapter only while
        // there is query text.
        eventsList.setAdapter(adapter);

        View layoutSearchEvents = rootView.findViewById(R.id.layoutSearchEvents);
        // When the company's settings turn the search bar off, its whole container is removed from
        // the layout.
        if (!companyTool.isSearchBar()) {
            layoutSearchEvents.setVisibility(View.GONE);
        }

        try {
            eventDao = dh.getEventDao();

            // Keeps events that are approved ("1"), plus unapproved ("0") ones whose dateEnd in
            // seconds has not yet passed. For example, with the clock at 1000 s, an unapproved
            // event ending at 1000 is kept and one ending at 999 is dropped, while an approved
            // event is kept whatever its dateEnd.
            QueryBuilder<Event,Integer> query = eventDao.queryBuilder();
            Where<Event,Integer> where = query.where();
            where.or(
                    where.and(
                            where.eq("approved", "0"),
                            where.ge("dateEnd", String.valueOf(Calendar.getInstance().getTimeInMillis()/1000))
                    ),
                    where.eq("approved", "1")
            );
            // Passing false sorts descending, so the latest beginning comes first.
            query.orderBy("dateBegin", false);
            events = eventDao.query(query.prepare());

        } catch (SQLException e) {
            // On failure events stays null, and showStoredEvents turns that into an empty list and
            // shows the no-content placeholder.
            e.printStackTrace();
        }

        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The tapped row is always taken from the normal adapter.
                Event event = adapter.getItem(position);
                lastEventClickedID = event.getEventID();
                // Three outcomes: anonymous users are sent to sign-in with code 8; events without
                // automatic enrollment open at once; the rest go through loadEventFlow unless a
                // chain is already running.
                if (user == null) {
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    startActivityForResult(intent, 8);
                    GlobalContents.slideTransitionBegin(getActivity());
                } else if (!event.isAutomaticEnrollment()){
                    // Opening directly ends any chain, so the guard is released before the
                    // activity finishes. The schedule and people preloads start now and keep
                    // running after this screen closes.
                    lockLoadEvent = false;
                    new PreloadSchedule(event);
                    new PreloadNetworking(event);
                    globalContents.setCurrentEvent(event);
                    globalContents.storeCurrentEventForSession();
                    Intent intent = new Intent(mainActivity, EventActivity.class);
                    mainActivity.startActivity(intent);
                    // Closing the profile screen leaves the event screen as the one in front.
                    mainActivity.finish();
                } else {
                    if (!lockLoadEvent){
                        loadEventFlow(lastEventClickedID);
                    }
                }
            }
        });

        // this is our SwipeRefreshLayout
        mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

        // bind it to our listview
        mPullToRefreshLayout.setScrollView(eventsList);
        // The shared helper gives the refresh spinner the app's colours.
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        // Building the loader shows the stored events right away and wires the scroll and search
        // listeners. The first network refresh runs half a second later through a Handler on the
        // main thread.
        eventsLoader = new EventsLoader();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                eventsLoader.onRefresh();
            }
        },500);
    }

    /**
     * Reads the event from the local database by id and picks a path: a missing row shows an
     * error; a private event that is not yet approved goes through the passcode dialog; an
     * approved event opens at once; a public, unapproved event is refreshed from the server. Each
     * path that ends here releases lockLoadEvent, and the others leave it to the dialog or
     * delegate that follows.
     */
    private void loadEventFlow(int eventID){
        // Set first so that taps arriving while this flow is open are ignored by the click
        // handler.
        lockLoadEvent = true;
        try {
            final Event event = eventDao.queryForId(eventID);
            if (event == null){
                ToastHelper.make(R.string.toastSomethingWentWrong, getActivity());
                lockLoadEvent = false;
            } else if (!event.isPublic() && !event.getApproved().equals("1")){
                // check for the enrollment date
                Calendar dateEnd = new GregorianCalendar();
                Calendar now = new GregorianCalendar();
                // The enrollment end is stored as seconds in a string and is turned into
                // milliseconds here. For example, "100" becomes 100000 ms, and once the current
                // time reaches that value the flow stops with the enrollment-ended message. A
                // value that is not a number throws NumberFormatException, which the outer catch
                // handles by releasing the guard.
                dateEnd.setTime(new Timestamp(Long.parseLong(event.getEnrollmentEnd()) * 1000));
                dateEnd.setTimeZone(TimeZone.getDefault());
                now.setTimeZone(TimeZone.getDefault());
                if (now.getTimeInMillis() >= dateEnd.getTimeInMillis()){
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEnrollmentEnd);
                    lockLoadEvent = false;
                } else {
                    // Records that the passcode screen was shown for this event, with the current
                    // time in milliseconds.
                    mainActivity.tracking.track(new Tracking.Data(
                        eventID,
                        "screen/passcode",
                        0,
                        new Date().getTime()
                    ));

                    View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_password, null);

                    // The positive button gets a null listener here and a real one in onShow. A
                    // listener attached through getButton after showing does not close the dialog
                    // on its own, so a wrong or empty passcode leaves the dialog open.
                    final AlertDialog askPassword = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.passwordDialogTitle)
                            .setView(layout)
                            .setPositiveButton("OK", null)
                            .setNegativeButton(getString(R.string.buttonCancel),null)
                            .setCancelable(false)
                            .create();

                    // Shown instead of the passcode dialog once the stored failure count for this
                    // event reaches five.
                    final AlertDialog blocked = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.passwordBlocked)
                            .setPositiveButton("OK",null)
                            .setCancelable(false)
                            .create();

                    final MaterialEditText password = (MaterialEditText) layout.findViewById(R.id.editPassword);
                    final Button requestPassword = (Button) layout.findViewById(R.id.buttonRequestPassword);

                    askPassword.setOnShowListener(new DialogInterface.OnShowListener() {
                        // The failure count is read once, when the listener is built, and this
                        // field is then increased and written back on each 403 reply.
                        int tries = contentHelper.getTriesForPassword(getActivity(), event);
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button positive = askPassword.getButton(AlertDialog.BUTTON_POSITIVE);
                            Button negative = askPassword.getButton(AlertDialog.BUTTON_NEGATIVE);

                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Spaces at the ends and every dot are removed before
                                    // checking; for example " 12.34 " is sent as "1234", and "..."
                                    // becomes empty and triggers the too-short error.
                                    String passwordGiven = password.getText().toString().trim().replace(".","");
                                    if (passwordGiven.length() == 0) {
                                        password.setError(getString(R.string.errTextTooShort));
                                    } else {
                                        // Blocks the dialog while the check is in flight;
                                        // requestResults dismisses it first, whatever the outcome.
                                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setMessage(getString(R.string.progress_please_wait));
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();

                                        Delegate delegate = new Delegate() {
                                            @Override
                                            public Context getContext() {
                                                return getActivity();
                                            }

                                            @Override
                                            public void bitmapDelegate(Bitmap bm, int position, int id) {
                                            }

                                            @Override
                                            public DefAPI getAPI() {
                                                return null;
                                            }

                                            @Override
                                            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
                                                progressDialog.dismiss();
                                                if (hasInternet){
                                                    // 403 means a wrong passcode: the count goes up and
                                                    // is saved, and the button for requesting the
                                                    // passcode by email appears. When the count reaches
                                                    // 5 the dialog is replaced by the blocked notice.
                                                    // 200 records the correct passcode and closes the
                                                    // dialog; any other status closes it with a network
                                                    // error.
                                                    switch(response.getStatusLine().getStatusCode()){
                                                        case HttpURLConnection.HTTP_FORBIDDEN: // 403
                                                            password.setError(getString(R.string.passwordIncorrect));
                                                            tries += 1;
                                                            contentHelper.setTriesForPassword(getActivity(),event,tries);
                                                            requestPassword.setVisibility(View.VISIBLE);
                                                            if (tries == 5){
                                                                askPassword.dismiss();
                                                                blocked.show();
                                                            }
                                                            break;
                                                        case HttpURLConnection.HTTP_OK: // 200
                                                            // This record is what the dismiss listener checks
                                                            // before continuing to the event refresh.
                                                            contentHelper.setHasGivenCorrectPassword(getActivity(),event);
                                                            askPassword.dismiss();
                                                            break;
                                                        default:
                                                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                                            askPassword.dismiss();
                                                            break;
                                                    }
                                                } else {
                                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                                    askPassword.dismiss();
                                                }
                                            }
                                        };
                                        DefAPI defAPI = new DefAPI(delegate);
                                        // The passcode is checked by the server for the signed-in
                                        // user's token; the reply comes back to the delegate
                                        // above.
                                        event.checkAccessCode(user.getTokenID(), passwordGiven, defAPI);
                                    }
                                }
                            });

                            negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Cancelling closes the dialog, and the dismiss listener then
                                    // releases the guard because no correct passcode is recorded.
                                    askPassword.dismiss();
                                }
                            });

                            requestPassword.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens a chooser for sending an email to the event's address,
                                    // with subject and body formatted from the event name.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setData(Uri.parse("mailto:"));
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{event.getEmail()});
                                    intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.subjectRequestPassword), event.getName()));
                                    intent.putExtra(Intent.EXTRA_TEXT,String.format(getString(R.string.messageRequestPassword), event.getName()));
                                    startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));
                                }
                            });
                        }
                    });

                    // Every way the passcode dialog closes (cancel, success, error, block) ends
                    // here. Only a recorded correct passcode continues to RefreshEventInformation;
                    // any other outcome releases the guard so the user can tap again.
                    askPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (globalContents.hasGivenCorrectPassword(event)){
                                new RefreshEventInformation(event);
                            } else {
                                lockLoadEvent = false;
                            }
                        }
                    });
                    // A user who already failed five times gets the blocked notice straight away
                    // and the passcode dialog is never shown.
                    if (contentHelper.getTriesForPassword(getActivity(),event) >= 5){
                        blocked.show();
                        lockLoadEvent = false;
                    } else {
                        askPassword.show();
                    }
                }
            } else if (event.getApproved().equals("1")){
                // The user's record is refreshed for this event before the preloads start and the
                // event screen opens.
                user.refresh(event,mainActivity);
                new PreloadSchedule(event);
                new PreloadNetworking(event);
                lockLoadEvent = false;
                globalContents.setCurrentEvent(event);
                globalContents.storeCurrentEventForSession();
                Intent intent = new Intent(mainActivity, EventActivity.class);
                mainActivity.startActivity(intent);
                mainActivity.finish();
            } else {
                // Public events that are not approved yet are fetched again from the server, which
                // then decides between opening and enrollment.
                new RefreshEventInformation(event);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            lockLoadEvent = false;
        } catch (SQLException e) {
            e.printStackTrace();
            lockLoadEvent = false;
        }

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Signed-in users get the profile_event menu; anonymous users get only the refresh menu.
        // onActivityResult invalidates the menu after a sign-in so it is rebuilt here.
        if (user != null) {
            inflater.inflate(R.menu.profile_event, menu);
        } else {
            inflater.inflate(R.menu.refresh, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                eventsLoader.onRefresh();
                return true;
            case R.id.action_profile:
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // Started through the activity rather than the fragment, so the result is
                // delivered to the activity's onActivityResult and not to this fragment's.
                getActivity().startActivityForResult(intent, 1);
                GlobalContents.slideTransitionBegin(getActivity());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 6 is a sign-in from the banner and code 8 a sign-in from tapping an event. Both
		// hide the banner, reload the user and the list, and rebuild the menu. A
		// NullPointerException, for example from a view or loader not yet created, is swallowed
		// and leaves the screen as it was.
		switch (requestCode) {
            case 6:
                if (resultCode == 106) {// if sign in has succeeded
                    try {
                        layoutSignIn.setVisibility(View.GONE);
                        user = globalContents.getAuthenticatedUser();
                        eventsLoader.onRefresh();
                        mainActivity.invalidateOptionsMenu();
                    } catch (NullPointerException ignored) {
                    }
                }
                break;
            case 8:
                if (resultCode == 106) {// if sign in has succeeded
                    try {
                        // After a sign-in from a tap the guard is held until the list request
                        // answers. The tapped event is only opened automatically when the
                        // refreshed list holds exactly one event; otherwise the user taps again.
                        lockLoadEvent = true;
                        layoutSignIn.setVisibility(View.GONE);
                        user = globalContents.getAuthenticatedUser();
                        eventsLoader.onRefresh();
                        mainActivity.invalidateOptionsMenu();
                    } catch (NullPointerException ignored) {
                    }
                }
                break;
        }
    }

	/**
	 * Loads pages of events for the normal list and for searches, stores them, and fills the
	 * matching adapter. It is the pull-to-refresh listener and the delegate for its own list and
	 * search requests, and the counters and flags below hold the paging state of each mode
	 * separately.
	 */
	class EventsLoader extends Delegate implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
		/**
		 * One DefAPI built with this loader as its delegate is used for every list and search
		 * request, so each of their replies reaches requestResults below.
		 */
		private DefAPI api;
		/**
		 * The latest query text, set by both search callbacks.
		 */
		public String searchQuery;

		/**
		 * True until the first normal page arrives; that page replaces the adapter's contents, and
		 * later pages are appended.
		 */
		public boolean firstLoad = true;
		public int counter = 0;

		/**
		 * Picks which list the next request and reply belong to; it is set by the search callbacks
		 * and read by loadEvents, the scroll listener and requestResults.
		 */
		public boolean isInSearch = false;
		public boolean firstLoadForSearch = true;
		/**
		 * Set while a search request is pending, so a new search is not sent until a reply clears
		 * it.
		 */
		public boolean loading = false;
		public int searchOffset = 0;
		public int searchCounter = 0;

        public EventsLoader() {
			// Registering here lets a pull gesture call onRefresh.
			mPullToRefreshLayout.setOnRefreshListener(this);
            api = new DefAPI(this);

            // Fills the list from the database before any network request, so something shows
            // during the delayed first refresh.
            showStoredEvents();
            eventsList.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Pages are only requested once the list holds more than 10 rows. The next
                    // page uses the offset of the current mode, with the user's token when signed
                    // in.
                    if (totalItemsCount > 10) {
                        infiniteScroll = true;
                        mainActivity.unavailableContentHandler.dismiss();
                        if (!isInSearch){
                            if (user != null){
                                Event.getEventsForPerson(user.getTokenID(),"best-fit", offset, api);
                            }else {
                                Event.getEvents(offset, api);
                            }
                        } else {
                            if (user != null){
                                Event.find(user.getTokenID(), searchQuery, searchOffset, api);
                            } else {
                                Event.find(searchQuery, searchOffset, api);
                            }
                        }
                    }
                }
            });

			editSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				// Chooses the adapter by whether there is any query text, then sends a search only
				// for three or more characters and only when none is pending. For example "ab"
				// switches to the empty search list without a request, and "abc" asks for results
				// from offset 0.
				private void search() {
					if (searchQuery.length() > 0) {
						isInSearch = true;
						eventsList.setAdapter(searchAdapter);
					} else {
						isInSearch = false;
						eventsList.setAdapter(adapter);
					}

					if (searchQuery.length() >= 3 && !loading) {
						loading = true;
						searchOffset = 0;
                        mainActivity.unavailableContentHandler.dismiss();
						if (user != null){
							Event.find(user.getTokenID(), searchQuery, searchOffset, api);
						} else {
							Event.find(searchQuery, searchOffset, api);
						}
					}
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					try {
                        mainActivity.unavailableContentHandler.dismiss();
                    } catch (Exception ignored){}
					// if it is not the first load
					if(!firstLoad){
						firstLoadForSearch = true;
						searchQuery = query;
						if (searchQuery.equals("")) {
							isInSearch = false;
							eventsList.setAdapter(adapter);
						} else {
							search();
	                        eventsList.setAdapter(searchAdapter);
						}
                        GlobalContents.dismissKeyboard(mainActivity);
					}
					return false;
				}

		        @Override
				public boolean onQueryTextChange(String query) {
	                searchQuery = query;
					if (searchQuery.equals("")) {
                        try {
                            mainActivity.unavailableContentHandler.dismiss();
                        } catch (Exception ignored){}
						isInSearch = false;
						eventsList.setAdapter(adapter);
                        GlobalContents.dismissKeyboard(mainActivity);
					}
					return true;
				}

			});
		}

        /**
         * Shows at most the first 25 stored events, which matches the page size used to compute
         * offsets. An empty or missing list shows the no-content placeholder.
         */
        private void showStoredEvents() {
            List<Event> eventList = new ArrayList<Event>();
            if (events == null) events = new ArrayList<Event>();
            int len = events.size();
            if (len == 0) {
                mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
            }
            for (int i = 0; i < len; i++) {
                if (i >= 25) break;
                Event event = events.get(i);
                eventList.add(event);
            }
            adapter.setDataList(eventList);
        }

		/**
		 * Starts the spinner, hides the placeholder and requests the page for the current mode at
		 * its current offset. onRefresh calls it after resetting both modes to their first page.
		 */
		private void loadEvents() {
			mPullToRefreshLayout.setRefreshing(true);
            mainActivity.unavailableContentHandler.dismiss();
            if (!isInSearch){
                if (user != null){
                    Event.getEventsForPerson(user.getTokenID(),"best-fit", offset, api);
                }else {
                    Event.getEvents(offset, api);
                }
            } else {
                if (user != null){
                    Event.find(user.getTokenID(), searchQuery, searchOffset, api);
                } else {
                    Event.find(searchQuery, searchOffset, api);
                }
            }
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {
			final List<Event> eventList = new ArrayList<Event>();

			if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            // This local array hides the events field of the fragment, which is
                            // left unchanged here.
                            JSONArray events = result.getJSONArray("data");

                            int len = events.length();

                            if (!isInSearch) {
                                // The placeholder only appears for an empty first page of a mode,
                                // not for an empty page reached by scrolling.
                                if (len == 0 && firstLoad && !infiniteScroll)
                                    mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
                            } else {
                                if (len == 0 && firstLoadForSearch && !infiniteScroll)
                                    mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
                            }

                            int i, shown = 0;

                            // Each event is written to the database with createOrUpdate, so later
                            // launches show it from the local query.
                            for (i = 0; i < len; i++) {
                                Event event = new Event(events.getJSONObject(i));
                                shown++;
                                eventDao.createOrUpdate(event);
                                eventList.add(event);
                            }

                            if (shown == 0 && !infiniteScroll)
                                mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);

                            if(!isInSearch) {
                                // The page counter times 25 plus this page's size. For example:
                                // first page of 25 gives offset 25 and counter 1; the second page
                                // of 25 gives 1*25+25 = 50; a third page of 10 gives 2*25+10 = 60.
                                offset = counter * 25 + i;
                                counter++;
                            }else{
                                searchOffset = searchCounter * 25 + i;
                                searchCounter++;
                            }

                            infiniteScroll = false;
                            mPullToRefreshLayout.setRefreshing(false);

                            if (!isInSearch) {
                                // The first normal page replaces the rows shown from the database;
                                // later pages are appended.
                                if (firstLoad) {
                                    adapter.setDataList(eventList);
                                    firstLoad = false;
                                    // A first page holding exactly one event opens it without a
                                    // tap: anonymous users are sent to sign-in with code 8 and
                                    // that event is remembered, and signed-in users go straight
                                    // into loadEventFlow.
                                    if (eventList.size() == 1) {
                                        if (user == null) {
                                            Intent intent = new Intent(getActivity(), SignInActivity.class);
                                            ProfileEventFragment.this.startActivityForResult(intent, 8);
                                            lastEventClickedID = eventList.get(0).getEventID();
                                            GlobalContents.slideTransitionBegin(getActivity());
                                        } else {
                                            lockLoadEvent = true;
                                            loadEventFlow(eventList.get(0).getEventID());
                                        }
                                    }
                                } else {
                                    adapter.addToDataList(eventList);
                                }
                                eventsList.setAdapter(adapter);
                            } else {
                                // A search reply clears the pending flag so the next search can be
                                // sent.
                                loading = false;
                                if (firstLoadForSearch) {
                                    searchAdapter.setDataList(eventList);
                                    firstLoadForSearch = false;
                                } else {
                                    searchAdapter.addToDataList(eventList);
                                }
                                eventsList.setAdapter(searchAdapter);
                            }
                        } catch (SQLException e) {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            e.printStackTrace();
                        } catch (JSONException e) {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            e.printStackTrace();
                        }
                        break;
                    default:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        break;
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
            mPullToRefreshLayout.setRefreshing(false);
            // Any response to the events request releases the open-event guard, including the one
            // set by the sign-in result for request code 8, and lets the next search be sent.
            lockLoadEvent = false;
            loading = false;
        }

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		@Override
		public void onRefresh() {
			mPullToRefreshLayout.setRefreshing(true);
			counter = 0;
			offset = 0;
			searchOffset = 0;
			// Drops the local rows, which are not shown again after this.
			events = null;
			searchCounter = 0;
			firstLoad = true;
			firstLoadForSearch = true;
			loadEvents();
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}
	}

    /**
     * Fetches the latest data of one event with the user's token while a progress dialog blocks
     * the screen. Its reply either opens the event or, if enrollment is still open, starts
     * GatherUserInfo; every other outcome releases lockLoadEvent.
     */
    class RefreshEventInformation extends Delegate{
        private ProgressDialog progressDialog;
        public RefreshEventInformation(Event event){
            mPullToRefreshLayout.setRefreshing(true);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            event.refresh(user.getTokenID(), new DefAPI(this));
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {}

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            // Only the first element of data is used; an empty array throws
                            // JSONException and is reported as a network error.
                            JSONObject obj = result.getJSONArray("data").getJSONObject(0);
                            Event event = new Event(obj);
                            event.saveToBD(mainActivity);
                            // An approved event opens straight away; otherwise the enrollment end
                            // is checked before the user is enrolled.
                            if (event.getApproved().equals("1")) {
                                new PreloadSchedule(event);
                                new PreloadNetworking(event);
                                lockLoadEvent = false;
                                globalContents.setCurrentEvent(event);
                                globalContents.storeCurrentEventForSession();
                                Intent intent = new Intent(mainActivity, EventActivity.class);
                                mainActivity.startActivity(intent);
                                mainActivity.finish();
                            } else {
                                // check for the enrollment date
                                Calendar dateEnd = new GregorianCalendar();
                                Calendar now = new GregorianCalendar();
                                // Same check as in loadEventFlow: the end in seconds is turned
                                // into milliseconds and compared with the current time.
                                dateEnd.setTime(new Timestamp(Long.parseLong(event.getEnrollmentEnd()) * 1000));
                                dateEnd.setTimeZone(TimeZone.getDefault());
                                now.setTimeZone(TimeZone.getDefault());
                                if (now.getTimeInMillis() >= dateEnd.getTimeInMillis()){
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEnrollmentEnd);
                                    lockLoadEvent = false;
                                } else {
                                    GlobalContents.dismissKeyboard(getActivity());
                                    // The keyboard may still be up from the passcode dialog, so it
                                    // is hidden before the headline dialog appears.
                                    new GatherUserInfo(event);
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            e.printStackTrace();
                            lockLoadEvent = false;
                        }
                        break;
                    default:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        lockLoadEvent = false;
                        break;
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                lockLoadEvent = false;
            }
            // The spinner and progress dialog are cleared whichever branch ran.
            mPullToRefreshLayout.setRefreshing(false);
            progressDialog.dismiss();
        }

    }

    /**
     * Runs the enrollment dialogs for one event in order. Each step starts the next from a dismiss
     * listener, a button or a network reply, so they cannot overlap; a failed binding or a failed
     * tags fetch ends the chain and releases lockLoadEvent.
     */
    class GatherUserInfo {
        private Event event;

        public GatherUserInfo(Event event) {
            mPullToRefreshLayout.setRefreshing(true);

            this.event = event;

            /*
             * Enrollment flow, one asynchronous step after another:
             * 1. update headline
             * 2. bind to the event
             * 3. update privacy for the event
             * 4. fetch the event's tags and update the chosen ones
             */
            askForHeadline();
        }

		/**
		 * The dialog cannot be cancelled and stays open until the headline is long enough; closing
		 * it sends the headline and starts the binding.
		 */
		private void askForHeadline(){
			View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_update_headline, null);
			final AlertDialog askHeadline = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.headlineDialogTitle)
				.setView(layout)
				.setPositiveButton("OK", null)
				.setCancelable(false)
				.create();

			final MaterialEditText editHeadline = (MaterialEditText) layout.findViewById(R.id.editHeadline);
			// Starts with the user's current headline, so a long enough one can be confirmed
			// unchanged.
			editHeadline.setText(user.getHeadline());

			askHeadline.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					Button positive = askHeadline.getButton(AlertDialog.BUTTON_POSITIVE);

					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// At least 8 characters are needed; for example "Engineer" (8) passes
							// and "Manager" (7) shows the error.
							if (editHeadline.getText().toString().length() < 8) {
								editHeadline.setError(getString(R.string.errTextTooShort8));
							} else
								askHeadline.dismiss();
						}
					});
				}
			});

			askHeadline.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The headline update and the binding request are sent one after the other
					// without waiting for the update's reply.
					new UpdateHeadline(editHeadline.getText().toString());
					enrollToEvent();
				}
			});

			askHeadline.show();
		}

		/**
		 * Binds the user to the event on the server. 406 means enrollment has closed; 200 marks
		 * the event approved locally, saves it, refreshes the user, starts the preloads and moves
		 * on to privacy; any other result ends the chain.
		 */
		private void enrollToEvent() {
			final ProgressDialog dialog = new ProgressDialog(mainActivity);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.progress_please_wait));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			event.bind(user.getTokenID(), new DefAPI(new Delegate() {

				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {
					dialog.dismiss();
					if (hasInternet){
						switch (response.getStatusLine().getStatusCode()){
							case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // 406
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEnrollmentEnd);
								lockLoadEvent = false;
								break;
							case HttpURLConnection.HTTP_OK:
								// Saving the event as approved lets later taps take the direct
								// branch of loadEventFlow.
								event.setApproved("1");
								event.saveToBD(mainActivity);
								user.refresh(event,mainActivity);
								new PreloadSchedule(event);
								new PreloadNetworking(event);
								setPrivacy();
								break;
							default:
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
								lockLoadEvent = false;
								break;
						}
					} else {
						SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						lockLoadEvent = false;
					}
				}

				@Override
				public void bitmapDelegate(Bitmap bm, int position, int id) {}

				@Override
				public Context getContext() {
					return mainActivity;
				}

				@Override
				public DefAPI getAPI() {
					return null;
				}
			}));
		}

        private void setPrivacy() {
            View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_privacy, null);
            final AlertDialog askPrivacy = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.privacyDialogTitle)
                    .setView(layout)
                    .setPositiveButton("OK", null)
                    .setCancelable(false)
                    .create();


            final SwitchCompat switchPrivate = (SwitchCompat) layout.findViewById(R.id.switchPrivate);
            final ProgressBar loadPrivate = (ProgressBar) layout.findViewById(R.id.loadPrivate);

            switchPrivate.setVisibility(View.VISIBLE);
            loadPrivate.setVisibility(View.GONE);
            // The switch starts checked; as the click handler reads it, checked means public, so
            // confirming without touching it sends isPrivate = false.
            switchPrivate.setChecked(true);

            // Sends the privacy change for this event with the user's token; its reply is received
            // and ignored.
            class PrivacyManager extends Delegate{
                private DefAPI api;
                public PrivacyManager(){
                    api = new DefAPI(this);
                }
                public void updatePrivacy(boolean isPrivate){
                    user.updatePrivacy(event.getEventID(), isPrivate, api);
                }
                @Override
                public Context getContext() {
                    return mainActivity;
                }
                @Override
                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {}
            }
            final PrivacyManager privacyManager = new PrivacyManager();

            askPrivacy.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button positive = askPrivacy.getButton(AlertDialog.BUTTON_POSITIVE);

                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // seta visibilidade para true (privado) ou false (público)
                            boolean isPublic = switchPrivate.isChecked();
                            // The privacy request is sent and the tags step starts at once,
                            // without waiting for the privacy reply.
                            privacyManager.updatePrivacy(!isPublic);
                            askPrivacy.dismiss();
							askForTags();
                        }
                    });
                }
            });

            askPrivacy.show();
        }

        /**
         * Fetches the event's tags. With none, the event opens at once; otherwise the user must
         * pick at least two tags, and closing that dialog sends them and opens the event. A failed
         * fetch ends the chain and releases the guard.
         */
        private void askForTags() {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.progress_please_wait));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            event.getTags(user.getTokenID(), new DefAPI(new Delegate() {
                @Override
                public Context getContext() {
                    return mainActivity;
                }

                @Override
                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {
                    dialog.dismiss();
                    if (hasInternet) {
                        if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                            try {
                                JSONArray tags = result.getJSONArray("data");

                                // An event with no tags skips the selection dialog.
                                if (tags.length() == 0) {
                                    globalContents.setCurrentEvent(event);
                                    globalContents.storeCurrentEventForSession();
                                    Intent intent = new Intent(mainActivity, EventActivity.class);
                                    mainActivity.startActivity(intent);
                                    mainActivity.finish();
                                } else {
                                    List<TagsAdapter.Data> dataList = new ArrayList<TagsAdapter.Data>();

                                    for (int i = 0; i < tags.length(); i++) {
                                        TagsAdapter.Data data = new TagsAdapter.Data();
                                        data.tagID = tags.getJSONObject(i).getInt("tagID");
                                        data.name = tags.getJSONObject(i).getString("name");
                                        // The colour string must be in a format Color.parseColor
                                        // accepts.
                                        data.color = Color.parseColor(tags.getJSONObject(i).getString("color"));
                                        dataList.add(data);
                                    }
                                    View layout = LayoutInflater
                                            .from(mainActivity)
                                            .inflate(R.layout.dialog_select_tags, null);

                                    final AlertDialog askTags = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.tagsDialogTitle)
                                            .setView(layout)
                                            .setPositiveButton("OK", null)
                                            .setCancelable(false)
                                            .create();

                                    final ListView listView = (ListView) layout.findViewById(R.id.list);
                                    final TagsAdapter adapter = new TagsAdapter(getActivity(), dataList);
                                    final TextView errorText = (TextView) layout.findViewById(R.id.error);
                                    final List<String> selectedItems = new ArrayList<String>();

                                    // Multiple choice lets the ListView track checked rows, which
                                    // the OK handler reads back.
                                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                    listView.setAdapter(adapter);

                                    askTags.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialogInterface) {
                                            Button positive = askTags.getButton(AlertDialog.BUTTON_POSITIVE);

                                            positive.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // The array keeps a key for each row that has been
                                                    // toggled, with false for rows checked and unchecked
                                                    // again; only true entries are kept. For example,
                                                    // toggling rows 0 and 2 and then unchecking row 2
                                                    // leaves one selected id, and the error is shown.
                                                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                                                    selectedItems.clear();

                                                    for (int i = 0; i < checked.size(); i++) {
                                                        int position = checked.keyAt(i);

                                                        if (checked.valueAt(i)) {
                                                            selectedItems.add(String.valueOf(adapter.getItemId(position)));
                                                        }
                                                    }

                                                    // Fewer than two tags keeps the dialog open with the
                                                    // error text.
                                                    if (selectedItems.size() < 2) {
                                                        errorText.setVisibility(View.VISIBLE);
                                                    } else {
                                                        askTags.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    // The only way this dialog closes is the OK button after at
                                    // least two tags, so the tags are always sent before the event
                                    // opens.
                                    askTags.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            new UpdateTags(selectedItems);
                                            lockLoadEvent = false;
                                            globalContents.setCurrentEvent(event);
                                            globalContents.storeCurrentEventForSession();
                                            Intent intent = new Intent(mainActivity, EventActivity.class);
                                            mainActivity.startActivity(intent);
                                            mainActivity.finish();
                                        }
                                    });

                                    askTags.show();
                                }
                            } catch (JSONException e) {
                                // A reply that cannot be parsed ends the chain with a network
                                // error.
                                lockLoadEvent = false;
                                e.printStackTrace();
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                        } else {
                            lockLoadEvent = false;
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    } else {
                        lockLoadEvent = false;
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                }

                @Override
                public void bitmapDelegate(Bitmap bm, int position, int id) {
                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }
            }));
        }
	}

	/**
	 * Saves the new headline on the user locally and then asks the server to update only the
	 * headline field. The reflection exceptions that edit may throw are printed, and the reply is
	 * ignored.
	 */
	class UpdateHeadline extends Delegate {

		public UpdateHeadline(String headline) {
			String[] fields = {
				"headline"
			};
			user.setHeadline(headline);
			user.saveToBD(getActivity());
			try {
				user.edit(fields, new DefAPI(this));
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}
	}

	/**
	 * Sends one addTag request per selected id, all through the same DefAPI; the replies are
	 * ignored.
	 */
	class UpdateTags extends Delegate {

		public UpdateTags(List<String> tagIDs) {
			DefAPI defAPI = new DefAPI(this);
			for (String tagID : tagIDs) {
				user.addTag(tagID, defAPI);
			}
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

	}

	/**
	 * Downloads the event's people with the user's token and stores them, with their tags and
	 * their link to the event, on a background thread. Replies other than 200, or without network,
	 * are ignored.
	 */
	class PreloadNetworking extends Delegate {
        private DatabaseHelper dh;
        private Dao<Person,Integer> personDao;
		private Event event;
		public PreloadNetworking(Event event) {
			this.event = event;
            dh = ContentHelper.getDbHelper(getActivity());
            try {
                personDao = dh.getPersonDao();
				event.getPeople(user.getTokenID(), new DefAPI(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
					case HttpURLConnection.HTTP_OK:
						// Parsing and database writes run in doInBackground, off the main thread.
						new AsyncTask<String, String, String>() {
							private JSONObject result;

							// Stores the reply before starting the task; the string passed to
							// execute is not read.
							public AsyncTask<String, String, String> execute(JSONObject result) {
								this.result = result;
								return execute("");
							}

							@Override
							protected String doInBackground(String... arg0) {
								try {
									JSONArray obj = this.result.getJSONArray("data");
									int len = obj.length();

									for (int i = 0; i < len; i++) {
										Person person = new Person(obj.getJSONObject(i));
										JSONArray tagsArray = obj.getJSONObject(i).getJSONArray("tags");

										for (int j = 0; j < tagsArray.length(); j++) {
											JSONObject tagJson = tagsArray.getJSONObject(j);
											// Tags are stored with the id of this event and then
											// bound to the person, before the person is saved.
											Tag tag = new Tag( tagJson.getInt("tagID"), event.getEventID(), tagJson.getString("name"), tagJson.getString("color"));
											tag.saveToBD(mainActivity);
											person.bindTag(tag, mainActivity);
										}
                                        try {
                                            personDao.createOrUpdate(person);
                                        } catch (SQLException e) {
                                            // A failed save for one person is printed and the loop
                                            // goes on with the rest.
                                            e.printStackTrace();
                                        }
										person.bindEvent(event,mainActivity);
									}
									// The event is saved again once all its people are linked.
									event.saveToBD(mainActivity);
									publishProgress();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
							}
						}.execute(result);
						break;
				}
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

	}

	/**
	 * Downloads the event's speakers, saves each one, and links it to the lectures already in the
	 * database. PreloadSchedule starts it only after the schedule is stored, so those lectures can
	 * be found.
	 */
	class PreloadSpeakers extends Delegate {
        private DatabaseHelper dh;
        private Dao<Speaker,Integer> speakerDao;
        private Dao<Lecture,Integer> lectureDao;
		private Event event;
		public PreloadSpeakers(Event event) {
			this.event = event;
            dh = ContentHelper.getDbHelper(mainActivity);
            try{
                speakerDao = dh.getSpeakerDao();
                lectureDao = dh.getLectureDao();
				// The event id is sent as a string together with the user's token.
				Speaker.find(user.getTokenID(), String.valueOf(event.getEventID()), new DefAPI(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
					case HttpURLConnection.HTTP_OK:
						new AsyncTask<String, String, String>() {
							private JSONObject result;

							public AsyncTask<String, String, String> execute(JSONObject result) {
								this.result = result;
								return execute("");
							}

							@Override
							protected String doInBackground(String... arg0) {
								try {
									JSONArray obj = this.result.getJSONArray("data");
									int len = obj.length();

									for (int i = 0; i < len; i++) {
										Speaker speaker = new Speaker(obj.getJSONObject(i));
                                        try {
                                            speakerDao.createOrUpdate(speaker);
                                            JSONArray activities = obj.getJSONObject(i).getJSONArray("activities");
                                            for(int j = 0; j < activities.length(); j++){
                                                // A missing activityID reads as 0; an id with no
                                                // matching stored lecture is skipped.
                                                Lecture lecture = lectureDao.queryForId(activities.getJSONObject(j).optInt("activityID",0));
                                                if (lecture != null){
                                                    speaker.bindLecture(lecture,mainActivity);
                                                }
                                            }
                                        } catch (SQLException e){
                                            e.printStackTrace();
                                        }

										// Runs even when the database part for this speaker
										// failed, so the speaker is still linked to the event.
										speaker.bindEvent(event, mainActivity);
									}
									event.saveToBD(mainActivity);
									publishProgress();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
							}
						}.execute(result);
						break;
				}
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

	}

	/**
	 * Downloads the user's activities for the event, stores each lecture with its tags, and then
	 * on the main thread may set an alarm at the end of each lecture. Once it has finished, it
	 * starts PreloadSpeakers.
	 */
	class PreloadSchedule extends Delegate {
        private DatabaseHelper dh;
        private Dao<Lecture,Integer> lectureDao;
		private Event event;
		public PreloadSchedule(Event event) {
			this.event = event;
            dh = ContentHelper.getDbHelper(getActivity());
            try {
                lectureDao = dh.getLectureDao();
				// The false flag is passed through to the activities request as it stands.
				event.getActivitiesForPerson(user.getTokenID(), false, new DefAPI(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String resultAsString) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
					case HttpURLConnection.HTTP_OK:
						new AsyncTask<String, String, String>() {
                            // Filled in doInBackground and read in onPostExecute to set the
                            // alarms.
                            private List<Lecture> lectureList = new ArrayList<Lecture>();
							private JSONObject result;

							public AsyncTask<String, String, String> execute(JSONObject result) {
								this.result = result;
								return execute("");
							}

							@Override
							protected String doInBackground(String... arg0) {
								try {
									JSONArray obj = this.result.getJSONArray("data");
									int len = obj.length();

									for (int i = 0; i < len; i++) {

                                        Lecture lecture = new Lecture(obj.getJSONObject(i));
										JSONArray tagsArray = obj.getJSONObject(i).getJSONArray("tags");
										
										for (int j = 0; j < tagsArray.length(); j++) {
											JSONObject tagJson = tagsArray.getJSONObject(j);
											Tag tag = new Tag( tagJson.getInt("tagID"), event.getEventID(), tagJson.getString("name"), tagJson.getString("color"));
											tag.saveToBD(mainActivity);
											lecture.bindTag(tag, mainActivity);
										}
                                        try {
                                            lectureDao.createOrUpdate(lecture);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        lectureList.add(lecture);
									}
									publishProgress();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}


                            @Override
							protected void onPostExecute(String result) {
                                if (companyTool.isOfflinePush()) {
                                    for (Lecture lecture : lectureList) {
                                        try {
                                            long dateEnd = Long.parseLong(lecture.getDateEnd());
                                            // The end is stored in seconds; for example "500"
                                            // becomes 500000 ms, and only lectures ending after
                                            // the current time get an alarm. A non-numeric value
                                            // throws, and that lecture is skipped by the empty
                                            // catch.
                                            if (dateEnd * 1000 > new Date().getTime()) {
                                                // The screen may be closed by now (the event was
                                                // opened), so the activity kept at creation is used.
                                                Intent alarmIntent = new Intent(mainActivity, InEventAlarmReceiver.class);
                                                alarmIntent.putExtra("activityID", lecture.getActivityID());
                                                // Every lecture uses the request code
                                                // ACTIVITY_FEEDBACK, and its own data keeps its alarm
                                                // apart from the others'. The cancel on the next line
                                                // removes an earlier alarm of the same lecture before
                                                // the new one is set.
                                                alarmIntent.setData(Uri.parse("activity:" + lecture.getActivityID()));
                                                PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, InEventAlarmIntent.ACTIVITY_FEEDBACK, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                                                AlarmManager manager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
                                                manager.cancel(pendingIntent);
                                                manager.set(AlarmManager.RTC_WAKEUP, dateEnd * 1000, pendingIntent);
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                }
                                // Started here so the lectures it links speakers to are already
                                // saved.
                                new PreloadSpeakers(event);
                            }
						}.execute(result);
						break;
				}
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

	}
}
