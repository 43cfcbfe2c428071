package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app under Robolectric as its launcher would, with the server
 * stand-in, runs it for launch.seconds, then writes target/launch.png and prints the texts on screen.
 * Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        long millis = Long.parseLong(System.getProperty("launch.seconds", "10")) * 1000;
        Activity activity = AppHost.launch(System.getProperty("launch.action")).get();
        AppHost.run(millis);
        // Android would start the screens the app asks for (a deep link's details, say): each goes on top.
        // Robolectric hands them back last first, so they are put back in the order they were started.
        for (Deque<Intent> started = new ArrayDeque<>(); ; started.clear()) {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) started.push(next);
            }
            if (started.isEmpty()) break;
            for (Intent next : started) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                AppHost.run(millis);
            }
        }
        AppHost.screenshot(activity, "target/launch.png");
        System.out.println("---- texts on screen ----");
        for (String text : AppHost.texts()) System.out.println(text);
    }
}
