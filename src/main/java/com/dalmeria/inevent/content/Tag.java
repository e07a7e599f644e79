/*
 * Describes an event tag with a name and colour, stored through ORMLite and built from server
 * JSON. Identity is the server's tagID, which serves as the database primary key and as the sole
 * basis of equals and hashCode. Saving the same tag twice therefore updates one row instead of
 * adding a second.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class Tag extends AbstractModel {
    public static final String ID_FIELD_NAME = "id";

    /**
     * Not generated: the caller or the JSON constructor must supply it, and createOrUpdate uses it
     * to decide between insert and update.
     */
    @DatabaseField(id=true)
    private int id;

    @DatabaseField
    private int eventID;

    @DatabaseField
    private String name;

    @DatabaseField
    private String color;

    public Tag(){

    }

    public Tag(int id, int eventID, String name, String color){
        this.id = id;
        this.eventID = eventID;
        this.name = name;
        this.color = color;
    }

    public Tag(JSONObject jsonObject){
        this.id = Integer.parseInt(getWithEH(jsonObject, "tagID"));
        this.eventID = Integer.parseInt(getWithEH(jsonObject, "eventID"));
        this.name = getWithEH(jsonObject, "name");
        this.color = getWithEH(jsonObject, "color");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Inserts the row with this id or replaces it. A SQLException is only printed, so the caller
     * cannot tell whether the write failed.
     */
    public void saveToBD(Context context){
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        try {
            dbHelper.getTagDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object object)
    {
        boolean sameSame = false;

        // Only the id is compared, so two tags with the same id but different names or colours are
        // equal. hashCode returns that same id to stay consistent with this.
        if (object != null && object instanceof Tag)  {
           sameSame = ((Tag)object).getId() == this.getId();
        }

        return sameSame;
    }

    @Override
    public int hashCode()
    {
        return getId();
    }
}
