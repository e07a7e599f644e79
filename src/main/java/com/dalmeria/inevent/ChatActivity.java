/*
 * Opens a one-to-one conversation between the signed-in user and a person whose id arrives as the
 * "personID" extra, or from the saved bundle after recreation. onCreate first shows messages
 * cached in the local ORMLite database. When the person is not cached, findPerson fetches it from
 * the server before the conversation is wired. onRefresh then reloads the thread from the server,
 * marks the other person's unread messages viewed and stores every message. A send adds a pending
 * bubble that is swapped for the server's copy on success. The statics
 * GlobalContents.chatWithMemberID and onChatReceivedListener route incoming pushes to onReceive
 * while this screen is in front.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener,
		GlobalContents.OnChatReceived {

	public static final String PREFS_NAME = "com.dalmeria.inevent";

	public Event currentEvent = null;
	protected static final String TAG = "Chat";

	public Person user;
	public Person currentPerson = null;
	/**
	 * Summary row for this conversation. It is taken from the database or created unsaved, and
	 * after each successful send it gets the new last chat and is saved.
	 */
	private PersonChat personChat;

	private Dao<Person, Integer> personDao;
	private Dao<Chat, Integer> chatDao;
	private Dao<PersonChat, Integer> personChatDao;

	/**
	 * Cached messages for this pair. This stays null when the person is not in the database or the
	 * query throws, and then the adapter starts empty.
	 */
	private List<Chat> chatList = null;
	private ProgressDialog progressDialog;

	private ListView listView;
	private EditText messageText;
	private View sendMessage;

	private Tracking tracking;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
	private ChatAdapter adapter;
	private GlobalContents globalContents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		tracking = Tracking.getInstance(this);

		globalContents = GlobalContents.getGlobalContents(this);
		user = globalContents.getAuthenticatedUser();

		// With no signed-in user, the sign-in screen opens and this activity finishes; the else
		// branch keeps the rest of the setup from running.
		if(user == null) {
			Intent intent = new Intent(this, SignInActivity.class);
			startActivity(intent);
			finish();
		} else {

			Log.d("CHATACTIVITY", "CHATACTIVITY INITED");
			DatabaseHelper dh = ContentHelper.getDbHelper(this);
			// A failure to obtain any DAO is only printed as a stack trace.
			try {
				chatDao = dh.getChatDao();
				personDao = dh.getPersonDao();
				personChatDao = dh.getPersonChatDao();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			currentEvent = globalContents.getCurrentEvent();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			final int personID;
			// On first launch the id comes from the intent extras, and missing extras end the
			// screen at once. After recreation it comes from the bundle written by
			// onSaveInstanceState. In both cases -1 marks an absent id.
			if (savedInstanceState == null) {
				Bundle extras = this.getIntent().getExtras();
				if (extras == null) {
					finish();
					return;
				}

				personID = extras.getInt("personID", -1);
			} else
				personID = savedInstanceState.getInt("personID", -1);

			if (personID != -1) {

				try {
					currentPerson = personDao.queryForId(personID);

					// A person missing from the local database is fetched later by findPerson
					if (currentPerson != null) {
						// The first stored PersonChat for this member is reused; when none exists,
						// a new one with no last chat is built.
						List<PersonChat> list = personChatDao.queryForEq("person_id",
								currentPerson.getMemberID());
						if (list == null || list.size() == 0)
							personChat = new PersonChat(currentPerson, null, currentEvent);
						else
							personChat = list.get(0);

						QueryBuilder<Chat, Integer> requestBuilder = chatDao.queryBuilder();
						// Both sides must match. For user 7 and person 12, the first or-clause
						// needs 12 as sender or receiver and the second needs 7, so 7→12 and 12→7
						// pass while 12→5 fails the second clause.
						Where<Chat, Integer> where = requestBuilder.where();
						where.and(
								where.or(
										where.eq("receiver_id", currentPerson.getMemberID()),
										where.eq("sender_id", currentPerson.getMemberID())
								),
								where.or(
										where.eq("receiver_id", user.getMemberID()),
										where.eq("sender_id", user.getMemberID())
								)
						);
						requestBuilder.setWhere(where);
						chatList = requestBuilder.query();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

				listView = (ListView) findViewById(R.id.listView);
				messageText = (EditText) findViewById(R.id.messageText);
				sendMessage = findViewById(R.id.sendMessage);

				pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
				pullToRefreshLayout.setOnRefreshListener(this);
				pullToRefreshLayout.setScrollView(listView);

				GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);

				adapter = new ChatAdapter(this, listView);
				listView.setAdapter(adapter);
				// With this transcript mode the list scrolls to the bottom whenever its data
				// changes, so the newest message stays in view.
				listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

				if (chatList != null)
					adapter.setDataList(chatList);

				// The person is unknown locally. After 250 ms a progress dialog appears and
				// findPerson loads the person from the server.
				if (currentPerson == null)
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							progressDialog = new ProgressDialog(ChatActivity.this);
							progressDialog.setMessage(getString(R.string.progress_please_wait));
							progressDialog.show();
							findPerson(personID);
						}
					}, 250);
				else {

					// The send button is wired only in this branch and in findPerson, that is,
					// only once currentPerson is known.
					sendMessage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendMessage();
							tracking.track(new Tracking.Data(currentEvent.getEventID(),
									"action/person/message",
									currentPerson.getMemberID(), new Date().getTime()));
						}
					});
					tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"screen/chat",
							currentPerson.getMemberID(), new Date().getTime()));
					getSupportActionBar().setTitle(currentPerson.getName());

					// These statics mark this conversation as open: chatWithMemberID names the
					// member, and the listener lets GlobalContents call onReceive. Both are reset
					// in onBackPressed and onPause, and set again in onResume.
					GlobalContents.chatWithMemberID = currentPerson.getMemberID();
					GlobalContents.onChatReceivedListener = this;

					// Removes any pending push notification for this event and person pair.
					GcmIntentService.clearNotification(GcmIntentService.buildChatNotificationId(
							currentEvent.getEventID(), currentPerson.getMemberID()), this);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onRefresh();
						}
					}, 250);
				}
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		tracking.dispatch();
	}

	/**
	 * Asks the server for the person by event id, person id and the user's token. On a 200, the
	 * first element of "data" becomes currentPerson, and the same wiring as onCreate's
	 * known-person branch runs before the first refresh. A malformed body, a non-200 status or no
	 * connection shows a network-error snackbar and finishes the screen.
	 */
	private void findPerson(int personID) {
		Person.find(String.valueOf(currentEvent.getEventID()),
				String.valueOf(personID), user.getTokenID(), new DefAPI(new Delegate() {
			@Override
			public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jObject, String requestTag) {
				// The dialog shown by onCreate's delayed task is dismissed before any outcome is
				// handled.
				progressDialog.dismiss();
				if (hasInternet) {
					if (response.getStatusLine().getStatusCode() == 200) {
						try {
							currentPerson = new Person(jObject.getJSONArray("data").getJSONObject(0));
							if (personChat == null)
								personChat = new PersonChat(currentPerson, null, currentEvent);
							sendMessage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									sendMessage();
									tracking.track(new Tracking.Data(currentEvent.getEventID(),
											"action/person/message",
											currentPerson.getMemberID(), new Date().getTime()));
								}
							});
							tracking.track(new Tracking.Data(currentEvent.getEventID(),
									"screen/chat",
									currentPerson.getMemberID(), new Date().getTime()));
							getSupportActionBar().setTitle(currentPerson.getName());

							GlobalContents.chatWithMemberID = currentPerson.getMemberID();
							GlobalContents.onChatReceivedListener = ChatActivity.this;
							onRefresh();
						} catch (JSONException e) {
							finish();
							SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
						}
					} else {
						SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
						finish();
					}
				} else {
					SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
					finish();
				}
			}

			@Override
			public DefAPI getAPI() {
				return null;
			}

			@Override
			public Context getContext() {
				return ChatActivity.this;
			}

			@Override
			public void bitmapDelegate(Bitmap bm, int id, int api) {

			}
		}));
	}

	/**
	 * Empty input only sets an error on the field. Otherwise the field is cleared, and a
	 * placeholder Chat with id -1, marked as sending, is added to the list at once. The server's
	 * reply then replaces it.
	 */
	private void sendMessage() {
		if (messageText.getText().length() == 0)
			messageText.setError(getString(R.string.errTextTooShort));
		else {

			pullToRefreshLayout.setRefreshing(true);
			final String message = messageText.getText().toString();
			messageText.setText("");

			final Chat c = new Chat(-1, user, currentPerson, message,
					new Date().getTime(), true);

			c.setSending(true);
			adapter.addToDataList(c);

			Chat.create(user, currentEvent, currentPerson, message,
					new DefAPI(new Delegate() {
				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jObject, String requestTag) {
					pullToRefreshLayout.setRefreshing(false);

					Chat newChat;
					if (hasInternet) {
						if (response.getStatusLine().getStatusCode() == 200) {
							try {
								JSONObject obj = jObject.getJSONArray("data").getJSONObject(0);
								Person sender = null;
								Person receiver = null;
								// A missing senderID reads as 0. For user 7, a reply with senderID
								// 7 makes the user the sender; any other value makes currentPerson
								// the sender.
								if (user.getMemberID() == obj.optInt("senderID", 0)) {
									sender = user;
									receiver = currentPerson;
								} else {
									sender = currentPerson;
									receiver = user;
								}

								newChat = new Chat(
										obj.optInt("chatID", 0),
										sender,
										receiver,
										obj.optString("message", ""),
										obj.optLong("date", 0),
										obj.optString("viewed", "0").equals("1"));
								try {
									// A storage failure is printed, and the list is still updated
									// with the server's copy below.
									chatDao.createOrUpdate(newChat);
									personChat.setLastChat(newChat);
									personChat.saveToBD(ChatActivity.this);
								} catch (SQLException e) {
									e.printStackTrace();
								}

								adapter.removeFromDataList(c);
								adapter.addToDataList(newChat);
								// Jumps to the last row so the confirmed message is visible.
								listView.setSelection(adapter.getCount() - 1);
							} catch (JSONException e) {
								e.printStackTrace();
								ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
							}
						} else {
							ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
						}
					} else {
						ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
					}
				}

				@Override
				public DefAPI getAPI() {
					return null;
				}

				@Override
				public Context getContext() {
					return ChatActivity.this;
				}

				@Override
				public void bitmapDelegate(Bitmap bm, int id, int api) {

				}
			}));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing the statics stops pushes from being routed to this closing screen.
		GlobalContents.chatWithMemberID = -1;
		GlobalContents.onChatReceivedListener = null;
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id is copied from the original intent, so a recreated activity finds the same person
		// in onCreate; without the extra, -1 is saved and the screen finishes on restore.
		outState.putInt("personID", getIntent().getIntExtra("personID", -1));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean returnValue = true;

		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}
			case R.id.action_refresh: {
				// The spinner is shown before onRefresh, which hides it again when the reply
				// arrives.
				pullToRefreshLayout.setRefreshing(true);
				onRefresh();
				break;
			}
			default:
				returnValue = false;
		}

		return returnValue;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again only when the person is known; before findPerson completes, the statics
		// stay cleared.
		if (currentPerson != null) {
			GlobalContents.chatWithMemberID = currentPerson.getMemberID();
			GlobalContents.onChatReceivedListener = this;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the statics only if this instance is the registered listener, so a registration
		// made by another chat screen is left in place.
		if (GlobalContents.onChatReceivedListener == this) {
			GlobalContents.chatWithMemberID = -1;
			GlobalContents.onChatReceivedListener = null;
		}
	}

	@Override
	public void onRefresh() {
		// The person is still being fetched; findPerson refreshes once it is known.
		if (currentPerson == null)
			return;

		try {
			// Any exception from showing the spinner is swallowed, and the request still goes out.
			pullToRefreshLayout.setRefreshing(true);
		} catch (Exception e) {
		}

		// The reply replaces the whole adapter list. Indices are walked from last to first, so for
		// three entries the list becomes arr[2], arr[1], arr[0].
		Chat.find(user, currentEvent, currentPerson, new DefAPI(new Delegate() {
			@Override
			public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jObject, String requestTag) {
				try {
					pullToRefreshLayout.setRefreshing(false);
				} catch (Exception e) {
				}
				if (hasInternet) {
					if (response.getStatusLine().getStatusCode() == 200) {
						try {
							JSONArray arr = jObject.getJSONArray("data");
							ArrayList<Chat> dataList = new ArrayList<>();
							for (int i = arr.length() - 1; i >= 0; i--) {
								JSONObject obj = arr.getJSONObject(i);

								Person sender = null;
								Person receiver = null;
								if (user.getMemberID() == obj.optInt("senderID", 0)) {
									sender = user;
									receiver = currentPerson;
								} else {
									sender = currentPerson;
									receiver = user;
								}

								Chat c = new Chat(obj.optInt("chatID", 0),
										sender,
										receiver,
										obj.optString("message", ""),
										obj.optLong("date", 0),
										obj.optString("viewed", "0").equals("1"));

								// Each unread message from the other person fetched here is marked
								// viewed, then stored with createOrUpdate. A storage error only
								// skips saving that message.
								if (!c.isViewed() && sender == currentPerson)
									c.setViewed(true, user.getTokenID(), currentEvent, ChatActivity.this);
								try {
									chatDao.createOrUpdate(c);
								} catch (SQLException e) {
									e.printStackTrace();
								}

								dataList.add(c);
							}
							adapter.setDataList(dataList);
						} catch (JSONException e) {
							// A malformed body closes the screen, while a non-200 status or no
							// connection only shows the snackbar and keeps it open.
							finish();
							SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
						}
					} else {
						SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
					}
				} else {
					SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
				}
			}

			@Override
			public DefAPI getAPI() {
				return null;
			}

			@Override
			public Context getContext() {
				return ChatActivity.this;
			}

			@Override
			public void bitmapDelegate(Bitmap bm, int id, int api) {

			}
		}));
	}

	@Override
	public void onReceive() {
		// The push arrives on the service's worker thread; the refresh touches views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onRefresh();
			}
		});
	}

}
