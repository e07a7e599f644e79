/*
 * Collects usage entries in memory through track and posts them together through dispatch, which
 * empties the queue. The singleton is tied to the application context and is rebuilt, with an
 * empty queue, when a different one is passed.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The usage log: screens seen and actions taken are queued by track and sent to the server
 * together by dispatch.
 */
public class Tracking
{
	public static class Data
	{
		private final int eventID;
		private final String name;
		private final int targetID;
		private final long timestamp;

		/**
		 * @param timestamp in milliseconds
		 */
		public Data(int eventID, String name, int targetID, long timestamp)
		{
			this.eventID = eventID;
			this.name = name;
			this.targetID = targetID;
			this.timestamp = timestamp;
		}
	}

	private static Tracking instance;
	private final Context context;
	/**
	 * Guarded by the synchronized methods, so track and dispatch never interleave on the queue.
	 */
	private final List<Data> queue = new ArrayList<Data>();

	private Tracking(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized Tracking getInstance(Context context)
	{
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new Tracking(context);
		return instance;
	}

	public synchronized void track(Data data)
	{
		queue.add(data);
	}

	/**
	 * Sends the queued entries in one request and empties the queue.
	 */
	public synchronized void dispatch()
	{
		if (queue.isEmpty())
			return;
		JSONArray entries = new JSONArray();
		try
		{
			for (Data data : queue)
			{
				// Timestamps are sent in whole seconds; for example, 90500 ms becomes 90.
				entries.put(new JSONObject().put("eventID", data.eventID).put("target", data.name)
						.put("id", data.targetID).put("date", data.timestamp / 1000));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// The queue is emptied before the request goes out, so an entry is sent at most once even
		// when the request fails.
		queue.clear();

		HttpClientHelper client = new HttpClientHelper("api.example");
		client.addParamForGet("action", "tracking.create");
		Person user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
		// The token is added only for a signed-in user; the entries are sent either way.
		if (user != null)
			client.addParamForGet("tokenID", user.getTokenID());
		client.addParamForPost("data", entries.toString());
		// The reply is ignored, so this delegate does nothing with it and returns no context.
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
		api.newRequest(client, DefAPI.POST, api.getDelegateReceiver());
	}
}
