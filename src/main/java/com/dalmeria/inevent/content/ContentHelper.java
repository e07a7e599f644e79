package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmeria.inevent.network.APISynchronizer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Keeps the one database helper, and the values of the session in the preferences file named
 * after this package (the file sign-out wipes): the signed-in user, the event chosen for the
 * session and the access codes given per event.
 */
public class ContentHelper
{
	private static final String AUTHENTICATED_USER = ".ContentHelper.authenticatedUser";
	private static final String CURRENT_EVENT = ".ContentHelper.currentEvent";
	private static final String CORRECT_PASSWORD = ".ContentHelper.correctPassword.";
	private static final String TRIES_PASSWORD = ".ContentHelper.triesForPassword.";

	/**
	 * Reads back what toString wrote: the @Expose fields only.
	 */
	private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	private static ContentHelper contentHelper;
	private static DatabaseHelper dbHelper;
	private static Context dbContext;

	/**
	 * The helper is made at the first call with a context and kept; a null context gets the
	 * helper already made.
	 */
	public static synchronized DatabaseHelper getDbHelper(Context context)
	{
		if (context != null && context.getApplicationContext() != dbContext)
		{
			dbContext = context.getApplicationContext();
			dbHelper = new DatabaseHelper(dbContext);
		}
		return dbHelper;
	}

	public static synchronized ContentHelper getContentHelper(Context context)
	{
		if (contentHelper == null)
			contentHelper = new ContentHelper();
		return contentHelper;
	}

	public static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(ContentHelper.class.getPackage().getName(), Context.MODE_PRIVATE);
	}

	public Person getAuthenticatedUser(Context context)
	{
		String json = getPreferences(context).getString(AUTHENTICATED_USER, null);
		return json == null ? null : GSON.fromJson(json, Person.class);
	}

	public void insertAuthenticatedUser(Person person, Context context)
	{
		getPreferences(context).edit().putString(AUTHENTICATED_USER, person.toString()).commit();
	}

	public void destroyAuthenticatedUser(Context context)
	{
		getPreferences(context).edit().remove(AUTHENTICATED_USER).commit();
	}

	public Event getCurrentEvent(Context context)
	{
		String json = getPreferences(context).getString(CURRENT_EVENT, null);
		return json == null ? null : GSON.fromJson(json, Event.class);
	}

	public void insertCurrentEvent(Event event, Context context)
	{
		getPreferences(context).edit().putString(CURRENT_EVENT, event.toString()).commit();
	}

	public void destroyCurrentEvent(Context context)
	{
		getPreferences(context).edit().remove(CURRENT_EVENT).commit();
	}

	public void destroyAllObjectToSynchronize(Context context)
	{
		APISynchronizer.clear();
		getPreferences(context).edit().remove(APISynchronizer.KEY).commit();
	}

	public void setHasGivenCorrectPassword(Context context, Event event)
	{
		getPreferences(context).edit().putBoolean(CORRECT_PASSWORD + event.getEventID(), true).commit();
	}

	public boolean hasGivenCorrectPassword(Context context, Event event)
	{
		return getPreferences(context).getBoolean(CORRECT_PASSWORD + event.getEventID(), false);
	}

	public int getTriesForPassword(Context context, Event event)
	{
		return getPreferences(context).getInt(TRIES_PASSWORD + event.getEventID(), 0);
	}

	public void setTriesForPassword(Context context, Event event, int tries)
	{
		getPreferences(context).edit().putInt(TRIES_PASSWORD + event.getEventID(), tries).commit();
	}
}
