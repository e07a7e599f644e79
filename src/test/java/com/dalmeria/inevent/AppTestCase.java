package com.dalmeria.inevent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.network.APISynchronizer;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.stub.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the job tests: the API server stand-in on a free port with its seed state, the app
 * pointed at it, and the app's static session state cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /** Seeded people and events (stubs/server/resources/seed.json). */
    static final int ANA = 1, BRUNO_STAFF = 2, CARLA = 3, DIEGO = 4, SUMMIT = 1, SECURITY_DAY = 2;

    protected ApiServer server;
    protected android.app.Application app;

    @Before
    public void startServer() throws Exception {
        for (Field field : GlobalContents.class.getDeclaredFields())
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        GlobalContents.chatWithMemberID = -1;
        // The refresh records' DAO is kept for the process; each test has a database of its own.
        Field updates = com.dalmeria.inevent.content.UpdateManager.class.getDeclaredField("updateManagerDao");
        updates.setAccessible(true);
        updates.set(null, null);
        APISynchronizer.clear();
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        System.setProperty(HttpClientHelper.HOST_PROPERTY, server.host());
        System.setProperty("linkedin.host", server.host());
        app.getSharedPreferences(TutorialActivity.class.getPackage().getName(), 0).edit().putBoolean(".first.time.", false).commit();
        // A person who has used the event's side menu before, so it does not open over the screen.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // The switches as the launcher takes them at start (job A2).
        GlobalContents.setCompanyTool(new com.dalmeria.inevent.content.CompanyTool(
                new JSONObject(get("/api/?action=company.tool.get&companyID=15")).getJSONArray("data").getJSONObject(0)));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets requests and the main looper run until the condition holds. */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending requests finish. */
    protected void settle() {
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** The person signed in as the app keeps them, with a token from the server. */
    protected Person signIn(int memberID) throws Exception {
        JSONObject json = new JSONObject(server.table("people").stream()
                .filter(p -> p.get("memberID").getAsInt() == memberID).findFirst().get().toString());
        json.put("tokenID", server.tokenFor(memberID));
        json.put("tags", new org.json.JSONArray());
        Person person = new Person(json);
        person.saveToBD(app);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(person);
        return person;
    }

    /** The event chosen for the session, as the signed-in person (if any) sees it. */
    protected Event chooseEvent(int eventID) throws Exception {
        Person user = GlobalContents.getGlobalContents(app).getAuthenticatedUser();
        String token = user == null ? "" : "&tokenID=" + user.getTokenID();
        JSONObject reply = new JSONObject(get("/api/?action=event.get&eventID=" + eventID + token));
        Event event = new Event(reply.getJSONArray("data").getJSONObject(0));
        event.saveToBD(app);
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        globalContents.setCurrentEvent(event);
        globalContents.storeCurrentEventForSession();
        return event;
    }

    /** The activity (lecture) chosen for the screens that work on the current one. */
    protected com.dalmeria.inevent.content.Lecture chooseLecture(int activityID) throws Exception {
        String token = GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTokenID();
        com.dalmeria.inevent.content.Lecture lecture = new com.dalmeria.inevent.content.Lecture(
                new JSONObject(get("/api/?action=activity.get&activityID=" + activityID + "&tokenID=" + token)).getJSONArray("data").getJSONObject(0));
        lecture.saveToBD(null);
        GlobalContents.getGlobalContents(app).setCurrentLecture(lecture);
        return lecture;
    }

    /** The screen that the action of the activity's page opens. */
    protected <T extends Activity> T fromLecture(int memberID, int activityID, int action, Class<T> cls) throws Exception {
        signIn(memberID);
        chooseEvent(SUMMIT);
        chooseLecture(activityID);
        LectureActivity lecture = start(LectureActivity.class);
        lecture.findViewById(action).performClick();
        Intent intent = shadowOf(lecture).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** A request straight to the server, as another device would send it. */
    protected String get(String pathAndQuery) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://" + server.host() + pathAndQuery).openConnection();
        java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        settle();
        return controller.get();
    }

    protected static android.widget.ListView drawer(EventActivity activity) {
        return (android.widget.ListView) activity.findViewById(R.id.navigation_drawer).findViewById(R.id.listView);
    }

    /** Taps the drawer's row of the section with this tag. */
    protected void tapSection(EventActivity activity, int tag) {
        android.widget.ListView list = drawer(activity);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            if (((com.dalmeria.inevent.adapter.MenuEventAdapter.Data) list.getItemAtPosition(i)).tag == tag) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
            }
        settle();
    }

    /** Picks the item of the bottom sheet that is showing. */
    protected static void bottomSheet(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.AdapterView<?> list = find(sheet.getWindow().getDecorView(), android.widget.AdapterView.class);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof android.view.MenuItem && ((android.view.MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        fail("no such item in the sheet");
    }

    /** The list under the root whose adapter is of this type. */
    protected static android.widget.ListView listOf(View root, Class<?> adapter) {
        if (root instanceof android.widget.ListView && adapter.isInstance(((android.widget.ListView) root).getAdapter()))
            return (android.widget.ListView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.ListView found = listOf(((android.view.ViewGroup) root).getChildAt(i), adapter);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first view of this type under the root. */
    protected static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                V found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The question dialog shown last that is still showing (progress dialogs aside). */
    protected static android.app.AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i) instanceof android.app.AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog))
                return (android.app.AlertDialog) shown.get(i);
        org.junit.Assert.fail("no dialog is showing");
        return null;
    }

    protected static void type(android.app.Dialog dialog, int id, String text) {
        ((android.widget.EditText) dialog.findViewById(id)).setText(text);
    }

    /** A tap, for the views that act on touch rather than click. */
    protected static void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** A finger's tap at the middle of the view, scrolled into sight, through its window as the screen delivers it. */
    protected static void tapOnScreen(View view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarms set whose intent carries this extra. */
    protected long alarmsWith(String extra) {
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getSavedIntent().hasExtra(extra)).count();
    }

    protected static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
