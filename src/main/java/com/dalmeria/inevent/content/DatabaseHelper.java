/*
 * Opens the app's local SQLite database through ORMLite, creates tables for 19 entity classes and
 * hands out one cached DAO per entity. onCreate builds the tables on first open. onUpgrade drops
 * and rebuilds them when DATABASE_VERSION is raised above the stored version, and clearDatabase
 * does the same drop and rebuild on demand. The entity list therefore appears in all three
 * methods, and a new entity has to be added to each of them along with a DAO field and getter. The
 * getters create each DAO on first call and reuse it afterwards.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalmeria.inevent.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper{

	/**
	 * Written only at the end of a successful onCreate, so in a process that opens an already
	 * existing database at the current version it stays null; clearDatabase does not set it
	 * either.
	 */
	public static ConnectionSource cs;
	
	/**
	 * Raising this number makes the next open run onUpgrade, which deletes every stored row in
	 * every table.
	 */
	public static final int DATABASE_VERSION = 32;
	
	/**
	 * Each DAO starts null and is filled by its getter on first use, then kept for as long as this
	 * helper lives.
	 */
	private Dao<Person, Integer> personDao = null;
    private Dao<Event, Integer> eventDao = null;
    private Dao<PersonEvent, Integer> personEventDao = null;
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Speaker, Integer> speakerDao = null;
    private Dao<SpeakerEvent, Integer> speakerEventDao = null;
    private Dao<SpeakerLecture, Integer> speakerLectureDao = null;
    private Dao<Tag, Integer> tagDao = null;
    private Dao<PersonTag, Integer> personTagDao = null;
    private Dao<LectureTag, Integer> lectureTagDao = null;
    private Dao<Chat, Integer> chatDao = null;
    private Dao<PersonChat, Integer> personChatDao = null;
    private Dao<CompanyTool, Integer> companyToolDao = null;
    private Dao<Badge, Integer> badgeDao = null;
    private Dao<Material, Integer> materialDao = null;
    private Dao<Meeting, Integer> meetingDao = null;
    private Dao<PersonMeeting, Integer> personMeetingDao = null;
    private Dao<Photo, Integer> photoDao = null;
    private Dao<UpdateManager, Integer> updateManagerDao = null;
    
	public DatabaseHelper(Context context) {
		// Opens a file named client.db with the default cursor factory and passes the raw
		// orm_config resource so that ORMLite loads table configuration from it.
		super(context, "client.db", null, DATABASE_VERSION, R.raw.orm_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
		// Tables are created in list order. An SQLException stops at the failing table, leaves the
		// later ones missing, skips the cs assignment below and is only printed, so opening
		// continues with a partial schema.
		try {
			TableUtils.createTable(cs, Person.class);
			TableUtils.createTable(cs, Event.class);
			TableUtils.createTable(cs, PersonEvent.class);
			TableUtils.createTable(cs, Lecture.class);
			TableUtils.createTable(cs, Speaker.class);
			TableUtils.createTable(cs, SpeakerEvent.class);
			TableUtils.createTable(cs, SpeakerLecture.class);
			TableUtils.createTable(cs, Tag.class);
			TableUtils.createTable(cs, PersonTag.class);
			TableUtils.createTable(cs, LectureTag.class);
			TableUtils.createTable(cs, Chat.class);
			TableUtils.createTable(cs, PersonChat.class);
			TableUtils.createTable(cs, CompanyTool.class);
			TableUtils.createTable(cs, Badge.class);
			TableUtils.createTable(cs, Material.class);
			TableUtils.createTable(cs, Meeting.class);
			TableUtils.createTable(cs, PersonMeeting.class);
			TableUtils.createTable(cs, Photo.class);
			TableUtils.createTable(cs, UpdateManager.class);
			
			
			
			// This is the only place the static field is written.
			DatabaseHelper.cs = cs;
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the database by dropping and recreating every table in the same order as onCreate;
	 * the cached DAO fields are left untouched.
	 */
	public void clearDatabase(){
		try {
			ConnectionSource cs = getConnectionSource();
			// The true flag tells TableUtils to ignore errors on drop, so a table that is already
			// missing does not stop the remaining drops.
			TableUtils.dropTable(cs, Person.class, true);
			TableUtils.dropTable(cs, Event.class, true);
			TableUtils.dropTable(cs, PersonEvent.class, true);
			TableUtils.dropTable(cs, Lecture.class, true);
			TableUtils.dropTable(cs, Speaker.class, true);
			TableUtils.dropTable(cs, SpeakerEvent.class, true);
			TableUtils.dropTable(cs, SpeakerLecture.class, true);
			TableUtils.dropTable(cs, Tag.class, true);
			TableUtils.dropTable(cs, PersonTag.class, true);
			TableUtils.dropTable(cs, LectureTag.class, true);
			TableUtils.dropTable(cs, Chat.class, true);
			TableUtils.dropTable(cs, PersonChat.class, true);
			TableUtils.dropTable(cs, CompanyTool.class, true);
			TableUtils.dropTable(cs, Badge.class, true);
			TableUtils.dropTable(cs, Material.class, true);
			TableUtils.dropTable(cs, Meeting.class, true);
			TableUtils.dropTable(cs, PersonMeeting.class, true);
			TableUtils.dropTable(cs, Photo.class, true);
			TableUtils.dropTable(cs, UpdateManager.class, true);
			
			// If a create fails after the drops, that table and all after it stay missing until
			// the next clearDatabase or upgrade.
			TableUtils.createTable(cs, Person.class);
			TableUtils.createTable(cs, Event.class);
			TableUtils.createTable(cs, PersonEvent.class);
			TableUtils.createTable(cs, Lecture.class);
			TableUtils.createTable(cs, Speaker.class);
			TableUtils.createTable(cs, SpeakerEvent.class);
			TableUtils.createTable(cs, SpeakerLecture.class);
			TableUtils.createTable(cs, Tag.class);
			TableUtils.createTable(cs, PersonTag.class);
			TableUtils.createTable(cs, LectureTag.class);
			TableUtils.createTable(cs, Chat.class);
			TableUtils.createTable(cs, PersonChat.class);
			TableUtils.createTable(cs, CompanyTool.class);
			TableUtils.createTable(cs, Badge.class);
			TableUtils.createTable(cs, Material.class);
			TableUtils.createTable(cs, Meeting.class);
			TableUtils.createTable(cs, PersonMeeting.class);
			TableUtils.createTable(cs, Photo.class);
			TableUtils.createTable(cs, UpdateManager.class);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * oldVersion and newVersion are never read: any upgrade discards all data and rebuilds from
	 * scratch instead of migrating, so going from version 31 to 32 loses every stored person,
	 * event and chat row just as going from 1 to 32 would.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion,
			int newVersion) {
		try {
			// Drops ignore errors, so a table that the older schema never had is skipped instead
			// of aborting the upgrade.
			TableUtils.dropTable(cs, Person.class, true);
			TableUtils.dropTable(cs, Event.class, true);
			TableUtils.dropTable(cs, PersonEvent.class, true);
			TableUtils.dropTable(cs, Lecture.class, true);
			TableUtils.dropTable(cs, Speaker.class, true);
			TableUtils.dropTable(cs, SpeakerEvent.class, true);
			TableUtils.dropTable(cs, SpeakerLecture.class, true);
			TableUtils.dropTable(cs, Tag.class, true);
			TableUtils.dropTable(cs, PersonTag.class, true);
			TableUtils.dropTable(cs, LectureTag.class, true);
			TableUtils.dropTable(cs, Chat.class, true);
			TableUtils.dropTable(cs, PersonChat.class, true);
			TableUtils.dropTable(cs, CompanyTool.class, true);
			TableUtils.dropTable(cs, Badge.class, true);
			TableUtils.dropTable(cs, Material.class, true);
			TableUtils.dropTable(cs, Meeting.class, true);
			TableUtils.dropTable(cs, PersonMeeting.class, true);
			TableUtils.dropTable(cs, Photo.class, true);
			TableUtils.dropTable(cs, UpdateManager.class, true);
			
			
			
			// onCreate catches its own SQLException, so a failure during the rebuild is printed
			// there and never reaches the catch below; that catch handles only errors from the
			// drops, and in that case onCreate is skipped.
			onCreate(db, cs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first call asks ORMLite's getDao for the Person DAO and stores it, and later calls
	 * return that same instance; the getters below follow this pattern for their own entity and
	 * field.
	 */
	public Dao<Person, Integer> getPersonDao() throws SQLException{
		if(personDao == null){
			personDao = getDao(Person.class);
		}
		return personDao;
	}
	
	public Dao<Event, Integer> getEventDao() throws SQLException{
		if(eventDao == null){
			eventDao = getDao(Event.class);
		}
		return eventDao;
	}
	
	public Dao<PersonEvent, Integer> getPersonEventDao() throws SQLException{
		if(personEventDao == null){
			personEventDao = getDao(PersonEvent.class);
		}
		return personEventDao;
	}
	
	public Dao<Lecture, Integer> getLectureDao() throws SQLException{
		if(lectureDao == null){
			lectureDao = getDao(Lecture.class);
		}
		return lectureDao;
	}
	
	public Dao<Speaker, Integer> getSpeakerDao() throws SQLException{
		if(speakerDao == null){
			speakerDao = getDao(Speaker.class);
		}
		return speakerDao;
	}
	
	public Dao<SpeakerEvent, Integer> getSpeakerEventDao() throws SQLException{
		if(speakerEventDao == null){
			speakerEventDao = getDao(SpeakerEvent.class);
		}
		return speakerEventDao;
	}
	
	public Dao<SpeakerLecture, Integer> getSpeakerLectureDao() throws SQLException{
		if(speakerLectureDao == null){
			speakerLectureDao = getDao(SpeakerLecture.class);
		}
		return speakerLectureDao;
	}
	
	public Dao<Tag, Integer> getTagDao() throws SQLException{
		if(tagDao == null){
			tagDao = getDao(Tag.class);
		}
		return tagDao;
	}
	
	public Dao<PersonTag, Integer> getPersonTagDao() throws SQLException{
		if(personTagDao == null){
			personTagDao = getDao(PersonTag.class);
		}
		return personTagDao;
	}
	
	public Dao<LectureTag, Integer> getLectureTagDao() throws SQLException{
		if(lectureTagDao == null){
			lectureTagDao = getDao(LectureTag.class);
		}
		return lectureTagDao;
	}
	
	public Dao<Chat, Integer> getChatDao() throws SQLException{
		if(chatDao == null){
			chatDao = getDao(Chat.class);
		}
		return chatDao;
	}
	
	public Dao<PersonChat, Integer> getPersonChatDao() throws SQLException{
		if(personChatDao == null){
			personChatDao = getDao(PersonChat.class);
		}
		return personChatDao;
	}
	
	/**
	 * Used by CompanyTool.saveToBD; the DAO is keyed by Integer because CompanyTool's id column is
	 * the int companyID.
	 */
	public Dao<CompanyTool, Integer> getCompanyToolDao() throws SQLException{
		if(companyToolDao == null){
			companyToolDao = getDao(CompanyTool.class);
		}
		return companyToolDao;
	}
	
	public Dao<Badge, Integer> getBadgeDao() throws SQLException{
		if(badgeDao == null){
			badgeDao = getDao(Badge.class);
		}
		return badgeDao;
	}
	
	public Dao<Material, Integer> getMaterialDao() throws SQLException{
		if(materialDao == null){
			materialDao = getDao(Material.class);
		}
		return materialDao;
	}
	
	public Dao<Meeting, Integer> getMeetingDao() throws SQLException{
		if(meetingDao == null){
			meetingDao = getDao(Meeting.class);
		}
		return meetingDao;
	}
	
	public Dao<PersonMeeting, Integer> getPersonMeetingDao() throws SQLException{
		if(personMeetingDao == null){
			personMeetingDao = getDao(PersonMeeting.class);
		}
		return personMeetingDao;
	}
	
	public Dao<Photo, Integer> getPhotoDao() throws SQLException{
		if(photoDao == null){
			photoDao = getDao(Photo.class);
		}
		return photoDao;
	}
	
	/**
	 * Like every getter here, this lets an SQLException from getDao propagate to the caller
	 * instead of catching it.
	 */
	public Dao<UpdateManager, Integer> getUpdateManagerDao() throws SQLException{
		if(updateManagerDao == null){
			updateManagerDao = getDao(UpdateManager.class);
		}
		return updateManagerDao;
	}
}
