/*
 * Join row between one lecture and one tag, with a generated key and a foreign column for each
 * side, written through the lecture-tag DAO.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Links a lecture to a tag.
 */
public class LectureTag {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Lecture lecture;

    @DatabaseField(foreign = true)
    private Tag tag;

    public LectureTag() {

    }

    public LectureTag(Lecture lecture, Tag tag) {
        this.lecture = lecture;
        this.tag = tag;
    }

    /**
     * An SQLException is printed, not thrown, so the caller can't tell whether the row was
     * written.
     */
    public void saveToBD(Context context) {
        DatabaseHelper db = ContentHelper.getDbHelper(context);

        try {
            db.getLectureTagDao().createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }
}
