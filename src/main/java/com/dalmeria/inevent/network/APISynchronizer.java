/*
 * Keeps queued requests in memory and mirrors them as JSON in preferences under KEY, so the queue
 * survives restarts. The single instance loads the stored copy on its first get, and every insert
 * or remove writes the whole queue back. Removal blanks a slot instead of shrinking the list, and
 * size() drops the blanks.
 */
package com.dalmeria.inevent.network;

import android.content.Context;

import com.dalmeria.inevent.content.ContentHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests that failed for want of a connection, kept across restarts and replayed by DefAPI
 * after the next successful reply. A removed request leaves its slot empty until the next size(),
 * so removing by rising index while replaying skips none.
 */
public class APISynchronizer
{
	public static final String KEY = ".APISynchronizer.queue";

	private static APISynchronizer instance;
	private final List<HttpClientHelper> queue = new ArrayList<HttpClientHelper>();

	public static synchronized APISynchronizer get(Context context)
	{
		if (instance == null)
		{
			instance = new APISynchronizer();
			instance.load(context);
		}
		return instance;
	}

	public synchronized int size()
	{
		while (queue.remove(null));
		return queue.size();
	}

	public synchronized HttpClientHelper getObjectToSynchronize(int index, Context context)
	{
		return queue.get(index);
	}

	public synchronized void removeObjectToSyncronize(int index, Context context)
	{
		// The blanked slot is skipped when saving, so the stored copy no longer holds that
		// request.
		queue.set(index, null);
		save(context);
	}

	public synchronized void insertObjectToSynchronize(HttpClientHelper client, Context context)
	{
		queue.add(client);
		save(context);
	}

	/**
	 * Forgets every queued request; the stored copy is removed by ContentHelper.
	 */
	public static synchronized void clear()
	{
		if (instance != null)
			instance.queue.clear();
	}

	private void load(Context context)
	{
		String stored = ContentHelper.getPreferences(context).getString(KEY, "[]");
		try
		{
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				// Rebuilt clients carry only the get and post pairs. A malformed entry stops
				// loading, keeping the entries read before it.
				HttpClientHelper client = new HttpClientHelper(null);
				JSONArray get = item.getJSONArray("get");
				for (int j = 0; j < get.length(); j++)
					client.addParamForGet(get.getJSONArray(j).getString(0), get.getJSONArray(j).getString(1));
				JSONArray post = item.getJSONArray("post");
				for (int j = 0; j < post.length(); j++)
					client.addParamForPost(post.getJSONArray(j).getString(0), post.getJSONArray(j).getString(1));
				queue.add(client);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void save(Context context)
	{
		JSONArray array = new JSONArray();
		for (HttpClientHelper client : queue)
		{
			if (client == null)
				continue;
			JSONObject item = new JSONObject();
			try
			{
				item.put("get", toJSON(client.getParams()));
				item.put("post", toJSON(client.postParams()));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			array.put(item);
		}
		ContentHelper.getPreferences(context).edit().putString(KEY, array.toString()).commit();
	}

	/**
	 * Each pair becomes a two-element array of name then value, the layout load reads back.
	 */
	private static JSONArray toJSON(List<NameValuePair> params)
	{
		JSONArray array = new JSONArray();
		for (NameValuePair pair : params)
			array.put(new JSONArray().put(pair.getName()).put(pair.getValue()));
		return array;
	}
}
