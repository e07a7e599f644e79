/*
 * Shows the sign-in screen by hosting SignInFragment under a toolbar and routes activity results
 * from sign-in flows. onCreate gets the SimpleFacebook instance, runs the GCM configuration and
 * adds the fragment on first creation only. A result for request code 7 marks the global contents
 * as coming from login, returns 106 to the caller and closes. Every other result is handed to
 * SimpleFacebook.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SignInFragment;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.sromku.simple.fb.SimpleFacebook;

public class SignInActivity extends ToolbarActivity
{
	/* Constants */
	protected static final String TAG = "SignIn";
	public static final String PREFS_NAME = "com.dalmeria.inevent";
	
	/* Variables */
	private GlobalContents globalContents;

	/* Controllers */
	public LinkedInRequestToken liToken;
	public LinkedInApiClientFactory factory;
	public LinkedInOAuthService oAuthService;

	public Fragment currentFragment = null;
	
	public SimpleFacebook mSimpleFacebook = null;
	public ProgressDialog dialog = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_with_fragment);
		
		/* Try to config facebook */
		mSimpleFacebook = SimpleFacebook.getInstance();

		// The shared ConfigureGcm instance is set up with this activity before the UI is built.
		ConfigureGcm config = ConfigureGcm.getInstance();
		config.make(this);
		
		getSupportActionBar().setTitle(R.string.SignIn);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		GlobalContents.setStatusBarColor(this);
		
		// Uses the application context rather than this activity to get the shared contents.
		globalContents = GlobalContents.getGlobalContents(getApplicationContext());
		
		if (savedInstanceState == null)
		{
			currentFragment = new SignInFragment();
			
			// Added only when there is no saved state, since the fragment manager restores the
			// fragment after recreation.
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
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
			// The toolbar up arrow behaves like back and gets the slide transition; every other
			// item returns false as unhandled.
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 7 ends sign-in whatever its result code: fromLogin is set, the caller gets
		// 106 and this screen closes.
		if (requestCode == 7) {
			globalContents.fromLogin = true;
			setResult(106);
			finish();
		}
		else
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
	}
}
