/*
 * Shows the mixed event feed, picking text, icon and action button for each item by its
 * categoryType: activity, ad, question, news, feedback or meeting. Each bind first resets the
 * recycled row's visibility and listeners, then gives staff a delete button for items whose newsID
 * is not -1, then lets the category branch set its own action, and ends by writing how long ago
 * the item was posted. Lectures are loaded from the local database through an ORMLite DAO by
 * activityID. Click handlers read the bound item back from the button or row tag, which is the
 * ViewHolder except for meetings, where it is the meeting id. Questions are sent through
 * AskQuestion, whose network result becomes a toast.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class FlowAdapter extends FlowBaseAdapter {

	/**
	 * Kept as the row's tag. data and lecture hold the current binding so click handlers read them
	 * from the tag, and extra holds the news sender's id for the chat screen.
	 */
	public static class ViewHolder {
		public NewTextView flowTitle;
		public NewTextView flowMessage;
		public NewTextView flowTime;
		public NewTextView flowLectureTime;
		public NewTextView flowType;
		
		public View layoutActions;
		public TextView buttonAction;
		public ProgressBar progressAction;
		
		public String extra;
		public FlowBaseAdapter.Data data;
		public Lecture lecture;
		
		public ImageView imageForAd;
	}

	private LayoutInflater layoutInflater;
	private Activity activity;
	private GlobalContents globalContents;
	private DatabaseHelper dh = null;
	/**
	 * Stays null if getLectureDao throws in the constructor.
	 */
	private Dao<Lecture, Integer> lectureDao = null;
	/**
	 * The signed-in user is read once, when the adapter is built, and decides the staff delete
	 * button on every bind.
	 */
	private Person user;

	public FlowAdapter(Activity activity) {
		super();
		this.activity = activity;

		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		globalContents = GlobalContents.getGlobalContents(activity);
		user = globalContents.getAuthenticatedUser();
		dh = ContentHelper.getDbHelper(activity);
		try {
			lectureDao = dh.getLectureDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = layoutInflater.inflate(R.layout.adapter_flow, null);
			holder = new ViewHolder();
			
			holder.flowTitle = (NewTextView) v.findViewById(R.id.flowTitle);
			holder.flowMessage = (NewTextView) v.findViewById(R.id.flowMessage);
			holder.flowTime = (NewTextView) v.findViewById(R.id.flowTime);
			holder.flowLectureTime = (NewTextView) v.findViewById(R.id.flowLectureTime);
			holder.imageForAd = (ImageView) v.findViewById(R.id.imageForAd);
			holder.flowType = (NewTextView) v.findViewById(R.id.flowType);
			holder.layoutActions = (View) v.findViewById(R.id.layoutActions);
			holder.buttonAction = (TextView) v.findViewById(R.id.buttonAction);
			holder.progressAction = (ProgressBar) v.findViewById(R.id.progressAction);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Final because the feedback click handler marks this item answered.
		final Data flow = dataSet.get(position);

		// Rows are reused, so the row click, message line, action area and ad image are reset here
		// before any branch sets them for this item.
		v.setOnClickListener(null);
		holder.data = flow;

		holder.flowMessage.setVisibility(View.GONE);
		holder.flowType.setText(R.string.md_message);
		
		holder.layoutActions.setVisibility(View.GONE);
		holder.buttonAction.setOnClickListener(null);
		holder.buttonAction.setVisibility(View.VISIBLE);
		holder.progressAction.setVisibility(View.GONE);
		holder.imageForAd.setVisibility(View.GONE);
		
		// A category branch further down may set its own text and listener on the same button,
		// which replaces this delete action.
		if (user.isStaff(activity) && flow.newsID != -1) {
			holder.layoutActions.setVisibility(View.VISIBLE);
			holder.buttonAction.setText(R.string.buttonDelete);
			holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.infoBoxRed));
			// The holder goes on the button so the click acts on the item bound when it is
			// clicked, not on one captured earlier.
			holder.buttonAction.setTag(holder);
			holder.buttonAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ViewHolder holder = (ViewHolder)v.getTag();
					final Data data = holder.data;
					holder.progressAction.setVisibility(View.VISIBLE);
					holder.buttonAction.setVisibility(View.GONE);
					
					// When removal succeeds, the item leaves dataSet and the list redraws; when it
					// fails, a toast is shown and the button comes back in place of the spinner.
					News.remove(user.getTokenID(), data.newsID, activity, new News.OnRemoveListener() {
						@Override
						public void onRemove(boolean result) {
							if (result) {
								dataSet.remove(data);
								notifyDataSetChanged();
							} else {
								ToastHelper.make(R.string.toastSomethingWentWrong, activity);
								holder.progressAction.setVisibility(View.GONE);
								holder.buttonAction.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			});
		}

		if (flow.categoryType.equals("activity")) {
			try {
				// A non-numeric activityID is caught and printed, and holder.lecture keeps its
				// earlier value.
				holder.lecture = lectureDao.queryForId(Integer.parseInt(flow.activityID));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			holder.flowTitle.setText(holder.lecture.getName());
			holder.flowType.setText(R.string.md_event_note);

			Calendar dateBegin = new GregorianCalendar();
			Calendar dateEnd = new GregorianCalendar();
			Calendar dateNow = new GregorianCalendar();
			// Lecture dates are stored as strings of seconds, so they are multiplied by 1000 to
			// get milliseconds.
			dateBegin.setTime(new Timestamp(Long.parseLong(holder.lecture.getDateBegin()) * 1000));
			dateBegin.setTimeZone(TimeZone.getDefault());
			dateEnd.setTime(new Timestamp(Long.parseLong(holder.lecture.getDateEnd()) * 1000));
			dateEnd.setTimeZone(TimeZone.getDefault());
			dateNow.setTimeZone(TimeZone.getDefault());

			// Despite its name, mSeconds holds milliseconds from lecture start to now; a negative
			// value means the lecture has not started yet.
			long mSeconds = dateNow.getTimeInMillis() - dateBegin.getTimeInMillis();

			// The sign picks the words around the time: the before-start text ending with "." or
			// the after-start text ending with the ago text.
			String disclaimer = mSeconds < 0 ? activity.getString(R.string.beforeFlow) : activity.getString(R.string.afterFlow);
			String afterDisclaimer = mSeconds < 0 ? "." : activity.getString(R.string.agoFlow);
			
			// Java division truncates toward zero. Whole minutes and hours are taken from the
			// span's length, and minutes become the remainder plus one.
			long mMinutes = (Math.abs(mSeconds) / 1000 / 60);
			// Worked example: a span of 2 h 30 min 10 s gives 150 total minutes and 2 hours, then
			// 150 - 120 + 1 = 31, which drops to 30 and shows "~ 02:30 hs". A span of 59 min 30 s
			// gives 59 + 1 = 60, which rolls to 1 hour and 0 minutes and shows "~ 01 h". A span
			// under one minute gives 1, which drops to 0, and no text is set.
			long mHours = (Math.abs(mSeconds) / 1000 / 3600);
			mMinutes = (mMinutes - (mHours * 60)) + 1;
			if(mMinutes == 60){ mMinutes = 0; mHours+=1; }
			if((mMinutes == 31)||(mMinutes == 1)){ mMinutes-=1; }

			if (mHours > 0) {
				if (mMinutes > 0) {
					holder.flowLectureTime.setText(disclaimer + String.format(" ~ %02d:%02d hs ", mHours, mMinutes) + afterDisclaimer);
				} else if (mHours == 1) {
					holder.flowLectureTime.setText(disclaimer + String.format(" ~ %02d h ", mHours) + afterDisclaimer);
				} else {
					holder.flowLectureTime.setText(disclaimer + String.format(" ~ %02d hs ", mHours) + afterDisclaimer);
				}
			} else if (mMinutes > 0) {
				holder.flowLectureTime.setText(disclaimer + String.format(" ~ %02d min ", mMinutes) + afterDisclaimer);
			}

			// Once the lecture has ended, this text replaces whatever countdown was written above.
			if (dateNow.getTimeInMillis() > dateEnd.getTimeInMillis()) {
				holder.flowLectureTime.setText(activity.getString(R.string.finishedFlow));
			}
			
			holder.flowLectureTime.setVisibility(View.VISIBLE);
			
			holder.layoutActions.setVisibility(View.VISIBLE);
			holder.buttonAction.setText(R.string.buttonSeeMore);
			holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));
			holder.buttonAction.setTag(holder);
			// The lecture is passed to LectureActivity through GlobalContents, not through an
			// intent extra.
			holder.buttonAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					Lecture lecture = holder.lecture;
					globalContents.setCurrentLecture(lecture);
					Intent intent = new Intent(activity, LectureActivity.class);
					activity.startActivity(intent);
					GlobalContents.slideTransitionBegin(activity);
				}
			});
			
			holder.imageForAd.setVisibility(View.GONE);
		} else if (flow.categoryType.equals("ad")) {
			// The ad is built from the item's adID and image URL, and the image is then loaded
			// into imageForAd through GlobalContents.
			Event.Advertisement ad = new Event.Advertisement();
			ad.setAdID(Integer.parseInt(flow.adID));
			ad.setImage(flow.image);
			if (!ad.alreadySeen) {
				ad.alreadySeen = true;
			}
			
			holder.imageForAd.setVisibility(View.VISIBLE);
			holder.flowLectureTime.setVisibility(View.GONE);
			holder.flowTime.setText("");
			holder.flowTitle.setText(activity.getString(R.string.loadingAd));
			holder.flowType.setText(R.string.md_image);
			
			globalContents.getImageLoader(ad.getImage(), holder.imageForAd);
		} else if (flow.categoryType.equals("question")) {
			holder.flowTitle.setText(flow.text);
			holder.flowLectureTime.setVisibility(View.GONE);
			
			try {
				holder.lecture = lectureDao.queryForId(Integer.parseInt(flow.activityID));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			holder.layoutActions.setVisibility(View.VISIBLE);
			holder.buttonAction.setText(R.string.buttonAsk);
			holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));
			holder.buttonAction.setTag(holder);
			holder.buttonAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder)v.getTag();
					final String activityID = holder.data.activityID;
					// The dialog opens only when the item has a non-empty activityID; otherwise
					// the click does nothing.
					if(activityID != null && !activityID.equals("")){

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.askQuestion);
						View view = activity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
						final EditText toAsk = (EditText)view.findViewById(R.id.editQuestion);
						builder.setView(view);
						builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Building AskQuestion sends the request right away, and its
								// callback shows the result.
								new AskQuestion(activityID, toAsk.getText().toString());
							}
						});
						builder.setNegativeButton(R.string.buttonCancel, null);
						builder.show();

					}
				}
			});
		} else if (flow.categoryType.equals("news")) {

			holder.flowMessage.setVisibility(View.VISIBLE);
			holder.flowTitle.setText(flow.senderName);
			holder.flowMessage.setText(flow.message);
			holder.flowLectureTime.setVisibility(View.GONE);
			holder.flowType.setText(R.string.md_message);

			// The sender id is kept on the holder and parsed to an int only when the row is
			// clicked.
			holder.extra = flow.senderID;
			// Only sender role "0" opens a chat with the sender; any other role shows an
			// announcement title and leaves the row with no click action.
			if (flow.senderRole.equals("0")) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						ViewHolder holder = (ViewHolder)v.getTag(); 
	                    Intent chat = new Intent(activity, ChatActivity.class);
						chat.putExtra("personID", Integer.parseInt(holder.extra));
						activity.startActivity(chat);
						GlobalContents.slideTransitionBegin(activity);
                    }
                });
			} else {
				holder.flowTitle.setText(activity.getString(R.string.announcement));
				v.setOnClickListener(null);
			}

		} else if (flow.categoryType.equals("feedback")) {
			holder.flowTitle.setText(flow.text);
			
			holder.layoutActions.setVisibility(View.VISIBLE);
			holder.flowLectureTime.setVisibility(View.GONE);
			
			if (flow.answered) {
				holder.buttonAction.setText(R.string.buttonFeedbackSent);
			} else {
				holder.buttonAction.setText(R.string.buttonFeedbackSend);
			}
			
			holder.buttonAction.setTag(holder);
			// An answered item keeps the listener cleared above, so it cannot be sent again.
			if (!flow.answered)
			holder.buttonAction.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ViewHolder holder = (ViewHolder) v.getTag();
					// Marking the item answered means a later bind shows the sent label and adds
					// no listener.
					flow.answered = true;
					
					holder.buttonAction.setText(R.string.buttonFeedbackSent);
					holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textDisabled));
					holder.buttonAction.setOnClickListener(null);
					
					Intent intent = new Intent(activity, DialogFeedbackActivity.class);
					// The first non-empty id, tried in the order activity, event, feedback, is
					// sent as the extra; if all three are empty, the dialog starts with no id.
					if (!holder.data.activityID.equals("")) {
						intent.putExtra("activityID", Integer.parseInt(holder.data.activityID));
					} else if (!holder.data.eventID.equals("")) {
						intent.putExtra("eventID", Integer.parseInt(holder.data.eventID));
					} else if (!holder.data.feedbackID.equals("")) {
						intent.putExtra("feedbackID", Integer.parseInt(holder.data.feedbackID));
					}
					activity.startActivity(intent);
				}
			});
			
			holder.flowType.setText(R.string.md_grade);
			
		} else if (flow.categoryType.equals("meeting")) {
			holder.flowTitle.setText(activity.getString(R.string.text_meeting_with) + " " + flow.personName);
			String message = flow.spot + "\n" +
					activity.getString(R.string.text_check_in) + ": " + flow.present + "/" + (flow.absent + flow.present);
			holder.flowMessage.setText(message);
			holder.flowMessage.setVisibility(View.VISIBLE);
			
			holder.flowLectureTime.setVisibility(View.GONE);
			
			holder.layoutActions.setVisibility(View.VISIBLE);
			holder.buttonAction.setText(R.string.buttonSeeMore);
			holder.buttonAction.setTextColor(activity.getResources().getColor(R.color.textHeader));
			// The tag is the boxed meeting id here, not the holder, and the click unboxes it.
			holder.buttonAction.setTag(flow.meetingID);
			holder.buttonAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int meetingID = (Integer)v.getTag();
					Intent intent = new Intent(activity, MeetingSingleActivity.class);
					intent.putExtra("meetingID", meetingID);
					activity.startActivity(intent);
					GlobalContents.slideTransitionBegin(activity);
				}
			});
			
			holder.imageForAd.setVisibility(View.GONE);
		}
		
        // Worked example: a post made 1 day 2 h 5 min ago gives 1565 minutes, 26 hours and 1 day,
        // reduced to 5 minutes and 2 hours, and the days branch shows the one-day text with 1. At
        // 59 minutes, 59 + 1 == 60 rolls over to 0 minutes and 1 hour. A future timestamp gives
        // negative parts and matches no branch. Any exception clears the time text.
        try {
        	Calendar datePost = new GregorianCalendar();
			datePost.setTime(new Timestamp(flow.timestamp * 1000));
			datePost.setTimeZone(TimeZone.getDefault());
			Calendar dateNow = new GregorianCalendar();
			dateNow.setTimeZone(TimeZone.getDefault());
			
			long mSeconds = dateNow.getTimeInMillis() - datePost.getTimeInMillis();

			long mMinutes = (mSeconds / 1000 / 60);
			long mHours = (mSeconds / 1000 / 3600);
			long mDays = (mSeconds / 1000 / 86400);
			mMinutes = mMinutes - 60 * mHours;
			mHours = mHours - 24 * mDays;
			if(mMinutes+1 == 60){ mMinutes = 0; mHours+=1; }
			if(mHours+1 == 24){ mHours = 0; mDays+=1; }
			
			// The largest non-zero unit is shown, using the singular string when its count is
			// exactly 1.
			if (mDays > 0) {
				String disclaimer;
				if (mDays == 1) {
					disclaimer = activity.getString(R.string.formatted_day);
				} else {
					disclaimer = activity.getString(R.string.formatted_days);
				}
				holder.flowTime.setText(String.format(disclaimer, mDays));
			} else if (mHours > 0) {
				String disclaimer;
				if (mHours == 1) {
					disclaimer = activity.getString(R.string.formatted_hour);
				} else {
					disclaimer = activity.getString(R.string.formatted_hours);
				}
				holder.flowTime.setText(String.format(disclaimer, mHours));
			} else if (mMinutes >= 0) {
				String disclaimer;
				if (mMinutes == 1) {
					disclaimer = activity.getString(R.string.formatted_minute);
				} else {
					disclaimer = activity.getString(R.string.formatted_minutes);
				}
				holder.flowTime.setText(String.format(disclaimer, mMinutes));
			}
        } catch (Exception e) {
            holder.flowTime.setText("");
        }

		return v;
	}

	/**
	 * Sends a new question for an activity and turns the reply into a toast: status 200 shows the
	 * sent message, and any other status or no connection shows a network error.
	 */
	class AskQuestion extends Delegate {
		public AskQuestion(String activityID, String message) {
			// DefAPI wraps this delegate, so the reply arrives in requestResults below.
			Question.create(globalContents.getAuthenticatedUser().getTokenID(), activityID, message, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternetConnection, HttpResponse response, JSONObject json, String requestName) {
			if (hasInternetConnection) {
				switch (response.getStatusLine().getStatusCode()) {
					case 200 :
						ToastHelper.make(R.string.toastYourQuestionWasSent, activity);
						break;
					default :
						ToastHelper.make(R.string.toastNetworkError, activity);
						break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, activity);
			}
		}

		@Override
		public Context getContext() {
			return activity;
		}
	}

}
