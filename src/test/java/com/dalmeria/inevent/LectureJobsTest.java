/*
 * Exercises LectureActivity, the page of one activity, for attendees and staff, along with the
 * screens it opens: speakers, calendar, sharing, delay, delete, edit, message, attendance,
 * feedback and materials. openLecture signs in, chooses SUMMIT and an activity ID, then starts
 * LectureActivity. next takes the intent that activity started last, so a test can start the
 * target screen with it. In the server's activities table, activity ID n is looked up at index
 * n-1; e2, for example, opens ID 3 and checks get(2).
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureEditFragment;

import org.junit.Test;

/** Jobs E1-E12: one activity, what attendees and staff do with it. */
public class LectureJobsTest extends AppTestCase {

    /**
     * LectureActivity is started with no intent of its own, so the sign-in, event and lecture must
     * all be chosen first.
     */
    private LectureActivity openLecture(int memberID, int activityID) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        chooseLecture(activityID);
        return start(LectureActivity.class);
    }

    /**
     * getNextStartedActivity takes the intent out, so a second call returns the one started after
     * it, or null if there is none.
     */
    private static Intent next(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    @Test
    public void e1_e12_theActivityWithItsSpeakersAndOpeningOne() throws Exception {
        LectureActivity activity = openLecture(ANA, 1);
        assertEquals("Opening keynote", text(activity, R.id.lectureName));
        ListView speakers = (ListView) activity.findViewById(R.id.listSpeakers);
        await(() -> speakers.getCount() == 1);
        // Changing the server row and then tapping action_refresh checks that the page reloads
        // from the server rather than keeping its first copy.
        server.table("activities").get(0).addProperty("location", "Auditorium");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> text(activity, R.id.lecturePlace).contains("Auditorium"));

        ListView list = (ListView) activity.findViewById(R.id.listSpeakers);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent speaker = next(activity);
        assertEquals(SpeakerActivity.class.getName(), speaker.getComponent().getClassName());
        SpeakerActivity screen = start(SpeakerActivity.class, speaker);
        assertEquals("Helena Costa", text(screen, R.id.textSpeakerName));
    }

    @Test
    public void e2_enrolAndLeave() throws Exception {
        LectureActivity activity = openLecture(ANA, 3);
        // The same button enrols and then leaves. The enrolled list grows to 1, the label becomes
        // buttonDismissLecture and result code 100 is set for the caller. A second click empties
        // the list again.
        activity.findViewById(R.id.actionBindDismiss).performClick();
        await(() -> server.table("activities").get(2).getAsJsonArray("enrolled").size() == 1);
        settle();
        assertEquals(activity.getString(R.string.buttonDismissLecture), text(activity, R.id.bindDismissText));
        assertEquals(100, shadowOf(activity).getResultCode());
        activity.findViewById(R.id.actionBindDismiss).performClick();
        await(() -> server.table("activities").get(2).getAsJsonArray("enrolled").size() == 0);
    }

    @Test
    public void e3_e4_calendarAndShare() throws Exception {
        LectureActivity activity = openLecture(ANA, 1);
        activity.findViewById(R.id.actionAddCalendar).performClick();
        // Both the calendar button and a tap on the duration are expected to start an intent
        // titled with the activity's name.
        assertEquals("Opening keynote", next(activity).getStringExtra("title"));
        tapOnScreen(activity.findViewById(R.id.lectureDuration));
        assertEquals("Opening keynote", next(activity).getStringExtra("title"));

        // Registers a share target for ACTION_SEND with image/jpeg, so the share action has
        // somewhere to go. The started intent wraps the share in EXTRA_INTENT, and its text
        // carries the event's page for activity 1.
        android.content.pm.ResolveInfo messenger = new android.content.pm.ResolveInfo();
        messenger.activityInfo = new android.content.pm.ActivityInfo();
        messenger.activityInfo.packageName = "com.whatsapp";
        messenger.activityInfo.name = "com.whatsapp.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), messenger);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://sample.example/techsummit/#event/1"));
    }

    @Test
    public void e5_staffDelayTheActivityAndTheNextOnes() throws Exception {
        LectureActivity activity = openLecture(BRUNO_STAFF, 1);
        // begin is read at index 1, the activity after ID 1. With the checkbox ticked, the delay
        // also moves later activities. 15 minutes in the picker shift the start by 15 × 60 = 900
        // seconds.
        long begin = server.table("activities").get(1).get("dateBegin").getAsLong();
        activity.findViewById(R.id.actionDelay).performClick();
        AlertDialog dialog = dialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(15);
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.table("activities").get(1).get("dateBegin").getAsLong() == begin + 900);
    }

    @Test
    public void e6_staffDeleteTheActivity() throws Exception {
        // Confirming the removal of ID 2 finishes the page with result 100 and leaves three
        // activities in the table.
        LectureActivity activity = openLecture(BRUNO_STAFF, 2);
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(3, server.table("activities").size());
        assertEquals(100, shadowOf(activity).getResultCode());
    }

    @Test
    public void e7_staffEditTheActivity() throws Exception {
        LectureActivity activity = openLecture(BRUNO_STAFF, 1);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        // Edit swaps in LectureEditFragment. Saving stores "Garden" on the server and leaves the
        // edit fragment.
        assertTrue(activity.currentFragment instanceof LectureEditFragment);
        ((android.widget.EditText) activity.findViewById(R.id.editTextLocation)).setText("Garden");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        await(() -> server.table("activities").get(0).get("location").getAsString().equals("Garden"));
        await(() -> !(activity.currentFragment instanceof LectureEditFragment));
    }

    @Test
    public void e8_staffMessageTheAttendees() throws Exception {
        LectureActivity activity = openLecture(BRUNO_STAFF, 1);
        // The message button of an activity page sends TARGET 1. The sent entry, at news index 2
        // after the two seeded ones, carries activityID 1.
        activity.findViewById(R.id.actionSendMessage).performClick();
        Intent compose = next(activity);
        assertEquals(1, compose.getIntExtra("TARGET", -1));
        SendMessageActivity screen = start(SendMessageActivity.class, compose);
        ((android.widget.EditText) screen.findViewById(R.id.messageText)).setText("We start in five minutes");
        screen.findViewById(R.id.sendMessage).performClick();
        await(screen::isFinishing);
        assertEquals(1, server.table("news").get(2).get("activityID").getAsInt());
    }

    @Test
    public void e9_staffTakeAttendance() throws Exception {
        LectureActivity activity = openLecture(BRUNO_STAFF, 1);
        activity.findViewById(R.id.actionSeePeople).performClick();
        PresenceActivity presence = start(PresenceActivity.class, next(activity));
        ListView list = (ListView) presence.findViewById(R.id.listView);
        await(() -> list.getCount() == 3);
        ((android.widget.ToggleButton) list.getAdapter().getView(2, null, list).findViewById(R.id.presenceToggle)).setChecked(true);
        await(() -> server.table("activities").get(0).has("present"));
        assertEquals("[3]", server.table("activities").get(0).get("present").toString());
    }

    @Test
    public void e10_rateTheActivity() throws Exception {
        LectureActivity activity = openLecture(ANA, 2);
        activity.findViewById(R.id.actionSendFeedback).performClick();
        DialogFeedbackActivity feedback = start(DialogFeedbackActivity.class, next(activity));
        AlertDialog dialog = dialog();
        ListView questions = (ListView) dialog.findViewById(R.id.listView);
        await(() -> questions.getCount() == 2);
        ((android.widget.RatingBar) questions.getAdapter().getView(0, null, questions).findViewById(R.id.answerInteger)).setRating(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(feedback::isFinishing);
        assertEquals("5", server.table("feedback").get(2).getAsJsonObject("answers").get("1").getAsString());
    }

    @Test
    public void e11_theActivitysMaterials() throws Exception {
        LectureActivity activity = openLecture(ANA, 1);
        activity.findViewById(R.id.actionMaterial).performClick();
        Intent open = next(activity);
        // The materials screen receives lectureID 1 and lists that activity's single item.
        assertEquals(1, open.getIntExtra("lectureID", -1));
        MaterialsActivity materials = start(MaterialsActivity.class, open);
        ListView list = (ListView) materials.findViewById(R.id.listView);
        await(() -> list.getCount() == 1);
        assertEquals("Keynote slides", ((com.dalmeria.inevent.content.Material) list.getItemAtPosition(0)).getName());
    }
}
