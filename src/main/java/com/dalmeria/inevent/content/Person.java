/*
 * Holds a person's profile, builds the person API requests and keeps the person, with its event
 * and tag links, in the local database. Most requests fill an HttpClientHelper and hand it to the
 * caller's DefAPI, whose delegate gets the reply. refresh(Event, Context) and setFavorite bring
 * their own delegate instead. refresh(Event, Context) is the path that stores a fetched person,
 * links it to the event and its tags, and makes it the signed-in user. Database errors are
 * printed, not thrown.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person: the signed-in user or any attendee. Stored with ORMLite keyed by memberID; the
 * signed-in user is also kept as the JSON of toString, which has to carry the tokenID.
 */
public class Person extends AbstractModel
{
	// Atributos
	@Expose
	@DatabaseField(id=true, generatedId=false)
	private int memberID;
	@Expose
	@DatabaseField
	private String tokenID = "";
	@Expose
	@DatabaseField
	private String name = "";
	@Expose
	@DatabaseField
	private String email = "";
	@Expose
	@DatabaseField
	private String headline = "";
	@Expose
	@DatabaseField
	private String image = "";
	@Expose
	@DatabaseField
	private String city = "";
	@Expose
	@DatabaseField
	private String telephone = "";
	@Expose
	@DatabaseField
	private String facebookID = "";
	@Expose
	@DatabaseField
	private String linkedInID = "";
	/**
	 * Set from the server reply, and by setFavorite, which changes it locally before the request
	 * is answered.
	 */
	@Expose
	@DatabaseField
	private boolean favorite;

	public Person()
	{
		super();
	}

	public Person(JSONObject jObject)
	{
		super();
		// Integer.parseInt throws NumberFormatException when memberID is not a whole number, so
		// such a reply can't build a Person.
		memberID = Integer.parseInt(this.getWithEH(jObject, "memberID"));
		tokenID = this.getWithEH(jObject, "tokenID");
		name = this.getWithEH(jObject, "name");
		email = this.getWithEH(jObject, "email");
		headline = this.getWithEH(jObject, "headline");
		image = this.getWithEH(jObject, "image");
		city = this.getWithEH(jObject, "city");
		telephone = this.getWithEH(jObject, "telephone");
		facebookID = this.getWithEH(jObject, "facebookID");
		linkedInID = this.getWithEH(jObject, "linkedInID");
		// Any value other than the text "1" reads as not a favourite.
		favorite = this.getWithEH(jObject, "favorite").equals("1");
	}

	/*****************************************************************************************************
	 * Métodos de conta da API
	 *****************************************************************************************************/
	/**
	 * A request of this person's, with their token.
	 */
	private HttpClientHelper request(String action)
	{
		// Every instance request except setFavorite starts here, so it runs under this person's
		// own token and suits a Person that holds one, such as the signed-in user.
		HttpClientHelper Client = new HttpClientHelper("api.example");
		Client.addParamForGet("action", action);
		Client.addParamForGet("tokenID", tokenID);
		return Client;
	}

	public static void signIn(String email, String password, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.example");
		// The action goes in the query string while the credentials go in the POST body.
		Client.addParamForGet("action", "person.signIn");
		// POST
		Client.addParamForPost("email", email);
		Client.addParamForPost("password", password);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	/**
	 * Sign-up uses the same layout as signIn, with the name added to the body; the reply goes to
	 * ctx's delegate.
	 */
	public static void create(String name, String email, String password, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.example");
		Client.addParamForGet("action", "person.create");
		// POST
		Client.addParamForPost("name", name);
		Client.addParamForPost("email", email);
		Client.addParamForPost("password", password);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	public static void signInWithFacebook(String facebookToken, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.example");
		Client.addParamForGet("action", "person.signInWithFacebook");
		// Only the provider's access token is sent, in the body.
		Client.addParamForPost("facebookToken", facebookToken);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	public static void signInWithLinkedIn(String linkedInToken, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.example");
		Client.addParamForGet("action", "person.signInWithLinkedIn");
		Client.addParamForPost("linkedInToken", linkedInToken);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	/**
	 * The owner of the token, with the token.
	 */
	public static void find(String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.example");
		Client.addParamForGet("action", "person.get");
		Client.addParamForGet("tokenID", tokenID);
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	/**
	 * One person of an event.
	 */
	public static void find(String eventID, String personID, String tokenID, DefAPI ctx)
	{
		// Same action as the single-token find, narrowed by eventID and personID; both ids are
		// sent as the given strings.
		HttpClientHelper Client = new HttpClientHelper("api.example");
		Client.addParamForGet("action", "person.get");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("eventID", eventID);
		Client.addParamForGet("personID", personID);
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void refresh(String eventID, DefAPI ctx)
	{
		// Asks again for this person by memberID, under this person's own token, in the given
		// event.
		find(eventID, String.valueOf(memberID), tokenID, ctx);
	}

	/**
	 * Fetches this user again for the event, and keeps the reply, with its tags, as the signed-in
	 * user.
	 */
	public void refresh(final Event event, final Context context)
	{
		// The token is kept aside because the Person built from the reply replaces the signed-in
		// user and has to go on carrying it.
		final String token = tokenID;
		refresh(String.valueOf(event.getEventID()), new DefAPI(new Delegate()
		{
			@Override
			public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value)
			{
				// hasInternet is tested first so the response is read only after a connection; on
				// any failure the old signed-in user stays.
				if (!hasInternet || response.getStatusLine().getStatusCode() != 200)
					return;
				try
				{
					// Takes the first element of data; an empty array throws JSONException, which
					// is caught below.
					JSONObject json = result.getJSONArray("data").getJSONObject(0);
					Person person = new Person(json);
					person.setTokenID(token);
					// The person is stored first, then linked to the event, and each tag is stored
					// before its link is made, so every link row points at a stored row.
					person.saveToBD(context);
					person.bindEvent(event, context);
					JSONArray tags = json.optJSONArray("tags");
					// tags may be absent, and then no tag is stored or linked; the null test runs
					// on each pass.
					for (int i = 0; tags != null && i < tags.length(); i++)
					{
						JSONObject tagJson = tags.getJSONObject(i);
						Tag tag = new Tag(tagJson.getInt("tagID"), event.getEventID(), tagJson.getString("name"), tagJson.getString("color"));
						tag.saveToBD(context);
						person.bindTag(tag, context);
					}
					// Runs last, after the rows are written; a JSONException part-way keeps what
					// was already saved but leaves the old signed-in user in place.
					GlobalContents.getGlobalContents(context).setAuthenticatedUser(person);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public Context getContext()
			{
				return context;
			}
		}));
	}

	/**
	 * Sends one person.edit request per key, in array order, with the value in the body.
	 * getValueOfField's result is cast to String, so anything other than a String or null throws
	 * ClassCastException. ctx's delegate gets one reply per key, and an empty array sends nothing.
	 */
	public void edit(String[] keys, DefAPI ctx)
			throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException
	{
		for (String key : keys)
		{
			HttpClientHelper Client = request("person.edit");
			Client.addParamForGet("key", key);
			Client.addParamForPost("value", (String) this.getValueOfField(key));
			ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
		}
	}

	public void addTag(String tagID, DefAPI ctx)
	{
		// Binds on the server only; no PersonTag row is written here.
		HttpClientHelper Client = request("person.tag.bind");
		Client.addParamForGet("tagID", tagID);
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	public void updatePrivacy(int eventID, boolean isPrivate, DefAPI ctx)
	{
		HttpClientHelper Client = request("event.person.operate");
		Client.addParamForGet("eventID", String.valueOf(eventID));
		Client.addParamForGet("key", "private");
		// The boolean is sent as "1" or "0".
		Client.addParamForPost("value", isPrivate ? "1" : "0");
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	public void updateFacebook(String facebookToken, DefAPI ctx)
	{
		HttpClientHelper Client = request("person.facebook.bind");
		Client.addParamForPost("facebookToken", facebookToken);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	public void updateLinkedIn(String linkedInToken, DefAPI ctx)
	{
		HttpClientHelper Client = request("person.linkedIn.bind");
		Client.addParamForPost("linkedInToken", linkedInToken);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	/**
	 * Uploads the picture; the reply carries its url in data[0].url.
	 */
	public void updatePicture(ByteArrayOutputStream png, DefAPI ctx)
	{
		HttpClientHelper Client = request("file.create");
		// The file name embeds the memberID: member 42 uploads picture42.png.
		Client.addParamForGet("name", "picture" + memberID + ".png");
		Client.addParamForMultipart("file", png);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	public void bindThisDevice(Context context, DefAPI ctx)
	{
		HttpClientHelper Client = request("person.device.bind");
		// The device is identified by the registration id that ConfigureGcm returns for this
		// context.
		Client.addParamForPost("deviceID", ConfigureGcm.getRegistrationId(context));
		Client.addParamForPost("platform", "android");
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	public void dismissThisDevice(Context context, DefAPI ctx)
	{
		HttpClientHelper Client = request("person.device.dismiss");
		// Dismissal sends the same registration id but no platform.
		Client.addParamForPost("deviceID", ConfigureGcm.getRegistrationId(context));
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	/**
	 * Marks this person as a favourite of the user in the event, here and on the server; the
	 * caller saves the person.
	 */
	public void setFavorite(boolean favorite, Person user, Event event)
	{
		// The flag changes first, whatever the server later answers; the token is the user's, and
		// personID is this person's memberID.
		this.favorite = favorite;
		HttpClientHelper Client = new HttpClientHelper("api.example");
		Client.addParamForGet("action", favorite ? "person.favorite.bind" : "person.favorite.dismiss");
		Client.addParamForGet("tokenID", user.getTokenID());
		Client.addParamForGet("eventID", String.valueOf(event.getEventID()));
		Client.addParamForGet("personID", String.valueOf(memberID));
		// The reply is dropped, so nothing reports whether the server applied the change.
		DefAPI api = new DefAPI(new Delegate()
		{
			@Override
			public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value)
			{
			}

			@Override
			public Context getContext()
			{
				return null;
			}
		});
		api.newRequest(Client, DefAPI.GET, api.getDelegateReceiver());
	}

	/*****************************************************************************************************
	 * Métodos de BANCO DE DADOS
	 *****************************************************************************************************/
	public void saveToBD(Context ctx)
	{
		try
		{
			// createOrUpdate inserts or overwrites the row keyed by memberID, so saving the same
			// person twice keeps one row.
			ContentHelper.getDbHelper(ctx).getPersonDao().createOrUpdate(this);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Links this person to the tag, without a second row for the same pair.
	 */
	public void bindTag(Tag tag, Context ctx)
	{
		try
		{
			Dao<PersonTag, Integer> dao = ContentHelper.getDbHelper(ctx).getPersonTagDao();
			// Matches tag_id against tag.getId() and person_id against memberID.
			if (dao.queryBuilder().where().eq("tag_id", tag.getId()).and().eq("person_id", memberID).countOf() == 0)
				dao.create(new PersonTag(this, tag));
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Links this person to the event, without a second row for the same pair.
	 */
	public void bindEvent(Event event, Context ctx)
	{
		try
		{
			Dao<PersonEvent, Integer> dao = ContentHelper.getDbHelper(ctx).getPersonEventDao();
			// Here the event's eventID is the key matched, and the new link is written through
			// PersonEvent.saveToBD.
			if (dao.queryBuilder().where().eq("event_id", event.getEventID()).and().eq("person_id", memberID).countOf() == 0)
				new PersonEvent(this, event).saveToBD(ctx);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The stored tags of this person; empty when there are none.
	 */
	public List<Tag> getTags()
	{
		try
		{
			// Opens the database through activity rather than through a parameter.
			DatabaseHelper dh = ContentHelper.getDbHelper(activity);
			QueryBuilder<PersonTag, Integer> links = dh.getPersonTagDao().queryBuilder();
			links.where().eq("person_id", memberID);
			QueryBuilder<Tag, Integer> tags = dh.getTagDao().queryBuilder();
			// The join keeps the tags that have a link row whose person_id is this memberID.
			return tags.join(links).query();
		} catch (SQLException e)
		{
			e.printStackTrace();
			// A query failure is printed and reads as no tags.
			return new ArrayList<Tag>();
		}
	}

	/**
	 * Whether this user organises the current event, as the server reported for its token.
	 */
	public boolean isStaff(Context context)
	{
		Event event = GlobalContents.getGlobalContents(context).getCurrentEvent();
		// Returns false when no event is current; the role comes from the event, and only roleID
		// "1" counts.
		return event != null && event.getRoleID().equals("1");
	}

	/**
	 * Whether the text, already trimmed and in lower case, is in the name, headline or e-mail.
	 */
	public boolean isSimilar(String text)
	{
		// A plain substring test on the normalised fields; a match in any one of the three is
		// enough.
		return normalize(name).contains(text) || normalize(headline).contains(text) || normalize(email).contains(text);
	}

	/*****************************************************************************************************
	 * MÉTODOS PROPRIOS DO MODELO
	 *****************************************************************************************************/
	public int getMemberID() {
		return memberID;
	}

	public String getTokenID() {
		return tokenID;
	}

	public void setTokenID(String tokenID) {
		this.tokenID = tokenID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getFacebookID() {
		return facebookID;
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	public String getLinkedInID() {
		return linkedInID;
	}

	public boolean isFavorite() {
		return favorite;
	}
}
