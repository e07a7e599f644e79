/*
 * Holds a count for one member, event and target string, stored in a local ORMLite table keyed by
 * memberBadgeID and serializable through its exposed fields. findBadges asks the server for the
 * user's badges in an event and hands the reply to the caller's delegate. clear zeroes the count
 * locally first, then sends a clear request whose reply is ignored.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class Badge extends AbstractModel
{
	@DatabaseField(id = true)
	@Expose
	private int memberBadgeID;
	@DatabaseField
	@Expose
	private int memberID;
	@DatabaseField
	@Expose
	private int eventID;
	@DatabaseField
	@Expose
	private String target;
	@DatabaseField
	@Expose
	private int count;

	/**
	 * No-argument constructor that ORMLite and Gson use to build instances.
	 */
	public Badge()
	{
	}

	public Badge(int memberBadgeID, int memberID, int eventID, String target, int count)
	{
		this.memberBadgeID = memberBadgeID;
		this.memberID = memberID;
		this.eventID = eventID;
		this.target = target;
		this.count = count;
	}

	public static void findBadges(Person user, Event event, DefAPI delegate)
	{
		// Action, token and event travel as query parameters, and the response goes to the
		// receiver of the delegate passed in.
		HttpClientHelper request = new HttpClientHelper("api.example");
		request.addParamForGet("action", "person.badge.find");
		request.addParamForGet("tokenID", user.getTokenID());
		request.addParamForGet("eventID", String.valueOf(event.getEventID()));

		delegate.newRequest(request, DefAPI.GET, delegate.getDelegateReceiver());
	}

	public void clear(Person user, final Activity activity)
	{
		// With no user nothing changes, neither the local row nor the server.
		if (user != null)
		{
			// The row is saved with a zero count before the request is sent, so the stored value
			// does not depend on the request succeeding.
			this.count = 0;
			this.saveToBD(activity);

			HttpClientHelper request = new HttpClientHelper("api.example");
			request.addParamForGet("action", "person.badge.clear");
			request.addParamForGet("tokenID", user.getTokenID());
			request.addParamForGet("eventID", String.valueOf(this.eventID));
			request.addParamForGet("target", this.target);

			// A one-off delegate whose callbacks ignore results; it only supplies the activity as
			// the request's context.
			DefAPI delegate = new DefAPI(new Delegate()
			{
				@Override
				public void requestResults(boolean sucess, HttpResponse response, JSONObject result, String requestID)
				{
				}

				@Override
				public DefAPI getAPI()
				{
					return null;
				}

				@Override
				public Context getContext()
				{
					return activity;
				}

				@Override
				public void bitmapDelegate(Bitmap result, int index, int requestID)
				{
				}
			});
			delegate.newRequest(request, DefAPI.GET, delegate.getDelegateReceiver());
		}
	}

	public void saveToBD(Activity activity)
	{
		DatabaseHelper dh = ContentHelper.getDbHelper(activity);
		try
		{
			// createOrUpdate inserts or overwrites the row with this memberBadgeID; an
			// SQLException is only logged.
			dh.getBadgeDao().createOrUpdate(this);
		} catch (SQLException e1)
		{
			e1.printStackTrace();
		}
	}

	public int getMemberBadgeID()
	{
		return memberBadgeID;
	}

	public void setMemberBadgeID(int memberBadgeID)
	{
		this.memberBadgeID = memberBadgeID;
	}

	public int getMemberID()
	{
		return memberID;
	}

	public void setMemberID(int memberID)
	{
		this.memberID = memberID;
	}

	public int getEventID()
	{
		return eventID;
	}

	public void setEventID(int eventID)
	{
		this.eventID = eventID;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}
