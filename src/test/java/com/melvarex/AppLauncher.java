package com.melvarex;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        AppHost.launch(System.getProperty("launch.action"));
        AppHost.run(Long.parseLong(System.getProperty("launch.seconds", "10")) * 1000);
        AppHost.screenshot("target/launch.png");
        System.out.println("---- texts on screen ----");
        for (String text : AppHost.texts()) System.out.println(text);
    }
}
