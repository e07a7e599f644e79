/*
 * Holds one comment on an activity and builds the backend requests that create, remove, find and
 * get comments. An instance is filled either field by field from a JSONObject or by Gson from a
 * JSON string. The four request methods each set an action name and ids on an HttpClientHelper and
 * pass it to the DefAPI, addressed to its delegate receiver, so none of them return data to the
 * caller.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.json.JSONObject;

public class Comment extends AbstractModel {

	@Expose
	private int commentID;
	
	@Expose
	private int activityID;
	
	@Expose
	private int memberID;
	
	@Expose
	private String memberName;
	
	@Expose
	private String text;
	
	@Expose
	private long	date;
	
	public Comment(){}
	
	/**
	 * Each numeric field goes through Integer.parseInt or Long.parseLong, so a value that is not a
	 * plain decimal number throws NumberFormatException and no Comment is built.
	 */
	public Comment(JSONObject obj){
		commentID = Integer.parseInt(getWithEH(obj, "commentID"));
		activityID = Integer.parseInt(getWithEH(obj, "activityID"));
		memberID = Integer.parseInt(getWithEH(obj, "memberID"));
		memberName = getWithEH(obj, "memberName");
		text = getWithEH(obj, "text");
		date = Long.parseLong(getWithEH(obj, "date"));
	}
	
	public static Comment fromJson(String json){
		Gson g = new Gson();
		return g.fromJson(json, Comment.class);
	}
	
	public static void create(String tokenID, String activityID, String text, DefAPI def){
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "comment.create");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("activityID", activityID);
		// Only the comment body goes in as a POST parameter while the ids stay with the GET
		// parameters, and the request below is sent with DefAPI.POST.
		http.addParamForPost("text", text);
		
		def.newRequest(http, DefAPI.POST, def.getDelegateReceiver());
	}
	
	/**
	 * Uses this object's commentID, so that field must be set first; on an instance made by the
	 * no-arg constructor and never filled, the request carries commentID "0".
	 */
	public void remove(String tokenID, DefAPI def){
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "comment.remove");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("commentID", String.valueOf(commentID));
		
		def.newRequest(http, DefAPI.GET, def.getDelegateReceiver());
	}
	
	/**
	 * Sends comment.find keyed by activityID, while get below sends comment.get keyed by
	 * commentID; both pass the id strings through exactly as given, without parsing them.
	 */
	public static void find(String tokenID, String activityID, DefAPI def){
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "comment.find");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("activityID", activityID);
		
		def.newRequest(http, DefAPI.GET, def.getDelegateReceiver());
	}
	
	public static void get(String tokenID, String commentID, DefAPI def){
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "comment.get");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("commentID", commentID);
		
		def.newRequest(http, DefAPI.GET, def.getDelegateReceiver());
	}

	public int getCommentID() {
		return commentID;
	}

	public void setCommentID(int commentID) {
		this.commentID = commentID;
	}

	public int getActivityID() {
		return activityID;
	}

	public void setActivityID(int activityID) {
		this.activityID = activityID;
	}

	public int getMemberID() {
		return memberID;
	}

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	
}
