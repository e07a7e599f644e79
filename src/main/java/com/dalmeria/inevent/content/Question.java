/*
 * Represents one audience question on an activity and wraps the server calls that list, post,
 * approve, remove and upvote questions. A Question is filled either from a JSONObject or from a
 * raw string through fromJson, and its counters and flags are kept as the strings received. Every
 * request method builds a fresh HttpClientHelper, puts the action name and tokenID into the query
 * parameters, adds its other parameters, and hands it to the given DefAPI with that API's own
 * delegate receiver. Responses therefore come back through the DefAPI rather than as return
 * values. Instance methods identify the question only by questionID, so it must be set before they
 * are called.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

public class Question extends AbstractModel {

    @Expose
    private int questionID;

    @Expose
    private String memberName;

    @Expose
    private String memberID;

    @Expose
    private String text;

    @Expose
    private String votes;

    @Expose
    private String upvoted;

    @Expose
    private String approved;

    @Expose
    private long date;

    public Question(){

    }

    /**
     * questionID and date go through Integer.parseInt and Long.parseLong, so a value there that is
     * not a plain number string throws NumberFormatException, which nothing in this class catches.
     * The other fields are stored exactly as getWithEH returns them.
     */
    public Question(JSONObject jsonObject){
        questionID = Integer.parseInt(getWithEH(jsonObject, "questionID"));
        memberName = getWithEH(jsonObject, "memberName");
        memberID = getWithEH(jsonObject, "memberID");
        text = getWithEH(jsonObject, "text");
        votes = getWithEH(jsonObject, "votes");
        upvoted = getWithEH(jsonObject, "upvoted");
        approved = getWithEH(jsonObject, "approved");
        date = Long.parseLong(getWithEH(jsonObject, "date"));
    }

    /**
     * Returns null, after printing the stack trace, when json cannot be parsed into a JSONObject,
     * so callers have to check for null.
     */
    public static Question fromJson(String json){
        Question question = null;

        try {

            JSONObject jsonObject = new JSONObject(json);
            question = new Question(jsonObject);


        } catch (JSONException e){
            e.printStackTrace();
        }

        return question;
    }

    /**
     * Sends the same request as the three-argument find but adds a selection query parameter; the
     * other overload sends no selection parameter at all.
     */
    public static void find(String tokenID, String activityID,
                              String selection, DefAPI api){

        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "question.find");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("activityID", activityID);
        mhcHelper.addParamForGet("selection", selection);
        api.newRequest(mhcHelper, DefAPI.GET, api.getDelegateReceiver());
    }

    public static void find(String tokenID, String activityID, DefAPI api){

        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "question.find");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("activityID", activityID);
        api.newRequest(mhcHelper, DefAPI.GET, api.getDelegateReceiver());
    }

    /**
     * The question text goes in the POST parameters, while the action, token and activity stay in
     * the query string.
     */
    public static void create(String tokenID, String activityID, String text,
                              DefAPI api){

        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "question.create");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("activityID", activityID);
        mhcHelper.addParamForPost("text", text);
        api.newRequest(mhcHelper, DefAPI.POST, api.getDelegateReceiver());
    }

    /**
     * Sets approval on the server through the generic question.edit action: key names the field in
     * the query string, and value "1" travels as a POST parameter. The local approved field is
     * left unchanged.
     */
    public void approve(String tokenID, DefAPI api){

        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "question.edit");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("questionID", String.valueOf(getQuestionID()));
        mhcHelper.addParamForGet("key", "approved");
        mhcHelper.addParamForPost("value", "1");
        api.newRequest(mhcHelper, DefAPI.POST, api.getDelegateReceiver());
    }

    /**
     * Sent as GET, with every parameter in the query string.
     */
    public void remove(String tokenID, DefAPI api){

        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "question.remove");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("questionID", String.valueOf(getQuestionID()));
        api.newRequest(mhcHelper, DefAPI.GET, api.getDelegateReceiver());
    }

    /**
     * Sent as POST, although all parameters are query parameters and no POST parameters are added.
     */
    public void upVote(String tokenID, DefAPI api){

        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "question.upvote");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("questionID", String.valueOf(getQuestionID()));
        api.newRequest(mhcHelper, DefAPI.POST, api.getDelegateReceiver());
    }

    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberID() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVotes() {
        return votes;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public String getUpvoted() {
        return upvoted;
    }

    public void setUpvoted(String upvoted) {
        this.upvoted = upvoted;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
