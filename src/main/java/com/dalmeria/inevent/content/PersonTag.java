/*
 * Join row between one person and one tag, with a generated key and a foreign column for each
 * side; Person.bindTag creates these rows after its own duplicate check.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Links a person to a tag.
 */
public class PersonTag {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Person person;

    @DatabaseField(foreign = true)
    private Tag tag;

    public PersonTag() {

    }

    public PersonTag(Person person, Tag tag) {
        this.person = person;
        this.tag = tag;
    }

    /**
     * Writes through the person-tag DAO; an SQLException is printed, not thrown.
     */
    public void saveToBD(Context context) {
        DatabaseHelper db = ContentHelper.getDbHelper(context);

        try {
            db.getPersonTagDao().createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }
}
