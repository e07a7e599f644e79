package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuestionerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts QuestionerFragment: the questions to the current activity's speakers; requires a signed-in user.
 */
public class QuestionerActivity extends ToolbarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // Without a user, sign-in is opened and this screen closes.
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null)
        {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the FragmentManager restores the fragment, so it is added only once.
        if (savedInstanceState == null)
        {
            currentFragment = new QuestionerFragment();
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
