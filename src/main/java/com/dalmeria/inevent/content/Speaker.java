/*
 * Holds a speaker's profile, fetches an event's speakers and a speaker's activities, and writes
 * the speaker's links to events and lectures into the local database. The requests hand their
 * reply to the caller's DefAPI delegate. Each bind method counts the link rows for the pair and
 * saves a new one only when there are none, so binding twice leaves one row. An SQLException is
 * printed, and the link may then not be written.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

/**
 * A speaker of an event, stored with ORMLite keyed by speakerID and linked to the event and to
 * the activities where they speak.
 */
public class Speaker extends AbstractModel
{
	@DatabaseField(id=true, generatedId=false)
	private int speakerID;
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String headline = "";
	@DatabaseField
	private String description = "";
	@DatabaseField
	private String image = "";
	@DatabaseField
	private String facebook = "";
	@DatabaseField
	private String linkedIn = "";
	@DatabaseField
	private String twitter = "";

	public Speaker()
	{
		super();
	}

	public Speaker(JSONObject jObject)
	{
		super();
		// Integer.parseInt throws NumberFormatException when speakerID is not a whole number, so
		// such a reply can't build a Speaker.
		speakerID = Integer.parseInt(this.getWithEH(jObject, "speakerID"));
		name = this.getWithEH(jObject, "name");
		headline = this.getWithEH(jObject, "headline");
		description = this.getWithEH(jObject, "description");
		image = this.getWithEH(jObject, "image");
		facebook = this.getWithEH(jObject, "facebook");
		linkedIn = this.getWithEH(jObject, "linkedIn");
		twitter = this.getWithEH(jObject, "twitter");
	}

	/**
	 * eventID is taken as a string and sent unchanged.
	 */
	public static void find(String tokenID, String eventID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "event.speaker.find");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("eventID", eventID);
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	/**
	 * Lists the activities of this speaker by its speakerID, under the given token.
	 */
	public void findLectures(String tokenID, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "speaker.activity.find");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("speakerID", String.valueOf(speakerID));
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	/**
	 * Links this speaker to the lecture, without a second row for the same pair.
	 */
	public void bindLecture(Lecture lecture, Context ctx)
	{
		try
		{
			Dao<SpeakerLecture, Integer> dao = ContentHelper.getDbHelper(ctx).getSpeakerLectureDao();
			// The lecture_id column holds the lecture's foreign id, here compared with its
			// activityID.
			if (dao.queryBuilder().where().eq("lecture_id", lecture.getActivityID()).and().eq("speaker_id", speakerID).countOf() == 0)
				new SpeakerLecture(this, lecture).saveToBD(ctx);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Links this speaker to the event, without a second row for the same pair.
	 */
	public void bindEvent(Event event, Context ctx)
	{
		try
		{
			Dao<SpeakerEvent, Integer> dao = ContentHelper.getDbHelper(ctx).getSpeakerEventDao();
			// Matches event_id against the event's eventID and speaker_id against this speakerID
			// before saving.
			if (dao.queryBuilder().where().eq("event_id", event.getEventID()).and().eq("speaker_id", speakerID).countOf() == 0)
				new SpeakerEvent(this, event).saveToBD(ctx);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public int getSpeakerID() {
		return speakerID;
	}

	public String getName() {
		return name;
	}

	public String getHeadline() {
		return headline;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getFacebook() {
		return facebook;
	}

	public String getLinkedIn() {
		return linkedIn;
	}

	public String getTwitter() {
		return twitter;
	}
}
