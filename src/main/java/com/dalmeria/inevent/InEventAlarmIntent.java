/*
 * Posts reminder notifications when an alarm intent arrives on the service's worker thread. The
 * intent carries one of "eventID", "activityID" or "meetingID", checked in that order, so only the
 * first one present is handled. The matching row is loaded from the local ORMLite database. Events
 * and approved lectures go through LoadFeedback, which asks the server for feedback data and posts
 * a notice opening DialogFeedbackActivity only when the returned "data" array is non-empty.
 * Meetings in the current event get a check-in notice opening MeetingSingleActivity straight away.
 * Each notification id and PendingIntent request code is the item's own id.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InEventAlarmIntent extends IntentService {

	public static final int EVENT_FEEDBACK = 16;
	public static final int ACTIVITY_FEEDBACK = 17;
	public static final int MEETING_CHECKIN = 18;

	/**
	 * The system builds IntentService subclasses through a no-argument constructor; the name given
	 * to super names the worker thread.
	 */
	public InEventAlarmIntent(){
		super("InEventAlarmIntent");
	}

	public InEventAlarmIntent(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extraData = intent.getExtras();
		DatabaseHelper dh = ContentHelper.getDbHelper(getApplicationContext());
		GlobalContents globalContents = GlobalContents.getGlobalContents(this);
		Person user = globalContents.getAuthenticatedUser();
		try{
			// -1 is the default that marks an absent extra, so an id of -1 is never looked up.
			int eventID = extraData.getInt("eventID",-1);
			int activityID = extraData.getInt("activityID",-1);
			int meetingID = extraData.getInt("meetingID",-1);
			if(eventID != -1) {
				Dao<Event, Integer> dao = dh.getEventDao();
				Event event = dao.queryForId(eventID);

				// Both a stored event and a signed-in user are needed, because the feedback
				// request is sent with the user's token.
				if (event != null && user != null){
					new LoadFeedback(user,event);
				}
			}
			else if(activityID != -1){
				Dao<Lecture, Integer> dao = dh.getLectureDao();
				Lecture lecture = dao.queryForId(activityID);
				// Only lectures whose approved field is exactly "1" lead to a feedback request.
				if (lecture != null && lecture.getApproved().equals("1")){
					if(user != null){
						new LoadFeedback(user,lecture);
					}
				}
			}
			else if(meetingID != -1){
				Dao<Meeting, Integer> dao = dh.getMeetingDao();
				Meeting meeting = dao.queryForId(meetingID);
				if (meeting != null){
					if(user != null) {
						// A meeting that belongs to another event than the current one gets no
						// notice.
						if(meeting.getEventID() == globalContents.getCurrentEvent().getEventID()){
							sendCheckInNotification(meeting);
						}
					}
				}
			}



		}
		catch (SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}

	/**
	 * Send a notification with the title of the event
	 */
	private void sendFeedbackNotification(Event event){
		Intent intentOpenFeedback = new Intent(getApplicationContext(), DialogFeedbackActivity.class);
		// The "eventID" key is what separates this event notice from the lecture notice, which
		// sends "activityID" instead.
		intentOpenFeedback.putExtra("eventID",event.getEventID());

		// The request code is the notification's id, so each event's notice keeps its own extras.
		PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(getApplicationContext(), event.getEventID(), intentOpenFeedback, PendingIntent.FLAG_UPDATE_CURRENT);

		int iconRefID = R.mipmap.ic_launcher;

		// Auto-cancel removes the notice once it is tapped; the big-text style gives the longer
		// feedback prompt when expanded.
		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle(event.getName())
				.setContentText(getString(R.string.buttonSendFeedback))
				.setSmallIcon(iconRefID)
				.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(event.getName())
								.bigText(getString(R.string.notificationFeedback))
								.setSummaryText(getString(R.string.buttonSendFeedback))
				)
				.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131165185"))
				.setContentIntent(pIntentOpenFeedback).setAutoCancel(true).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Posting again with the same event id replaces an earlier notice for that event rather
		// than adding a second one.
		notificationManager.notify(event.getEventID(), notification);
	}

	/**
	 * Same steps as the event version, but keyed by the lecture's activity id, with the activity
	 * wording in the expanded text.
	 */
	private void sendFeedbackNotification(Lecture lecture){
		Intent intentOpenFeedback = new Intent(getApplicationContext(), DialogFeedbackActivity.class);
		intentOpenFeedback.putExtra("activityID",lecture.getActivityID());

		PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(getApplicationContext(), lecture.getActivityID(), intentOpenFeedback, PendingIntent.FLAG_UPDATE_CURRENT);

		int iconRefID = R.mipmap.ic_launcher;


		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle(lecture.getName())
				.setContentText(getString(R.string.buttonSendFeedback))
				.setSmallIcon(iconRefID)
				.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(lecture.getName())
								.bigText(getString(R.string.notificationFeedbackActivity))
								.setSummaryText(getString(R.string.buttonSendFeedback))
				)
				.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131165185"))
				.setContentIntent(pIntentOpenFeedback).setAutoCancel(true).build();


		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(lecture.getActivityID(), notification);
	}

	private void sendCheckInNotification(Meeting meeting){
		Intent intentMeeting = new Intent(getApplicationContext(), MeetingSingleActivity.class);
		intentMeeting.putExtra("meetingID",meeting.getMeetingID());

		PendingIntent pIntentMeeting = PendingIntent.getActivity(getApplicationContext(), meeting.getMeetingID(), intentMeeting, PendingIntent.FLAG_UPDATE_CURRENT);

		int iconRefID = R.drawable.ic_stat_name;


		// The title joins the "meeting with" text and the other person's name; no expanded style
		// is set here.
		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.text_meeting_with)+" "+meeting.getPerson().getName())
				.setContentText(getString(R.string.text_meeting_will_start_check_in))
				.setSmallIcon(iconRefID)
				.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131165185"))
				.setContentIntent(pIntentMeeting).setAutoCancel(true).build();


		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(meeting.getMeetingID(), notification);
	}

	/**
	 * Each constructor starts the feedback request at once. Only one of lecture and event is ever
	 * set, and requestResults uses that to choose which notice to post.
	 */
	class LoadFeedback extends Delegate{
		private Lecture lecture = null;
		private Event event = null;
		public LoadFeedback(Person user, Event event){
			DefAPI api = new DefAPI(this);
			this.event = event;
			// Events use the instance getFeedback, while lectures use the static form with their
			// activity id.
			event.getFeedback(user.getTokenID(), api);
		}
		public LoadFeedback(Person user, Lecture lecture){
			DefAPI api = new DefAPI(this);
			this.lecture = lecture;
			Event.getFeedback(lecture.getActivityID(), user.getTokenID(), api);
		}

		@Override
		public void bitmapDelegate(Bitmap image, int imageID, int responseCode) {

		}

		@Override
		public void requestResults(boolean success, HttpResponse response, JSONObject newData, String dataIdentifier) {
			// A notice is posted only on success with HTTP 200 and a non-empty "data" array; 404,
			// other codes and bad JSON post nothing.
			if(success){
				switch (response.getStatusLine().getStatusCode()) {
					case 200:
						try {
							JSONArray jsonData = null;
							jsonData = newData.getJSONArray("data");
							if(jsonData.length() > 0){
								if(lecture != null){
									sendFeedbackNotification(lecture);
								}
								else if(event != null){
									sendFeedbackNotification(event);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 404:
						break;
					default:
						break;
				}
			}
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			// The notification helpers and the request both run against the service's application
			// context.
			return getApplicationContext();
		}
	}
}
