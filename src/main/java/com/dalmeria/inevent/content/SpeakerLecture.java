/*
 * Join row between one speaker and one lecture, with a generated key and a foreign column for each
 * side; Speaker.bindLecture saves one only after finding no row for the same pair.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Links a speaker to a lecture.
 */
public class SpeakerLecture {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Speaker speaker;

    @DatabaseField(foreign = true)
    private Lecture lecture;

    public SpeakerLecture() {

    }

    public SpeakerLecture(Speaker speaker, Lecture lecture) {
        this.speaker = speaker;
        this.lecture = lecture;
    }

    /**
     * createOrUpdate inserts while id is still 0; an SQLException is only printed.
     */
    public void saveToBD(Context context) {
        DatabaseHelper db = ContentHelper.getDbHelper(context);

        try {
            db.getSpeakerLectureDao().createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }
}
