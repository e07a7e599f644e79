/*
 * Tests how push messages and the app's alarms become notifications. push sends a GCM RECEIVE
 * broadcast to the app's package, then runs the GcmIntentService that the receiver started. alarm
 * calls InEventAlarmReceiver directly and runs the InEventAlarmIntent service it started.
 * Robolectric only records started services, so each helper builds and runs its service itself.
 * awaitNotification expects exactly one notification with the app's sound, and each test checks
 * which screen its content intent opens for a given uri extra.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.content.Meeting;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs O1-O7: push notifications and the app's alarms. */
public class NotificationJobsTest extends AppTestCase {

    /** A push as Google's service hands it to the app: to the receiver the manifest names. */
    private void push(String uri, String value, String message) {
        // Every extra is a string, including the IDs. Category and package both name this app so
        // the broadcast reaches the receiver declared in the manifest.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("companyID", "15").putExtra("uri", uri).putExtra("eventID", "1").putExtra("value", value).putExtra("message", message);
        app.sendBroadcast(push);
        settle();
        // The receiver must have started GcmIntentService. Running it by hand with startCommand is
        // what produces the notification.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    /** An alarm as the alarm manager fires it, through InEventAlarmReceiver. */
    private void alarm(Intent broadcast) {
        // The receiver is called directly rather than through a broadcast, and the started service
        // is checked and run in the same way as for a push.
        new InEventAlarmReceiver().onReceive(app, broadcast);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(InEventAlarmIntent.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(InEventAlarmIntent.class, service).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Requires exactly one notification, so a push that adds a second notice instead of replacing
     * the first fails here. The sound URI is built from the package name and the raw resource ID.
     */
    private Notification awaitNotification() {
        await(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.notification, String.valueOf(notification.sound));
        return notification;
    }

    /**
     * Reads back the Intent that the notification's PendingIntent was created with.
     */
    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void o1_newsOpensTheFlow() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        push("news/event.create", "0", "Lunch is served");
        Intent open = opens(awaitNotification());
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        // The -1 default means a missing showPage extra fails the check instead of passing.
        assertEquals(1, open.getIntExtra("showPage", -1));
    }

    @Test
    public void o2_aChatMessageFromSomeoneNotStoredYet() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        get("/api/?action=chat.create&eventID=1&personID=1&message=Hello&tokenID=" + server.tokenFor(CARLA));
        push("chat/send", "3", "Hello");
        Intent open = opens(awaitNotification());
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(CARLA, open.getIntExtra("personID", -1));
    }

    @Test
    public void o3_aNewQuizOpensItsQuestion() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        push("quiz/create", "1", "Which talk do you want next?");
        Intent open = opens(awaitNotification());
        assertEquals(DialogQuizActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("quizID", -1));
        // A newer quiz of the event replaces the notice, which then opens the newer quiz.
        push("quiz/create", "2", "Coffee or tea?");
        // Checks only the first notification: after the second push, its intent must carry quiz 2.
        await(() -> opens(notifications().get(0)).getIntExtra("quizID", -1) == 2);
    }

    @Test
    public void o4_otherChangesOpenTheApp() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        push("meeting/confirm", "1", "Your meeting was confirmed");
        assertEquals(ProfileEventActivity.class.getName(), opens(awaitNotification()).getComponent().getClassName());
    }

    @Test
    public void o5_theEventsEndAsksForItsRating() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        start(EventActivity.class);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Starting EventActivity must schedule an alarm. The test takes the next scheduled alarm's
        // PendingIntent, checks that it targets InEventAlarmReceiver and fires it by hand.
        Intent atTheEnd = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(InEventAlarmReceiver.class.getName(), atTheEnd.getComponent().getClassName());
        alarm(atTheEnd);
        Intent open = opens(awaitNotification());
        assertEquals(DialogFeedbackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(SUMMIT, open.getIntExtra("eventID", -1));
    }

    @Test
    public void o6_anActivitysEndAsksForItsRating() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        chooseLecture(2);
        // The lecture chosen beforehand has the same ID as the alarm's activityID extra.
        alarm(new Intent(app, InEventAlarmReceiver.class).putExtra("activityID", 2));
        Intent open = opens(awaitNotification());
        assertEquals(2, open.getIntExtra("activityID", -1));
    }

    @Test
    public void o7_aMeetingsStartRemindsToCheckIn() throws Exception {
        signIn(ANA);
        chooseEvent(SUMMIT);
        // Person 3 and meeting 1 are stored locally before the alarm fires, since the notification
        // title must end with that person's name.
        new com.dalmeria.inevent.content.Person(new JSONObject(get("/api/?action=person.get&personID=3&tokenID=" + server.tokenFor(ANA)))
                .getJSONArray("data").getJSONObject(0)).saveToBD(app);
        new Meeting(new JSONObject(get("/api/?action=meeting.get&meetingID=1&tokenID=" + server.tokenFor(ANA))).getJSONArray("data").getJSONObject(0), app).saveToBD(null);
        alarm(new Intent(app, InEventAlarmReceiver.class).putExtra("meetingID", 1));
        Notification notification = awaitNotification();
        assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).endsWith("Carla Dias"));
        assertEquals(MeetingSingleActivity.class.getName(), opens(notification).getComponent().getClassName());
    }
}
