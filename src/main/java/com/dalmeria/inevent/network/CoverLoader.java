/*
 * Loads an event cover image into an ImageView, using a bitmap cache and DAO that all instances
 * share. The constructor sets up that shared state, then execute runs doInBackground, which builds
 * a LoadIt whose constructor picks the source: the bundled placeholder for one fixed path, a
 * cached bitmap keyed by the event id, or a BitmapLoader download. A non-null bitmap passed to
 * bitmapDelegate is shown, cached and stored on the matching Event. Every ImageView change is
 * posted to the activity's UI thread.
 */
package com.dalmeria.inevent.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class CoverLoader extends AsyncTask<String, String, String> {
	private int id = 0;
	private String url = null;
	private ImageView target = null;
	private Activity activity = null;
	/**
	 * The cache, helper and DAO are static. The first CoverLoader that gets the DAO sets them up,
	 * and every later instance reuses them.
	 */
	private static LruCache<String, Bitmap> mMemoryCache = null;
	private static DatabaseHelper dh = null;
	private static Dao<Event, Integer> eventDao = null;
	
	public CoverLoader(String url, int id, ImageView view, Activity activity) {
		this.id = id;
		this.url = url;
		this.target = view;
		this.activity = activity;
		
		// Setup runs again while eventDao is null, so if getEventDao threw earlier, a later
		// instance rebuilds the cache and drops its entries.
		if (eventDao == null)
			setEverything();
	}
	
	
	
	private void setEverything()
	{
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// For example, a 64 MB heap gives 65536 KB, so the cache holds 8192 KB.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
		
		dh = ContentHelper.getDbHelper(activity);
		
		try {
			eventDao = dh.getEventDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected String doInBackground(String... arg0) {
		// LoadIt does all its work in its constructor, so creating it is enough and the task
		// result is always null.
		new LoadIt(url, target, id);
		
		return null;
	}
	
	class LoadIt extends Delegate
	{

		@Override
		public void requestResults(boolean success, HttpResponse response,
				JSONObject result, String value) {
			// do nothing
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			return activity;
		}
		
		public LoadIt(String url, final ImageView target, final int id)
		{
			super();
			// the default placeholder cover is shown from local resources
			if (!url.equals("images/512-InEvent-iOS.png"))
			{
				final Bitmap bitmap = this.getBitmapFromMemCache(String
						.valueOf(id));
				if (bitmap == null) {
					new BitmapLoader("http://events.example/" + url, 0, id, this)
							.execute(new String[0]);
				} else {
					// doInBackground runs off the UI thread, so the view is only changed from a
					// posted Runnable.
					activity.runOnUiThread(new Runnable() { 
						@Override
						public void run() { 
							target.setImageBitmap(bitmap);
						} 
					});
				}
			}
			else
				activity.runOnUiThread(new Runnable() { 
					@Override
					public void run() { 
						target.setImageResource(R.drawable.event_cover);
					} 
				});
		}

		@Override
		public void bitmapDelegate(final Bitmap bm, int position, int id) {
			if (bm != null) {
				try {
					// If this query throws, the bitmap is neither shown nor cached.
					Event singleEvent = eventDao.queryForId(id);
					activity.runOnUiThread(new Runnable() { 
						@Override
						public void run() { 
							target.setImageBitmap(bm);
						} 
					});
					
					// The cache is keyed by the event id as text, matching the lookup in the
					// LoadIt constructor.
					addBitmapToMemoryCache(String.valueOf(id), bm);
					
					if (singleEvent != null) {
						// The bitmap is set on the event and then persisted through the DAO.
						singleEvent.setCoverBm(bm, activity);
						eventDao.update(singleEvent);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
			// An existing entry for the key is kept, not replaced.
			if (this.getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
		}

		public Bitmap getBitmapFromMemCache(String key) {
			return mMemoryCache.get(key);
		}
	}
	
	@Override
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
	}

}
