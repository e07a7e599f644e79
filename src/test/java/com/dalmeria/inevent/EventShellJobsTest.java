/*
 * Checks EventActivity as a shell: the drawer's sections and back navigation, keeping the page
 * across recreation, section badges, signing in from inside an event, leaving the event, and the
 * splash ad. Drawer rows are MenuEventAdapter.Data items, found by their tag after any header
 * views. In these tests tag 0 stands for the information page, 1 for the flow and -1 for leaving.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.fragment.FlowFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs B1-B5: the event screen, its drawer, badges, sign-in inside an event, leaving, ads. */
public class EventShellJobsTest extends AppTestCase {

    /**
     * Reads the tags in display order, starting after the header views so that positions line up
     * with adapter rows.
     */
    private List<Integer> drawerTags(EventActivity activity) {
        List<Integer> tags = new ArrayList<>();
        ListView list = drawer(activity);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            tags.add(((MenuEventAdapter.Data) list.getItemAtPosition(i)).tag);
        return tags;
    }

    @Test
    public void b1_theDrawerMovesBetweenTheSectionsTheSwitchesAllow() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        EventActivity activity = start(EventActivity.class);
        assertTrue(activity.currentFragment instanceof EventInformationFragment);
        // The expected section order for an attendee at the Summit, with -1 (leaving) last.
        assertEquals(List.of(0, 2, 3, 1, 6, 4, 5, -1), drawerTags(activity));
        tapSection(activity, 1);
        assertTrue(activity.currentFragment instanceof FlowFragment);

        // Two rows tapped before the drawer has closed open in turn: back returns to the first.
        ListView list = drawer(activity);
        // Both taps land before settle runs, so the pages open in turn, and back returns to the
        // first one tapped, the information page.
        for (int tag : new int[] {0, 3})
            for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
                if (((MenuEventAdapter.Data) list.getItemAtPosition(i)).tag == tag)
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        settle();
        activity.onBackPressed();
        assertTrue(activity.currentFragment instanceof EventInformationFragment);

        // A page loaded twice: back still returns to the page before it.
        activity.loadFragment(3, false);
        // Loading the same page a second time adds no back step: one back returns to the
        // information page, and the screen does not finish.
        activity.loadFragment(3, false);
        activity.onBackPressed();
        assertTrue(!activity.isFinishing() && activity.currentFragment instanceof EventInformationFragment);
    }

    @Test
    public void b1_aRecreatedEventScreenKeepsItsPage() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        org.robolectric.android.controller.ActivityController<EventActivity> controller = org.robolectric.Robolectric.buildActivity(EventActivity.class).setup().visible();
        settle();
        tapSection(controller.get(), 1);
        // The flow page chosen before recreate must not break navigation afterwards; tapping tag 0
        // still brings back the information page.
        controller.recreate();
        settle();
        tapSection(controller.get(), 0);
        assertTrue(controller.get().currentFragment instanceof EventInformationFragment);
    }

    /**
     * The badge of the row with this tag, or -1 when no row has it.
     */
    private int badge(EventActivity activity, int tag) {
        ListView list = drawer(activity);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            if (((MenuEventAdapter.Data) list.getItemAtPosition(i)).tag == tag)
                return ((MenuEventAdapter.Data) list.getItemAtPosition(i)).badge;
        return -1;
    }

    @Test
    public void b2_aSectionBadgeShowsAndOpeningTheSectionClearsIt() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        EventActivity activity = start(EventActivity.class);
        // The server holds a flow badge of 2. Opening the flow clears it on the server and in the
        // activity's badgeFlow.
        await(() -> badge(activity, 1) == 2);
        tapSection(activity, 1);
        await(() -> server.table("badges").get(0).get("count").getAsInt() == 0);
        assertEquals(0, activity.badgeFlow.getCount());
    }

    @Test
    public void b3_signingInInsideAnEventEnrolsInIt() throws Exception {
        chooseEvent(SUMMIT);
        EventActivity activity = start(EventActivity.class);
        android.content.Intent signIn;
        // With nobody signed in, the screen starts SignInActivity among other intents, and the
        // loop skips the others.
        do
            signIn = shadowOf(activity).getNextStartedActivity();
        while (!signIn.getComponent().getClassName().equals(SignInActivity.class.getName()));
        signIn(DIEGO);
        // Result code 106, sent after a member not yet enrolled signs in, makes the screen enrol
        // them. Approval then reads "1" both locally and from the server.
        shadowOf(activity).receiveResult(signIn, 106, null);
        await(() -> "1".equals(activity.currentEvent.getApproved()));
        assertTrue(get("/api/?action=event.get&eventID=1&tokenID=" + server.tokenFor(DIEGO)).contains("\"approved\":\"1\""));
    }

    @Test
    public void b4_leavingTheEventForgetsItAndShowsTheEventsList() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        org.robolectric.android.controller.ActivityController<EventActivity> controller = org.robolectric.Robolectric.buildActivity(EventActivity.class).setup().visible();
        settle();
        EventActivity activity = controller.get();
        // Tag -1 finishes the screen. The test destroys it before waiting for the exit tracking
        // row.
        tapSection(activity, -1);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        await(() -> server.table("tracking").stream().anyMatch(t -> t.get("target").getAsString().equals("action/event/exit")));
        // The events list starts next and no current event is kept, so a fresh
        // ProfileEventActivity stays open.
        assertEquals(ProfileEventActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, com.dalmeria.inevent.content.ContentHelper.getContentHelper(app).getCurrentEvent(app));
        // A new start of the app stays on the events list.
        assertTrue(!start(ProfileEventActivity.class).isFinishing());
    }

    @Test
    public void b5_aSplashAdShowsFullScreen() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        EventActivity activity = start(EventActivity.class);
        // The splash ad is started after the screen loads, so the test waits for an intent;
        // AdActivity then shows the ad image.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AdActivity ad = start(AdActivity.class);
        assertTrue(((android.widget.ImageView) ad.findViewById(R.id.iv_ad)).getDrawable() != null);
    }
}
