/*
 * Lists event materials, each with a download button, and lets staff users delete a material after
 * a confirmation. The signed-in user is read once in the constructor. It decides, at inflation and
 * again on each bind, whether the remove button is shown and wired. Download hands the material
 * URL to whatever app handles ACTION_VIEW. Remove calls Material.remove with the user's token and
 * drops the row from dataList only on an HTTP 200 reply, then refreshes the list. setDataList
 * replaces the whole list.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class MaterialsAdapter extends BaseAdapter {
    private Activity activity;

    /**
     * Starts empty so getCount returns 0 before any data arrives. setDataList stores the caller's
     * list itself, so later removals edit that same list.
     */
    private List<Material> dataList;
    private Person user;

    public MaterialsAdapter(Activity activity) {
        this.activity = activity;
        this.user = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
        this.dataList = new ArrayList<>();
    }

    public void setDataList(List<Material> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_materials, null);
            holder = new ViewHolder();
            holder.materialName = (TextView) convertView.findViewById(R.id.materialName);
            holder.materialUrl = (TextView) convertView.findViewById(R.id.materialUrl);
            holder.materialIcon = (ImageView) convertView.findViewById(R.id.materialIcon);
            holder.layoutActions = convertView.findViewById(R.id.layoutActions);
            holder.buttonDownload = convertView.findViewById(R.id.buttonDownload);
            holder.buttonRemove = convertView.findViewById(R.id.buttonRemove);
            // The user is fixed for the adapter's lifetime, so hiding the button at inflation
            // holds for every later reuse of this row.
            if (!user.isStaff(activity))
                holder.buttonRemove.setVisibility(View.GONE);
            convertView.setTag(holder);
        }
        else holder = (ViewHolder) convertView.getTag();

        Material material = dataList.get(position);
        holder.materialName.setText(material.getName());
        holder.materialUrl.setText(material.getUrl());
        // Trimmed and lower-cased so " PDF" also gets the PDF icon; every other extension gets the
        // generic icon.
        String extension = material.getExtension().trim().toLowerCase();
        if (extension.equals("pdf")) {
            holder.materialIcon.setImageResource(R.mipmap.ic_file_pdf);
        } else  {
            holder.materialIcon.setImageResource(R.mipmap.ic_file_generic);
        }
        // The material rides on the button tag, so the listener uses the item the row shows when
        // clicked rather than one captured earlier.
        holder.buttonDownload.setTag(material);
        holder.buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Material material = (Material) v.getTag();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(material.getUrl()));
                activity.startActivity(intent);
            }
        });
        // Only staff rows get a remove listener; for everyone else the button stays hidden from
        // inflation.
        if (user.isStaff(activity)) {
            holder.buttonRemove.setTag(material);
            holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Material material = (Material) v.getTag();
                    // A request is sent only from the Yes button; No just dismisses the dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.deleteMaterialDialogTitle)
                            .setMessage(activity.getString(R.string.deleteMaterialDialogMessage) +
                                    " '" + material.getName() + "'?")
                            .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row is removed locally once the server confirms it;
                                    // otherwise it stays and the failure is shown.
                                    material.remove(user.getTokenID(), new DefAPI(new Delegate() {
                                        @Override
                                        public Context getContext() {
                                            return null;
                                        }

                                        @Override
                                        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonObject, String key) {
                                            // Because && short-circuits, response is read only
                                            // when hasInternet is true.
                                            if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
                                                dataList.remove(material);
                                                notifyDataSetChanged();
                                            } else
                                                ToastHelper.make(R.string.toastSomethingWentWrong, activity);
                                        }
                                    }));
                                }
                            })
                            .setNegativeButton(R.string.buttonNo, null)
                            .create().show();
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Material getItem(int position) {
        return dataList.get(position);
    }

    /**
     * Uses the material's own ID, so a row's ID follows its item rather than its position.
     */
    @Override
    public long getItemId(int position) {
        return dataList.get(position).getMaterialID();
    }

    public static class ViewHolder {
        public TextView materialName;
        public TextView materialUrl;
        public ImageView materialIcon;
        public View layoutActions;
        public View buttonDownload;
        public View buttonRemove;
    }
}
