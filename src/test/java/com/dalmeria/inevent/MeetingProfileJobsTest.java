/*
 * Robolectric tests drive the meeting and profile screens against the fake server kept by
 * AppTestCase, then check both the screens and the server's tables. The meeting tests sign in,
 * select SUMMIT, store CARLA's person record locally and open MeetingSingleActivity for a meeting
 * ID. The profile tests load page index 5 of EventActivity and require that it shows
 * ProfileFragment. The Facebook account is passed in through system properties, which an @After
 * method clears so one test's values cannot reach the next. Many assertions read server rows
 * directly and treat people row 0 as ANA's record and meetings row 0 as the fixture meeting.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.ProfileEditFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs M1-M2 and N1-N4: meetings, and my profile with its linked accounts. */
public class MeetingProfileJobsTest extends AppTestCase {

    /**
     * Runs after every test in the class, including tests that never set these properties.
     * Clearing a property that is not set does nothing.
     */
    @After
    public void forgetFacebook() {
        System.clearProperty("facebook.accessToken");
        System.clearProperty("facebook.profileId");
    }

    /**
     * For each ID, asks the server for person.get with BRUNO_STAFF's token and saves the first
     * element of the response's data array locally. Screens that look people up in the local store
     * can then find them. With no IDs, nothing is stored.
     */
    private void storePeople(int... memberIDs) throws Exception {
        for (int id : memberIDs)
            new Person(new JSONObject(get("/api/?action=person.get&personID=" + id + "&tokenID=" + server.tokenFor(BRUNO_STAFF)))
                    .getJSONArray("data").getJSONObject(0)).saveToBD(app);
    }

    /**
     * Sign-in and the event choice happen before anything is stored or started, so the stored
     * person and the activity both see that session and event. CARLA is stored whatever memberID
     * is passed.
     */
    private MeetingSingleActivity openMeeting(int memberID, int meetingID) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        storePeople(CARLA);
        return start(MeetingSingleActivity.class, new Intent(app, MeetingSingleActivity.class).putExtra("meetingID", meetingID));
    }

    @Test
    public void m1_checkInWhenTheMeetingStarts() throws Exception {
        // Edits the server's first meeting in place so that it began 60 seconds ago and ends 1800
        // seconds (30 minutes) from now, both in epoch seconds. ANA is added as a confirmed guest
        // (status 1) who has not checked in (checkIn 0).
        JsonObject now = server.table("meetings").get(0);
        now.addProperty("dateBegin", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        JsonObject guest = new JsonObject();
        guest.addProperty("personID", ANA);
        guest.addProperty("status", 1);
        guest.addProperty("checkIn", 0);
        // Gson's add keeps a reference to the guest object rather than a copy. The final wait
        // watches this object, so it relies on the server answering from these same row objects.
        now.getAsJsonArray("guests").add(guest);
        now.addProperty("dateEnd", String.valueOf(System.currentTimeMillis() / 1000 + 1800));
        MeetingSingleActivity meeting = openMeeting(ANA, 1);
        ListView guests = (ListView) meeting.findViewById(R.id.listView);
        // The row must be laid out as a real child of the list before its check-in view can be
        // tapped on screen.
        await(() -> guests.getChildCount() == 1);
        tapOnScreen(guests.getChildAt(0).findViewById(R.id.personCheckIn));
        await(() -> guest.get("checkIn").getAsInt() == 1);
    }

    @Test
    public void m1_checkInBeforeTheMeetingIsRefused() throws Exception {
        get("/api/?action=meeting.person.bind&meetingID=1&tokenID=" + server.tokenFor(ANA));
        MeetingSingleActivity meeting = openMeeting(ANA, 1);
        ListView guests = (ListView) meeting.findViewById(R.id.listView);
        await(() -> guests.getCount() == 1);
        // Builds a fresh row from the adapter instead of using a laid-out child. settle() runs
        // before the check so that any request the touch started has already reached the server.
        touch(guests.getAdapter().getView(0, null, guests).findViewById(R.id.personCheckIn));
        settle();
        assertEquals(0, server.table("meetings").get(0).getAsJsonArray("guests").get(0).getAsJsonObject().get("checkIn").getAsInt());
    }

    @Test
    public void m2_bookThenTheHostConfirmsEditsAndRemoves() throws Exception {
        // Guest half of the test: booking must add exactly one guest on the server, and the
        // activity must set result code 100.
        MeetingSingleActivity asGuest = openMeeting(ANA, 1);
        await(() -> shown(asGuest.findViewById(R.id.actionBook)));
        asGuest.findViewById(R.id.actionBook).performClick();
        JsonArray guests = server.table("meetings").get(0).getAsJsonArray("guests");
        await(() -> guests.size() == 1);
        await(() -> shadowOf(asGuest).getResultCode() == 100);

        // Host half: CARLA opens the same meeting and clicks the guest row, which must raise that
        // guest's status to 1.
        signIn(CARLA);
        MeetingSingleActivity asHost = start(MeetingSingleActivity.class, new Intent(app, MeetingSingleActivity.class).putExtra("meetingID", 1));
        ListView list = (ListView) asHost.findViewById(R.id.listView);
        await(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> guests.get(0).getAsJsonObject().get("status").getAsInt() == 1);

        // Edit opens a dialog; the first EditText found in its view tree receives the new spot,
        // and the positive button saves it to meetings row 0.
        asHost.findViewById(R.id.actionEdit).performClick();
        android.app.AlertDialog spot = dialog();
        ((android.widget.EditText) find(spot.getWindow().getDecorView(), android.widget.EditText.class)).setText("Terrace");
        spot.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.table("meetings").get(0).get("spot").getAsString().equals("Terrace"));

        // Removing the meeting must finish the activity and leave the server's meetings table
        // empty.
        asHost.findViewById(R.id.actionRemove).performClick();
        await(asHost::isFinishing);
        assertEquals(0, server.table("meetings").size());
    }

    /**
     * Page index 5 is asserted to show ProfileFragment, so a change to the page numbering fails
     * here rather than later in the calling test.
     */
    private EventActivity openProfile(int memberID) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        EventActivity activity = start(EventActivity.class);
        activity.loadFragment(5, false);
        settle();
        assertTrue(activity.currentFragment instanceof ProfileFragment);
        return activity;
    }

    @Test
    public void n1_myProfile() throws Exception {
        EventActivity activity = openProfile(ANA);
        assertEquals("Ana Souza", text(activity, R.id.textName));
        assertEquals("Product designer", text(activity, R.id.textUserHeadline));
        assertEquals("Lisbon", text(activity, R.id.textUserCity));
    }

    @Test
    public void n2_linkMyFacebookAccount() throws Exception {
        // These properties must be set before the profile opens, because the click reads the
        // Facebook account from them.
        System.setProperty("facebook.accessToken", "fb-token-new");
        System.setProperty("facebook.profileId", "100009");
        EventActivity activity = openProfile(ANA);
        activity.findViewById(R.id.facebookProfile).performClick();
        // The expression falls back to an empty string while row 0 has no facebookID, so the wait
        // keeps polling instead of throwing before the link is saved.
        await(() -> "100009".equals(server.table("people").get(0).has("facebookID") ? server.table("people").get(0).get("facebookID").getAsString() : ""));
        await(() -> activity.getString(R.string.toastAccountLinked).equals(ShadowToast.getTextOfLatestToast()));
        // Linking must also update the signed-in user held in GlobalContents, not only the server
        // row.
        assertEquals("100009", GlobalContents.getGlobalContents(app).getAuthenticatedUser().getFacebookID());
    }

    @Test
    public void n2_aFacebookAccountLinkedToSomeoneElseIsRefused() throws Exception {
        System.setProperty("facebook.accessToken", "fb-token-carla");
        // CARLA claims profile 100003 on the server first, so ANA's attempt to link the same
        // profile must end in the toastFacebookAlreadyLinked toast.
        System.setProperty("facebook.profileId", "100003");
        get("/api/?action=person.edit&key=facebookID&value=100003&tokenID=" + server.tokenFor(CARLA));
        EventActivity activity = openProfile(ANA);
        activity.findViewById(R.id.facebookProfile).performClick();
        await(() -> activity.getString(R.string.toastFacebookAlreadyLinked).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void n3_linkMyLinkedInAccount() throws Exception {
        EventActivity activity = openProfile(ANA);
        activity.findViewById(R.id.linkedinProfile).performClick();
        // The LinkedIn button must start an activity for result with request code 5. The test runs
        // LinkLinkedInActivity itself with that intent and waits until it opens a browser URL.
        org.robolectric.shadows.ShadowActivity.IntentForResult link = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, link.requestCode);
        ActivityController<LinkLinkedInActivity> controller = Robolectric.buildActivity(LinkLinkedInActivity.class, link.intent).setup();
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        // Redirects are turned off so the Location header can be read. That URL is then handed
        // back to the activity as an ACTION_VIEW intent, the way a browser would return to the
        // app.
        HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(controller.get()).getNextStartedActivity().getDataString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        await(() -> controller.get().isFinishing());
        assertEquals("li-ana", server.table("people").get(0).get("linkedInID").getAsString());

        // After the link activity finishes, RESULT_OK is delivered to the profile for the original
        // request, and the LinkedIn label must then read profileLinked.
        shadowOf(activity).receiveResult(link.intent, android.app.Activity.RESULT_OK, null);
        settle();
        assertEquals(activity.getString(R.string.profileLinked), text(activity, R.id.linkedInID));
    }

    @Test
    public void n4_editMyProfile() throws Exception {
        // Menu action_edit must swap in ProfileEditFragment.
        EventActivity activity = openProfile(ANA);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        settle();
        assertTrue(activity.currentFragment instanceof ProfileEditFragment);
        // Changing the picture runs two steps. First a pick result carrying a content URI is
        // delivered, which must start a crop request.
        activity.findViewById(R.id.actionChangePicture).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/2")));
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The test writes a 480×480 PNG to the crop's EXTRA_OUTPUT path, as the cropper would,
        // before returning OK. The upload must then store an image URL containing /files/.
        Uri output = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(output.getPath())) {
            android.graphics.Bitmap.createBitmap(480, 480, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(crop.intent, android.app.Activity.RESULT_OK, null);
        await(() -> server.table("people").get(0).has("image") && server.table("people").get(0).get("image").getAsString().contains("/files/"));

        ((android.widget.EditText) activity.findViewById(R.id.editTextHeadline)).setText("Design lead");
        // Saving must send the new headline to the server, return to ProfileFragment and update
        // the locally stored signed-in user.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        await(() -> server.table("people").get(0).get("headline").getAsString().equals("Design lead"));
        await(() -> activity.currentFragment instanceof ProfileFragment);
        assertEquals("Design lead", ContentHelper.getContentHelper(app).getAuthenticatedUser(app).getHeadline());
    }
}
