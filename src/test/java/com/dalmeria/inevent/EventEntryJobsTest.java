/*
 * Drives ProfileEventActivity's event list to check what tapping an event does. An event the
 * member is enrolled in opens EventActivity and fills the local database and alarms. A private
 * event asks for an access code first, and an event not yet joined runs the enrolment dialogs.
 * Helpers tap a row by event ID, answer whichever AlertDialog is showing and peek at the next
 * started activity, so each test answers the dialogs in the order the screen opens them.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;

import org.junit.Test;

/** Jobs A10-A12: opening an event from the list, its access code, and enrolling. */
public class EventEntryJobsTest extends AppTestCase {

    /**
     * Waits until both events are listed before tapping. The row is found by event ID rather than
     * position, and if no row matches, nothing is tapped.
     */
    private ProfileEventActivity tapEvent(int eventID) {
        ProfileEventActivity activity = start(ProfileEventActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        await(() -> list.getCount() == 2);
        for (int i = 0; i < list.getCount(); i++)
            if (((Event) list.getItemAtPosition(i)).getEventID() == eventID)
                list.performItemClick(null, i, i);
        settle();
        return activity;
    }

    /**
     * Peeks instead of popping, so await can ask repeatedly and the intent stays recorded.
     */
    private boolean opened(ProfileEventActivity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(EventActivity.class.getName());
    }

    /**
     * A field of 0 means a dialog with nothing to type into, such as the privacy choice, where
     * only the positive button is pressed.
     */
    private void answer(String text, int field) {
        AlertDialog dialog = dialog();
        if (field != 0)
            type(dialog, field, text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Opening an enrolled event makes it current and stores its three lectures, two speakers and
     * three attendees locally.
     */
    @Test
    public void a10_openingAnEnrolledEventPreloadsItsContent() throws Exception {
        signIn(ANA);
        ProfileEventActivity activity = tapEvent(SUMMIT);
        await(() -> opened(activity));
        assertEquals(SUMMIT, GlobalContents.getGlobalContents(app).getCurrentEvent().getEventID());
        DatabaseHelper db = ContentHelper.getDbHelper(app);
        await(() -> count(() -> db.getLectureDao().countOf()) == 3 && count(() -> db.getSpeakerDao().countOf()) == 2
                && count(() -> db.getPersonEventDao().countOf()) == 3);
        // Each of the event's three coming activities gets an alarm at its end.
        await(() -> alarmsWith("activityID") == 3);
    }

    interface Count { long get() throws Exception; }

    /**
     * A query that throws counts as -1, so an await condition keeps waiting instead of failing
     * while the tables are not yet ready.
     */
    private static long count(Count count) {
        try {
            return count.get();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A wrong code keeps the prompt open with an error and shows the button for requesting the
     * code. The right code closes the prompt and is remembered for that event.
     */
    @Test
    public void a11_theAccessCodeUnlocksAPrivateEvent() throws Exception {
        signIn(ANA);
        ProfileEventActivity activity = tapEvent(SECURITY_DAY);
        AlertDialog prompt = dialog();
        answer("WRONG", R.id.editPassword);
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.passwordIncorrect), ((android.widget.EditText) prompt.findViewById(R.id.editPassword)).getError());
        assertTrue(shown(prompt.findViewById(R.id.buttonRequestPassword)));

        answer("SEC.2026", R.id.editPassword);
        assertFalse(prompt.isShowing());
        Event event = ContentHelper.getDbHelper(app).getEventDao().queryForId(SECURITY_DAY);
        assertTrue(ContentHelper.getContentHelper(app).hasGivenCorrectPassword(app, event));
        // Enrolling goes on with the headline question.
        assertEquals(activity.getString(R.string.headlineDialogTitle), shadowOf(dialog()).getTitle().toString());
    }

    /**
     * After five wrong answers, the dialog shown next is titled as blocked and five tries are
     * stored for the event.
     */
    @Test
    public void a11_fiveWrongCodesBlockThePrompt() throws Exception {
        signIn(ANA);
        ProfileEventActivity activity = tapEvent(SECURITY_DAY);
        for (int i = 0; i < 5; i++)
            answer("WRONG", R.id.editPassword);
        assertEquals(activity.getString(R.string.passwordBlocked), shadowOf(dialog()).getTitle().toString());
        Event event = ContentHelper.getDbHelper(app).getEventDao().queryForId(SECURITY_DAY);
        assertEquals(5, ContentHelper.getContentHelper(app).getTriesForPassword(app, event));
    }

    /**
     * Enrolment as a member not yet in the event. A seven-character headline is refused and a
     * twenty-character one accepted. With one tag checked an error shows, and with two the
     * enrolment finishes. The server then lists the headline and both tags, and the local event is
     * marked approved.
     */
    @Test
    public void a12_enrollingAsksHeadlinePrivacyAndTwoTags() throws Exception {
        signIn(DIEGO);
        ProfileEventActivity activity = tapEvent(SUMMIT);
        answer("Student", R.id.editHeadline);
        assertEquals(activity.getString(R.string.errTextTooShort8), ((android.widget.EditText) dialog().findViewById(R.id.editHeadline)).getError());
        answer("Student of computing", R.id.editHeadline);
        answer(null, 0); // privacy: public
        AlertDialog tags = dialog();
        ListView list = (ListView) tags.findViewById(R.id.list);
        list.setItemChecked(0, true);
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shown(tags.findViewById(R.id.error)));
        list.setItemChecked(2, true);
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        await(() -> opened(activity));
        String people = get("/api/?action=event.person.find&eventID=1&tokenID=" + server.tokenFor(ANA));
        assertTrue(people.contains("\"headline\":\"Student of computing\""));
        assertTrue(people.contains("\"name\":\"Design\"") && people.contains("\"name\":\"Data\""));
        assertEquals("1", ContentHelper.getDbHelper(app).getEventDao().queryForId(SUMMIT).getApproved());
    }
}
