/*
 * Stores, for each person, their latest chat and the event it belongs to. The id is the person's
 * member id, so saveToBD's createOrUpdate keeps one row per person, and saving a newer PersonChat
 * for the same person replaces the older row. date holds the last chat's date, or 0 when there is
 * none.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonChat {

    public static final String PERSON_ID_FIELD_NAME = "person_id";

    public static final String CHAT_ID_FIELD_NAME = "chat_id";

    public static final String EVENT_ID_FIELD_NAME = "event_id";


    /**
     * Not generated: the constructor sets it from the person's member id.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person person;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Chat lastChat;

    /**
     * Without foreignAutoRefresh, an event read from the database has only its id filled.
     */
    @DatabaseField(foreign = true)
    private Event event;

    @DatabaseField
    private long date;

    public PersonChat() {

    }

    public PersonChat(Person person, Chat lastChat, Event event) {
        this.id = person.getMemberID();
        this.person = person;
        this.lastChat = lastChat;
        this.event = event;
        // A null lastChat gives date 0, which is lower than any positive chat date.
        if (this.lastChat != null) {
            this.date = this.lastChat.getDate();
        }
        else {
            this.date = 0;
        }
    }
    /**
     * This method saves the object to the DB
     */
    public void saveToBD(Activity activity) {
        DatabaseHelper db = ContentHelper.getDbHelper(activity);

        try {
            // On SQLException the trace is printed and the object stays unsaved.
            db.getPersonChatDao().createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Chat getLastChat() {
        return lastChat;
    }

    public void setLastChat(Chat lastChat) {
        this.lastChat = lastChat;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
