/*
 * Lists the people of one meeting. Each row shows a name and a check-in control whose meaning
 * depends on who is viewing. The signed-in user's own row offers a check-in button until they are
 * checked in, staff see every other row marked present or absent, and other viewers see names
 * only. Tapping the button hides it and sends a check-in request through the meeting. A 200 reply
 * marks both the row's Data and the matching guest entry in the meeting as checked in and saves
 * the meeting, and the list is redrawn whatever the outcome.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingPeopleAdapter extends BaseAdapter {
    private ToolbarActivity activity;
    /**
     * Signed-in user, read once at construction; each row is compared with it by member ID, and it
     * is asked whether it is staff.
     */
    private Person user;
    private Meeting meeting;
    /**
     * Starts empty and is replaced only by setDataList; getView and checkIn index into it by
     * position.
     */
    private List<Data> dataList;

    public MeetingPeopleAdapter(ToolbarActivity activity, Meeting meeting) {
        this.activity = activity;
        this.meeting = meeting;
        this.dataList = new ArrayList<Data>();

        this.user = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
    }

    /**
     * One row: display name, person ID (also used as the row ID) and check-in state, which checkIn
     * sets to true after a successful request.
     */
    public static class Data {
        public String personName;
        public int personID;
        public boolean checkIn;
    }

    /**
     * The given list is kept as is, not copied, so later changes to it appear on the next redraw.
     */
    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).personID;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_meeting_people, parent, false);
        }

        TextView personName = (TextView) convertView.findViewById(R.id.personName);
        final TextView personCheckIn = (TextView) convertView.findViewById(R.id.personCheckIn);

        final Data data = dataList.get(position);

        personName.setText(data.personName);
        // The row may be recycled from the own row, whose check-in listener must not carry over.
        personCheckIn.setOnTouchListener(null);

        // The viewer's own row is matched before the staff test, so staff also see their own row
        // as a button rather than a label.
        if (data.personID == user.getMemberID()) {
            if (data.checkIn) {
                personCheckIn.setVisibility(View.GONE);
            } else {
                personCheckIn.setVisibility(View.VISIBLE);
                personCheckIn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Acting only on ACTION_UP sends one request per tap. The button is hidden
                        // at once, before any reply, and returning false leaves the event to the
                        // view's other handling.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            personCheckIn.setVisibility(View.GONE);
                            checkIn(position);
                        }
                        return false;
                    }
                });
            }
        } else if (user.isStaff(activity)) {
            personCheckIn.setVisibility(View.VISIBLE);
            if (data.checkIn) {
                personCheckIn.setText(R.string.present);
                personCheckIn.setTextColor(activity.getResources().getColor(R.color.infoBoxGreen));
            } else {
                personCheckIn.setText(R.string.absent);
                personCheckIn.setTextColor(activity.getResources().getColor(R.color.infoBoxRed));
            }
        } else {
            personCheckIn.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void checkIn(final int position) {
        // The Data is taken before the request, so the reply updates that object even if the list
        // is replaced while the request is pending.
        final Data data = dataList.get(position);
        // The request carries the signed-in user's token, which matches the button appearing only
        // on the user's own row.
        meeting.checkIn(user.getTokenID(), new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean internet, HttpResponse response, JSONObject result, String errorText) {
                if (internet) {
                    // On 200 the guest entry whose personID matches gets checkIn set to the string
                    // "1". The loop stops at the first match, and an entry that fails to parse is
                    // logged and skipped.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        data.checkIn = true;
                        JSONArray guestsArray = meeting.getGuests();
                        for (int i = 0; i<guestsArray.length(); i++) {
                            try {
                                if (guestsArray.getJSONObject(i).getInt("personID") == data.personID) {
                                    guestsArray.getJSONObject(i).put("checkIn", "1");
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Writing the guests back and saving the meeting keeps the check-in in the
                        // meeting's stored copy, not only in this row.
                        meeting.setGuests(guestsArray);
                        meeting.saveToBD(activity);
                        SnackbarHelper.success(activity.coordinatorLayout, R.string.snackbar_text_youve_just_checked_in);
                    } else if (response.getStatusLine().getStatusCode() == 403) {
                        SnackbarHelper.error(activity.coordinatorLayout, R.string.snackbar_text_you_cant_checkin_now);
                    } else {
                        SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                } else {
                    SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                }
                // Runs on every outcome. After a failure checkIn is still false, so the redraw
                // brings back the button hidden by the tap.
                notifyDataSetChanged();
            }

            @Override
            public Context getContext() {
                return null;
            }
        }));
    }
}
