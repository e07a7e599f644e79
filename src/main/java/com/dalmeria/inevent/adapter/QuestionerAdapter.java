/*
 * Binds each question in the inherited dataSet to a recycled row showing the asker, the local
 * HH:mm time, the text, the vote count and an approval notice. It gives the row either a remove
 * button or an upvote button, depending on whether the signed-in user asked the question. A click
 * creates a Remove or UpVote delegate, which sends the request through the Question with a DefAPI
 * that reports back to that delegate's requestResults. Both delegates share the isVoting flag and
 * the pull-to-refresh spinner, so only one request is in flight at a time. The callback clears
 * both, updates the data and calls notifyDataSetChanged to rebind.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class QuestionerAdapter extends QuestionerBaseAdapter
{
	// Only one remove or upvote request may run at a time
	private boolean isVoting = false;
	private Activity activity;
	private GlobalContents globalContents;
	/**
	 * Signed-in user, read once in the constructor; its member ID decides which button a row
	 * shows, and its token goes with every request.
	 */
	private Person user;
	/**
	 * The spinner doubles as the busy indicator: it is turned on when a request is sent and turned
	 * off in each delegate callback.
	 */
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder
	{
		public TextView personName;
		public TextView personQuestion;
		public TextView questionTime;
		public TextView votes;
		public TextView voteUp;
		public TextView remove;
		public TextView waitingForApproval;
		public Question object;
		public View likeLayout;
		public View removeLayout;
	}

	public QuestionerAdapter(Activity activity, SwipeRefreshLayout mSwipeRefreshLayout)
	{
		this.activity = activity;
		this.mSwipeRefreshLayout = mSwipeRefreshLayout;
		globalContents = GlobalContents.getGlobalContents(activity);
		user = globalContents.getAuthenticatedUser();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if(convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(R.layout.adapter_questioner, null);

			holder = new ViewHolder();
			holder.personQuestion = (TextView) convertView.findViewById(R.id.personQuestion);
			holder.questionTime = (TextView) convertView.findViewById(R.id.questionTime);
			holder.personName = (TextView) convertView.findViewById(R.id.personName);
			holder.votes = (TextView) convertView.findViewById(R.id.votes);
			holder.voteUp = (TextView) convertView.findViewById(R.id.voteUp);
			holder.remove = (TextView) convertView.findViewById(R.id.remove);
			holder.waitingForApproval = (TextView) convertView.findViewById(R.id.waitingForApproval);
			holder.likeLayout = convertView.findViewById(R.id.likeLayout);
			holder.removeLayout = convertView.findViewById(R.id.removeLayout);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final Question question = dataSet.get(position);

		Calendar date = new GregorianCalendar();
		// getDate is treated as seconds since the epoch and multiplied by 1000L in long
		// arithmetic, so 1700000000 becomes 1700000000000 ms; the calendar then renders it in the
		// device's default zone.
		Timestamp time = new Timestamp(question.getDate() * 1000L);
		date.setTime(time);
		date.setTimeZone(TimeZone.getDefault());
		date.set(Calendar.SECOND, 0);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

		holder.personName.setText(question.getMemberName());
		holder.questionTime.setText(activity.getString(R.string.timePre) + " " + sdf.format(date.getTime()));
		holder.personQuestion.setText(question.getText());
		// The vote count is held as a string; UpVote parses and rewrites it after a successful
		// vote.
		holder.votes.setText(question.getVotes());
		holder.object = question;

		if(question.getApproved().equals("1"))
		{
			// Question is approved, hide the waiting for approval TextView
			holder.waitingForApproval.setVisibility(View.GONE);
		}
		else
		{
			// Question is not approved yet, show the waiting for approval TextView
			holder.waitingForApproval.setVisibility(View.VISIBLE);
		}

		// Storing the holder here lets the else branch above retrieve it when this view is
		// recycled.
		convertView.setTag(holder);

		// Member IDs are compared as numbers, so the question's string ID must parse as an integer
		// or parseInt throws.
		if(Integer.parseInt(question.getMemberID()) == user.getMemberID())
		{
			// This is the user's question, show the remove button
			holder.likeLayout.setVisibility(View.GONE);
			holder.removeLayout.setVisibility(View.VISIBLE);

			// Set remove callback
			holder.remove.setTag(question);
			// The question travels on the view's tag and is read back in onClick.
			holder.remove.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Perform remove action
					new Remove((Question) v.getTag());
				}
			});
		}
		else
		{
			// User didn't ask this question, show the voting button
			holder.likeLayout.setVisibility(View.VISIBLE);
			// A listener from an earlier binding would otherwise survive recycling, so the remove
			// listener is cleared on rows the user did not ask.
			holder.removeLayout.setVisibility(View.GONE);
			// Clear remove callback
			holder.remove.setOnClickListener(null);
		}

		// Only the string "1" counts as already voted; any other value gets the upvote listener.
		if(question.getUpvoted().equals("1"))
		{
			// The user already voted
			holder.voteUp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Create toast telling the user that he or she already voted
					ToastHelper.make(R.string.toastAlreadyVoted, activity);
				}
			});
		}
		else
		{
			// The user still didn't vote
			holder.voteUp.setTag(question);
			holder.voteUp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Perform upvote
					new UpVote((Question) v.getTag());
				}
			});
		}

		return convertView;
	}

	/*
	 * Delegate the remove request.
	 */
	class Remove extends Delegate
	{
		private Question question;

		/**
		 * Sending happens in the constructor. If another request is pending, nothing is sent and
		 * requestResults is never called, so the click is dropped without a message.
		 */
		public Remove(Question question)
		{
			this.question = question;

			if(!isVoting)
			{
				mSwipeRefreshLayout.setRefreshing(true);
				isVoting = true;

				question.remove(user.getTokenID(), new DefAPI(this));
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
			// Busy state is released before the status check, so it is cleared on success, error
			// and no connection alike.
			mSwipeRefreshLayout.setRefreshing(false);
			isVoting = false;
			if(hasInternet)
			{
				switch(response.getStatusLine().getStatusCode())
				{
				// On 200 the question is removed from the shared list by object; a 401 changes
				// nothing and shows no toast.
				case 200:
					// Remove from the data set
					dataSet.remove(question);
					break;
				case 401:
					// Stub
					break;
				default:
					// Create appropriate error toast
					ToastHelper.make(R.string.toastCantSynchronize, activity);
					break;
				}
			}
			else
			{
				ToastHelper.make(R.string.toastCantSynchronize, activity);
			}

			// Rebinding runs on every outcome, although only the 200 case changed the data.
			notifyDataSetChanged();
		}
	}

	/*
	 * Delegate the upvote request.
	 */
	class UpVote extends Delegate
	{
		private Question question;

		/**
		 * Like Remove, this sends only when no other request is pending.
		 */
		public UpVote(Question question)
		{
			this.question = question;

			if(!isVoting)
			{
				mSwipeRefreshLayout.setRefreshing(true);
				isVoting = true;

				question.upVote(user.getTokenID(), new DefAPI(this));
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
			mSwipeRefreshLayout.setRefreshing(false);
			isVoting = false;
			if(hasInternet)
			{
				switch(response.getStatusLine().getStatusCode())
				{
				case 200:
					// Marking the question upvoted makes the next getView install the
					// already-voted toast listener. The count is bumped locally rather than
					// fetched again, so "4" becomes "5".
					question.setUpvoted("1");

					int votes = Integer.parseInt(question.getVotes()) + 1;
					question.setVotes(String.valueOf(votes));
					break;
				case 401:
					// Stub
					break;
				default:
					// Create appropriate error toast
					ToastHelper.make(R.string.toastCantSynchronize, activity);
					break;
				}
			}
			else
			{
				ToastHelper.make(R.string.toastCantSynchronize, activity);
			}

			notifyDataSetChanged();
		}
	}
}
