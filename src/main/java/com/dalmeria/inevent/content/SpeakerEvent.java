/*
 * Join row between one speaker and one event, with a generated key and a foreign column for each
 * side; Speaker.bindEvent saves one only after finding no row for the same pair.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Links a speaker to a event.
 */
public class SpeakerEvent {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Speaker speaker;

    @DatabaseField(foreign = true)
    private Event event;

    public SpeakerEvent() {

    }

    public SpeakerEvent(Speaker speaker, Event event) {
        this.speaker = speaker;
        this.event = event;
    }

    /**
     * An SQLException is printed, not thrown, so a failed write goes unnoticed by the caller.
     */
    public void saveToBD(Context context) {
        DatabaseHelper db = ContentHelper.getDbHelper(context);

        try {
            db.getSpeakerEventDao().createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }
}
