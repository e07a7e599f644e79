/*
 * Sends the user to the right screen at launch: the tutorial on first run, otherwise the event
 * flow once a CompanyTool record with ID 15 is in place. When no cached record exists, a blocking
 * progress dialog shows while CompanyTool.refresh runs, and init runs only after the response, or
 * a default CompanyTool(true) on any failure, is saved and set globally. With a cached record,
 * init runs at once and the refresh quietly replaces the record in the background. init jumps to
 * EventActivity when a current event is already set and otherwise shows ProfileEventFragment,
 * which sign-out later rebuilds.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.ProfileEventFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ProfileEventActivity extends ToolbarActivity
{
	protected static final String TAG = "ProfileEvent";
	public static final String PREFS_NAME = "com.dalmeria.inevent";
	
	/**
	 * Fragment currently in the container; each sign-out path swaps in a new ProfileEventFragment
	 * here.
	 */
	public Fragment currentFragment = null;
	
	public GlobalContents globalContents;
	public ProgressDialog dialog;

	private Person user;

	public Tracking tracking;

	/**
	 * Chooses, when LoadMainEvent fails, between a toast and the no-network layout; if still true
	 * after a failed response it also makes LoadMainEvent sign out and retry.
	 */
	public boolean toast = false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// finish closes this activity so the tutorial is not stacked on top of it.
		if (TutorialActivity.isFirstTime(this))
		{
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			globalContents = GlobalContents.getGlobalContents(this);
			
			DatabaseHelper dh = ContentHelper.getDbHelper(this);
			CompanyTool companyTool = null;
			
			try
			{
				Dao<CompanyTool, Integer> companyToolDao;
				
				companyToolDao = dh.getCompanyToolDao();
				
				// A DAO error is only logged, leaving companyTool null, so it is handled like a
				// missing row and takes the blocking fetch below.
				companyTool = companyToolDao.queryForId(15);
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
			
			if (companyTool == null)
			{
				// The layout is not set until init runs, so this dialog is all the user sees until
				// the callback arrives.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				
				progressDialog.setMessage(getString(R.string.progress_please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				
				CompanyTool.refresh(new DefAPI(
					new Delegate()
					{
						@Override
						public void requestResults(final boolean hasInternet, final HttpResponse response, final JSONObject result, final String value)
						{
							// Set by any of three failures: no internet, a status other than 200,
							// or a JSON error while parsing.
							boolean err = false;
							
							progressDialog.dismiss();
							
							if (hasInternet)
							{
								if (response.getStatusLine().getStatusCode() == 200)
								{
									try
									{
										// Only the first entry of the "data" array is used; an
										// empty array throws JSONException and counts as a
										// failure.
										JSONObject objectJson = result.getJSONArray("data").getJSONObject(0);
										
										CompanyTool companyTool = new CompanyTool(objectJson);
										
										companyTool.saveToBD(ProfileEventActivity.this);
										GlobalContents.setCompanyTool(companyTool);
									} catch (JSONException e)
									{
										e.printStackTrace();
										err = true;
									}
								}
								else
									err = true;
							}
							else
								err = true;
							
							if (err)
							{
								// The default record stands in on failure, so init below still
								// runs with a company tool set.
								CompanyTool companyTool = new CompanyTool(true);
								
								companyTool.saveToBD(ProfileEventActivity.this);
								GlobalContents.setCompanyTool(companyTool);
							}
							
							// Reached on both success and failure, so the screen always finishes
							// setting up once the request returns.
							init(savedInstanceState);
						}
						
						@Override
						public Context getContext()
						{
							return ProfileEventActivity.this;
						}

						@Override
						public void bitmapDelegate(Bitmap bm, int position, int id)
						{
							
						}

						@Override
						public DefAPI getAPI()
						{
							return null;
						}
					}
				));
			}
			else
			{
				GlobalContents.setCompanyTool(companyTool);
				
				// The cached record lets the UI start at once; the refresh below overwrites it
				// only when a good response arrives.
				init(savedInstanceState);

				
				CompanyTool.refresh(new DefAPI(
					new Delegate()
					{
						@Override
						public void requestResults(final boolean hasInternet, final HttpResponse response, final JSONObject result, final String value)
						{
							// The || short-circuits, so response is only read when there is
							// internet; any failure keeps the cached record.
							if (!hasInternet ||response.getStatusLine().getStatusCode() != 200) return;

							try
							{
								JSONObject objectJson = result.getJSONArray("data").getJSONObject(0);
								
								CompanyTool companyTool = new CompanyTool(objectJson);
								
								companyTool.saveToBD(ProfileEventActivity.this);
								GlobalContents.setCompanyTool(companyTool);
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						
						@Override
						public Context getContext()
						{
							return ProfileEventActivity.this;
						}

						@Override
						public void bitmapDelegate(Bitmap bm, int position, int id)
						{
							
						}

						@Override
						public DefAPI getAPI()
						{
							return null;
						}
					}
				));
			}
		}
	}
	
	/**
	 * Initializes ProfileEventActivity.
	 * 
	 * @param savedInstanceState
	 */
	private void init (Bundle savedInstanceState)
	{
		// An already chosen event skips this screen: EventActivity opens and this activity closes.
		if (globalContents.getCurrentEvent() != null)
		{
			Intent intent = new Intent(this, EventActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			tracking = Tracking.getInstance(this);
			
			user = globalContents.getAuthenticatedUser();
			
			if (getIntent() != null && globalContents.getCurrentEvent() != null)
				tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/push", 0, new Date().getTime()));
			
			setContentView(R.layout.activity_profile_event);
			
			layoutEmpty = findViewById(R.id.layoutEmpty);
			textEmptyText = (TextView) findViewById(R.id.textEmptyText);
			layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
			
			textEmptyText.setText(getString(R.string.noEvents));
			// Switches between the empty layout and the no-network layout found above;
			// LoadMainEvent uses it on failure.
			unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
			
			GlobalContents.setStatusBarColor(this);
			// Marks the main activity as alive; LoadMainEvent marks it dead before opening
			// EventActivity.
			GlobalContents.setMainActivityAlive();
			
			getSupportActionBar().setTitle(R.string.app_name);
			
			// After recreation the restored fragment is kept, so a new one is only created on
			// first creation.
			if (savedInstanceState == null)
			{
				currentFragment = new ProfileEventFragment();
				
				getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try
		{
			// tracking is only set in init's else branch, so it is still null on the tutorial or
			// EventActivity paths and before init runs; the broad catch keeps onDestroy from
			// failing then.
			tracking.dispatch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The logout menu only appears for a signed-in user; invalidateOptionsMenu after sign-out
		// calls this again, so the menu is removed.
		if (globalContents.getAuthenticatedUser() != null)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_main, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_logout:
				// Asks for confirmation first: Yes signs out, rebuilds the menu and swaps in a
				// fresh fragment, while No just closes the dialog.
				new AlertDialog.Builder(this)
				.setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
				.setPositiveButton (
					getString(R.string.buttonYes),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{ 
							GlobalContents.signOut(ProfileEventActivity.this, false);
							invalidateOptionsMenu();
							
							currentFragment = new ProfileEventFragment();
							
							getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
							
							dialog.dismiss();
						}
					}
				)
				.setNegativeButton(getString(R.string.buttonNo), null)
				.show();
				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result of 100 for request code 1 runs the same sign-out steps as the logout menu item.
		if (requestCode == 1)
		{
			if (resultCode == 100)
			{
				GlobalContents.signOut(this, false);
				invalidateOptionsMenu();
				currentFragment = new ProfileEventFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
			}
		}
	}
	
	/**
	 * Delegate that loads the event with ID -1, from the local database if present and otherwise
	 * with an "event.get" request. On success it makes that event current and opens EventActivity.
	 * It expects dialog to be showing, since every path dismisses it.
	 */
	private class LoadMainEvent extends Delegate
	{

		private DefAPI api;

		public LoadMainEvent()
		{
			boolean found = false;
			
			DatabaseHelper dh = ContentHelper.getDbHelper(ProfileEventActivity.this);
			
			try
			{
				Dao<Event, Integer> eventDao = dh.getEventDao();
				// A local copy skips the network entirely: the event is set current and this
				// activity closes.
				Event singleEvent = eventDao.queryForId(-1);
				
				if (singleEvent != null)
				{
					found = true;
					
					GlobalContents.getGlobalContents(ProfileEventActivity.this).setCurrentEvent(singleEvent);
					
					Intent intent = new Intent(ProfileEventActivity.this, EventActivity.class);
					startActivity(intent);
					
					GlobalContents.setMainActivityDead();
					
					dialog.dismiss();
					
					finish();
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			
			if (!found)
			{
				// The DefAPI wraps this delegate and is what getAPI returns.
				api = new DefAPI(this);
	
				HttpClientHelper client = new HttpClientHelper("service.example");
				client.addParamForGet("action", "event.get");
	
				// The token is only sent while signed in; the retry below clears user first, so it
				// asks without one.
				if (user != null)
					client.addParamForGet("tokenID", user.getTokenID());
	
				client.addParamForGet("eventID", String.valueOf(-1));
	
				api.newRequest(client, DefAPI.GET, api.getDelegateReceiver());
			}
		}


		@SuppressLint("NewApi")
		@Override
		public void requestResults(final boolean hasInternet, final HttpResponse response, final JSONObject result, String value)
		{
			if (hasInternet)
			{
				switch (response.getStatusLine().getStatusCode())
				{
					case 200:
						DatabaseHelper dh = ContentHelper.getDbHelper(ProfileEventActivity.this);
						try
						{
							JSONObject event = result.getJSONArray("data").getJSONObject(0);
							
							Event singleEvent = new Event(event);
							Dao<Event, Integer> eventDao = dh.getEventDao();
							
							// createOrUpdate inserts the event or overwrites the row with the same
							// ID.
							eventDao.createOrUpdate(singleEvent);
							
							GlobalContents.getGlobalContents(ProfileEventActivity.this).setCurrentEvent(singleEvent);
							GlobalContents.setMainActivityDead();
							
							Intent intent = new Intent(ProfileEventActivity.this, EventActivity.class);
							startActivity(intent);
							finish();
							
							// Returns before the dialog handling below, since this activity is
							// already finishing.
							return;
						} catch (JSONException e)
						{
							if (toast)
								ToastHelper.make(R.string.toastNetworkError, ProfileEventActivity.this);
							else
								unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
							
							e.printStackTrace();
						} catch (SQLException e)
						{
							if (toast)
								ToastHelper.make(R.string.toastNetworkError, ProfileEventActivity.this);
							else
								unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
							
							e.printStackTrace();
						}
						// After a JSON or SQL error, control falls through to the toast check
						// below.
						break;
					default:
						if (toast)
							ToastHelper.make(R.string.toastNetworkError, ProfileEventActivity.this);
						else
							unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						break;
				}
			}
			else
			{
				if (toast)
					ToastHelper.make(R.string.toastNetworkError, ProfileEventActivity.this);
				else
					unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);

				// Clearing toast when offline skips the sign-out retry below, so only the dialog
				// is dismissed.
				toast = false;
			}
			
			// For example, a 500 response with toast true shows the toast, signs out, shows a new
			// progress dialog and builds a new LoadMainEvent that asks again without a token.
			if (toast)
			{
				user = null;
				GlobalContents.signOut(ProfileEventActivity.this, false);
	
				dialog.dismiss();
				
				dialog = ProgressDialog.show(ProfileEventActivity.this, "", getString(R.string.loadingProgress), true);
	
				new LoadMainEvent();
			}
			else
				dialog.dismiss();
		}
		
		@Override
		public Context getContext()
		{
			return ProfileEventActivity.this;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id)
		{
			
		}
		
		@Override
		public DefAPI getAPI()
		{
			return api;
		}
	}
}
