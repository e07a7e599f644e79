/*
 * Covers the app's first screens: the tutorial on first run, ProfileEventActivity's events list
 * with paging and search, the profile screen, sign-out, and a deep link that signs in and opens an
 * event. Each test starts activities through AppTestCase, then reads the next started intent, the
 * local database through ContentHelper's DAOs, GlobalContents, or the fake server. The server is
 * stopped in one test to reach the fallback path. Another edits the server's tables before an
 * activity starts, to shape what that activity loads.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs A1-A4 and A13-A15: launch, the events list, profile, sign-out, deep link. */
public class LaunchJobsTest extends AppTestCase {

    /**
     * Looks the list up on each call, so the conditions passed to await read the current list.
     */
    private ListView eventsList(ProfileEventActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    @Test
    public void a1_firstRunShowsTheTutorialOnce() {
        // Clearing the shared preferences named after TutorialActivity's package makes the next
        // start count as a first run. The launcher is then expected to start TutorialActivity.
        app.getSharedPreferences(TutorialActivity.class.getPackage().getName(), 0).edit().clear().commit();
        ProfileEventActivity launcher = start(ProfileEventActivity.class);
        assertEquals(TutorialActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        TutorialActivity tutorial = start(TutorialActivity.class);
        // Starting the tutorial alone turns isFirstTime false, which is what keeps it to one
        // showing.
        assertFalse(TutorialActivity.isFirstTime(app));
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) tutorial.findViewById(R.id.pager);
        // Jumps to the last page without animation. settle lets the pager lay out its pages before
        // they are searched.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        settle();
        android.view.View ready = null;
        // The pager keeps more than one page as a child view, so the loop picks whichever child
        // has a shown buttonReady. Tapping it is expected to start ProfileEventActivity.
        for (int i = 0; i < pages.getChildCount(); i++)
            if (shown(pages.getChildAt(i).findViewById(R.id.buttonReady)))
                ready = pages.getChildAt(i).findViewById(R.id.buttonReady);
        tapOnScreen(ready);
        assertEquals(ProfileEventActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a2_startStoresTheSwitchesAndResumesTheStoredEvent() throws Exception {
        start(ProfileEventActivity.class);
        // Reads the CompanyTool with ID 15 back from the local database. With the server up its
        // meeting flag is true; in the next test, with no server, a fallback row is still stored
        // with the flag false.
        CompanyTool stored = ContentHelper.getDbHelper(app).getCompanyToolDao().queryForId(15);
        assertTrue(stored.isMeeting());

        // Once an event is chosen, a later start of ProfileEventActivity is expected to go
        // straight on to EventActivity.
        chooseEvent(SUMMIT);
        ProfileEventActivity again = start(ProfileEventActivity.class);
        assertEquals(EventActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a2_withoutTheServerTheFallbackSwitchesAreStored() throws Exception {
        server.stop();
        start(ProfileEventActivity.class);
        CompanyTool stored = ContentHelper.getDbHelper(app).getCompanyToolDao().queryForId(15);
        assertNotNull(stored);
        assertFalse(stored.isMeeting());
    }

    @Test
    public void a3_eventsListComesFromTheServerAndIsStored() throws Exception {
        ProfileEventActivity activity = start(ProfileEventActivity.class);
        // The server's two events appear in the list and are also stored in the local event table.
        await(() -> eventsList(activity).getCount() == 2);
        assertEquals(2, ContentHelper.getDbHelper(app).getEventDao().countOf());
        assertEquals("Tech Summit", ((Event) eventsList(activity).getItemAtPosition(0)).getName());
    }

    @Test
    public void a3_scrollingToTheEndOfTheListLoadsTheNextPage() throws Exception {
        // Adds 28 copies of the first event with IDs 3 to 30, making 30 in all. The first load
        // shows 25. Selecting position 24, the last row, brings in the remaining 5.
        for (int eventID = 3; eventID <= 30; eventID++) {
            com.google.gson.JsonObject copy = server.table("events").get(0).deepCopy();
            copy.addProperty("eventID", eventID);
            server.table("events").add(copy);
        }
        ProfileEventActivity activity = start(ProfileEventActivity.class);
        await(() -> eventsList(activity).getCount() == 25);
        eventsList(activity).setSelection(24);
        await(() -> eventsList(activity).getCount() == 30);
    }

    @Test
    public void a4_searchShowsTheMatchingEvents() {
        ProfileEventActivity activity = start(ProfileEventActivity.class);
        await(() -> eventsList(activity).getCount() == 2);
        SearchView search = (SearchView) activity.findViewById(R.id.editSearch);
        // "porto" matches one event. "nowhere" matches none, which shows layoutEmpty with an empty
        // list.
        search.setQuery("porto", true);
        await(() -> eventsList(activity).getCount() == 1);
        assertEquals("Security Day", ((Event) eventsList(activity).getItemAtPosition(0)).getName());
        search.setQuery("nowhere", true);
        await(() -> shown(activity.findViewById(R.id.layoutEmpty)));
        assertEquals(0, eventsList(activity).getCount());
    }

    @Test
    public void a13_profileFromTheEventsListAndItsSignOut() throws Exception {
        signIn(ANA);
        ProfileEventActivity activity = start(ProfileEventActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());

        ProfileActivity screen = start(ProfileActivity.class, profile);
        assertEquals("Ana Souza", text(screen, R.id.textName));
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        // Sign-out on the profile screen only sets result code 100. Feeding that result back to
        // the events list through receiveResult is what clears the authenticated user.
        assertEquals(100, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(profile, 100, null);
        settle();
        assertNull(GlobalContents.getGlobalContents(app).getAuthenticatedUser());
    }

    @Test
    public void a14_signOutClearsTheSessionAndDismissesTheDevice() throws Exception {
        signIn(ANA);
        ProfileEventActivity activity = start(ProfileEventActivity.class);
        get("/api/?action=person.device.bind&tokenID=" + GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTokenID() + "&deviceID=d1");
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertEquals("Sign out of " + activity.getString(R.string.app_name) + "?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(GlobalContents.getGlobalContents(app).getAuthenticatedUser());
        // After sign-out, no stored event is left with approved "1".
        assertEquals(0, ContentHelper.getDbHelper(app).getEventDao().queryForAll().stream().filter(e -> e.getApproved().equals("1")).count());
        assertNull(server.deviceOf(ANA));
    }

    @Test
    public void a14_signOutInsideAnEventEndsOnTheEventsList() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        EventActivity event = start(EventActivity.class);
        shadowOf(event).clickMenuItem(R.id.action_logout);
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Signing out inside an event finishes EventActivity. A new start then stays on the list
        // with layoutSignIn shown, instead of moving on to the event as in a2.
        assertTrue(event.isFinishing());
        assertNull(GlobalContents.getGlobalContents(app).getAuthenticatedUser());
        // A new start of the app stays on the events list.
        ProfileEventActivity list = start(ProfileEventActivity.class);
        assertFalse(list.isFinishing());
        assertTrue(shown(list.findViewById(R.id.layoutSignIn)));
    }

    @Test
    public void a15_deepLinkSignsInAndOpensTheEvent() {
        String token = server.tokenFor(CARLA);
        // The path carries CARLA's token and the SUMMIT event ID. The activity is expected to sign
        // in with that token and start EventActivity for that event.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://events.example/e/open/" + token + "/" + SUMMIT));
        DeepLinkingActivity activity = start(DeepLinkingActivity.class, link);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // read it below.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(EventActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        assertEquals(CARLA, globalContents.getAuthenticatedUser().getMemberID());
        assertEquals(token, globalContents.getAuthenticatedUser().getTokenID());
        assertEquals(SUMMIT, globalContents.getCurrentEvent().getEventID());
    }
}
