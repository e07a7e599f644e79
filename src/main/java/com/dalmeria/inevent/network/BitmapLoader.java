/*
 * Fetches one image over HTTP on a background thread and decodes it there; onPostExecute then runs
 * on the main thread and passes the result with the position and id fixed at construction. Any
 * exception is printed and becomes a null result, so the receiver must cope with a missing
 * picture.
 */
package com.dalmeria.inevent.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one picture in the background and hands it, or null, to the receiver's
 * bitmapDelegate with the given position and id.
 */
public class BitmapLoader extends AsyncTask<String, Void, Bitmap>
{
	private final String url;
	private final int position;
	private final int id;
	private final Delegate receiver;

	public BitmapLoader(String url, int position, int id, Delegate receiver)
	{
		this.url = url;
		this.position = position;
		this.id = id;
		this.receiver = receiver;
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try
			{
				// decodeStream also yields null for bytes it cannot decode; the finally closes the
				// stream in both cases.
				return BitmapFactory.decodeStream(in);
			} finally
			{
				in.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		receiver.bitmapDelegate(bitmap, position, id);
	}
}
