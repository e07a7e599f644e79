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

    private ListView eventsList(ProfileEventActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    @Test
    public void a1_firstRunShowsTheTutorialOnce() {
        app.getSharedPreferences(TutorialActivity.class.getPackage().getName(), 0).edit().clear().commit();
        ProfileEventActivity launcher = start(ProfileEventActivity.class);
        assertEquals(TutorialActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        start(TutorialActivity.class);
        assertFalse(TutorialActivity.isFirstTime(app));
    }

    @Test
    public void a2_startStoresTheSwitchesAndResumesTheStoredEvent() throws Exception {
        start(ProfileEventActivity.class);
        CompanyTool stored = ContentHelper.getDbHelper(app).getCompanyToolDao().queryForId(15);
        assertTrue(stored.isMeeting());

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
        await(() -> eventsList(activity).getCount() == 2);
        assertEquals(2, ContentHelper.getDbHelper(app).getEventDao().countOf());
        assertEquals("Tech Summit", ((Event) eventsList(activity).getItemAtPosition(0)).getName());
    }

    @Test
    public void a4_searchShowsTheMatchingEvents() {
        ProfileEventActivity activity = start(ProfileEventActivity.class);
        await(() -> eventsList(activity).getCount() == 2);
        SearchView search = (SearchView) activity.findViewById(R.id.editSearch);
        search.setQuery("porto", true);
        await(() -> eventsList(activity).getCount() == 1);
        assertEquals("Security Day", ((Event) eventsList(activity).getItemAtPosition(0)).getName());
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
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(GlobalContents.getGlobalContents(app).getAuthenticatedUser());
        assertEquals(0, ContentHelper.getDbHelper(app).getEventDao().queryForAll().stream().filter(e -> e.getApproved().equals("1")).count());
        assertNull(server.deviceOf(ANA));
    }

    @Test
    public void a15_deepLinkSignsInAndOpensTheEvent() {
        String token = server.tokenFor(CARLA);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://events.example/e/open/" + token + "/" + SUMMIT));
        DeepLinkingActivity activity = start(DeepLinkingActivity.class, link);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(EventActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        assertEquals(CARLA, globalContents.getAuthenticatedUser().getMemberID());
        assertEquals(token, globalContents.getAuthenticatedUser().getTokenID());
        assertEquals(SUMMIT, globalContents.getCurrentEvent().getEventID());
    }
}
