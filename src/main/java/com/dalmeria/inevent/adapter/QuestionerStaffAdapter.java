/*
 * Lists questions for staff moderation: each row shows the asker and the trimmed text, and
 * unapproved questions get Ignore and Approve buttons. Ignore is local only: the question ID goes
 * into ignoredQuestions and the row is removed. The overridden setDataSet drops those IDs from
 * every later list, so the question stays hidden across refreshes for this adapter's lifetime.
 * Approve sends a request through an ApproveQuestion delegate. lockedQuestions holds the IDs with
 * a request in flight, so repeated taps on one question send a single request, while different
 * questions can be approved at the same time.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class QuestionerStaffAdapter extends QuestionerBaseAdapter
{
	/**
	 * Keys are question IDs with a pending approve request; only the presence of a key matters,
	 * and the values are always true.
	 */
	private Map<Integer, Boolean> lockedQuestions = new HashMap<Integer, Boolean>();
	/**
	 * IDs the staff member chose to ignore; setDataSet consults them, and nothing here ever
	 * removes them.
	 */
	private Map<Integer, Boolean> ignoredQuestions = new HashMap<Integer, Boolean>();
	
	private Activity activity;
	private GlobalContents globalContents;
	private Person user;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	public static class ViewHolder
	{
		public TextView personName;
		public TextView personQuestion;
		public View layoutActions;
		public View layoutBottomMargin;
		public Button buttonIgnore;
		public Button buttonApprove;
	}
	
	public QuestionerStaffAdapter(Activity activity, SwipeRefreshLayout mSwipeRefreshLayout)
	{
		this.activity = activity;
		this.mSwipeRefreshLayout = mSwipeRefreshLayout;
		globalContents = GlobalContents.getGlobalContents(activity);
		user = globalContents.getAuthenticatedUser();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		
		if(convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(R.layout.adapter_questioner_staff, null);
			
			viewHolder = new ViewHolder();
			viewHolder.personName = (TextView) convertView.findViewById(R.id.personName);
			viewHolder.personQuestion = (TextView) convertView.findViewById(R.id.personQuestion);
			viewHolder.buttonIgnore = (Button) convertView.findViewById(R.id.buttonIgnore);
			viewHolder.buttonApprove = (Button) convertView.findViewById(R.id.buttonApprove);
			viewHolder.layoutActions = convertView.findViewById(R.id.layoutActions);
			viewHolder.layoutBottomMargin = convertView.findViewById(R.id.layoutBottomMargin);
			
			// The holder is attached once at inflation and read back from the tag on reuse.
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final Question question = dataSet.get(position);
		
		viewHolder.personName.setText(question.getMemberName());
		// Leading and trailing whitespace is trimmed from the displayed text only; the stored
		// question text keeps it.
		viewHolder.personQuestion.setText(question.getText().trim());
		
		if(question.getApproved().equals("1"))
		{
			// Question is approved, hide action buttons
			viewHolder.layoutActions.setVisibility(View.GONE);
			// The action row and the bottom margin are shown alternately, never both at once.
			viewHolder.layoutBottomMargin.setVisibility(View.VISIBLE);
		}
		else
		{
			// Question is not approved, show action buttons
			viewHolder.layoutActions.setVisibility(View.VISIBLE);
			viewHolder.layoutBottomMargin.setVisibility(View.GONE);
		}
		
		// Set the button listeners
		viewHolder.buttonIgnore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignore the question
				ignoreQuestion(question.getQuestionID());
				// Removal is by index, using the position this row was bound at, and the ID was
				// recorded first so refreshes keep the question out.
				dataSet.remove(position);
				notifyDataSetChanged();
			}
		});
		
		viewHolder.buttonApprove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Approve the question
				new ApproveQuestion(question);
			}
		});
		
		return convertView;
	}
	
	/**
	 * With questions 1, 2 and 3 and ID 2 ignored, only 1 and 3 reach super.setDataSet; the
	 * caller's list itself is left unchanged.
	 */
	@Override
	public void setDataSet(List<Question> dataSet)
	{
		// Filter dataSet
		List<Question> newDataSet = new ArrayList<Question>();
		
		for(Question question : dataSet)
		{
			// Check if question has been ignored
			if(!ignoredQuestions.containsKey(question.getQuestionID()))
			{
				// Question not ignored, add to the new data set
				newDataSet.add(question);
			}
		}
		
		// Set filtered data set
		super.setDataSet(newDataSet);
	}
	
	/*
	 * Add question to the ignored questions map
	 */
	private void ignoreQuestion(Integer questionID)
	{
		// The map serves as a set: ignoring the same ID again leaves it unchanged.
		if(!ignoredQuestions.containsKey(questionID))
		{
			// Add question to the ignored questions map
			ignoredQuestions.put(questionID, true);
		}
	}
	
	/*
	 * Delegate the approve request.
	 */
	private class ApproveQuestion extends Delegate
	{
		private Question question;
	
		/**
		 * If the question's ID is already locked, nothing is sent and no callback follows.
		 */
		public ApproveQuestion(Question question)
		{
			this.question = question;
			
			if(!lockedQuestions.containsKey(question.getQuestionID()))
			{
				// Lock question in lockedQuestions map
				lockedQuestions.put(question.getQuestionID(), true);
				
				mSwipeRefreshLayout.setRefreshing(true);
				question.approve(user.getTokenID(), new DefAPI(this));
			}
		}
	
		@Override
		public Context getContext()
		{
			return activity;
		}
	
		@Override
		public DefAPI getAPI()
		{
			return null;
		}
	
		@Override
		public void bitmapDelegate(Bitmap bitmap, int requestCode, int resultCode)
		{
			// Stub
		}
	
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonO, String jsonS)
		{
			// Unlocking comes before the status check, so a failed approve can be tried again.
			mSwipeRefreshLayout.setRefreshing(false);
			
			// Unlock question from the lockedQuestions map
			lockedQuestions.remove(question.getQuestionID());
			
			if(hasInternet)
			{
				switch(response.getStatusLine().getStatusCode())
				{
				// Setting approved to "1" and rebinding hides this row's buttons. Other outcomes
				// leave the data untouched, so no rebind is made.
				case 200:
					// Question approved, reflect change in adapter dataSet
					question.setApproved("1");
					notifyDataSetChanged();
					break;
				default:
					// Alert that a connection error has occurred
					ToastHelper.make(R.string.toastNetworkError, activity);
					break;
				}
			}
			else
			{
				ToastHelper.make(R.string.toastNetworkError, activity);
			}
		}
	}
}
