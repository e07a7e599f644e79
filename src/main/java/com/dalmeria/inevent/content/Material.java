/*
 * Models a material file attached to an activity or an event, filled from server JSON and stored
 * locally through ORMLite, keyed by materialID. The static methods build HttpClientHelper requests
 * for listing, creating and uploading material and pass them to DefAPI, whose delegate receiver
 * gets the reply. The instance method remove targets this material's own id. The date is a long
 * read straight from JSON, with no unit conversion.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;

import org.json.JSONObject;

public class Material extends AbstractModel
{
	/**
	 * Column name of the materialID id field.
	 */
	public static final String ID_FIELD_NAME = "materialID";
	// Atributos
	@Expose
	@DatabaseField (id = true, generatedId = false)
	private int materialID;
	@Expose
	@DatabaseField
	private int activityID;
	@Expose
	@DatabaseField
	private int eventID;
	@Expose
	@DatabaseField
	private String name;
	@Expose
	@DatabaseField
	private String extension;
	@Expose
	@DatabaseField
	private String url;
	@Expose
	@DatabaseField
	private long date;

    /**
     * No-argument constructor, used by ORMLite to create instances from rows.
     */
    public Material(){
        super();
    }

	/**
	 * materialID, activityID, eventID and date are parsed as numbers, so any of them that
	 * Integer.parseInt or Long.parseLong cannot read throws NumberFormatException. name, extension
	 * and url are kept as strings.
	 */
	public Material(JSONObject jObject) 
	{
		super();
		materialID = Integer.parseInt(this.getWithEH(jObject, "materialID"));
		activityID = Integer.parseInt(this.getWithEH(jObject, "activityID"));
		eventID = Integer.parseInt(this.getWithEH(jObject, "eventID"));
		name = this.getWithEH(jObject, "name");
		extension = this.getWithEH(jObject, "extension");
		url = this.getWithEH(jObject, "url");
		date = Long.parseLong(this.getWithEH(jObject, "date"));
	}
	
	/*****************************************************************************************************
	 * Métodos GENÉRICOS Da API
	 *****************************************************************************************************/
	
	// Métodos de CRUD
	
	public static void find(int actID, String tokenID, DefAPI ctx)
	{
		// Lists the materials of one activity. findForEvent sends the same action but scopes it
		// with eventID instead of activityID.
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "material.find");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(actID));


		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	/**
	 * Event-scoped listing that differs from find only in the scope parameter.
	 */
	public static void findForEvent(int evID, String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "material.find");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("eventID", String.valueOf(evID));


		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	
	
	/**
	 * Creates material on an activity: the id and token go in the query, while name, extension and
	 * url go in the POST body.
	 */
	public static void create(int actID, String name, String extension, String url, String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "material.create");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(actID));
		Client.addParamForPost("name", name);
		Client.addParamForPost("extension", extension);
		Client.addParamForPost("url", url);

		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}
	
	/**
	 * Same as create, but attaches the material to an event through eventID.
	 */
	public static void createForEvent(int evtID, String name, String extension, String url, String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "material.create");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("eventID", String.valueOf(evtID));
		Client.addParamForPost("name", name);
		Client.addParamForPost("extension", extension);
		Client.addParamForPost("url", url);

		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}
	
	/**
	 * desc is the local path of the file to send, and filename is the name passed in the query. x,
	 * y, width and height are always sent as 0.
	 */
	public static void uploadFile(String filename, String desc,
								  String tokenID, DefAPI ctx) 
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		File file = new File(desc);
		Client.addParamForGet("action", "file.create");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("name", filename);
		Client.addParamForGet("x", "0");
		Client.addParamForGet("y", "0");
		Client.addParamForGet("width", "0");
		Client.addParamForGet("height", "0");
		// The file is sent as a multipart part, hence a POST. Its existence is not checked
		// here.
		Client.addParamForMultipart("file", file);


		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	/**
	 * Removes this material on the server by its materialID; the local database row is not
	 * touched.
	 */
	public void remove(String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "material.remove");


		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("materialID", String.valueOf(this.getMaterialID()));

		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	/*****************************************************************************************************
	 * Métodos de BANCO DE DADOS & SP
	 *****************************************************************************************************/
	
	public void saveToBD(Activity ctx)	
	{
        // createOrUpdate keys on materialID, so repeated saves update one row. SQLException is
        // only logged.
        Dao<Material, Integer> msDAO;
        DatabaseHelper dh = ContentHelper.getDbHelper(ctx);
        try {
            msDAO = dh.getMaterialDao();
            msDAO.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	/*****************************************************************************************************
	 * Métodos PRÓPRIOS DO MODELO
	 *****************************************************************************************************/

	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public int getActivityID() {
		return activityID;
	}

	public void setActivityID(int activityID) {
		this.activityID = activityID;
	}

	public int getMaterialID() {
		return materialID;
	}

	public void setMaterialID(int materialID) {
		this.materialID = materialID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    /**
     * Returned exactly as parsed from the JSON date value.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
