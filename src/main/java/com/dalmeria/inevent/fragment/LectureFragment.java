/*
 * Shows one lecture of an event inside LectureActivity and lets the user act on it. onCreateView
 * takes the lecture either from the database, using the id saved in the instance state, or from
 * GlobalContents' current lecture, and then elaborateView inflates the layout. It hides actions
 * according to the authenticated user, staff status, the activity's usersSchedule flag and the
 * company's tool flags, and wires their handlers. Bind, dismiss, delay, speaker loading and
 * deletion each pass a Delegate to a DefAPI call; requestResults checks hasInternet and HTTP 200
 * before changing the local database or the host activity. The options menu differs for staff and
 * attendees, and the share item builds one text intent per matching app.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureCommentsActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.PresenceActivity;
import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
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

/**
 * The SimpleDateFormat suppression covers the locale-less "HH:mm" formatter in elaborateView; the
 * class works only inside LectureActivity, because onCreate casts the host activity to that type.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class LectureFragment extends Fragment {
  // Set in onCreate by casting getActivity(), so a host of any other type fails there with a
  // ClassCastException.
  private LectureActivity mainActivity = null;
  // The lecture on screen, assigned in onCreateView and read by every handler; its approved value
  // "1" decides whether the bind/dismiss action binds or dismisses.
  private Lecture lecture = null;
  private CompanyTool companyTool;
  private View rootView = null;
  private LayoutInflater inflater = null;
  private ViewGroup container = null;
  private GlobalContents globalContents;
  private Person user;
  private AlertDialog dialog = null;
  private int lectureRate = 3;
  // Database helper from ContentHelper, kept so the speaker DAO and populateSpeakers use the same
  // instance.
  private DatabaseHelper dh = null;
  private View layoutSpeakers;
  private ListView listSpeakers;
  private Dao<Lecture, Integer> lectureDao = null;
  private SpeakerAdapter speakersAdapter;
  // Replaced by manageSpeakers with the lecture's cached speakers, or by LoadSpeakersAsync with
  // the speakers fetched from the server.
  private List<Speaker> speakerList = new ArrayList<Speaker>();
  private View actionDownloadMaterial;
  private Dao<Speaker, Integer> speakerDao;
  // Callback that receives the fragment's ScrollView as soon as elaborateView inflates it; it
  // fires only if it was set before the view is built, since the setter does not call it.
  public static abstract class LoadedScrollViewListener {
    public abstract void loaded(ScrollView scrollView);
  }

  private LoadedScrollViewListener loadedScrollViewListener;
  // Null until elaborateView runs, and replaced each time the view is rebuilt.
  public ScrollView scrollView;

  // The host is captured before super.onCreate, and setHasOptionsMenu makes the framework call
  // onCreateOptionsMenu for this fragment.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    mainActivity = (LectureActivity) getActivity();
    companyTool = GlobalContents.getCompanyTool(getActivity());
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  // Stores only the activity id under "lectureID"; onCreateView uses it to reload the full lecture
  // from the database after recreation.
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("lectureID", lecture.getActivityID());
    super.onSaveInstanceState(outState);
  }

  // Two paths lead to the lecture: a restored instance reloads it by id, and a fresh one takes
  // GlobalContents' current lecture. Both attach the speakers before the view is built.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    globalContents = GlobalContents.getGlobalContents(mainActivity);
    user = globalContents.getAuthenticatedUser();

    // After recreation the lecture comes from the Lecture DAO and is set as the current lecture
    // again, so GlobalContents and this fragment refer to the same object.
    if (savedInstanceState != null) {
      int id = savedInstanceState.getInt("lectureID");

      dh = ContentHelper.getDbHelper(mainActivity);
      try {
        lectureDao = dh.getLectureDao();
        speakerDao = dh.getSpeakerDao();
        lecture = lectureDao.queryForId(id);
        lecture.populateSpeakers(dh);
        globalContents.setCurrentLecture(lecture);
      } catch (SQLException e) {
        e.printStackTrace();
        mainActivity.finish();

        return null;
      } catch (NullPointerException e) {
        e.printStackTrace();
        mainActivity.finish();

        return null;
      }
    } else {
      lecture = globalContents.getCurrentLecture();

      // No current lecture means nothing can be shown, so the user gets a toast and the activity
      // closes without a view.
      if (lecture == null) {
        ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
        mainActivity.finish();

        return null;
      }

      dh = ContentHelper.getDbHelper(mainActivity);
      try {
        lectureDao = dh.getLectureDao();
        speakerDao = dh.getSpeakerDao();
        lecture.populateSpeakers(dh);
      } catch (SQLException e) {
        e.printStackTrace();
        mainActivity.finish();
      }
    }

    // Kept for elaborateView, which inflates the layout.
    this.inflater = inflater;
    this.container = container;

    // The action-bar title is set on every view creation, because the host activity is shared with
    // other fragments such as LectureEditFragment.
    mainActivity.getSupportActionBar().setTitle(R.string.Lecture);

    return elaborateView();
  }

  // Builds the whole screen from the lecture and the user. The layout is inflated with
  // attachToRoot false because the fragment manager attaches the returned view itself.
  private View elaborateView() {
    rootView =
        (View) inflater.inflate(R.layout.fragment_lecture, container, false);

    scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

    // The listener is told right away, before the rest of the view is filled in.
    if (loadedScrollViewListener != null)
      loadedScrollViewListener.loaded(scrollView);

    TextView lectureName = (TextView) rootView.findViewById(R.id.lectureName);
    TextView lectureDescription =
        (TextView) rootView.findViewById(R.id.lectureDescription);

    TextView lectureDuration =
        (TextView) rootView.findViewById(R.id.lectureDuration);

    TextView lecturePlace =
        (TextView) rootView.findViewById(R.id.lecturePlace);

    final TextView bindDismissIcon =
        (TextView) rootView.findViewById(R.id.bindDismissIcon);
    
    final TextView bindDismissText =
        (TextView) rootView.findViewById(R.id.bindDismissText);

    View groupActionStaff =
        (View) rootView.findViewById(R.id.actionStaff);

    View groupActionAttendee =
        (View) rootView.findViewById(R.id.actionAttendee);

    View actionSeePeople =
        (View) rootView.findViewById(R.id.actionSeePeople);

    View actionSendMessage =
        (View) rootView.findViewById(R.id.actionSendMessage);

    View actionDelay =
        (View) rootView.findViewById(R.id.actionDelay);

    View actionSendFeedback =
        (View) rootView.findViewById(R.id.actionSendFeedback);

    View actionMaterial =
        (View) rootView.findViewById(R.id.actionMaterial);

    View actionSeeComments =
        (View) rootView.findViewById(R.id.actionSeeComments);

    View actionSeeQuizzes =
        (View) rootView.findViewById(R.id.actionSeeQuizzes);

    View actionAddCalendar =
        (View) rootView.findViewById(R.id.actionAddCalendar);

    View actionSeeQuestions =
        (View) rootView.findViewById(R.id.actionSeeQuestions);

    View actionDownloadMaterial =
        (View) rootView.findViewById(R.id.actionDownloadMaterial);

    View actionBindDismiss =
        (View) rootView.findViewById(R.id.actionBindDismiss);

    layoutSpeakers = rootView.findViewById(R.id.layoutSpeakers);
    listSpeakers = (ListView) rootView.findViewById(R.id.listSpeakers);

    // Without an authenticated user, neither the staff nor the attendee action group is shown, and
    // no bind/dismiss handler is attached.
    if (user == null) {
      groupActionStaff.setVisibility(View.GONE);
      groupActionAttendee.setVisibility(View.GONE);
    }

    if (user != null) {
      // The dismiss label is shown when the lecture is approved ("1"), as a tap then dismisses it;
      // otherwise the bind label is shown.
      if (lecture.getApproved().equals("1")) {
        bindDismissIcon.setText(R.string.md_undo);
        bindDismissText.setText(R.string.buttonDismissLecture);
      }
      else {
        bindDismissIcon.setText(R.string.md_redo);
        bindDismissText.setText(R.string.buttonBindLecture);
      }

      // A tap dismisses an approved lecture and binds any other. In usersSchedule mode the call
      // acts on mainActivity.userFromSchedule instead of the signed-in user.
      actionBindDismiss.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          // On HTTP 200 the labels and snackbar are chosen from the approved value before it is
          // toggled. For example, with "1" the labels switch to bind, the snackbar reports
          // removal, and approved becomes "0". The lecture is then saved, result code 100 is set
          // and the activity's fragments are updated. Any other status, or no connection, shows a
          // network-error snackbar.
          final Delegate delegate = new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse res, JSONObject json, String scheme) {
              if (hasInternet) {
                int httpStatus = res.getStatusLine().getStatusCode();

                switch (httpStatus) {
                  case 200:
                    if (lecture.getApproved().equals("1")) {
                      bindDismissIcon.setText(R.string.md_redo);
                      bindDismissText.setText(R.string.buttonBindLecture);
                      
                      SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_lecture_removed);
                    } else {
                      bindDismissIcon.setText(R.string.md_undo);
                      bindDismissText.setText(R.string.buttonDismissLecture);
                      
                      SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_lecture_added);
                    }
                    
                    mainActivity.setResult(100);
                    // The toggle has to follow the label switch above, which reads the old value
                    // to decide which labels to show.
                    lecture.setApproved(lecture.getApproved().equals("1") ? "0" : "1");
                    lecture.saveToBD(mainActivity);
                    mainActivity.updateFragments();
                    
                    break;
                  default:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                }
              } else
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }

            @Override
            public Context getContext() {
              return null;
            }

          };

          // Each call gets a fresh DefAPI wrapping the same delegate. The branch uses the approved
          // value as it is at the moment of the tap.
          if (lecture.getApproved().equals("1")) {
            if (mainActivity.usersSchedule) {
              lecture.dismiss(user.getTokenID(), mainActivity.userFromSchedule, new DefAPI(delegate));
            }
            else
              lecture.dismiss(user.getTokenID(), new DefAPI(delegate));
          }
          else {
            if (mainActivity.usersSchedule) {
              lecture.bind(user.getTokenID(), mainActivity.userFromSchedule, new DefAPI(delegate));
            }
            else
              lecture.bind(user.getTokenID(), new DefAPI(delegate));
          }

        }
      });
    }

    // Non-staff users lose the staff group. Staff keep it but lose the download-material action,
    // and their questions button reads as "manage".
    if ((user != null) && (user.isStaff(mainActivity) == false)) groupActionStaff.setVisibility(View.GONE);
    else if ((user != null) && (user.isStaff(mainActivity) == true)) {
      actionDownloadMaterial.setVisibility(View.GONE);
      ((TextView) (rootView.findViewById(R.id.textSeeQuestions))).setText(R.string.buttonManageQuestions);
    }

    // When another user's schedule is being viewed, the staff group and the listed attendee
    // actions are hidden, which leaves bind/dismiss and the actions not named here.
    if (mainActivity.usersSchedule) {
      groupActionStaff.setVisibility(View.GONE);
      actionSendFeedback.setVisibility(View.GONE);
      actionMaterial.setVisibility(View.GONE);
      actionSeeComments.setVisibility(View.GONE);
      actionSeeQuizzes.setVisibility(View.GONE);
      actionAddCalendar.setVisibility(View.GONE);
      actionSeeQuestions.setVisibility(View.GONE);

      actionDownloadMaterial.setVisibility(View.GONE);
    }
    
    // The company tool flags are applied after the role rules, so a feature switched off for the
    // company stays hidden for every user.
    if (!companyTool.isPresence())
      actionSeePeople.setVisibility(View.GONE);
    
    if (!companyTool.isComment())
      actionSeeComments.setVisibility(View.GONE);
    
    if (!companyTool.isQuestion())
      actionSeeQuestions.setVisibility(View.GONE);
    
    if (!companyTool.isQuiz())
      actionSeeQuizzes.setVisibility(View.GONE);
    
    if (!companyTool.isMaterial())
      actionMaterial.setVisibility(View.GONE);
    
    if (!companyTool.isFeedback())
      actionSendFeedback.setVisibility(View.GONE);

    lectureName.setText(lecture.getName());

    // An empty description hides its view rather than leaving a blank line.
    if (lecture.getDescription().equals(""))
      lectureDescription.setVisibility(View.GONE);
    else
      lectureDescription.setText(lecture.getDescription());

    // Lecture times are stored as strings of seconds since the epoch and are multiplied by 1000 to
    // get milliseconds. For example, "3600" becomes 3600000 ms, one hour after the epoch, shown in
    // the device's default time zone.
    Calendar dateBegin = new GregorianCalendar();
    Calendar dateEnd = new GregorianCalendar();

    dateBegin.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin()) * 1000));
    dateBegin.setTimeZone(TimeZone.getDefault());

    dateEnd.setTime(new Timestamp(Long.parseLong(lecture.getDateEnd()) * 1000));
    dateEnd.setTimeZone(TimeZone.getDefault());

    // Zeroing the seconds has no visible effect on the "HH:mm" output, which gives, for example,
    // "09:00 ~ 10:30".
    dateBegin.set(Calendar.SECOND, 0);
    dateEnd.set(Calendar.SECOND, 0);

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    SpannableString duration =
        new SpannableString(timeFormat.format(dateBegin.getTime()) + " ~ " + timeFormat.format(dateEnd.getTime()));

    // The underline spans the whole range, so the full text reads as a link; the touch listener
    // below opens the calendar from it.
    duration.setSpan(new UnderlineSpan(), 0, duration.length(), 0);

    lectureDuration.setText(duration);

    // A lecture with no location of its own falls back to the address of the current event.
    if (lecture.getLocation().equals(""))
      lecturePlace.setText(mainActivity.currentEvent.getAddress());
    else
      lecturePlace.setText(lecture.getLocation());

    // The screen view is tracked with the event id, the activity id and the current time in
    // milliseconds before the feedback dialog activity opens with "activityID".
    actionSendFeedback.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(),
            "screen/activity/feedback", lecture.getActivityID(), new Date().getTime()));

        Intent intent = new Intent(getActivity(), DialogFeedbackActivity.class);

        intent.putExtra("activityID", lecture.getActivityID());
        startActivity(intent);

      }
    });

    // The comments, questions, presence and quiz screens are all started without extras, followed
    // by the shared slide transition.
    actionSeeComments.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent comments = new Intent(mainActivity, LectureCommentsActivity.class);

        mainActivity.startActivity(comments);
        GlobalContents.slideTransitionBegin(mainActivity);
      }
    });

    // TARGET 1 together with LECTURE addresses the message to this lecture. Request code 4 sends
    // the result back to LectureActivity, not to this fragment.
    actionSendMessage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(mainActivity, SendMessageActivity.class);

        intent.putExtra("TARGET", 1);
        intent.putExtra("LECTURE", lecture.getActivityID());

        mainActivity.startActivityForResult(intent, 4);
        mainActivity.overridePendingTransition(R.animator.schedule_selector_transition,
            R.animator.schedule_selector_transition_back);
      }
    });

    actionMaterial.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(mainActivity, MaterialsActivity.class);

        intent.putExtra("lectureID", lecture.getActivityID());

        mainActivity.startActivity(intent);
        GlobalContents.slideTransitionBegin(mainActivity);
      }
    });

    // Opens the same materials screen as actionMaterial, keyed by "lectureID".
    actionDownloadMaterial.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(mainActivity, MaterialsActivity.class);

        intent.putExtra("lectureID", lecture.getActivityID());

        mainActivity.startActivity(intent);
        GlobalContents.slideTransitionBegin(mainActivity);
      }
    });

    // Asks for a delay value from 1 to 60 on a number picker, plus a checkbox flag, and sends both
    // to lecture.delay with the user's token.
    actionDelay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_delay, null);

        final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(60);

        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);

        final AlertDialog dialog =
            new AlertDialog.Builder(mainActivity).setTitle(R.string.delayDialogTitle).setView(dialogView)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    // The progress dialog blocks outside touches until the response arrives, and
                    // it is dismissed first in the callback, whatever the outcome.
                    final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
                    progressDialog.setMessage(getString(R.string.progress_please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    lecture.delay(user.getTokenID(), numberPicker.getValue(), checkBox.isChecked(),
                        new DefAPI(new Delegate() {
                          @Override
                          public void requestResults(boolean hasInternet, HttpResponse res, JSONObject json, String scheme) {

                            progressDialog.dismiss();

                            if (hasInternet) {
                              int httpStatus = res.getStatusLine().getStatusCode();

                              switch (httpStatus) {
                                case 200:
                                  try {
                                    // A successful response carries a "data" array of lectures,
                                    // each saved locally. The loop variable shadows the field, so
                                    // the fragment's own lecture is not replaced; the activity's
                                    // onRefresh then rebuilds the screen from the stored data.
                                    JSONArray obj = json.getJSONArray("data");

                                    for (int i = 0; i < obj.length(); i++) {

                                      Lecture lecture = new Lecture(obj.getJSONObject(i));

                                      lecture.saveToBD(mainActivity);

                                    }

                                    mainActivity.onRefresh();
                                  } catch (JSONException e) {
                                  }

                                  break;
                                default:
                                  // Both a non-200 status and a missing connection show the
                                  // activity's no-network placeholder.
                                  mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                              }
                            } else
                              mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                          }

                          @Override
                          public Context getContext() {
                            return null;
                          }
                        }));
                  }
                }).setNegativeButton(R.string.buttonCancel, null).create();

        dialog.show();
      }
    });

    actionSeeQuestions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent questions = new Intent(mainActivity, QuestionerActivity.class);

        mainActivity.startActivity(questions);
        GlobalContents.slideTransitionBegin(mainActivity);
      }
    });

    actionSeePeople.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent presence = new Intent(mainActivity, PresenceActivity.class);

        mainActivity.startActivity(presence);
        GlobalContents.slideTransitionBegin(mainActivity);
      }
    });

    actionSeeQuizzes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent quiz = new Intent(mainActivity, QuizActivity.class);

        mainActivity.startActivity(quiz);
        GlobalContents.slideTransitionBegin(mainActivity);
      }
    });

    // Only ACTION_UP opens the calendar and reports the event as consumed; every other action
    // returns false and goes on to the view's own handling.
    lectureDuration.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        boolean result = true;

        if (event.getAction() == MotionEvent.ACTION_UP) {
          displayCalendar();
        } else {
          result = false;
        }

        return result;
      }
    });

    actionAddCalendar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        displayCalendar();
      }
    });

    // The clicked row's speaker comes from the ViewHolder that SpeakerAdapter stores as the view
    // tag, and its id is passed to SpeakerActivity as "speakerID".
    listSpeakers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
        SpeakerAdapter.ViewHolder holder = (SpeakerAdapter.ViewHolder) v.getTag();
        int speakerID = holder.speaker.getSpeakerID();

        Intent intent = new Intent(mainActivity, SpeakerActivity.class);

        intent.putExtra("speakerID", speakerID);
        mainActivity.startActivity(intent);

        GlobalContents.slideTransitionBegin(mainActivity);
      }
    });

    // Runs last, after layoutSpeakers and listSpeakers have been looked up.
    manageSpeakers();

    return rootView;
  }

  // Must be called before the view is created for the listener to receive the ScrollView.
  public void setLoadedScrollViewListener(LoadedScrollViewListener loadedScrollViewListener) {
    this.loadedScrollViewListener = loadedScrollViewListener;
  }

  // The speakers section starts hidden and is shown only once there is at least one speaker. With
  // an empty cached list, a LoadSpeakers is created, which starts the request from its
  // constructor.
  private void manageSpeakers() {
    speakerList = lecture.getSpeakers();

    layoutSpeakers.setVisibility(View.GONE);

    if (speakerList.size() > 0) {
      speakersAdapter = new SpeakerAdapter(speakerList, mainActivity);

      listSpeakers.setAdapter(speakersAdapter);
      layoutSpeakers.setVisibility(View.VISIBLE);
    } else
      new LoadSpeakers();
  }

  // Fetches the lecture's speakers with the user's token. Without an authenticated user, no
  // request is made and the section stays hidden.
  class LoadSpeakers extends Delegate {
    public LoadSpeakers() {
      if (globalContents.getAuthenticatedUser() != null) {
        lecture.findSpeakers(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
      }
    }

    @Override
    public DefAPI getAPI() {
      return null;
    }

    @Override
    public void bitmapDelegate(Bitmap bm, int position, int id) {}

    @Override
    public void requestResults(boolean hasInternet, final HttpResponse res, final JSONObject json, String scheme) {
      // A 200 response is processed off the main thread, and any other outcome shows a
      // network-error snackbar.
      if (hasInternet) {
        int httpStatus = res.getStatusLine().getStatusCode();
        switch (httpStatus) {
          case 200:

            // doInBackground parses the "data" array, writes each speaker through createOrUpdate
            // so a speaker already stored under the same id is updated, binds it to the lecture
            // and finally saves the lecture. onPostExecute then runs on the UI thread and attaches
            // the adapter.
            class LoadSpeakersAsync extends AsyncTask<String, String, String> {
              private JSONObject result;

              public LoadSpeakersAsync(JSONObject result) {
                this.result = result;
              }

              @Override
              protected String doInBackground(String... arg0) {
                try {
                  JSONArray obj = result.getJSONArray("data");
                  int len = obj.length();

                  // The list is rebuilt on the worker thread; onPostExecute reads it only after
                  // doInBackground returns.
                  speakerList = new ArrayList<Speaker>();

                  for (int i = 0; i < len; i++) {
                    Speaker speaker = new Speaker(obj.getJSONObject(i));

                    // A speaker whose database write fails is logged but still bound and shown.
                    try {
                      speakerDao.createOrUpdate(speaker);
                    } catch (SQLException e) {
                      e.printStackTrace();
                    }

                    speaker.bindLecture(lecture, mainActivity);

                    speakerList.add(speaker);
                  }

                  lecture.saveToBD(mainActivity);

                  publishProgress();
                } catch (JSONException e) {
                  e.printStackTrace();
                }

                return null;
              }

              @Override
              protected void onPostExecute(String res) {
                if (speakerList.size() > 0) {
                  speakersAdapter = new SpeakerAdapter(speakerList, mainActivity);

                  listSpeakers.setAdapter(speakersAdapter);
                  layoutSpeakers.setVisibility(View.VISIBLE);
                }
              }
            }

            // The string argument is ignored, because the task reads the JSON given to its
            // constructor.
            new LoadSpeakersAsync(json).execute("");
            break;

          default:
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }
      } else
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public Context getContext() {
      return mainActivity;
    }
  }

  // Opens the system calendar editor prefilled with this lecture. Begin and end are converted from
  // seconds to the milliseconds the calendar extras expect, with the same factor of 1000 as
  // elaborateView.
  private void displayCalendar() {
    Intent intent = new Intent(Intent.ACTION_EDIT);

    intent.setType("vnd.android.cursor.item/event");
    intent.putExtra("beginTime", Long.parseLong(lecture.getDateBegin()) * 1000);

    intent.putExtra("allDay", false);
    intent.putExtra("endTime", Long.parseLong(lecture.getDateEnd()) * 1000);
    intent.putExtra("title", lecture.getName());
    intent.putExtra("description", lecture.getDescription());
    intent.putExtra("eventLocation", lecture.getLocation());

    startActivity(intent);
  }

  // The menu is cleared first, then filled with the staff menu, the attendee menu, or nothing when
  // no user is signed in.
  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    menu.clear();

    if ((user != null) && (user.isStaff(mainActivity) == true))
      inflater.inflate(R.menu.lecture, menu);
    else if (user != null) inflater.inflate(R.menu.attendee_lecture, menu);

    // With share limited to the event day, the share item is hidden while the current time is
    // before the event's start. For example, a begin of "3600" gives 3600000 ms, and any earlier
    // moment hides it. The user check keeps this to the case where a menu was inflated.
    if (companyTool.isShareOnlyEventDay() && user != null) {
      Calendar currentDate;
      Calendar eventDate = new GregorianCalendar(TimeZone.getDefault());
      eventDate.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);
      currentDate = new GregorianCalendar(TimeZone.getDefault());
      if (currentDate.before(eventDate)) {
        menu.findItem(R.id.action_share).setVisible(false);
      }
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  // The role-specific switches handle refresh and, for staff only, edit and remove. The shared
  // switch that follows handles home and share for everyone, and super is always called.
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if ((user != null) && (user.isStaff(mainActivity) == true)) {
      switch (item.getItemId()) {
        case android.R.id.home:
          mainActivity.finish();
          break;
        case R.id.action_refresh:
          mainActivity.onRefresh();
          break;
        // The current fragment is removed and LectureEditFragment is added to the same container
        // in separate transactions, and mainActivity.currentFragment is updated so later swaps
        // find it.
        case R.id.action_edit:
          mainActivity.getSupportFragmentManager().beginTransaction().remove(mainActivity.currentFragment)
              .commit();

          mainActivity.currentFragment = new LectureEditFragment();

          mainActivity.getSupportFragmentManager().beginTransaction()
              .add(R.id.container, mainActivity.currentFragment).commit();

          break;
        // Deletion is confirmed first; the DeleteLecture constructor sends the request as soon as
        // the user says yes.
        case R.id.action_remove:
          new AlertDialog.Builder(mainActivity)
              .setTitle(R.string.deleteLecture)
              .setMessage(R.string.deleteLectureAreYouSure)
              .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  new DeleteLecture();
                }
              }).setNegativeButton(R.string.buttonNo, null).create().show();

          break;
      }
    } else if (user != null) {
      switch (item.getItemId()) {
        case android.R.id.home:
          mainActivity.finish();
          break;
        case R.id.action_refresh:
          mainActivity.onRefresh();
          break;
      }
    }

    switch (item.getItemId()) {
      case android.R.id.home:
        mainActivity.finish();
        break;
      case R.id.action_share:
        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/share/activity",
            lecture.getActivityID(), new Date().getTime()));

        // The Twitter text fills the format string with a handle, a hashtag made from the event
        // nickname and the lecture name. The Facebook text takes the hashtag, the name and a link
        // built from the nickname and the activity id.
        String twitterText =
            String.format(mainActivity.getString(R.string.twitter_lecture_share), "@sampleapp",
                "#" + mainActivity.currentEvent.getNickname(), lecture.getName());

        String facebookText =
            String.format(mainActivity.getString(R.string.facebook_lecture_share), "#"
                + mainActivity.currentEvent.getNickname(), lecture.getName(), "http://sample.example/"
                + mainActivity.currentEvent.getNickname() + "/#event/" + lecture.getActivityID());

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // The image/jpeg query only discovers candidate apps. Each app whose package contains
        // facebook, twitter or whatsapp gets its own text/plain intent pinned to that package,
        // WhatsApp reusing the Facebook text, and all other apps are skipped.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = mainActivity.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {

          int count = 0;
          for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
            targetedShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetedShare.setType("text/plain");
            if (packageName.contains("facebook")) {
              targetedShare.putExtra(Intent.EXTRA_TEXT, facebookText);
            } else if (packageName.contains("twitter")) {
              targetedShare.putExtra(Intent.EXTRA_TEXT, twitterText);
            } else if (packageName.contains("whatsapp")) {
              targetedShare.putExtra(Intent.EXTRA_TEXT, facebookText);
            } else {
              continue;
            }
            targetedShare.setPackage(packageName);
            targetedShareIntents.add(targetedShare);
            count++;
          }
          // The first targeted intent becomes the chooser's base and the rest go in
          // EXTRA_INITIAL_INTENTS. For example, three matching apps give one base and two initial
          // intents. Zero matches give a toast, and an empty query result does nothing.
          if (count == 0) {
            ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
          } else {
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            startActivity(chooserIntent);
          }
        }
        break;

    }
    return super.onOptionsItemSelected(item);
  }

  // Sends the removal from its constructor. On 200 the local row is deleted, result code 100 is
  // set and the activity finishes; any other outcome shows a network-error snackbar.
  class DeleteLecture extends Delegate {
    public DeleteLecture() {
      DefAPI api = new DefAPI(this);
      lecture.remove(user.getTokenID(), api);
    }

    @Override
    public DefAPI getAPI() {
      return null;
    }

    @Override
    public void bitmapDelegate(Bitmap bm, int position, int id) {}

    @Override
    public void requestResults(boolean hasInternet, final HttpResponse res, JSONObject json, String scheme) {
      if (hasInternet) {
        int httpStatus = res.getStatusLine().getStatusCode();
        switch (httpStatus) {
          case 200:
            Lecture.deleteFromBD(mainActivity, lecture.getActivityID());
            Intent resultIntent = new Intent();
            mainActivity.setResult(100, resultIntent);
            mainActivity.finish();

            SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
            break;

          default:
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }
      } else
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public Context getContext() {
      return mainActivity;
    }
  }

}
