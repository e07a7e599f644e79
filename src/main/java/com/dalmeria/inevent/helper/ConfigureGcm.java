/*
 * Obtains a push registration id once and stores it in private preferences, where
 * getRegistrationId reads it back; an empty value means the device is not registered.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers this device for push messages and keeps the registration id, which the device bind
 * sends to the server.
 */
public class ConfigureGcm
{
	private static final String SENDER_ID = "inevent";
	private static final String PREFERENCES = ConfigureGcm.class.getPackage().getName();
	private static final String REGISTRATION_ID = ".ConfigureGcm.registrationId";

	private static ConfigureGcm instance;

	public static synchronized ConfigureGcm getInstance()
	{
		if (instance == null)
			instance = new ConfigureGcm();
		return instance;
	}

	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}

	public void make(Activity activity)
	{
		// A stored id means registration already succeeded, so no new one is requested.
		if (!getRegistrationId(activity).equals(""))
			return;
		// The background task keeps the application context rather than the activity.
		final Context context = activity.getApplicationContext();
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// register blocks on the network, hence the background task. On IOException
					// nothing is stored, so the next make tries again.
					String id = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID, id).commit();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
}
