/*
 * Edits the current lecture from a form and saves it on the server field by field. onCreateView
 * fills the form from the lecture held in GlobalContents. The save item builds a SaveLecture,
 * which compares the form with the lecture, copies the form into it, sends the changed keys
 * through Lecture.edit and counts the replies. The lecture is written to the database and the
 * activity refreshed only when every reply is a 200. Cancel returns without touching the lecture.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Staff edit the current activity: name, description, place, capacity, start and end. Only the
 * changed fields are sent, one request each.
 */
public class LectureEditFragment extends Fragment {

    /**
     * The form has minute precision: a stored start 30 seconds past the minute reads back 30
     * seconds earlier, so it counts as changed on save.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    private LectureActivity mainActivity;
    private Lecture lecture;
    private EditText lectureName, lectureDescription, lectureLocation, lectureCapacity, lectureDateBegin, lectureDateEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (LectureActivity) getActivity();
        lecture = GlobalContents.getGlobalContents(mainActivity).getCurrentLecture();
        View rootView = inflater.inflate(R.layout.fragment_lecture_edit, container, false);
        lectureName = (EditText) rootView.findViewById(R.id.editTextName);
        lectureDescription = (EditText) rootView.findViewById(R.id.editTextDescription);
        lectureLocation = (EditText) rootView.findViewById(R.id.editTextLocation);
        lectureCapacity = (EditText) rootView.findViewById(R.id.editTextCapacity);
        lectureDateBegin = (EditText) rootView.findViewById(R.id.editTextDateBegin);
        lectureDateEnd = (EditText) rootView.findViewById(R.id.editTextDateEnd);

        lectureName.setText(lecture.getName());
        lectureDescription.setText(lecture.getDescription());
        lectureLocation.setText(lecture.getLocation());
        // getCapacity returns a String here, so setText shows the text rather than looking up a
        // resource id.
        lectureCapacity.setText(lecture.getCapacity());
        lectureDateBegin.setText(formatter.format(lecture.getDateBeginCal().getTime()));
        lectureDateEnd.setText(formatter.format(lecture.getDateEndCal().getTime()));
        mainActivity.getSupportActionBar().setTitle(R.string.Lecture);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the activity's items so that only this menu's items show.
        menu.clear();
        inflater.inflate(R.menu.edit_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                GlobalContents.dismissKeyboard(mainActivity);
                try {
                    // Constructing the delegate starts the save. A date that doesn't parse aborts
                    // it before the lecture is changed, and the error shows on the start field
                    // even when the end date is the bad one.
                    new SaveLecture();
                } catch (ParseException e) {
                    lectureDateBegin.setError(getString(R.string.errDate));
                }
                return true;
            case R.id.action_cancel:
                GlobalContents.dismissKeyboard(mainActivity);
                // Goes back without a request; the lecture is unchanged, since only SaveLecture
                // writes to it.
                mainActivity.updateFragments();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the changed fields and waits for every reply before going back to the activity.
     */
    class SaveLecture extends Delegate {
        /**
         * Replies received so far; the save finishes when this reaches the number of sent fields.
         */
        private int counter = 0;
        /**
         * Set by any failed reply and never cleared, so one failure fails the whole save.
         */
        private boolean failed = false;
        private final List<String> fieldList = new ArrayList<>();

        public SaveLecture() throws ParseException {
            // Unix seconds as text, the form the lecture keeps: milliseconds divided by 1000, so
            // 90500 ms becomes "90".
            String dateBegin = String.valueOf(formatter.parse(lectureDateBegin.getText().toString()).getTime() / 1000);
            String dateEnd = String.valueOf(formatter.parse(lectureDateEnd.getText().toString()).getTime() / 1000);
            // Only capacity is trimmed, so spaces added around the other texts count as a change.
            String capacity = lectureCapacity.getText().toString().trim();

            if (!lecture.getName().equals(lectureName.getText().toString())) fieldList.add("name");
            if (!lecture.getDescription().equals(lectureDescription.getText().toString())) fieldList.add("description");
            if (!lecture.getLocation().equals(lectureLocation.getText().toString())) fieldList.add("location");
            if (!lecture.getCapacity().equals(capacity)) fieldList.add("capacity");
            if (!lecture.getDateBegin().equals(dateBegin)) fieldList.add("dateBegin");
            if (!lecture.getDateEnd().equals(dateEnd)) fieldList.add("dateEnd");

            // The in-memory lecture takes the new values before any reply and keeps them if the
            // server refuses; it reaches the database only on success.
            lecture.setName(lectureName.getText().toString());
            lecture.setDescription(lectureDescription.getText().toString());
            lecture.setLocation(lectureLocation.getText().toString());
            lecture.setCapacity(capacity);
            lecture.setDateBegin(dateBegin);
            lecture.setDateEnd(dateEnd);

            // Nothing changed, so no request is sent and the form closes at once.
            if (fieldList.isEmpty()) {
                mainActivity.updateFragments();
                return;
            }
            try {
                lecture.edit(GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
                        fieldList.toArray(new String[fieldList.size()]), new DefAPI(this));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // A reflection failure is only printed; no error is shown.
                e.printStackTrace();
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            counter++;
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200)
                failed = true;
            // With three changed fields, the first two replies return here and the third decides,
            // failing if any of the three was not a 200.
            if (counter < fieldList.size())
                return;
            if (failed) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            // Saved only once every field was accepted, so the database gets the edit only after
            // the server took all of it.
            lecture.saveToBD(mainActivity);
            // The schedule that opened this activity reloads.
            mainActivity.setResult(100);
            mainActivity.updateFragments();
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }
}
