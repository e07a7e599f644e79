/*
 * Models an event photo stored locally by its server id, and queues requests to the meetings API
 * to create, find and upload photos. Each static method fills an HttpClientHelper with an action
 * and the token and passes it to the DefAPI connector, whose delegate receiver gets the response.
 * saveToBD writes the instance through the photo DAO.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import org.json.JSONObject;

public class Photo extends AbstractModel {

    // Name of the id of this class
    public final static String ID_FIELD_NAME = "photoID";

    @Expose
    @DatabaseField(id = true, generatedId = false)
    private int photoID;

    @Expose
    @DatabaseField
    private int eventID;

    @Expose
    @DatabaseField
    private String url;

    @Expose
    @DatabaseField
    private long date;

    /**
     * Set by saveToBD; it has no database annotation, so it is not a column.
     */
    private Dao<Photo, Integer> photoDao;

    public Photo() {}

    public Photo(JSONObject json) {
        // A non-numeric id or date throws NumberFormatException from the constructor.
        photoID = Integer.parseInt(getWithEH(json, "photoID"));
        eventID = Integer.parseInt(getWithEH(json, "eventID"));
        url = getWithEH(json, "url");
        date = Long.parseLong(getWithEH(json, "date"));
    }

    /**
     * Creates a photo with the given url in the event
     */
    public static void create(String tokenID, int eventID, String url, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "photo.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(eventID));

        // The url goes in the POST body, so this is a POST.
        client.addParamForPost("url", url);

        connector.newRequest(client, DefAPI.POST, connector.getDelegateReceiver());
    }

    /**
     * Requests the photos of the event
     */
    public static void find(String tokenID, int eventID, DefAPI connector) {
        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        client.addParamForGet("action", "photo.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(eventID));

        // Only query parameters are set, so this request is a GET.
        connector.newRequest(client, DefAPI.GET, connector.getDelegateReceiver());
    }

    /**
     * Uploads the image data as a file named after the user
     */
    public static void upload(Person user, ByteArrayOutputStream stream, DefAPI connector) {

        HttpClientHelper client = new HttpClientHelper("api.meetings.example");

        // The name depends only on the member id, so member 42 gives "nova_foto42.png", and every
        // upload by the same user uses the same name.
        String filename = "nova_foto" + user.getMemberID() + ".png";

        client.addParamForGet("action", "file.create");
        client.addParamForGet("tokenID", user.getTokenID());
        client.addParamForGet("name", filename);

        // The stream's bytes travel as a multipart part named file, which is why this request is a
        // POST.
        client.addParamForMultipart("file", stream);

        connector.newRequest(client, DefAPI.POST, connector.getDelegateReceiver());
    }

    /**
     * This method saves the object to the DB
     */
    public void saveToBD(Activity activity) {
        DatabaseHelper db = ContentHelper.getDbHelper(activity);

        try {
            photoDao = db.getPhotoDao();
            // createOrUpdate keys on photoID, so saving a photo that is already stored overwrites
            // its row.
            photoDao.createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

    }

    public int getPhotoID() {
        return photoID;
    }

    public void setPhotoID(int photoID) {
        this.photoID = photoID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
