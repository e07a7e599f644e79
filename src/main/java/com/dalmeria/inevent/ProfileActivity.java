package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The signed-in user's own profile, outside an event. Signing out here returns 100 to the
 * caller, which signs out.
 */
public class ProfileActivity extends ToolbarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null)
        {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
        {
            currentFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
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
            case R.id.action_logout:
                setResult(100);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSimpleFacebook != null)
            mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);

        // A linked LinkedIn account: the profile is built again from the stored user.
        if (requestCode == 5)
        {
            currentFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }
}
