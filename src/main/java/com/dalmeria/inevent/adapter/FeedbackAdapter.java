/*
 * Shows a list of feedback questions, each row holding a title and one input chosen by the entry's
 * type: a text field, a rating bar or a yes/no radio group. Rows are reused through a ViewHolder
 * kept as the view's tag. The text watcher is added once per inflated row and forwards to a
 * callback slot that each bind replaces, while the rating and radio listeners are cleared and set
 * again on every bind. Each edit writes straight into the bound Data's value string, so the list
 * from getDataList carries the answers.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends BaseAdapter{
	
	public static enum TYPE {
		BOOL, INTEGER, TEXT
	}

	/**
	 * One question. value holds the answer as a string and must not be null, because getView calls
	 * equals on it for TEXT and BOOL rows and parses it for INTEGER rows.
	 */
	public static class Data {
		public int feedbackID;
		public String title;
		public String value;
		public TYPE type;
	}
	
	/**
	 * setDataList swaps this reference, and getDataList hands back the same instance, so edits
	 * made through the rows can be read from it.
	 */
	private List<Data> dataList = new ArrayList<Data>();
	private Activity activity;
	
	public FeedbackAdapter(Activity activity) {
		super();
		this.activity = activity;
	}
	
	private class ViewHolder {
		
		public TextView answerTitle;
		public EditText answerText;
		public RatingBar answerInteger;
		public RadioGroup answerBool;
		
		/**
		 * Slot that the row's single TextWatcher reads when text changes, so typing reaches
		 * whichever Data is bound now; it is null for INTEGER and BOOL rows.
		 */
		public OnTextChangedListener onTextChangedListener;
		
	}
	
	private abstract class OnTextChangedListener {
		public abstract void onChanged(String text);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final ViewHolder holder;
		if (v == null) {
			v = activity.getLayoutInflater().inflate(
					R.layout.adapter_feedback, null);
			holder = new ViewHolder();
			holder.answerTitle = (TextView) v.findViewById(R.id.answerTitle);
			holder.answerText = (EditText) v.findViewById(R.id.answerText);
			holder.answerInteger = (RatingBar) v.findViewById(R.id.answerInteger);
			holder.answerBool = (RadioGroup) v.findViewById(R.id.answerBool);
			holder.answerText.requestFocusFromTouch();
			// Added only when the row is first inflated; a recycled row keeps this watcher, and
			// rebinding only swaps holder.onTextChangedListener.
			holder.answerText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if (holder.onTextChangedListener != null) {
						holder.onTextChangedListener.onChanged(s.toString());
					}
				}
			});
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Final so the listeners built below capture this entry and write their answers into it.
		final Data data = dataList.get(position);
		holder.answerTitle.setText(data.title);
		
		switch (data.type) {
			case TEXT:
				holder.answerText.setVisibility(View.VISIBLE);
				holder.answerInteger.setVisibility(View.GONE);
				holder.answerBool.setVisibility(View.GONE);
				
				// Listeners from the entry this recycled row showed before are dropped, so they
				// cannot write into that entry.
				holder.answerInteger.setOnRatingBarChangeListener(null);
				holder.answerBool.setOnCheckedChangeListener(null);
				
				// The callback is set before setText below, so the watcher fires on that setText
				// and writes the shown text back into this entry; a value of "0" therefore becomes
				// "".
				holder.onTextChangedListener = new OnTextChangedListener() {
					
					@Override
					public void onChanged(String text) {
						data.value = text;
					}
				};
				// "0" is shown as an empty field; any other value, such as "Great talk", is shown
				// as it is.
				if (data.value.equals("0")) {
					holder.answerText.setText("");
				} else {
					holder.answerText.setText(data.value);
				}
				break;
			case INTEGER:
				holder.answerText.setVisibility(View.GONE);
				holder.answerInteger.setVisibility(View.VISIBLE);
				holder.answerBool.setVisibility(View.GONE);
				
				// Float.parseFloat throws if value is not numeric, so INTEGER entries need a
				// number here. The listener of the entry bound before is dropped first.
				holder.answerInteger.setOnRatingBarChangeListener(null);
				holder.answerInteger.setRating(Float.parseFloat(data.value));
				
				// The new rating listener is added only after setRating, so the starting rating is
				// not written back; a user rating of 3.5 is stored as "3" by the int cast.
				holder.answerBool.setOnCheckedChangeListener(null);
				holder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						data.value = String.valueOf((int)rating);
					}
				});
				
				// A null slot means any text change in the hidden field reaches no entry.
				holder.onTextChangedListener = null;
				break;
			case BOOL:
				holder.answerText.setVisibility(View.GONE);
				holder.answerInteger.setVisibility(View.GONE);
				holder.answerBool.setVisibility(View.VISIBLE);
				
				// Cleared before check() so the radio change made while binding does not run the
				// previous entry's listener.
				holder.answerBool.setOnCheckedChangeListener(null);
				// Only "1" selects Yes; "0" or any other value selects No.
				if (data.value.equals("1")) {
					holder.answerBool.check(R.id.radioYes);
				} else {
					holder.answerBool.check(R.id.radioNo);
				}
				
				holder.answerInteger.setOnRatingBarChangeListener(null);
				holder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkID) {
						// Yes stores "1", and any other checked id stores "0".
						data.value = checkID == R.id.radioYes ? "1" : "0";
					}
				});
				
				holder.onTextChangedListener = null;
				break;
		}
		
		return v;
	}
	
	public List<Data> getDataList() {
		return dataList;
	}

	/**
	 * Takes the list by reference and asks the list to redraw.
	 */
	public void setDataList(List<Data> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the entry's feedbackID.
		return this.dataList.get(position).feedbackID;
	}

}
