/*
 * Models one event and builds every request about it against the web API. Each request method
 * assembles an HttpClientHelper with an action parameter and hands it to the DefAPI context
 * together with that context's delegate receiver. Nothing is returned, and replies reach the
 * caller through that receiver. An event is built from a JSON reply, saved or updated in the local
 * ORMLite table by eventID, and can load its people and speakers by joining the link tables on
 * event_id. The nested Advertisement holds an ad's id and image.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

/**
 * An event. Stored with ORMLite keyed by eventID; the event of the session is also kept as the
 * JSON of toString. approved and roleID are those of the person whose token fetched it.
 */
public class Event extends AbstractModel
{
	// Atributos Internos
	private List<Person> people = null;
	/**
	 * The two lists are neither database columns nor exposed, so they are not stored or
	 * serialized. They stay null until the populate methods run.
	 */
	private List<Speaker> speakers = null;

	// Atributos
	@Expose
	@DatabaseField(id=true, generatedId=false)
	private int eventID;
	@Expose
	@DatabaseField
	private String name = "";
	@Expose
	@DatabaseField
	private String nickname = "";
	@Expose
	@DatabaseField
	private String description = "";
	@Expose
	@DatabaseField
	private String fugleman = "";
	@Expose
	@DatabaseField
	private String ticketURL = "";
	@Expose
	@DatabaseField
	private String email = "";
	@Expose
	@DatabaseField
	private String wireless = "";
	@Expose
	@DatabaseField
	private String address = "";
	@Expose
	@DatabaseField
	private String city = "";
	@Expose
	@DatabaseField
	private String state = "";
	@Expose
	@DatabaseField
	private String latitude = "";
	@Expose
	@DatabaseField
	private String longitude = "";
	@Expose
	@DatabaseField
	private String twitter = "";
	@Expose
	@DatabaseField
	private String cover = "";
	@Expose
	@DatabaseField
	private String dateBegin = "";
	@Expose
	@DatabaseField
	private String dateEnd = "";
	@Expose
	@DatabaseField
	private String enrollmentEnd = "";
	@Expose
	@DatabaseField
	private String approved = "";
	@Expose
	@DatabaseField
	private String roleID = "";
	@Expose
	@DatabaseField
	private boolean publicEvent;
	@Expose
	@DatabaseField
	private boolean automaticEnrollment;
	/**
	 * Stored as a column only and not exposed, so the JSON form of the event leaves the cover
	 * bitmap out.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] coverBm;

	public Event()
	{
		super();
	}

	public Event(JSONObject jObject)
	{
		super();
		// A missing or non-numeric eventID makes parseInt throw, so the constructor fails instead
		// of making an event with id 0.
		eventID = Integer.parseInt(this.getWithEH(jObject, "eventID"));
		name = this.getWithEH(jObject, "name");
		nickname = this.getWithEH(jObject, "nickname");
		description = this.getWithEH(jObject, "description");
		fugleman = this.getWithEH(jObject, "fugleman");
		ticketURL = this.getWithEH(jObject, "ticketURL");
		email = this.getWithEH(jObject, "email");
		wireless = this.getWithEH(jObject, "wireless");
		address = this.getWithEH(jObject, "address");
		city = this.getWithEH(jObject, "city");
		state = this.getWithEH(jObject, "state");
		latitude = this.getWithEH(jObject, "latitude");
		longitude = this.getWithEH(jObject, "longitude");
		twitter = this.getWithEH(jObject, "twitter");
		cover = this.getWithEH(jObject, "cover");
		dateBegin = this.getWithEH(jObject, "dateBegin");
		dateEnd = this.getWithEH(jObject, "dateEnd");
		enrollmentEnd = this.getWithEH(jObject, "enrollmentEnd");
		approved = this.getWithEH(jObject, "approved");
		roleID = this.getWithEH(jObject, "roleID");
		// Only the exact string "1" counts as true, so values such as "true" or "0" give false.
		publicEvent = this.getWithEH(jObject, "public").equals("1");
		automaticEnrollment = this.getWithEH(jObject, "automaticEnrollment").equals("1");
	}

	/*****************************************************************************************************
	 * Métodos GENÉRICOS Da API
	 *****************************************************************************************************/
	private static HttpClientHelper find(String tokenID, String selection, String query, int offset)
	{
		// Offset is always sent, while token, selection and query are added only when non-null.
		// getEvents therefore sends just the action and the offset.
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "event.find");
		if (tokenID != null)
			Client.addParamForGet("tokenID", tokenID);
		if (selection != null)
			Client.addParamForGet("selection", selection);
		if (query != null)
			Client.addParamForGet("query", query);
		Client.addParamForGet("offset", String.valueOf(offset));
		return Client;
	}

	public static void getEvents(int offset, DefAPI ctx)
	{
		ctx.newRequest(find(null, null, null, offset), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public static void getEventsForPerson(String tokenID, String selection, int offset, DefAPI ctx)
	{
		ctx.newRequest(find(tokenID, selection, null, offset), DefAPI.GET, ctx.getDelegateReceiver());
	}

	/**
	 * Same search as the overload below, but with the person's token attached.
	 */
	public static void find(String tokenID, String query, int offset, DefAPI ctx)
	{
		ctx.newRequest(find(tokenID, null, query, offset), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public static void find(String query, int offset, DefAPI ctx)
	{
		ctx.newRequest(find(null, null, query, offset), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public static void get(String tokenID, String eventID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "event.get");
		if (tokenID != null)
			Client.addParamForGet("tokenID", tokenID);
		// eventID goes as a string, and this request adds no offset.
		Client.addParamForGet("eventID", eventID);
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	/**
	 * The reply goes to ctx's receiver, and this object's fields are not changed here.
	 */
	public void refresh(String tokenID, DefAPI ctx)
	{
		get(tokenID, String.valueOf(eventID), ctx);
	}

	public void refresh(DefAPI ctx)
	{
		get(null, String.valueOf(eventID), ctx);
	}

	/**
	 * Unlike the static find, this builder always adds this event's own id.
	 */
	private HttpClientHelper request(String action, String tokenID)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", action);
		if (tokenID != null)
			Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("eventID", String.valueOf(eventID));
		return Client;
	}

	public void bind(String tokenID, DefAPI ctx)
	{
		ctx.newRequest(request("event.person.bind", tokenID), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void checkAccessCode(String tokenID, String code, DefAPI ctx)
	{
		// The token and event id travel in the query string, and the code travels in the POST
		// body.
		HttpClientHelper Client = request("event.checkAccessCode", tokenID);
		Client.addParamForPost("code", code);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	public void getTags(String tokenID, DefAPI ctx)
	{
		ctx.newRequest(request("event.tag.find", tokenID), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void getPeople(String tokenID, DefAPI ctx)
	{
		ctx.newRequest(request("event.person.find", tokenID), DefAPI.GET, ctx.getDelegateReceiver());
	}

	/**
	 * Every activity of the event, with approved "1" for those in the person's schedule.
	 */
	public void getActivities(boolean withHidden, DefAPI ctx)
	{
		ctx.newRequest(request("event.activity.find", null), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void getActivitiesForPerson(String tokenID, boolean withHidden, DefAPI ctx)
	{
		ctx.newRequest(request("event.activity.find", tokenID), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void getActivitiesForPerson(String tokenID, int personID, DefAPI ctx)
	{
		HttpClientHelper Client = request("event.activity.find", tokenID);
		// The added personID asks for the activities of that person rather than those of the
		// token's owner.
		Client.addParamForGet("personID", String.valueOf(personID));
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void flow(String selection, String tokenID, int offset, DefAPI ctx)
	{
		HttpClientHelper Client = request("event.flow.find", tokenID);
		Client.addParamForGet("selection", selection);
		Client.addParamForGet("offset", String.valueOf(offset));
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void getAds(DefAPI ctx)
	{
		ctx.newRequest(request("event.ad.find", null), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void edit(String tokenID, String[] keys, DefAPI ctx)
			throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException
	{
		// One request per key, so the caller can count the replies.
		for (String key : keys)
		{
			// Each key's value is read by reflection through getValueOfField and cast to String.
			// If a key fails, the requests for the keys before it have already been sent.
			HttpClientHelper Client = request("event.edit", tokenID);
			Client.addParamForGet("key", key);
			Client.addParamForPost("value", (String) this.getValueOfField(key));
			ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
		}
	}

	/*****************************************************************************************************
	 * Métodos de FEEDBACK
	 *****************************************************************************************************/
	public void getFeedback(String tokenID, DefAPI ctx)
	{
		// The instance form filters by this event's id, and the static form below filters by an
		// activity id.
		ctx.newRequest(request("feedback.find", tokenID), DefAPI.GET, ctx.getDelegateReceiver());
	}

	public static void getFeedback(int activityID, String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "feedback.find");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("activityID", String.valueOf(activityID));
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	public static void getSingleFeedback(int feedbackID, String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "feedback.get");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("feedbackID", String.valueOf(feedbackID));
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	/**
	 * @param answers a JSON array of {feedbackID, value}
	 */
	public static void feedback(String tokenID, String answers, DefAPI ctx)
	{
		// No event id is sent, so the answers identify their questions only through the feedbackID
		// in each entry.
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "feedback.respond");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForPost("data", answers);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	/*****************************************************************************************************
	 * Métodos de BANCO DE DADOS
	 *****************************************************************************************************/
	public void saveToBD(Context ctx)
	{
		try
		{
			// createOrUpdate inserts a row or overwrites the one with the same eventID. A
			// SQLException is printed and swallowed, so the caller is not told about a failure.
			ContentHelper.getDbHelper(ctx).getEventDao().createOrUpdate(this);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the stored people of this event; getPeople gives them afterwards.
	 */
	public void populatePeople(DatabaseHelper theHelper) throws SQLException
	{
		// Only people with a PersonEvent row whose event_id equals this eventID are kept, sorted
		// by name in ascending order.
		QueryBuilder<PersonEvent, Integer> links = theHelper.getPersonEventDao().queryBuilder();
		links.where().eq("event_id", eventID);
		people = theHelper.getPersonDao().queryBuilder().orderBy("name", true).join(links).query();
	}

	public void populateSpeakers(DatabaseHelper theHelper) throws SQLException
	{
		QueryBuilder<SpeakerEvent, Integer> links = theHelper.getSpeakerEventDao().queryBuilder();
		links.where().eq("event_id", eventID);
		// Same join through SpeakerEvent, but with no ordering, so speakers come back in the
		// database's order.
		speakers = theHelper.getSpeakerDao().queryBuilder().join(links).query();
	}

	/**
	 * Null until populatePeople has run.
	 */
	public List<Person> getPeople() {
		return people;
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}

	public Bitmap getCoverBm(Context context)
	{
		// The bitmap is decoded anew on every call. It is null when no cover bytes were ever set
		// or loaded.
		return coverBm == null ? null : BitmapFactory.decodeByteArray(coverBm, 0, coverBm.length);
	}

	public void setCoverBm(Bitmap bitmap, Activity activity)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect. The bytes change in memory
		// only until saveToBD stores them.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		coverBm = out.toByteArray();
	}

	/*****************************************************************************************************
	 * MÉTODOS PROPRIOS DO MODELO
	 *****************************************************************************************************/
	public int getEventID() {
		return eventID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFugleman() {
		return fugleman;
	}

	public void setFugleman(String fugleman) {
		this.fugleman = fugleman;
	}

	public String getTicketURL() {
		return ticketURL;
	}

	public void setTicketURL(String ticketURL) {
		this.ticketURL = ticketURL;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWireless() {
		return wireless;
	}

	public void setWireless(String wireless) {
		this.wireless = wireless;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getCover() {
		return cover;
	}

	public String getDateBegin() {
		return dateBegin;
	}

	public void setDateBegin(String dateBegin) {
		this.dateBegin = dateBegin;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	public String getEnrollmentEnd() {
		return enrollmentEnd;
	}

	public String getApproved() {
		return approved;
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	public String getRoleID() {
		return roleID;
	}

	/**
	 * Derived in the JSON constructor from the "public" field being "1".
	 */
	public boolean isPublic() {
		return publicEvent;
	}

	public boolean isAutomaticEnrollment() {
		return automaticEnrollment;
	}

	/*****************************************************************************************************
	 * ANÚNCIOS
	 *****************************************************************************************************/
	public static class Advertisement
	{
		/**
		 * Public and starting false, so whoever shows the ad can mark it as seen.
		 */
		public boolean alreadySeen = false;
		private int adID;
		private String image = "";

		/**
		 * Same action as the instance getAds, but keyed by a bare event id and sent without a
		 * token.
		 */
		public static void find(int eventID, DefAPI ctx)
		{
			HttpClientHelper Client = new HttpClientHelper("api.events.example");
			Client.addParamForGet("action", "event.ad.find");
			Client.addParamForGet("eventID", String.valueOf(eventID));
			ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
		}

		public void setAdID(int adID) {
			this.adID = adID;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}
	}
}
