/*
 * Links one person to one event in the local database, one row per link, written by saveToBD.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonEvent {

    public static final String PERSON_ID_FIELD_NAME = "person_id";

    public static final String EVENT_ID_FIELD_NAME = "event_id";


    /**
     * Generated by the database, so a new link keeps 0 until createOrUpdate inserts it, and each
     * save of a new object adds a row.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Foreign without auto-refresh: a read gives a Person and an Event holding only their ids.
     */
    @DatabaseField(foreign = true)
    private Person person;

    @DatabaseField(foreign = true)
    private Event event;

    public PersonEvent() {

    }

    public PersonEvent(Person person, Event event) {
        this.person = person;
        this.event = event;
    }

    /**
     * This method saves the object to the DB
     */
    public void saveToBD(Context context) {
        DatabaseHelper db = ContentHelper.getDbHelper(context);

        try {
            db.getPersonEventDao().createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }
}
