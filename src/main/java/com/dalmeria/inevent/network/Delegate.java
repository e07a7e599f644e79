package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Receiver of the results of the requests sent through DefAPI, and of the bitmaps BitmapLoader
 * downloads.
 */
public abstract class Delegate
{
	/**
	 * Called on the main thread with the reply of a request. Without a connection hasInternet is
	 * false and response is null.
	 */
	public abstract void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value);

	/**
	 * The context that a 401 signs out and that the offline queue is kept in; may be null.
	 */
	public abstract Context getContext();

	public DefAPI getAPI()
	{
		return null;
	}

	public void bitmapDelegate(Bitmap bitmap, int position, int id)
	{
	}
}
