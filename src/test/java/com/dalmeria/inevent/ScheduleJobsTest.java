package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.ScheduleFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs D1-D6: the schedule by day, its search, adding to it, new activities and meeting slots. */
public class ScheduleJobsTest extends AppTestCase {

    /** The event's activities, as opening the event stores them (job A10). */
    private void storeActivities(int memberID) throws Exception {
        org.json.JSONArray activities = new JSONObject(get("/api/?action=event.activity.find&eventID=1&tokenID=" + server.tokenFor(memberID))).getJSONArray("data");
        for (int i = 0; i < activities.length(); i++)
            new Lecture(activities.getJSONObject(i)).saveToBD(null);
    }

    private EventActivity openSchedule(int memberID) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        storeActivities(memberID);
        EventActivity activity = start(EventActivity.class);
        activity.loadFragment(2, false);
        settle();
        return activity;
    }

    /** The names on the day page shown. */
    private static List<String> shownDay(android.app.Activity activity) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            names.add(row instanceof Lecture ? ((Lecture) row).getName() : "meeting");
        }
        return names;
    }

    @Test
    public void d1_myScheduleShowsTheActivitiesIAttend() throws Exception {
        EventActivity activity = openSchedule(ANA);
        assertTrue(activity.currentFragment instanceof ScheduleFragment);
        await(() -> shownDay(activity).equals(List.of("Opening keynote", "Designing for people")));
    }

    @Test
    public void d2_searchFiltersMySchedule() throws Exception {
        EventActivity activity = openSchedule(ANA);
        await(() -> shownDay(activity).size() == 2);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.item_search).getActionView();
        search.setQuery("design", true);
        await(() -> shownDay(activity).equals(List.of("Designing for people")));
        search.setQuery("", false);
        await(() -> shownDay(activity).size() == 2);
    }

    @Test
    public void d3_addAnActivityFromTheSelector() throws Exception {
        EventActivity activity = openSchedule(ANA);
        await(() -> shownDay(activity).size() == 2);
        activity.findViewById(R.id.fab).performClick();
        bottomSheet(R.id.item_add_lecture);
        ShadowActivity.IntentForResult selector = shadowOf(activity).getNextStartedActivityForResult();
        LectureSelectorActivity picker = start(LectureSelectorActivity.class, selector.intent);
        ListView choices = (ListView) picker.findViewById(R.id.listView);
        assertEquals(1, choices.getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        int chosen = shadowOf(picker).getResultCode();
        assertEquals(3, chosen);
        shadowOf(activity).receiveResult(selector.intent, chosen, null);
        await(() -> server.table("activities").get(2).getAsJsonArray("enrolled").size() == 1);
    }

    @Test
    public void d4_staffCreateAnActivity() throws Exception {
        EventActivity activity = openSchedule(BRUNO_STAFF);
        activity.findViewById(R.id.fab).performClick();
        bottomSheet(R.id.item_new_lecture);
        LectureNewActivity create = start(LectureNewActivity.class, shadowOf(activity).getNextStartedActivity());
        ((android.widget.EditText) create.findViewById(R.id.editName)).setText("Closing panel");
        create.findViewById(R.id.buttonCreate).performClick();
        await(create::isFinishing);
        assertEquals(100, shadowOf(create).getResultCode());
        assertEquals("Closing panel", server.table("activities").get(4).get("name").getAsString());
        Intent edit = shadowOf(create).getNextStartedActivity();
        assertTrue(edit.hasExtra("forEdit"));
    }

    @Test
    public void d5_offerAMeetingSlot() throws Exception {
        EventActivity activity = openSchedule(ANA);
        activity.findViewById(R.id.fab).performClick();
        bottomSheet(R.id.item_add_slot);
        AlertDialog place = dialog();
        ((android.widget.EditText) place.findViewById(R.id.spot)).setText("Cafe");
        place.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the first day of the event
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the time
        AlertDialog duration = dialog();
        ((android.widget.NumberPicker) duration.findViewById(R.id.minutes)).setValue(30);
        duration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.table("meetings").size() == 2);
        assertEquals("Cafe", server.table("meetings").get(1).get("spot").getAsString());
        assertEquals(ANA, server.table("meetings").get(1).get("personID").getAsInt());
        await(() -> shownDay(activity).contains("meeting"));
    }

    @Test
    public void d6_anotherPersonsScheduleAndAddingToItForThem() throws Exception {
        signIn(BRUNO_STAFF);
        chooseEvent(SUMMIT);
        JSONObject carla = new JSONObject(get("/api/?action=person.get&personID=3&tokenID=" + server.tokenFor(BRUNO_STAFF))).getJSONArray("data").getJSONObject(0);
        new Person(carla).saveToBD(app);
        storeActivities(BRUNO_STAFF);
        PersonScheduleActivity schedule = start(PersonScheduleActivity.class, new Intent(app, PersonScheduleActivity.class).putExtra("personID", CARLA));
        // Her activity and the meeting slot she hosts.
        await(() -> shownDay(schedule).equals(List.of("Opening keynote", "meeting")));

        android.support.v4.app.Fragment fragment = schedule.getSupportFragmentManager().findFragmentById(R.id.container);
        schedule.findViewById(R.id.fab).performClick();
        bottomSheet(R.id.item_add_lecture);
        ShadowActivity.IntentForResult selector = shadowOf(schedule).getNextStartedActivityForResult();
        LectureSelectorActivity picker = start(LectureSelectorActivity.class, selector.intent);
        ListView choices = (ListView) picker.findViewById(R.id.listView);
        assertEquals(2, choices.getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        shadowOf(schedule).receiveResult(selector.intent, shadowOf(picker).getResultCode(), null);
        await(() -> server.table("activities").get(1).getAsJsonArray("enrolled").toString().equals("[1,3]"));
        assertTrue(fragment instanceof ScheduleFragment);
    }
}
