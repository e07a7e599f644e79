package com.dalmeria.inevent;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of res/layout inflates with the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Field layout : R.layout.class.getFields()) {
            String name = layout.getName();
            // R holds the libraries' layouts too. The drawer layout holds the drawer's fragment,
            // which only an activity can host; EventActivity's tests inflate it.
            if (!new java.io.File("src/main/res/layout/" + name + ".xml").exists() || name.equals("activity_with_fragment_and_drawer"))
                continue;
            assertNotNull(name, inflater.inflate(layout.getInt(null), new FrameLayout(context), false));
        }
    }
}
