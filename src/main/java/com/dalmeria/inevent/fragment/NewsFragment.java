/*
 * Shows the event's messages in a list. The first display and each pull reload it from the start,
 * and scrolling near the end extends it page by page. Each load is a LoadNews object: its
 * constructor sends the request at a given offset, and its requestResults turns the reply into
 * adapter rows. Offset 0 replaces the rows and picks the empty or no-network overlay; any other
 * offset appends rows and reports failure only by snackbar. The adapter, overlay and refresh
 * layout are fields set in onCreateView that every reply relies on.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NewsAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages sent to the user in the event, newest first, 25 a page.
 */
public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private EventActivity mainActivity;
    private Person user;
    private NewsAdapter adapter;
    private SwipeRefreshLayout mPullToRefreshLayout;
    private UnavailableContent unavailableContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (EventActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(R.string.newsTitle);
        // A signed-in user is required here, because every LoadNews reads this user's token when
        // it is built.
        user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
        View rootView = inflater.inflate(R.layout.fragment_flow_inner, container, false);
        ((TextView) rootView.findViewById(R.id.textEmptyText)).setText(R.string.noNews);
        unavailableContent = new UnavailableContent(rootView.findViewById(R.id.layoutEmpty), rootView.findViewById(R.id.layoutNoNetwork));

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        adapter = new NewsAdapter(mainActivity);
        listView.setAdapter(adapter);
        // The listener passes the current row count, which becomes the offset of the next page;
        // for example, with 25 rows shown the next request starts at offset 25. Lists of 10 rows
        // or fewer never ask for more.
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (totalItemsCount > 10)
                    new LoadNews(totalItemsCount);
            }
        });
        mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        // The list is not the layout's direct child, so the pull gesture starts only when this
        // list is scrolled to its top.
        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        // The first load goes through onRefresh, so the spinner shows while it runs.
        onRefresh();
        return rootView;
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        new LoadNews(0);
    }

    class LoadNews extends Delegate {
        private final int offset;

        public LoadNews(int offset) {
            this.offset = offset;
            // The request is sent as soon as the object is built. Its reply comes back to this
            // same object's requestResults, which needs offset to tell a refresh from a next page.
            News.find(user.getTokenID(), mainActivity.currentEvent, offset, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            // The spinner stops on every reply, failed or not.
            mPullToRefreshLayout.setRefreshing(false);
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                // Only a refresh hides the list behind the no-network overlay. A failed next page
                // keeps the rows already shown and reports through a snackbar.
                if (offset == 0)
                    unavailableContent.show(UnavailableContent.Type.NO_NETWORK);
                else
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            List<NewsAdapter.Data> news = new ArrayList<>();
            // Rows are built one by one, so if the reply breaks midway, the rows parsed before the
            // error are still shown. Missing keys fall back to defaults, such as the news category
            // and timestamp 0.
            try {
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json = data.getJSONObject(i);
                    NewsAdapter.Data item = new NewsAdapter.Data();
                    item.categoryType = json.optString("categoryType", "news");
                    item.sn = item.categoryType;
                    item.text = json.optString("text", "");
                    item.receiverID = json.optString("receiverID", "");
                    item.senderID = json.optString("senderID", "");
                    item.senderName = json.optString("senderName", "");
                    item.message = json.optString("message", "");
                    item.activityID = json.optString("activityID", "");
                    item.questionID = json.optString("questionID", "");
                    item.adID = json.optString("adID", "");
                    item.image = json.optString("image", "");
                    item.timestamp = json.optLong("timestamp", 0);
                    news.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A refresh replaces the whole data set. When the new set is smaller, the scroll
            // listener sees the count drop and starts paging again from the new total.
            if (offset == 0) {
                adapter.setDataSet(news);
                if (news.isEmpty())
                    unavailableContent.show(UnavailableContent.Type.NO_CONTENT);
                else
                    unavailableContent.dismiss();
            } else {
                // Next pages are appended one item at a time, and the list is redrawn once at the
                // end.
                for (NewsAdapter.Data item : news)
                    adapter.addToDataSet(item);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }
}
