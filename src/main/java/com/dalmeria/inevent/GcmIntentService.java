/*
 * Turns incoming Google Cloud Messaging pushes into status-bar notifications, but only for
 * payloads whose companyID is 15. onHandleIntent keeps regular messages, and
 * sendNewMessageNotification records a tracking hit and dispatches on the payload's uri to one
 * handler per kind. Each handler loads the event, and for chats the person, from the local ORMLite
 * database and posts a notification whose id is kept in SharedPreferences, so repeats for the same
 * key replace each other. Chat pushes from people not yet stored first download the event's people
 * through LoadNetworking, and each chat notification also starts LoadChat to refresh stored last
 * messages. Tracking data gathered while handling is dispatched in onDestroy.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, onHandleIntent runs on one worker thread, one intent at a time, so the
 * handlers below can block on database queries and image loads.
 */
public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	 
	public static final String TAG = "GcmIntentService";
	
	/**
	 * Values of the payload's uri key that the switch in sendNewMessageNotification compares
	 * against.
	 */
	public static final String URI_CHAT = "chat/send",
	URI_NEWS_PERSON = "news/person.create",
	URI_NEWS_ACTIVITY = "news/activity.create",
	URI_NEWS_EVENT = "news/event.create",
	URI_MEETING_ASK = "meeting/ask",
	URI_MEETING_CONFIRM = "meeting/confirm",
	URI_MEETING_REVOKE = "meeting/revoke",
	URI_MEETING_CHANGE = "meeting/change",
	URI_QUIZ = "quiz/create";
	
	private static final String NEW_MESSAGE = "0";
	private static final String CHANGES = "1";

    /**
     * Set in onCreate and fetched again for every handled push; onDestroy dispatches whatever it
     * has collected.
     */
    private Tracking tracking = null;

	/**
	 * Used by the chat handlers to get the authenticated user, whose token and identity the chat
	 * requests need.
	 */
	private GlobalContents globalContents;

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        globalContents = GlobalContents.getGlobalContents(this);
        tracking = Tracking.getInstance(this);
    }
	
	//assign a unique notification id for the given uid
	private static int storeNotificationID(String uid, Context c){
		// The cast keeps only the low 32 bits of the epoch milliseconds, so the stored id can be
		// any int, including a negative one.
		int ID = (int) Calendar.getInstance().getTimeInMillis();
		// Stored in private preferences named after this package under
		// .InEvent.notification.<uid>.id. For example, uid NewQuiz7 gives the key
		// .InEvent.notification.NewQuiz7.id. commit writes synchronously, so the next read already
		// sees the id.
		c.getSharedPreferences(GcmIntentService.class.getPackage().getName(), Context.MODE_PRIVATE).edit().putInt(".InEvent.notification." + uid + ".id", ID).commit();
		return ID;
	}
	
	//get the notification id stored for the given uid, assign if necessary
	private static int getNotificationID(String uid, Context c){
		// 0 is the default when nothing is stored and so means not yet assigned. Once an id is
		// assigned, every later push for the same uid reuses it, and NotificationManager replaces
		// the earlier notification instead of adding one.
		int ID = c.getSharedPreferences(GcmIntentService.class.getPackage().getName(), Context.MODE_PRIVATE).getInt(".InEvent.notification." + uid + ".id", 0);
		if(ID == 0){
			ID = storeNotificationID(uid, c);
		}
		return ID;
	}
	
	/**
	 * Removes the notification posted for uid. If no id was stored yet, getNotificationID assigns
	 * a new one first, and the cancel then targets an id nothing was posted under.
	 */
	public static void clearNotification(String uid, Context c){
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(getNotificationID(uid, c));
	}
	
	/**
	 * Builds the same uid uriChatPerson uses, with the member id as personID. For example, eventID
	 * 7 and personID 42 give NewChat7-42, so clearNotification(buildChatNotificationId(7, 42), c)
	 * removes that conversation's notification.
	 */
	public static String buildChatNotificationId(int eventID, int personID){
		return "NewChat" + eventID + "-" + personID;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. 
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	// Post notification of received message.
                Log.d(TAG, "Received something");
                // Send-error and deleted-message types end in the empty branches above, so only
                // regular data messages reach this call.
                sendNewMessageNotification(extras);
            }
        }
	}
	
	private void sendNewMessageNotification(Bundle extra) {

		// Stays -1 when companyID is missing or not numeric, because parseInt throws and the catch
		// discards the exception; such pushes are then dropped by the check below.
		int companyID = -1;

		try {
			companyID = Integer.parseInt(extra.getString("companyID"));
		} catch (Exception e){
		}

		// Pushes for any other company value are ignored without tracking or notification.
		if(15 == companyID){

			String uri = extra.getString("uri");
			
			// A push without a uri is dropped before tracking.
			if(uri != null){
	            // Each push with a uri logs a passive/push entry for the current event,
	            // timestamped now, and nothing is logged when no event is current. The entry is
	            // sent later by onDestroy.
	            tracking = Tracking.getInstance(this);
	            GlobalContents gc = GlobalContents.getGlobalContents(this);
		        if(gc.getCurrentEvent() != null)
		            tracking.track(new Tracking.Data(gc.getCurrentEvent().getEventID(), "passive/push", 0, new Date().getTime()));

				Log.d(TAG + "/URI", uri);
				// Anything unmatched, including the meeting URIs, falls back to uriGeneral.
				switch (uri) {
					case URI_NEWS_PERSON: uriNewsPerson(extra); break;
					case URI_CHAT: uriChatPersonPreload(extra); break;
					case URI_NEWS_ACTIVITY: uriNewsActivity(extra); break;
					case URI_NEWS_EVENT: uriNewsEvent(extra); break;
					case URI_QUIZ: uriQuiz(extra); break;
					default: uriGeneral(extra); break;
				}
			}
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService stops itself after its last queued intent, so this dispatch covers all
        // pushes handled in that run.
        if(tracking != null){
            tracking.dispatch();
        }
    }

    /**
     * Quiz push: eventID selects the stored event and value is the quiz id handed to
     * DialogQuizActivity. When the event is not stored locally, no notification is shown.
     */
    private void uriQuiz(Bundle extra){
	    int payloadEventID = Integer.parseInt(extra.getString("eventID"));
		int payloadValue = Integer.parseInt(extra.getString("value"));
		
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
        try {
        	Dao<Event, Integer> eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(payloadEventID);

			String message = extra.getString("message");
			if(event != null){
				// Quizzes get one slot per event, NewQuiz<eventID>, separate from the
				// NewMessage<eventID> slot the news handlers share.
				int refID = getNotificationID("NewQuiz" + event.getEventID(), getApplicationContext());

                //intent to open the quiz
                Intent intentOpenQuiz = new Intent(getApplicationContext(), DialogQuizActivity.class);
                intentOpenQuiz.putExtra("quizID", payloadValue);
                intentOpenQuiz.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // A time-based request code keeps each PendingIntent distinct. Android matches
                // PendingIntents by request code and intent but ignores extras, so reusing a code
                // with flags 0 would return an older intent carrying an earlier quizID.
                PendingIntent pIntentOpenQuiz = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intentOpenQuiz, 0);

                int iconRefID = R.drawable.ic_stat_name;

                //set the big style to show the expanded text
                NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(event.getName() + ":\n" + message);

                //build notification, replacing the previous one with the same id
                Notification n = new NotificationCompat.Builder(this)
                        .setContentIntent(pIntentOpenQuiz)
                        .setContentTitle(getString(R.string.push_new_quiz))
                        .setContentText(event.getName())
                        .setStyle(bigStyle)
                        .setSmallIcon(iconRefID)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://"
                                + getApplicationContext().getPackageName() + "/2131165185"))
                        .build();

                //notify status bar
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(refID, n);
             }
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
    }
    
	/**
	 * News pushed to a person, opening EventActivity on its flow page. An event that is not stored
	 * locally throws a NullPointerException on first use, which the catch at the end absorbs, so
	 * no notification is posted.
	 */
	private void uriNewsPerson(Bundle extra){

		DatabaseHelper dh = ContentHelper.getDbHelper(this);
        try {
        	Dao<Event, Integer> eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));

			String message = extra.getString("message");
			int requestID = (int) System.currentTimeMillis();
			// NewMessage<eventID> is shared with uriNewsActivity, uriNewsEvent and uriGeneral, so
			// any of these replaces the previous notification for the same event.
			int refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());
			
			int iconRefID = R.drawable.ic_stat_name;
			
			Notification n;
			Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
			intentToApp.putExtra("showPage", EventActivityDrawerFragment.FRAGMENT_FLOW);
			intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// The fresh time-based request code keeps this PendingIntent from matching an earlier
			// one.
			PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

			NotificationCompat.Style bigStyle;
			// An empty cover selects a text-only expanded view. Otherwise the cover image is
			// loaded synchronously, which blocks only the service's worker thread, not the UI
			// thread.
			if(event.getCover().equals("")){
				//set the big style to show the expanded text
				bigStyle = new NotificationCompat.BigTextStyle().bigText(
						getString(R.string.push_new_message_for_person_title) + " " + event.getName() + ":\n" + message);

			} else {
                Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
                // In the picture view, the message moves into the summary line and the app icon is
                // shown as the large icon.
                bigStyle = new NotificationCompat.BigPictureStyle()
					.bigPicture(eventCover)
					.bigLargeIcon(BitmapFactory.decodeResource(getResources(), iconRefID))
					.setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
					.setSummaryText(message);
			}
			
			//build notification, replacing the previous one with the same id
			n = new NotificationCompat.Builder(this)
					.setContentIntent(pIntentToApp)
					.setContentTitle(getString(R.string.push_new_message_title))
					.setContentText(getString(R.string.push_new_message_for_person_title) + " " + event.getName())
					.setStyle(bigStyle)
					.setSmallIcon(iconRefID)
					.setAutoCancel(true)
					.setSound(Uri.parse("android.resource://"
						+ getApplicationContext().getPackageName() + "/2131165185"))
					.build();
			
			//notify status bar
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(refID, n);
        } catch (SQLException | NullPointerException e1) {

        }
	}

	/**
	 * The value key holds the sender's id. When an open chat screen has registered a listener and
	 * is talking to this same person, that screen is told to reload and no notification is posted.
	 */
	private void uriChatPersonPreload(Bundle extra){
		String personID = extra.getString("value");
		if(GlobalContents.onChatReceivedListener != null && GlobalContents.chatWithMemberID == Integer.parseInt(personID))
			GlobalContents.onChatReceivedListener.onReceive();
		else {
			DatabaseHelper dh = ContentHelper.getDbHelper(this);
			try {
				Dao<Event, Integer> eventDao = dh.getEventDao();
				Dao<Person, Integer> personDao = dh.getPersonDao();
				Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
				Person person = personDao.queryForId(Integer.parseInt(personID));
				Person user = globalContents.getAuthenticatedUser();
				
				// A sender not yet stored locally is fetched with the rest of the event's people
				// first; LoadNetworking then calls uriChatPerson itself once they are saved.
				if(person == null)
					new LoadNetworking(event, user, extra);
				else
					uriChatPerson(extra);
			} catch (SQLException | NullPointerException e1) {
			}
		}
	}

	/**
	 * Downloads an event's people so that a chat push from an unknown sender can still be shown.
	 * The constructor starts the request, and requestResults stores the results and then retries
	 * the notification.
	 */
	class LoadNetworking extends Delegate {
		
		private Event event;
		private Bundle extra;
		private DatabaseHelper dh;
		private Dao<Person, Integer> personDao;
		
		public LoadNetworking(Event event, Person user, Bundle extra) {
			this.event = event;
			this.extra = extra;
			dh = ContentHelper.getDbHelper(GcmIntentService.this.getApplicationContext());

			try {
				personDao = dh.getPersonDao();

				//request the people of the event
				event.getPeople(user.getTokenID(), new DefAPI(this));
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
			
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if(hasInternet) {
				// Only status 200 is processed; other statuses or a missing connection end the
				// push without a notification.
				switch (response.getStatusLine().getStatusCode()) {
					case 200:
						try {
							JSONArray obj = result.getJSONArray("data");
							int len = obj.length();

							// For each person, tags are saved and bound before the person is
							// written with createOrUpdate and bound to the event. A JSONException
							// anywhere ends the whole loop and skips uriChatPerson, while the
							// people already processed stay saved.
							for(int i = 0; i < len; i++){
								Person person = new Person(obj.getJSONObject(i));
							
								JSONArray tagsArray = obj.getJSONObject(i).getJSONArray("tags");
								for (int j = 0; j < tagsArray.length(); j++) {
									JSONObject tagJson = tagsArray.getJSONObject(j);
									Tag tag = new Tag(tagJson.getInt("tagID"), event.getEventID(), tagJson.getString("name"), tagJson.getString("color"));

	                                tag.saveToBD(GcmIntentService.this.getApplicationContext());
	                                person.bindTag(tag, GcmIntentService.this.getApplicationContext());
	                                
	                            }

	                        			//save the person and bind it to the event
                                        try {
											personDao.createOrUpdate(person);
										} catch (SQLException e) {
											e.printStackTrace();
										}
                                        person.bindEvent(event, GcmIntentService.this.getApplicationContext());
							}

							// With everyone stored, uriChatPerson can now find the sender. If the
							// sender was not among the results, it still posts nothing.
							event.saveToBD(GcmIntentService.this.getApplicationContext());

							uriChatPerson(extra);

						} catch (JSONException e) {
							e.printStackTrace();
						}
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
			return GcmIntentService.this.getApplicationContext();
		}
		
	}
	
	/**
	 * Posts the chat notification for a sender already stored locally and starts LoadChat to
	 * refresh the stored last messages. Without the person nothing happens, and a missing event
	 * ends in the NullPointerException catch before posting.
	 */
	private void uriChatPerson(Bundle extra){
		String personID = extra.getString("value");
		
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
        try {
        	Dao<Event, Integer> eventDao = dh.getEventDao();
        	Dao<Person, Integer> personDao = dh.getPersonDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person person = personDao.queryForId(Integer.parseInt(personID));
            Person user = globalContents.getAuthenticatedUser();

			if(person != null) {
				String message = extra.getString("message");
				if(event != null && user != null){
                    new LoadChat(user, event);
                }
				
				int requestID = (int) System.currentTimeMillis();
				// Uses the NewChat<eventID>-<memberID> form that buildChatNotificationId also
				// produces, giving each conversation its own slot that clearNotification can
				// remove.
				int refID = getNotificationID("NewChat" + event.getEventID() + "-" + person.getMemberID(), getApplicationContext());
				
				int iconRefID = R.drawable.ic_stat_name;
				
				Notification n;
				Intent intentToApp = new Intent(getApplicationContext(), ChatActivity.class);
				// ChatActivity receives the sender's member id to open that conversation.
				intentToApp.putExtra("personID", person.getMemberID());
				intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);
				NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(message);

				//build notification, replacing the previous one for this chat
				n = new NotificationCompat.Builder(this)
						.setContentIntent(pIntentToApp)
						.setContentTitle(getString(R.string.push_new_message_title))
						.setContentText(message)
						.setStyle(bigStyle)
						.setSmallIcon(iconRefID)
						.setAutoCancel(true)
						.setSound(Uri.parse("android.resource://"
							+ getApplicationContext().getPackageName() + "/2131165185"))
						.build();

				//notify status bar
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(refID, n);
			}
        } catch (SQLException | NullPointerException e1) {
        }
	}

    /**
     * Fetches the user's chat list for an event and stores each entry's last message, linked to
     * the other participant and the event.
     */
    class LoadChat extends Delegate {

        private Person user;
        private Event event;
        private Dao<Person, Integer> personDao;
        private Dao<Chat, Integer> chatDao;
        private Dao<PersonChat, Integer> personChatDao;

        /**
         * The DAOs are looked up before Chat.find is called, so they are in place when
         * requestResults writes the rows.
         */
        public LoadChat(Person user, Event event){
            DatabaseHelper dh = ContentHelper.getDbHelper(GcmIntentService.this.getApplicationContext());
            this.user = user;
            this.event = event;

            try {
                personDao = dh.getPersonDao();
                chatDao = dh.getChatDao();
                personChatDao = dh.getPersonChatDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            Chat.find(user, event, new DefAPI(this));
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response,
                                   JSONObject result, String value) {
            if(hasInternet){
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                    try {
                        // Each entry carries personID, the other participant, and lastChat, the
                        // most recent message with that person.
                        JSONArray dataJson = result.getJSONArray("data");
                        for ( int i = 0; i < dataJson.length(); i++ ){
                            JSONObject chatPersonJson = dataJson.getJSONObject(i);
                            JSONObject chatJson = chatPersonJson.getJSONObject("lastChat");
                            try {
                                // Entries whose personID is not stored locally are skipped.
                                Person lead = personDao.queryForId(chatPersonJson.getInt("personID"));
                                if(lead != null){
                                    Chat chat;
                                    // Argument order follows senderID: when the other person sent
                                    // the message, lead comes first and user second, otherwise
                                    // user comes first. For example, lead memberID 42 with
                                    // senderID 42 gives Chat(chatID, lead, user, ...). viewed is
                                    // true only for the string 1.
                                    if(chatJson.getInt("senderID") == lead.getMemberID()){
                                        chat = new Chat(chatJson.getInt("chatID"), lead, user,
                                                chatJson.getString("message"), chatJson.getLong("date"),
                                                chatJson.getString("viewed").equals("1"));
                                    } else {
                                        chat = new Chat(chatJson.getInt("chatID"), user, lead,
                                                chatJson.getString("message"), chatJson.getLong("date"),
                                                chatJson.getString("viewed").equals("1"));
                                    }
                                    // createOrUpdate inserts the row or updates it by its id. The
                                    // PersonChat row then links lead, chat and event.
                                    chatDao.createOrUpdate(chat);
                                    PersonChat personChat = new PersonChat(lead, chat, event);
                                    personChatDao.createOrUpdate(personChat);
                                }
                            } catch (SQLException e){
                                // An SQL failure skips only this entry, while a JSONException ends
                                // the remaining entries.
                                e.printStackTrace();
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public Context getContext() {
            return GcmIntentService.this.getApplicationContext();
        }

    }
	
	/**
	 * Same flow and NewMessage slot as uriNewsPerson, but the collapsed text shows only the event
	 * name, and the text-only expanded view uses the plain new-message title.
	 */
	private void uriNewsActivity(Bundle extra){
		
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
        try {
        	Dao<Event, Integer> eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));

			String message = extra.getString("message");
			int requestID = (int) System.currentTimeMillis();
			int refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());
			
			int iconRefID = R.drawable.ic_stat_name;
			
			Notification n;
			Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
			intentToApp.putExtra("showPage", EventActivityDrawerFragment.FRAGMENT_FLOW);
			intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
	        PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);
			
			NotificationCompat.Style bigStyle;
			if(event.getCover().equals("")){
				//set the big style to show the expanded text
				bigStyle = new NotificationCompat.BigTextStyle().bigText(
						getString(R.string.push_new_message_title) + " " + event.getName() + ":\n" + message);
			} else {
                Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
                bigStyle = new NotificationCompat.BigPictureStyle()
						.bigPicture(eventCover)
						.bigLargeIcon(BitmapFactory.decodeResource(getResources(), iconRefID))
						.setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
						.setSummaryText(message);
			}
			
			//build notification, replacing the previous one with the same id
			n = new NotificationCompat.Builder(this)
					.setContentIntent(pIntentToApp)
					.setContentTitle(getString(R.string.push_new_message_title))
					.setContentText(event.getName())
					.setStyle(bigStyle)
					.setSmallIcon(iconRefID)
					.setAutoCancel(true)
					.setSound(Uri.parse("android.resource://"
						+ getApplicationContext().getPackageName() + "/2131165185"))
					.build();
			
			//notify status bar
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(refID, n);
        } catch (SQLException | NullPointerException e1) {
        }
	}
	
	/**
	 * Builds the same notification as uriNewsActivity for the same payload, under its own uri.
	 */
	private void uriNewsEvent(Bundle extra){
		
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
        try {
        	Dao<Event, Integer> eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));

			String message = extra.getString("message");
			int requestID = (int) System.currentTimeMillis();
			int refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());
			
			int iconRefID = R.drawable.ic_stat_name;
			
			Notification n;
			Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
			intentToApp.putExtra("showPage", EventActivityDrawerFragment.FRAGMENT_FLOW);
			intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
	        PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);
			
			NotificationCompat.Style bigStyle;
			if(event.getCover().equals("")){
				//set the big style to show the expanded text
				bigStyle = new NotificationCompat.BigTextStyle().bigText(
						getString(R.string.push_new_message_title) + " " + event.getName() + ":\n" + message);
			} else {
                Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
                bigStyle = new NotificationCompat.BigPictureStyle()
						.bigPicture(eventCover)
						.bigLargeIcon(BitmapFactory.decodeResource(getResources(), iconRefID))
						.setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
						.setSummaryText(message);
			}
			
			//build notification, replacing the previous one with the same id
			n = new NotificationCompat.Builder(this)
					.setContentIntent(pIntentToApp)
					.setContentTitle(getString(R.string.push_new_message_title))
					.setContentText(event.getName())
					.setStyle(bigStyle)
					.setSmallIcon(iconRefID)
					.setAutoCancel(true)
					.setSound(Uri.parse("android.resource://"
						+ getApplicationContext().getPackageName() + "/2131165185"))
					.build();
			
			//notify status bar
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(refID, n);
        } catch (SQLException | NullPointerException e1) {
        }
	}
	
	/**
	 * Fallback notice: it never uses the cover, titles the notification with push_changes_title,
	 * and opens ProfileEventActivity with no extras or flags.
	 */
	private void uriGeneral(Bundle extra){
		
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
        try {
        	Dao<Event, Integer> eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));

			String message = extra.getString("message");
			int requestID = (int) System.currentTimeMillis();
			// Shares the NewMessage<eventID> slot, so a change notice replaces pending news for
			// that event, and news replaces it in turn.
			int refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());
			
			int iconRefID = R.drawable.ic_stat_name;
			
			Notification n;
			Intent intentToApp = new Intent(getApplicationContext(), ProfileEventActivity.class);
			
	        PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);
			NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(
							getString(R.string.push_changes_title) + " " + event.getName() + ":\n" + message);

			//build notification, replacing the previous one with the same id
			n = new NotificationCompat.Builder(this)
					.setContentIntent(pIntentToApp)
					.setContentTitle(getString(R.string.push_changes_title))
					.setContentText(event.getName())
					.setStyle(bigStyle)
					.setSmallIcon(iconRefID)
					.setAutoCancel(true)
					.setSound(Uri.parse("android.resource://"
						+ getApplicationContext().getPackageName() + "/2131165185"))
					.build();
			
			//notify status bar
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(refID, n);
        } catch (SQLException | NullPointerException e1) {
        }
	}
}
