/*
 * Hosts LectureCommentsFragment for the current event. Users who are not signed in are sent to
 * SignInActivity and this screen closes. The fragment is added only on first creation, since the
 * fragment manager restores it after recreation.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureCommentsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class LectureCommentsActivity extends ToolbarActivity
{
    protected static final String TAG = "Comments";
    public static final String PREFS_NAME = "com.dalmeria.inevent";
	//Fragments
	public Fragment currentFragment = null;
    
    public Event currentEvent = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        
        // A signed-in user is required; everything below depends on it.
        if(globalContents.getAuthenticatedUser() == null) 
        {
        	Intent i = new Intent(this, SignInActivity.class);
    		startActivity(i);
            finish();
        }
        else
        { 	
	        currentEvent = globalContents.getCurrentEvent(); 
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
	        // A restored fragment is left in place instead of adding a second one.
	        if(savedInstanceState == null)
	        {
	            currentFragment = new LectureCommentsFragment();
	            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
	        }
        }
    }
    
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}
        
		// Only the up button is handled; other items return false.
		return false;
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
    }
}
