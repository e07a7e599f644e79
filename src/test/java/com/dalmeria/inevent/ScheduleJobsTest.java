/*
 * Tests the schedule page of EventActivity (page index 2, asserted to be ScheduleFragment) and the
 * schedule of another person. Activities are first stored locally from the server, as opening an
 * event would do. shownDay lists what the day page shows, with "meeting" standing for any row that
 * is not a Lecture. Further tests cover refreshing, searching, adding through
 * LectureSelectorActivity, staff creation, offering a meeting slot and recreating LectureActivity.
 * Results are checked on the server's activities and meetings tables and in the shown rows.
 */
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
        // Uses the given member's token and saves every returned activity through
        // Lecture.saveToBD(null); an empty data array stores nothing.
        org.json.JSONArray activities = new JSONObject(get("/api/?action=event.activity.find&eventID=1&tokenID=" + server.tokenFor(memberID))).getJSONArray("data");
        for (int i = 0; i < activities.length(); i++)
            new Lecture(activities.getJSONObject(i)).saveToBD(null);
    }

    private EventActivity openSchedule(int memberID) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        storeActivities(memberID);
        EventActivity activity = start(EventActivity.class);
        // settle() runs after loading so the caller's first checks see the fragment in place.
        activity.loadFragment(2, false);
        settle();
        return activity;
    }

    /** The names on the day page shown. */
    private static List<String> shownDay(android.app.Activity activity) {
        // Looks up R.id.list anywhere in the activity and returns an empty list if it is not
        // there. An empty result therefore cannot tell a missing list from an empty day.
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
        // Only the two activities ANA attends are shown.
        await(() -> shownDay(activity).equals(List.of("Opening keynote", "Designing for people")));
        // Each coming activity gets an alarm at its end.
        assertEquals(2, alarmsWith("activityID"));

        // Ana leaves both on another device: a refresh empties the schedule and says so.
        server.table("activities").get(0).add("enrolled", com.google.gson.JsonParser.parseString("[2,3]"));
        server.table("activities").get(1).add("enrolled", new com.google.gson.JsonArray());
        ((ScheduleFragment) activity.currentFragment).loadSchedule(true);
        await(() -> shownDay(activity).isEmpty() && shown(activity.findViewById(R.id.layoutNoLectures)));
    }

    @Test
    public void d1_aLoadEndingInTheBackgroundIsKept() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        storeActivities(ANA);
        // The activity is built through a controller so it can be paused, have its state saved and
        // be stopped while a reload is still running.
        org.robolectric.android.controller.ActivityController<EventActivity> controller = org.robolectric.Robolectric.buildActivity(EventActivity.class).setup().visible();
        settle();
        controller.get().loadFragment(2, false);
        await(() -> shownDay(controller.get()).size() == 2);
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        ((ScheduleFragment) controller.get().currentFragment).loadSchedule(true);
        settle();
        controller.start().resume();
        await(() -> shownDay(controller.get()).size() == 2);
    }

    @Test
    public void d1_anotherEventOfMineShowsItsOwnSchedule() throws Exception {
        EventActivity summit = openSchedule(BRUNO_STAFF);
        // BRUNO_STAFF attends only the keynote at SUMMIT. After SECURITY_DAY is chosen, a new
        // EventActivity must show only that event's activity.
        await(() -> shownDay(summit).equals(List.of("Opening keynote")));
        chooseEvent(SECURITY_DAY);
        EventActivity activity = start(EventActivity.class);
        activity.loadFragment(2, false);
        await(() -> shownDay(activity).equals(List.of("Threat models")));
    }

    @Test
    public void d2_searchFiltersMySchedule() throws Exception {
        EventActivity activity = openSchedule(ANA);
        await(() -> shownDay(activity).size() == 2);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.item_search).getActionView();
        // A submitted query must leave the one matching name, and clearing it must bring both rows
        // back.
        search.setQuery("design", true);
        await(() -> shownDay(activity).equals(List.of("Designing for people")));
        search.setQuery("", false);
        await(() -> shownDay(activity).size() == 2);
    }

    @Test
    public void d3_addAnActivityFromTheSelector() throws Exception {
        // Signed out, the button still opens its sheet.
        chooseEvent(SUMMIT);
        EventActivity signedOut = start(EventActivity.class);
        signedOut.loadFragment(2, false);
        settle();
        signedOut.findViewById(R.id.fab).performClick();
        // Signed out, the floating button must still open its sheet as a dialog.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        EventActivity activity = openSchedule(ANA);
        await(() -> shownDay(activity).size() == 2);
        activity.findViewById(R.id.fab).performClick();
        // The sheet's add item starts LectureSelectorActivity for result. With ANA signed in, it
        // must offer exactly one activity.
        bottomSheet(R.id.item_add_lecture);
        ShadowActivity.IntentForResult selector = shadowOf(activity).getNextStartedActivityForResult();
        LectureSelectorActivity picker = start(LectureSelectorActivity.class, selector.intent);
        ListView choices = (ListView) picker.findViewById(R.id.listView);
        assertEquals(1, choices.getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        // The picker reports the chosen activity through its result code, which must be 3. That
        // code is passed back as the result, and the server's third activity must then have one
        // enrolled person.
        int chosen = shadowOf(picker).getResultCode();
        assertEquals(3, chosen);
        shadowOf(activity).receiveResult(selector.intent, chosen, null);
        await(() -> server.table("activities").get(2).getAsJsonArray("enrolled").size() == 1);
    }

    @Test
    public void d4_staffCreateAnActivity() throws Exception {
        // BRUNO_STAFF is signed in, and the sheet's new-lecture item opens LectureNewActivity.
        EventActivity activity = openSchedule(BRUNO_STAFF);
        activity.findViewById(R.id.fab).performClick();
        bottomSheet(R.id.item_new_lecture);
        LectureNewActivity create = start(LectureNewActivity.class, shadowOf(activity).getNextStartedActivity());
        ((android.widget.EditText) create.findViewById(R.id.editName)).setText("Closing panel");
        create.findViewById(R.id.buttonCreate).performClick();
        await(create::isFinishing);
        // Creating the lecture must finish with result code 100 and add a fifth server row with
        // the given name. It must also start an edit screen whose intent has the forEdit extra.
        assertEquals(100, shadowOf(create).getResultCode());
        assertEquals("Closing panel", server.table("activities").get(4).get("name").getAsString());
        Intent edit = shadowOf(create).getNextStartedActivity();
        assertTrue(edit.hasExtra("forEdit"));
    }

    @Test
    public void d5_offerAMeetingSlot() throws Exception {
        EventActivity activity = openSchedule(ANA);
        // Offering a slot runs four dialogs in order: spot, date, time and duration. Accepting the
        // defaults keeps the event's first day and the time already shown.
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
        // The one fixture meeting plus the new slot makes two. The new slot must carry the spot
        // and ANA as host, and must appear on the day page as a meeting row.
        await(() -> server.table("meetings").size() == 2);
        assertEquals("Cafe", server.table("meetings").get(1).get("spot").getAsString());
        assertEquals(ANA, server.table("meetings").get(1).get("personID").getAsInt());
        await(() -> shownDay(activity).contains("meeting"));
    }

    @Test
    public void d6_anotherPersonsScheduleAndAddingToItForThem() throws Exception {
        signIn(BRUNO_STAFF);
        chooseEvent(SUMMIT);
        // BRUNO_STAFF opens CARLA's schedule, so CARLA's record and the activities are stored
        // locally first.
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
        // For CARLA, the selector must offer two activities. The first is chosen and its result
        // code is passed back to the schedule.
        assertEquals(2, choices.getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        shadowOf(schedule).receiveResult(selector.intent, shadowOf(picker).getResultCode(), null);
        // The server's second activity must then list the enrolled IDs as [1,3].
        await(() -> server.table("activities").get(1).getAsJsonArray("enrolled").toString().equals("[1,3]"));
        // The fragment captured before the add must still be a ScheduleFragment afterwards.
        assertTrue(fragment instanceof ScheduleFragment);

        // One of her activities, opened from her schedule, stays hers when the phone turns.
        chooseLecture(1);
        org.robolectric.android.controller.ActivityController<LectureActivity> lecture = org.robolectric.Robolectric.buildActivity(LectureActivity.class,
                new Intent(app, LectureActivity.class).putExtra("usersSchedule", true).putExtra("userFromScheduleId", CARLA)).setup();
        // The usersSchedule flag and the schedule's owner must survive recreation, with the
        // owner's member ID still CARLA.
        lecture.recreate();
        assertTrue(lecture.get().usersSchedule);
        assertEquals(CARLA, lecture.get().userFromSchedule.getMemberID());
    }
}
