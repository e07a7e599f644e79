/*
 * Tests the speaker list and profile, the networking page (people, conversations, search and
 * favorites) and chat. openPage signs in, selects SUMMIT and loads a page of EventActivity: index
 * 4 holds the speakers and index 3 the networking lists. Lists are located by their adapter class
 * through listOf, and taps go through performItemClick with a row view built from the adapter.
 * Results are checked on the server's people, meetings and chats tables and on the local DAOs.
 * Chat is run through ActivityController so the test can recreate, pause and stop it.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.NetworkingChatAdapter;
import com.dalmeria.inevent.adapter.NetworkingFavoriteAdapter;
import com.dalmeria.inevent.adapter.NetworkingPeopleAdapter;
import com.dalmeria.inevent.adapter.NetworkingSearchAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs I1-I2, J1-J5 and K1-K3: speakers, networking and chat. */
public class PeopleJobsTest extends AppTestCase {

    /**
     * settle() runs after loadFragment so the fragment's views exist before the caller queries
     * them.
     */
    private EventActivity openPage(int memberID, int page) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        EventActivity activity = start(EventActivity.class);
        activity.loadFragment(page, false);
        settle();
        return activity;
    }

    /**
     * Returns -1 when no list using that adapter class is found, so a wait for a positive count
     * keeps polling instead of throwing while the list is not yet built.
     */
    private static int count(android.app.Activity activity, Class<?> adapter) {
        ListView list = listOf(activity.getWindow().getDecorView(), adapter);
        return list == null ? -1 : list.getCount();
    }

    private static void tap(ListView list, int position) {
        // Passes the real item ID for the position, so click handlers that read the ID receive the
        // same value a user's tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private void storePerson(int memberID) throws Exception {
        // Fetches the person for event 1 with ANA's token and saves the first entry of data
        // locally, for screens that read that person from the local store.
        JSONObject json = new JSONObject(get("/api/?action=person.get&eventID=1&personID=" + memberID + "&tokenID=" + server.tokenFor(ANA))).getJSONArray("data").getJSONObject(0);
        new Person(json).saveToBD(app);
    }

    @Test
    public void i1_browseAndSearchSpeakers() throws Exception {
        // The speakers page starts with two entries. Setting the query without submitting must
        // narrow the list to the one matching "rui".
        EventActivity activity = openPage(ANA, 4);
        ListView list = (ListView) activity.currentFragment.getView().findViewById(R.id.listView);
        await(() -> list.getCount() == 2);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.item_search).getActionView();
        search.setQuery("rui", false);
        await(() -> list.getCount() == 1);
        assertEquals("Rui Pereira", ((Speaker) list.getItemAtPosition(0)).getName());
        tap(list, 0);
        assertEquals(SpeakerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void i2_aSpeakersProfileAndActivities() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        // The first server speaker is saved straight into the local DAO by round-tripping its JSON
        // text, since SpeakerActivity loads speakerID 1 from local storage.
        ContentHelper.getDbHelper(app).getSpeakerDao().create(new Speaker(new JSONObject(server.table("speakers").get(0).toString())));
        SpeakerActivity activity = start(SpeakerActivity.class, new Intent(app, SpeakerActivity.class).putExtra("speakerID", 1));
        assertEquals("Helena Costa", text(activity, R.id.textSpeakerName));
        assertEquals("helenac", text(activity, R.id.twitterID));
        ListView lectures = (ListView) activity.findViewById(R.id.lecturesListView);
        await(() -> lectures.getCount() == 2);
        // Tapping the second lecture must set it as the current lecture in GlobalContents before
        // LectureActivity is started.
        tap(lectures, 1);
        assertEquals("Designing for people", GlobalContents.getGlobalContents(app).getCurrentLecture().getName());
        assertEquals(LectureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j1_browseTheAttendeesAndOpenOne() throws Exception {
        EventActivity activity = openPage(ANA, 3);
        await(() -> count(activity, NetworkingPeopleAdapter.class) == 3);
        ListView people = listOf(activity.getWindow().getDecorView(), NetworkingPeopleAdapter.class);
        // Each person's first tag chip keeps its own colour: Ana's Design, Bruno's Business.
        View[] rows = new View[5];
        // The array is indexed by item ID, so this only works while every listed person's ID is
        // below 5.
        for (int i = 0; i < people.getCount(); i++)
            rows[(int) people.getItemIdAtPosition(i)] = people.getAdapter().getView(i, null, people);
        assertEquals(0xFFE91E63, chipColor(rows[ANA]));
        assertEquals(0xFF3F51B5, chipColor(rows[BRUNO_STAFF]));
        // Taps CARLA's row wherever it sits in the list, since the order of people is not fixed by
        // the test.
        for (int i = 0; i < people.getCount(); i++)
            if (people.getItemIdAtPosition(i) == CARLA)
                tap(people, i);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(CARLA, open.getIntExtra("personID", -1));
    }

    private static int chipColor(View row) {
        // Reads the default colour of the GradientDrawable behind the row's first tag view.
        return ((android.graphics.drawable.GradientDrawable) row.findViewById(R.id.personTag1).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void j2_searchPeopleAndConversations() throws Exception {
        EventActivity activity = openPage(ANA, 3);
        // Waits for both the people list and the conversation list, so the search starts after
        // both have data.
        await(() -> count(activity, NetworkingPeopleAdapter.class) == 3 && count(activity, NetworkingChatAdapter.class) == 1);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.item_search).getActionView();
        // The search view is expanded before the query is set.
        search.setIconified(false);
        search.setQuery("carla", false);
        settle();
        ListView results = listOf(activity.getWindow().getDecorView(), NetworkingSearchAdapter.class);
        // A conversation section and a people section, each with its header.
        assertEquals(4, results.getCount());
    }

    @Test
    public void j3_aPersonsProfile_favoriteMessageScheduleAndBookingAMeeting() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        storePerson(CARLA);
        PersonActivity person = start(PersonActivity.class, new Intent(app, PersonActivity.class).putExtra("personID", CARLA));
        assertEquals("Carla Dias", text(person, R.id.personName));

        person.findViewById(R.id.favoriteAction).performClick();
        await(() -> server.table("people").get(0).has("favorites"));
        // The favorite must be saved both on the server, as the JSON text [3] in people row 0, and
        // on CARLA's local record.
        assertEquals("[3]", server.table("people").get(0).get("favorites").toString());
        assertTrue(ContentHelper.getDbHelper(app).getPersonDao().queryForId(CARLA).isFavorite());

        person.findViewById(R.id.actionSendMessage).performClick();
        assertEquals(CARLA, shadowOf(person).getNextStartedActivity().getIntExtra("personID", -1));
        person.findViewById(R.id.actionSeeSchedule).performClick();
        assertEquals(PersonScheduleActivity.class.getName(), shadowOf(person).getNextStartedActivity().getComponent().getClassName());

        // CARLA's profile lists one meeting slot, and tapping it must add one guest to the
        // server's first meeting.
        ListView slots = (ListView) person.findViewById(R.id.listMeetings);
        await(() -> slots.getCount() == 1);
        tap(slots, 0);
        await(() -> server.table("meetings").get(0).getAsJsonArray("guests").size() == 1);
    }

    @Test
    public void j4_seeAndRemoveFavorites() throws Exception {
        EventActivity activity = openPage(ANA, 3);
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        com.dalmeria.inevent.fragment.NetworkingFragment.FavoriteListFragment page = null;
        for (android.support.v4.app.Fragment child : activity.currentFragment.getChildFragmentManager().getFragments())
            if (child instanceof com.dalmeria.inevent.fragment.NetworkingFragment.FavoriteListFragment)
                page = (com.dalmeria.inevent.fragment.NetworkingFragment.FavoriteListFragment) child;
        android.view.View noFavorite = page.getView().findViewById(R.id.layoutNoFavorite);
        assertTrue(shown(noFavorite));

        // Carla made a favorite from her profile (J3), then the page is back in view.
        storePerson(CARLA);
        PersonActivity person = start(PersonActivity.class, new Intent(app, PersonActivity.class).putExtra("personID", CARLA));
        person.findViewById(R.id.favoriteAction).performClick();
        await(() -> server.table("people").get(0).has("favorites"));
        // onResume is called by hand so the favorites reload, as they would when the page came
        // back into view.
        page.onResume();
        ListView favorites = listOf(page.getView(), NetworkingFavoriteAdapter.class);
        await(() -> favorites.getCount() == 1);
        assertFalse(shown(noFavorite));

        // The favorite button in the row must clear the server's favorites to [] and empty the
        // list, which brings back the no-favorite layout.
        favorites.getAdapter().getView(0, null, favorites).findViewById(R.id.favoriteAction).performClick();
        await(() -> server.table("people").get(0).get("favorites").toString().equals("[]"));
        assertEquals(0, favorites.getCount());
        assertTrue(shown(noFavorite));
    }

    @Test
    public void j5_k1_myConversationsAndReadingOne() throws Exception {
        EventActivity activity = openPage(ANA, 3);
        await(() -> count(activity, NetworkingChatAdapter.class) == 1);
        ListView chats = listOf(activity.getWindow().getDecorView(), NetworkingChatAdapter.class);
        tap(chats, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CARLA, open.getIntExtra("personID", -1));
        // Built with a controller and made visible so that the activity can later be recreated
        // like a real rotation.
        org.robolectric.android.controller.ActivityController<ChatActivity> controller = org.robolectric.Robolectric.buildActivity(ChatActivity.class, open).setup().visible();
        settle();
        ListView messages = (ListView) controller.get().findViewById(R.id.listView);
        await(() -> messages.getCount() == 1);
        // Opening the conversation must mark the server's chat row as viewed, with the string "1".
        await(() -> server.table("chats").get(0).get("viewed").getAsString().equals("1"));
        // Turning the phone keeps the conversation open.
        controller.recreate();
        settle();
        assertFalse(controller.get().isFinishing());
        // After recreation, the action bar title must still be CARLA's name, which shows the
        // person was restored.
        assertEquals("Carla Dias", String.valueOf(controller.get().getSupportActionBar().getTitle()));
    }

    @Test
    public void k2_k3_sendAMessageAndGetNewOnesLive() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        storePerson(CARLA);
        // The chat starts with the one fixture message already on the server.
        org.robolectric.android.controller.ActivityController<ChatActivity> controller =
                org.robolectric.Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("personID", CARLA)).setup().visible();
        settle();
        ChatActivity chat = controller.get();
        ListView messages = (ListView) chat.findViewById(R.id.listView);
        await(() -> messages.getCount() == 1);
        ((android.widget.EditText) chat.findViewById(R.id.messageText)).setText("Sure, at the lounge");
        // Sending must add a second row on the server and a second row to the open list.
        chat.findViewById(R.id.sendMessage).performClick();
        await(() -> server.table("chats").size() == 2);
        await(() -> messages.getCount() == 2);

        // Carla answers from her device; the push reaches the open chat.
        get("/api/?action=chat.create&eventID=1&personID=1&message=See+you&tokenID=" + server.tokenFor(CARLA));
        // This push has no package or category and is handed straight to GcmIntentService,
        // bypassing the receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("companyID", "15").putExtra("uri", "chat/send")
                .putExtra("eventID", "1").putExtra("value", "3").putExtra("message", "See you");
        org.robolectric.Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        await(() -> messages.getCount() == 3);
        // What the screen shows: the list laid out again with the new row.
        await(() -> messages.getChildCount() == 3);
        // The third laid-out row must show the pushed text in its friendText view.
        assertEquals("See you", ((android.widget.TextView) messages.getChildAt(2).findViewById(R.id.friendText)).getText().toString());

        // With the chat left for the home screen, a new message is a notification.
        controller.pause().stop();
        get("/api/?action=chat.create&eventID=1&personID=1&message=Still+there%3F&tokenID=" + server.tokenFor(CARLA));
        // putExtra changes and returns the same Intent, so the earlier push is reused with only
        // its message replaced.
        org.robolectric.Robolectric.buildService(GcmIntentService.class, push.putExtra("message", "Still there?")).create().startCommand(0, 1);
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
    }
}
