/*
 * Shows the schedule of one person, found by a "personID" int that comes from the saved state on
 * recreation or from the launching intent on first launch. onCreate reads the signed-in user and
 * current event from GlobalContents, then loads the person through the ORM Person DAO. It titles
 * the toolbar with that person's name and, on first creation only, puts a ScheduleFragment in the
 * container. onSaveInstanceState writes the member ID back under the same key, and both back and
 * finish run the slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class PersonScheduleActivity extends ToolbarActivity {

	/* Variables */
	public Event event;
	public Person user;
	public Person userFromSchedule;
	public GlobalContents globalContents;
	
	public Dao<Person, Integer> personDao;
	
	public DatabaseHelper dh;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_with_fragment);
		
		findViewById(R.id.toolbarShadow).setVisibility(View.GONE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		int personID;
		
		// On recreation the ID is read from the bundle that onSaveInstanceState filled, and the
		// intent is ignored; a missing key gives -1.
		if (savedInstanceState != null)
			personID = savedInstanceState.getInt("personID", -1);
		else
		{
			// With no extras there is no ID to look up, so the screen closes, and the return keeps
			// the rest of onCreate from running.
			if (getIntent().getExtras() == null)
			{
				ToastHelper.make("NO PERSONID", this);
				finish();
				return;
			}

			personID = getIntent().getExtras().getInt("personID", -1);
		}
	
		globalContents = GlobalContents.getGlobalContents(this);
		user = globalContents.getAuthenticatedUser();
		event = globalContents.getCurrentEvent();
		
		dh = ContentHelper.getDbHelper(this);
		
		try
		{			
			personDao = dh.getPersonDao();
			// queryForId returns null when no row has this ID, for example the -1 default, and
			// that case is handled below.
			userFromSchedule = personDao.queryForId(personID);
		}
		catch (SQLException e)
		{
			finish();
			ToastHelper.make("CANT FIND PERSONID EXCEPT", this);
			return;
		}	

		if (userFromSchedule == null)
		{
			finish();
			ToastHelper.make("CANT FIND PERSONID", this);
		}
		else
		{
			getSupportActionBar().setTitle(userFromSchedule.getName());
			
			// After recreation the fragment manager restores the existing fragment, so the
			// fragment is only replaced on first creation.
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction().replace(R.id.container, new ScheduleFragment()).commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		GlobalContents.slideTransitionFinish(this);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{  
		super.onSaveInstanceState(outState);
		
	    // The key matches the one read in onCreate, so a recreated screen reloads the same person.
	    outState.putInt("personID", userFromSchedule.getMemberID());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar up arrow enabled in onCreate behaves like back and gets the same slide
			// transition; every other item returns false as unhandled.
			case android.R.id.home:
				onBackPressed();
	            return true;
		}

		return false;
	}
}
