package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;

import org.json.JSONObject;
import org.junit.Test;

/** The content core: server JSON to the database and back, and the session ContentHelper keeps. */
public class ContentCoreTest extends AppTestCase {

    private JSONObject first(String reply) throws Exception {
        return new JSONObject(reply).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void aPersonAndAnEventFromServerJsonAreSavedAndReadBack() throws Exception {
        String token = server.tokenFor(ANA);
        Event event = new Event(first(get("/api/?action=event.get&eventID=1&tokenID=" + token)));
        event.saveToBD(app);
        Person person = new Person(first(get("/api/?action=person.get&eventID=1&tokenID=" + token)));
        person.saveToBD(app);
        person.bindEvent(event, app);
        person.bindEvent(event, app);
        Tag tag = new Tag(1, 1, "Design", "#E91E63");
        tag.saveToBD(app);
        person.bindTag(tag, app);
        person.bindTag(tag, app);

        DatabaseHelper db = ContentHelper.getDbHelper(app);
        Event stored = db.getEventDao().queryForId(SUMMIT);
        assertEquals("Tech Summit", stored.getName());
        assertEquals("1", stored.getApproved());
        assertTrue(stored.isPublic());
        Person storedPerson = db.getPersonDao().queryForId(ANA);
        assertEquals("Product designer", storedPerson.getHeadline());
        assertEquals(1, storedPerson.getTags().size());
        stored.populatePeople(db);
        assertEquals(1, stored.getPeople().size());
        // The "null" helper is the one already made.
        assertEquals(db, ContentHelper.getDbHelper(null));
    }

    @Test
    public void contentHelperKeepsAndSignOutClearsTheUserAndTheEvent() throws Exception {
        Person user = signIn(ANA);
        chooseEvent(SUMMIT);
        ContentHelper helper = ContentHelper.getContentHelper(app);
        assertEquals(user.getTokenID(), helper.getAuthenticatedUser(app).getTokenID());
        assertEquals(SUMMIT, helper.getCurrentEvent(app).getEventID());
        assertTrue(user.isStaff(app) == false);

        GlobalContents.signOut(app);
        assertNull(helper.getAuthenticatedUser(app));
        assertNull(helper.getCurrentEvent(app));
        assertFalse(ContentHelper.getDbHelper(app).getEventDao().idExists(SUMMIT));
    }
}
