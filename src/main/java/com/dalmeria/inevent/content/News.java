/*
 * Builds the news requests of an event: posting to the social flow, announcing to everyone,
 * messaging one activity or one person, paging through the flow and removing an item. Creation and
 * search hand their request to the caller's DefAPI, whose delegate gets the reply. remove brings
 * its own delegate instead and reports only success or failure through OnRemoveListener. The four
 * create variants start from one shared request and differ only in the parameters they add to it.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * The messages of an event's flow: posts, announcements and messages to attendees. Nothing of
 * them is stored.
 */
public class News
{
	/**
	 * Called once per remove call, with true only for a 200 reply.
	 */
	public interface OnRemoveListener
	{
		void onRemove(boolean result);
	}

	/**
	 * Action, token and event go in the query string and the message in the POST body; each caller
	 * adds its audience parameters before sending.
	 */
	private static HttpClientHelper create(String tokenID, Event event, String message)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "news.create");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("eventID", String.valueOf(event.getEventID()));
		Client.addParamForPost("message", message);
		return Client;
	}

	/**
	 * A post of the social flow, with the url of an uploaded photo or "".
	 */
	public static void createForSocial(String tokenID, Event event, String message, String photoUrl, DefAPI ctx)
	{
		HttpClientHelper Client = create(tokenID, event, message);
		// A social post differs from an announcement by this selection parameter and by the photo
		// field in the body.
		Client.addParamForGet("selection", "social");
		Client.addParamForPost("photo", photoUrl);
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	/**
	 * An announcement to everyone in the event.
	 */
	public static void createForEvent(String tokenID, Event event, String message, DefAPI ctx)
	{
		// The shared request is sent unchanged, with no audience parameter added.
		ctx.newRequest(create(tokenID, event, message), DefAPI.POST, ctx.getDelegateReceiver());
	}

	/**
	 * A message to the attendees of one activity.
	 */
	public static void createForActivity(String tokenID, Event event, int activityID, String message, DefAPI ctx)
	{
		HttpClientHelper Client = create(tokenID, event, message);
		Client.addParamForGet("activityID", String.valueOf(activityID));
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	/**
	 * A message to one person.
	 */
	public static void createForPerson(String tokenID, Event event, int personID, String message, DefAPI ctx)
	{
		HttpClientHelper Client = create(tokenID, event, message);
		Client.addParamForGet("personID", String.valueOf(personID));
		ctx.newRequest(Client, DefAPI.POST, ctx.getDelegateReceiver());
	}

	public static void find(String tokenID, Event event, int offset, DefAPI ctx)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "news.find");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("eventID", String.valueOf(event.getEventID()));
		// The offset is passed through as given, for paging the flow.
		Client.addParamForGet("offset", String.valueOf(offset));
		ctx.newRequest(Client, DefAPI.GET, ctx.getDelegateReceiver());
	}

	public static void remove(String tokenID, int newsID, final Activity activity, final OnRemoveListener listener)
	{
		HttpClientHelper Client = new HttpClientHelper("api.events.example");
		Client.addParamForGet("action", "news.remove");
		Client.addParamForGet("tokenID", tokenID);
		Client.addParamForGet("newsID", String.valueOf(newsID));
		DefAPI api = new DefAPI(new Delegate()
		{
			@Override
			public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value)
			{
				// hasInternet is tested first, so the response is read only when there was a
				// connection; any status but 200 counts as a failure.
				listener.onRemove(hasInternet && response.getStatusLine().getStatusCode() == 200);
			}

			@Override
			public Context getContext()
			{
				// The activity passed to remove serves as the request's context.
				return activity;
			}
		});
		api.newRequest(Client, DefAPI.GET, api.getDelegateReceiver());
	}
}
