/*
 * Carries one company's feature switches, mostly on/off flags plus a presenters string, keyed by
 * companyID. Values can come from backend JSON through the JSONObject constructor; refresh only
 * sends the request, and the reply goes to the DefAPI's delegate receiver without being parsed or
 * stored here. saveToBD writes the object into the local ORMLite table that DatabaseHelper creates
 * for this class. A boolean constructor can instead fill fixed sample values.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class CompanyTool extends AbstractModel {

	/**
	 * Matches the name of the id column below, so queries can name the key through this constant.
	 */
	public static final String ID_FIELD_NAME = "companyID";
	
	@Expose
	@DatabaseField(id=true)
	private int companyID;
	
	@Expose
	@DatabaseField
	private boolean feedback;
	
	@Expose
	@DatabaseField
	private boolean presence;
	
	@Expose
	@DatabaseField
	private boolean material;
	
	@Expose
	@DatabaseField
	private boolean question;
	
	@Expose
	@DatabaseField
	private boolean comment;
	
	@Expose
	@DatabaseField
	private boolean quiz;
	
	@Expose
	@DatabaseField
	private boolean speaker;
	
	@Expose
	@DatabaseField
	private boolean networking;
	
	@Expose
	@DatabaseField
	private boolean shareOnlyEventDay;
	
	/**
	 * Unlike the fields around it, this is stored as text and copied from the JSON unchanged.
	 */
	@Expose
	@DatabaseField
	private String presenters;
	
	@Expose
	@DatabaseField
	private boolean searchBar;
	
	@Expose
	@DatabaseField
	private boolean facebookLogin;
	
	@Expose
	@DatabaseField
	private boolean linkedInLogin;
	
	@Expose
	@DatabaseField
	private boolean confirmationEmail;
	
	@Expose
	@DatabaseField
	private boolean offlinePush;
	
	@Expose
	@DatabaseField
	private boolean meeting;
	
	@Expose
	@DatabaseField
	private boolean aboutUs;
	
	/**
	 * Each flag is true only when its value is exactly the string "1": "1" gives true, while "0",
	 * "true" or " 1" all give false. A null from getWithEH would make .equals throw
	 * NullPointerException, and a non-numeric companyID throws NumberFormatException.
	 */
	public CompanyTool(JSONObject obj){
		companyID = Integer.parseInt(getWithEH(obj, "companyID"));
		feedback = getWithEH(obj, "feedback").equals("1"); 
		presence = getWithEH(obj, "presence").equals("1");
		material = getWithEH(obj, "material").equals("1");
		question = getWithEH(obj, "question").equals("1");
		comment = getWithEH(obj, "comment").equals("1");
		quiz = getWithEH(obj, "quiz").equals("1");
		speaker = getWithEH(obj, "speaker").equals("1");
		networking = getWithEH(obj, "networking").equals("1");
		shareOnlyEventDay = getWithEH(obj, "shareOnlyEventDay").equals("1");
		presenters = getWithEH(obj, "presenters");
		searchBar = getWithEH(obj, "searchBar").equals("1");
		facebookLogin = getWithEH(obj, "facebookLogin").equals("1");
		linkedInLogin = getWithEH(obj, "linkedInLogin").equals("1");
		confirmationEmail = getWithEH(obj, "confirmationEmail").equals("1");
		offlinePush = getWithEH(obj, "offlinePush").equals("1");
		meeting = getWithEH(obj, "meeting").equals("1");
		aboutUs = getWithEH(obj, "aboutUs").equals("1");
	}
	
	/**
	 * With debugg false nothing is assigned, which leaves companyID 0, every flag false and
	 * presenters null, the same state the no-arg constructor gives.
	 */
	public CompanyTool(boolean debugg){
		if(debugg){
			companyID = 15;
			feedback = true;
			presence = false;
			material = false;
			question = true;
			comment = true;
			quiz = true;
			speaker = true;
			networking = true;
			shareOnlyEventDay = true;
			presenters = "SPEAKER";
			searchBar = true;
			facebookLogin = true;
			linkedInLogin = true;
			confirmationEmail = true;
			offlinePush = true;
			meeting = false;
			aboutUs = true;
		}
	}
	
	/**
	 * Always asks for companyID 15, the same id the sample constructor sets.
	 */
	public static void refresh(DefAPI def){
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "company.tool.get");
		http.addParamForGet("companyID", String.valueOf(15));
		
		def.newRequest(http, DefAPI.GET, def.getDelegateReceiver());
	}
	
	/**
	 * ORMLite builds the objects for rows it reads from the table through a no-argument
	 * constructor, so this one is needed even though it sets nothing.
	 */
	public CompanyTool(){}

	/**
	 * The Activity is used only to reach the DatabaseHelper through ContentHelper.getDbHelper.
	 */
	public void saveToBD(Activity ctx){
		DatabaseHelper dh = ContentHelper.getDbHelper(ctx);
		Dao<CompanyTool, Integer> cDAO;
		try {
			cDAO = dh.getCompanyToolDao();
			// companyID is the table's id column, so createOrUpdate updates the row when one with
			// this companyID exists and inserts it otherwise; saving twice never yields two rows
			// for one company.
			cDAO.createOrUpdate(this);
		} catch (SQLException e) {
			// An SQLException, whether from getting the DAO or from writing, is only printed, so
			// the method returns normally and the caller cannot tell whether the row was stored.
			e.printStackTrace();
		}
	}
	
	public int getCompanyID() {
		return companyID;
	}

	public void setCompanyID(int companyID) {
		this.companyID = companyID;
	}

	public boolean isFeedback() {
		return feedback;
	}

	public void setFeedback(boolean feedback) {
		this.feedback = feedback;
	}

	public boolean isPresence() {
		return presence;
	}

	public void setPresence(boolean presence) {
		this.presence = presence;
	}

	public boolean isMaterial() {
		return material;
	}

	public void setMaterial(boolean material) {
		this.material = material;
	}

	public boolean isQuestion() {
		return question;
	}

	public void setQuestion(boolean question) {
		this.question = question;
	}

	public boolean isComment() {
		return comment;
	}

	public void setComment(boolean comment) {
		this.comment = comment;
	}

	public boolean isQuiz() {
		return quiz;
	}

	public void setQuiz(boolean quiz) {
		this.quiz = quiz;
	}

	public boolean isSpeaker() {
		return speaker;
	}

	public void setSpeaker(boolean speaker) {
		this.speaker = speaker;
	}

	public boolean isNetworking() {
		return networking;
	}

	public void setNetworking(boolean networking) {
		this.networking = networking;
	}

	public boolean isShareOnlyEventDay() {
		return shareOnlyEventDay;
	}

	public void setShareOnlyEventDay(boolean shareOnlyEventDay) {
		this.shareOnlyEventDay = shareOnlyEventDay;
	}

	public String getPresenters() {
		return presenters;
	}

	public void setPresenters(String presenters) {
		this.presenters = presenters;
	}

	public boolean isSearchBar() {
		return searchBar;
	}

	public void setSearchBar(boolean searchBar) {
		this.searchBar = searchBar;
	}

	public boolean isFacebookLogin() {
		return facebookLogin;
	}

	public void setFacebookLogin(boolean facebookLogin) {
		this.facebookLogin = facebookLogin;
	}

	public boolean isLinkedInLogin() {
		return linkedInLogin;
	}

	public void setLinkedInLogin(boolean linkedInLogin) {
		this.linkedInLogin = linkedInLogin;
	}

	public boolean isConfirmationEmail() {
		return confirmationEmail;
	}

	public void setConfirmationEmail(boolean confirmationEmail) {
		this.confirmationEmail = confirmationEmail;
	}

	public boolean isOfflinePush() {
		return offlinePush;
	}

	public void setOfflinePush(boolean offlinePush) {
		this.offlinePush = offlinePush;
	}

	public boolean isMeeting() {
		return meeting;
	}

	public void setMeeting(boolean meeting) {
		this.meeting = meeting;
	}

	public boolean isAboutUs() {
		return aboutUs;
	}

	public void setAboutUs(boolean aboutUs) {
		this.aboutUs = aboutUs;
	}
}
