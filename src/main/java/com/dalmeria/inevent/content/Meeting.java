/*
 * Models a meeting inside an event that is stored locally through ORMLite and built from server
 * JSON, with static and instance methods that queue requests to the meetings API. Each request
 * method fills an HttpClientHelper with an action name and the token, adds POST fields where the
 * action needs a body, and hands the client to the DefAPI connector, whose delegate receiver gets
 * the answer. The guest list is kept as JSON text in guests. getGuests parses it once into
 * guestsJSONArray, and getStatus and getCheckIn read that parsed array and cache their result per
 * person. setGuests clears all three caches, so the next lookup parses the list again.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Meeting extends SortableModel {

    // Name of the id of this class
    public final static String ID_FIELD_NAME = "meetingID";

    /**
     * Primary key taken from the server, not generated, so createOrUpdate in saveToBD overwrites
     * the row that has this id.
     */
    @Expose
    @DatabaseField(id = true, generatedId = false)
    private int meetingID;

    @Expose
    @DatabaseField
    private int eventID;

    /**
     * Start time in seconds: create sends milliseconds divided by 1000, and getDateBeginCal
     * multiplies by 1000.
     */
    @Expose
    @DatabaseField
    private long dateBegin;

    @Expose
    @DatabaseField
    private long dateEnd;

    @Expose
    @DatabaseField
    private String spot;

    @Expose
    @DatabaseField
    private int capacity;

    @Expose
    @DatabaseField
    private boolean maySubscribe;

    /**
     * Guest list as JSON array text; the JSON constructor stores "[]" when no usable guests array
     * is present.
     */
    @Expose
    @DatabaseField
    private String guests;

    /**
     * Stored as the person's id; with foreignAutoRefresh ORMLite loads the full Person when the
     * meeting is read.
     */
    @Expose
    @DatabaseField(foreign=true, foreignAutoRefresh=true)
    private Person person;

    /**
     * Parsed form of guests; it has no database annotation, so a meeting read from the database
     * starts with null here and parses on its first getGuests call.
     */
    private JSONArray guestsJSONArray = null;

    /**
     * -100 means not looked up yet. The value is kept once a lookup sets it, for the person it
     * was looked up for.
     */
    private int statusC = -100;

    /**
     * Cached check-in value, using the same -100 sentinel as statusC.
     */
    private int checkInC = -100;

    /**
     * Member ids that the two caches belong to; both are -1 until the first lookup, and asking
     * about a different person resets the matching cache.
     */
    private int statusPersonID = -1, checkInPersonID = -1;

    public Meeting() {}

    public Meeting(JSONObject json, Context context) {
        // Numeric fields go through Integer.parseInt and Long.parseLong, so a value that is not a
        // decimal number throws NumberFormatException out of the constructor.
        meetingID = Integer.parseInt(getWithEH(json, "meetingID"));
        eventID = Integer.parseInt(getWithEH(json, "eventID"));
        dateBegin = Long.parseLong(getWithEH(json, "dateBegin"));
        dateEnd = Long.parseLong(getWithEH(json, "dateEnd"));
        spot = getWithEH(json, "spot");
        capacity = Integer.parseInt(getWithEH(json, "capacity"));
        // Only the value 1 gives true; 0 or any other number gives false.
        maySubscribe = Integer.parseInt(getWithEH(json, "maySubscribe")) == 1;
        try {
            // A missing or non-array guests entry throws JSONException, which leaves an empty list
            // "[]".
            guests = json.getJSONArray("guests").toString();
        } catch (JSONException e) {
            guests = "[]";
        }

        // The owner is only looked up, never created: queryForId returns null when the id has no
        // local row, and a SQLException also leaves person null.
        int personID = Integer.parseInt(getWithEH(json,"personID"));
        try {
            // The owner is taken from the local DB, if present
            DatabaseHelper db = ContentHelper.getDbHelper(context);
            Dao<Person, Integer> personDao = db.getPersonDao();
            person = personDao.queryForId(personID);
        } catch (SQLException e1) {}
    }

    public void saveToBD(Activity activity) {
        DatabaseHelper db = ContentHelper.getDbHelper(activity);

        try {
            Dao<Meeting, Integer> meetingDao = db.getMeetingDao();
            // createOrUpdate inserts a new row or overwrites the row with the same meetingID; a
            // SQLException is only printed.
            meetingDao.createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Requests the meeting with the given id
     */
    public static void get(String tokenID, int meetingID, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "meeting.get");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("meetingID", String.valueOf(meetingID));

        // GET is used where only GET parameters are set. POST is used where POST
        // parameters or a file are added.
        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Requests the meetings of the given person in the event
     */
    public static void find(String tokenID, Event event, Person person, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "meeting.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(event.getEventID()));
        // Adding personID narrows the search to that member's meetings, while the three-argument
        // overload sends only the event.
        client.addParamForGet("personID", String.valueOf(person.getMemberID()));

        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Requests the meetings of the event
     */
    public static void find(String tokenID, Event event, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "meeting.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(event.getEventID()));

        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Creates a meeting in the event; dates are sent in seconds
     */
    public static void create(String tokenID, Event event, Calendar dateBegin, Calendar dateEnd, String spot, int capacity, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "meeting.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(event.getEventID()));

        // Calendar milliseconds are cut to whole seconds by integer division, so 90,500 ms is sent
        // as "90" and the sub-second part is dropped.
        client.addParamForPost("dateBegin", String.valueOf(dateBegin.getTimeInMillis() / 1000));
        client.addParamForPost("dateEnd", String.valueOf(dateEnd.getTimeInMillis() / 1000));
        client.addParamForPost("spot", spot);
        client.addParamForPost("capacity", String.valueOf(capacity));

        connector.newRequest(client, DefAPI.POST, connector.getDelegateReceiver());
    }

    /**
     * Same as previous, but also sends the user's personID
     */
    public static void create(String tokenID, Event event, Calendar dateBegin, Calendar dateEnd, String spot, int capacity, Person user, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "meeting.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(event.getEventID()));
        // personID goes in the query string, while the meeting fields stay in the POST body as in
        // the other overload.
        client.addParamForGet("personID", String.valueOf(user.getMemberID()));

        client.addParamForPost("dateBegin", String.valueOf(dateBegin.getTimeInMillis() / 1000));
        client.addParamForPost("dateEnd", String.valueOf(dateEnd.getTimeInMillis() / 1000));
        client.addParamForPost("spot", spot);
        client.addParamForPost("capacity", String.valueOf(capacity));

        connector.newRequest(client, DefAPI.POST, connector.getDelegateReceiver());
    }

    /**
     * Binds the token's person to this meeting
     */
    public void bind(String tokenID, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        // Unlike the overload below, only the token identifies who is bound.
        client.addParamForGet("action", "meeting.person.bind");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("meetingID", String.valueOf(this.getMeetingID()));

        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Binds the given person to this meeting
     */
    public void bind(String tokenID, int personID, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "meeting.person.bind");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("personID", String.valueOf(personID));
        client.addParamForGet("meetingID", String.valueOf(this.getMeetingID()));

        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Removes this meeting
     */
    public void remove(String tokenID, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        // Only a request is queued here; the local row written by saveToBD is not touched by this
        // method.
        client.addParamForGet("action", "meeting.remove");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("meetingID", String.valueOf(this.getMeetingID()));

        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Dismisses the token's person from this meeting
     */
    public void dismiss(String tokenID, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "meeting.person.dismiss");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("meetingID", String.valueOf(this.getMeetingID()));

        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Checks the token's person in to this meeting
     */
    public void checkIn(String tokenID, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "meeting.person.checkIn");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("meetingID", String.valueOf(this.getMeetingID()));

        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Sends one edit request per key, with the current value of that field
     */
    public void edit(Person user, String[] keys, DefAPI connector) {

        // Each key becomes its own POST, so n keys queue n requests in array order, and an empty
        // array sends nothing.
        for (String key : keys) {

            HttpClientHelper client = new HttpClientHelper("api.meetings.example");

            client.addParamForGet("action", "meeting.edit");
            // The token comes from the user object rather than from a separate argument as in the
            // other request methods.
            client.addParamForGet("tokenID", user.getTokenID());
            client.addParamForGet("meetingID", String.valueOf(this.getMeetingID()));
            client.addParamForGet("key", key);
            try {
                try {
                    // If the value returned for key is not a String, the cast throws
                    // ClassCastException and the value is sent through String.valueOf instead, so
                    // an Integer 20 becomes "20".
                    client.addParamForPost("value", (String) getValueOfField(key));
                } catch (ClassCastException e) {
                    client.addParamForPost("value", String.valueOf(getValueOfField(key)));
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            connector.newRequest(client, DefAPI.POST, connector.getDelegateReceiver());
        }
    }

    // Returns true if any of the entries match 'text'
    public boolean isSimilar(String text) {
        // Only the spot is passed through normalize, and text is used as given. The person check
        // runs only when the spot does not match and a person is set.
        return  normalize(this.getSpot()).contains(text) ||
                (this.getPerson() != null &&
                 this.getPerson().isSimilar(text));
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public long getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(long dateBegin) {
        this.dateBegin = dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public boolean isMaySubscribe() {
        return maySubscribe;
    }

    public void setMaySubscribe(boolean maySubscribe) {
        this.maySubscribe = maySubscribe;
    }

    public Calendar getDateBeginCal() {
        Calendar cal = new GregorianCalendar();
        // dateBegin is in seconds, so it is scaled to milliseconds for Timestamp: 1,500 becomes
        // 1,500,000 ms. The multiplication is done in long because getDateBegin returns long.
        cal.setTime(new Timestamp(getDateBegin() * 1000));
        return cal;
    }

    public Calendar getDateEndCal() {
        Calendar cal = new GregorianCalendar();
        // Uses the same seconds-to-milliseconds scaling as getDateBeginCal.
        cal.setTime(new Timestamp(getDateEnd() * 1000));
        return cal;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }

    @Override
    public long getDate() {
        // The start time is the date value that meetings give to the parent type's getDate.
        return dateBegin;
    }

    /**
     * Parses the guests JSON string once and caches the result
     */
    public JSONArray getGuests() {
        // The cached array is reused until setGuests resets it to null.
        if (guestsJSONArray != null) return guestsJSONArray;
        else {
            try {
                // Text that is not a JSON array yields an empty array, which is cached too, so the
                // parse is not retried until setGuests is called.
                guestsJSONArray = new JSONArray(guests);
            } catch (JSONException e) {
                e.printStackTrace();
                guestsJSONArray = new JSONArray();
            }
            return guestsJSONArray;
        }
    }

    public void setGuests(JSONArray guests) {
        // Clearing the parsed array and both lookup caches makes the next getGuests, getStatus and
        // getCheckIn reflect the new list.
        this.guests = guests.toString();
        guestsJSONArray = null;
        statusC = checkInC = -100;
    }

    public void addGuest(JSONObject guest, Activity activity) {
        try {
            // The array is rebuilt from the guests text rather than taken from the cache. The text
            // is then rewritten, so both hold the same list before the row is saved.
            guestsJSONArray = new JSONArray(guests);
            guestsJSONArray.put(guest);

            guests = guestsJSONArray.toString();

            // Saving happens only if parsing succeeds; on JSONException guests keeps its old text.
            this.saveToBD(activity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status of the given person in the guest list; the first result is cached for that person
     */
    public int getStatus(Person person) {
        // Switching to another member drops the cached status, so the cache only ever holds one
        // person's value.
        if (statusPersonID != person.getMemberID()) {
            statusC = -100;
            statusPersonID = person.getMemberID();
        }
        // -100 also remains after a scan that did not find the person, so that case is scanned
        // again on every call.
        if (statusC != -100) return statusC;
        JSONArray guestsJSONArray = getGuests();
        for (int i=0; i < guestsJSONArray.length(); i++) {
            try {
                // The scan stops at the first entry with a matching personID. With guests
                // [{"personID":7,"status":2}] and member 7, the result is 2, and it is cached for
                // the next call.
                if (guestsJSONArray.getJSONObject(i).getInt("personID") == person.getMemberID()) {
                    statusC = guestsJSONArray.getJSONObject(i).getInt("status");
                    return statusC;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An entry missing personID or status sets -1 and the scan goes on. -1 is returned
                // and cached only if no later entry matches.
                statusC = -1;
            }
        }
        // Returns -100 when no entry matched and no entry failed.
        return statusC;
    }

    /**
     * Check-in of the given person in the guest list; the first result is cached for that person
     */
    public int getCheckIn(Person person) {
        // Per-person cache reset, the same as in getStatus.
        if (checkInPersonID != person.getMemberID()) {
            checkInC = -100;
            checkInPersonID = person.getMemberID();
        }
        if (checkInC != -100) return checkInC;
        JSONArray guestsJSONArray = getGuests();
        for (int i=0; i < guestsJSONArray.length(); i++) {
            try {
                if (guestsJSONArray.getJSONObject(i).getInt("personID") == person.getMemberID()) {
                    // Uses the same first-match scan as getStatus, reading checkIn instead.
                    checkInC = guestsJSONArray.getJSONObject(i).getInt("checkIn");
                    return checkInC;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A bad entry sets 0 rather than -1, and a later match still overrides it.
                checkInC = 0;
            }
        }
        return checkInC;
    }

}
