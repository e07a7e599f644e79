/*
 * Holds the feed list shared by the flow adapters. Data is one flat record whose filled fields
 * depend on categoryType. setDataSet replaces the list and invalidates the view. addToDataSet
 * appends but sends no notification, so callers must trigger a redraw themselves.
 */
package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class FlowBaseAdapter extends BaseAdapter {

	public static class Data {
		public String categoryType;

		// Activities
		public String activityID;

		public String questionID;
		public String text;

		public String sn;
		public String sourceID;
		public String value;
		public String type;
		public boolean answered;

		public String senderID;
		public String senderName;
		public String image;
		public String senderRole;
		public String receiverID;
		public String message;
		public String photo;
		public long timestamp;
		public String eventID;
		

		// Ad
		public String adID;
		
		// Feedback
		public String feedbackID;
		
		public int newsID;
		
		public String username;
		
		// Meeting
		public int meetingID;
		public String personName;
		public String spot;
		public int present;
		public int absent;
	}

	/**
	 * Protected so that subclasses read items straight from it in getView and remove them after a
	 * deletion.
	 */
	protected List<Data> dataSet = new ArrayList<FlowBaseAdapter.Data>();

	public void setDataSet(List<Data> newDataSet) {
		dataSet = newDataSet;
		notifyDataSetInvalidated();
	}
	
	public void addToDataSet(Data toAdd) {
		dataSet.add(toAdd);
	}

	@Override
	public int getCount() {
		return this.dataSet.size();
	}

	@Override
	public Object getItem(int position) {
		return this.dataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item of one category gets the same id, because the id is the hash code of the
		// categoryType string.
		return this.dataSet.get(position).categoryType.hashCode();
	}

}
