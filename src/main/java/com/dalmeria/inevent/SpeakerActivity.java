/*
 * Shows one speaker's profile screen by hosting SpeakerFragment in the layout's container. The
 * speaker id comes from the launching intent and is passed on as the fragment's arguments. Going
 * back, whether by the system back action or by the toolbar's up arrow, ends with a slide
 * transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SpeakerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts SpeakerFragment: one speaker's profile, links and activities (extra speakerID).
 */
public class SpeakerActivity extends ToolbarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // The up arrow reports android.R.id.home, which onOptionsItemSelected turns into a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the FragmentManager restores the fragment, so it is added only once.
        if (savedInstanceState == null)
        {
            currentFragment = new SpeakerFragment();
            Bundle args = new Bundle();
            // A missing extra gives -1, and the fragment receives that value unchanged.
            args.putInt("speakerID", getIntent().getIntExtra("speakerID", -1));
            currentFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The slide transition runs after the default back handling, so both ways of leaving the
        // screen share it.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Sending the up arrow through onBackPressed gives it the same slide transition as
                // the back action.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
