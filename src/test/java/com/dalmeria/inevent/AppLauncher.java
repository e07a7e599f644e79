/*
 * Runs the whole app inside Robolectric as one long test. launch starts ApiServer on a free port,
 * points the API host and a second host property at it, and opens the launcher activity. A deque
 * of Screen records mirrors the activity back stack. settle runs after every action: it pumps the
 * main looper, runs started services, opens the app's started activities, records requests to
 * other apps and pops finished screens, giving their results to the screen below. Commands from
 * standard input act on the topmost window, and show prints the view tree, toasts and
 * notifications and saves a PNG after each one.
 */
package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.stub.ApiServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: starts the API server stand-in on a free local port, points the app at it
 * and launches the manifest's launcher activity as a launcher would. It prints the screen's
 * views and saves a PNG of it, then takes commands from standard input (with
 * -Dlauncher.interactive=true; README lists them). It plays only the world around the app: a
 * finger's taps and keys, the apps that answer the app's intents, Google's push service, the
 * alarm clock, the notification shade and other people's devices. Commands look in the window on
 * top first (a dialog, a menu) and follow any activity started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * One opened activity: its controller, the intent that started it, and its request code, which
     * is -1 when no result was asked for.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * The head of the deque is the visible screen; push and peek both work there.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    /** A request to another app that waits for its answer (a picture, a crop), and who asked. */
    private Intent outsideRequest;
    /**
     * Only one outside request waits at a time; a newer one replaces it, and answering clears it.
     */
    private Activity outsideRequester;
    /**
     * Keyed by view object, so each snackbar is printed only the first time it is seen.
     */
    private final Map<View, Boolean> snackbarsSeen = new IdentityHashMap<>();
    /**
     * The toast count at the last show, so that only a toast shown since then is printed.
     */
    private int toastsShown;
    private ApiServer server;
    private Context app;

    @Test
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port; host() then gives the address the app is
        // pointed at.
        server = ApiServer.start(0);
        // Set before the first screen opens, because HttpClientHelper reads this property on every
        // request.
        System.setProperty(HttpClientHelper.HOST_PROPERTY, server.host());
        System.setProperty("linkedin.host", server.host());
        try {
            installSharingApps();
            // Registers the media provider under the MediaStore authority, so the app's calls
            // there resolve to it.
            Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            // Opens the first launcher activity the package manager reports, as a home screen
            // would.
            main.setClassName(app, launchers.get(0).activityInfo.name);
            open(main, -1);
            show();
            if (Boolean.getBoolean("launcher.interactive")) {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                // The loop stops at the end of input, on quit, or once the last screen has closed.
                while ((line = in.readLine()) != null && !line.trim().equals("quit") && !screens.isEmpty()) {
                    if (line.trim().isEmpty())
                        continue;
                    try {
                        command(line.trim());
                    } catch (Exception e) {
                        System.out.println("! " + e);
                    }
                    show();
                }
            }
        } finally {
            // The server is stopped even when launching or a command throws out of the loop.
            server.stop();
        }
    }

    /** The phone's media store, as far as the app reaches it: a file handed to the camera is scanned into a content uri. */
    public static class MediaStoreProvider extends ContentProvider {
        private int scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever method and arguments are passed, each call returns a new content URI
            // numbered 1, 2, 3 and so on, under Intent.EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + ++scanned));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Queries, inserts, updates and deletes return null or 0, so call is the only operation
         * that gives the app data.
         */
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The phone's other apps that take a shared text: Facebook, Twitter (also its links) and WhatsApp. */
    private void installSharingApps() {
        for (String sharer : new String[]{"com.facebook.katana", "com.twitter.android", "com.whatsapp"}) {
            ComponentName share = new ComponentName(sharer, sharer + ".Share");
            // Each share activity accepts SEND with plain text or JPEG images, so resolve and
            // chooser queries find all three packages.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("text/plain");
                filter.addDataType("image/jpeg");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            // The activity is added when absent and then given its filter, so each package
            // resolves as a share target.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
        // The second package's share activity also opens https links on that service's host.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataAuthority("twitter.com", null);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.twitter.android", "com.twitter.android.Share"), links);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws Exception {
        // The covered screen is paused and stopped before the new one starts, as in a real back
        // stack.
        if (!screens.isEmpty())
            screens.peek().controller.pause().stop();
        // The class is loaded from the intent's component name, so only explicit intents can be
        // opened here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        screens.push(new Screen(controller, intent, requestCode));
        // Lets the new screen's first requests and layout finish before the next step.
        settle();
    }

    private Activity top() {
        return screens.peek().controller.get();
    }

    private void command(String line) throws Exception {
        // Splits into at most three words: the command, its first argument, and everything after
        // that as one. rest is everything after the command. Example: "type note two words" gives
        // words {type, note, "two words"} and rest "note two words".
        String[] words = line.split(" ", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        List<View> windows = windows();
        // The last window is the topmost one: a dialog or menu when one is open, else the screen
        // itself.
        View root = windows.get(windows.size() - 1);
        switch (words[0]) {
            case "click":
                tap(find(root, rest), 0);
                break;
            case "long":
                tap(find(root, rest), ViewConfiguration.getLongPressTimeout() + 100);
                break;
            case "row": {
                // "row ID N", or "row N" for the list on screen.
                AdapterView<?> list = words.length > 2 ? (AdapterView<?>) find(root, words[1]) : findByType(root, AdapterView.class);
                if (list == null)
                    throw new IllegalArgumentException("no list on screen");
                int position = Integer.parseInt(words[words.length - 1]);
                // A row outside the shown range has no child view, so the list is first scrolled
                // to it and given 100 ms. The child index is the row minus the first visible
                // position; for example, row 5 with row 3 shown first is child 2.
                if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                    list.setSelection(position);
                    idle(100);
                }
                tap(list.getChildAt(position - list.getFirstVisiblePosition()), 0);
                break;
            }
            case "type": {
                EditText field = (EditText) find(root, words[1]);
                field.requestFocus();
                // A typed backslash followed by n becomes a line break; with no text, the field is
                // cleared.
                field.setText(words.length > 2 ? words[2].replace("\\n", "\n") : "");
                break;
            }
            case "submit": {
                // The keyboard's action key (search, done, ...) on the field.
                TextView field = (TextView) find(root, words[1]);
                // A field with no specific action gets DONE, as the keyboard's enter key would
                // send.
                int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED || action == EditorInfo.IME_ACTION_NONE ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "set":
                set(find(root, words[1]), words[2]);
                break;
            case "menu": {
                // "home" is the toolbar's navigation button, which opens and closes the side menu.
                int id = words[1].equals("home") ? android.R.id.home : top().getResources().getIdentifier(words[1], "id", top().getPackageName());
                if (id == 0)
                    id = top().getResources().getIdentifier(words[1], "id", "android");
                shadowOf(top()).clickMenuItem(id);
                break;
            }
            case "back":
                // The back key, to the window on top: a menu or dialog closes, else the screen goes back.
                if (windows.size() > 1) {
                    // A down and up pair sent to the root of the top window, so the dialog or menu
                    // handles back itself.
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    top().onBackPressed();
                }
                break;
            case "picture":
                answerPicture();
                break;
            case "cancel":
                // Answers the waiting request as if the user had left the other app without
                // choosing anything.
                answerOutside(Activity.RESULT_CANCELED, null);
                break;
            case "push":
                push(rest);
                break;
            case "alarms":
                alarms(false, -1);
                break;
            case "alarm":
                alarms(true, Integer.parseInt(words[1]));
                break;
            case "notification":
                tapNotification(Integer.parseInt(words[1]));
                break;
            case "as":
                asAnotherPerson(words[1], words[2]);
                break;
            default:
                System.out.println("! commands: click NAME, long NAME, row [ID] N, type ID TEXT, submit ID, set ID VALUE, menu ID, back, "
                        + "picture, cancel, push KEY=VALUE..., alarms, alarm N, notification N, as EMAIL ACTION KEY=VALUE..., quit");
        }
        // Every command ends by letting the app settle, so that show then prints the state after
        // the command's effects.
        settle();
    }

    /** A finger's tap (or press, held for holdMillis) in the middle of the view, scrolled into sight first. */
    private void tap(View view, long holdMillis) {
        // Scrolls the enclosing containers until the view is in sight; the zero-length idle and
        // the frame apply the scroll before coordinates are read.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(0);
        frame();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands on the view's centre in window coordinates; for example, a view at (40,
        // 100) that is 200 by 50 is tapped at (140, 125).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // For long, the hold passes the long-press timeout, so the platform fires a long click
        // before the up event arrives.
        idle(holdMillis);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A picker, a date (YYYY-MM-DD), a time (HH:MM) or a star rating set as a finger would. */
    private void set(View view, String value) {
        if (view instanceof NumberPicker) {
            ((NumberPicker) view).setValue(Integer.parseInt(value));
        } else if (view instanceof RatingBar) {
            ((RatingBar) view).setRating(Float.parseFloat(value));
        } else if (view instanceof DatePicker) {
            String[] date = value.split("-");
            ((DatePicker) view).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        } else if (view instanceof TimePicker) {
            String[] time = value.split(":");
            ((TimePicker) view).setHour(Integer.parseInt(time[0]));
            ((TimePicker) view).setMinute(Integer.parseInt(time[1]));
        } else {
            throw new IllegalArgumentException("not a picker or rating: " + view.getClass().getSimpleName());
        }
    }

    /** The gallery's answer (a picture it makes) or the crop screen's (the source scaled to the size asked). */
    private void answerPicture() throws Exception {
        if (outsideRequest == null)
            throw new IllegalStateException("no request for a picture");
        Bitmap picture;
        File file;
        // A crop decodes the file at the request's data path and scales it to outputX by outputY,
        // falling back to the source's own size. It then writes to the file named by EXTRA_OUTPUT.
        if ("com.android.camera.action.CROP".equals(outsideRequest.getAction())) {
            Bitmap source = BitmapFactory.decodeFile(outsideRequest.getData().getPath());
            picture = Bitmap.createScaledBitmap(source, outsideRequest.getIntExtra("outputX", source.getWidth()),
                    outsideRequest.getIntExtra("outputY", source.getHeight()), true);
            file = new File(((Uri) outsideRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        } else {
            // A gallery pick gets a new 640 by 480 picture in the cache directory, named by uptime
            // so that each pick makes a separate file.
            picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            canvas.drawColor(Color.rgb(33, 150, 243));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(255, 193, 7));
            canvas.drawCircle(320, 240, 160, paint);
            file = new File(app.getCacheDir(), "picture-" + SystemClock.uptimeMillis() + ".png");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Either way, the answer's data is the URI of the written file.
        answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void answerOutside(int resultCode, Intent data) {
        if (outsideRequest == null)
            throw new IllegalStateException("no request to another app is waiting");
        // The request is cleared before delivery, so a second answer to the same request is
        // refused.
        Intent request = outsideRequest;
        outsideRequest = null;
        shadowOf(outsideRequester).receiveResult(request, resultCode, data);
    }

    /** A push as Google's push service hands it to the app: to the receiver the manifest names. */
    private void push(String values) {
        // Uses the push receive action, with the app's package as both category and package, so
        // only the receiver the manifest declares gets it.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        for (Map.Entry<String, String> value : pairs(values).entrySet())
            push.putExtra(value.getKey(), value.getValue());
        app.sendBroadcast(push);
    }

    /** KEY=VALUE pairs; a value runs up to the next word that holds "=". */
    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new java.util.LinkedHashMap<>();
        String key = null;
        // Example: "title=Hi there body=Ok" gives title "Hi there" and body "Ok". Words before the
        // first "=" are dropped, and a repeated key keeps its last value in its first place.
        for (String word : text.split(" ")) {
            if (word.contains("=")) {
                key = word.substring(0, word.indexOf('='));
                pairs.put(key, word.substring(word.indexOf('=') + 1));
            } else if (key != null) {
                pairs.put(key, pairs.get(key) + " " + word);
            }
        }
        return pairs;
    }

    /** Lists the alarms the app set, or fires one as the alarm clock would when its time comes. */
    private void alarms(boolean fire, int index) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        if (fire) {
            // The index refers to the list as alarms prints it; an index out of range throws.
            alarms.fireAlarm(scheduled.get(index));
            return;
        }
        System.out.println("-- alarms: " + scheduled.size());
        for (int i = 0; i < scheduled.size(); i++)
            System.out.println("  " + i + ": at " + new java.util.Date(scheduled.get(i).getTriggerAtMs()) + " -> "
                    + describe(shadowOf(scheduled.get(i).operation).getSavedIntent()));
    }

    /** A tap on notification N in the shade; an auto-cancel one goes away. */
    private void tapNotification(int index) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // N counts in the order getActiveNotifications returns, which is the same order show
        // prints.
        StatusBarNotification shown = manager.getActiveNotifications()[index];
        shown.getNotification().contentIntent.send();
        if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
            manager.cancel(shown.getTag(), shown.getId());
    }

    /** A request to the server stand-in from another seeded person's device. */
    private void asAnotherPerson(String email, String actionAndValues) throws Exception {
        // The e-mail must match exactly. The person's token makes the request count as theirs.
        int memberID = server.table("people").stream().filter(p -> p.get("email").getAsString().equals(email))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no person " + email)).get("memberID").getAsInt();
        String[] parts = actionAndValues.split(" ", 2);
        StringBuilder url = new StringBuilder("http://" + server.host() + "/api/?action=" + parts[0] + "&tokenID=" + server.tokenFor(memberID));
        for (Map.Entry<String, String> value : pairs(parts.length > 1 ? parts[1] : "").entrySet())
            url.append('&').append(value.getKey()).append('=').append(URLEncoder.encode(value.getValue(), StandardCharsets.UTF_8));
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url.toString()).openConnection();
        // An error status carries its body in the error stream, so both cases print the reply, cut
        // to 300 characters.
        java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("-- server, as " + email + ": " + connection.getResponseCode() + " " + (reply.length() > 300 ? reply.substring(0, 300) + "..." : reply));
    }

    /** The view of that id name or text, on screen and in the window on top first; names may have several words. */
    private View find(View root, String name) {
        View found = null;
        List<View> windows = windows();
        // Windows are searched from the top down, counting only views visible on screen. If none
        // matches, the top window is searched again and off-screen views are allowed.
        for (int i = windows.size() - 1; i >= 0 && found == null; i--)
            found = findByName(windows.get(i), name, true);
        if (found == null)
            found = findByName(root, name, false);
        if (found == null)
            throw new IllegalArgumentException("no view " + name);
        return found;
    }

    private <V extends View> V findByType(View view, Class<V> type) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // Depth-first in child order, so the first visible match wins.
        if (type.isInstance(view) && view.getGlobalVisibleRect(new Rect()))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = findByType(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private View findByName(View view, String name, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // A view matches by its id name or by its whole displayed text, so a button's label works
        // as its name.
        if ((name.equals(idName(view)) || (view instanceof TextView && name.equals(String.valueOf(((TextView) view).getText()))))
                && (!onScreen || view.getGlobalVisibleRect(new Rect())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByName(((ViewGroup) view).getChildAt(i), name, onScreen);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The windows of the screen on top, in the order they cover it: its own, then dialogs and menus. */
    private List<View> windows() {
        List<View> windows = new java.util.ArrayList<>();
        View decor = top().getWindow().getDecorView();
        for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            // A window counts when it is the decor view, or when its token is the activity
            // window's or the decor's; windows of other activities are left out.
            android.os.IBinder token = ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).token;
            if (root.getVisibility() == View.VISIBLE && (root == decor || (token != null && (token == top().getWindow().getAttributes().token || token == decor.getWindowToken()))))
                windows.add(root);
        }
        // Falls back to the decor view when no window is registered yet.
        if (windows.isEmpty())
            windows.add(top().getWindow().getDecorView());
        return windows;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs everything that falls due; with 0 it runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the requests and the main looper run, runs the services the app started, prints what
     * the app hands to other apps and each snackbar, and follows started and finished activities.
     */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        // At most 30 rounds, each of 100 ms of looper time and 60 ms of real sleep, giving 3 s of
        // app time and 1.8 s of wall time. The sleep gives background HTTP threads time to answer.
        for (int round = 0; round < 30; round++) {
            idle(100);
            Thread.sleep(60);
            frame();
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
            if (screens.isEmpty())
                return;
            snackbars(top().getWindow().getDecorView());
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            // An activity in the app's own package opens as a new screen. settle returns at once,
            // because open already settles the new screen.
            if (started != null && started.intent.getComponent() != null
                    && started.intent.getComponent().getPackageName().equals(top().getPackageName())) {
                open(started.intent, started.requestCode);
                return;
            }
            if (started != null) {
                System.out.println("-- to another app: " + describe(started.intent));
                // A request code of 0 or more means an answer is awaited, so the intent is kept
                // for the picture and cancel commands.
                if (started.requestCode >= 0) {
                    outsideRequest = started.intent;
                    outsideRequester = top();
                    System.out.println("   (it waits for an answer: picture or cancel)");
                }
            }
            // A finished screen leaves the stack; the one below gets its result and comes back.
            for (Screen screen : screens.toArray(new Screen[0]))
                if (screen.controller.get().isFinishing()) {
                    // Only a screen that was on top passes its result and resumes the one below; a
                    // finished screen deeper in the stack just leaves it.
                    boolean wasTop = screen == screens.peek();
                    screens.remove(screen);
                    int resultCode = shadowOf(screen.controller.get()).getResultCode();
                    Intent data = shadowOf(screen.controller.get()).getResultIntent();
                    screen.controller.pause().stop().destroy();
                    if (wasTop && !screens.isEmpty()) {
                        // A screen opened without a request code sends no result.
                        if (screen.requestCode >= 0)
                            shadowOf(top()).receiveResult(screen.intent, resultCode, data);
                        screens.peek().controller.restart().resume();
                    }
                }
            if (screens.isEmpty())
                return;
        }
    }

    /** Draws a frame of the screen and the windows over it, as the display does, so scrolls and slides move on. */
    private void frame() {
        if (screens.isEmpty())
            return;
        // A 1 by 1 canvas is enough, because this drawing only moves animations and scrolls on and
        // captures no pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (View window : windows())
            window.draw(canvas);
    }

    private void snackbars(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // put returns null only the first time a view is stored.
        if ("snackbar_text".equals(idName(view)) && snackbarsSeen.put(view, true) == null)
            System.out.println("-- snackbar: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                snackbars(((ViewGroup) view).getChildAt(i));
    }

    /** An intent as another app would get it: action, data, type and extras; a chooser's choices. */
    private static String describe(Intent intent) {
        if (intent == null)
            return "none";
        // Example: a SEND intent with text prints as "android.intent.action.SEND type=text/plain
        // TEXT=..."; extras lose their android.intent.extra. prefix, nested intents are bracketed,
        // and arrays are listed.
        StringBuilder text = new StringBuilder(intent.getAction() != null ? intent.getAction() : "(no action)");
        if (intent.getData() != null)
            text.append(" ").append(intent.getData());
        if (intent.getType() != null)
            text.append(" type=").append(intent.getType());
        if (intent.getComponent() != null)
            text.append(" to ").append(intent.getComponent().flattenToShortString());
        else if (intent.getPackage() != null)
            text.append(" to ").append(intent.getPackage());
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                String shown = value instanceof Intent ? "[" + describe((Intent) value) + "]"
                        : value instanceof Parcelable[] ? describeAll((Parcelable[]) value)
                        : value instanceof Object[] ? Arrays.toString((Object[]) value)
                        : value instanceof long[] ? Arrays.toString((long[]) value) : String.valueOf(value);
                text.append(" ").append(key.replace("android.intent.extra.", "")).append("=").append(shown);
            }
        return text.toString();
    }

    private static String describeAll(Parcelable[] values) {
        StringBuilder text = new StringBuilder("[");
        for (Parcelable value : values)
            text.append(value instanceof Intent ? describe((Intent) value) : String.valueOf(value)).append("; ");
        return text.append("]").toString();
    }

    private void show() throws Exception {
        if (screens.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        Activity activity = top();
        // The server log holds the actions since the last show and is cleared here, so each print
        // lists only this step's requests.
        System.out.println("== " + activity.getClass().getSimpleName() + "  (server: " + server.log + ")");
        server.log.clear();
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0)
                System.out.println("-- over it: " + windows.get(i).getClass().getSimpleName());
            print(windows.get(i), "");
        }
        // The latest toast is printed only when the count has grown, so an old toast is not
        // repeated; of several new toasts, only the last is shown.
        if (ShadowToast.shownToastCount() > toastsShown)
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
        StatusBarNotification[] notifications = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        for (int i = 0; i < notifications.length; i++)
            System.out.println("-- notification " + i + ": " + notifications[i].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notifications[i].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        View decor = activity.getWindow().getDecorView();
        // At least 1 by 1, since a bitmap cannot be made with a zero size before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // One file per activity class, so a later visit overwrites the earlier picture; the path
        // is relative to the working directory.
        File png = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- saved " + png.getPath());
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = idName(view);
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
        // Only views with an id name, some text, or a list are printed, but every visible child is
        // still walked.
        if (id != null || !text.isEmpty() || view instanceof AdapterView)
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"")
                    + (view instanceof AdapterView ? " rows=" + ((AdapterView<?>) view).getCount() : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static String idName(View view) {
        // Ids with a zero top byte, such as those View.generateViewId makes, have no resource
        // entry, so they get no name.
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0)
            return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
