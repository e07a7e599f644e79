package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.MaterialsAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToolbarActivity;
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
 * The materials of an activity (extra lectureID) or, without it, of the event. Staff add
 * materials by name and link, and remove them.
 */
public class MaterialsActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {

    private int lectureID;
    private Person user;
    private Event event;
    private MaterialsAdapter adapter;
    private SwipeRefreshLayout mPullToRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        if (user == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }
        event = globalContents.getCurrentEvent();
        lectureID = getIntent().getIntExtra("lectureID", -1);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.labelMaterials);
        unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
        setEmptyText(getString(R.string.noMaterials));

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new MaterialsAdapter(this);
        listView.setAdapter(adapter);
        mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        new LoadMaterials();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (user != null && user.isStaff(this))
            getMenuInflater().inflate(R.menu.add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add:
                askNewMaterial();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    private void askNewMaterial() {
        final View layout = getLayoutInflater().inflate(R.layout.dialog_new_material, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.labelMaterials)
                .setView(layout)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((EditText) layout.findViewById(R.id.editName)).getText().toString().trim();
                        String url = ((EditText) layout.findViewById(R.id.editUrl)).getText().toString().trim();
                        if (name.equals("") || url.equals("")) {
                            SnackbarHelper.make(coordinatorLayout, R.string.toastEmptyFields);
                            return;
                        }
                        // The extension is what follows the last dot of the link.
                        String extension = url.contains(".") ? url.substring(url.lastIndexOf('.') + 1) : "";
                        new CreateMaterial(name, extension, url);
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .show();
    }

    class LoadMaterials extends Delegate {

        public LoadMaterials() {
            DefAPI api = new DefAPI(this);
            if (lectureID != -1)
                Material.find(lectureID, user.getTokenID(), api);
            else
                Material.findForEvent(event.getEventID(), user.getTokenID(), api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            mPullToRefreshLayout.setRefreshing(false);
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                return;
            }
            List<Material> materials = new ArrayList<>();
            try {
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    Material material = new Material(data.getJSONObject(i));
                    material.saveToBD(MaterialsActivity.this);
                    materials.add(material);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.setDataList(materials);
            if (materials.isEmpty())
                unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
            else
                unavailableContentHandler.dismiss();
        }

        @Override
        public Context getContext() {
            return MaterialsActivity.this;
        }
    }

    class CreateMaterial extends Delegate {

        public CreateMaterial(String name, String extension, String url) {
            DefAPI api = new DefAPI(this);
            if (lectureID != -1)
                Material.create(lectureID, name, extension, url, user.getTokenID(), api);
            else
                Material.createForEvent(event.getEventID(), name, extension, url, user.getTokenID(), api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_content_updated);
                onRefresh();
            } else {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

        @Override
        public Context getContext() {
            return MaterialsActivity.this;
        }
    }
}
