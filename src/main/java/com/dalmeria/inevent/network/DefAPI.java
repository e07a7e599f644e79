package com.dalmeria.inevent.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmeria.inevent.content.GlobalContents;

import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default API class (intended to be generic).
 * This class provides a very generic method to communicate with a server and
 * a reference to the list of entities to be synchronized in case of connection
 * losses.
 */
public class DefAPI {
	private final static String TAG = "DefAPI";
	
	public final static String PATH = "api/";
	public final static String HOST = "events.example";
	public final static String HOST_DEBUG = "192.168.57.1";
	public final static int VERSION = 2;
	
	/**
	 * Method codes for InEventAPIRequest. Any other value is sent as a GET.
	 */
	public final static int GET = 0x0000000;
	public final static int POST = 0x0000001;
	
	private Delegate delegateReceiver = null;
	
	/**
	 * Constructor of the class with the given delegate receiver
	 * @param delegateReceiver
	 */
	public DefAPI(final Delegate delegateReceiver)
	{
		this.delegateReceiver = delegateReceiver;
	}
	
	/**
	 * Gets the delegate receiver of the class
	 * @return
	 */
	public Delegate getDelegateReceiver()
	{
		return this.delegateReceiver;
	}
	
	/**
	 * Initiates an asynchronous request to a resource.
	 * All requests goes through this asynchronous task object.
	 * 
	 * @param client
	 * @param method
	 * @param delegateReceiver
	 */
	public final void newRequest(HttpClientHelper client, int method, Delegate delegateReceiver)
	{
		// The argument passed to execute is ignored. The request is fully described by client and
		// method.
		final InEventAPIRequest ieAPIReq = new InEventAPIRequest(client, method, delegateReceiver);
		ieAPIReq.execute("");
	}
	
	/**
	 *	Object based on AsyncTask that handles requests to the default InEvent's API. 
	 */
	public static class InEventAPIRequest extends AsyncTask<String, String, String> {
		private HttpClientHelper client = null;
		private int method = GET;
		
		// receiver stuff
		private Delegate delegateReceiver = null;
		
		// request results
		private HttpResponse response = null;
		private JSONObject result = null;
		
		// casting value
		private String value = null;
		
		// if is for synchronizing
		private boolean isForSync = false;
		
		// has internet
		private boolean hasInternet = true;
		
		/**
		 * InEventAPIRequest object constructor without a delegator receiver
		 * @param mClient - HttpClientHelper object
		 * @param mMethod - GET or POST methods
		 */
		public InEventAPIRequest(HttpClientHelper mClient, int mMethod) {
			this.client = mClient;
			this.method = mMethod;
		}

		/**
		 * InEventAPIRequest object constructor with a delegator receiver
		 * @param mClient - HttpClientHelper object
		 * @param mMethod - GET or POST methods
		 */
		public InEventAPIRequest(HttpClientHelper mClient, int mMethod,
				Delegate delegateReceiver) {
			this.client = mClient;
			this.method = mMethod;
			this.delegateReceiver = delegateReceiver;
		}

		/**
		 * InEventAPIRequest object constructor with a delegator receiver
		 * @param mClient - HttpClientHelper object
		 * @param mMethod - GET or POST methods
		 */
		public InEventAPIRequest(HttpClientHelper mClient, int mMethod,
				Delegate delegateReceiver, String senderValue) {
			this.client = mClient;
			this.method = mMethod;
			this.delegateReceiver = delegateReceiver;
			this.value = senderValue;
		}

		/**
		 * InEventAPIRequest object constructor with a delegator receiver
		 * @param mClient - HttpClientHelper object
		 * @param mMethod - GET or POST methods
		 */
		public InEventAPIRequest(HttpClientHelper mClient, int mMethod,
				Delegate delegateReceiver, boolean isForSync) {
			this.isForSync = isForSync;
			this.client = mClient;
			this.method = mMethod;
			this.delegateReceiver = delegateReceiver;
		}

		@Override
		protected String doInBackground(String... arg0) {
			Context context = null;
			if (this.delegateReceiver != null)
				context = delegateReceiver.getContext();
			
			try {
				switch (method) {
				case (GET):
					response = client.executeGet();
					break;
				case (POST):
					response = client.executePost();
					break;
				default:
					response = client.executeGet();
					break;
				}
				HttpEntity entity = response.getEntity();
				try {
					// A body that isn't JSON leaves an empty result and returns early. In that
					// case no pending requests are replayed.
					result = new JSONObject(EntityUtils.toString(entity));
				} catch (JSONException e1) {
					result = new JSONObject();
					return null;
				}

				/* If there are pending requests... */
				if (!isForSync && context != null) {
					APISynchronizer apiSyncronizer = APISynchronizer.get(context);
					final int counter = apiSyncronizer.size();
					for (int i = 0; i < counter; i++) {
						HttpClientHelper toSync = apiSyncronizer
								.getObjectToSynchronize(i, context);
						Log.d("SYNC", "GET: " + toSync.postParams().toString()
								+ "\nPOST: " + toSync.postParams().toString());
						/* Performs the pending POST. */
						if (toSync.postParams().size() > 0) {
							InEventAPIRequest query = new InEventAPIRequest(
									toSync, POST, delegateReceiver, true);
							query.execute("");
						} else {
							/* Performs the pending GET. */
							InEventAPIRequest query = new InEventAPIRequest(
									toSync, GET, delegateReceiver, true);
							query.execute("");
						}
						apiSyncronizer.removeObjectToSyncronize(i, context);
					}
				}
			} catch (UnknownHostException h) {
				// Only an unknown-host failure queues the request for later. Other exceptions are
				// just logged. Queuing needs a delegate that provides a context.
				if (context != null) {
					APISynchronizer apiSyncronizer = APISynchronizer.get(context);
					/* Inserts the current request in pending requests list. */
					apiSyncronizer.insertObjectToSynchronize(client, context);
				}
				h.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			// With no response, the delegate is told the request failed (success false).
			if (response == null)
				this.hasInternet = false;

			try {
				String errorMessages = "";
				// If the X-Error header is missing, the message stays empty instead of stopping
				// the logging.
				try {
					errorMessages = response.getFirstHeader("X-Error")
							.getValue();
				} catch (NullPointerException e) {
				}

				Log.d(TAG, "URI: " + client.getURI() + "\nRESPONSE: "
						+ response.getStatusLine().toString() + "; " + errorMessages);
				Log.d(TAG, "POST: " + client.postParams().toString());
				
				// A 401 signs the user out and skips the delegate callback, but only when the
				// delegate has a context.
				if (this.response.getStatusLine().getStatusCode() == 401) {
					if (this.delegateReceiver.getContext() != null) {
						GlobalContents.signOut(this.delegateReceiver
								.getContext());
						return;
					}
				}
			} catch (NullPointerException e) {
				// A null response throws on the logging line above and lands here. The delegate
				// callback below still runs.
				Log.d(TAG, "NO INTERNET CONNECTION!");
			}

			// Sync replays never call the delegate, so the delegate only receives the result of
			// its own request.
			if (!isForSync) {
				if (this.delegateReceiver != null)
					this.delegateReceiver.requestResults(this.hasInternet,
							response, this.result, value);
			}
		}
	}
}
