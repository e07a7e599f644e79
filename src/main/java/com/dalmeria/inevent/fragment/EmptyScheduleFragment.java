/*
 * Shows the empty-schedule screen. Creating the view hides the global progress bar and inflates
 * the layout. When the host is an EventActivity and GlobalContents.oldAsShit() returns false, it
 * also registers itself as the pull-to-refresh listener. It then builds a DefAPI whose delegate
 * reports that activity as its context.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class EmptyScheduleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private EventActivity mainActivity = null;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

    private DefAPI api;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalContents.dismissProgressBar();

        // mainActivity stays null when the host is any other activity type. That null skips the
        // refresh setup below, and it is also the value the delegate's getContext returns.
        if (getActivity() instanceof EventActivity) {
            mainActivity = (EventActivity) getActivity();
        }

        rootView = inflater.inflate(R.layout.fragment_empty_schedule, container, false);

        // Both checks must pass; otherwise mPullToRefreshLayout stays null and no view calls
        // onRefresh.
        if (!GlobalContents.oldAsShit() && mainActivity != null) {
            mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            mPullToRefreshLayout.setOnRefreshListener(this);
        }

        // The delegate hands DefAPI the host EventActivity, or null, as its Context.
        api = new DefAPI(new Delegate() {

            @Override
            public void requestResults(boolean error, HttpResponse response,
                                       JSONObject jsonObject, String API) {
            }

            @Override
            public Context getContext() {
                return mainActivity;
            }
        });

        return rootView;
    }

    @Override
    public void onRefresh() {

    }
}
