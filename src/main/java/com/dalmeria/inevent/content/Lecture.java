/*
 * Models one event activity that is filled from JSON, stored locally through ORMLite and
 * SharedPreferences, and acted on through the remote API. The JSON constructor and fromJsonArray
 * turn server payloads into instances, while Gson in fromJson reads back what getFromSP loads.
 * Each API method builds a HttpClientHelper request with an action and usually a tokenID, then
 * hands it to DefAPI, which delivers the reply to its delegate receiver, so none of them returns
 * data. Speaker and tag lists come from the join tables SpeakerLecture and LectureTag, matched by
 * activityID, and tags are cached on the instance after the first load.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lecture extends SortableModel 
{
	/**
	 * Name of the identifier column, matching the activityID field that is marked as the ORMLite
	 * id below.
	 */
	public static final String ID_FIELD_NAME = "activityID";
	/**
	 * Shared by every instance; saveToBD, deleteFromBD and deleteAllFromBD reassign it from the
	 * helper at the start of each call, and only those three methods use it.
	 */
	private static Dao<Lecture, Integer> lectureDao = null;
	
	// Atributos Internos
	private Event holder = null; // Event
	/**
	 * Not persisted; stays null until setQuestions is called.
	 */
	private List<Question> questions = null; // Question
	/**
	 * Filled by populateSpeakers or setSpeakers and null until then.
	 */
	private List<Speaker> speakers = null; // Speaker
	/**
	 * Keyed by int through SparseArray; starts empty rather than null, so getEnrollmentForMember
	 * works before any enrollment is added.
	 */
	private SparseArray<Enrollment> enrollments = new SparseArray<Enrollment>(); //Enrollment
	/**
	 * Lazy cache for getTags, where null means the tags have not been loaded yet.
	 */
	private List<Tag> tags; //Tag

    /**
     * No-argument constructor, used by ORMLite, which needs one to create instances from rows.
     */
    public Lecture(){
        super();
    }
	// Atributos
	@Expose
	@DatabaseField(id=true, generatedId=false)
	private int activityID;
	@Expose
	@DatabaseField
	private String name; 
	@Expose
	@DatabaseField
	private String eventID; 
	@Expose
	@DatabaseField
	private String groupID;
	@Expose
	@DatabaseField
	private String description; 
	@Expose
	@DatabaseField
	private String latitude; 
	@Expose
	@DatabaseField
	private String longitude; 
	@Expose
	@DatabaseField
	private String location; 
	/**
	 * Held as a decimal string of seconds; getDateBeginCal and getDate parse it, so a null or
	 * non-numeric value makes them throw NumberFormatException.
	 */
	@Expose
	@DatabaseField
	private String dateBegin; // time em UNIX10
	@Expose
	@DatabaseField
	private String dateEnd; // time em UNIX10
	@Expose
	@DatabaseField
	private String capacity; 
	@Expose
	@DatabaseField
	private String general; 
	@Expose
	@DatabaseField
	private String highlight; 
	@Expose
	@DatabaseField
	private String memberID;
	@Expose
	@DatabaseField
	private String approved;
	@Expose
	@DatabaseField
	private String priori;

	/**
	 * activityID is the only value parsed here, so a value Integer.parseInt cannot read throws
	 * NumberFormatException out of the constructor; every other key is stored as the raw string
	 * returned by getWithEH.
	 */
	public Lecture(JSONObject jObject)
	{
		super();
		activityID = Integer.parseInt(this.getWithEH(jObject, "activityID"));
		eventID = this.getWithEH(jObject, "eventID");
		groupID = this.getWithEH(jObject, "groupID");
		name = this.getWithEH(jObject, "name");
		description = this.getWithEH(jObject, "description");
		latitude = this.getWithEH(jObject, "latitude");
		longitude = this.getWithEH(jObject, "longitude");
		location = this.getWithEH(jObject, "location");
		dateBegin = this.getWithEH(jObject, "dateBegin");
		dateEnd = this.getWithEH(jObject, "dateEnd");
		capacity = this.getWithEH(jObject, "capacity");
		general = this.getWithEH(jObject, "general");
		highlight = this.getWithEH(jObject, "highlight");
		memberID = this.getWithEH(jObject, "memberID");
		approved = this.getWithEH(jObject, "approved");
		priori = this.getWithEH(jObject, "priori");
	}

    /**
     * Parses with a plain Gson instance, which maps JSON keys onto field names; getFromSP uses it
     * to rebuild a Lecture from the stored string.
     */
    public static Lecture fromJson(String jObject)
    {
        Gson gson = new Gson();
        return gson.fromJson(jObject, Lecture.class);
    }
	
	/**
	 * Builds one Lecture per array entry, in order. An entry whose getJSONObject throws
	 * JSONException is logged and skipped, so the result can be shorter than the array, and an
	 * empty array gives an empty list. Only JSONException is caught, so a NumberFormatException
	 * from the constructor leaves this method.
	 */
	public static List<Lecture> fromJsonArray(JSONArray jObject)
	{
		int acCount = jObject.length();
		List<Lecture> resp = new ArrayList<Lecture>();
		for(int i=0;i<acCount;i++)
		{
			try {
				resp.add(new Lecture(jObject.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace(); 
			}
		}
		return resp;
	}
	
	/**
	 * Replaces speakers with the Speaker rows joined to SpeakerLecture rows whose lecture_id
	 * equals this activityID. ORMLite picks the join columns from the mapping between the two
	 * classes. A lecture with no links yields an empty list, and SQLException is passed to the
	 * caller.
	 */
	public void populateSpeakers(DatabaseHelper theHelper) throws SQLException
	{
        QueryBuilder<SpeakerLecture, Integer> lecSpeak = theHelper.getSpeakerLectureDao().queryBuilder();
        lecSpeak.where().eq("lecture_id", getActivityID());

        QueryBuilder<Speaker, Integer> spkNames = theHelper.getSpeakerDao().queryBuilder();
        spkNames.join(lecSpeak);

        PreparedQuery<Speaker> dbQuery = spkNames.prepare();
        speakers = theHelper.getSpeakerDao().query(dbQuery);
	}
    /**
     * Makes sure a LectureTag linking this lecture to tg exists. A matching row is reused when one
     * is found, otherwise a new link is built, and saveToBD runs in both cases. SQLException is
     * only logged.
     */
    public void bindTag(Tag tg, Context ctx){
        try{
            DatabaseHelper den = ContentHelper.getDbHelper(ctx);
            Dao<LectureTag, Integer> lsDAO = den.getLectureTagDao();
            QueryBuilder<LectureTag, Integer> qb = lsDAO.queryBuilder();
            Where<LectureTag, Integer> where = qb.where();
            where = where.eq("tag_id", tg.getId()).and().eq("lecture_id", getActivityID());
            qb.setWhere(where);
            PreparedQuery<LectureTag> pq = qb.prepare();
            List<LectureTag> toBind = lsDAO.query(pq);
            LectureTag tgg ;
            if(toBind != null){

                if(toBind.size() > 0){

                   // When duplicates exist, only the first match is saved again.
                   tgg = toBind.get(0);
                }else {
                    tgg = new LectureTag(this, tg);
                }
            }else{
                tgg = new LectureTag(this, tg);
            }
            tgg.saveToBD(ctx);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


	/*****************************************************************************************************
	 * Métodos GENÉRICOS Da API
	 *****************************************************************************************************/
    public static  void create (String tokenID, String eventID, String name, DefAPI ctx){
        // Static because it needs no instance: the eventID comes from the argument, name goes in
        // the POST body, and the other values go in the query.
        HttpClientHelper client = new HttpClientHelper("api.events.example");
        client.addParamForGet("action", "activity.create"); // Ação GET
        // PARÂMETROS GET
        client.addParamForGet("tokenID", tokenID); // tokenID
        client.addParamForGet("eventID", eventID); // eventID
        // POST
        client.addParamForPost("name", name); // name
        ctx.newRequest(client, DefAPI.POST, ctx.getDelegateReceiver());
    }
	/**
	 * Same activity.get request as get(DefAPI), with tokenID added. The reply goes to the DefAPI
	 * delegate receiver, not to this object.
	 */
	public void get(String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.get"); 
		
		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID())); 


		ctx.newRequest(Client, DefAPI.GET,
				ctx.getDelegateReceiver());
	}
	
	/**
	 * Variant without tokenID that sends only action and activityID.
	 */
	public void get(DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.get");
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID())); 

		ctx.newRequest(Client, DefAPI.GET,
				ctx.getDelegateReceiver());
	}

	/*****************************************************************************************************
	 * Métodos de inscr
	 *****************************************************************************************************/


    public void bind(String tokenID, DefAPI ctx)
    {
        // This overload sends no personID; the overload that takes a Person adds it.
        HttpClientHelper Client = new HttpClientHelper("api.events.example");
        Client.addParamForGet("action", "activity.person.bind");

        Client.addParamForGet("tokenID", tokenID); // tokenID
        // PARÂMETROS GET
        Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));

        ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
    }

    public void bind(String tokenID, Person pp, DefAPI ctx)
    {
        HttpClientHelper Client = new HttpClientHelper("api.events.example");
        Client.addParamForGet("action", "activity.person.bind");

        Client.addParamForGet("tokenID", tokenID); // tokenID
        // PARÂMETROS GET
        Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));
        // personID comes from getMemberID on the given person.
        Client.addParamForGet("personID", String.valueOf(pp.getMemberID()));
        ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
    }
	
	/**
	 * Mirrors bind, using the activity.person.dismiss action; the overload that takes a Person
	 * adds personID.
	 */
	public void dismiss(String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.person.dismiss");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));

		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	
	public void dismiss(String tokenID, Person pp, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.person.dismiss");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));
		Client.addParamForGet("personID", String.valueOf(pp.getMemberID()));

		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	
	/**
	 * Requests activity.person.find with selection fixed to all. The reply arrives at the delegate
	 * receiver, and the enrollments map is not filled here.
	 */
	public void presence(String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.person.find");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));
		Client.addParamForGet("selection", "all");

		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	
	public void remove(String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.remove");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));

		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	
	/**
	 * minutes is sent as given, and after becomes subsequent=1 when true and 0 when false. For
	 * example, delay(t, 15, true, ctx) sends minutes=15 and subsequent=1.
	 */
	public void delay(String tokenID, int minutes, boolean after, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.delay");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));
		Client.addParamForGet("minutes", String.valueOf(minutes));
		Client.addParamForGet("subsequent", String.valueOf(after? 1 : 0));

		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	
	/**
	 * Uses the same query key and body value layout as edit and Enrollment.presence: the field
	 * name goes in the key parameter and its content goes in the POST value.
	 */
	public void feedback(String tokenID, String rating, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.person.operate");

		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));
		Client.addParamForGet("key", "rating");
		// The rating goes in the POST body under the key "rating", hence a POST.
		Client.addParamForPost("value", rating);

		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

    /**
     * Sends a separate activity.remove request for each id, in array order, all to the same
     * receiver; an empty array sends nothing. Ids are passed through as strings without being
     * parsed.
     */
    public static void remove(String tokenID, String[] lectureIDs, DefAPI ctx){
        for (String str:lectureIDs){
            HttpClientHelper Client = new HttpClientHelper("api.events.example");
            Client.addParamForGet("action", "activity.remove");
            Client.addParamForGet("tokenID", tokenID);
            Client.addParamForGet("activityID", str);
            ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
        }
    }
	/**
	 * Sends one activity.edit POST per key, in order, with the key in the query and the field's
	 * current value in the body. If getValueOfField throws for a later key, the requests for
	 * earlier keys have already been handed to DefAPI, so only part of the set goes out.
	 */
	public void edit(String tokenID, String[] keys, DefAPI ctx)
			throws NoSuchFieldException, IllegalAccessException,
			IllegalArgumentException
	{
		for (String key : keys) 
		{
			HttpClientHelper Client = new HttpClientHelper("api.events.example");
			Client.addParamForGet("action", "activity.edit");
	
			Client.addParamForGet("tokenID", tokenID); // tokenID
			// PARÂMETROS GET
			Client.addParamForGet("activityID", String.valueOf(this.getActivityID()));
			Client.addParamForGet("key", key);
			// The reflected value is cast to String, so the named field must hold a String or
			// null.
			Client.addParamForPost("value", (String) this.getValueOfField(key));
	
			ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
		}
	}
	
	/**
	 * Asks the server for this activity's speakers. It does not touch the local speakers list,
	 * which populateSpeakers fills from the database.
	 */
	public void findSpeakers(String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "activity.speaker.find"); 
		
		Client.addParamForGet("tokenID", tokenID); // tokenID
		// PARÂMETROS GET
		Client.addParamForGet("activityID", String.valueOf(this.getActivityID())); 

		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}
	
	/*****************************************************************************************************
	 * Métodos de BANCO DE DADOS & SP
	 *****************************************************************************************************/
	
	public void saveToBD(Activity ctx)
	{
        // createOrUpdate keys on activityID, so saving twice updates the same row. SQLException is
        // logged, not thrown.
        DatabaseHelper dh = ContentHelper.getDbHelper(ctx);
        try {
            lectureDao = dh.getLectureDao();
            lectureDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}


	/**
	 * Loads the row by id first and deletes it only if it is found, so an unknown id does nothing.
	 */
	public static void deleteFromBD(Activity ctx, int id)
	{
        DatabaseHelper dh = ContentHelper.getDbHelper(ctx);
        try {
            lectureDao = dh.getLectureDao();
            Lecture toDelete = lectureDao.queryForId(id);
            if(toDelete != null) {
                lectureDao.delete(toDelete);
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
	}
    /**
     * Deletes every row whose eventID column equals eventID, passing the queried list to a single
     * delete call. SQLException is only logged.
     */
    public static void deleteAllFromBD(Activity ctx, int eventID)
    {
        DatabaseHelper dh = ContentHelper.getDbHelper(ctx);
        try {
            lectureDao = dh.getLectureDao();
            List<Lecture> toDelete = lectureDao.queryForEq("eventID", eventID);
            lectureDao.delete(toDelete);

        }catch (SQLException e){
            e.printStackTrace();
        }
    }

	
	/**
	 * Returns null when prepareLoad finds nothing stored for this id; otherwise the stored JSON is
	 * parsed by fromJson.
	 */
	public static final Lecture getFromSP( int id, Activity ctx)
			throws JSONException
	{
		String json = AbstractModel.prepareLoad(id, ctx, Lecture.class);
		if(json == null)
			return null;
		
		return fromJson(json);
	}
	
	/**
	 * Returns false only when a NullPointerException is raised while preparing or writing. The
	 * result of commit is not consulted, so true means no such exception occurred, not that the
	 * write succeeded.
	 */
	public boolean insertToSP(Activity ctx) throws NullPointerException
	{
		boolean resp = true;
		
		try 
		{
			SharedPreferences.Editor editor = prepareInsert(ctx);
	
			// The key is "." + class name + "." + activityID, e.g.
			// ".com.dalmeria.inevent.content.Lecture.42", and the value is toString().
			editor.putString("." + this.getClass().getName() + "." 
					+ this.activityID, this.toString());
	
			editor.commit();
		} 
		catch (NullPointerException e) 
		{
			resp = false;
		}
		return resp;
	}
	
	/*****************************************************************************************************
	 * MÉTODOS PROPRIOS DO MODELO
	 *****************************************************************************************************/


	public int getActivityID() {
		return activityID;
	}

	public void setActivityID(int activityID) {
		this.activityID = activityID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	/**
	 * dateBegin is in seconds, and multiplying by 1000 gives the milliseconds Timestamp needs; for
	 * example, 1400000000 becomes 1400000000000. A null or non-numeric dateBegin throws
	 * NumberFormatException, and the calendar uses the default time zone.
	 */
	public Calendar getDateBeginCal() {
		Calendar dt = new GregorianCalendar();
		Timestamp ts = new Timestamp(Long.parseLong(this.getDateBegin()) * 1000);
		dt.setTime(ts);
		return dt;
	}

	/**
	 * Applies the same seconds-to-milliseconds conversion as getDateBeginCal, to dateEnd.
	 */
	public Calendar getDateEndCal() {
		Calendar dt = new GregorianCalendar();
		Timestamp ts = new Timestamp(Long.parseLong(this.getDateEnd()) * 1000);
		dt.setTime(ts);
		return dt;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCapacity() {
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	public String getGeneral() {
		return general;
	}

	public void setGeneral(String general) {
		this.general = general;
	}

	public String getHighlight() {
		return highlight;
	}

	public void setHighlight(String highlight) {
		this.highlight = highlight;
	}

	public String getMemberID() {
		return memberID;
	}

	public void setMemberID(String memberID) {
		this.memberID = memberID;
	}

	public String getPriori() {
		return priori;
	}

	public void setPriori(String priori) {
		this.priori = priori;
	}

	public String getApproved() {
		return approved;
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}




    /**
     * Supplies the SortableModel date as dateBegin parsed in seconds, not milliseconds. It throws
     * NumberFormatException when dateBegin is null or not a number.
     */
    @Override
    public long getDate() {
        return Long.parseLong(dateBegin);
    }


	
	/*****************************************************************************************************
	 * Métodos de atributos internos
	 *****************************************************************************************************/

	public Event getHolder() {
		return holder;
	}
	
	public void setHolder(Event holder) {
		this.holder = holder;
	}
	
	public List<Question> getQuestions() {
		return questions;
	}
	
	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	/**
	 * Returns null when nothing was put under id in the SparseArray.
	 */
	public Enrollment getEnrollmentForMember(int id) {
		return enrollments.get(id);
	}
	public SparseArray<Enrollment> getEnrollments() {
		return enrollments;
	}
	/**
	 * Keeps the caller's instance rather than copying it, so later changes by the caller show up
	 * here.
	 */
	public void setEnrollments(SparseArray<Enrollment> enrollments) {
		this.enrollments = enrollments;
	}
	public List<Speaker> getSpeakers() {
		return speakers;
	}
	public void setSpeakers(List<Speaker> speakers) {
		this.speakers = speakers;
	}


	/*****************************************************************************************************
	 * CLASSE DE INSCRIÇÃO NA PALESTRA
	 *****************************************************************************************************/
	public static class Enrollment extends AbstractModel
	{

		/**
		 * Enrollment fields carry no ORMLite or Expose annotations, unlike the outer class.
		 */
		private int memberID;
		private String position;
		private String approved;
		private String paid;
		private String present;
		private String priori;
		private String rating;
		private String enrollmentID;

		/**
		 * memberID is the only parsed value, so a memberID that Integer.parseInt cannot read
		 * throws NumberFormatException; the rest are kept as strings.
		 */
		public Enrollment(JSONObject jObject) 
		{
			memberID = Integer.parseInt(this.getWithEH(jObject, "memberID"));
			position = this.getWithEH(jObject, "position");
			approved = this.getWithEH(jObject, "approved");
			paid = this.getWithEH(jObject, "paid");
			present = this.getWithEH(jObject, "present");
			priori = this.getWithEH(jObject, "priori");
			rating = this.getWithEH(jObject, "rating");
			enrollmentID = this.getWithEH(jObject, "enrollmentID");
		}

		public int getMemberID() {
			return memberID;
		}

		public void setMemberID(int memberID) {
			this.memberID = memberID;
		}

		public String getPosition() {
			return position;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public String getApproved() {
			return approved;
		}

		public void setApproved(String approved) {
			this.approved = approved;
		}

		public String getPaid() {
			return paid;
		}

		public void setPaid(String paid) {
			this.paid = paid;
		}

		public String getPresent() {
			return present;
		}

		public void setPresent(String present) {
			this.present = present;
		}

		public String getPriori() {
			return priori;
		}

		public void setPriori(String priori) {
			this.priori = priori;
		}

		public String getRating() {
			return rating;
		}

		public void setRating(String rating) {
			this.rating = rating;
		}

		public String getEnrollmentID() {
			return enrollmentID;
		}

		public void setEnrollmentID(String enrollmentID) {
			this.enrollmentID = enrollmentID;
		}
		
		/**
		 * Enrollment holds no reference to its Lecture, so the activity id is passed in as actID.
		 * personID is this enrollment's memberID, and key is fixed to present.
		 */
		public void presence(String tokenID, String present, int actID, DefAPI ctx)
		{
			HttpClientHelper Client = new HttpClientHelper("api.events.example");
			Client.addParamForGet("action", "activity.person.operate");

			Client.addParamForGet("tokenID", tokenID); // tokenID
			// PARÂMETROS GET
			Client.addParamForGet("activityID", String.valueOf(actID));
			Client.addParamForGet("personID", String.valueOf(this.getMemberID()));
			Client.addParamForGet("key", "present");
			// present goes in the POST body, hence a POST.
			Client.addParamForPost("value", present);
			ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
		}
		
	}

    /**
     * Matches when the normalized name or description contains terms, and only otherwise checks
     * tags, which may query the database through getTags. terms is compared as given, so callers
     * should pass it in the form normalize produces.
     */
    public boolean isSimilar(String terms){
        boolean resp = false;
        if (normalize(getName()).contains(terms) ||
                normalize(getDescription()).contains(terms)
        ){
            resp = true;
        }else{
            List<Tag> tgs = getTags();
            for (Tag t:tgs){
                if (normalize(t.getName()).contains(terms)){
                    resp = true;
                    break;
                }
            }
        }
        return resp;
    }

    /**
     * Returns the cached list when there is one. Otherwise it selects tag_id from the LectureTag
     * rows for this activityID and loads the Tag rows whose id is in that set. The helper is
     * looked up from the inherited activity field. On SQLException the error is logged and tags
     * stays null, so null is returned and the next call tries again.
     */
    public List<Tag> getTags(){
        if(this.tags != null)
            return this.tags;
        try {
            DatabaseHelper den = ContentHelper.getDbHelper(activity);
            QueryBuilder<LectureTag, Integer> lectureTagQb = den.getLectureTagDao().queryBuilder();
            lectureTagQb.selectColumns("tag_id");
            lectureTagQb.where().eq("lecture_id", this.getActivityID());

            QueryBuilder<Tag, Integer> qb = den.getTagDao().queryBuilder();
            // Passing a QueryBuilder to in builds a SQL subquery, so both lookups run as one
            // statement.
            qb.where().in("id", lectureTagQb);

            PreparedQuery<Tag> pq = qb.prepare();
            // The result is cached here and nothing in this class clears it, so links added later
            // through bindTag do not show on this instance.
            this.tags = den.getTagDao().query(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return this.tags;
    }
}
