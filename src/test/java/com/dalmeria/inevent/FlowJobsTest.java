/*
 * Drives EventActivity's flow tab, its social tab and the drawer's news page against the fake
 * server from AppTestCase, then checks both what the lists show and what the server's news table
 * holds afterwards. openFlow does the shared setup: sign in, pick the SUMMIT event, load fragment
 * 1. rowOf and chatOpenedBy read rows straight from a list's adapter, so tests build and reuse row
 * views without scrolling. messageFromCarla must run before the activity starts, so that the first
 * load of the news already contains the message.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.FlowAdapter;
import com.dalmeria.inevent.adapter.FlowBaseAdapter;
import com.dalmeria.inevent.adapter.FlowSocialAdapter;
import com.dalmeria.inevent.adapter.NewsAdapter;
import com.dalmeria.inevent.fragment.NewsFragment;

import org.junit.Test;

/** Jobs L1-L6: the event flow, the social flow, posts, announcements and the news page. */
public class FlowJobsTest extends AppTestCase {

    /**
     * Order matters here. The sign-in and the chosen event must be set before EventActivity
     * starts. settle follows loadFragment(1, false) so the flow fragment is attached before a test
     * looks for its list.
     */
    private EventActivity openFlow(int memberID) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        EventActivity activity = start(EventActivity.class);
        activity.loadFragment(1, false);
        settle();
        return activity;
    }

    /**
     * Returns the first position whose row data has the given category, or -1 if there is none. l4
     * relies on the -1 to tell that the news row is gone.
     */
    private static int rowOf(ListView list, String category) {
        for (int i = 0; i < list.getCount(); i++)
            if (((FlowBaseAdapter.Data) list.getItemAtPosition(i)).categoryType.equals(category))
                return i;
        return -1;
    }

    /** A message to Ana in the event's news from Carla, an attendee: its row opens a chat with her. */
    private void messageFromCarla() {
        // The timestamp is the current time in seconds, milliseconds divided by 1000, written as a
        // string. senderID 3 and receiverID 1 are the values l1 and l6 search for.
        server.table("news").add(com.google.gson.JsonParser.parseString("{\"newsID\":3,\"eventID\":1,\"senderID\":3,\"receiverID\":1,"
                + "\"activityID\":0,\"selection\":\"internal\",\"message\":\"Lunch together?\",\"photo\":\"\",\"timestamp\":\""
                + System.currentTimeMillis() / 1000 + "\"}").getAsJsonObject());
    }

    /** Taps the row and gives the person the chat it opens is with. */
    private static int chatOpenedBy(EventActivity activity, ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, and the click on it is expected
        // to start ChatActivity. getNextStartedActivity takes that intent. The method returns -1
        // if the intent carries no personID extra.
        list.getAdapter().getView(position, null, list).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return chat.getIntExtra("personID", -1);
    }

    @Test
    public void l1_theEventFlowAndItsActions() throws Exception {
        messageFromCarla();
        EventActivity activity = openFlow(ANA);
        ListView flow = listOf(activity.getWindow().getDecorView(), FlowAdapter.class);
        // The welcome news, Carla's message, Ana's two activities and the event's ad.
        await(() -> flow.getCount() == 5);
        // rowOf would give -1 if no activity row existed, so the count check above has to pass
        // first.
        View activityRow = flow.getAdapter().getView(rowOf(flow, "activity"), null, flow);
        // Tomorrow's activity counts down to its start.
        assertTrue(text(activityRow, R.id.flowLectureTime).contains(" ~ "));
        // The ad's row, used again for the news, shows no ad.
        View adRow = flow.getAdapter().getView(rowOf(flow, "ad"), null, flow);
        // Passing adRow as convertView makes the adapter rebind the ad's view for a news item. The
        // check below catches an ad image left visible from the earlier binding.
        flow.getAdapter().getView(rowOf(flow, "news"), adRow, flow);
        assertFalse(shown(adRow.findViewById(R.id.imageForAd)));
        activityRow.findViewById(R.id.buttonAction).performClick();
        assertEquals(LectureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Keeps the last row whose senderID is "3", which is Carla's message from
        // messageFromCarla, and stays -1 if there is none.
        int fromCarla = -1;
        for (int i = 0; i < flow.getCount(); i++)
            if ("3".equals(((FlowBaseAdapter.Data) flow.getItemAtPosition(i)).senderID))
                fromCarla = i;
        assertEquals(CARLA, chatOpenedBy(activity, flow, fromCarla));
    }

    @Test
    public void l2_l3_theSocialFlowAndPostingToIt() throws Exception {
        EventActivity activity = openFlow(ANA);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        ListView social = listOf(activity.getWindow().getDecorView(), FlowSocialAdapter.class);
        await(() -> social.getCount() == 1);
        // Rebuilds the options menu for the social page so that action_add belongs to it when
        // clickMenuItem runs.
        activity.invalidateOptionsMenu();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        AlertDialog dialog = dialog();
        type(dialog, R.id.message, "Great coffee here");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> social.getCount() == 2);
        // Index 2 is the entry after the two seeded news items, so the new post must be stored
        // there with selection "social".
        assertEquals("social", server.table("news").get(2).get("selection").getAsString());
    }

    @Test
    public void l4_staffDeleteANewsItem() throws Exception {
        EventActivity activity = openFlow(BRUNO_STAFF);
        ListView flow = listOf(activity.getWindow().getDecorView(), FlowAdapter.class);
        // For staff, the news row's action button reads as delete.
        await(() -> rowOf(flow, "news") >= 0);
        View newsRow = flow.getAdapter().getView(rowOf(flow, "news"), null, flow);
        assertEquals(activity.getString(R.string.buttonDelete), text(newsRow, R.id.buttonAction));
        newsRow.findViewById(R.id.buttonAction).performClick();
        // The row vanishes from the list, and the server table drops from two news entries to one.
        await(() -> rowOf(flow, "news") < 0);
        assertEquals(1, server.table("news").size());
        // The row used again for an activity shows its button.
        flow.getAdapter().getView(rowOf(flow, "activity"), newsRow, flow);
        assertTrue(shown(newsRow.findViewById(R.id.buttonAction)));
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void l5_staffSendAnAnnouncementFromTheFlow() throws Exception {
        EventActivity activity = openFlow(BRUNO_STAFF);
        // For staff this menu item opens a chooser dialog. Idling the main looper lets the dialog
        // show before getLatestDialog reads it.
        shadowOf(activity).clickMenuItem(R.id.action_send_message);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView targets = find(chooser.getWindow().getDecorView(), ListView.class);
        // Position 0 of the chooser is expected to start SendMessageActivity with TARGET 0. An
        // activity's own message button gives TARGET 1 instead, as e8 in LectureJobsTest checks.
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(0, compose.getIntExtra("TARGET", -1));
    }

    @Test
    public void l6_theNewsPageFromTheDrawer() throws Exception {
        messageFromCarla();
        signIn(ANA);
        chooseEvent(SUMMIT);
        EventActivity activity = start(EventActivity.class);
        // Drawer section 6 is expected to swap in NewsFragment.
        tapSection(activity, 6);
        assertTrue(activity.currentFragment instanceof NewsFragment);
        ListView news = listOf(activity.getWindow().getDecorView(), NewsAdapter.class);
        // Three entries: the two seeded news items plus the message added by messageFromCarla.
        await(() -> news.getCount() == 3);
        // Keeps the last row addressed to receiverID "1". The chat opened from that row must be
        // with the sender, CARLA, not with the receiver.
        int toAna = -1;
        for (int i = 0; i < news.getCount(); i++)
            if (((NewsAdapter.Data) news.getItemAtPosition(i)).receiverID.equals("1"))
                toAna = i;
        assertEquals(CARLA, chatOpenedBy(activity, news, toAna));
    }
}
