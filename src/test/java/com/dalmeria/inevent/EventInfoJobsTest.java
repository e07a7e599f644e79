/*
 * Exercises EventActivity's information page for the Summit event, signed in as an attendee or as
 * staff. It covers the shown fields and refresh, the main ad, the calendar, map, link, copy and
 * share actions, staff edits and messages, rating, materials, photos and the about page.
 * Robolectric records the activities the screen starts instead of running them. Tests read those
 * intents and, where the next screen matters, start it by hand from the recorded intent. The
 * helpers drain that record, so after a call to started or startedOf nothing is left queued for
 * later checks.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RadioGroup;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.EventEditInformationFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Jobs C1-C11: the event's information page and what it leads to. */
public class EventInfoJobsTest extends AppTestCase {

    /**
     * Signs in and makes the Summit the chosen event before the screen starts, so it opens on that
     * event.
     */
    private EventActivity openEvent(int memberID) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        return start(EventActivity.class);
    }

    /** Every activity started so far, oldest first. */
    private static List<Intent> started(android.app.Activity activity) {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // getNextStartedActivity removes each intent it returns. Putting each one at the front
        // reverses the order in which they come out.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
            intents.add(0, intent);
        return intents;
    }

    /**
     * The first matching intent wins, and implicit intents with no component are skipped. All
     * recorded intents are drained even when the match comes early.
     */
    private static Intent startedOf(android.app.Activity activity, Class<?> cls) {
        for (Intent intent : started(activity))
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    @Test
    public void c1_theInformationShowsAndRefreshesFromTheServer() throws Exception {
        EventActivity activity = openEvent(ANA);
        assertEquals("Tech Summit", text(activity, R.id.eventName));
        assertEquals("summit / welcome2026", text(activity, R.id.eventWifi));
        // Changing the server row and then refreshing must replace the shown wifi text. The
        // refresh also loads the member's two tags.
        server.table("events").get(0).addProperty("wireless", "summit / day-two");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> text(activity, R.id.eventWifi).equals("summit / day-two"));
        await(() -> GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTags().size() == 2);
    }

    @Test
    public void c2_theMainAdShowsOnThePage() throws Exception {
        EventActivity activity = openEvent(ANA);
        await(() -> shown(activity.findViewById(R.id.layoutMainAd)));
    }

    @Test
    public void c3_c4_c5_calendarPlacesCopyAndShare() throws Exception {
        EventActivity activity = openEvent(ANA);
        // Drains whatever the screen started on opening, so the next intent read is the
        // calendar's.
        started(activity);
        shadowOf(activity).clickMenuItem(R.id.action_save_to_calendar);
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Tech Summit", calendar.getStringExtra("title"));

        tapOnScreen(activity.findViewById(R.id.eventLocation));
        // Tapping the location opens a map link with the address URL-encoded and a zoom of 15.
        // Tapping the site row opens its URL as given.
        assertEquals("http://maps.google.com/maps?q=Av.%20da%20Liberdade%201%2C%20Lisbon%20-%20Lisbon&z=15", shadowOf(activity).getNextStartedActivity().getDataString());
        tapOnScreen(activity.findViewById(R.id.eventURL));
        assertEquals("https://events.example/techsummit", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.eventWifi).showContextMenu();
        // The copy item is passed straight to onMenuItemSelected as a context-menu choice, which
        // puts the wifi text on the clipboard.
        activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_copy));
        assertEquals("summit / welcome2026", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // With no app able to take an image/jpeg send, sharing starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        android.content.pm.ResolveInfo messenger = new android.content.pm.ResolveInfo();
        messenger.activityInfo = new android.content.pm.ActivityInfo();
        messenger.activityInfo.packageName = "com.whatsapp";
        messenger.activityInfo.name = "com.whatsapp.Share";
        // Once one package handles image/jpeg sends, sharing starts a chooser. Its EXTRA_INTENT is
        // aimed at that package, and its text carries the event's hashtag.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), messenger);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("#techsummit"));
    }

    @Test
    public void c6_staffEditTheEvent() throws Exception {
        EventActivity activity = openEvent(BRUNO_STAFF);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        assertTrue(activity.currentFragment instanceof EventEditInformationFragment);
        ((android.widget.EditText) activity.findViewById(R.id.editTextWIFI)).setText("summit / staff");
        // The begin's time, then the end's date, each confirmed as shown: the begin stays.
        String begin = server.table("events").get(0).get("dateBegin").getAsString();
        tapOnScreen(activity.findViewById(R.id.editTextDateBegin));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tapOnScreen(activity.findViewById(R.id.editTextDateEnd));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the pickers posted, so the save sees their values.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The test waits until the new wifi reaches the server row, then checks that the begin
        // date was saved back unchanged.
        await(() -> server.table("events").get(0).get("wireless").getAsString().equals("summit / staff"));
        settle();
        assertEquals(begin, server.table("events").get(0).get("dateBegin").getAsString());
    }

    @Test
    public void c7_staffMessageEveryAttendee() throws Exception {
        EventActivity activity = openEvent(BRUNO_STAFF);
        shadowOf(activity).clickMenuItem(R.id.action_send_message);
        // The send-message action passes target 0. The message screen is started by hand from that
        // intent; sending closes it, and a news row holds the text.
        Intent compose = startedOf(activity, SendMessageActivity.class);
        assertEquals(0, compose.getIntExtra("TARGET", -1));
        SendMessageActivity screen = start(SendMessageActivity.class, compose);
        ((android.widget.EditText) screen.findViewById(R.id.messageText)).setText("Doors open at nine");
        screen.findViewById(R.id.sendMessage).performClick();
        await(screen::isFinishing);
        assertTrue(server.table("news").stream().anyMatch(n -> n.get("message").getAsString().equals("Doors open at nine")));
    }

    @Test
    public void c8_rateTheEvent() throws Exception {
        EventActivity activity = openEvent(ANA);
        activity.findViewById(R.id.actionSendFeedback).performClick();
        DialogFeedbackActivity feedback = start(DialogFeedbackActivity.class, startedOf(activity, DialogFeedbackActivity.class));
        AlertDialog dialog = dialog();
        ListView questions = (ListView) dialog.findViewById(R.id.listView);
        // Waits until both questions load; the first is rated four stars and the second answered
        // yes.
        await(() -> questions.getCount() == 2);
        ((RatingBar) questions.getAdapter().getView(0, null, questions).findViewById(R.id.answerInteger)).setRating(4);
        ((RadioGroup) questions.getAdapter().getView(1, null, questions).findViewById(R.id.answerBool)).check(R.id.radioYes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.toastThanksFeedback), ShadowToast.getTextOfLatestToast());
        // Each answer is stored as its own feedback row, and the yes is saved as "1".
        assertEquals("4", server.table("feedback").get(0).getAsJsonObject("answers").get("1").getAsString());
        assertEquals("1", server.table("feedback").get(1).getAsJsonObject("answers").get("1").getAsString());
    }

    @Test
    public void c9_materialsOfTheEventAndStaffAddingOne() throws Exception {
        EventActivity activity = openEvent(BRUNO_STAFF);
        activity.findViewById(R.id.actionSeeMaterials).performClick();
        MaterialsActivity materials = start(MaterialsActivity.class, startedOf(activity, MaterialsActivity.class));
        ListView list = (ListView) materials.findViewById(R.id.listView);
        // Staff see the one existing material, and adding a name and URL through the add dialog
        // grows the list to two.
        await(() -> list.getCount() == 1);
        shadowOf(materials).clickMenuItem(R.id.action_add);
        AlertDialog dialog = dialog();
        type(dialog, R.id.editName, "Programme");
        type(dialog, R.id.editUrl, "https://events.example/files/programme.pdf");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getCount() == 2);
    }

    @Test
    public void c10_photosOfTheEventAndAddingOne() throws Exception {
        EventActivity activity = openEvent(ANA);
        activity.findViewById(R.id.actionSeePhotos).performClick();
        Intent open = startedOf(activity, PhotoActivity.class);
        org.robolectric.android.controller.ActivityController<PhotoActivity> controller = org.robolectric.Robolectric.buildActivity(PhotoActivity.class, open).setup();
        PhotoActivity photos = controller.get();
        ListView list = (ListView) photos.findViewById(R.id.listView);
        await(() -> list.getCount() == 1);

        shadowOf(photos).clickMenuItem(R.id.action_add);
        // The gallery pick is answered with a content URI. The screen then asks for a crop, and
        // the crop intent's EXTRA_OUTPUT says where the cropped picture is expected.
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
        shadowOf(photos).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        Intent crop = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop screen's part: the square picture written where it was asked.
        Uri output = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Writes a 480 by 480 PNG to the requested path in the crop screen's place, then reports
        // success with no data.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photos).receiveResult(crop, android.app.Activity.RESULT_OK, null);
        await(() -> list.getCount() == 2);
        // The new photo joins the list, and its stored URL points under /files/.
        assertTrue(server.table("photos").get(1).get("url").getAsString().contains("/files/"));
    }

    /**
     * A comment sent from the about page's feedback dialog is saved in appFeedback. settle lets
     * the thank-you toast appear after the request ends.
     */
    @Test
    public void c11_aboutUsAndAppFeedback() throws Exception {
        EventActivity activity = openEvent(ANA);
        activity.findViewById(R.id.actionAboutUs).performClick();
        AboutUsActivity about = start(AboutUsActivity.class, startedOf(activity, AboutUsActivity.class));
        touch(about.findViewById(R.id.sendFeedback));
        AlertDialog dialog = dialog();
        type(dialog, R.id.editComment, "Lovely app");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.table("appFeedback").size() == 1);
        settle();
        assertEquals(about.getString(R.string.toastThanksFeedback), ShadowToast.getTextOfLatestToast());
    }
}
