/*
 * Shows one event's details page and keeps it current. elaborateView fills the inflated layout
 * from mainActivity.currentEvent and wires tap handlers that hand the address, URL, e-mail and
 * dates to browser, mail, map and calendar apps. It also starts a request for the main
 * advertisement. A nested map fragment shows the event's location. RefreshEventInformation fetches
 * the event again, saves it, rebuilds the views, and then refreshes the event's tags and the
 * signed-in user. onCreateView must set mainActivity and rootView before onViewCreated builds the
 * views, and onActivityCreated must set mapF before onResume reads it.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.AboutUsActivity;
import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.PhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppressions cover the SimpleDateFormat instances built without an explicit locale in
 * elaborateView and calls that lint flags for API level.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
public class EventInformationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	// The spinner is shown by refresh(true) or by the swipe gesture, and requestResults turns it
	// off on every path.
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	// The host activity, cast in onCreateView. Its currentEvent is the shared event record, and
	// each handler reads it when it fires, so a refresh changes what later taps use.
	private EventActivity mainActivity = null;
	// Holds the TextView whose context menu was opened last; onContextItemSelected copies its
	// text.
	private TextView forCopy = null;
	private GlobalContents globalContents;
	// Stays null until onResume gets a map from mapF, so the marker and camera move are applied
	// once.
	private GoogleMap mMap;
	private SupportMapFragment mapF;
	// elaborateView always hides this layout.
	private View nameAndEnrollmentLayout;
	private View rootView;
	// The signed-in user, or null for a guest. refreshUser replaces it with the data fetched from
	// the server.
	private Person user;
	// Its isFeedback, isMaterial and isAboutUs switches decide which sections elaborateView shows.
	private CompanyTool companyTool;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// invoked.
		setHasOptionsMenu(true);
		companyTool = GlobalContents.getCompanyTool(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		globalContents = GlobalContents.getGlobalContents(getActivity());
		user = globalContents.getAuthenticatedUser();
		// The host must be an EventActivity; otherwise this cast throws.
		mainActivity = (EventActivity) getActivity();
		mainActivity.getSupportActionBar().setTitle(R.string.Event);
		mainActivity.getSupportActionBar().setDisplayUseLogoEnabled(true);
		// Kept in a field because elaborateView finds its views through rootView, including when
		// it runs again after a refresh.
		return rootView = inflater.inflate(R.layout.fragment_event_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		elaborateView();

		// UpdateManager decides from the "event" key whether the stored data should be fetched
		// again. refresh(false) then fetches without showing the spinner.
		boolean shouldUpdate = UpdateManager.shouldUpdate("event", mainActivity);

		if (shouldUpdate)
			refresh(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child manager is used because the map is nested in this fragment. Looking it up
		// first reuses a map fragment restored after recreation instead of adding a second one.
		FragmentManager fm = getChildFragmentManager();
		mapF = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if (mapF == null) {
			mapF = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, mapF).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMap == null) {
			// When getMap returns null, mMap stays null and the next onResume tries again.
			mMap = mapF.getMap();
			if (mMap != null) {
				// Latitude and longitude are stored as strings, so they must parse as doubles or
				// these lines throw. The camera zooms to level 15, the same zoom used for the
				// address link.
				mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(mainActivity.currentEvent.getLatitude()), Double.parseDouble(mainActivity.currentEvent.getLongitude()))).title(mainActivity.currentEvent.getName()));
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mainActivity.currentEvent.getLatitude()), Double.parseDouble(mainActivity.currentEvent.getLongitude())), 15));
			}
		}
	}

	// Fills every view from the current event. It runs when the view is first created and again
	// after each successful refresh, so each run sets the listeners again and starts another
	// advertisement request.
	private void elaborateView() {
		boolean isStaff = false;
		if (user != null)
			isStaff = user.isStaff(mainActivity);
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		TextView eventTitle = (TextView) rootView.findViewById(R.id.eventName);
		TextView eventDateBegin = (TextView) rootView.findViewById(R.id.eventDateBegin);
		TextView eventDateEnd = (TextView) rootView.findViewById(R.id.eventDateEnd);
		TextView eventLocation = (TextView) rootView.findViewById(R.id.eventLocation);
		TextView eventDescription = (TextView) rootView.findViewById(R.id.eventDescription);
		TextView eventWifi = (TextView) rootView.findViewById(R.id.eventWifi);
		nameAndEnrollmentLayout = rootView.findViewById(R.id.nameAndEnrollmentLayout);
		View layoutInteractions = rootView.findViewById(R.id.layoutInteractions);
		View layoutSendFeedback = rootView.findViewById(R.id.layoutSendFeedback);
		View layoutWifi = rootView.findViewById(R.id.layoutWifi);

		registerForContextMenu(eventTitle);
		registerForContextMenu(eventLocation);
		registerForContextMenu(eventDescription);
		registerForContextMenu(eventDateBegin);
		registerForContextMenu(eventDateEnd);
		registerForContextMenu(eventWifi);

		CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());

		// The feedback row shows only for a signed-in non-staff user when the company's feedback
		// switch is on. A guest, a staff member, or a company with feedback off all hide it.
		if (isStaff || user == null || !companyTool.isFeedback()) {
			layoutSendFeedback.setVisibility(View.GONE);
		}

		TextView eventFugleman = (TextView) rootView.findViewById(R.id.eventFugleman);
		TextView eventURL = (TextView) rootView.findViewById(R.id.eventURL);
		TextView eventEmail = (TextView) rootView.findViewById(R.id.eventEmail);
		ImageView eventCover = (ImageView) rootView.findViewById(R.id.eventCover);

		View actionSendFeedback = rootView.findViewById(R.id.actionSendFeedback);
		View actionSeeMaterials = rootView.findViewById(R.id.actionSeeMaterials);
		View actionSeePhotos = rootView.findViewById(R.id.actionSeePhotos);
		View layoutURL = rootView.findViewById(R.id.layoutURL);
		View layoutEmail = rootView.findViewById(R.id.layoutEmail);
		View layoutAboutUs = rootView.findViewById(R.id.layoutAboutUs);
		View actionAboutUs = rootView.findViewById(R.id.actionAboutUs);

		nameAndEnrollmentLayout.setVisibility(View.GONE);

		// Falls back to the event kept in GlobalContents. Everything below assumes currentEvent is
		// non-null after this step.
		if (mainActivity.currentEvent == null) {
			mainActivity.currentEvent = globalContents.getCurrentEvent();
		}

		if (!companyTool.isMaterial()) {
			actionSeeMaterials.setVisibility(View.GONE);
		} else {
			actionSeeMaterials.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mainActivity, MaterialsActivity.class);
					mainActivity.startActivity(intent);
					GlobalContents.slideTransitionBegin(mainActivity);
				}
			});
		}

		// A cached cover bitmap is used directly. Otherwise the bundled placeholder is shown, and
		// it is replaced through the image loader unless the cover path equals the fixed default
		// path checked here.
		if (mainActivity.currentEvent.getCoverBm(mainActivity) != null) {
			eventCover.setImageBitmap(mainActivity.currentEvent.getCoverBm(mainActivity));
		} else {
			eventCover.setImageResource(R.drawable.event_cover);
			if (!mainActivity.currentEvent.getCover().equals("images/512-InEvent-iOS.png"))
				globalContents.getImageLoader(mainActivity.currentEvent.getCover(), eventCover);
		}


		eventTitle.setText(mainActivity.currentEvent.getName());
		eventFugleman.setText(getString(R.string.organizedBy) + " " + mainActivity.currentEvent.getFugleman());

		try {
			// Dates are stored as strings of seconds, so they are multiplied by 1000 to get
			// milliseconds; for example, "1500000000" becomes 1500000000000 ms. If either value
			// fails to parse, neither date view gets new text, because both setText calls come
			// after both parses.
			Calendar dateBeginC = new GregorianCalendar(TimeZone.getDefault());
			dateBeginC.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);

			Calendar dateEndC = new GregorianCalendar(TimeZone.getDefault());
			dateEndC.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000);

			SimpleDateFormat formatterDateTime;
			Locale current = getResources().getConfiguration().locale;
			// Portuguese uses a 24-hour pattern and other languages use a 12-hour one with AM/PM.
			// An event at 14:30 on 5 March reads "05 de <month> às 14:30" or "March, 05 at 02:30
			// PM". Month names follow the default locale, because no locale is passed to
			// SimpleDateFormat.
			if (current.getLanguage().equals("pt")) {
				formatterDateTime = new SimpleDateFormat("dd 'de' MMMM '\u00e0s' HH:mm");
			} else {
				formatterDateTime = new SimpleDateFormat("MMMM, dd 'at' hh:mm a");
			}

			SpannableString dateBegin = new SpannableString(formatterDateTime.format(dateBeginC.getTime()));
			// The whole text is underlined to mark it as tappable, as is done for the address, URL
			// and e-mail below.
			dateBegin.setSpan(new UnderlineSpan(), 0, dateBegin.length(), 0);
			SpannableString dateEnd = new SpannableString(formatterDateTime.format(dateEndC.getTime()));
			dateEnd.setSpan(new UnderlineSpan(), 0, dateEnd.length(), 0);

			eventDateBegin.setText(dateBegin);
			eventDateEnd.setText(dateEnd);
		} catch (Exception e) {
		}

		// An empty Wi-Fi string hides the row; getWireless must not return null here.
		if (mainActivity.currentEvent.getWireless().equals("")) {
			layoutWifi.setVisibility(View.GONE);
		} else {
			layoutWifi.setVisibility(View.VISIBLE);
			eventWifi.setText(mainActivity.currentEvent.getWireless());
		}

		eventDescription.setText(mainActivity.currentEvent.getDescription());

		// The address is displayed as "Address - City, State", and the same text goes into the
		// calendar entries below.
		SpannableString address = new SpannableString(mainActivity.currentEvent.getAddress() + " - " + mainActivity.currentEvent.getCity() + ", " + mainActivity.currentEvent.getState());
		address.setSpan(new UnderlineSpan(), 0, address.length(), 0);
		eventLocation.setText(address);

		SpannableString url = new SpannableString(mainActivity.currentEvent.getTicketURL());
		url.setSpan(new UnderlineSpan(), 0, url.length(), 0);
		eventURL.setText(url);

		// An empty ticket URL hides its row, but the URL view's text and listener are still set.
		if (mainActivity.currentEvent.getTicketURL().length() == 0)
			layoutURL.setVisibility(View.GONE);
		else
			layoutURL.setVisibility(View.VISIBLE);

		// Only ACTION_UP is consumed. Earlier events fall through to the view, so the long-press
		// copy menu registered above can still open.
		eventURL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.currentEvent.getTicketURL()));
					mainActivity.startActivity(intent);
					return true;
				}
				return false;
			}
		});

		SpannableString email = new SpannableString(mainActivity.currentEvent.getEmail());
		email.setSpan(new UnderlineSpan(), 0, email.length(), 0);
		eventEmail.setText(email);

		if (mainActivity.currentEvent.getEmail().length() == 0)
			layoutEmail.setVisibility(View.GONE);
		else
			layoutEmail.setVisibility(View.VISIBLE);

		eventEmail.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setData(Uri.parse("mailto:"));
					intent.setType("text/plain");
					// The address goes in EXTRA_EMAIL as a one-element array, and the chooser lets
					// the user pick the mail app.
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mainActivity.currentEvent.getEmail()});
					mainActivity.startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));
					return true;
				}
				return false;
			}
		});

		eventLocation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The query joins the parts as "Address, City - State". Uri.encode keeps
					// spaces and commas from breaking the URL, and Locale.ENGLISH keeps the %d
					// zoom in ASCII digits.
					String geoUri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%s&z=%d", Uri.encode(mainActivity.currentEvent.getAddress() + ", " + mainActivity.currentEvent.getCity() + " - " + mainActivity.currentEvent.getState()), 15);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
					mainActivity.startActivity(intent);
					return true;
				}
				return false;
			}
		});

		eventDateBegin.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Asks a calendar app to create an entry with the event's times in
					// milliseconds, title, description and location, with allDay false. The
					// end-date handler and the save-to-calendar menu item build the same intent.
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					intent.putExtra("beginTime", Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);
					intent.putExtra("allDay", false);
					intent.putExtra("endTime", Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000);
					intent.putExtra("title", mainActivity.currentEvent.getName());
					intent.putExtra("description", mainActivity.currentEvent.getDescription());
					intent.putExtra("eventLocation", mainActivity.currentEvent.getAddress() + " - " + mainActivity.currentEvent.getCity() + ", " + mainActivity.currentEvent.getState());
					startActivity(intent);
					return true;
				}
				return false;
			}
		});

		eventDateEnd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					intent.putExtra("beginTime", Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);
					intent.putExtra("allDay", false);
					intent.putExtra("endTime", Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000);
					intent.putExtra("title", mainActivity.currentEvent.getName());
					intent.putExtra("description", mainActivity.currentEvent.getDescription());
					intent.putExtra("eventLocation", mainActivity.currentEvent.getAddress() + " - " + mainActivity.currentEvent.getCity() + ", " + mainActivity.currentEvent.getState());
					startActivity(intent);
					return true;
				}
				return false;
			}
		});

		actionSendFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records the feedback screen view with the event ID before the dialog opens; the
				// dialog receives the same ID under "eventID".
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "screen/event/feedback", 0, (new Date()).getTime()));
				Intent intent = new Intent(getActivity(), DialogFeedbackActivity.class);
				intent.putExtra("eventID", mainActivity.currentEvent.getEventID());
				startActivity(intent);
			}
		});

		// The photo action needs a signed-in user; for guests it is hidden.
		if (user != null) {
			actionSeePhotos.setVisibility(View.VISIBLE);

			actionSeePhotos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), PhotoActivity.class);
					mainActivity.startActivity(intent);
					GlobalContents.slideTransitionBegin(mainActivity);
				}
			});

		} else {
			actionSeePhotos.setVisibility(View.GONE);
		}

		// The interactions section is hidden only when there are no photos (no user) and no
		// materials. The feedback row does not count here.
		if (user == null && !companyTool.isMaterial()) {
			layoutInteractions.setVisibility(View.GONE);
		}

		if (!companyTool.isAboutUs()) {
			layoutAboutUs.setVisibility(View.GONE);
		}

		actionAboutUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutUsActivity.class);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		/**
		 * Advertisement
		 */
		final View layoutMainAd = rootView.findViewById(R.id.layoutMainAd);
		final ImageView mainAd = (ImageView) rootView.findViewById(R.id.mainAd);
		// Runs asynchronously. The first item whose "main" field is "1" (a missing field counts as
		// "0") has its image loaded into mainAd and an impression tracked with its adID. The break
		// means at most one advertisement is shown.
		Event.Advertisement.find(mainActivity.currentEvent.getEventID(), new DefAPI(new Delegate() {
			@Override
			public Context getContext() {
				return mainActivity;
			}

			@Override
			public void bitmapDelegate(Bitmap bm, int imageId, int activityId) {

			}

			@Override
			public void requestResults(boolean sucess, HttpResponse response, JSONObject json, String value) {
				if (sucess && response.getStatusLine().getStatusCode() == 200) {
					try {
						JSONArray jsonArray = json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (jsonArray.getJSONObject(i).optString("main", "0").equals("1")) {
								layoutMainAd.setVisibility(View.VISIBLE);
								globalContents.getImageLoader(jsonArray.getJSONObject(i).optString("image", ""), mainAd);
								mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "passive/ad/event", jsonArray.getJSONObject(i).optInt("adID", 0), (new Date()).getTime()));
								break;
							}
						}
					} catch (JSONException ignored) {

					}
				}
			}

			@Override
			public DefAPI getAPI() {
				return null;
			}
		}));
	}

	// With loud true, the spinner is shown before the request. A swipe calls onRefresh directly,
	// and the layout shows the spinner itself.
	private void refresh(boolean loud) {
		if (loud) {
			mPullToRefreshLayout.setRefreshing(true);
		}
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// The constructor starts the request, and the DefAPI it creates holds the delegate until
		// results arrive.
		new RefreshEventInformation();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Staff get the event menu and everyone else gets the attendee menu. The same isStaff
		// check is made again each time the menu is built.
		if (user != null && user.isStaff(mainActivity)) {
			inflater.inflate(R.menu.event, menu);
		} else {
			inflater.inflate(R.menu.attendee_event, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_share:
				// Builds one text/plain share intent per installed app whose package name matches
				// one of three tests, and skips all other apps. The query lists apps that accept
				// image/jpeg, but the intents sent are text.
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/share/event", 0, (new Date()).getTime()));
				// Both bodies are format strings. The hashtag is the event nickname prefixed with
				// "#", and the second body also carries a page address built from the nickname.
				String sharedBodyTwitter = String.format(mainActivity.getString(R.string.twitter_event_share), "@ineventapp", "#" + mainActivity.currentEvent.getNickname());
				String sharedBodyFacebook = String.format(mainActivity.getString(R.string.facebook_event_share), "#" + mainActivity.currentEvent.getNickname(), "http://inevent.us/" + mainActivity.currentEvent.getNickname() + "/#front");
				List<Intent> targetedShareIntents = new ArrayList<>();
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/jpeg");
				List<ResolveInfo> resInfo = mainActivity.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
				if (!resInfo.isEmpty()) {
					int count = 0;
					for (ResolveInfo info : resInfo) {
						String packageName = info.activityInfo.packageName;
						Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
						targetedShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						targetedShare.setType("text/plain");
						if (packageName.contains("facebook")) {
							targetedShare.putExtra(Intent.EXTRA_TEXT, sharedBodyFacebook);
						} else if (packageName.startsWith("com.twitter.android")) {
							targetedShare.putExtra(Intent.EXTRA_TEXT, sharedBodyTwitter);
						} else if (packageName.contains("whatsapp")) {
							// This branch reuses the body built for the first branch.
							targetedShare.putExtra(Intent.EXTRA_TEXT, sharedBodyFacebook);
						} else {
							continue;
						}

						targetedShare.setPackage(packageName);
						targetedShareIntents.add((targetedShare));
						count++;
					}
					// if no app was found, notify the user
					if (count == 0) {
						ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
					} else {
						// create the chooser
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.action_share));
						// and add the rest of the intents
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
						startActivity(chooserIntent);
					}
				}
				return true;

			case R.id.action_refresh:
				// Refreshes without showing the spinner; requestResults still calls
				// setRefreshing(false).
				new RefreshEventInformation();
				return true;

			case R.id.action_send_message:
				Intent intent = new Intent(mainActivity, SendMessageActivity.class);
				intent.putExtra("TARGET", 0);
				// The result returns to the activity's onActivityResult under request code 4, not
				// to this fragment.
				mainActivity.startActivityForResult(intent, 4);
				mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
				return true;

			case R.id.action_edit:
				// Asks the activity to swap in the event edit page.
				mainActivity.loadFragment(EventActivityDrawerFragment.FRAGMENT_EVENT_EDIT, false);
				return true;

			case R.id.action_save_to_calendar:
				Intent intentAddAgendaEvent = new Intent(Intent.ACTION_EDIT);
				intentAddAgendaEvent.setType("vnd.android.cursor.item/event");
				// Same extras as the date taps, so the calendar entry matches the displayed event.
				intentAddAgendaEvent.putExtra("beginTime", Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);
				intentAddAgendaEvent.putExtra("allDay", false);
				intentAddAgendaEvent.putExtra("endTime", Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000);
				intentAddAgendaEvent.putExtra("title", mainActivity.currentEvent.getName());
				intentAddAgendaEvent.putExtra("description", mainActivity.currentEvent.getDescription());
				intentAddAgendaEvent.putExtra("eventLocation", mainActivity.currentEvent.getAddress() + " - " + mainActivity.currentEvent.getCity() + ", " + mainActivity.currentEvent.getState());
				startActivity(intentAddAgendaEvent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Clears the menu before inflating copy_share, then records the long-pressed view so the
		// copy action knows which text to take.
		menu.clear();
		mainActivity.getMenuInflater().inflate(R.menu.copy_share, menu);
		forCopy = (TextView) v;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_copy:
				// Uses the text-only android.text.ClipboardManager, which puts the view's text on
				// the clipboard as plain text.
				ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(forCopy.getText());
				ToastHelper.make(R.string.toastTextCopied, mainActivity);
				break;
		}
		// Every selection, including copy, is also passed on to the superclass.
		return super.onContextItemSelected(item);
	}

	// Constructing this delegate fetches the event. requestResults saves the result, rebuilds the
	// page when the fragment is still attached, and then starts the tag and user refreshes.
	class RefreshEventInformation extends Delegate {

		public RefreshEventInformation() {
			// Dismisses the activity's unavailable-content notice before the request starts.
			mainActivity.unavailableContentHandler.dismiss();
			// A signed-in user sends their token with the request; guests use the call without a
			// token.
			if (user != null)
				mainActivity.currentEvent.refresh(user.getTokenID(), new DefAPI(this));
			else
				mainActivity.currentEvent.refresh(new DefAPI(this));
		}

		@Override
		public void requestResults(boolean sucess, HttpResponse response, JSONObject json, String value) {
			if (sucess) {
				switch (response.getStatusLine().getStatusCode()) {
					case 200:
						try {
							// Only the first element of "data" is used as the event.
							json = json.getJSONArray("data").getJSONObject(0);
							Event event = new Event(json);
							// The event is saved locally, set on the activity and globals, and
							// stored for the session before the isAdded check, so the new data is
							// kept even if the page is gone.
							event.saveToBD(mainActivity);
							mainActivity.currentEvent = event;
							globalContents.setCurrentEvent(event);
							globalContents.storeCurrentEventForSession();
							// A page no longer attached is built from the stored event when shown
							// again.
							if (!isAdded())
								break;
							// The view is rebuilt first, and then the tag and user requests start.
							// Both run only for a signed-in user and do not change the views.
							elaborateView();
							refreshTags();
							refreshUser();
						} catch (JSONException e) {
							e.printStackTrace();
							SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						}
						break;

					default:
						SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						break;
				}
			} else {
				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
			}
			// Reached on every path, including the early break when the fragment is detached, so
			// the spinner always stops.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		/**
		 * Fetches the user's data for this event. It stores each of the user's tags locally and
		 * bound to the user, then replaces the user in both GlobalContents and this fragment.
		 */
		private void refreshUser() {
			if (user != null)
				user.refresh(String.valueOf(mainActivity.currentEvent.getEventID()), new DefAPI(new Delegate() {

					@Override
					public void requestResults(boolean sucess, HttpResponse response, JSONObject json, String value) {
						if (sucess) {
							if (response.getStatusLine().getStatusCode() == 200) {
								try {
									json = json.getJSONArray("data").getJSONObject(0);

									JSONArray tags = json.getJSONArray("tags");
									for (int i = 0; i < tags.length(); i++) {
										JSONObject aux = tags.getJSONObject(i);
										// eventID is added to each tag's JSON before the Tag is
										// built, tying the stored tag to this event.
										aux.put("eventID", mainActivity.currentEvent.getEventID());
										Tag tag = new Tag(aux);
										user.bindTag(tag, mainActivity);
										tag.saveToBD(mainActivity);
									}

									Person newUser = new Person(json);
									// The token is copied from the old user object onto the new
									// Person before it replaces the old one.
									newUser.setTokenID(user.getTokenID());
									globalContents.setAuthenticatedUser(newUser);
									// Later menu builds and refreshes use the new user, but the
									// current views are not rebuilt for it.
									user = newUser;
								} catch (JSONException e) {
									e.printStackTrace();
									SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
								}
							} else {
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}
						} else {
							SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						}
					}

					@Override
					public Context getContext() {
						return mainActivity;
					}

				}));
		}

		/**
		 * Saves every tag of the event returned by the server into the local store. It does not
		 * change the views or the user.
		 */
		private void refreshTags() {
			if (user != null)
				mainActivity.currentEvent.getTags(user.getTokenID(), new DefAPI(new Delegate() {

					@Override
					public void requestResults(boolean sucess, HttpResponse response, JSONObject json, String value) {
						if (sucess) {
							if (response.getStatusLine().getStatusCode() == 200) {
								try {
									JSONArray tags = json.getJSONArray("data");
									for (int i = 0; i < tags.length(); i++) {
										Tag tag = new Tag(tags.getJSONObject(i));
										tag.saveToBD(mainActivity);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
								}
							} else {
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}
						} else {
							SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						}
					}

					@Override
					public Context getContext() {
						return mainActivity;
					}

				}));
		}
	}
}
