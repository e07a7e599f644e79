/*
 * Runs a five-page swipeable introduction and then sends the user on to ProfileEventActivity.
 * isFirstTime reads a flag in private shared preferences, and onCreate clears that flag as soon as
 * the tutorial opens, so callers can use it to decide whether to show the tutorial. onCreate
 * builds every page up front as a TutorialFragment whose icon text, title, body and button flag
 * travel in its arguments. TutorialAdapter then serves those ready-made fragments to the ViewPager
 * and its circle indicator. The fragments advance the pager through the static viewPager field,
 * which onDestroy releases.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends ToolbarActivity {

    private TutorialAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    /**
     * Static so the static TutorialFragment, which has no outer instance, can advance the pager
     * from its click listener. It refers to the pager of the most recently created activity,
     * until that activity is destroyed.
     */
    private static ViewPager viewPager;

    /**
     * Returns true until onCreate has run once. The preference file is named after this class's
     * package, and the flag defaults to true when absent, so a fresh install reports a first run.
     */
    public static boolean isFirstTime(Context context) {
        return context.getSharedPreferences(TutorialActivity.class.getPackage().getName(), Context.MODE_PRIVATE).getBoolean(".first.time.", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the flag before the layout is shown, and commit writes it synchronously. Leaving
        // the tutorial early therefore still counts as having seen it.
        getSharedPreferences(TutorialActivity.class.getPackage().getName(), Context.MODE_PRIVATE).edit().putBoolean(".first.time.", false).commit();
        setContentView(R.layout.activity_tutorial);

        // Sets the shared static pager that every TutorialFragment advances, replacing any pager
        // an earlier instance stored.
        viewPager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setFillColor(Color.parseColor("#222222"));

        // Page order here is swipe order, and the adapter returns these same instances by
        // position.
        List<Fragment> fragments = new ArrayList<>();
        // The first page passes an empty icon string, which makes its fragment show the ImageView
        // instead of the text icon.
        fragments.add(TutorialFragment.newInstance(
                "",
                getString(R.string.tutorial_title_0),
                getString(R.string.tutorial_text_0),
                false
        ));

        fragments.add(TutorialFragment.newInstance(
                getString(R.string.md_schedule),
                getString(R.string.tutorial_title_1),
                getString(R.string.tutorial_text_1),
                false
        ));

        fragments.add(TutorialFragment.newInstance(
                getString(R.string.md_public),
                getString(R.string.tutorial_title_2),
                getString(R.string.tutorial_text_2),
                false
        ));

        fragments.add(TutorialFragment.newInstance(
                getString(R.string.md_people),
                getString(R.string.tutorial_title_3),
                getString(R.string.tutorial_text_3),
                false
        ));

        // Only this last page gets showButton true, so it alone shows the ready button.
        fragments.add(TutorialFragment.newInstance(
                getString(R.string.md_done),
                getString(R.string.tutorial_title_4),
                getString(R.string.tutorial_text_4),
                true
        ));

        pagerAdapter = new TutorialAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Attached after setAdapter so the indicator sees the pager with its pages already in
        // place.
        pageIndicator.setViewPager(viewPager);

        GlobalContents.setStatusBarColor(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tutorial, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The enter action opens ProfileEventActivity and finishes this activity, so Back from
        // there does not return to the tutorial.
        if(item.getItemId() == R.id.action_enter) {
            Intent intent = new Intent(this, ProfileEventActivity.class);
            startActivity(intent);
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Back is swallowed, so the user leaves through the enter menu item or the last page's ready
     * button rather than the Back key.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static pager only if it belongs to this instance, so destroying an older
        // activity does not null out a pager that a newer one has already set.
        if (viewPager != null && viewPager.getContext() == this)
            viewPager = null;
    }

    /**
     * Static so the framework can recreate it from its arguments without an outer activity
     * instance. All page content comes from the bundle built in newInstance.
     */
    public static class TutorialFragment extends Fragment {
        /**
         * Packs the page content into arguments rather than fields, because the fragment manager
         * restores arguments when it recreates a fragment.
         */
        public static TutorialFragment newInstance(String img, String title, String text, boolean showButton) {
            Bundle args = new Bundle();
            args.putString("img", img);
            args.putString("title", title);
            args.putString("text", text);
            args.putBoolean("showButton", showButton);
            TutorialFragment tutorialFragment = new TutorialFragment();
            tutorialFragment.setArguments(args);
            return tutorialFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

            Bundle bundle = getArguments();
            ImageView imageReal = (ImageView) rootView.findViewById(R.id.imageReal);
            TextView image = (TextView) rootView.findViewById(R.id.image);
            TextView title = (TextView) rootView.findViewById(R.id.title);
            TextView text = (TextView) rootView.findViewById(R.id.text);
            TextView buttonReady = (TextView) rootView.findViewById(R.id.buttonReady);

            // An empty img string switches to the ImageView and hides the text icon. Any other
            // string is shown as the icon text.
            if(bundle.getString("img").equals("")) {
                imageReal.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
            } else {
                image.setText(bundle.getString("img"));
            }

            title.setText(bundle.getString("title"));
            // The body string is used as a format pattern with the app name as its single
            // argument. A pattern without a placeholder simply ignores the argument, while a lone
            // percent sign would make String.format throw.
            text.setText(String.format(bundle.getString("text"), getString(R.string.app_name)));

            if(bundle.getBoolean("showButton")) {
                buttonReady.setVisibility(View.VISIBLE);
                buttonReady.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled;
                        // Acts on finger lift only, and does the same as the enter menu item.
                        // Other touch actions return false and are left unhandled here.
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            Intent intent = new Intent(getActivity(), ProfileEventActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                            handled = true;
                        } else {
                            handled = false;
                        }
                        return handled;
                    }
                });
            }

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the page moves to the next page, through the static pager
                    // set in the activity's onCreate.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });

            return rootView;
        }
    }

    /**
     * Inner adapter over a fixed list. The fragments already exist, so getItem only looks them up
     * by position and getCount is the list size.
     */
    class TutorialAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public TutorialAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
