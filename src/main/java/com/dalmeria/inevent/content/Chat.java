/*
 * Holds one message between two people, stored in a local ORMLite table keyed by chatID. Static
 * find and create build server requests for a user's chats in an event, optionally narrowed to one
 * other person, and pass the replies to the caller's delegate. setViewed marks a message read
 * locally and, when marking it read, notifies the server through a delegate that discards the
 * reply. isSimilar supports message search using the normalization from AbstractModel.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class Chat extends AbstractModel
{
	public static final String RECEIVER_ID_FIELD_NAME = "receiver_id";
	public static final String SENDER_ID_FIELD_NAME = "sender_id";

	/**
	 * Not a database field, so it is never persisted; rows read back from the database start with
	 * it false.
	 */
	private boolean sending = false;

	@DatabaseField(id = true)
	private int chatID;
	/**
	 * foreignAutoRefresh makes ORMLite load the full Person when a Chat is read, not just its id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Person sender;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Person receiver;
	/**
	 * Member IDs are copied out of sender and receiver so they are also stored as plain columns.
	 */
	@DatabaseField
	private int senderID;
	@DatabaseField
	private int receiverID;
	@DatabaseField
	private String message;
	@DatabaseField
	private long date;
	@DatabaseField
	private boolean viewed;

	/**
	 * Used by ORMLite to build instances from table rows.
	 */
	public Chat()
	{
	}

	public Chat(int chatID, Person sender, Person receiver, String message, long date, boolean viewed)
	{
		this.chatID = chatID;
		this.sender = sender;
		this.receiver = receiver;
		// sender and receiver must be non-null, since their member IDs are read here.
		this.senderID = sender.getMemberID();
		this.receiverID = receiver.getMemberID();
		this.message = message;
		this.date = date;
		this.viewed = viewed;
		this.sending = false;
	}

	/**
	 * Without a personID this requests the user's chats across the event; the overload below adds
	 * the other person's member ID.
	 */
	public static void find(Person user, Event event, DefAPI delegate)
	{
		HttpClientHelper request = new HttpClientHelper("api.example");
		request.addParamForGet("action", "chat.find");
		request.addParamForGet("tokenID", user.getTokenID());
		request.addParamForGet("eventID", String.valueOf(event.getEventID()));

		delegate.newRequest(request, DefAPI.GET, delegate.getDelegateReceiver());
	}

	public static void find(Person user, Event event, Person lead, DefAPI delegate)
	{
		HttpClientHelper request = new HttpClientHelper("api.example");
		request.addParamForGet("action", "chat.find");
		request.addParamForGet("tokenID", user.getTokenID());
		request.addParamForGet("eventID", String.valueOf(event.getEventID()));
		request.addParamForGet("personID", String.valueOf(lead.getMemberID()));

		delegate.newRequest(request, DefAPI.GET, delegate.getDelegateReceiver());
	}

	public static void create(Person user, Event event, Person lead, String message, DefAPI delegate)
	{
		HttpClientHelper request = new HttpClientHelper("api.example");
		request.addParamForGet("action", "chat.create");
		request.addParamForGet("tokenID", user.getTokenID());
		request.addParamForGet("eventID", String.valueOf(event.getEventID()));
		request.addParamForGet("personID", String.valueOf(lead.getMemberID()));
		// The message goes in the POST body, while action, token, event and person stay in the
		// query.
		request.addParamForPost("message", message);

		delegate.newRequest(request, DefAPI.POST, delegate.getDelegateReceiver());
	}

	public void saveToBD(Activity activity)
	{
		DatabaseHelper dh = ContentHelper.getDbHelper(activity);
		try
		{
			// Inserts or overwrites by chatID; an SQLException is only logged.
			dh.getChatDao().createOrUpdate(this);
		} catch (SQLException e1)
		{
			e1.printStackTrace();
		}
	}

	public boolean isSimilar(String lower)
	{
		// The message is normalized but the argument is not, so callers pass a lowercased,
		// accent-free query; "cafe" matches a message containing "Café".
		return normalize(this.getMessage()).contains(lower);
	}

	public int getChatID()
	{
		return chatID;
	}

	public void setChatID(int chatID)
	{
		this.chatID = chatID;
	}

	public Person getSender()
	{
		return sender;
	}

	public void setSender(Person sender)
	{
		this.sender = sender;
	}

	public int getSenderID()
	{
		return senderID;
	}

	public void setSenderID(int senderID)
	{
		this.senderID = senderID;
	}

	public Person getReceiver()
	{
		return receiver;
	}

	public void setReceiver(Person receiver)
	{
		this.receiver = receiver;
	}

	public int getReceiverID()
	{
		return receiverID;
	}

	public void setReceiverID(int receiverID)
	{
		this.receiverID = receiverID;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public void setSending(boolean sending)
	{
		this.sending = sending;
	}

	public boolean isSending()
	{
		return sending;
	}

	public boolean isViewed()
	{
		return viewed;
	}

	/**
	 * Setting false only changes the local flag, while setting true also sends chat.view with the
	 * sender's ID as personID. Neither path saves the row to the database.
	 */
	public void setViewed(boolean viewed, final String tokenID, final Event event, final Context context)
	{
		this.viewed = viewed;

		if (viewed)
		{
			HttpClientHelper request = new HttpClientHelper("api.example");

			// A one-off delegate that only supplies the context; the server's reply is ignored.
			DefAPI api = new DefAPI(new Delegate()
			{

				@Override
				public DefAPI getAPI()
				{
					return null;
				}

				@Override
				public Context getContext()
				{
					return context;
				}

				@Override
				public void requestResults(boolean success, HttpResponse response, JSONObject result, String requestID)
				{}

				@Override
				public void bitmapDelegate(Bitmap bitmap, int requestID, int method)
				{}
			});

			request.addParamForGet("action", "chat.view");
			request.addParamForGet("tokenID", tokenID);
			request.addParamForGet("eventID", String.valueOf(event.getEventID()));
			request.addParamForGet("personID", String.valueOf(senderID));

			api.newRequest(request, DefAPI.GET, api.getDelegateReceiver());
		}
	}
}
