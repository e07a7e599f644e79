/*
 * Records a guest's membership in a meeting, together with a status, built from server JSON and
 * stored through ORMLite. The constructor reads each number with parseIntOr, so bad input falls
 * back to a default instead of throwing. It then resolves the meeting and the guest from the local
 * database, and anything not stored locally is left null.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class PersonMeeting extends AbstractModel {

    // Name of the id of this class
    public final static String ID_FIELD_NAME = "personMeetingID";

    @Expose
    @DatabaseField(id = true, generatedId = false)
    private int personMeetingID;

    @Expose
    @DatabaseField
    private int status;

    @Expose
    @DatabaseField(foreign=true, foreignAutoRefresh=true)
    private Meeting meeting;

    @Expose
    @DatabaseField(foreign=true, foreignAutoRefresh=true)
    private Person guest;

    public PersonMeeting() {}

    public PersonMeeting(JSONObject json, Context context) {
        // The row id is read from the meetingMemberID key; a non-number gives -1, and status
        // defaults to 0.
        personMeetingID = parseIntOr(getWithEH(json, "meetingMemberID"), -1);
        status = parseIntOr(getWithEH(json, "status"), 0);
        int meetingID = parseIntOr(getWithEH(json,"meetingID"), -1);
        int memberID = parseIntOr(getWithEH(json,"memberID"), -1);

        try {

            DatabaseHelper db = ContentHelper.getDbHelper(context);
            Dao<Meeting, Integer> meetingDao = db.getMeetingDao();
            Dao<Person, Integer> personDao = db.getPersonDao();

            // queryForId returns null for a missing id, including the -1 fallback. A SQLException
            // leaves null whichever field was not yet set.
            meeting = meetingDao.queryForId(meetingID);
            guest = personDao.queryForId(memberID);

        } catch (SQLException e1) {}
    }

    // Parses a decimal int, falling back to the given value when it is not a number
    private static int parseIntOr(String value, int fallback) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so "12" gives 12, while
            // null, "" or " 12" give the fallback.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public int getPersonMeetingID() {
        return personMeetingID;
    }

    public void setPersonMeetingID(int personMeetingID) {
        this.personMeetingID = personMeetingID;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    public Person getGuest() {
        return guest;
    }

    public void setGuest(Person guest) {
        this.guest = guest;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
