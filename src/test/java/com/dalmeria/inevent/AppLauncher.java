package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.stub.ApiServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: starts the API server stand-in on a free local port, points the app at it
 * and launches the manifest's launcher activity as a launcher would. It prints the screen's
 * views and saves a PNG of it, then takes commands from standard input (with
 * -Dlauncher.interactive=true): click ID, row ID N, type ID TEXT, menu ID, back, quit. Commands
 * look in the open dialog first and follow any activity started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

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

    private final Deque<Screen> screens = new ArrayDeque<>();
    private ApiServer server;

    @Test
    public void launch() throws Exception {
        server = ApiServer.start(0);
        System.setProperty(HttpClientHelper.HOST_PROPERTY, server.host());
        System.setProperty("linkedin.host", server.host());
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            main.setClassName(RuntimeEnvironment.getApplication(), launchers.get(0).activityInfo.name);
            open(main, -1);
            show();
            if (Boolean.getBoolean("launcher.interactive")) {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null && !line.trim().equals("quit") && !screens.isEmpty()) {
                    try {
                        command(line.trim());
                    } catch (Exception e) {
                        System.out.println("! " + e);
                    }
                    show();
                }
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws Exception {
        if (!screens.isEmpty())
            screens.peek().controller.pause().stop();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        screens.push(new Screen(controller, intent, requestCode));
        settle();
    }

    private Activity top() {
        return screens.peek().controller.get();
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ", 3);
        View root = dialogOrScreen();
        switch (words[0]) {
            case "click":
                find(root, words[1]).performClick();
                break;
            case "row": {
                AdapterView<?> list = (AdapterView<?>) find(root, words[1]);
                int position = Integer.parseInt(words[2]);
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                break;
            }
            case "type":
                ((EditText) find(root, words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "menu": {
                int id = top().getResources().getIdentifier(words[1], "id", top().getPackageName());
                if (id == 0)
                    id = top().getResources().getIdentifier(words[1], "id", "android");
                shadowOf(top()).clickMenuItem(id);
                break;
            }
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                else
                    top().onBackPressed();
                break;
            default:
                System.out.println("! commands: click ID, row ID N, type ID TEXT, menu ID, back, quit");
        }
        settle();
    }

    private View find(View root, String name) {
        View found = findByName(root, name);
        if (found == null && root != top().getWindow().getDecorView())
            found = findByName(top().getWindow().getDecorView(), name);
        if (found == null)
            throw new IllegalArgumentException("no view " + name);
        return found;
    }

    private View findByName(View view, String name) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (name.equals(idName(view)) || (view instanceof TextView && name.equals(String.valueOf(((TextView) view).getText()))))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByName(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    private View dialogOrScreen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
            return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** Lets the requests and the main looper run, then follows started and finished activities. */
    private void settle() throws Exception {
        for (int round = 0; round < 30; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(60);
            if (screens.isEmpty())
                return;
            ShadowActivity shadow = shadowOf(top());
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null
                    && started.intent.getComponent().getPackageName().equals(top().getPackageName())) {
                open(started.intent, started.requestCode);
                return;
            }
            if (top().isFinishing()) {
                Screen done = screens.pop();
                int resultCode = shadowOf(done.controller.get()).getResultCode();
                Intent data = shadowOf(done.controller.get()).getResultIntent();
                done.controller.pause().stop().destroy();
                if (screens.isEmpty())
                    return;
                if (done.requestCode >= 0)
                    shadowOf(top()).receiveResult(done.intent, resultCode, data);
                screens.peek().controller.restart().resume();
            }
        }
    }

    private void show() throws Exception {
        if (screens.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        Activity activity = top();
        System.out.println("== " + activity.getClass().getSimpleName() + "  (server: " + server.log + ")");
        server.log.clear();
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null)
            System.out.println("-- toast: " + toast);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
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
        if (id != null || !text.isEmpty() || view instanceof AdapterView)
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"")
                    + (view instanceof AdapterView ? " rows=" + ((AdapterView<?>) view).getCount() : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0)
            return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
