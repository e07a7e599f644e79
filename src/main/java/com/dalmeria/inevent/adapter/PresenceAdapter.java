/*
 * Shows one row per enrolled person for the current lecture, with a toggle that marks that person
 * present or absent. Each data entry supplies a person id, which is looked up in the local Person
 * table and matched to the lecture's enrollment. Flipping a toggle updates the enrollment's
 * present flag locally and sends it to the server through SetPresence, which shows a toast when
 * the request fails or there is no connection.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class PresenceAdapter extends BaseAdapter {

    /**
     * Each map must hold an "id" entry with a numeric member ID; getView parses it.
     */
    public ArrayList<HashMap<String, String>> data;
    /**
     * Static, so every instance shares one inflater; each constructor overwrites it.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    private GlobalContents globalContents;
    /**
     * The current lecture when the adapter was created; enrollments and the activity ID for
     * presence requests come from it.
     */
    private Lecture lecture;

    private DatabaseHelper dh = null;
    private Dao<Person, Integer> personDao = null;

    public PresenceAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dh = ContentHelper.getDbHelper(activity);
        try {
            personDao = dh.getPersonDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        globalContents = GlobalContents.getGlobalContents(this.activity);
        lecture = globalContents.getCurrentLecture();
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public View getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public Person person;
        public Lecture.Enrollment enrollment;
        public NewTextView personName;
        public NewTextView personCode;
        public ToggleButton toggle;
    }

    /**
     * The holder is attached to the view at the end of this method, on both the new and the
     * recycled path.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // defines the view
        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_presence, null);
            viewHolder = new ViewHolder();

            viewHolder.personName = (NewTextView) convertView.findViewById(R.id.personName);
            viewHolder.personCode = (NewTextView) convertView.findViewById(R.id.personCode);
            viewHolder.toggle = (ToggleButton) convertView.findViewById(R.id.presenceToggle);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> people = data.get(position);

        try {
            // Reads the person for this row from the local database on every bind.
            viewHolder.person = personDao.queryForId(Integer.parseInt(people.get("id")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Finds this person's enrollment in the current lecture; its ID fills the code label and
        // its present flag sets the toggle.
        viewHolder.enrollment = lecture.getEnrollmentForMember(viewHolder.person.getMemberID());

        viewHolder.personName.setText(viewHolder.person.getName());
        viewHolder.personCode.setText(viewHolder.enrollment.getEnrollmentID());

        // Removes the old listener before setChecked, so setting the toggle from stored data does
        // not send a presence request.
        viewHolder.toggle.setOnCheckedChangeListener(null);

        // A present value of "1" means checked; any other value means unchecked.
        if (viewHolder.enrollment.getPresent().equals("1")) {
            viewHolder.toggle.setChecked(true);
        } else {
            viewHolder.toggle.setChecked(false);
        }

        // The enrollment is stored on the toggle so the listener updates whichever enrollment the
        // recycled view shows now.
        viewHolder.toggle.setTag(viewHolder.enrollment);

        viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Lecture.Enrollment enrollment = (Lecture.Enrollment) buttonView.getTag();
                if (isChecked) {
                    enrollment.setPresent("1");
                    new SetPresence(true, enrollment);
                } else {
                    enrollment.setPresent("0");
                    new SetPresence(false, enrollment);
                }
            }
        });

        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Sends one presence update when it is constructed and reports failures through a toast. The
     * local enrollment was already changed before the request.
     */
    class SetPresence extends Delegate {

        private String status;

        public SetPresence(boolean present, Lecture.Enrollment enrollment) {
            status = present ? "1" : "0";
            // The request uses the authenticated user's token, the status "1" or "0", and the
            // lecture's activity ID, and this object receives the callback.
            enrollment.presence(globalContents.getAuthenticatedUser().getTokenID(), status, lecture.getActivityID(), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean internetOn, HttpResponse response, JSONObject jsonObject, String requesterName) {
            // A toast appears when the device is offline or the server answers with any status
            // other than 200; success shows nothing.
            if (internetOn) {
                StatusLine status = response.getStatusLine();

                if (status.getStatusCode() != 200) {
                    ToastHelper.make(R.string.toastCantSynchronize, activity);
                }

            } else {
                ToastHelper.make(R.string.toastCantSynchronize, activity);
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public void bitmapDelegate(final Bitmap bm, final int imageID, final int imageIntID) {

        }

        @Override
        public Context getContext() {
            return activity;
        }
    }
}
