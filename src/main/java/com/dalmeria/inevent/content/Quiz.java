/*
 * Holds one quiz of an activity, the current person's answer state, and its options with their
 * vote counts, and wraps the server calls for quizzes. The JSONObject constructor reads the scalar
 * fields first, then builds optionList from the options array, and only afterwards fills each
 * option's count from the results array, so a result can only land on an option already read. Each
 * request method builds a new HttpClientHelper with the action and tokenID in the query, adds its
 * other parameters, and hands the request to the DefAPI with its delegate receiver. Instance
 * methods send only quizID, so it must be set first.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Quiz extends AbstractModel {

    @Expose
    private int quizID;

    @Expose
    private int activityID;

    @Expose
    private String text;

    @Expose
    private boolean answered;

    /**
     * Parsed with Integer.parseInt in the constructor, so the server value must be a numeric
     * string.
     */
    @Expose
    private int personAnswer;

    private List<Option> optionList;

    public Quiz() {

    }

    public Quiz(JSONObject jsonObject) {
        quizID = Integer.parseInt(getWithEH(jsonObject, "quizID"));
        activityID = Integer.parseInt(getWithEH(jsonObject, "activityID"));
        text = getWithEH(jsonObject, "text");
        // answered is true only when hasAnswered parses to exactly 1; 0 or any other number gives
        // false, and a non-numeric value throws NumberFormatException.
        answered = (Integer.parseInt(getWithEH(jsonObject, "hasAnswered")) == 1);
        personAnswer = Integer.parseInt(getWithEH(jsonObject, "personAnswer"));

        optionList = new ArrayList<>();

        // A JSONException from a missing array or field ends the constructor silently through the
        // return below. Options already added stay in the list, and counts not yet filled stay 0.
        try {

            if (jsonObject.getJSONArray("options") != null) {
                for(int i=0; i<jsonObject.getJSONArray("options").length(); i++) {
                    Option option = new Option();
                    option.optionID = Integer.parseInt(jsonObject.getJSONArray("options")
                            .getJSONObject(i).getString("quizOptionID"));
                    option.text = jsonObject.getJSONArray("options").getJSONObject(i)
                            .getString("text");
                    optionList.add(option);
                }
            }

            // Attach the vote count of each result to its matching option
            if (jsonObject.getJSONArray("results") != null) {
                for (int i=0; i<jsonObject.getJSONArray("results").length(); i++) {
                    JSONObject result = jsonObject.getJSONArray("results").getJSONObject(i);

                    // Linear search for the option with the same ID, with the break stopping at
                    // the first match. Example: for options 7 and 9, a result of quizOptionID "9"
                    // with count "3" sets option 9's count to 3 and leaves option 7 at 0, while a
                    // result for ID 12 matches nothing and is dropped.
                    for (int j=0; j<optionList.size(); j++) {
                        if (optionList.get(j).optionID ==
                                Integer.parseInt(result.getString("quizOptionID"))) {

                            optionList.get(j).count =
                                    Integer.parseInt(result.getString("count"));

                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Returns null, after printing the stack trace, only when json is not a parseable JSON object.
     * A JSONObject that lacks options or results still yields a Quiz.
     */
    public static Quiz fromJson(String json){
        Quiz quiz = null;

        try {

            JSONObject jsonObject = new JSONObject(json);
            quiz = new Quiz(jsonObject);


        } catch (JSONException e){
            e.printStackTrace();
        }

        return quiz;
    }

    public static void get(String tokenID, String quizID, DefAPI api){
        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "quiz.get");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("quizID", quizID);
        api.newRequest(mhcHelper, DefAPI.GET, api.getDelegateReceiver());
    }

    public static void find(String tokenID, String activityID, DefAPI api){
        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "quiz.find");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("activityID", activityID);
        // find is sent as POST, whereas get uses GET; both put all their parameters in the query
        // string.
        api.newRequest(mhcHelper, DefAPI.POST, api.getDelegateReceiver());
    }

    public static void create(String tokenID, String activityID, String text,
                              DefAPI api){
        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "quiz.create");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("activityID", activityID);
        mhcHelper.addParamForPost("text", text);
        api.newRequest(mhcHelper, DefAPI.POST, api.getDelegateReceiver());
    }

    /**
     * Adds a new option to this quiz on the server, with its text as a POST parameter. The local
     * optionList is not updated.
     */
    public void addAnswer(String tokenID, String text, DefAPI api){
        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "quiz.option.create");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("quizID", String.valueOf(getQuizID()));
        mhcHelper.addParamForPost("text", text);
        api.newRequest(mhcHelper, DefAPI.POST, api.getDelegateReceiver());
    }

    /**
     * quizOptionID is sent as given, in the query string. The local answered and personAnswer
     * fields are not changed.
     */
    public void respond(String tokenID, int quizOptionID, DefAPI api){
        HttpClientHelper mhcHelper = new HttpClientHelper("app-host.example");
        mhcHelper.addParamForGet("action", "quiz.respond");
        mhcHelper.addParamForGet("tokenID", tokenID);
        mhcHelper.addParamForGet("quizID", String.valueOf(getQuizID()));
        mhcHelper.addParamForGet("quizOptionID", String.valueOf(quizOptionID));
        api.newRequest(mhcHelper, DefAPI.POST, api.getDelegateReceiver());
    }

    public int getQuizID() {
        return quizID;
    }

    public void setQuizID(int quizID) {
        this.quizID = quizID;
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean hasAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public int getPersonAnswer() {
        return personAnswer;
    }

    public void setPersonAnswer(int personAnswer) {
        this.personAnswer = personAnswer;
    }

    public List<Option> getOptionList() {
        return optionList;
    }

    public void setOptionList(List<Option> optionList) {
        this.optionList = optionList;
    }

    /**
     * One selectable answer; count holds the votes taken from the results array and is 0 when no
     * result matched.
     */
    public static class Option {

        public int optionID;

        public String text;

        public int count;
    }
}
